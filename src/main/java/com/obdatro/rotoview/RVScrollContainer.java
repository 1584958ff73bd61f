/*
 * Hosts a vertical ScrollView and turns touch gestures on it into a state machine that drives two
 * helpers: an RVScrollController overlay, and an RVNavigator that scrolls the content back through
 * the delegate callbacks. Touches reach the container through InternalScrollView, which forwards
 * down, move and up events to a private listener. A Handler timer tells apart a quick tap, a long
 * press at 600 ms that starts the mode, and a continuous hold at 1100 ms during which vertical
 * drag sets a scale. Each local change of rvStatus is mirrored to both helpers; entering state 1
 * locks screen orientation, and returning to 0 unlocks it after a delay. The hosting activity must
 * call setOrientationManager soon after construction and forward its pause, resume and destroy
 * events.
 */
package com.obdatro.rotoview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.obdatro.rotoviewphoto.OrientationManager;

/**
 * States held in rvStatus are 0 idle, 1 started with the scroller shown, 2 continuous touch, and 4
 * suspended while a finger is down; isRvNavOn treats 1 to 3 as active. The container implements
 * both helpers' delegate interfaces so they can report taps, scale changes and scroll requests
 * back here.
 */
public class RVScrollContainer extends RelativeLayout implements RVScrollController.RVScrollerDelegate, RVNavigator.RVNavDelegate {

    private static final String TAG = "RVScrlContainer";
    // tunables
    private static final long k_longpress = 600;
    /**
     * Both delays count in milliseconds from touch down. The long-press timer fires at k_longpress
     * (600); if the finger is still down and still, it is re-posted for k_continuous - k_longpress
     * (500), so continuous touch begins at 1100 ms.
     */
    private static final long k_continuous = 1100;
    /**
     * The finger may drift up to 30 px on each axis from the touch-down point; more than 30 on
     * either axis marks the gesture as moving.
     */
    private static final int k_min_move = 30;
    /**
     * Milliseconds between a return to state 0 and the release of the orientation lock.
     */
    private static final long k_delayed_unlock = 750;

    /**
     * During continuous touch, the vertical offset that feeds the scale is clamped to ±40 px
     * around a sliding baseline.
     */
    private static final int k_continuous_move_limit = 40;
    /**
     * A new scale is pushed to the helpers only when it differs from the last pushed one by more
     * than 7% of the new value.
     */
    private static final float k_min_continuous_move_change = 0.07f;

    /**
     * Logging switches; with all of them false, every Log.d call below is skipped.
     */
    private static boolean debugRVScrlContainer = false;
    private static boolean debugContainerState = false;
    private static boolean debugContainerTouch = false;
    private static boolean debugRVNavScrl = false;
    private static boolean debugContinuousCotf = false;
    private static boolean debugPressTouch = false;

    /**
     * Display size read from DisplayMetrics at construction. onFinishInflate still uses scrnWidth,
     * while updateScrollerSize passes the measured view size instead.
     */
    private int scrnWidth;
    private int scrnHeight;
    /**
     * Last scale sent by updateRvScale. It starts at 0, so the first computed scale always passes
     * the change threshold.
     */
    private float last_scale;
    private int mDisplayRotation;
    /**
     * Touch-down point in view coordinates. onTouchMove measures delta_x and delta_y from it, and
     * it is rebased when continuous drag begins.
     */
    private Point mTouchStart;
    private InternalScrollView mScrollView;
    private RVScrollController mRVScroller;
    private RVNavigator mRVNavigator;
    private int rvStatus;
    private int delta_x;
    private int delta_y;
    /**
     * Becomes true once the gesture moves beyond k_min_move; reset on touch down and on the
     * ordinary touch-up path.
     */
    private boolean mMoving = false;
    /**
     * Whether the content is tall enough for the mode, as computed by updateScrollerSize and
     * passed to the navigator.
     */
    private boolean canDoRV;
    /**
     * Set when continuous touch is entered, either by the hold timer or by the scroller delegate;
     * cleared on the next idle touch down.
     */
    private boolean rvContinuousTouch = false;
    /**
     * True from an idle touch down until the timer's second stage or the release. While it is
     * true, a touch up after the first stage leaves the mode running.
     */
    private boolean checkingLongPress = false;
    /**
     * Set when the long-press timer has fired once, so that its next firing means continuous
     * touch.
     */
    private boolean checkingContinuous = false;
    /**
     * Whether longpressRunnable is pending, so that onTouchUp knows to remove it.
     */
    private boolean timerOn = false;
    /**
     * Stays true until the mode is first started or the navigator sets a status; read through
     * getRvNotRun.
     */
    private boolean rvNotRun = true;
    private float rvScale = 1.0f;
    /**
     * True once the finger has moved during continuous touch. The first such move rebases
     * mTouchStart and shows the intensity indicator.
     */
    private boolean mContinuousCotf = false;
    /**
     * Baseline for continuous drag: delta_y minus this value is the offset that gets clamped. The
     * baseline slides when the finger goes past ±k_continuous_move_limit.
     */
    private int mCotfDisplacement = 0;
    /**
     * uptimeMillis at touch down, used by onTouchUp to measure how long the finger was held.
     */
    private long mTouchHoldStart;
    private OrientationManager mOrientationManager;
    private Activity cntxActivity;
    private boolean unlockInProgress = false;
    /**
     * Runs k_delayed_unlock ms after a return to state 0. It unlocks orientation, re-reads the
     * rotation and pushes it to both helpers. It dereferences mOrientationManager, so
     * setOrientationManager must have been called before it runs, including the run posted from
     * init.
     */
    private Runnable delayedUnlock = new Runnable() {
        public void run() {
            mOrientationManager.unlockOrientation();
            mDisplayRotation = mOrientationManager.getDisplayRotation();
            updateDisplayRotation(mDisplayRotation);
            unlockInProgress = false;
        }
    };

      // timer controls
    private Handler mHandler = new Handler();
    /**
     * Handler callback for both timer stages. It clears timerOn before longpressTimer, which sets
     * it again if it re-posts itself.
     */
    private Runnable longpressRunnable = new Runnable() {
        public void run() {
            timerOn = false;
            longpressTimer();
        }
    };

    /**
     * Callbacks that InternalScrollView makes into the container; coordinates are the event's
     * view-relative positions truncated to int.
     */
    public interface ScrollViewListener {
        void onFinishInflate(InternalScrollView scrollView, int scroll_extent, int scroll_offset, int scroll_range);
        void onScrollChanged(InternalScrollView scrollView, int x, int y, int oldx, int oldy);
        void onTouchDown(int x, int y);
        void onTouchMove(int x, int y);
        void onTouchUp(int x, int y);
    }

    public RVScrollContainer(Context context) {
        super(context);
        init(context, null);
    }

    public RVScrollContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Builds the child scroll view, the scroller overlay and the navigator, then puts everything
     * in state 0. The context must be an Activity, because it is cast to read the display metrics.
     * mDisplayRotation is still 0 here; the real rotation arrives through setOrientationManager.
     */
    private void init(Context context, AttributeSet attrs) {
        mScrollView = new InternalScrollView(getContext(),attrs);
        mScrollView.setFillViewport(true);

        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        viewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        mScrollView.setLayoutParams(viewParams);
        mScrollView.setVerticalScrollBarEnabled(true);
        mTouchStart = new Point(0, 0);

        mScrollView.setScrollViewListener(scrollViewListener);
        this.addView(mScrollView);

        mRVScroller = new RVScrollController(this, context, this);
        cntxActivity = (Activity) context;

        /* determine size of phone screen */
        DisplayMetrics metrics = new DisplayMetrics();
        cntxActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        scrnWidth = metrics.widthPixels;
        scrnHeight = metrics.heightPixels;
        if (debugRVScrlContainer) {
            Log.d(TAG,String.format("Width=%d  Height=%d",scrnWidth,scrnHeight));
        }
        mRVScroller.updateDisplayRotation(mDisplayRotation);
        mRVScroller.updateScreen(scrnWidth, scrnHeight);
        /* initialize the global values */
        RVGlobals.initInstance();
        RVBallistics.initInstance();

        /* initialize the Navigator */
        mRVNavigator = new RVNavigator(this, cntxActivity);
        mRVNavigator.setRVmode(1);
        mRVNavigator.updateScreen(scrnWidth, scrnHeight);

        // Runs after both helpers exist, so the initial state 0 reaches them. It also posts the
        // delayed unlock.
        this.initRvStatus();
    }

    public boolean getRvNotRun() { return rvNotRun; }

    /**
     * Stores the manager and pushes its current rotation to both helpers. setRvStatus(1),
     * delayedUnlock and doResume all call into this manager.
     */
    public void setOrientationManager(OrientationManager orientationManager) {
        mOrientationManager = orientationManager;
        mDisplayRotation = mOrientationManager.getDisplayRotation();
        this.updateDisplayRotation(mDisplayRotation);
    }

    public void updateDisplayRotation(int disp_rot) {
        mDisplayRotation = disp_rot;
        if (mRVNavigator != null) {
            mRVNavigator.updateDisplayRotation(disp_rot);
            if (debugRVScrlContainer) Log.d(TAG,String.format("----------updateDisplayRotation=%d",disp_rot));
        }
        if (mRVScroller != null) {
            mRVScroller.updateDisplayRotation(disp_rot);
        }
    }

    /**
     * Recomputes sizes from the measured view size, so it must run after measure, and it stops any
     * active mode first. canDoRV holds only when the content height exceeds 1.1 × the view height:
     * for a 1000 px view, content of 1200 gives delta 100 and true, while content of 1100 gives 0
     * and false. The scroll view must already have a child, because getChildAt(0) is dereferenced.
     */
    public void updateScrollerSize() {
        int scrn_width = this.getMeasuredWidth();
        int scrn_height = this.getMeasuredHeight();
        if (rvStatus > 0) {
            this.setRvStatus(0);
        }
        int scrlH = mScrollView.getChildAt(0).getHeight();
        // The product is truncated before the subtraction: 1.1 × 999 = 1098.9 becomes 1098.
        float delta = scrlH - (int) ((float)scrn_height * 1.1f);
        if (delta > 0) {
            canDoRV = true;
        } else {
            canDoRV = false;
        }

        // The navigator is updated only inside this block, so it is also skipped when the scroller
        // is null.
        if (mRVScroller != null) {
            mRVScroller.updateScreen(scrn_width,scrn_height);
            mRVScroller.updateContents(1.0f, scrn_width, scrlH);
            mRVScroller.hide();
            if (debugRVScrlContainer) Log.d(TAG,
                    String.format("ScrollerUpdate: Width=%d  ScrnH=%d ScrlH=%d",scrn_width,scrn_height,scrlH));
            if (mRVNavigator != null) {
                mRVNavigator.updateScreen(scrn_width,scrn_height);
                mRVNavigator.updateContents(1.0f, scrn_width, scrlH);
                mRVNavigator.updateCanDoRV(this.canDoRV);
            }
        }
    }

    private void initRvStatus() {
        this.setRvStatus(0);
        if (mRVScroller!= null) {
            mRVScroller.resetRvScroller();
        }
    }

    /**
     * Two-stage timer. The first firing, if the finger is still down and has not moved, starts the
     * mode in state 1 and re-arms for the continuous stage; the second firing enters continuous
     * touch. If the finger moved before the first firing, neither branch runs and the timer ends
     * there.
     */
    private void longpressTimer() {
        if (!checkingContinuous && checkingLongPress && (!mMoving)) {
            checkingContinuous = true;
            if (debugContainerTouch) Log.d(TAG,String.format("timer detected LONG PRESS."));
            this.startRV();
            timerOn = true;
            mHandler.postDelayed(longpressRunnable,k_continuous-k_longpress);
        } else if (checkingContinuous) {
            timerOn = false;
            checkingContinuous = false;
            checkingLongPress = false;
            if (debugContainerTouch) Log.d(TAG,String.format("timer detected CONTINUOUS TOUCH."));
            // checkingLongPress is cleared first, so the touch up that follows stops the mode
            // instead of leaving it running.
            this.doContinuous();
        }
    }

    /**
     * Enters state 1, which locks orientation, and shows the scroller. Touch scrolling is
     * re-enabled, which matters when scrollerMapTapped returns here from continuous mode.
     */
    private void startRV() {
        if (debugContainerState) Log.d(TAG," >>>>>> Start");
        this.setRvStatus(1);
        mRVScroller.show();
        mScrollView.setTouchScrollDisabler(false);
    }

    /**
     * Returns to state 0, which schedules the delayed orientation unlock, and hides the scroller.
     */
    private void stopRV() {
        if (debugContainerState) Log.d(TAG,"  Stop <<<<<< ");
        this.setRvStatus(0);
        mScrollView.setTouchScrollDisabler(false);
        mRVScroller.hide();
    }

    /**
     * State 4 does not hide the scroller, but isRvNavOn is false in it; the touch up that follows
     * stops the mode.
     */
    private void doSuspend() {
        if (debugContainerState) Log.d(TAG," ==== Suspend ");
        this.setRvStatus(4);
        mScrollView.setTouchScrollDisabler(false);
    }
    /**
     * Resets the scale to 1 and switches both helpers to continuous mode. Only state 1 advances to
     * 2. Touch scrolling is disabled so that vertical drag adjusts the scale instead of scrolling
     * the content.
     */
    private void doContinuous() {
        rvContinuousTouch = true;
        rvScale = 1.0f;
        if (mRVNavigator != null) {
            mRVNavigator.forceGlide();
            mRVNavigator.setContinuousMode();
        }
        if (rvStatus == 1) {
            this.setRvStatus(2);
        }
        if (debugContainerState) Log.d(TAG," -_-_- Continuous Touch ");
        mScrollView.setTouchScrollDisabler(true);
        if (mRVScroller != null) {
            mRVScroller.setContinuousMode();
        }
    }

    /**
     * True for states 1, 2 and 3; false for 0 and for the suspended state 4.
     */
    private boolean isRvNavOn() {
        return ((rvStatus > 0) && (rvStatus < 4));
    }

    /**
     * Single entry point for local state changes, with side effects by value: 1 locks orientation
     * and cancels any pending unlock, 0 schedules the unlock, and every value is forwarded to both
     * helpers. The orientation manager must be set before a 1 is passed.
     */
    private void setRvStatus(int status){
        rvStatus = status;
        if (debugContainerState) Log.d(TAG,String.format("-->Container set rvStatus=%d",rvStatus));
        if (rvStatus == 1) {
            mOrientationManager.lockOrientation();
            rvNotRun = false;
            unlockInProgress = false;
            mHandler.removeCallbacks(delayedUnlock);
        }
        // At most one delayed unlock is scheduled at a time, on the UI thread. unlockInProgress
        // keeps repeated stops within 750 ms from queueing more; a new start removes it.
        if (rvStatus == 0) {
            if (!unlockInProgress) {
                unlockInProgress = true;
                mHandler.postDelayed(delayedUnlock,k_delayed_unlock);
            }
        }
        if (mRVScroller != null) {
            mRVScroller.setRvStatus(rvStatus);
        }
        if (mRVNavigator != null) {
            mRVNavigator.setRvStatus(rvStatus);
        }
    }

    /**
     * Maps vertical drag during continuous touch to a scale. With n the clamped offset divided by
     * 40, dragging up (negative offset) gives 1 + 2n, up to 3, and dragging down gives 1 - 0.667n,
     * down to about 0.333. Example: delta_y = 50 with baseline 0 clamps to 40, moves the baseline
     * to 10 and gives about 0.333. Moving back to delta_y = 20 then gives offset 10, n = 0.25 and
     * a scale of about 0.833.
     */
    private void updateRvScale() {
        int pos_change;
        if (delta_y - mCotfDisplacement > k_continuous_move_limit) {
            pos_change = k_continuous_move_limit;
            mCotfDisplacement = delta_y - k_continuous_move_limit;
        } else if (delta_y - mCotfDisplacement < -k_continuous_move_limit) {
            pos_change = -k_continuous_move_limit;
            mCotfDisplacement = delta_y + k_continuous_move_limit;
        } else {
            pos_change = delta_y - mCotfDisplacement;
        }
        float norm_delta = Math.abs(pos_change) / (float) k_continuous_move_limit;
        if (pos_change < 0) {
            rvScale = 1.0f + 2.0f * norm_delta;
        } else {
            rvScale = 1.0f - 0.6666666f * norm_delta;
        }
        // Relative threshold: from a last scale of 2.0, a new 2.1 gives 0.1/2.1 ≈ 0.048 and is
        // dropped, while 2.2 gives about 0.091 and is sent.
        if (((Math.abs(rvScale - last_scale)/rvScale) > k_min_continuous_move_change)) {
            if (debugContinuousCotf) Log.d(TAG,
                    String.format("rvScale=%.2f del_y=%d disp=%d", rvScale, delta_y, mCotfDisplacement));
            last_scale = rvScale;
            if (mRVScroller != null) {
                // k_rvscale_factor, 3, matches the largest scale the formula above can produce.
                mRVScroller.setRvScale(rvScale, RVConstants.k_rvscale_factor);
            }
            if (mRVNavigator != null) {
                mRVNavigator.setRVscale(rvScale);
            }
        }
    }

    /**
     *
     * The ScrollViewListener provides interface methods for the
     * container.
     *
     */
    private ScrollViewListener scrollViewListener = new ScrollViewListener(){

        /**
         * called from InternalScrollView once inflated.
         *
         */
        public void onFinishInflate(InternalScrollView scrollView, int scroll_extent, int scroll_offset, int scroll_range) {
            if (debugRVScrlContainer)
                Log.d(TAG,
                    String.format("Extent=%d  Offset=%d  Range=%d",scroll_extent,scroll_offset,scroll_range));
            // Content height is taken from the scroll range, and width from the display width read
            // at construction.
            if (mRVScroller != null) {
                mRVScroller.updateContents(1.0f,scrnWidth,scroll_range);
            }
        }

        /**
         *
         * called from InternalScrollView when the ScrollView scrolls. Is called
         * every time the scroll position changes
         *
         */
        public void onScrollChanged(InternalScrollView scrollView, int x, int y, int oldx, int oldy) {
            // Each scroll position change, including those caused by navigatorScroll and
            // navigatorPlaceScreen, is mirrored to both helpers.
            if (mRVScroller != null) {
                mRVScroller.updateVScroll(y);
            }
            if (mRVNavigator != null) {
                mRVNavigator.updateVScroll(y);
            }
        }

        /**
         *
         * Called from the InternalScrollView when a touch down is detected
         *
         */
        public void onTouchDown(int pos_x, int pos_y) {
            mMoving = false;
            if (debugRVScrlContainer) Log.d(TAG,String.format("Touch START at x=%d  y=%d",
                    pos_x,pos_y));
            // The time and position of every touch down are recorded, whatever the state.
            mTouchStart.x = pos_x;
            mTouchStart.y = pos_y;
            mTouchHoldStart = SystemClock.uptimeMillis();

            // Only an idle touch arms the long-press timer and clears the previous continuous
            // state. A touch while the mode is active suspends it instead, and a touch in state 4
            // does neither.
            if (rvStatus == 0) {
                checkingContinuous = false;
                rvContinuousTouch = false;
                mCotfDisplacement = 0;
                if (mRVScroller != null) {
                    mRVScroller.resetContinuousMode();
                }
                checkingLongPress = true;
                timerOn = true;
                mHandler.postDelayed(longpressRunnable,k_longpress);
                if (debugContainerTouch) Log.d(TAG,String.format(".... activating LONG PRESS timer...."));
            }
            if (isRvNavOn()) {
                doSuspend();
            }
        }

        /**
         *
         * called from the InternalScrollView when a touch move is detected.
         * Update the RV scaling factor when needed.
         *
         */
        public void onTouchMove(int pos_x, int pos_y) {
            // Deltas are measured from mTouchStart, which is rebased at the start of continuous
            // drag, so delta_y then counts from that point.
            delta_x = pos_x - mTouchStart.x;
            delta_y = pos_y - mTouchStart.y;
            // Once set, mMoving stays true for the rest of the gesture, even if the finger returns
            // to where it started.
            if ((Math.abs(delta_x) > k_min_move ) || (Math.abs(delta_y) > k_min_move)) {
                mMoving = true;
            }
            if (debugPressTouch) {
                if (mMoving) {
                    Log.d(TAG,String.format("---MOVING with Dx=%d  Dy=%d",delta_x, delta_y));
                } else {
                    Log.d(TAG,String.format(" LONG PRESSING at Pos.x=%d  Pos.y=%d",pos_x,pos_y));
                }
            }
            // The scale changes only in state 2 and after the finger has moved. The first such
            // move rebases the start point, so the scale starts at 1 rather than jumping by the
            // distance already moved.
            if (mMoving && rvContinuousTouch) {
                if (rvStatus == 2) {
                    if (!mContinuousCotf) {
                        mContinuousCotf = true;
                        mRVScroller.setShowIntensity(true);
                        mTouchStart.x = pos_x;
                        mTouchStart.y = pos_y;
                        delta_y = 0;
                        mCotfDisplacement = 0;
                    }
                    updateRvScale();
                }
            }
        }

        /**
         *
         * called from the InternalScrollView when a touch up is detected.
         * Stop the RV except if doing a quick tap to initiate RV with
         * subsequent tap not in the image area
         *
         */
        public void onTouchUp(int pos_x, int pos_y) {
            // The pending timer is removed so that a late firing cannot start the mode after
            // release.
            if (timerOn) {
                mHandler.removeCallbacks(longpressRunnable);
                if (debugContainerTouch) Log.d(TAG,"...removing pending longpressRunnable...");
            }
            // A touch that began while the mode was active was suspended by onTouchDown, and its
            // release stops the mode.
            if (rvStatus == 4) {
                stopRV();
                checkingLongPress = false;
            } else {
                long pressed_time = SystemClock.uptimeMillis() - mTouchHoldStart;

                // A quick tap under 600 ms starts the mode only from idle, and only when the point
                // lies in the scroller.
                if (pressed_time < k_longpress) {
                    if (debugContainerTouch) Log.d(TAG,String.format("~~ Quick Tap Up at x=%d  y=%d",
                            pos_x,pos_y));
                    if ((rvStatus == 0) && mRVScroller.isPointInScroller(pos_x,pos_y)) {
                        startRV();
                    }
                    checkingLongPress = false;
                } else if (rvStatus == 0 && (!mMoving) && (pressed_time > k_longpress)) {
                    if (debugContainerTouch) Log.d(TAG,String.format("~~ Long press end detected at x=%d  y=%d",pos_x, pos_y));
                    startRV();
                    checkingLongPress = false;
                }  else {
                    // After a still hold between 600 and 1100 ms, checkingLongPress is still set,
                    // so only the flag is cleared and the mode stays in state 1. After continuous
                    // touch, the timer already cleared the flag, so the mode stops. A moving
                    // gesture from idle only clears the flag.
                    mMoving = false;
                    if (mContinuousCotf) {
                        mContinuousCotf = false;
                        mRVScroller.setShowIntensity(false);
                    }
                    if (checkingLongPress) {
                        checkingLongPress = false;
                    } else if (rvStatus > 0) {
                        stopRV();
                    }
                    if (debugContainerTouch) Log.d(TAG,String.format("Touch Up x=%d  y=%d",pos_x,pos_y));
                }
            }
        }
    };

    /**
     *
     * The Interface to RVScrollController
     *
     */
    @Override
    public void setContinuousTouch() {
        // Called by the scroller. Unlike doContinuous, it leaves rvStatus, the scale and touch
        // scrolling unchanged.
        rvContinuousTouch = true;
        if (mRVScroller != null) {
            mRVScroller.setContinuousMode();
        }
    }

    @Override
    public void scrollerMapTapped() {
        if (debugRVScrlContainer) Log.d(TAG,String.format("___mapTapped at rvStatus=%d",rvStatus));
        // Toggles between states 1 and 2. From 2 it restarts in state 1, which re-enables touch
        // scrolling; from 1 it forces a glide and moves to 2 without disabling touch scrolling.
        // Other states are ignored.
        if (rvStatus == 2) {
            startRV();
        } else if (rvStatus == 1) {
            if (mRVNavigator != null) {
                mRVNavigator.forceGlide();
            }
            this.setRvStatus(2);
        }
    }

    @Override
    public void scrollerPos(int scroller_pos_x, int scroller_pos_y) {
        if (debugRVScrlContainer) Log.d(TAG,String.format("scroll Pos x=%d    y=%d",
                scroller_pos_x,scroller_pos_y));
    }

    @Override
    public void scrollerPageCrossingAnimator(int cross_action, int starting_edge) {
    }

    @Override
    public void scrollerResetBase() {
        if (debugRVScrlContainer) Log.d(TAG,"___ResetBase ");
        if (mRVNavigator != null) {
            mRVNavigator.resetBaseline();
        }
    }

    @Override
    public void scrollerChangeScale(float newRvScale) {
        if (debugRVScrlContainer) Log.d(TAG,String.format("rvScale=%.2f ",newRvScale));
        // A scale chosen on the scroller side goes straight to the navigator, without the
        // threshold that updateRvScale applies.
        if (mRVNavigator != null) {
            mRVNavigator.setRVscale(newRvScale);
        }
    }

    /**
     *
     * The Interface to RVNavigator
     */

    @Override
    public void navigatorStartRV(int source) {
        if (debugContainerState) Log.d(TAG,String.format("-->RVNavigator start command received by source=%d",source));
        // Every source value starts the mode the same way; source is only logged.
        this.startRV();
    }

    @Override
    public void navigatorStopRV() {
        if (debugContainerState) Log.d(TAG,"-->RVNavigator STOP command received");
        this.stopRV();
    }

    @Override
    public void navigatorSetRvStatus(int new_status) {
        // Applies a status chosen by the navigator without going through setRvStatus. Orientation
        // is neither locked nor unlocked, and the value goes to the scroller only, not back to the
        // navigator.
        rvStatus = new_status;
        rvNotRun = false;
        if (mRVScroller != null) {
            mRVScroller.setRvStatus(rvStatus);
        }
        if (debugContainerState) Log.d(TAG,String.format("-->RVNavigator changes rvStatus to: %d",rvStatus));
    }

    @Override
    public void navigatorScroll(int mov_x, int mov_y) {
        if (debugRVNavScrl) Log.d(TAG,String.format("-->RVNavigator scroll with mov_x=%d  mov_y=%d", mov_x, mov_y));
        // Horizontal movement is dropped and the vertical sign is inverted: mov_y = 15 moves the
        // scroll offset back by 15 px.
        mScrollView.scrollBy(0,-mov_y);
    }

    @Override
    public void navigatorPlaceScreen(int x, int y) {
        // Absolute vertical placement; x is ignored.
        mScrollView.scrollTo(0,y);
    }

    @Override
    public void onEdgeDetection(float time, int edge, int direction, int state) {

    }

    @Override
    public void updateArrowAngle(double arrowAngle, double arrowShaftLength) {
        // Arrow angle and shaft length from the navigator are passed through to the scroller
        // unchanged.
        if (mRVScroller != null) {
            mRVScroller.updateArrowAngle(arrowAngle,arrowShaftLength);
        }
    }

    /**
     *
     * internal class for overriding ScrollView
     *
     */
    protected class InternalScrollView extends ScrollView {
        /**
         * Holds one listener; setting another replaces it.
         */
        private ScrollViewListener scrollViewListener = null;
        /**
         * When true, onTouchEvent skips ScrollView's own handling, so dragging no longer scrolls
         * the content while the listener still receives the touches.
         */
        private boolean disableTouchScroll = false;

        public InternalScrollView(Context context) {
            super(context);
        }

        public InternalScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * These overrides only call super. Declaring them in this package lets the container call
         * computeVerticalScrollOffset on mScrollView, as doResume does.
         */
        protected int computeVerticalScrollExtent() {
            return super.computeVerticalScrollExtent();
        }

        protected int computeVerticalScrollOffset() {
            return super.computeVerticalScrollOffset();
        }

        protected int computeVerticalScrollRange() {
            return super.computeVerticalScrollRange();
        }

        public void setScrollViewListener(ScrollViewListener scrollViewListener) {
            this.scrollViewListener = scrollViewListener;
        }

        public void setTouchScrollDisabler(boolean value) {
            disableTouchScroll = value;
        }

        protected void onScrollChanged(int x, int y, int oldx, int oldy) {
            super.onScrollChanged(x, y, oldx, oldy);
            if (scrollViewListener != null) {
                scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
            }
        }

        /**
         * Reports extent, offset and range to the listener, which uses the range as the content
         * height.
         */
        protected void onFinishInflate() {
            super.onFinishInflate();
            if (scrollViewListener != null) {
                scrollViewListener.onFinishInflate(this,
                        this.computeVerticalScrollExtent(),this.computeVerticalScrollOffset(),this.computeVerticalScrollRange());
            }
        }

        /**
         * While touch scrolling is disabled the event is consumed without scrolling. Down, move
         * and up always return true so the rest of the gesture keeps arriving. Other actions, such
         * as cancel or pointer events with an index in getAction, are not forwarded to the
         * listener, except that a cancel removes the pending long press.
         */
        public boolean onTouchEvent(MotionEvent ev) {
            boolean retval = false;

            if (!disableTouchScroll) {
                retval = super.onTouchEvent(ev);
            } else {
                retval = true;
            }
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                int ev_x = (int) ev.getX();
                int ev_y = (int) ev.getY();
                if (scrollViewListener != null) {
                    scrollViewListener.onTouchDown(ev_x, ev_y);
                }
                retval = true;
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                int ev_x = (int) ev.getX();
                int ev_y = (int) ev.getY();
                if (scrollViewListener != null) {
                    scrollViewListener.onTouchUp(ev_x, ev_y);
                }
                retval = true;
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                int ev_x = (int) ev.getX();
                int ev_y = (int) ev.getY();
                if (scrollViewListener != null) {
                    scrollViewListener.onTouchMove(ev_x, ev_y);
                }
                retval = true;
            } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                mHandler.removeCallbacks(longpressRunnable);
            }
            return retval;
        }
    }


    /**
     * Returns the inner ScrollView, whose first child is the content that updateScrollerSize
     * measures.
     */
    public ScrollView getScrollView(){
        return mScrollView;
    }

    /**
     * Stops an active mode, which schedules the delayed unlock, before pausing both helpers.
     */
    public void doPause() {
        if (rvStatus > 0) {
            setRvStatus(0);
        }
        if(mRVScroller != null) {
            mRVScroller.doPause();
        }
        if (mRVNavigator != null) {
            mRVNavigator.doPause();
        }
    }

    /**
     * Re-reads the rotation, which may have changed while paused, and re-syncs the navigator with
     * the current scroll offset. setOrientationManager must have been called first.
     */
    public void doResume() {
        mDisplayRotation = mOrientationManager.getDisplayRotation();
        this.updateDisplayRotation(mDisplayRotation);
        if(mRVScroller != null) {
            mRVScroller.doResume();
        }
        if (mRVNavigator != null) {
            mRVNavigator.doResume();
            mRVNavigator.updateVScroll(mScrollView.computeVerticalScrollOffset());
        }
    }

    public void doDestroy() {
        // Passes destruction on to both helpers, scroller first.
        if(mRVScroller != null) {
            mRVScroller.doDestroy();
        }
        if (mRVNavigator != null) {
            mRVNavigator.doDestroy();
        }
    }

}
