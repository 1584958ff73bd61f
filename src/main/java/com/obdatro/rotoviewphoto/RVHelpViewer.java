/*
 * Full-screen help activity whose pages are inflated into a LinearLayout placed inside an
 * RVScrollContainer's scroll view. The action bar offers one page button at a time: About from the
 * intro page, RotoView from the about page. selectHelpFile swaps the page, updates the subtitle
 * and the flags that onCreateOptionsMenu reads, then rebuilds the menu. One Handler drives two
 * delayed tasks: resizeScroller makes the container recompute its scroller size after layout
 * changes, and blinkTryIt toggles the intro label until the container's getRvNotRun returns false.
 * The lifecycle methods pause, resume and destroy the orientation manager, the container and these
 * posts together.
 */
package com.obdatro.rotoviewphoto;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdatro.rotoview.RVScrollContainer;

public class RVHelpViewer extends Activity
{
  private static final String TAG="RVHelpViewer";

  /**
   * Milliseconds between visibility toggles, so one visible-then-hidden cycle of the label takes
   * 1200 ms.
   */
  private static final int k_blink_period=600;
  /**
   * Set to true, so every configuration change logs the new display rotation.
   */
  private static boolean debugOrienation=true;

  private Button getRotoViewBut;
  private RVScrollContainer mRVScrollContainer;

  private LinearLayout helpData;

  private String mShortTitle;
  private View mView;
  private int mDisplayRotation=0;
  /**
   * Last compensation seen by onConfigurationChanged2, compared there with the orientation
   * manager's current value.
   */
  private int mCompensation=0;

  private TextView mTryRvNow;
  /**
   * Reloaded from the container on each blink tick; once it is false the label is hidden and no
   * further ticks are posted.
   */
  private boolean mBlinkTryNow=true;
  private OrientationManager mOrientationManager;

  /**
   * Exactly one of these two flags is true after onCreate and after each selectHelpFile call;
   * onCreateOptionsMenu adds the button whose flag is set.
   */
  private boolean showRvHelp=false;
  private boolean showAboutHelp=true;

  /**
   * A simple scrolled view.
   */
  protected class ScrolledView extends View
  {

    public ScrolledView(Context context,AttributeSet attrs)
    {
      super(context,attrs);
    }

    @Override
    protected void onFinishInflate()
    {
      super.onFinishInflate();
      // Logs the vertical scroll range as measured when inflation ends.
      Log.d(TAG,String.format("Finish inflating with h=%d",this.computeVerticalScrollRange()));
    }

  }// ScrolledView

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Created first because the scroll container is handed this manager just below.
    mOrientationManager=new OrientationManager(this);

    Window window=this.getWindow();
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

    mShortTitle=getString(R.string.rv_help_short);
    mRVScrollContainer=new RVScrollContainer(this);
    mRVScrollContainer.setOrientationManager(mOrientationManager);

    RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
    mRVScrollContainer.setLayoutParams(params);
    setContentView(mRVScrollContainer);

    helpData=new LinearLayout(this);
    LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    helpData.setLayoutParams(params2);
    // helpData stays the scroll view's child; each page change empties it, fills it and re-adds
    // it.
    mRVScrollContainer.getScrollView().addView(helpData);

    LayoutInflater mInflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mView=mInflater.inflate(R.layout.help_intro_page,null);

    mTryRvNow=(TextView) mView.findViewById(R.id.tryItNow);
    getRotoViewBut=(Button) mView.findViewById(R.id.getRVPDFButton);
    // The intro page's button gets its listener here; blinking is not started in onCreate but by
    // onResume, which follows it and finds mTryRvNow set.
    if(getRotoViewBut!=null)
      getRotoViewBut.setOnClickListener(mGetRotoViewListener);
    helpData.addView(mView);

    getActionBar().setTitle(R.string.help);
    getActionBar().setSubtitle(mShortTitle);

    // The screen starts on the intro page, so only the About button is offered.
    showRvHelp=false;
    showAboutHelp=true;
    getActionBar().setDisplayHomeAsUpEnabled(true);
  }// onCreate

  /**
   * An index of 0 shows the intro page; any other index shows the about page, as with the 2 passed
   * from the menu.
   */
  private void selectHelpFile(int fileIdx)
  {
    helpData.removeAllViews();
    LayoutInflater mInflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    switch(fileIdx)
    {
      case 0:
        mView=mInflater.inflate(R.layout.help_intro_page,null);
        mTryRvNow=(TextView) mView.findViewById(R.id.tryItNow);
        if(mTryRvNow!=null)
        {
          if(!mBlinkTryNow)
            mTryRvNow.setVisibility(View.GONE);
          else
          {
            mTryRvNow.setVisibility(View.VISIBLE);
            // The blink loop restarts only while mBlinkTryNow is still true; once it turns false,
            // the intro label stays hidden. A blink still pending from before is removed first.
            handler.removeCallbacks(blinkTryIt);
            handler.postDelayed(blinkTryIt,k_blink_period);
          }
        }
        mShortTitle=getString(R.string.rv_help_short);
        showRvHelp=false;
        showAboutHelp=true;
        break;
      default:
        mView=mInflater.inflate(R.layout.help_about_page,null);
        // With the label gone, any pending blink tick does nothing and the loop ends on this page.
        mTryRvNow=null;
        mShortTitle=getString(R.string.about_rv_short);
        showRvHelp=true;
        showAboutHelp=false;
        break;
    }
    getRotoViewBut=(Button) mView.findViewById(R.id.getRVPDFButton);
    if(getRotoViewBut!=null)
      getRotoViewBut.setOnClickListener(mGetRotoViewListener);
    helpData.addView(mView);
    // helpData is detached and attached again to the scroll view, then the scroller size is
    // recomputed interval ms later.
    mRVScrollContainer.getScrollView().removeView(helpData);
    mRVScrollContainer.getScrollView().addView(helpData);
    handler.postDelayed(resizeScroller,interval);

    getActionBar().setSubtitle(mShortTitle);
    // Makes onCreateOptionsMenu run again with the flags just set, which swaps the button.
    invalidateOptionsMenu();
  }

  /**
   * Delay in milliseconds used for every resizeScroller post.
   */
  private final int interval=800; // ms
  /**
   * A no-argument Handler uses the looper of the thread creating it, so every task posted here
   * runs on that thread.
   */
  Handler handler=new Handler();
  Runnable resizeScroller=new Runnable()
  {
    @Override
    public void run()
    {
      if(mRVScrollContainer!=null)
        mRVScrollContainer.updateScrollerSize();
    }
  };

  Runnable blinkTryIt=new Runnable()
  {
    @Override
    public void run()
    {
      toggleTryIt();
    }
  };

  private void toggleTryIt()
  {
    // Null on the about page, where a tick simply stops without reposting.
    if(mTryRvNow!=null)
    {
      mBlinkTryNow=mRVScrollContainer.getRvNotRun();
      if(!mBlinkTryNow)
      {
        if(mTryRvNow!=null)
        {
          // GONE removes the label from the layout, unlike the INVISIBLE used for the blink's off
          // phase, which keeps its space.
          mTryRvNow.setVisibility(View.GONE);
        }
      }
      else
      {
        if(mTryRvNow.getVisibility()==View.VISIBLE)
          mTryRvNow.setVisibility(View.INVISIBLE);
        else
          mTryRvNow.setVisibility(View.VISIBLE);
        // Each tick schedules the next only while blinking continues.
        handler.postDelayed(blinkTryIt,k_blink_period);
      }
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    mOrientationManager.pause();
    // Only the blink is cancelled; resize posts already queued still run.
    handler.removeCallbacks(blinkTryIt);
    if(mRVScrollContainer!=null)
      mRVScrollContainer.doPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    mOrientationManager.resume();
    handler.postDelayed(resizeScroller,interval);
    if(mRVScrollContainer!=null)
    {
      mRVScrollContainer.doResume();
    }
    // Blinking restarts only when the intro label is present, and the first tick checks the
    // container again.
    if(mTryRvNow!=null)
      handler.postDelayed(blinkTryIt,k_blink_period);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // A null token removes every pending task and message of this handler, resize and blink alike.
    handler.removeCallbacksAndMessages(null);
    if(mRVScrollContainer!=null)
      mRVScrollContainer.doDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Rotation comes from the orientation manager rather than from newConfig; the container is
    // told, and a resize is scheduled.
    mDisplayRotation=mOrientationManager.getDisplayRotation();
    if(debugOrienation)
      Log.d(TAG,String.format("New Display Rotation=%d",mDisplayRotation));
    if(mRVScrollContainer!=null)
    {
      mRVScrollContainer.updateDisplayRotation(mDisplayRotation);
      handler.postDelayed(resizeScroller,interval);
    }
  }

  /**
   * Unlike onConfigurationChanged, this acts only when rotation or compensation differs from the
   * stored values, and it stores the new pair before updating the container.
   */
  public void onConfigurationChanged2(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    int newDisplayRotation=mOrientationManager.getDisplayRotation();
    int newCompensation=mOrientationManager.getCompensation();
    if(mDisplayRotation!=newDisplayRotation||mCompensation!=newCompensation)
    {
      mDisplayRotation=newDisplayRotation;
      mCompensation=newCompensation;
      if(debugOrienation)
        Log.d(TAG,String.format("New Display Rotation=%d",mDisplayRotation));
      if(mRVScrollContainer!=null)
      {
        mRVScrollContainer.updateDisplayRotation(mDisplayRotation);
        handler.postDelayed(resizeScroller,interval);
      }
    }
  }

  /**
   * Opens the store page of the rating app.
   */
  View.OnClickListener mRateButtonListener=new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      Intent marketIntent=new Intent(Intent.ACTION_VIEW);
      marketIntent.setData(Uri.parse("market://details?id="+"com.obdatro.sensorkineticspro"));
      try
      {
        startActivity(marketIntent);
      }
      catch(ActivityNotFoundException e)
      {
        // No app handles the market: scheme; the tap does nothing.
      }
    }
  };

  /**
   * Attached to the getRVPDFButton of whichever page is showing, in onCreate and again in
   * selectHelpFile.
   */
  View.OnClickListener mGetRotoViewListener=new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // Opens a store listing through a market: URI; nothing happens when no app handles that
      // scheme.
      Intent marketIntent=new Intent(Intent.ACTION_VIEW);
      marketIntent.setData(Uri.parse("market://details?id="+"com.obdatro.rotoviewpdf"));
      try
      {
        startActivity(marketIntent);
      }
      catch(ActivityNotFoundException e)
      {
      }
    }
  };

  /**
   * Menu item click
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    super.onOptionsItemSelected(item);
    ActionBar actionBar=getActionBar();

    boolean selected=true;
    // Items are matched by title, so these strings must equal those passed to menu.add; the home
    // arrow, or a title equal to the action bar title, closes the activity.
    if(item.getItemId()==android.R.id.home||item.getTitle().equals(actionBar.getTitle()))
    {
      finish();
    }
    else if(item.getTitle().equals("RotoView"))
    {
      selectHelpFile(0);
    }
    else if(item.getTitle().equals("About"))
    {
      selectHelpFile(2);
    }
    else
      selected=false;
    // Returning false for an unmatched item leaves it to the platform's normal handling.
    return selected;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Add an About button
    if(showAboutHelp)
      menu.add("About").setIcon(R.drawable.id_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    // Add a RotoView help button
    if(showRvHelp)
      menu.add("RotoView").setIcon(R.drawable.rv_icon_32x32).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    return true;
  }

}// class RVHelpViewer
