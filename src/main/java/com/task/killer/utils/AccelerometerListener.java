package com.task.killer.utils;

/**
 * onShake receives the computed speed, and calls arrive at most once per TIME_THRESHOLD ms.
 */
public interface AccelerometerListener {
	/**
	 * 重力感应时的回调方法
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	public void onAccelerationChanged(float x, float y, float z);

	/**
	 * 摇晃手机发生变化时的回调
	 */
	public void onShake(float force);
}
