/*
 * A test harness that registers shadow sensors and writes preferences, then starts RVHelpViewer
 * under Robolectric and exposes its scroll container, scroll view and map. Sensor events carry
 * their own nanosecond clock, which advances 60 ms per event. idle advances the main looper's
 * clock, which touch timing uses. Tests build one screen and then mix touches, idle periods and
 * sensor events in the order a user would produce them.
 */
package com.obdatro.rotoview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.obdatro.rotoviewphoto.RVHelpViewer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

/**
 * Drives the help screen as a user and a phone would: its sensors, touches and time.
 */
public class HelpScreen {
    public final ActivityController<RVHelpViewer> controller;
    public final RVHelpViewer activity;
    public final RVScrollContainer container;
    public final ScrollView scrollView;
    private final ShadowSensorManager sensors;
    /**
     * Starts at 10 s in nanoseconds and grows 60 ms per event, so event timestamps are never 0 and
     * always increase.
     */
    private long sensorTime = 10_000_000_000L;

    /** Starts the help screen on a device with the given sensor types and settings. */
    public HelpScreen(int[] sensorTypes, String... settings) {
        Context app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        boolean gyro = false, linacc = false;
        for (int type : sensorTypes) {
            // The activity will find exactly these sensor types on the shadow SensorManager.
            sensors.addSensor(ShadowSensor.newInstance(type));
            gyro |= type == Sensor.TYPE_GYROSCOPE;
            linacc |= type == Sensor.TYPE_LINEAR_ACCELERATION;
        }
        // RVGlobals lives as long as the process: a process on this device has only seen its sensors.
        if (RVGlobals.getInstance() != null) {
            RVGlobals.getInstance().setHasGyro(gyro);
            RVGlobals.getInstance().setHasLinacc(linacc);
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // settings alternate key and value; an odd count makes the value lookup throw.
        for (int i = 0; i < settings.length; i += 2) {
            String value = settings[i + 1];
            // SENSOR_SELECTION is stored as an int, "true" and "false" as booleans, and everything
            // else as a string.
            if (settings[i].equals("SENSOR_SELECTION")) editor.putInt(settings[i], Integer.parseInt(value));
            else if (value.equals("true") || value.equals("false")) editor.putBoolean(settings[i], Boolean.parseBoolean(value));
            else editor.putString(settings[i], value);
        }
        // Committed before the activity is built, so it reads these values during creation.
        editor.commit();
        // setup runs the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(RVHelpViewer.class).setup();
        activity = controller.get();
        // The container must be the first child of the content view, or the cast fails.
        container = (RVScrollContainer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        scrollView = container.getScrollView();
        // Lets posted startup work run for a second before the test acts.
        idle(1000);
    }

    public static HelpScreen phone(String... settings) {
        return new HelpScreen(new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE,
                Sensor.TYPE_LINEAR_ACCELERATION}, settings);
    }

    public void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the first RVScrollerView child; an AssertionError fails the test when there is none.
     */
    public RVScrollerView map() {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof RVScrollerView) return (RVScrollerView) container.getChildAt(i);
        }
        throw new AssertionError("no map");
    }

    public boolean mapShown() {
        return map().getVisibility() == View.VISIBLE;
    }

    /** Sends one touch event at (x, y) of the container, as the screen would. */
    public void touch(int action, int x, int y) {
        // Down time and event time are both the looper's current uptime, which idle advances.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        container.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Held still at (100, 200) for 700 ms between down and up.
     */
    public void longPress() {
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        idle(700);
        touch(MotionEvent.ACTION_UP, 100, 200);
    }

    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        idle(100);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    public void sensor(int type, float x, float y, float z) {
        // Three gyroscope samples at 1 rad/s therefore turn the phone by about 0.18 rad.
        sensorTime += 60_000_000L;
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(type))
                .setValues(new float[] {x, y, z})
                .setTimestamp(sensorTime)
                .build());
    }

    /** Turns the phone about its x axis (top edge away from the reader for a positive rate). */
    public void tiltGyro(float rateX, float rateY, int samples) {
        // Each sample adds rate × 0.06 s, so five samples at 1 rad/s add 0.3 rad.
        for (int i = 0; i < samples; i++) sensor(Sensor.TYPE_GYROSCOPE, rateX, rateY, 0);
    }

    /** Holds the phone with its top edge tilted by the given angle about the x axis. */
    public void holdTilted(double pitch, int samples) {
        for (int i = 0; i < samples; i++) {
            // Splits 9.81 between y and z so that RVNavAcc computes exactly this pitch: 0.3 gives
            // pitch 0.3.
            sensor(Sensor.TYPE_ACCELEROMETER, 0, (float) (9.81 * Math.sin(pitch)), (float) (9.81 * Math.cos(pitch)));
        }
    }

    public int scrollY() {
        return scrollView.getScrollY();
    }
}
