/*
 * Computes screen positions for tip indicator images placed next to views. generateViewCoordinate
 * takes a view's on-screen location and adds an offset row chosen by one of the INDEX_ constants.
 * It uses the LOW table on small screens and the LARGE one otherwise. INDICATOR_IMAGE_ID lists the
 * drawable for each index in the same order.
 */
package com.task.killer.model;

import android.view.View;

import com.google.utils.DensityUtil;
import com.taldatec.task.killer.R;

public class Coordinate {
	
	public int x,y;
	
	public Coordinate(int x, int y){
		this.x = x;
		this.y = y;
	}
	
	public String toString(){
		return "x=" + x + ";y=" + y;
	}
	
	/**
	 * These constants index both margin tables and INDICATOR_IMAGE_ID; the valid values are 0 to
	 * 3.
	 */
	public static final int INDEX_INDICATE_THE_MEMORY_USED = 0;
	
	public static final int INDEX_ONE_CLICK_TO_OPTIMIZE = 1;
	
	public static final int INDEX_INDICATE_THE_BATTERY_STATUS = 2;
	
	public static final int INDEX_AUTO_OPTIMIZE = 3;

	/**
	 * Each row is an {x, y} pixel offset converted from dip values by DensityUtil.dipToPixel; a
	 * negative y moves the point up from the view's top edge.
	 */
	public static int[][] INDICATOR_LAYOU_MARGIN_LARGE = {{DensityUtil.dipToPixel( 136),-DensityUtil.dipToPixel( 34)}, 
																{DensityUtil.dipToPixel(40),-DensityUtil.dipToPixel(92)}, 
																{DensityUtil.dipToPixel(0),-DensityUtil.dipToPixel(45)}, 
																{-DensityUtil.dipToPixel(3),-DensityUtil.dipToPixel(12)}};
	
	public static int[][] INDICATOR_LAYOU_MARGIN_LOW = {{DensityUtil.dipToPixel( 136),-DensityUtil.dipToPixel( 34)}, 
																{DensityUtil.dipToPixel(40),-DensityUtil.dipToPixel(92)}, 
																{DensityUtil.dipToPixel(0),-DensityUtil.dipToPixel(45)}, 
																{-DensityUtil.dipToPixel(3),-DensityUtil.dipToPixel(12)}};

	
	public static int[] INDICATOR_IMAGE_ID={R.drawable.tip_indicate_the_memory_used,R.drawable.tip_one_click_to_optimize,R.drawable.tip_indicate_the_battery_status,R.drawable.tip_auto_optimize};
	
	
	/**
	 * Returns null for a null view, and an index outside 0 to 3 throws
	 * ArrayIndexOutOfBoundsException. Example: a view at (100, 500) with index 1 gives (100 +
	 * pixels of 40 dip, 500 − pixels of 92 dip).
	 */
	public static Coordinate generateViewCoordinate(View view,int indexIndicateImage){
		Coordinate coordinate = null;
		if(null != view){
			int [] location = new int[2];
			view.getLocationOnScreen(location);
			if(DensityUtil.isSmallScreen()){
				coordinate = new Coordinate(location[0]+INDICATOR_LAYOU_MARGIN_LOW[indexIndicateImage][0], location[1] + INDICATOR_LAYOU_MARGIN_LOW[indexIndicateImage][1]);
			}else{
				coordinate = new Coordinate(location[0]+INDICATOR_LAYOU_MARGIN_LARGE[indexIndicateImage][0], location[1] + INDICATOR_LAYOU_MARGIN_LARGE[indexIndicateImage][1]);
			}
		}
		return coordinate;
	}
}
