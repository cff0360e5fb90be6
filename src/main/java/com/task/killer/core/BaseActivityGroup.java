/*
 * Builds a tabbed screen that shows each tab's content by starting an embedded activity and
 * placing its window view inside a frame. setContentView inflates the layout, finds a FrameLayout
 * named "content" and a TabController named "tab_controller" by resource name, then selects tab 0.
 * Tabs are registered with addTab as tag/intent pairs, and selection changes from the controller
 * go through setCurrentTab, which swaps the view in the frame. The class also looks up resources
 * by name, holds a static one-shot extras map shared by all instances, and forwards keys and
 * memory-refresh broadcasts to the embedded activity that is currently shown.
 */
package com.task.killer.core;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;

import com.google.utils.LogHelper;
import com.task.killer.view.OnTabChangeListener;
import com.task.killer.view.TabController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseActivityGroup extends ActivityGroup implements ResourceFinder, OnTabChangeListener {
  /**
   * Always uses the simple name of BaseActivityGroup, even when a subclass is logging.
   */
  private final String TAG = BaseActivityGroup.class.getSimpleName();
  private FrameLayout mContentFrame;
  private View mCurrentView;
  private TabController mTabController;
  private int mCurrentTabIndex;
  private static final String ID_TAB_CONTROLLER = "tab_controller";
  private static final String ID_CONTENT = "content";
  /**
   * Static, so a value put here by one group can be read by any other group in the process.
   * getExtra removes the entry as it reads it.
   */
  private static HashMap<String, Object> mExtraCache = new HashMap<String, Object>();
  /**
   * Index i in this list is the content for tab index i. setCurrentTab ignores any index outside
   * it.
   */
  public final List<IntentContentStrategy> INTENT_CONTENT = new ArrayList<IntentContentStrategy>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Paired with the unregisterReceiver call in onDestroy, so the receiver stays registered for
    // the whole life of this activity.
    registerBroadcastReceiver();
  }

  @Override
  public void setContentView(int layoutResID) {
    // The order matters: the frame and the controller must be found before initSelectedTab,
    // because selecting a tab goes through mTabController and fills mContentFrame.
    super.setContentView(layoutResID);
    initContentFrame();
    initTabController();
    initSelectedTab();
  }

  private void registerBroadcastReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(BaseIntent.ACTION_REFRESH_MEMORY);
    registerReceiver(receiver, filter);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterReceiver(receiver);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    initContentFrame();
    initTabController();
    initSelectedTab();
  }

  private void initSelectedTab() {
    setSelectedIndex(0);
  }

  /**
   * A name lookup that finds no view gives null, which becomes an InflateException. A view that is
   * found but is not a FrameLayout also throws, so the frame is never left as the wrong type.
   */
  private void initContentFrame() {
    View contentFrame = findViewByName(ID_CONTENT);
    if (contentFrame != null) {
      if (contentFrame instanceof FrameLayout) {
        setMainFrame((FrameLayout) contentFrame);
      } else {
        throwInflateException("The inflate view with id \"" + ID_CONTENT + "\" must be a " + FrameLayout.class.getSimpleName());
      }
    } else {
      throwInflateException("You must declare " + FrameLayout.class.getSimpleName() + " with id \"" + ID_CONTENT + "\" first");
    }
  }

  /**
   * Same check as initContentFrame. setTabController also registers this group as the controller's
   * tab-change listener.
   */
  private void initTabController() {
    View tabController = findViewByName(ID_TAB_CONTROLLER);
    if (tabController != null) {
      if (tabController instanceof TabController) {
        setTabController((TabController) tabController);
      } else {
        throwInflateException("The inflate view with id \"" + ID_TAB_CONTROLLER + "\" must be a " + TabController.class.getName());
      }
    } else {
      throwInflateException("You must declare " + TabController.class.getName() + " with id \"" + ID_TAB_CONTROLLER + "\" first");
    }
  }

  /**
   * Holds the activity tag and intent for one tab. It builds the tab's view only when the tab is
   * shown.
   */
  private class IntentContentStrategy {
    private final String mTag;
    private final Intent mIntent;

    private IntentContentStrategy(String tag, Intent intent) {
      mTag = tag;
      mIntent = intent;
    }

    public View getContentView() {
      View windowView = null;
      try {
        // LocalActivityManager keys embedded activities by tag, so showing a tab again with the
        // same tag goes through the manager under that same key.
        Window window = getLocalActivityManager()
            .startActivity(mTag, mIntent);
        // Any exception in these steps is caught below and leaves null, or the decor view if it
        // was already taken. FOCUS_AFTER_DESCENDANTS lets views inside the tab take focus before
        // the decor view.
        windowView = (window != null ? window.getDecorView() : null);
        windowView.setVisibility(View.VISIBLE);
        windowView.setFocusableInTouchMode(true);
        ((ViewGroup) windowView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return windowView;
    }
  }

  /**
   * Tabs are indexed in the order they are added. For example, three addTab calls give indices 0,
   * 1 and 2.
   */
  public void addTab(String tag, Intent intent) {
    INTENT_CONTENT.add(new IntentContentStrategy(tag, intent));
  }

  public int getCurrentTabIndex() {
    return mCurrentTabIndex;
  }

  public void clearIntent() {
    INTENT_CONTENT.clear();
  }

  @Override
  public int findColorIdByName(String colorName) {
    int resouceId = -1;
    try {
      // Resources.getIdentifier returns 0 for an unknown name, so -1 only remains when the lookup
      // throws. The other find methods below work the same way.
      resouceId = getResources().getIdentifier(colorName, "color", getPackageName());
    } catch (Exception e) {
      e.printStackTrace();
      LogHelper.e(TAG, "Color resource '" + colorName + "' not found,please be sure it is exist !");
    }
    return resouceId;
  }

  /**
   * 根据资源名称在drawable目录下面查找资源
   *
   * @param picName  要查找的资源名称
   * @return int 该资源ID
   */
  @Override
  public int findDrawableIdByName(String picName) {
    int resouceId = -1;
    try {
      resouceId = getResources().getIdentifier(picName, "drawable", getPackageName());
    } catch (Exception e) {
      e.printStackTrace();
      LogHelper.e(TAG, "Drawable resource '" + picName + "' not found,please be sure this drawable is in drawable file");
    }
    return resouceId;
  }

  /**
   * 根据资源名称在layout目录下面查找资源
   *
   * @param layoutName  要查找的layout名称
   * @return int 该layout ID
   */
  @Override
  public int findLayoutIdByName(String layoutName) {
    int resouceId = -1;
    try {
      resouceId = getResources().getIdentifier(layoutName, "layout", getPackageName());
    } catch (Exception e) {
      e.printStackTrace();
      LogHelper.e(TAG, "Layout resource '" + layoutName + ".xml' not found,please be sure it has been add to your layout folder!");
    }
    return resouceId;
  }

  /**
   * Not part of ResourceFinder. getQuantityString uses it to choose the plural form.
   */
  public int findPluralsId(String pluralsName) {
    int resourceId = -1;
    try {
      resourceId = getResources().getIdentifier(pluralsName, "plurals", getPackageName());
    } catch (Exception e) {
      e.printStackTrace();
      LogHelper.e(TAG, "Plurals resource '" + pluralsName + "' not found,please be sure it has been add to string files!");
    }
    return resourceId;
  }

  @Override
  public int findStringIdByName(String strName) {
    int resouceId = -1;
    try {
      resouceId = getResources().getIdentifier(strName, "string", getPackageName());
    } catch (Exception e) {
      e.printStackTrace();
      LogHelper.e(TAG, "String resource '" + strName + "' not found,please be sure this string is in strings.xml file");
    }
    return resouceId;
  }

  /**
   * 根据资源名称查找组件
   *
   * @param id  要查找视图的名称
   * @return View 该View
   */
  public View findViewByName(String id) {
    // The id comes from findViewIdByName. A name with no matching view ends with findViewById
    // returning null.
    int viewId = findViewIdByName(id);
    return findViewById(viewId);
  }

  /**
   * 根据资源名称查找组件
   *
   * @param id  要查找视图的名称
   * @return int 该资源ID值
   */
  @Override
  public int findViewIdByName(String id) {
    int resouceId = -1;
    try {
      resouceId = getResources().getIdentifier(id, "id", getPackageName());
    } catch (Exception e) {
      e.printStackTrace();
      LogHelper.e(TAG, "Component resource '" + id + "' not found,please be sure this component is in your layout file");
    }
    return resouceId;
  }

  @Override
  public int getColor(String colorName) {
    // Takes the id from findColorIdByName and passes it straight to Resources, so a name that
    // cannot be resolved fails inside Resources.
    return getResources().getColor(findColorIdByName(colorName));
  }

  @Override
  public Drawable getDrawable(String drawableName) {
    return getResources().getDrawable(findDrawableIdByName(drawableName));
  }


  /**
   * 获取奇数偶数行背景
   *
   * @param i  行号
   * @return int 奇数行或偶数行背景的drawable ID
   */
  public int getColorIdOnLine(int i) {
    // Tests the lowest bit. 3 gives the first drawable name and 4 gives the second. For negative
    // numbers, -3 & 1 is also 1.
    if ((i & 1) == 1) { //i%2==1
      return findDrawableIdByName("mobosquare_selector_bg_even_number");
    } else { //i%2==0
      return findDrawableIdByName("mobosquare_selector_bg_odd_number");
    }
  }

  /**
   * Reading removes the entry, so a second getExtra for the same key returns null unless putExtra
   * is called again. The cast is unchecked, so a wrong T fails where the caller uses the value.
   */
  public <T> T getExtra(String key) {
    return (T) mExtraCache.remove(key);
  }

  public String getQuantityString(String pluralsName, int quantity, Object... formatArgs) {
    return getResources().getQuantityString(findPluralsId(pluralsName), quantity, formatArgs);
  }

  @Override
  public String getString(String strName) {
    return getString(findStringIdByName(strName));
  }

  @Override
  public String getString(String stringName, Object... formatArgs) {
    // The resource text is the format pattern. For example, "%d apps" with the argument 5 gives "5
    // apps".
    String orignalS = getString(findStringIdByName(stringName));
    return String.format(orignalS, formatArgs);
  }

  @Override
  public CharSequence getText(String strName) {
    int id = findStringIdByName(strName);
    return getText(id);
  }

  @Override
  public int[] findStyleableIdByName(String styleableName) {
    // Stays null when the R$styleable class or the named field cannot be read.
    int[] styleableIds = null;
    try {
      // Styleables are not runtime resources, so the array is read from the generated R class.
      styleableIds = (int[]) Class.forName(getPackageName() + ".R$styleable").getField(styleableName).get(null);
    } catch (Exception e) {
      e.printStackTrace();
      LogHelper.e(TAG, "Stylea resource '" + styleableName + "' not found,please be sure it is exist !");
    }
    return styleableIds;
  }

  @Override
  public int findStyleByName(String styleName) {
    int resId = -1;
    try {
      resId = getResources().getIdentifier(styleName, "style", getPackageName());
    } catch (Exception e) {
      e.printStackTrace();
      LogHelper.e(TAG, "Style resource '" + styleName + "' not found,please be sure this style is in your layout file");
    }
    return resId;
  }

  /**
   * Wraps the exception so the init methods can throw from either branch.
   */
  private void throwInflateException(String message) {
    throw new InflateException(message);
  }

  @Override
  public void onSelectedTabIndexChanged(int newIndex, int oldIndex) {
    LogHelper.d(TAG, "onSelectedTabIndexChanged on " + newIndex);
    // This listener was registered in setTabController, so selection changes from the controller
    // switch the visible content here.
    setCurrentTab(newIndex);
  }

  public <T> void putExtra(String key, T object) {
    mExtraCache.put(key, object);
  }

  /**
   * Catches everything, including an InflateException from the init steps, so a bad layout name or
   * layout is only printed and the screen stays unset.
   */
  public void setContentView(String layout) {
    try {
      setContentView(findLayoutIdByName(layout));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setCurrentTab(int newIndex) {
    final int size = INTENT_CONTENT.size();
    // An out-of-range index leaves both the view and mCurrentTabIndex unchanged. With two tabs, -1
    // and 2 are ignored.
    if (newIndex >= 0 && newIndex < size) {
      IntentContentStrategy spec = INTENT_CONTENT.get(newIndex);
      // The old view is detached first, so the frame holds one tab view at a time.
      if (mCurrentView != null) {
        mContentFrame.removeView(mCurrentView);
      }
      setCurrentView(spec);
      mCurrentTabIndex = newIndex;
    }
  }

  private void setCurrentView(IntentContentStrategy contentStrategy) {
    mCurrentView = contentStrategy.getContentView();
    // When starting the activity fails, a centered error text is shown in its place, so the frame
    // is never left empty.
    if (mCurrentView == null) {
      TextView errorText = new TextView(getBaseContext());
      errorText.setText("Load fail, try again please");
      errorText.setGravity(Gravity.CENTER);
      mCurrentView = errorText;
    }
    // A view that already has a parent cannot be added again, so it is added only when it is
    // detached.
    if (mCurrentView.getParent() == null) {
      LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
      params.gravity = Gravity.CENTER;
      mContentFrame.addView(mCurrentView, params);
    }
    mCurrentView.requestFocus();
  }

  public void setMainFrame(FrameLayout mainFrame) {
    mContentFrame = mainFrame;
  }

  public void setTabController(TabController tabController) {
    // Registers this group as the controller's listener before storing the controller.
    tabController.setOnTabChangeListener(this);
    mTabController = tabController;
  }

  public void setSelectedIndex(int index) {
    mTabController.setSelectedIndex(index);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Passes keys to the tab's embedded activity, so it handles keys such as back itself. The
    // group's own handling is used only when no embedded activity is current.
    Activity activity = getLocalActivityManager().getCurrentActivity();
    if (activity != null) {
      return activity.onKeyDown(keyCode, event);
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  /**
   * Handles only ACTION_REFRESH_MEMORY and ignores other actions.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BaseIntent.ACTION_REFRESH_MEMORY.equals(action)) {
        Activity activity = getLocalActivityManager().getCurrentActivity();
        // Only the tab currently shown is told to refresh, and only if it is a BaseActivity.
        if (activity != null && activity instanceof BaseActivity) {
          ((BaseActivity) activity).onMemoryRefresh();
        }
      }
    }
  };
}
