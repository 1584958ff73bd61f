/*
 * Robolectric tests of the help activity, each built from a fresh HelpScreen that supplies the
 * started activity, its lifecycle controller, its container and helpers to advance time,
 * long-press and feed gyro readings. Pages are switched by calling the options-menu callbacks
 * directly through select, and each test then checks the action bar, the views, started intents,
 * the blinking label or pending handler callbacks.
 */
package com.obdatro.rotoviewphoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toolbar;

import com.obdatro.rotoview.HelpScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RVHelpViewerTest
{
  private static void select(RVHelpViewer activity,String title)
  {
    // A new menu is filled on every call, so asserting exactly one item checks that the activity
    // offers only the page it is not showing.
    Menu menu=new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    assertEquals(1,menu.size());
    assertEquals(title,menu.getItem(0).getTitle());
    // Passing the options-panel feature makes the activity handle the item as a tap on that menu
    // entry.
    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,menu.getItem(0));
  }

  /** The action bar's navigation (Up) button. */
  private static View upButton(View view)
  {
    // Depth-first search that takes the first ImageButton placed directly in a Toolbar; it returns
    // null when none exists, and the click at the end of the first test would then throw.
    if(view instanceof ImageButton&&view.getParent() instanceof Toolbar)
      return view;
    if(view instanceof ViewGroup)
      for(int i=0;i<((ViewGroup) view).getChildCount();i++)
      {
        View found=upButton(((ViewGroup) view).getChildAt(i));
        if(found!=null)
          return found;
      }
    return null;
  }

  @Test
  public void opensOnIntroSwitchesPagesAndUpCloses()
  {
    HelpScreen screen=HelpScreen.phone();
    RVHelpViewer activity=screen.activity;
    ActionBar bar=activity.getActionBar();
    assertEquals("Help",bar.getTitle());
    assertEquals(activity.getString(R.string.rv_help_short),bar.getSubtitle());
    // The intro block is the parent of the try-it label, so its width is compared with the
    // container's.
    View intro=(View) activity.findViewById(R.id.tryItNow).getParent();
    assertEquals("the text runs across the screen",screen.container.getWidth(),intro.getWidth());

    select(activity,"About");
    // Time is advanced before checking, so work the page switch posted has run.
    screen.idle(1000);
    assertEquals(activity.getString(R.string.about_rv_short),bar.getSubtitle());
    assertNotNull(activity.findViewById(R.id.getRVPDFButton));
    assertNull(activity.findViewById(R.id.tryItNow));

    select(activity,"RotoView");
    screen.idle(1000);
    assertEquals(activity.getString(R.string.rv_help_short),bar.getSubtitle());
    assertNotNull(activity.findViewById(R.id.tryItNow));

    upButton(activity.getWindow().getDecorView()).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pdfButtonOpensTheStoreListing()
  {
    HelpScreen screen=HelpScreen.phone();
    select(screen.activity,"About");
    screen.activity.findViewById(R.id.getRVPDFButton).performClick();
    Intent intent=shadowOf(screen.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW,intent.getAction());
    assertEquals("market://details?id=com.obdatro.rotoviewpdf",intent.getDataString());
  }

  @Test
  public void tryItLabelBlinksUntilRotoViewHasRun()
  {
    HelpScreen screen=HelpScreen.phone();
    View label=screen.activity.findViewById(R.id.tryItNow);
    int first=label.getVisibility();
    // With 600 ms steps, the first step flips the visibility and the second restores it, so each
    // step spans one toggle.
    screen.idle(600);
    assertNotEquals(first,label.getVisibility());
    screen.idle(600);
    assertEquals(first,label.getVisibility());

    // Once the long-press has run, the label must be gone and stay gone after leaving the page and
    // coming back.
    screen.longPress();
    screen.idle(1200);
    assertEquals(View.GONE,label.getVisibility());
    select(screen.activity,"About");
    select(screen.activity,"RotoView");
    screen.idle(1200);
    assertEquals(View.GONE,screen.activity.findViewById(R.id.tryItNow).getVisibility());
  }

  @Test
  public void closingTheScreenLeavesNoTaskBehind()
  {
    HelpScreen screen=HelpScreen.phone();
    select(screen.activity,"About");
    select(screen.activity,"RotoView");
    // Destroy must remove both runnables from the handler; a leftover one would still run after
    // the activity is gone.
    screen.controller.pause().stop().destroy();
    assertFalse(screen.activity.handler.hasCallbacks(screen.activity.resizeScroller));
    assertFalse(screen.activity.handler.hasCallbacks(screen.activity.blinkTryIt));
  }

  @Test
  public void rotationReachesTheContainer()
  {
    HelpScreen screen=HelpScreen.phone();
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    RuntimeEnvironment.setQualifiers("+land");
    screen.controller.configurationChange();
    screen.idle(1000);
    screen.longPress();
    // turned a quarter to the left, the phone's y axis now runs down the screen
    screen.tiltGyro(0,0,8);
    screen.tiltGyro(0,-1f,5);
    screen.tiltGyro(0,0,3);
    assertTrue("scrolled down: "+screen.scrollY(),screen.scrollY()>100);
  }
}
