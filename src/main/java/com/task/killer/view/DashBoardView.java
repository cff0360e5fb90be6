/*
 * Draws a gauge: a panel bitmap as the background and a pointer bitmap rotated about a pivot near
 * the bottom centre. setPercent maps 0..1 onto an angle range and stores the result as the target.
 * onDraw moves the current angle one step toward the target per frame and keeps requesting redraws
 * until it arrives. Bitmaps are decoded on construction, attach and measure, and recycled on
 * detach. onMeasure sizes the view from the panel bitmap and fixes the pivot and pointer rectangle
 * that onDraw uses.
 */
package com.task.killer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.google.utils.DensityUtil;
import com.taldatec.task.killer.R;

public class DashBoardView extends View {
    private Bitmap mPanelBg;
    private Paint mPanelPaint;
    private Bitmap mPointer;
    private Rect mPointerRect;
    private float pointerPivotX;
    private float pointerPivotY;
    /**
     * Offsets in dp that place the pointer relative to the view's horizontal centre and bottom
     * edge; they are converted to pixels below and again in ensureDrawableRes.
     */
    private final int POINTER_CENTER_MARGIN_LEFT = 8;
    private final int POINTER_CENTER_MARGIN_BOTTOM = 98;
    private float mPivotXOffset = DensityUtil.dipToPixel(POINTER_CENTER_MARGIN_LEFT);
    private float mPivotYOffset = DensityUtil.dipToPixel(POINTER_CENTER_MARGIN_BOTTOM);
    /**
     * Angles in degrees for percent 0 and percent 1; the sweep between them is 234.8 degrees.
     */
    private final float FROM_ANGEL = -27.4f;
    private final float END_ANGEL = 207.4f;
    private static final float ONDRAW_TIME_INTERVAL = 0.25f;//unit:second. it is equal to 250ms  
    private float mTargetDegree = 0f;
    private float mCurrentDegree = 0f;
    /**
     * The sign does not matter here, because onDraw takes the absolute value.
     */
    private static float ACCELERATION = -2.0f;//2 degree/s^-2
    
    private final String TAG = DashBoardView.class.getSimpleName();
    
    public DashBoardView(Context context) {
        super(context);
        init();
    }
    
    public DashBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public DashBoardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * @Title: setTargetDegree
     * @param degree 
     * void
     */
    private void setTargetDegree(float degree) {
        this.mTargetDegree = degree;
        invalidate();
    }

    /**
     * Values outside [0, 1] are ignored.
     * @Title: setPercent
     * @param percent 
     * void
     */
    public void setPercent(float percent) {
        if (percent >= 0 && percent <= 1) {
            // For example, 0.5 gives 234.8 * 0.5 = 117.4, and adding -27.4 gives a target of 90
            // degrees.
            float degree = (END_ANGEL - FROM_ANGEL) * percent;
            setTargetDegree(degree + FROM_ANGEL);
        }
    }
    
    /**
     * @Title: init
     * void
     */
    private void init() {
        //init Drawable resources
        ensureDrawableRes();
        mPanelPaint = new Paint();
        mPointerRect = new Rect();
        // Current and target angles start equal at the zero angle, so the first draw shows the
        // pointer at rest.
        this.mCurrentDegree = FROM_ANGEL;
        this.mTargetDegree = mCurrentDegree;
    }
    @Override
    protected void onDetachedFromWindow() {
        // Bitmaps are freed on detach; onAttachedToWindow and onMeasure decode them again.
        recycleBitmap();
        super.onDetachedFromWindow();
    }
    /**
     * @Title: recycleBitmap
     * void
     */
    private void recycleBitmap() {
        if (mPanelBg != null && !mPanelBg.isRecycled()) {
            mPanelBg.recycle();
            mPanelBg = null;
        }
        if (mPointer != null && !mPointer.isRecycled()) {
            mPointer.recycle();
            mPointer = null;
        }
    }
    @Override
    protected void onAttachedToWindow() {
        ensureDrawableRes();
        super.onAttachedToWindow();
    }
    /**
     * @Title: ensureDrawableRes
     * void
     */
    private void ensureDrawableRes() {
        if (mPanelBg == null || mPanelBg.isRecycled()) {
            mPanelBg = BitmapFactory.decodeResource(getResources(), R.drawable.dashboard);   
        }
        // Every call wraps the panel bitmap in a new background drawable, including after the
        // bitmap has been decoded again.
        setBackgroundDrawable(new BitmapDrawable(mPanelBg));
        mPivotXOffset = DensityUtil.dipToPixel(POINTER_CENTER_MARGIN_LEFT);
        mPivotYOffset = DensityUtil.dipToPixel(POINTER_CENTER_MARGIN_BOTTOM);
        if (mPointer == null || mPointer.isRecycled()) {
            mPointer = BitmapFactory.decodeResource(getResources(), R.drawable.dashboard_pointer);
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ensureDrawableRes();
        int viewWidth = 0;
        int viewHeight = 0;
        // The natural size of the view is the panel bitmap's pixel size, which resolveSize then
        // fits to the parent's constraints.
        if (mPanelBg != null) {
            viewWidth = mPanelBg.getWidth();
            viewHeight = mPanelBg.getHeight();
        } else {
            viewWidth = getWidth();
            viewHeight = getHeight();
        }
        viewWidth = resolveSize(viewWidth, widthMeasureSpec);
        viewHeight = resolveSize(viewHeight, heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
        // The pivot and pointer rectangle depend on the measured size, so they are recomputed on
        // every measure.
        initPivotCoordinate(viewWidth, viewHeight);
        initPointerRect(viewWidth, viewHeight);
    }
    /**
     * @Title: initPivotCoordinate
     * void
     */
    private void initPivotCoordinate(int viewWidth, int viewHeight) {
        pointerPivotX = viewWidth / 2;
        // The pivot sits at the horizontal centre and at the vertical middle of the pointer
        // rectangle, whose bottom is mPivotYOffset above the view's bottom.
        pointerPivotY = viewHeight - mPointer.getHeight()/2 - mPivotYOffset;
    }

    /**
     * @Title: initPointerRect
     * void
     */
    private void initPointerRect(int viewWidth, int viewHeight) {
        mPointerRect.bottom = (int) (viewHeight - mPivotYOffset);
        // The rectangle matches the pointer bitmap's own width and height. Its right edge lies
        // mPivotXOffset right of centre, so the pivot is that far in from the rectangle's right
        // edge.
        mPointerRect.left = (int) (viewWidth / 2 - mPointer.getWidth() + mPivotXOffset);
        mPointerRect.right = (int) (viewWidth/2 + mPivotXOffset);
        mPointerRect.top = (int) (viewHeight - mPointer.getHeight() - mPivotYOffset);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        mPanelPaint.setAntiAlias(true);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
        //the mTargetDegree will be set from outside of this component. because the user data(e.g. cpu percent)maybe
        //changed frequently, when the user data changed, the mTargetDegree should be changed either.
        if (mTargetDegree != mCurrentDegree) {
            // Speed follows v = sqrt(2·a·d) for the remaining gap d, and one step is v times 0.25
            // s, which equals sqrt(d)/2. Going from -27.4 to 90 gives d = 117.4, so the first step
            // is about 5.4 degrees, and steps shrink as the gap closes.
            double degreeVeolcity = Math.sqrt(Math.abs(2 * ACCELERATION * (mCurrentDegree - mTargetDegree)));
            if (mTargetDegree > mCurrentDegree) {
                mCurrentDegree += degreeVeolcity * ONDRAW_TIME_INTERVAL;
                // The clamp prevents overshoot. Once the gap is below 0.25 degrees the step
                // exceeds it, so the pointer lands exactly on the target and the animation ends.
                mCurrentDegree = (mCurrentDegree < mTargetDegree)? mCurrentDegree : mTargetDegree;
            } else if (mTargetDegree < mCurrentDegree) {
                mCurrentDegree -= degreeVeolcity * ONDRAW_TIME_INTERVAL;
                mCurrentDegree = (mCurrentDegree > mTargetDegree)? mCurrentDegree : mTargetDegree;
            }
            canvas.rotate(mCurrentDegree, pointerPivotX , pointerPivotY);
            canvas.drawBitmap(mPointer, null, mPointerRect, mPanelPaint);
            // Requests another frame while the pointer is still moving; the else branch draws
            // without requesting one, which ends the loop.
            postInvalidate();
        } else {
            canvas.rotate(mCurrentDegree, pointerPivotX , pointerPivotY);
            canvas.drawBitmap(mPointer, null, mPointerRect, mPanelPaint);
        }
    }
}
