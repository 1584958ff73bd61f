/*
 * Dialog preference that stores a sensor choice as an int from 0 to 3 used as two bits. Bit 1 is
 * set when accShaker is chosen and clear for linaccShaker; bit 2 is set for accScroller and clear
 * for gyroScroller. The dialog's two radio groups edit these bits through setValue, which clamps,
 * persists and notifies. On a device without a gyroscope the value is forced to 3 and the other
 * two choices are disabled. The summary can be a per-value array indexed by the current selection.
 */
package com.obdatro.rotoview.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obdatro.rotoview.RVGlobals;
import com.obdatro.rotoviewphoto.R;

public class SensorPreference extends DialogPreference
{
  private static final String TAG="RVSensorSelector";
  private static boolean debugSensorSelection=false;

  /**
   * Bitmask kept between 0 and 3 by setValue.
   */
  protected int mSelection=0;
  protected CharSequence[] mSummaries;
  private RadioGroup mShakeSelector,mScrollSelector;
  private RadioButton mLinaccShaker,mAccShaker,mGyroScroller,mAccScroller;
  private TextView mOnlyAcc;

  public SensorPreference(Context context,AttributeSet attrs)
  {
    super(context,attrs);
    setup(context,attrs);
  }

  public SensorPreference(Context context,AttributeSet attrs,int defStyle)
  {
    super(context,attrs,defStyle);
    setup(context,attrs);
  }

  private void setup(Context context,AttributeSet attrs)
  {
    setDialogLayoutResource(R.layout.sensor_preference_dialog);
    // Only index 0 of the SensorPreference styleable is read, as an array of summaries; any
    // failure is swallowed and the plain summary stays in use.
    TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.SensorPreference);
    try
    {
      setSummary(a.getTextArray(0));
    }
    catch(Exception e)
    {
    }
    a.recycle();
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a,int index)
  {
    // A missing default attribute gives 0, with both bits clear.
    return a.getInt(index,0);
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue,Object defaultValue)
  {
    // When restoring, the current selection (0 for a fresh object) is the fallback if nothing was
    // stored.
    setValue(restoreValue ? getPersistedInt(mSelection) : (Integer) defaultValue);
  }

  @Override
  public CharSequence getSummary()
  {
    CharSequence summary;
    if(mSummaries != null&&mSummaries.length > 0)
    {
      // Clamped so a short array still yields text: with selection 3 and two summaries, index 1 is
      // shown.
      final int index=Math.min(mSelection,mSummaries.length-1);
      summary=mSummaries[index];
    }
    else
    {
      summary=super.getSummary();
    }
    return summary;
  }

  public void setSummary(CharSequence[] summaries)
  {
    mSummaries=summaries;
  }

  @Override
  public void setSummary(CharSequence summary)
  {
    super.setSummary(summary);
    // Clearing the array makes getSummary fall back to this single text.
    mSummaries=null;
  }
  @Override
  public void setSummary(int resid)
  {
    try
    {
      // A resource that is an array becomes the per-value summaries; if getStringArray throws,
      // resid is treated as a single string.
      setSummary(getContext().getResources().getStringArray(resid));
    }
    catch(Exception e)
    {
      super.setSummary(resid);
    }
  }

  public int getValue()
  {
    return mSelection;
  }

  public void setValue(int value)
  {
    // Out-of-range input is pinned: -1 becomes 0 and 5 becomes 3.
    if(value<0)
      value=0;
    if(value>3)
      value=3;

    if(debugSensorSelection)
      Log.d(TAG,String.format("Selection is %d",value));

    // The value is persisted even when unchanged; notifyChanged runs only on an actual change, so
    // the summary refreshes only then.
    if(shouldPersist())
    {
      persistInt(value);
    }
    if(value!=mSelection)
    {
      mSelection=value;
      notifyChanged();
    }
  }

  @Override
  protected View onCreateDialogView()
  {
    View dialogView=super.onCreateDialogView();
    mShakeSelector=(RadioGroup) dialogView.findViewById(R.id.shakeSelGroup);
    mLinaccShaker=(RadioButton) dialogView.findViewById(R.id.linaccShaker);
    mAccShaker=(RadioButton) dialogView.findViewById(R.id.accShaker);

    mScrollSelector=(RadioGroup) dialogView.findViewById(R.id.scrollSelGroup);
    mGyroScroller=(RadioButton) dialogView.findViewById(R.id.gyroScroller);
    mAccScroller=(RadioButton) dialogView.findViewById(R.id.accScroller);
    mOnlyAcc=(TextView) dialogView.findViewById(R.id.onlyAcc);
    if(RVGlobals.getInstance().getHasGyro())
    {
      // The accelerometer-only note stays visible only when the device has no gyroscope.
      mOnlyAcc.setVisibility(View.INVISIBLE);
    }
    // Buttons are checked before the listeners are attached, so setting this initial state does
    // not fire them.
    updateCurSelection();

    RadioGroup.OnCheckedChangeListener onCheckedShakeListener=new RadioGroup.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(RadioGroup group,int checkedId)
      {
        // Only bit 1 changes: choosing accShaker on 2 gives 3, and choosing linaccShaker on 3
        // gives 3&2=2.
        int newSen=mSelection;
        if(mAccShaker.isChecked())
          newSen|=1;
        else if(mLinaccShaker.isChecked())
          newSen&=2;
        setValue(newSen);
      }
    };
    mShakeSelector.setOnCheckedChangeListener(onCheckedShakeListener);

    RadioGroup.OnCheckedChangeListener onCheckedScrollListener=new RadioGroup.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(RadioGroup group,int checkedId)
      {
        // Only bit 2 changes: accScroller on 1 gives 3, and gyroScroller on 3 gives 3&1=1.
        int newSen=mSelection;
        if(mAccScroller.isChecked())
          newSen|=2;
        else if(mGyroScroller.isChecked())
          newSen&=1;
        setValue(newSen);
      }
    };
    mScrollSelector.setOnCheckedChangeListener(onCheckedScrollListener);

    return dialogView;
  }// onCreateDialogView

  private void updateCurSelection()
  {
    if(!RVGlobals.getInstance().getHasGyro())
    {
      mAccShaker.setChecked(true);
      mAccScroller.setChecked(true);
      // Without a gyroscope both groups are forced to the accelerometer, which is value 3, and
      // that value is stored.
      setValue(3);

      mLinaccShaker.setEnabled(false);
      mGyroScroller.setEnabled(false);
    }
    else
    {
      if((mSelection&1)==0)
      {
        mLinaccShaker.setChecked(true);
        mAccShaker.setChecked(false);
      }
      else
      {
        mLinaccShaker.setChecked(false);
        mAccShaker.setChecked(true);
      }

      if((mSelection&2)==0)
      {
        mGyroScroller.setChecked(true);
        mAccScroller.setChecked(false);
      }
      else
      {
        mGyroScroller.setChecked(false);
        mAccScroller.setChecked(true);
      }

    }
  }// updateCurSelection

  @Override
  protected void onDialogClosed(boolean positiveResult)
  {
    // mSelection already holds the dialog's choices, because every radio change passed through
    // setValue; a positive close offers it to the change listener and applies it again if
    // accepted.
    final int newSen=mSelection;
    if(positiveResult&&callChangeListener(newSen))
      setValue(newSen);
    super.onDialogClosed(positiveResult);
  }

}// class SensorPreference
