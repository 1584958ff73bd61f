/*
 * Tests RVShakeDetector's shake recognition with linear acceleration along z, fed 60 ms apart on a
 * clock in seconds. Setup turns on start and stop by shake at sensitivity 0.5, and a counting
 * listener records reported shakes. The tests cover the report itself, the quiet gap needed
 * between shakes, the time window for the reversal, and each flag.
 */
package com.obdatro.rotoview;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class RVShakeDetectorTest {
    private final RVShakeDetector detector = new RVShakeDetector();
    private int shakes;
    private double time = 1.0;

    @Before
    public void setUp() {
        detector.setListener(new RVShakeDetector.Listener() {
            public void onShakeDetected() { shakes++; }
            public void onTouchHoldDetected() { }
            public void onEndShakeStart() { }
            public void setContinuousTouch() { }
        });
        detector.setShakeFlags(true, true);
        detector.setShakeSensitivity(0.5f);
        detector.enableShakeDetection();
        detector.resetShakeState(false);
    }

    /** Linear acceleration along z, one sample every 60 ms. */
    private void samples(float... z) {
        for (float value : z) {
            time += 0.06;
            detector.linaccProcessing(time, 0, 0, value);
        }
    }

    private void quiet(double seconds) {
        // About 17 zero samples per second of quiet.
        for (double t = 0; t < seconds; t += 0.06) samples(0);
    }

    @Test
    public void aShakeStartsThenHoldsThenAnotherStops() {
        // 12 followed 60 ms later by −5 is a reversal within the window.
        samples(12, -5, 3);
        assertEquals(1, shakes);
        // With status 1 a shake is a stop, which the stop flag governs.
        detector.setRvStatus(1);
        samples(0, 12, -5, 3);
        assertEquals("a shake within 0.8 s of the last one is not reported", 1, shakes);
        quiet(1);
        samples(12, -5, 3);
        assertEquals(2, shakes);
    }

    @Test
    public void slowOrSwitchedOffShakesAreIgnored() {
        // The three zeros put −5 at 240 ms after the 12, outside the 0.2 s window.
        samples(12, 0, 0, 0, -5, 3);
        assertEquals("the reversal came after the 0.2 s window", 0, shakes);
        quiet(1);
        detector.setShakeFlags(false, true);
        samples(12, -5, 3);
        assertEquals("start by shake is off", 0, shakes);
        quiet(1);
        detector.setRvStatus(1);
        detector.setShakeFlags(true, false);
        samples(12, -5, 3);
        assertEquals("stop by shake is off", 0, shakes);
    }
}
