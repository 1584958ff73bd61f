/*
 * End-to-end tests of the help screen through HelpScreen. They cover starting and stopping by long
 * press, tap and shake, and scrolling by gyroscope or accelerometer tilt. They also cover the
 * scrolling style, speed control in continuous mode, dragging and tapping the map, orientation
 * locking and the inactivity exit. Each test builds a fresh screen with its own settings, while
 * RVGlobals lives on between tests unless a test clears it by reflection.
 */
package com.obdatro.rotoview;

import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TiltScrollingTest {

    /** Seeds the session with a still phone, then tilts the top edge by rateX × 0.3 rad. */
    private static void tiltAndHold(HelpScreen screen, float rateX) {
        screen.tiltGyro(0, 0, 8);
        // Five samples of 60 ms give rateX × 0.3 rad, then three still samples let the scroll run
        // on the held tilt.
        screen.tiltGyro(rateX, 0, 5);
        screen.tiltGyro(0, 0, 3);
    }

    @Test
    public void longPressStartsTiltScrollsDownAndBackTouchStops() throws Exception {
        HelpScreen screen = HelpScreen.phone();
        assertFalse(screen.mapShown());
        screen.longPress();
        assertTrue(screen.mapShown());
        // Starting locks the screen orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, screen.activity.getRequestedOrientation());

        tiltAndHold(screen, 1f);
        int down = screen.scrollY();
        assertTrue("scrolled down: " + down, down > 100);
        // Ten samples back at −1 rad/s take the net tilt to −0.3 rad.
        screen.tiltGyro(-1f, 0, 10);
        screen.tiltGyro(0, 0, 3);
        assertTrue("scrolled back up: " + screen.scrollY(), screen.scrollY() < down);

        // A tap while running stops RotoView.
        screen.tap(100, 200);
        assertFalse(screen.mapShown());
        // started again within 750 ms, the screen stays locked, by the wall clock too
        screen.longPress();
        // The sleep moves the wall clock and idle moves the looper's clock, so an unlock timed by
        // either would already have happened.
        Thread.sleep(800);
        screen.idle(800);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, screen.activity.getRequestedOrientation());
        screen.tap(100, 200);
        // 760 ms after this stop, past 750 ms, the orientation is released.
        screen.idle(760);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.activity.getRequestedOrientation());
    }

    @Test
    public void windowStyleScrollsTheOtherWay() {
        // Style 1 reverses the direction: a forward tilt from the top leaves the scroll at 0, and
        // a backward tilt scrolls down.
        HelpScreen screen = HelpScreen.phone("ROTOVIEW_SCROLLING_STYLE", "1");
        screen.longPress();
        tiltAndHold(screen, 1f);
        assertEquals(0, screen.scrollY());
        // −2 rad/s for five samples adds −0.6 rad, a net −0.3 rad after the earlier forward tilt.
        tiltAndHold(screen, -2f);
        assertTrue(screen.scrollY() > 100);
    }

    @Test
    public void shakeStartsAndAnotherStops() {
        HelpScreen screen = HelpScreen.phone();
        shake(screen);
        assertTrue(screen.mapShown());
        // Fifteen still samples, 0.9 s, outlast the gap within which a second shake is not
        // reported.
        for (int i = 0; i < 15; i++) screen.sensor(Sensor.TYPE_LINEAR_ACCELERATION, 0, 0, 0);
        shake(screen);
        assertFalse(screen.mapShown());
    }

    @Test
    public void accelerometerShakeStartsOnTheFirstStartWithoutLinearAcceleration() throws Exception {
        // a fresh process has no RVGlobals yet
        Field instance = RVGlobals.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        HelpScreen screen = new HelpScreen(new int[] {Sensor.TYPE_ACCELEROMETER});
        // Readings swing about 12 either side of gravity's 9.8, the same swing as the linear
        // shake, so the accelerometer alone must start RotoView when there is no
        // linear-acceleration sensor.
        for (float z : new float[] {9.8f, 21.8f, -2.2f, 21.8f, 9.8f}) screen.sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, z);
        assertTrue(screen.mapShown());
    }

    private static void shake(HelpScreen screen) {
        screen.sensor(Sensor.TYPE_LINEAR_ACCELERATION, 0, 0, 12);
        screen.sensor(Sensor.TYPE_LINEAR_ACCELERATION, 0, 0, -5);
        screen.sensor(Sensor.TYPE_LINEAR_ACCELERATION, 0, 0, 3);
    }

    private static void assertAccelerometerScrolls(HelpScreen screen) {
        screen.longPress();
        // Level readings seed the filter before the gyroscope tilt.
        screen.holdTilted(0, 8);
        screen.tiltGyro(1f, 0, 10);
        // A 0.6 rad gyroscope tilt must leave the scroll at 0 when the accelerometer is the
        // source.
        assertEquals("the gyroscope is not used", 0, screen.scrollY());
        // Fifteen samples at 0.3 rad let the filtered gravity settle near that tilt.
        screen.holdTilted(0.3, 15);
        assertTrue("scrolled down: " + screen.scrollY(), screen.scrollY() > 100);
    }

    @Test
    public void accelerometerOnlyDeviceScrolls() {
        assertAccelerometerScrolls(new HelpScreen(new int[] {Sensor.TYPE_ACCELEROMETER}));
    }

    @Test
    public void sensorSelectionTwoScrollsByAccelerometer() {
        // Selection 2 chooses accelerometer scrolling even on a phone with a gyroscope.
        assertAccelerometerScrolls(HelpScreen.phone("SENSOR_SELECTION", "2"));
    }

    @Test
    public void continuousModeDragUpRaisesTheSpeed() {
        HelpScreen screen = HelpScreen.phone();
        // A still press held 1.2 s, longer than a long press, enters continuous mode, where
        // lifting the finger stops RotoView.
        screen.touch(MotionEvent.ACTION_DOWN, 100, 300);
        screen.idle(1200);
        tiltAndHold(screen, 1f);
        int before = screen.scrollY();
        screen.tiltGyro(0, 0, 2);
        int slow = screen.scrollY() - before;
        // Moving up 90 px while still pressed must raise the speed more than threefold over two
        // samples.
        screen.touch(MotionEvent.ACTION_MOVE, 100, 260);
        screen.touch(MotionEvent.ACTION_MOVE, 100, 210);
        before = screen.scrollY();
        screen.tiltGyro(0, 0, 2);
        int fast = screen.scrollY() - before;
        assertTrue("slow=" + slow + " fast=" + fast, slow > 0 && fast > 3 * slow);
        screen.touch(MotionEvent.ACTION_UP, 100, 210);
        assertFalse(screen.mapShown());
    }

    @Test
    public void mapDragsAndKeepsItsPlaceAcrossPauseAndResume() {
        HelpScreen screen = HelpScreen.phone();
        screen.longPress();
        // 30, 20 from the map's corner lands inside its upper half.
        Point start = screen.map().getPosition();
        int x = start.x + 30, y = start.y + 20;
        screen.touch(MotionEvent.ACTION_DOWN, x, y);
        // Four 10 px moves must drag the map exactly 40 left and 40 down.
        for (int i = 1; i <= 4; i++) screen.touch(MotionEvent.ACTION_MOVE, x - 10 * i, y + 10 * i);
        screen.touch(MotionEvent.ACTION_UP, x - 40, y + 40);
        Point moved = screen.map().getPosition();
        assertEquals(new Point(start.x - 40, start.y + 40), moved);
        assertTrue("the drag did not stop RotoView", screen.mapShown());

        // Pausing and resuming the activity must not reset the map's position.
        screen.controller.pause().resume();
        screen.idle(1000);
        assertEquals(moved, screen.map().getPosition());
    }

    @Test
    public void mapTapOnUpperHalfSwitchesThrowAndGlide() {
        HelpScreen screen = HelpScreen.phone();
        screen.longPress();
        tiltAndHold(screen, 1f);
        // lastResponse reads the scale of the newest ballistics entry, which each tap on the map's
        // upper half switches between 7.00 and 3.00.
        assertEquals("7.00", lastResponse());
        Point map = screen.map().getPosition();
        screen.tap(map.x + 30, map.y + 20);
        // Two samples let the switched response take effect before it is read.
        screen.tiltGyro(0, 0, 2);
        assertEquals("3.00", lastResponse());
        screen.tap(map.x + 30, map.y + 20);
        tiltAndHold(screen, 1f);
        assertEquals("7.00", lastResponse());
    }

    private static String lastResponse() {
        RVBallistics ballistics = RVBallistics.getInstance();
        return ballistics.getScale(ballistics.getCount() - 1);
    }

    @Test
    public void startAndStopRules() {
        // With INACTIVITY_EXIT on, a phone held still ends the session at the end of this test.
        HelpScreen screen = HelpScreen.phone("INACTIVITY_EXIT", "true");
        // a quick tap away from the map's area, or a press that moves, does not start RotoView
        screen.tap(20, 300);
        screen.touch(MotionEvent.ACTION_DOWN, 100, 300);
        screen.touch(MotionEvent.ACTION_MOVE, 100, 250);
        screen.idle(700);
        screen.touch(MotionEvent.ACTION_UP, 100, 250);
        assertFalse(screen.mapShown());
        // a quick tap inside the map's area does
        Point map = screen.map().getPosition();
        screen.tap(map.x + 30, map.y + 20);
        assertTrue(screen.mapShown());
        // a touch suspends and its lift stops
        screen.touch(MotionEvent.ACTION_DOWN, 20, 300);
        assertTrue(screen.mapShown());
        screen.touch(MotionEvent.ACTION_UP, 20, 300);
        assertFalse(screen.mapShown());
        // a phone held still stops it when the inactivity exit is on
        screen.longPress();
        assertTrue(screen.mapShown());
        // Forty still samples, 2.4 s, must be enough for the inactivity exit.
        screen.tiltGyro(0, 0, 40);
        assertFalse(screen.mapShown());
    }
}
