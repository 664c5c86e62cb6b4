/*
 * Adds a shadow accelerometer to Robolectric's SensorManager. tilt then sends one event with z = 0
 * to the listeners registered there. The tests construct it before starting AccelerometerManager,
 * so the sensor is already present at start.
 */
package com.cv.faceapi.utils;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Robolectric's sensor manager with an accelerometer, for the accelerometer managers. */
public class TestSensors {
    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);

    public TestSensors() {
        shadowOf(manager).addSensor(sensor);
    }

    public void tilt(float x, float y) {
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{x, y, 0}).build());
    }
}
