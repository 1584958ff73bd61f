/*
 * Robolectric tests of the settings activity. They check its title and stored defaults, picking a
 * list value, the sensor dialog's bit values and summary, and clamping in SensorPreference. They
 * also check that the reset preference confirms, restores and restarts. Each test opens the
 * activity and idles the main looper so the fragment exists. It then clicks rows of the fragment's
 * list and works the dialogs they open.
 */
package com.obdatro.rotoview.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.obdatro.rotoview.RVGlobals;
import com.obdatro.rotoviewphoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RotoViewPhotoSettingsTest
{
  private RotoViewPhotoSettings activity;

  /**
   * setup takes the activity to resumed, and idling lets the fragment transaction finish.
   */
  private SharedPreferences open()
  {
    activity=Robolectric.buildActivity(RotoViewPhotoSettings.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return PreferenceManager.getDefaultSharedPreferences(activity);
  }

  /** Taps the setting with this key in the screen's list and returns the dialog it opens. */
  private AlertDialog click(String key)
  {
    shadowOf(Looper.getMainLooper()).idle();
    SettingsFragment fragment=(SettingsFragment) activity.getFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT");
    PreferenceScreen screen=fragment.getPreferenceScreen();
    ListView list=(ListView) fragment.getView().findViewById(android.R.id.list);
    // The preference's order is passed as its list row, so it must match where the row actually
    // appears.
    list.performItemClick(null,screen.findPreference(key).getOrder(),0);
    shadowOf(Looper.getMainLooper()).idle();
    // Returns the most recent dialog, so a click that opens none returns an older dialog or null.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void showsStoresAndCloses()
  {
    SharedPreferences prefs=open();
    assertEquals("Settings",activity.getActionBar().getTitle());
    assertEquals(activity.getString(R.string.app_name),activity.getActionBar().getSubtitle());
    // each setting is stored with the type the engine reads it with
    assertEquals("0",prefs.getString("ROTOVIEW_SCROLLING_STYLE",null));
    assertEquals("1",prefs.getString("SCROLL_CONTROLLER_SIZE",null));
    assertTrue(prefs.getBoolean("CONTROLLER_SHOW_MAP",false));
    assertTrue(prefs.getBoolean("GYRO_DRIFT_REDUCTION",false));
    assertFalse(prefs.getBoolean("INACTIVITY_EXIT",true));
    assertEquals(0,prefs.getInt("SENSOR_SELECTION",-1));

    // Row 1 of the style list stores the string "1".
    shadowOf(click("ROTOVIEW_SCROLLING_STYLE")).clickOnItem(1);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("1",prefs.getString("ROTOVIEW_SCROLLING_STYLE",null));

    // The action bar's home item finishes the activity.
    shadowOf(activity).clickMenuItem(android.R.id.home);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void sensorDialogSetsItsBitsInAFreshProcess() throws Exception
  {
    // a process whose first screen is this one has no RVGlobals yet
    Field instance=RVGlobals.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null,null);
    SharedPreferences prefs=open();
    AlertDialog dialog=click("SENSOR_SELECTION");
    // The checkboxes act as bits: accScroller gives 2, accShaker adds 1 for 3, and gyroScroller
    // clears the 2, leaving 1.
    dialog.findViewById(R.id.accScroller).performClick();
    assertEquals(2,prefs.getInt("SENSOR_SELECTION",-1));
    dialog.findViewById(R.id.accShaker).performClick();
    assertEquals(3,prefs.getInt("SENSOR_SELECTION",-1));
    dialog.findViewById(R.id.gyroScroller).performClick();
    assertEquals(1,prefs.getInt("SENSOR_SELECTION",-1));
    // OK shows the summary entry for the stored value 1.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals(activity.getResources().getStringArray(R.array.sensor_select_summaries)[1],
        ((SettingsFragment) activity.getFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT"))
            .findPreference("SENSOR_SELECTION").getSummary());
  }

  @Test
  public void sensorValueAndSummaryAreClamped()
  {
    open();
    // Built with null attributes, outside any screen.
    SensorPreference preference=new SensorPreference(activity,null);
    preference.setSummary(new CharSequence[] {"gyro","acc"});
    // The value clamps to 0 to 3 and the summary index to the array's last entry: 9 becomes 3 and
    // shows "acc", −4 becomes 0 and shows "gyro".
    preference.setValue(9);
    assertEquals(3,preference.getValue());
    assertEquals("acc",preference.getSummary());
    preference.setValue(-4);
    assertEquals(0,preference.getValue());
    assertEquals("gyro",preference.getSummary());
  }

  @Test
  public void resetRestoresTheDefaultsOnceConfirmedAndRestarts()
  {
    SharedPreferences prefs=open();
    // PORT_POSITION_X is not a preference of this screen, so the reset must keep it.
    prefs.edit().putString("ROTOVIEW_SCROLLING_STYLE","1").putBoolean("INACTIVITY_EXIT",true)
        .putInt("SENSOR_SELECTION",3).putInt("PORT_POSITION_X",77).commit();

    // Cancelling the confirmation changes nothing and keeps the activity open.
    click("RESET_DEFAULT").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    assertEquals("1",prefs.getString("ROTOVIEW_SCROLLING_STYLE",null));
    assertFalse(activity.isFinishing());

    click("RESET_DEFAULT").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs any work queued by the reset before the checks.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("0",prefs.getString("ROTOVIEW_SCROLLING_STYLE",null));
    assertFalse(prefs.getBoolean("INACTIVITY_EXIT",true));
    assertEquals(0,prefs.getInt("SENSOR_SELECTION",-1));
    assertEquals("not a setting of this screen",77,prefs.getInt("PORT_POSITION_X",0));
    // After the reset the activity finishes and a new instance of the same class is started.
    assertTrue(activity.isFinishing());
    Intent restart=shadowOf(activity).getNextStartedActivity();
    assertEquals(RotoViewPhotoSettings.class.getName(),restart.getComponent().getClassName());
  }
}
