/*
 * Owns a draggable on-screen scroller view, adds it to a parent layout, and turns the view's touch
 * and move events into delegate calls. Positions are kept in a portrait slot and a landscape slot.
 * They are loaded from and saved to default shared preferences, and clamped to the screen when the
 * rotation or screen size changes. After a touch-down, vertical drags become a zoom scale between
 * one third and three, reported only when it changes enough. A handler-driven runnable steps a
 * four-tick page-crossing animation, and current coordinates stay zero until a rotation update or
 * drag sets them.
 */
package com.obdatro.rotoview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.obdatro.rotoviewphoto.R;

public class RVScrollController {

	/**
	 * Cast to Activity in the constructor, so the caller must pass an Activity or the cast throws
	 * ClassCastException.
	 */
	final private Context mContext; 
	final private static String TAG = "RVScrlContrl";
	final static private boolean debugRVScroller = false;
	final static private boolean debugRVScrlShow = false;
	final static private boolean debugScrnDensity = false;
	final static private boolean debugScrollerPos = false;
	final static private boolean debugRVScrlState = false;
	final static private boolean debugCotf = false;
	final static private boolean debugRotation = false;
	final static private boolean debugPageCrossing = false;

	/**
	 * Receives scale, position, tap, reset and crossing-step messages; it is called on every move,
	 * so it must be non-null.
	 */
	private RVScrollerDelegate mDelegate;
	private ViewGroup mParentLayout;
	private RVScrollerView mScrlView;
	private Activity cntxActivity;

    private int mDensity;
    private float mDensityScale;

	/**
	 * Rotation in degrees; isPortrait only treats 0 and 180 as portrait, so any other value,
	 * including 1, 2 or 3, counts as landscape.
	 */
	private int mDisplayRotation;
	/**
	 * Mirrors the view's position and is copied into the portrait or landscape slot on every drag.
	 */
	private int curScrlPosX; // current scroller pos (rotation dependent)
	private int curScrlPosY;
	/**
	 * The landscape and portrait slots hold the last position per orientation; 0,0 in both
	 * coordinates means unset and triggers a default placement.
	 */
	private int mLandsPosX;
	private int mLandsPosY;
	private int mPortPosX;
	private int mPortPosY;
	
	// touch area around the scroller
	private static final int k_scroller_touch_margin = 35; 
	/**
	 * Pixel sizes at 320 dpi; the constructor scales them up on denser screens.
	 */
	private static final int k_scroller_touch_width = 160; 
	private static final int k_scroller_touch_height = 200; 
		
	private int baseScrlTouchMargin = k_scroller_touch_margin;
	private int baseScrlTouchWidth = k_scroller_touch_width;
	private int baseScrlTouchHeight = k_scroller_touch_height;
	
	// Regular View mode
	private int scrlTouchMargin = baseScrlTouchMargin;
	private int scrlTouchWidth = baseScrlTouchWidth;
	private int scrlTouchHeight = baseScrlTouchHeight;
	
	private int mCrossingArrow;
	/**
	 * Extra drag distance beyond the move limit that updateRvScale has absorbed, reset to 0 on
	 * each touch-down.
	 */
	private int mCotfDisplacement = 0;

	/**
	 * Counts ticks of the crossing animation; values 0 to 3 do work and later values do nothing.
	 */
	private int mCrossingCounter;
	private int mCrossingStep1;
	private int mCrossingStep2;
	private int mCrossingStep3;

	private int mScrollerWidth = 120;
	private int mScrollerHeight = k_scroller_touch_height - 50;
	/**
	 * Y position at touch-down; updateRvScale measures the drag from here.
	 */
	private int startScrlPosY;
	private int mDocsDirection = 0;
	private int mPrefScrollerSize;
	 
	private Handler mHandler = new Handler();
	private Animation mContainerAnimIn;	
	private Animation mContainerAnimOut;	

	private int mScrnWidth = 200;
	private int mScrnHeight = 200;
	private float rvScale = 1.0f;
	private float rvIntensity = 0.5f;
	private int rvStatus = 0;
	/**
	 * A scale change must exceed 7% of the new scale to be reported.
	 */
	private static final float k_min_continuous_move_change =  0.07f; 
	/**
	 * Drag distance in pixels that maps to full zoom-in or full zoom-out.
	 */
	private static final int k_continuous_move_limit = 45; 	
	/**
	 * Last scale sent to the delegate; 0 forces the next update to be sent because the relative
	 * change is then 1.
	 */
	private float last_scale;
	
	
	/*
	 *  =================================================
	 *     DELEGATES AND LISTENERS
	 *  ==================================================
	 */
	// 
	//  Delegate will receive these messages for display processing
	//
	public interface RVScrollerDelegate {
		public void scrollerChangeScale(float scale);
		public void scrollerPageCrossingAnimator(int step, int arrow);
		public void scrollerMapTapped();
		public void scrollerResetBase();
		public void scrollerPos(int x, int y);	
	}



	/**
	 * Reads display metrics, sizes the touch box for the density, creates the view and adds it to
	 * the layout, then loads preferences. The view must exist before updateFromPreferences so the
	 * size and sound settings reach it. Example: 480 dpi gives a scale of 1.5, so margin 52, width
	 * 240 and height 300 pixels; 320 dpi or lower keeps 35, 160 and 200.
	 */
	public RVScrollController(RVScrollerDelegate rvdel, Context context, 
			RelativeLayout parentlayout) {
		
		mDelegate = rvdel;
		mParentLayout = parentlayout; 
		mContext = context;
		
		mContainerAnimIn = new AlphaAnimation(0.0f,1.0f);
		mContainerAnimOut = new AlphaAnimation(1.0f,0.0f);
		
		cntxActivity = (Activity)mContext;
		DisplayMetrics metrics = new DisplayMetrics();
		cntxActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mDensity = metrics.densityDpi;
        mScrnWidth = metrics.widthPixels;
        mScrnHeight = metrics.heightPixels;
        mDensityScale = (float)mDensity / 320.0f;
        if (mDensity <= 320.0f) {
            baseScrlTouchMargin = k_scroller_touch_margin;
            baseScrlTouchWidth = k_scroller_touch_width;
            baseScrlTouchHeight = k_scroller_touch_height;
        }
        else {
            baseScrlTouchMargin = (int)(k_scroller_touch_margin*mDensityScale);
            baseScrlTouchWidth = (int)(k_scroller_touch_width*mDensityScale);
            baseScrlTouchHeight = (int)(k_scroller_touch_height*mDensityScale);          	
        }
		scrlTouchMargin = baseScrlTouchMargin;
		scrlTouchWidth = baseScrlTouchWidth;
		scrlTouchHeight = baseScrlTouchHeight;
        if (debugScrnDensity) Log.d(TAG,
        		String.format(" === densityDPI =%d w=%d h=%d",
        		metrics.densityDpi, mScrnWidth, mScrnHeight));
		
		// Allocate view and load size support
		mScrlView = new RVScrollerView(mContext, metrics.densityDpi);
		mScrlView.setScreenSize(mScrnWidth,mScrnHeight);
		mScrlView.setDefaultSize();

		mParentLayout.addView(mScrlView, new ViewGroup.LayoutParams( 
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		updateFromPreferences();
		// mDisplayRotation is still 0 here, so the portrait slot is used; a 0,0 slot is only
		// replaced later by updateDisplayRotation.
		mScrlView.setPosition(mPortPosX,mPortPosY);	

		mScrlView.setPaintAlpha(100);
		// Both listeners are inner objects that write this controller's fields, so the view drives
		// the state from here on.
		mScrlView.setScrollerTouchListener(touchUpListener);
		mScrlView.setScrollerPosListener(changeListener);
	}


	//
	// gets called when the rotation changed.
	public void updateDisplayRotation(int nextRotation) {
		// Restores the saved slot for the new orientation, replaces an unset slot with a default,
		// clamps it to the screen, saves any clamped value back into the slot, then moves the view
		// and reports the position.
		mDisplayRotation = nextRotation;
		
		if (debugRotation) Log.d(TAG,
    			String.format(" === rotation=%d", mDisplayRotation));
		
		//  Set the current position
		if (isPortrait()) {
			curScrlPosX = mPortPosX;
			curScrlPosY = mPortPosY;
		} else {
			curScrlPosX = mLandsPosX;
			curScrlPosY = mLandsPosY;
		}
		adjustDefaultScrollerPos();
		
		//  Adjust if the scroller is out of range.
		if (repositionScroller()) updateCurPortPos();

		//  Set any updates we made above
		mScrlView.setPosition(curScrlPosX,curScrlPosY);
		if(debugScrollerPos) Log.d(TAG,
				String.format("UpdRotation reports ScrlX=%d   ScrlY=%d",
						curScrlPosX,  curScrlPosY));
		
		mDelegate.scrollerPos(curScrlPosX,  curScrlPosY); 	
	}
	
	/**
	 * Runs only when the current position is 0,0, which is what preferences return for a
	 * never-saved slot.
	 */
	private void adjustDefaultScrollerPos() {
			
		if (curScrlPosX == 0 && curScrlPosY == 0) {
			// Tablets get a fixed 10,100 in both orientations.
			if (cntxActivity.getResources().getBoolean(R.bool.isTablet)) {
				mPortPosX = 10;
				mPortPosY = 100;
				mLandsPosX = 10;
				mLandsPosY = 100;
				curScrlPosX = 10;
				curScrlPosY = 100;				
			} else { 
				//  Default position derived from the screen's narrow and long sides
				int portw = mScrnWidth;
				int porth = mScrnHeight;
				// Works from the narrow side and long side so the result does not depend on the
				// current orientation.
				if (mScrnWidth > mScrnHeight) {
					portw = mScrnHeight;
					porth = mScrnWidth;
				}
				
				// portrait view 
				mPortPosX = portw - mScrollerWidth;  
				// Example: a 1080x1920 screen with a 120-pixel scroller gives portrait 960,384 and
				// landscape 1800,150; the Y is never below 150.
				mPortPosY = porth/5;  
				if (mPortPosY < 150)  mPortPosY = 150;
				
				// landscape view
				mLandsPosX = porth - mScrollerWidth;
				mLandsPosY = 150;
				
				if (isPortrait()) {
					curScrlPosX = mPortPosX;
					curScrlPosY = mPortPosY;
				} else {
					curScrlPosX = mLandsPosX;
					curScrlPosY = mLandsPosY;
				}				
			}
			
			//  Information
			if (debugScrollerPos) Log.d(TAG,String.format(
				"UpdRotation Adjustment -- Rotation=%d scrnW=%d scrnH=%d", 
				 mDisplayRotation, mScrnWidth, mScrnHeight)); 
			if (debugScrollerPos) Log.d(TAG,String.format(
					"     PortX=%d PortY=%d LandX=%d LandY=%d", 
					 mPortPosX, mPortPosY, mLandsPosX, mLandsPosY));
		} 		
	}
	

	//  This version doesn't save previous location, it just adjusts it so
	//  it can be rotated back to it's original spot.
	public void updateDisplayRotation2(int nextRotation) {

		// Like updateDisplayRotation, but an unset slot gets a default computed from the current
		// width and height only, and nothing is written to the other orientation's slot.
		mDisplayRotation = nextRotation;
		
		if (debugRotation) Log.d(TAG,
    			String.format(" === rotation=%d", mDisplayRotation));

		//  Set the current position
		if (isPortrait()) {
			curScrlPosX = mPortPosX;
			curScrlPosY = mPortPosY;
		} else {
			curScrlPosX = mLandsPosX;
			curScrlPosY = mLandsPosY;
		}
		if (curScrlPosX == 0 && curScrlPosY == 0) {
			curScrlPosX = mScrnWidth - mScrollerWidth;
			curScrlPosY = mScrnHeight/5;
			if (curScrlPosY < 150) curScrlPosY = 150;
			if(debugScrollerPos) Log.d(TAG,
	  				String.format("UpdRotation Adjusment: ScrlX=%d   ScrlY=%d",
	  						curScrlPosX,  curScrlPosY));
		}


		//   watch for fit issues
		if (repositionScroller()) updateCurPortPos();

		mScrlView.setPosition(curScrlPosX,curScrlPosY);
		if(debugScrollerPos) Log.d(TAG,
				String.format("UpdRotation reports ScrlX=%d   ScrlY=%d",
						curScrlPosX,  curScrlPosY));
		
		mDelegate.scrollerPos(curScrlPosX,  curScrlPosY); 		
	}
	
	//
	//  Very simple method to change scroller size,  It's telling the
	//  scroller the correct size of the screen 
	//    
	public void updateScreen(int nextScreenW, int nextScreenH) {

		// Stores the new size and clamps the scroller. The position is pushed to the view and
		// delegate only when clamping changed it.
		mScrlView.setScreenSize(nextScreenW, nextScreenH);
		mScrnWidth = nextScreenW;
		mScrnHeight = nextScreenH;

		if (debugScrnDensity) Log.d(TAG,
    			String.format(" === densityDPI =%d w=%d h=%d",
    			mDensity, mScrnWidth, mScrnHeight));
		
		if (repositionScroller()) {
			mScrlView.setPosition(curScrlPosX,curScrlPosY);	
			mDelegate.scrollerPos(curScrlPosX, curScrlPosY);
			updateCurPortPos();
		}
	}
	
	
	//
	//   If we are in "landscape", and the screen is now wider
	//   then we are off screen.   Fix this
	//    *** We could put rotation code in here, but we are 
	//        not using this to keep the position of the scroller
	//        for the next rotation of the scroller. (see updateDisplayRotation2)
	private boolean repositionScroller() {
		// Returns true only when a coordinate was clamped; callers use this to decide whether to
		// save and redraw.
		boolean changedPos = false;

		// if we are in portrait mode, and the screen gets wider 
		//   then don't adjust 
		//
		if (isPortrait() && mScrnWidth > mScrnHeight) {
			changedPos = false;
		} else 
		// if we are in landscape mode, and the screen gets taller 
		//   then don't adjust 
		//
		if (!isPortrait() && mScrnWidth < mScrnHeight) {
			changedPos = false;
		//  Limit position, if it's out of range
		} else {
			// Upper bounds are applied before lower bounds, so on a screen smaller than the
			// scroller the position ends at 0.
			if (curScrlPosX > mScrnWidth - mScrollerWidth - RVConstants.k_scrl_right_margin) {
				changedPos = true;
				curScrlPosX = mScrnWidth - mScrollerWidth - RVConstants.k_scrl_right_margin; 
			} 
			if (curScrlPosX < 0) {
				changedPos = true;
				curScrlPosX = 0; 				
			}
			// The bottom bound keeps 40 pixels below the scroller; example: height 1920 and
			// scroller height 150 give a maximum Y of 1730.
			if (curScrlPosY > mScrnHeight - mScrollerHeight - 40) {
				changedPos = true;
				curScrlPosY = mScrnHeight - mScrollerHeight - 40; 
			}
			if (curScrlPosY < 0) {
				changedPos = true;
				curScrlPosY = 0; 				
			}
			if(debugScrollerPos) Log.d(TAG,
					String.format("Reposition CHANGED: ScrlX=%d   ScrlY=%d",
							curScrlPosX,  curScrlPosY));
		}
		
		return changedPos;		
	}
	
	/**
	 * Writes the current position into the slot for the current orientation.
	 */
	private void updateCurPortPos() { 
		if (isPortrait()) {
			mPortPosX = curScrlPosX;
			mPortPosY = curScrlPosY;
		} else {
			mLandsPosX = curScrlPosX;
			mLandsPosY = curScrlPosY;
		}
	}


	/**
	 * Picks three step codes for edges 0 to 3; edges 0 and 1 use 3,2,1 and 1,2,3, and edges 2 and
	 * 3 use 13,12,11 and 11,12,13. Any other edge keeps the previous steps. Removing pending
	 * callbacks before posting makes a restart replace a running animation instead of running two.
	 */
	public void animatePageCrossing( final int crosser_edge) {		
		mCrossingArrow = crosser_edge;
		if (debugPageCrossing) Log.d(TAG,String.format(
				"Starting crossing from edge=%d", mCrossingArrow));
				
		switch (crosser_edge) {
		case 0:
			mCrossingStep1 = 3;
			mCrossingStep2 = 2;
			mCrossingStep3 = 1;
			break;
		case 1:
			mCrossingStep1 = 1;
			mCrossingStep2 = 2;
			mCrossingStep3 = 3;
			break;
		case 2:
			mCrossingStep1 = 13;
			mCrossingStep2 = 12;
			mCrossingStep3 = 11;
			break;
		case 3:
			mCrossingStep1 = 11;
			mCrossingStep2 = 12;
			mCrossingStep3 = 13;
			break;
		}
		
		mCrossingCounter = 0;
		mHandler.removeCallbacks(crossingAnimatorRunnable);
		mHandler.postDelayed(crossingAnimatorRunnable, RVConstants.k_animation_step_time);
	}
		
	
	/**
	 * Passed straight to the view; page, type and flag are not kept here.
	 */
	public void setPageCrosser(int page, int arrow_type, boolean draw) {
		if (debugPageCrossing) Log.d(TAG,String.format(
				" Scroller was set with edge=%d, type=%d showCrosser=%s", 
				page, arrow_type, draw)); 
		mScrlView.setPageCrosser(page, arrow_type, draw);
	}
	
	
	public void setDocsDirection(int dir) {
		mDocsDirection = dir;
		mScrlView.setDocsDirection(mDocsDirection);
	}
	
	public void setPageOfPages(int page, int count) {
		mScrlView.setPageOfPages(page, count);
	}

	public void setShowIntensity(boolean show) {
		mScrlView.setShowIntensity(show);
	}

	public void setContinuousMode() {
		mScrlView.setContinuousMode();		
	}

	public void resetContinuousMode() {
		mScrlView.resetContinuousMode();
	}



	//
	//  The following is for the arrow overlap
	//    It get's it's parameters used to animate the zoom
	public void updateArrowAngle(double angle, double length) {
		mScrlView.updateArrowAngle(angle, length);
	}

	
	
	/**
	 * Status 0 plays sound 0 and clears last_scale so the next zoom report is always sent; status
	 * 1 plays sound 1; other values are only stored and forwarded.
	 */
	public void setRvStatus(int status) {
		rvStatus = status;	
    	if (debugRVScrlState) Log.d(TAG,String.format(
    			"RVScroller set rvStatus=%d", rvStatus));
		mScrlView.setRvStatus(status);
		if (rvStatus == 0) {
			mScrlView.makeSound(0);
			last_scale = 0.0f;
		} 
		else if (rvStatus == 1) mScrlView.makeSound(1);
	}
	
	
 	/**
 	 * Statuses 1 and 2 allow the reset gesture in the touch listener.
 	 */
 	private boolean isDynamScroll() {
		return (rvStatus == 1 || rvStatus == 2);
	}

	
	/**
	 * Sets status 0 directly, without the sound and last_scale reset done by setRvStatus, then
	 * fades the view out.
	 */
	public void resetRvScroller() {
    	if (debugRVScrlState) Log.d(TAG,"------------- reset RVScroller");
		rvStatus = 0;
		mScrlView.setRvStatus(0);
		hide();		
	}

	
	public void updateContents(float scale, int width, int height) {
		mScrlView.setContents(scale,width,height);
	}
	


	public void updateScroll(int scrollX, int scrollY) {
		mScrlView.setScroll(scrollX, scrollY);
	}	

	public void updateVScroll(int scroll_y) {
		mScrlView.updateVScroll(scroll_y);
	}	
	   	
	public void updateXYScroll(float dx, float dy) {
		mScrlView.updateXYScroll(dx,dy);
	}	   	


	/**
	 * The fade-out is started, but the visibility is set to INVISIBLE right away rather than when
	 * the animation ends.
	 */
	public void hide(){
		if (debugRVScrlShow) Log.d(TAG,"--=============== Hide RVScroller");
		mScrlView.clearAnimation();
		mContainerAnimOut.reset();
		mScrlView.startAnimation(mContainerAnimOut);

		mScrlView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Makes the view visible and raises it above its siblings before and after starting the
	 * fade-in, then forces a redraw.
	 */
	public void show(){
		if (debugRVScrlShow) Log.d(TAG,String.format(
				"--------- show RVScroller At: x=%d, y=%d",
				mScrlView.getPosition().x, mScrlView.getPosition().y));

		mScrlView.setVisibility(View.VISIBLE);
		mScrlView.bringToFront();

		mScrlView.clearAnimation();
		mContainerAnimIn.reset(); 
		mScrlView.startAnimation(mContainerAnimIn);

		mScrlView.setVisibility(View.VISIBLE);
		mScrlView.invalidate();
		mScrlView.bringToFront();
	}

	
	//
	//   This is the current x,y for ROTATE
	//
	private boolean isPortrait() {
		// Compared in degrees, so both upright and upside-down count as portrait.
		return (mDisplayRotation == 0 || mDisplayRotation == 180);
	}


	
	/*
	 * 
	 *  ===================================
	 *    GETTERS && SETTERS   :)
	 *  ===================================
	 *          
	 */
	public Point getScrollerPos2() {
		// Returns whatever position the view reports, which can differ from the saved orientation
		// slots.
		return mScrlView.getPosition();		
	}

	// Orientation Values and rotation position values and current position
    public Point getScrollerPos() {

    	// Returns a new Point from the saved slot for the current orientation, not the view's live
    	// position.
    	Point curPosition = new Point();		
		if (isPortrait()) {
			curPosition.x = mPortPosX;
			curPosition.y =  mPortPosY; 
		} else {
			curPosition.x = mLandsPosX;
			curPosition.y =  mLandsPosY;
		}
    	if(debugRVScroller)	Log.d(TAG,String.format(
    		"Get Pos x=%d, y=%d", curPosition.x, curPosition.y));
		
		return curPosition;
	}	
    
	private void updateRvScale() {
		// Turns the drag since touch-down into pos_change, limited to plus or minus 45. Anything
		// beyond the limit goes into mCotfDisplacement, so reversing direction changes the scale
		// at once. Example: a drag of 60 gives pos_change 45 and displacement 15. Moving back to
		// 50 then gives 50 minus 15, which is 35.
		int pos_change;
		int delta_y = curScrlPosY - startScrlPosY;
		
		if (delta_y - mCotfDisplacement > k_continuous_move_limit) {
			pos_change = k_continuous_move_limit;
			mCotfDisplacement = delta_y - k_continuous_move_limit;
		} else if (delta_y - mCotfDisplacement < -k_continuous_move_limit) {
			pos_change =  -k_continuous_move_limit;
			mCotfDisplacement = delta_y + k_continuous_move_limit;
		} else {
			pos_change = delta_y - mCotfDisplacement;
		}
		// Example: pos_change of -9 gives norm 0.2, scale 1.4 and intensity 0.6; -45 gives scale 3
		// and intensity 1.0.
		float norm_delta = Math.abs(pos_change)/(float)k_continuous_move_limit;

		// Zoom-in version: touch down --> moves up --> holds at limit
		if (pos_change < 0) {
			rvScale = 1.0f + 2.0f*(norm_delta);
			rvIntensity = 0.5f + 0.5f*((rvScale - 1) / (1) / 2);
			
		// Zoom-out version: touch down --> moves down --> holds at limit
		} else {
			// Example: pos_change of 45 gives scale one third and intensity 0.1; 0 gives scale 1
			// and intensity 0.5.
			rvScale = 1.0f - (1.0f - 1.0f/3.0f)*norm_delta;
			rvIntensity = 0.1f + 0.4f*( (rvScale - 1.0f / 3.0f) / (1.0f - (1.0f / 3 )));			
		}
		
		//  Limit non-changing updates:
		//   only report if the new scale has changed by a factor of change_limit
		float change = Math.abs(rvScale - last_scale) / rvScale;
		if (change > k_min_continuous_move_change) {
			if (debugCotf) Log.d(TAG,String.format(
					"Int=%.2f rvScale=%.2f del_y=%d disp=%d",
					rvIntensity,rvScale,delta_y,mCotfDisplacement));
			last_scale = rvScale;
			mScrlView.setIntensity(rvIntensity, rvScale);
			mDelegate.scrollerChangeScale(rvScale);
		} //  else skip, no change yet
	}

	
	/**
	 * Puts scale and intensity back to neutral and reports 1 to the delegate. last_scale is left
	 * unchanged.
	 */
	private void resetRvScale() {
		rvScale = 1.0f;
		rvIntensity =  0.5f;
		mScrlView.setIntensity(rvIntensity, rvScale);
		mDelegate.scrollerChangeScale(rvScale);
	}


	/**
	 * Sets scale from outside, for example after a zoom elsewhere, and derives intensity with the
	 * same mapping as drags but with a caller-given range. scale_factor must exceed 1 for the
	 * ratios to be defined. Example with factor 3: scale 2 gives 0.75 and scale 0.5 gives 0.2. The
	 * delegate is not called.
	 */
	public void setRvScale(float scale, float scale_factor) {
		rvScale = scale;
		if (rvScale > 1.0f) { 
			rvIntensity = 0.5f + 0.5f*((rvScale - 1) / (scale_factor - 1 ));
		} else { 
			rvIntensity = 0.1f + 0.4f*( (rvScale - (1.0f / scale_factor)) / (1.0f - 1.0f / scale_factor) );
		}		
		
		if (debugCotf) Log.d(TAG,String.format(
				"COTF with scale=%.3f intensity=%.3f", rvScale, rvIntensity));

		mScrlView.setIntensity(rvIntensity, rvScale);
		mScrlView.invalidate();
	}


	/**
	 * The box is inclusive and extends the margin only to the left and above. Example: at 960,384
	 * with 35/160/200, it covers x 925 to 1120 and y 349 to 584.
	 */
	public boolean isPointInScroller(int pointX, int pointY) {
		if ( (pointX >= (curScrlPosX - scrlTouchMargin))  &&
				(pointX <= (curScrlPosX + scrlTouchWidth)) &&
				(pointY >= (curScrlPosY - scrlTouchMargin)) &&
				(pointY <=  (curScrlPosY + scrlTouchHeight)) ) 	return true;
		else return false;
	}
	
   
	
	
	/*
	 * -------------------------------------------------
	 *   ANIMATORS
	 * -------------------------------------------------
	 */
	
	private Runnable crossingAnimatorRunnable = new Runnable() {
        // Each run performs one step and reposts itself until the last step.
        public void run() {
            perfromCrossing();
        }
    };	


	/**
	 * Counter values 0 to 2 send the chosen steps to the view and delegate and schedule the next
	 * tick. Value 3 sends 0 to the view and 100 to the delegate and posts nothing, which ends the
	 * chain. The counter always increments, so extra runs do nothing.
	 */
	private void perfromCrossing() {
		if(mCrossingCounter == 0) {
			mScrlView.setCrosserAnimation(mCrossingStep1, mCrossingArrow);
			mDelegate.scrollerPageCrossingAnimator(mCrossingStep1,mCrossingArrow);
			if (debugPageCrossing) Log.d(TAG,String.format(
					"< > Crossing from edge=%d with step#1=%d" , 
					mCrossingArrow, mCrossingStep1));
			mHandler.postDelayed(crossingAnimatorRunnable, RVConstants.k_animation_step_time);			
		} else if(mCrossingCounter ==  1) {
			mScrlView.setCrosserAnimation(mCrossingStep2, mCrossingArrow);
			mDelegate.scrollerPageCrossingAnimator(mCrossingStep2,mCrossingArrow);
			if (debugPageCrossing) Log.d(TAG,String.format(
					"< > Crossing from edge=%d with step#2=%d" , 
					 mCrossingArrow, mCrossingStep2));	
			mHandler.postDelayed(crossingAnimatorRunnable, RVConstants.k_animation_step_time);					
		} else if (mCrossingCounter == 2) {
			mScrlView.setCrosserAnimation(mCrossingStep3, mCrossingArrow);
			mDelegate.scrollerPageCrossingAnimator(mCrossingStep3,mCrossingArrow);
			if (debugPageCrossing) Log.d(TAG,String.format(
					"< > Crossing from edge=%d with step#3=%d" ,
					 mCrossingArrow, mCrossingStep3));	
			mHandler.postDelayed(crossingAnimatorRunnable, RVConstants.k_animation_step_time);		
			
		} else if (mCrossingCounter == 3) {
			mScrlView.setCrosserAnimation(0, mCrossingArrow);
			mDelegate.scrollerPageCrossingAnimator(100,mCrossingArrow);
			if (debugPageCrossing) Log.d(TAG,
					String.format("## Finalizing crossing from edge=%d", mCrossingArrow));	
		}
		mCrossingCounter++;						
	}
	


	/*
	 * -------------------------------------------------
	 *   LISTENERS
	 * -------------------------------------------------
	 */
	
	//
	//   Scroller view touchup call back
	//      *****   See the implementer of this to modify the
	//                wrapping or event handling of the scroller
	//
	private RVScrollerView.ScrollerTouchListener touchUpListener = new RVScrollerView.ScrollerTouchListener() {
	
		@Override
		public void onScrollerTouch(int status) {
			// Status 0 hides the intensity display; 1 reports a map tap; 2 resets zoom only while
			// rvStatus is 1 or 2. Any other value starts a drag: it records the base Y and clears
			// the displacement that updateRvScale relies on.
			if (status == 0) {
				mScrlView.setShowIntensity(false);
			} else if (status == 1) {
				mDelegate.scrollerMapTapped();
			} else if (status == 2) {
				if (isDynamScroll()) {
					mScrlView.showReset();
					resetRvScale();
					mDelegate.scrollerResetBase();
				}
			} else {
				startScrlPosY = curScrlPosY;  //  Easier than the mDisplayRotation 
				mScrlView.setShowIntensity(true);
				mCotfDisplacement = 0;
			}
		}
		
	};			


	//
	//   Scroller view Position Changed call back
	//
	private RVScrollerView.OnScrollerPosChanged changeListener = new RVScrollerView.OnScrollerPosChanged() {

		@Override
		public void onScrollerPosChanged(int posx, int posy) {
			// Every move updates the current position, reports it, recomputes the zoom from the
			// vertical drag, and then saves it into the slot for the current orientation.
			curScrlPosX = posx;
			curScrlPosY = posy;
			mDelegate.scrollerPos(posx, posy);	
			
			updateRvScale(); 

			if (isPortrait() ) {
				mPortPosX = curScrlPosX;
				mPortPosY = curScrlPosY;
				if(debugScrollerPos) Log.d(TAG,
						String.format("Portrait is now x=%d, y=%d",mPortPosX, mPortPosY));
			} else {
				mLandsPosX = curScrlPosX;
				mLandsPosY = curScrlPosY;
				if(debugScrollerPos) Log.d(TAG,
						String.format("Landscape is now x=%d, y=%d",mLandsPosX, mLandsPosY));
			}

		}
	};	
	


	
	/*
	 * -------------------------------------------------
	 *   ----- STATE AND LIFECYCLE
	 * -------------------------------------------------
	 */
	private void storeUIState() {
		// commit writes synchronously, so a save from doPause or doDestroy is on disk when the
		// call returns.
		SharedPreferences pref =
			PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor ed = pref.edit();
				
		ed.putInt("PORT_POSITION_X", mPortPosX);
		ed.putInt("PORT_POSITION_Y", mPortPosY);
	
		ed.putInt("LANDS_POSITION_X", mLandsPosX);
		ed.putInt("LANDS_POSITION_Y", mLandsPosY);
		ed.commit();		
	}
	
	public void doPause(){
		storeUIState();		
	}
	
	public void doResume(){
		// Reloads slots and size settings, but places the view at the current position, which the
		// reload does not change.
		Log.d(TAG,"RVScroller resume");
		updateFromPreferences();
		mScrlView.setPosition(curScrlPosX,curScrlPosY);
	}
	
	public void doDestroy(){
		// The view is removed before the state is saved; saving only uses stored fields.
		mParentLayout.removeView(mScrlView);		
		storeUIState();
	}
	
	
	private void updateFromPreferences(){
		SharedPreferences pref =
			PreferenceManager.getDefaultSharedPreferences(mContext);

		// Missing keys give 0, which later triggers default placement in adjustDefaultScrollerPos.
		mPortPosX = pref.getInt("PORT_POSITION_X",0);
		mPortPosY = pref.getInt("PORT_POSITION_Y",0);
		mLandsPosX = pref.getInt("LANDS_POSITION_X",0);
		mLandsPosY = pref.getInt("LANDS_POSITION_Y",0);
		if(debugScrollerPos) Log.d(TAG,
				String.format("Resume: PortX=%d   PortY=%d",mPortPosX, mPortPosY));
		
		boolean is_mode_sound = pref.getBoolean("ROTOVIEW_SOUND",true);
		boolean showMap = pref.getBoolean("CONTROLLER_SHOW_MAP",true);

		String size = pref.getString("SCROLL_CONTROLLER_SIZE","1");
		// The size is stored as a string; a non-numeric value makes parseInt throw
		// NumberFormatException.
		mPrefScrollerSize = Integer.parseInt(size);
        // Size 2 gives a 200x220 scroller and a touch box scaled by 5/4, for example width 160
        // becomes 200. Size 0 gives 140x170 and 4/5. Any other value uses 120x150 and the base
        // box.
        if (mPrefScrollerSize == 2){
        		mScrollerWidth = k_scroller_touch_width+40;
    			mScrollerHeight = k_scroller_touch_height+20;
    			
    			// Regular View mode
    			scrlTouchMargin = baseScrlTouchMargin*5/4;
    			scrlTouchWidth = baseScrlTouchWidth*5/4;
    			scrlTouchHeight = baseScrlTouchHeight*5/4;
        } else if (mPrefScrollerSize == 0) {
        		mScrollerWidth = k_scroller_touch_width-20;
    			mScrollerHeight = k_scroller_touch_height-30;
    			
    			// Regular View mode
    			scrlTouchMargin = baseScrlTouchMargin*4/5;
    			scrlTouchWidth = baseScrlTouchWidth*4/5;
    			scrlTouchHeight = baseScrlTouchHeight*4/5;
        } else {
        		mScrollerWidth = 120;  // a default
        		mScrollerHeight = 150;
    			scrlTouchMargin = baseScrlTouchMargin;
    			scrlTouchWidth = baseScrlTouchWidth;
    			scrlTouchHeight = baseScrlTouchHeight;
        } 
        // Only the drawn size is density-scaled here; the touch box was already scaled in the
        // constructor through the base values.
        if (mDensity > 320.0f) {
        	mScrollerWidth = (int) ((float)mScrollerWidth*mDensityScale);
        	mScrollerHeight = (int)((float)mScrollerHeight*mDensityScale);
        }     
        
        // In the constructor the view is created before this call, so these settings are applied
        // there as well as on resume.
        if (mScrlView != null) {
			mScrlView.setSound(is_mode_sound);
			mScrlView.showMap(showMap);
			mScrlView.setScrollerSize(mPrefScrollerSize);
        }
	}		
	
}
