/*
 * Turns accelerometer events into a coarse device-direction code 0–3 kept in orientation, which
 * AccelerometerManager reads when asked for a direction.
 */
package com.sensetime.mid.faceapi.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class AccelerometerSensorListener implements SensorEventListener {

    private final AccelerometerManager manager;

    /**
     * -1 until the first decisive reading.
     */
    int orientation;

    AccelerometerSensorListener(AccelerometerManager manager) {
        this.manager = manager;
        orientation = -1;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }

        float x = event.values[0];
        float y = event.values[1];
        // If both |x| and |y| are at most 3 the last code stays; otherwise the larger axis and its
        // sign decide, e.g. x=-8, y=2 gives 2.
        if (Math.abs(x) > 3 || Math.abs(y) > 3) {
            if (Math.abs(x) > Math.abs(y)) {
                if (x > 0) {
                    orientation = 0;
                } else {
                    orientation = 2;
                }
            } else {
                if (y > 0) {
                    orientation = 1;
                } else {
                    orientation = 3;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
