/*
 * Registers itself for the default accelerometer as soon as it is built. On every reading it turns
 * the acceleration vector into a multiple of standard gravity. It calls the one registered
 * OnShakeListener only when the threshold and the time gap both allow it. mLastShake is the only
 * state carried from one reading to the next.
 */
package com.meltetor.myclock;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and calls onShake when the phone is shaken: a reading of more than
 * SHAKE_FORCE times gravity, at most once per SHAKE_GAP milliseconds.
 */
public class ShakeListener implements SensorEventListener {

    public interface OnShakeListener {
        void onShake();
    }

    private static final float SHAKE_FORCE = 2.5f;
    private static final long SHAKE_GAP = 1000;

    private OnShakeListener mShakeListener;
    private long mLastShake = 0;

    public ShakeListener(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A device without an accelerometer gets no registration, so onShake is never called
        // there.
        if (accelerometer != null)
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mShakeListener = listener;
    }

    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // The measure includes gravity itself, so a phone at rest reads about 1, while {40, 0,
        // 9.8} gives sqrt(1696.04) ≈ 41.18, and divided by 9.80665 that is ≈ 4.2, above 2.5.
        double force = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        // mLastShake starts at 0, so the first strong reading always passes the gap, and a reading
        // that comes while no listener is set leaves mLastShake unchanged.
        if (force > SHAKE_FORCE && now - mLastShake > SHAKE_GAP && mShakeListener != null) {
            mLastShake = now;
            mShakeListener.onShake();
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
