/*
 * Wraps an activity to read its display's rotation, follow the device's physical orientation
 * through an OrientationEventListener, and lock or release the requested screen orientation.
 * mOrientation only changes between resume and pause, so getCompensation uses the last quadrant
 * seen while the listener was enabled. Before the first resume it uses unknown. Compensation
 * combines that quadrant with the display rotation.
 */
package com.obdatro.rotoviewphoto;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Tells the display's rotation, follows the device's physical orientation, and locks or unlocks
 * the activity's screen orientation.
 */
public class OrientationManager
{
  private final Activity mActivity;
  private final OrientationEventListener mOrientationListener;
  /**
   * The device's orientation rounded to a multiple of 90 degrees, or ORIENTATION_UNKNOWN.
   */
  private int mOrientation=OrientationEventListener.ORIENTATION_UNKNOWN;

  public OrientationManager(Activity activity)
  {
    mActivity=activity;
    mOrientationListener=new OrientationEventListener(activity)
    {
      @Override
      public void onOrientationChanged(int orientation)
      {
        if(orientation!=ORIENTATION_UNKNOWN)
          orientation=((orientation+45)/90*90)%360;
        // Unknown (-1) is stored unrounded, so getCompensation can tell it apart and return 0.
        mOrientation=orientation;
      }
    };
  }

  public void resume()
  {
    // Until this runs, mOrientation stays unknown and getCompensation returns 0.
    mOrientationListener.enable();
  }

  public void pause()
  {
    mOrientationListener.disable();
  }

  /**
   * Holds the screen at the orientation it shows now.
   */
  public void lockOrientation()
  {
    // LOCKED holds whatever rotation is current at the time of the call.
    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
  }

  /**
   * Lets the screen follow the device again.
   */
  public void unlockOrientation()
  {
    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  /**
   * The rotation of the display in degrees: 0, 90, 180 or 270.
   */
  public int getDisplayRotation()
  {
    switch(mActivity.getWindowManager().getDefaultDisplay().getRotation())
    {
      case Surface.ROTATION_90:
        return 90;
      case Surface.ROTATION_180:
        return 180;
      case Surface.ROTATION_270:
        return 270;
      default:
        // ROTATION_0 and any unlisted value give 0.
        return 0;
    }
  }

  /**
   * Degrees by which the device is turned away from the display's rotation: 0 while the display
   * follows the device, or while the device's orientation is unknown.
   */
  public int getCompensation()
  {
    if(mOrientation==OrientationEventListener.ORIENTATION_UNKNOWN)
      return 0;
    // An orientation of 270 with display rotation 90 gives 0. An orientation of 90 with display
    // rotation 0 gives 90.
    return (mOrientation+getDisplayRotation())%360;
  }
}
