/*
 * Detects shakes from the first accelerometer by sampling events at most every 100 ms. It compares
 * the x and y change against the last sample to get a speed. All state is static, so one listener
 * and one mode are active at a time. In normal mode onShake fires when the speed tops the
 * threshold and at least 2000 ms have passed since the last shake. In test mode it fires for each
 * new maximum above SPEED_MIN. Every sample that passes the time gate also goes to
 * onAccelerationChanged.
 */
package com.task.killer.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

/**
 * AccelerometerManager类主要是用于对重力传感器进行检测
 * 只判断是否有摇动手机的动作
 */
public class AccelerometerManager {
	public static final int MODE_TEST = 1;
	public static final int MODE_NORMAL = 0;
	public static final float SPEED_MAX = 10.0f;
	public static final float SPEED_MIN = 3.0f;
	/**
	 * Holds the result of the last registerListener call and is cleared by both stop methods.
	 */
	private static boolean running = false;

	static int SHAKE_DURATION = 2000;
	/**
	 * 传感器的变量
	 */
	private static Sensor sensor;
	private static SensorManager sensorManager;

	static AccelerometerListener listener;

	/**
	 * Normal-mode threshold, changed only through configure.
	 */
	private static float SHAKE_THRESHOLD = 30.0f;

	/**
	 * Minimum gap in milliseconds between two samples that are evaluated; events arriving sooner
	 * are ignored entirely.
	 */
	private static int TIME_THRESHOLD = 100;

	static boolean isTesting = false;
	/**
	 * Highest speed seen since startTestListening, which resets it to zero.
	 */
	private static float maxTestSpeed = 0.0f;

	static int mMode = MODE_NORMAL;

	/**
	 * 配置摇晃的速度阈值
	 * 
	 * @param threshold
	 */
	public static void configure(float threshold) {
		SHAKE_THRESHOLD = threshold;
	}

	public static float getDefaultShakeSpeed() {
		return SHAKE_THRESHOLD;
	}

	public static float getTestSpeed() {
		return maxTestSpeed;
	}

	/**
	 * 是否正在监听重力感应
	 * 
	 * @return true--正在监听,false--没有监听
	 */
	public static boolean isListening() {
		return running;
	}

	/**
	 * 注册重力感应器
	 * 
	 * @param context
	 * @return true--注册成功，false--注册失败
	 */
	private static boolean registerSensorListener(Context context, AccelerometerListener _listener) {
		boolean success = false;
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			List<Sensor> sensors = sensorManager
					.getSensorList(Sensor.TYPE_ACCELEROMETER);
			// With no accelerometer present, nothing is registered and false is returned.
			if (sensors.size() > 0) {
				sensor = sensors.get(0);
				running = sensorManager.registerListener(sensorEventListener,
						sensor, SensorManager.SENSOR_DELAY_FASTEST);
				listener = _listener;
				success = running;
			}
		}
		return success;
	}

	/**
	 * 启动重力感应，并注册回调接口
	 * 
	 * @param context
	 * @param _listener
	 *            --重力感应的回调接口
	 * @return
	 */
	public static boolean startListening(Context context,
			AccelerometerListener _listener) {
		mMode = MODE_NORMAL;
		return registerSensorListener(context, _listener);
	}

	/**
	 * 启动测试摇动
	 * 
	 * @param context
	 * @param _listener
	 */
	public static void startTestListening(Context context,
			AccelerometerListener _listener) {
		mMode = MODE_TEST;
		// Reset so the first speed above SPEED_MIN in this test run is reported.
		maxTestSpeed = 0.0f;
		isTesting = true;
		registerSensorListener(context, _listener);
	}

	/**
	 * 停止重力感应
	 */
	public static void stopListening() {
		running = false;
		unregisterSensorListener();
	}

	public static void stopTestListening() {
		mMode = MODE_TEST;
		isTesting = false;
		running = false;
		unregisterSensorListener();
	}

	/**
	 * 注销重力感应器
	 */
	private static void unregisterSensorListener() {
		try {
			if (sensorManager != null && sensorEventListener != null) {
				sensorManager.unregisterListener(sensorEventListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs whether or not unregistering threw, because an exception is only printed.
			System.gc();
		}
	}

	/**
	 * 重力感应器感应获得变化数据
	 */
	private static SensorEventListener sensorEventListener = new SensorEventListener() {
		// 本次检测时间、与上次检测的间隔、上次检测时间、上次摇晃的时间
		private long now = 0;
		private long diff = 0;
		private long mLastTime = 0;
		private long mLastShake = 0;
		// 当前重力感应坐标
		private float x = 0;
		private float y = 0;
		private float z = 0;
		// 上次检测时，加速度在x、y、z方向上的分量，用于和当前加速度比较求差。
		private float lastX = 0;
		private float lastY = 0;
		private float lastZ = 0;
		private float speed = 0;

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// 现在检测时间
				now = System.currentTimeMillis();
				x = event.values[0];
				y = event.values[1];
				z = event.values[2];
				// 如果距离上一次检测大于指定的阈值
				if ((now - mLastTime) > TIME_THRESHOLD) {
					diff = now - mLastTime;
					// Example: dx 30, dy 40 gives magnitude 50, log10(5) ≈ 0.699, and over 200 ms
					// that is about 3.49. This is above SPEED_MIN but below the default threshold
					// of 30. z is not used.
					speed = (float) Math.log10(0.1 * Math.sqrt(Math.pow(x - lastX, 2) + Math.pow((y - lastY), 2))) / diff
							* 1000;
					if (mMode == MODE_NORMAL) {
						// 摇晃速度达到阈值，且距离上次摇晃超过SHAKE_DURATION毫秒
						if (speed > SHAKE_THRESHOLD
								&& (now - mLastShake) > SHAKE_DURATION) {
							mLastShake = now;
							if (listener != null) {
								listener.onShake(speed);
							}
						}
					} else if (mMode == MODE_TEST && isTesting) {
						if (speed > SPEED_MIN && speed > maxTestSpeed) {
							maxTestSpeed = speed;
							if (listener != null) {
								listener.onShake(speed);
							}
						}
					}
					// Updated only for samples that pass the gate, so the next diff measures back
					// to the last evaluated sample.
					mLastTime = now;
					lastX = x;
					lastY = y;
					lastZ = z;
					if (listener != null) {
						// 回调重力感应变化事件
						listener.onAccelerationChanged(x, y, z);
					}
				}
			}
		}
	};
}
