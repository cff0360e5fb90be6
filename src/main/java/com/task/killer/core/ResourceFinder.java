package com.task.killer.core;

import android.graphics.drawable.Drawable;

/**
 * Resolves resources by name in the app's own package rather than through generated R constants,
 * returning IDs or the loaded values.
 */
public interface ResourceFinder {


  public int findColorIdByName(String colorName);

  /**
   * 根据资源名称在drawable目录下面查找资源
   *
   * @param picName  要查找的资源名称
   * @return int 该资源ID
   */

  public int findDrawableIdByName(String picName);

  /**
   * 根据资源名称在layout目录下面查找资源
   *
   * @param layoutName  要查找的layout名称
   * @return int 该layout ID
   */
  public int findLayoutIdByName(String layoutName);

  public int findStringIdByName(String strName);

  /**
   * 根据资源名称查找组件
   *
   * @param id  要查找视图的名称
   * @return int 该资源ID值
   */
  public int findViewIdByName(String id);

  public int[] findStyleableIdByName(String styleableName);

  public int findStyleByName(String styleName);

  public int getColor(String colorName);

  public Drawable getDrawable(String drawableName);

  public String getString(String strName);

  public String getString(String stringName, Object... formatArgs);

  public CharSequence getText(String strName);
}
