/*
 * A confirmation preference that, when accepted, deletes the stored values of every preference in
 * its parent group and writes the XML defaults back. It then notifies its change listener with
 * true. A negative answer or a dismissal leaves storage untouched.
 */
package com.obdatro.rotoview.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.obdatro.rotoviewphoto.R;

/**
 * Asks for confirmation, then restores the defaults of the settings on its screen and fires its
 * change listener.
 */
public class ResetPreference extends DialogPreference
{
  public ResetPreference(Context context,AttributeSet attrs)
  {
    super(context,attrs);
  }

  @Override
  protected void onDialogClosed(boolean positiveResult)
  {
    super.onDialogClosed(positiveResult);
    if(!positiveResult)
      return;
    // Only the keys of this screen's settings are removed; setDefaultValues then writes the
    // XML default of each missing key.
    PreferenceGroup screen=getParent();
    SharedPreferences.Editor editor=getSharedPreferences().edit();
    // The group includes this preference itself, so its own key is removed too.
    for(int i=0;i<screen.getPreferenceCount();i++)
      editor.remove(screen.getPreference(i).getKey());
    editor.commit();
    // With readAgain true, defaults are applied even if they were applied before; only missing
    // keys are written, so keys of other screens keep their values.
    PreferenceManager.setDefaultValues(getContext(),R.xml.rvphoto_settings,true);
    // This does not store anything; true only signals to the listener that a reset took place.
    callChangeListener(true);
  }
}
