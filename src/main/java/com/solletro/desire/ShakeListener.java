/*
 * Detects a shake from accelerometer readings through the legacy SensorListener API and calls the
 * registered OnShakeListener. The constructor registers at once through resume(). pause()
 * unregisters and drops the manager, and resume() must be called again to restart. Readings are
 * sampled at most every 100 ms; three strong movements spread over more than 450 ms fire onShake.
 */
package com.solletro.desire;

import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;

@SuppressWarnings("deprecation")
public class ShakeListener implements SensorListener {

    private static final int FORCE_THRESHOLD = 1000;
    private static final int TIME_THRESHOLD = 100;
    private static final int SHAKE_TIMEOUT = 3000;
    private static final int SHAKE_DURATION = 450;
    private static final int MOVEMENT_COUNT = 3;

    private SensorManager mSensorMgr;
    private Context mContext;
    private float mLastX = -1.0f, mLastY = -1.0f, mLastZ = -1.0f;
    private long mLastTime;
    private OnShakeListener mShakeListener;
    private int mShakeCount = 0;
    private long mLastShake;
    private long mLastMovement = 0;
    private long mBeginingOfMovement = 0;

    public interface OnShakeListener {
        public void onShake();
    }

    public ShakeListener(Context context) {
        mContext = context;
        resume();
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mShakeListener = listener;
    }

    public void resume() {
        mSensorMgr = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        boolean supported = mSensorMgr.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
        if (!supported) {
            mSensorMgr.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
        }
    }

    public void pause() {
        if (mSensorMgr != null) {
            mSensorMgr.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
            mSensorMgr = null;
        }
    }

    public void onAccuracyChanged(int sensor, int accuracy) {

    }

    public void onSensorChanged(int sensor, float[] values) {
        if (sensor != SensorManager.SENSOR_ACCELEROMETER) return;
        long now = System.currentTimeMillis();

        // For 3 s after a shake the count is reset on every reading, so it can never reach three
        // again within that time. Three seconds without movement also resets it.
        if ((now - mLastShake) < SHAKE_TIMEOUT || (now - mLastMovement) > SHAKE_TIMEOUT) {
            mShakeCount = 0;
        }

        if ((now - mLastTime) > TIME_THRESHOLD) {
            long diff = now - mLastTime;
            // Summed axis change over elapsed ms, times 10000. For example, a change of 20 over
            // 150 ms gives about 1333 and counts; a change of 2 gives about 133 and does not.
            float speed = Math.abs(values[SensorManager.DATA_X] + values[SensorManager.DATA_Y]
                    + values[SensorManager.DATA_Z] - mLastX - mLastY - mLastZ) / diff * 10000;
            if (speed > FORCE_THRESHOLD) {
                if ((++mShakeCount >= MOVEMENT_COUNT) && (now - mBeginingOfMovement > SHAKE_DURATION)) {
                    if (mShakeListener != null) {
                        mShakeListener.onShake();
                    }
                    mLastShake = now;
                    mShakeCount = 0;
                }
                mLastMovement = now;
                // The first counted movement marks the start of the span that must exceed
                // SHAKE_DURATION.
                if (mShakeCount == 1) {
                    mBeginingOfMovement = now;
                }
            }

            mLastTime = now;
            mLastX = values[SensorManager.DATA_X];
            mLastY = values[SensorManager.DATA_Y];
            mLastZ = values[SensorManager.DATA_Z];

        }

    }

}
