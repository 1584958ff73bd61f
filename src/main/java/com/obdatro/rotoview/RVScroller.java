/*
 * Places a scroller view in a parent layout and passes its touches and position changes to a
 * Delegate. It keeps one remembered position for portrait and one for landscape, and picks between
 * them by comparing screen height with width. The positions are read from the activity's
 * preferences at construction and saved on pause and cleanup. After a starting touch, how far the
 * scroller is dragged becomes a scale factor, sent to the delegate, and an intensity, shown by the
 * view. Callers feed in screen size, content and scroll updates so the view and the orientation
 * state stay current.
 */
package com.obdatro.rotoview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.obdatro.rotoviewphoto.AbstractGalleryActivity;

import java.util.HashMap;
import java.util.Map;

public class RVScroller implements View.OnClickListener {
    private static final String TAG = "RVScroller";
    private static final String PORT_POSITION_X = "PORT_POSITION_X";
    private static final String PORT_POSITION_Y = "PORT_POSITION_Y";
    private static final String LANDS_POSITION_X = "LANDS_POSITION_X";
    private static final String LANDS_POSITION_Y = "LANDS_POSITION_Y";

    /**
     * A drag offset (dx + dy) inside plus or minus K_pos_threshold counts as no change; larger
     * offsets are clamped to plus or minus K_pos_limit before scaling.
     */
    private static final int K_pos_limit = 100;
    private static final int K_pos_threshold = 4;

    private Delegate mDelegate;
    private boolean mContainerVisible = false;

    private Map<View, Boolean> mControlsVisible = new HashMap<View, Boolean>();
    private RVScrollerView mScrlView;

    private ViewGroup mParentLayout;

    /**
     * Fades the scroller in on show and out on hide; each is reset before starting so it replays
     * from the beginning.
     */
    private Animation mContainerAnimIn = new AlphaAnimation(0f, 1f);
    private Animation mContainerAnimOut = new AlphaAnimation(1f, 0f);

    // Local variables, for properly adjusting portrait and landscape scrollers
    private int mScrnWidth = 200;
    /**
     * Both sizes are 200 until updateScreen runs; with equal values isPortrait is false, so
     * landscape slots are read and written until then.
     */
    private int mScrnHeight = 200;
    private boolean isLandscape = false;
    /**
     * Together with orientationUpdated, this lets updateScreen move the view on its first call and
     * then only when the orientation flips.
     */
    private boolean lastOrientation = false;
    private boolean orientationUpdated = false;
    private int mPortPosX;
    private int mPortPosY;
    private int mLandsPosX;
    private int mLandsPosY;
    private int curScrlPosX;
    private int curScrlPosY;
    /**
     * Snapshot of the current position taken when a drag starts; updateRvScale measures the offset
     * from it.
     */
    private int startScrlPosX;
    private int startScrlPosY;
    /**
     * 1.0 and 0.5 are the neutral values that resetRvScale and the dead zone return to.
     */
    private float rvScale = 1.0f;
    private float rvIntensity = 0.5f;
	private int rvStatus = 0;

    private static boolean debugRVScroller = false;
    private static boolean debugRVScrlShow = false;
	private static boolean debugScrnDensity = false;
	
    // local
    private final AbstractGalleryActivity mActivity;
    private int mDensity;

    /**
     * Event 0 hides the intensity display, 1 re-throws and sets status 1, 2 resets scale and base,
     * and any other code starts a drag.
     */
    private RVScrollerView.ScrollerTouchListener touchUpListener = new RVScrollerView.ScrollerTouchListener() {
		@Override
		public void onScrollerTouch(int myEvent) {
			if (myEvent == 0) {
				mScrlView.setShowIntensity(false);
			} else if (myEvent == 1) {
				mDelegate.scrollerReThrow();
				setRVstatus(1);
			} else if (myEvent == 2) {
				mScrlView.showReset();
				// The delegate receives scale 1 before it is told to reset its base.
				resetRvScale();
				mDelegate.scrollerResetBase();
			} else {
				// store current position for later use, to properly determine delta of position
				startScrlPosX = curScrlPosX;
				startScrlPosY = curScrlPosY;
				mScrlView.setShowIntensity(true);
			}
		}
	};
	
    private RVScrollerView.OnScrollerPosChanged changeListener = new RVScrollerView.OnScrollerPosChanged() {
		@Override
		public void onScrollerPosChanged(int pos_x, int pos_y) {
			// portrait or Landscape?
	    	curScrlPosX = pos_x;
	    	curScrlPosY = pos_y;
			mDelegate.scrollerPos(pos_x, pos_y);
			// Relies on curScrlPosX/Y having just been set above, since updateRvScale reads them
			// rather than the arguments.
			updateRvScale();
			// Saves the move into the slot for the current orientation so updateScreen and
			// getScrollerPos return it later.
			if (isPortrait()) {
				mPortPosX = curScrlPosX;
				mPortPosY = curScrlPosY;
				if (debugRVScroller) {
					Log.d(TAG, String.format("Portrait is now x=%d, y=%d", mPortPosX, mPortPosY));
				}
			} else {
				mLandsPosX = curScrlPosX;
				mLandsPosY = curScrlPosY;
				if (debugRVScroller) {
					Log.d(TAG, String.format("Landscape is now x=%d, y=%d", mLandsPosX, mLandsPosY));
				}
			}
		}
	};
	
    public interface Delegate {
        public void scrollerReThrow ();
        public void scrollerPos(int pos_x, int pos_y); 
        public void scrollerResetBase();
        public void sendScaleToRVNav(float newScale);
    }
    
    /**
     * restoreUIState must run before resetPosition because it fills mPortPosX/Y; the first
     * placement always uses the portrait slot until updateScreen picks the right one.
     */
    public RVScroller(Delegate delegate, final AbstractGalleryActivity activity, RelativeLayout layout) {
        mDelegate = delegate;
        mParentLayout = layout;

        mActivity = activity;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		mDensity = displayMetrics.densityDpi;
        mScrlView = new RVScrollerView(mActivity, displayMetrics.densityDpi);
        restoreUIState();
        mScrlView.setDefaultSize();	
        ViewGroup.LayoutParams layoutP = new ViewGroup.LayoutParams(
        										ViewGroup.LayoutParams.WRAP_CONTENT, 
        										ViewGroup.LayoutParams.WRAP_CONTENT);
        mParentLayout.addView(mScrlView, layoutP);
        mScrlView.resetPosition(mPortPosX, mPortPosY);
        mScrlView.setPaintAlpha(100);
        mScrlView.setScrollerTouchListener(touchUpListener);
        mScrlView.setScrollerPosListener(changeListener);
    }
    
    public void setContinuousMode() {
    	mScrlView.setContinuousMode();
    }

	public void updateArrowAngle(double gestAngleRad, double gestDisSquare) {
		mScrlView.updateArrowAngle(gestAngleRad, gestDisSquare);
	}

	/**
	 * Status 0 and 1 each play a matching sound; any other value is stored and passed to the view
	 * silently.
	 */
	public void setRVstatus(int status) {
	    rvStatus = status;
	    mScrlView.setRvStatus(status);
		if (rvStatus == 0) {
		    mScrlView.makeSound(0);  
		} else if (rvStatus == 1) {
		    mScrlView.makeSound(1);    
		}
	}
        
	/**
	 * Unlike setRVstatus(0), returns to status 0 without playing a sound, then hides the scroller.
	 */
	public void resetRvScroller() {
	    if (debugRVScroller) Log.d(TAG, "------------- reset RVScroller");
	    rvStatus = 0;
	    mScrlView.setRvStatus(0);
        hide();
	}

    public void updateScreen(int scrnW, int scrnH) {
        mScrlView.setScreenSize(scrnW, scrnH);
        mScrnWidth = scrnW;
        mScrnHeight = scrnH;
		if (debugScrnDensity) Log.d(TAG, String.format(" === densityDPI =%d w=%d h=%d", 
										mDensity, mScrnWidth, mScrnHeight));
        // A square screen, such as 500x500, gives isLandscape false while isPortrait is also
        // false, so the landscape slot is used.
        if (scrnW > scrnH) isLandscape = true; else isLandscape = false;
        if (!orientationUpdated || (isLandscape != lastOrientation)) {
        	orientationUpdated = true;
        	lastOrientation = isLandscape;
		    if (isPortrait()) {
		        curScrlPosX = mPortPosX;
		        curScrlPosY = mPortPosY;
		    } else {
		        curScrlPosX = mLandsPosX;
		        curScrlPosY = mLandsPosY;
		    }
			mScrlView.setPosition(curScrlPosX, curScrlPosY);
       		// call delegate from here
			mDelegate.scrollerPos(curScrlPosX, curScrlPosY);
        }
    }

	public void updateContents(float scale, int dWidth, int dHeight) {
		mScrlView.setContents(scale, dWidth, dHeight);
    }
	
	public void updateScroll(int scrollX, int scrollY) {
		mScrlView.setScroll(scrollX, scrollY);
    }
	
    public void hide() {
        if (debugRVScrlShow) Log.d(TAG, "--=============== Hide RVScroller");
        // Stops any fade-in still running before the fade-out starts.
        mScrlView.clearAnimation();
        
        mContainerAnimOut.reset();
        mScrlView.startAnimation(mContainerAnimOut);
        mScrlView.setVisibility(View.INVISIBLE);
    }
  
    public void show() {
        if (debugRVScrlShow) { 
            Point pos = mScrlView.getPosition();
            Log.d(TAG, String.format("--------- show RVScroller At: x=%d, y=%d", pos.x, pos.y));
        }
    	mScrlView.setVisibility(View.VISIBLE);
        mScrlView.bringToFront();
    	
        mScrlView.clearAnimation();
        mContainerAnimIn.reset();
        mScrlView.startAnimation(mContainerAnimIn);
        mScrlView.setVisibility(View.VISIBLE);
        mScrlView.invalidate();
        mScrlView.bringToFront();
    }

    
    private boolean isPortrait() {
        // Strict comparison, so only a taller-than-wide screen counts as portrait.
        if (mScrnHeight > mScrnWidth) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Asks the view for its live position; getScrollerPos instead returns the stored slot for the
     * current orientation.
     */
    public Point getScrollerPos2() {
    	return mScrlView.getPosition();
    }
    
    public Point getScrollerPos() {
        Point curPosition = new Point();
        
        // Stored position of the current orientation
        if (isPortrait()) {
            curPosition.x = mPortPosX;
            curPosition.y = mPortPosY;
        } else {
            curPosition.x = mLandsPosX;
            curPosition.y = mLandsPosY;
        }
        if (debugRVScroller) Log.d(TAG, String.format("Get Pos x=%d, y=%d", curPosition.x, curPosition.y));
        return curPosition;
    }
    
    /**
     * Example: start (100,100), now (80,90) gives pos_delta -30; (30-4)/96 times 0.5 is about
     * 0.135, so intensity is about 0.635 and scale is 10^0.27, about 1.87. Negative offsets
     * enlarge and positive ones shrink; at the clamp, scale reaches 10 or 0.1. Opposite moves
     * cancel, so (+20,-20) stays at 1.
     */
    private void updateRvScale() {
    	int delta_x = curScrlPosX - startScrlPosX;
    	int delta_y = curScrlPosY - startScrlPosY;
    	float last_scale = rvScale;
    	int pos_delta = delta_x + delta_y;
    	if ((pos_delta > -K_pos_threshold) && (pos_delta < K_pos_threshold)) {
    	    rvScale = 1;
    	    rvIntensity = 0.5f;
    	} else {
    	    if (pos_delta > K_pos_limit) pos_delta = K_pos_limit;
    	    if (pos_delta < -K_pos_limit) pos_delta = -K_pos_limit;
       	    float norm_delta = 0.5f * ((Math.abs(pos_delta) - K_pos_threshold) / (float) (K_pos_limit - K_pos_threshold));
       	    if (pos_delta < 0) {
       	        rvIntensity = 0.5f + norm_delta; // cap at 1.0
       	        rvScale = (float) Math.pow(10, 2.0f * norm_delta);
       	    } else {
                rvIntensity = 0.5f - norm_delta; // cap at 0
       	        rvScale = (float) (1.0 / Math.pow(10, 2.0f * norm_delta));
      	    }

    	}
    	// Exact float comparison: repeated moves that give the same scale, such as moves inside
    	// the dead zone, send nothing.
    	if (last_scale != rvScale) {
    	    mScrlView.setIntensity(rvIntensity);
    	    mDelegate.sendScaleToRVNav(rvScale);
    	}
    }
    
    private void resetRvScale() {
        rvScale = 1.0f;
        rvIntensity = 0.5f;
        mScrlView.setIntensity(rvIntensity);
        mDelegate.sendScaleToRVNav(rvScale);
    }


    private void restoreUIState() {
        // Mode 0 opens the activity's own private preferences; defaults are (200,400) for portrait
        // and (300,200) for landscape.
        SharedPreferences uiState = mActivity.getPreferences(0);
        final int default_x = 200;
        final int default_y = 400;
        mPortPosX = uiState.getInt(PORT_POSITION_X, default_x);
        mPortPosY = uiState.getInt(PORT_POSITION_Y, default_y);
        mLandsPosX = uiState.getInt(LANDS_POSITION_X, default_x+100);
        mLandsPosY = uiState.getInt(LANDS_POSITION_Y, default_y-200);
    }
    
    private void storeUIState() {
        SharedPreferences uiState = mActivity.getPreferences(0);
        SharedPreferences.Editor editor = uiState.edit();
        editor.putInt(PORT_POSITION_X, mPortPosX);
        editor.putInt(PORT_POSITION_Y, mPortPosY);
        editor.putInt(LANDS_POSITION_X, mLandsPosX);
        editor.putInt(LANDS_POSITION_Y, mLandsPosY);
        // commit writes synchronously, so the positions are on disk when pause or cleanup returns.
        editor.commit();
    }
    
    private void updateFromPreferences() {
        Context context = mActivity.getApplicationContext();
        // The sound setting comes from the application's default preferences and is on when the
        // key is absent.
        boolean is_mode_sound = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "ROTOVIEW_SOUND",
                true); 
        if (mScrlView != null) mScrlView.setSound(is_mode_sound);
    }
    
    public void pause() {
    	storeUIState();
    }
    
    public void resume() {
    	Log.d(TAG, "RVScroller resume");
    	updateFromPreferences();
    }

    
    public void cleanup() {
        // Removes the view from the layout and saves both orientation positions.
        mParentLayout.removeView(mScrlView);
        storeUIState();
    }

    @Override
    public void onClick(View view) {
        Boolean controlVisible = mControlsVisible.get(view);

        if (mContainerVisible && controlVisible != null) {
            controlVisible.booleanValue();
        }
    }
}
