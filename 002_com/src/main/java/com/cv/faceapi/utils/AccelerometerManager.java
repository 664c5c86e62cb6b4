/*
 * Keeps one lazily created instance that listens to the default accelerometer and reduces each
 * reading to a quarter-turn direction code from 0 to 3, or -1 before any reading has been
 * classified. start registers the listener once, stop unregisters it, and getDir and getDegree
 * read the latest code stored in the listener.
 */
package com.cv.faceapi.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AccelerometerManager {

	private AccelerometerSensorListener sensorListener;
	private SensorManager sensorManager;

	private static AccelerometerManager instance = null;
	private boolean registered = false;

	private AccelerometerManager() {

	}

	public static AccelerometerManager getInstance() {
		if (instance == null)
			instance = new AccelerometerManager();
		return instance;
	}

	public static void start(Context context) {
		getInstance().registerListener(context);
	}

	public static void stop() {
		getInstance().unregisterListener();;
	}
	
	public static int getDir(boolean hasFlippedDir){
		return getInstance().getDirection(hasFlippedDir);
	}
	
	public static int getDegree(){
		return getInstance().getDegreeDir();
	}

	/**
	 * registered is set before the sensor lookup. On a device without an accelerometer, later
	 * starts still return early, sensorListener stays null and getDirection returns -1.
	 */
	public void registerListener(Context context) {
		if (registered)
			return;
		registered = true;
		sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		Sensor acceleromenter= sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (acceleromenter!= null) {
			sensorListener=new AccelerometerSensorListener(this);
			sensorManager.registerListener(sensorListener, acceleromenter ,SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void unregisterListener() {
		if (!registered || sensorManager == null)
			return;
		registered=false;
		sensorManager.unregisterListener(sensorListener);
	}

	/**
	 * 获取摄像头方向
	 *
	 * @param hasFlippedDir 如果原始数据有翻转,hasFlippedDir=true
	 * @return 0 -- ROTATE_0, 1 -- ROTATE_90, 2 -- ROTATE_180, 3 --
	 *         ROTATE_270, -1 -- ROTATE_UNKNOWN>
	 */
	public int getDirection(boolean hasFlippedDir) {
		if (sensorListener != null) {
			int dir = sensorListener.direction;
			// With flipped data only the odd codes swap: XOR 2 turns 1 into 3 and 3 into 1, while
			// 0, 2 and -1 pass through unchanged.
			if (hasFlippedDir && dir > 0 && (dir & 0x1) == 0x1)
				dir ^= 0x2;
			return dir;
		}
		return -1;
	}

	/**
	 * 返回角度
	 */
	public int getDegreeDir() {
		// While the direction is still -1, or there is no listener, this returns -90.
		return getDirection(false) * 90;
	}

	static class AccelerometerSensorListener implements SensorEventListener {
		final AccelerometerManager owner;
		/**
		 * Written by sensor callbacks and read by getDirection; it starts at -1 until a reading
		 * passes the threshold.
		 */
		int direction;

		AccelerometerSensorListener(AccelerometerManager a) {
			owner = a;
			direction = -1;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
	            float _fX = event.values[SensorManager.DATA_X];
	            float _fY = event.values[SensorManager.DATA_Y];
	            // Readings where both |x| and |y| are 3 or less, such as a device lying flat, keep
	            // the previous code. Otherwise the larger axis and its sign choose the code, e.g.
	            // x=-8, y=2 gives 2.
	            if( Math.abs( _fX ) > 3.f || Math.abs( _fY ) > 3.f ) {
	                if( Math.abs( _fX ) > Math.abs( _fY ) ) {
	                    if( _fX > 0.f )
	                    	direction = 0;
	                    else
	                    	direction = 2;
	                }
	                else {
	                    if( _fY > 0.f )
	                    	direction = 1;
	                    else
	                    	direction = 3;
	                }
	            }
			}
		}

	}

}
