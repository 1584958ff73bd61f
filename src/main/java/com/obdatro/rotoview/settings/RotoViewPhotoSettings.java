/*
 * Settings screen: onCreate puts the settings fragment into the content area under the tag
 * SETTINGS_FRAGMENT, applies the XML defaults, sets up the action bar and keeps the launching
 * intent. Each onResume looks that fragment up by the same tag and finds the RESET_DEFAULT
 * preference. It then attaches a listener that closes this activity and relaunches it without
 * animation. Any action bar item closes the screen.
 */
package com.obdatro.rotoview.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import com.obdatro.rotoview.RVGlobals;
import com.obdatro.rotoviewphoto.R;

public class RotoViewPhotoSettings extends Activity
{
  /**
   * Keys under which settings are stored and looked up; each string equals its constant's name,
   * and RESET_DEFAULT is the one this activity looks up itself.
   */
  public static final String
    //Preference Keys
    PREF_FORCE_ENGLISH="PREF_FORCE_ENGLISH",
    INACTIVITY_TIME="INACTIVITY_TIME",
    INACTIVITY_THRESHOLD="INACTIVITY_THRESHOLD",
    INACTIVITY_EXIT="INACTIVITY_EXIT",
    ROTOVIEW_SOUND="ROTOVIEW_SOUND",
    LANGUAGE_PREFERENCE="LANGUAGE_PREFERENCE",
    ROTATION_THRESHOLD="ROTATION_THRESHOLD",
    SCROLL_CONTROLLER_SIZE="SCROLL_CONTROLLER_SIZE",
    RESET_DEFAULT="RESET_DEFAULT",
    SHAKE_SENSITIVITY="SHAKE_SENSITIVITY",
    SENSOR_SELECTION="SENSOR_SELECTION",
    ROTOVIEW_SCROLLING_STYLE="ROTOVIEW_SCROLLING_STYLE",
    CONTROLLER_SHOW_MAP="CONTROLLER_SHOW_MAP",
    PROP_SCROLL_RATIO="PROP_SCROLL_RATIO",
    PROP_ROTATION_RANGE="PROP_ROTATION_RANGE",
    START_BY_SHAKE="START_BY_SHAKE",
    STOP_BY_SHAKE="STOP_BY_SHAKE",

    GYROSCOPE_RATE="GYROSCOPE_RATE",
    AUTO_HELP_SHOWN="AUTO_HELP_SHOWN"
  ;

  private Preference resetDialogPreference;
  /**
   * The intent that launched this screen, kept so the reset listener can start an identical
   * instance.
   */
  private Intent startIntent;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    RVGlobals.initInstance();

    // Display the fragment as the main content.
    getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment(), "SETTINGS_FRAGMENT").commit();

    // With readAgain false, XML defaults are written only if defaults have never been applied
    // before, so values already chosen are not overwritten.
    PreferenceManager.setDefaultValues(this,R.xml.rvphoto_settings,false);
    ActionBar actionBar = getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.settings);
    actionBar.setSubtitle(R.string.app_name);

    startIntent=getIntent();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    SettingsFragment mSettingFragment=(SettingsFragment) getFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT");

    // Find the reference to the dialog object
    try
    {
      // The lookup works only because the tag matches the one given when the fragment was added in
      // onCreate.
      resetDialogPreference=mSettingFragment.getPreferenceScreen().findPreference(RESET_DEFAULT);
    }
    catch(Exception e)
    {
      Log.e("ERROR","Invalid preference",e);
    }

    // Add a listener to detect the change
    resetDialogPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange(Preference preference,Object newValue)
      {
        // If reset is clicked, restart the settings screen without animation.
        overridePendingTransition(0,0);
        // The no-animation flag, finish and the two overridePendingTransition(0,0) calls keep both
        // the closing and the new instance from animating, so the restart looks like an in-place
        // refresh.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        RotoViewPhotoSettings.this.finish();
        overridePendingTransition(0,0);
        startActivity(startIntent);

        // Returning false tells the preference framework not to store newValue for RESET_DEFAULT.
        return false;
      }
    });
  }// onResume

  /**
   * Handle the action bar being clicked.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // No item id is checked, so the up arrow and any other item all finish the activity.
    finish();
    return true;
  }// onOptionsItemSelected
}
