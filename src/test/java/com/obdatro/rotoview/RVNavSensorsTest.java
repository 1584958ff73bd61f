/*
 * Plain unit tests of the two rotation sources. They check the gyroscope integrator's clock start,
 * totals and reset. They also check the accelerometer filter's angles, signs and reset. The
 * delegates store each report in fields that the assertions read.
 */
package com.obdatro.rotoview;

import static org.junit.Assert.*;

import org.junit.Test;

public class RVNavSensorsTest {
    private static final float G = 9.81f;
    private float roll, pitch;
    private int reports;

    @Test
    public void gyroIntegratesRatesFromItsSecondSample() {
        RVNavGyro gyro = new RVNavGyro((r, p) -> { roll = r; pitch = p; reports++; });
        assertFalse("the first sample only starts the clock", gyro.computeGyroRotation(1_000_000_000L, 9f, 9f, 0));
        assertEquals(0, reports);
        // Ten steps of 0.1 s: 0.5 rad/s makes pitch 0.5 and −0.2 rad/s makes roll −0.2, while the
        // z rate of 3 has no effect.
        for (int i = 1; i <= 10; i++) assertTrue(gyro.computeGyroRotation(1_000_000_000L + i * 100_000_000L, 0.5f, -0.2f, 3f));
        assertEquals("pitch about x", 0.5f, pitch, 1e-4f);
        assertEquals("roll about y", -0.2f, roll, 1e-4f);

        gyro.resetGyroRotation(1);
        // After the reset, the first sample again only starts the clock, so the sample 0.1 s later
        // adds 0.05 rad.
        assertFalse(gyro.computeGyroRotation(5_000_000_000L, 0.5f, 0, 0));
        assertTrue(gyro.computeGyroRotation(5_100_000_000L, 0.5f, 0, 0));
        assertEquals(0.05f, pitch, 1e-4f);
        assertEquals(0f, roll, 1e-4f);
    }

    @Test
    public void accelerometerAnglesHaveTheGyroscopesSigns() {
        RVNavAcc acc = new RVNavAcc((r, p) -> { roll = r; pitch = p; });
        acc.setSensorMode(0);
        // top edge turned 0.3 rad about x, the way a positive x rate turns it
        acc.computeAccRotation(0f, 0, G * (float) Math.sin(0.3), G * (float) Math.cos(0.3));
        assertEquals(0.3f, pitch, 1e-4f);
        assertEquals(0f, roll, 1e-4f);
        // then the filter only moves part of the way to a new direction, until it is reset
        acc.computeAccRotation(0.05f, -G * (float) Math.sin(0.2), 0, G * (float) Math.cos(0.2));
        // With weight 0.3 the estimate lies between the two directions, so pitch stays positive
        // and roll stays well short of 0.2.
        assertTrue(pitch > 0.01f && roll > 0.01f && roll < 0.19f);
        acc.resetDriftFilter();
        acc.computeAccRotation(0.1f, -G * (float) Math.sin(0.2), 0, G * (float) Math.cos(0.2));
        assertEquals("turned 0.2 rad about y, the way a positive y rate turns it", 0.2f, roll, 1e-4f);
        assertEquals(0f, pitch, 1e-4f);
    }
}
