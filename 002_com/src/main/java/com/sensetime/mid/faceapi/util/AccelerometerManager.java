package com.sensetime.mid.faceapi.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.sensetime.mid.faceapi.model.FaceOrientation;

/**
 * 加速计管理类
 */
public class AccelerometerManager {
    private static AccelerometerManager instance;
    private SensorManager sensorManager;

    /**
     * indicates whether or not listening to the Accelerometer Sensor has been started
     */
    private boolean started = false;

    private AccelerometerSensorListener sensorListener;

    private AccelerometerManager() {
    }

    /**
     * Returns AccelerometerManager instance
     *
     * @return AccelerometerManager instance
     */
    public static AccelerometerManager getInstance() {

        if (instance == null) {
            instance = new AccelerometerManager();
        }

        return instance;
    }

    /**
     * Starts listening to accelerometer sensor
     *
     * @param context application context
     */
    public static void start(Context context) {
        getInstance().startListening(context);
    }

    /**
     * Stops listening to accelerometer sensor
     */
    public static void stop() {
        getInstance().stopListening();
    }

    public static FaceOrientation getFaceOrientation(boolean front) {
        return getFaceOrientation(getDir(front));
    }

    /**
     * Any value other than 0 to 3 maps to UP. That includes -1 when no reading is available.
     */
    public static FaceOrientation getFaceOrientation(int d) {
        FaceOrientation orientation = FaceOrientation.UP;
        switch (d) {
            case 0:
                orientation = FaceOrientation.UP;
                break;
            case 1:
                orientation = FaceOrientation.LEFT;
                break;
            case 2:
                orientation = FaceOrientation.DOWN;
                break;
            case 3:
                orientation = FaceOrientation.RIGHT;
                break;
        }

        return orientation;
    }

    /**
     * 前置摄像头：度数范围为：0~270，其中0表示横屏/正向，90表示竖屏/向右旋转90度
     * 后置摄像头：度数范围为：0~270，其中0表示横屏/正向，90表示竖屏/向左旋转90度
     *
     * @see #getDir(boolean)
     */
    public static int getDegree(boolean front) {
        // dir is 0 to 3, so the result is 0, 90, 180 or 270. With no reading dir is -1, and this
        // returns -90.
        int dir = getDir(front);
        return dir * 90;
    }

    /**
     * @return 返回向上的方向：在后置摄像头下
     * @see #getDegree(boolean)
     */
    public static int getDegree() {
        int dir = getDir();
        return dir * 90;
    }

    /**
     * 获取传感器方向：0~3分别代表手机横屏/竖屏状态
     * 如果传入的是前置摄像头，则角度需要调整
     */
    public static int getDir(boolean front) {
        return getInstance().readOrientation(front);
    }

    /**
     * @return 返回向上的方向：在后置摄像头下
     * @see #getDegree(boolean)
     */
    public static int getDir() {
        return getDir(false);
    }

    /**
     * Returns -1 when no listener was registered, either because start was never called or because
     * there is no accelerometer.
     */
    private int readOrientation(boolean front) {
        if (sensorListener != null) {
            int i = sensorListener.orientation;
            if (front) {
                // Odd directions are swapped by flipping bit 1: 1 becomes 3 and 3 becomes 1, while
                // 0 and 2 pass through, and so does an unset reading of -1.
                if (i > 0 && (i & 1) == 1) {
                    //方向错误，需要旋转180度
                    i ^= 2;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Registers listener in the Accelerometer Sensor.
     */
    private void startListening(Context context) {
        // Repeated start calls do nothing. started is set even when no accelerometer exists, so a
        // later start does not look for one again.
        if (started) {
            return;
        }

        started = true;

        sensorManager = (SensorManager) context.getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);

        Sensor accelerometerSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // check if accelerometerSensor sensor exists
        if (accelerometerSensor != null) {
            sensorListener = new AccelerometerSensorListener(this);
            // register listener
            sensorManager.registerListener(sensorListener, accelerometerSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Unregisters listener from Accelerometer Sensor.
     */
    private void stopListening() {
        if (!started) {
            return;
        }
        // sensorListener is not cleared, so after stop readOrientation keeps returning the last
        // reading.
        if (sensorManager != null) {
            started = false;
            sensorManager.unregisterListener(sensorListener);
        }
    }
}
