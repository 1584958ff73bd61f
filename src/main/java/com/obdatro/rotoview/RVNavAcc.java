/*
 * Low-pass filters accelerometer samples into an estimate of gravity and reports to the delegate,
 * after every sample, the roll and pitch that estimate implies. The first sample after creation or
 * resetDriftFilter is taken as the estimate outright. Later samples move the estimate by a weight
 * that setSensorMode picks, so the mode can change between samples without a reset.
 */
package com.obdatro.rotoview;

/**
 * Turns accelerometer samples into roll, about the device's y axis, and pitch, about its x axis,
 * in radians, from the low-pass filtered direction of gravity. The signs match RVNavGyro's for the
 * same tilt.
 */
public class RVNavAcc {

    public interface NavAccDelegate {
        void accRotations(float roll, float pitch);
    }

    // Weight of a new sample in the gravity filter: quick when navigating, smooth for drift reduction
    private static final float k_nav_filter = 0.3f;
    private static final float k_drift_filter = 0.1f;

    private final NavAccDelegate mDelegate;
    /**
     * Any value other than 0 selects the drift weight.
     */
    private int mSensorMode = 0;
    private boolean filterEmpty = true;
    private float gx, gy, gz;

    public RVNavAcc(NavAccDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * 0 when the accelerometer drives navigation, 1 when it only feeds drift reduction.
     */
    public void setSensorMode(int mode) {
        mSensorMode = mode;
    }

    /**
     * The filter restarts from the next sample.
     */
    public void resetDriftFilter() {
        filterEmpty = true;
    }

    /**
     * navTime is not read, and every call reports once, including the first.
     */
    public void computeAccRotation(float navTime, float x, float y, float z) {
        if (filterEmpty) {
            gx = x;
            gy = y;
            gz = z;
            filterEmpty = false;
        } else {
            float factor = (mSensorMode == 0) ? k_nav_filter : k_drift_filter;
            // Exponential smoothing: with weight 0.3, gy at 0 and a steady reading of 10 give 3
            // after one sample, then 5.1 after the next.
            gx += factor * (x - gx);
            gy += factor * (y - gy);
            gz += factor * (z - gz);
        }
        // A device tilted 0.3 rad reads gy = g·sin 0.3 and gz = g·cos 0.3, so the result is 0.3.
        float pitch = (float) Math.atan2(gy, gz);
        // Dividing by the y-z magnitude rather than gz alone keeps roll within ±π/2 whatever the
        // pitch. Gravity along −x gives a positive roll, the same sign a positive y rate gives
        // RVNavGyro.
        float roll = (float) Math.atan2(-gx, Math.sqrt(gy * gy + gz * gz));
        mDelegate.accRotations(roll, pitch);
    }
}
