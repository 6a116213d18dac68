/*
 * Detects a shake from the accelerometer and, when the demo_mode_allow resource is true, opens a
 * dialog fragment on the activity last handed in. One shared instance lives in a static field:
 * startShakeListener creates it if needed and registers the sensor callback, setActivity points it
 * at the activity that should host the dialog, and stopShakeListener unregisters it. Each sensor
 * reading updates a filtered acceleration value. When that value's magnitude passes a threshold,
 * the current onShakeListener is called, and the dialog is shown only if none with the same tag
 * exists yet.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;

import com.zalverel.application.BaseApplication;

import zalverel.android.arfahrerlager.R;

public class ShakeSensorListener {
    public static final String SHAKE_SENSOR_DIALOG = "ShakeSensorDialog";
    /**
     * Shared instance used by the static helpers; getShakeListener or startShakeListener create it
     * lazily and nothing clears it.
     */
    static ShakeSensorListener gShakeListener = null;
    Activity mActivity;
    /**
     * Guards startListen, so a second call while registered neither registers again nor resets the
     * filter; stopListen clears it.
     */
    boolean bRegistered = false;
    /**
     * Time of the last delivered shake in milliseconds, used to space out callbacks.
     */
    private long lastAccelTime = 0;
    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration including gravity
    private float mAccelLast; // last acceleration including gravity
    private onShakeListener mListener = null;
    private final SensorEventListener mSensorListener = new SensorEventListener() {

        public void onSensorChanged(SensorEvent se) {
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];
            mAccelLast = mAccelCurrent;
            // Magnitude of the acceleration vector; a device at rest reads about gravity.
            mAccelCurrent = (float) Math.sqrt((double) (x * x + y * y + z
                    * z));
            float delta = mAccelCurrent - mAccelLast;
            // Each step keeps 90% of the old value and adds the new change, so a steady reading
            // fades toward zero while sudden changes pile up. Example: starting at 0, a jump from
            // 9.8 to 30 gives 20.2, which is above 15, so a shake fires; if the reading then stays
            // at 30, the value decays to 18.2, 16.4, then 14.7.
            mAccel = mAccel * 0.9f + delta; // perform low-cut filter
            if (Math.abs(mAccel) > 15) {
                long now = System.currentTimeMillis();
                // Only 5 ms must pass since the last callback, so consecutive readings that stay
                // above the threshold can each fire.
                if (now - lastAccelTime >= 5) {
                    // The listener is null after stopListen.
                    if( mListener != null ) {
                        mListener.onShaked();
                    }
                    lastAccelTime = now;
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    private SensorManager mSensorManager;

    public ShakeSensorListener() {
        // Takes the sensor service from the application object, so no activity is held until
        // setLocalActivity.
        mSensorManager = (SensorManager) BaseApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Returns the shared instance, creating it without registering for sensor events.
     */
    public static ShakeSensorListener getShakeListener() {
        if (gShakeListener == null) {
            gShakeListener = new ShakeSensorListener();
        }
        return gShakeListener;
    }

    /**
     * Does nothing until an instance exists; the activity stays stored until replaced and is not
     * cleared on stop.
     */
    public static void setActivity(Activity activity) {
        if (gShakeListener != null) {
            gShakeListener.setLocalActivity(activity);
        }
    }

    public static void stopShakeListener() {
        if (gShakeListener != null) {
            gShakeListener.stopListen();
        }
    }

    public static ShakeSensorListener startShakeListener() {
        // When demo mode is not allowed, nothing is created or registered and the caller gets
        // null.
        if (!BaseApplication.getInstance().getResources().getBoolean(R.bool.demo_mode_allow)) {
            return null;
        }
        if( gShakeListener == null ) {
            gShakeListener = new ShakeSensorListener();
        }
        gShakeListener.startListen(new onShakeListener() {
            @Override
            public void onShaked() {
                // Skips the dialog while Utils.restartedRegistered is set.
                if( !Utils.restartedRegistered ) {
                    gShakeListener.showDialog(null);
                }
            }
        });
        return gShakeListener;
    }

    public void showDialog(String lastUrl) {
        // isDestroyed exists only from API 17, so older versions check only that an activity is
        // set.
        if( mActivity != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !mActivity.isDestroyed()) ) {
            Fragment existing = mActivity.getFragmentManager().findFragmentByTag(SHAKE_SENSOR_DIALOG);
            // Looking the fragment up by tag stops repeated shakes from stacking dialogs.
            if( existing == null ) {
                DialogFragment mDialog = new ShakeSensorDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("address", lastUrl);
                mDialog.setArguments(bundle);
                mDialog.show(mActivity.getFragmentManager(), SHAKE_SENSOR_DIALOG);
            }
        }
    }

    public void setLocalActivity(Activity activity) {
        mActivity = activity;
    }

    public void startListen(onShakeListener listener) {
        // The filter is reset and the listener stored only when registration succeeds; on failure
        // nothing changes and bRegistered stays false.
        if (!bRegistered && mSensorManager
                .registerListener(mSensorListener, mSensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME)) {
            mAccel = 0.00f;
            // Starting both readings at gravity makes the first delta near zero for a device at
            // rest, instead of a jump of about 9.8 from zero.
            mAccelCurrent = SensorManager.GRAVITY_EARTH;
            mAccelLast = SensorManager.GRAVITY_EARTH;
            mListener = listener;
            bRegistered = true;
        }
    }

    public void stopListen() {
        // Clearing the listener first means any reading still delivered calls nothing.
        mListener = null;
        mSensorManager.unregisterListener(mSensorListener);
        bRegistered = false;
    }

    public interface onShakeListener {
        void onShaked();
    }
}
