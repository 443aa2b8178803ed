/*
 * Turns proximity readings into an in-pocket yes or no for the listener given at construction.
 * startSensor registers at most once and records whether registration succeeded; stopSensor always
 * unregisters and clears that flag, so the pair can be repeated.
 */
package com.gambi.antitheftalarm.free.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells from the proximity sensor whether the phone is in a pocket: a near reading is in the pocket.
 */
public class PocketSensorDetector implements SensorEventListener {
    private final OnPocketMotionListener listener;
    private boolean registered = false;

    public PocketSensorDetector(OnPocketMotionListener listener) {
        this.listener = listener;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void startSensor(Context context) {
        if (registered) {
            // Already registered: returning here avoids a second registration and doubled
            // callbacks.
            return;
        }
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Without a proximity sensor nothing is registered, registered stays false and the
        // listener is never called.
        if (proximity != null) {
            registered = sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stopSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
        registered = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // With a sensor whose range is 5, a reading of 0 gives true and a reading of 5 gives
        // false, since only values below the maximum count as near.
        listener.onPocketSensorDataReceived(event.values[0] < event.sensor.getMaximumRange());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnPocketMotionListener {
        void onPocketSensorDataReceived(boolean inPocket);
    }
}
