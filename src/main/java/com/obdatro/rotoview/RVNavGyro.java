/*
 * Accumulates gyroscope angular rates into running roll and pitch totals and reports both to the
 * delegate after every sample, except the sample that starts the clock. A stored timestamp of 0
 * means the clock has not started, so resetGyroRotation both zeroes the totals and makes the next
 * sample a fresh start.
 */
package com.obdatro.rotoview;

/**
 * Integrates the gyroscope's rates (rad/s) over the events' timestamps (ns) into roll, about the
 * device's y axis, and pitch, about its x axis, in radians.
 */
public class RVNavGyro {

    public interface Delegate {
        void gyroRotations(float roll, float pitch);
    }

    private static final float NS_TO_S = 1.0e-9f;

    private final Delegate mDelegate;
    private long lastTimestamp = 0;
    private float roll;
    private float pitch;

    public RVNavGyro(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Adds one sample's rotation and reports the totals. Returns false for the first sample after
     * creation or a reset, which only starts the clock.
     */
    public boolean computeGyroRotation(long timestamp, float x, float y, float z) {
        // A sample whose own timestamp is 0 also leaves the clock unstarted.
        if (lastTimestamp == 0) {
            lastTimestamp = timestamp;
            return false;
        }
        // Samples 100 ms apart give dt = 0.1 s, so a rate of 0.5 rad/s adds 0.05 rad.
        float dt = (timestamp - lastTimestamp) * NS_TO_S;
        lastTimestamp = timestamp;
        // The z rate is never integrated.
        pitch += x * dt;
        roll += y * dt;
        mDelegate.gyroRotations(roll, pitch);
        return true;
    }

    /**
     * Starts the integration again from zero; the identifier tells which caller asked.
     */
    public void resetGyroRotation(int identifier) {
        // The identifier is not read.
        roll = 0.f;
        pitch = 0.f;
        lastTimestamp = 0;
    }
}
