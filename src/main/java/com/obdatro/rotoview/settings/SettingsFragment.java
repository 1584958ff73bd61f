/*
 * Fills its preference screen from rvphoto_settings when created; ResetPreference restores the
 * defaults of this same XML.
 */
package com.obdatro.rotoview.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.obdatro.rotoviewphoto.R;

/**
 * Shows the settings of R.xml.rvphoto_settings.
 */
public class SettingsFragment extends PreferenceFragment
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.rvphoto_settings);
  }
}
