/*
 * Feeds RVNavigator synthetic gyroscope events for a page 1.5 screens tall and records every y at
 * which the navigator places the screen. The delegate fails the test if the navigator scrolls
 * instead of placing. It also keeps the last status set. The test expects a forward tilt to place
 * the page part way and a further tilt to hold it at the page end. Tilting back by the difference
 * should return to nearly the earlier place.
 */
package com.obdatro.rotoview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RVNavigatorTest {
    private final List<Integer> placed = new ArrayList<>();
    private int status;
    /**
     * Nanosecond event clock, starting above 0 and advancing 60 ms per sample.
     */
    private long time = 1_000_000_000L;

    private final RVNavigator.RVNavDelegate delegate = new RVNavigator.RVNavDelegate() {
        public void onEdgeDetection(float t, int edge, int direction, int state) { }
        public void navigatorStartRV(int source) { }
        public void navigatorStopRV() { }
        public void setContinuousTouch() { }
        public void updateArrowAngle(double direction, double length) { }
        // For this page size only placement is expected, so any scroll fails the test.
        public void navigatorScroll(int xx, int yy) { fail("a short page is placed, not scrolled"); }
        public void navigatorPlaceScreen(int x, int y) { placed.add(y); }
        public void navigatorSetRvStatus(int s) { status = s; }
    };

    private void gyro(RVNavigator navigator, float rateX, int samples) {
        for (int i = 0; i < samples; i++) {
            time += 60_000_000L;
            navigator.onSensorChanged(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
                    .setValues(new float[] {rateX, 0, 0}).setTimestamp(time).build());
        }
    }

    private int lastPlaced() {
        return placed.get(placed.size() - 1);
    }

    @Test
    public void aShortPageFollowsTheTiltAndStopsAtItsEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SensorManager sensors = (SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        RVGlobals.initInstance();
        RVBallistics.initInstance();
        RVNavigator navigator = new RVNavigator(delegate, activity);
        navigator.setRVmode(1);
        navigator.doResume();
        // A screen 400 tall over content 600 tall gives 200 px of travel, the largest y any
        // placement may reach.
        navigator.updateScreen(320, 400);
        navigator.updateContents(1f, 320, 600);
        navigator.updateCanDoRV(true);
        navigator.setRvStatus(1);
        // Status 3 is what the navigator reports back through navigatorSetRvStatus for this page.
        assertEquals("1.5 screens tall: proportional", 3, status);

        // Eight still samples, then three at 1 rad/s for about 0.18 rad of tilt.
        gyro(navigator, 0, 8);
        gyro(navigator, 1f, 3);
        gyro(navigator, 0, 10);
        int partWay = lastPlaced();
        assertTrue("placed at " + partWay, partWay > 20 && partWay < 150);
        gyro(navigator, 1f, 10);
        gyro(navigator, 0, 5);
        assertEquals("held at the page's end", 200, lastPlaced());
        // No placement ever leaves the range 0 to 200, even while the tilt goes past the end.
        assertTrue(placed.stream().allMatch(y -> y >= 0 && y <= 200));
        gyro(navigator, -1f, 10);
        gyro(navigator, 0, 10);
        // The net tilt is 13 forward samples minus 10 back, the same 3 × 0.06 rad as at partWay,
        // so the place must match within 3 px.
        assertEquals("the same tilt, the same place", partWay, lastPlaced(), 3);
    }
}
