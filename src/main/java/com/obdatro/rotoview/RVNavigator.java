package com.obdatro.rotoview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.obdatro.rotoviewphoto.R;

import java.util.List;

/**
 * Receives four kinds of callbacks: platform sensor events, shake and touch-hold reports from
 * RVShakeDetector, and rotation results through the RVNavGyro and RVNavAcc delegate methods
 * gyroRotations and accRotations.
 */
public class RVNavigator implements SensorEventListener, RVShakeDetector.Listener, RVNavGyro.Delegate, RVNavAcc.NavAccDelegate {

    // Interface declaration
    public interface RVNavDelegate {
        /**
         * edge follows EdgeIn: 0 left, 1 right, 2 top, 3 bottom. direction is 0 when an edge is
         * reached or bounced back to, and 1 on a bounce away or an exit. state is mCrosserState at
         * the time of the report.
         */
        public void onEdgeDetection(float time, int edge, int direction, int state);
        /**
         * source is 1 when a shake started navigation and 2 when a touch hold did.
         */
        public void navigatorStartRV(int source);
        public void navigatorStopRV();
        public void setContinuousTouch();
        public void updateArrowAngle(double direction, double length);
        /**
         * Receives per-tick deltas in pixels after allowScreenMovement has clipped them; the
         * screen moves opposite to the sign, so a negative x moves the view right.
         */
        public void navigatorScroll(int xx, int yy);
        /**
         * Receives absolute positions; in RVmode 0 they are offsets from the centered position, in
         * mode 1 only y is meaningful, and in mode 2 they are raw content coordinates.
         */
        public void navigatorPlaceScreen(int x, int y);
        /**
         * Receives 1 for throw, 2 for glide and 3 for proportional scrolling whenever this class
         * switches the status itself.
         */
        public void navigatorSetRvStatus(int status);
    }

    // Navigation mode flags
    static final int MODE_THROW = 1;
    /**
     * mCurMode is cleared each tick and these flags are added to it as steps run, then stored in
     * RVBallistics. For example, an idle glide tick inside a horizontal edge band gives 100 + 50 +
     * 2 = 152. MODE_INITIAL_WAIT, MODE_MOTION_INACTIVE and MODE_PAGECROSSING are assigned rather
     * than added, and MODE_SHAKE_END is added to an already stored entry.
     */
    static final int MODE_GLIDE = 2;
    static final int MODE_PROPORTIONAL = 3;
    static final int MODE_BASEUPDATE = 10;
    static final int MODE_VERTICAL_EDGE = 30;
    static final int MODE_HORIOZONTAL_EDGE = 50;
    static final int MODE_MOTION_INACTIVE = 8;
    static final int MODE_INITIAL_WAIT = 9;
    static final int MODE_INACTIVE = 100;
    static final int MODE_PAGECROSSING = 7;
    static final int MODE_PROP_TRIGGER = 20;
    static final int MODE_SHAKE_END = 200;

    // Sensor delay levels
    static final int GAME = 1;
    /**
     * GAME and UI, together with FASTEST and NORMAL below, form the index 0..3 that
     * updateSensorDel maps to SensorManager delays and that computeGyroRate steps down.
     */
    static final int UI = 2;

    static final int FASTEST = 0;
    static final int NORMAL = 3;

    private static final String TAG = "RVNavigator";
    /**
     * The debug switches only gate Log output; switching them on does not change navigation.
     */
    private static boolean debugRVNavSize = false;
    private static boolean debugScroll = false;
    private static boolean debugAllowMov = false;
    private static boolean debugAllowMovLocks = false;
    private static boolean debugRotationSensor = false;
    private static boolean debugGraphNav = false;
    private static boolean debugShakeDetector = false;
    private static boolean debugGyroFreq = false;
    private static boolean debugCurrentRotations = false;
    private static boolean debugPropScroll = false;
    private static boolean debugBaseline = false;
    private static boolean debugInitiation = false;
    private static boolean debugInactivity = false;
    private static boolean debugSensors = false;
    private static boolean debugTime = false;
    private static boolean debugPageCrosser = false;
    private static boolean debugDriftCorrection = false;

    // Reference defaults for gyro frequency and inactivity threshold
    private static float Def_gyro_frequency= 30.f;
    /**
     * These reference defaults scale idleDistancePerTick, so a faster gyro rate or a smaller
     * threshold shrinks the per-tick idle distance.
     */
    private static float Def_inactivity_threshold = 4.f;

    /**
     * Held in degrees; initNavSession converts it to inactivity_threshold_rad for the
     * proportional-mode idle check.
     */
    private float inactivity_threshold = Def_inactivity_threshold;
    /**
     * Seconds over which the ten currentGraphData slots are spread, so each slot covers 0.5 s of
     * nav_time.
     */
    private float response_graph_time = 5.f;
    /**
     * Enables edge detection in allowScreenMovement and the periodic baseline moves in updateBase
     * and prop_scroll.
     */
    private boolean is_updateBase = true;
    /**
     * Seconds between baseline updates; multiplied by gyro_frequency it gives rv_update_ticks, for
     * example 1.5 × 30 = 45 ticks.
     */
    private float base_update_interval = 1.5f;
    private float shake_sensitivity = 3.f;
    /**
     * Turned into the smoothing weight propScrollFilter in initNavSession: (1 − 3.4) / 5 + 1 =
     * 0.52.
     */
    private float prop_scroll_filter = 3.4f;
    private boolean is_start_by_shake;
    private boolean is_stop_by_shake;
    private boolean is_page_crosser;
    private boolean is_inactivity_exit;
    /**
     * Filled by makeGraph and indexed by nav_time in graphBasedNav.
     */
    private float[] currentGraphData = new float[10];
    private float gyro_frequency = Def_gyro_frequency;
    /**
     * Dead zone in degrees; initNavSession converts it to radians in rotationThreshold, so 1.5°
     * becomes about 0.0262 rad.
     */
    private float rotational_threshold = 1.5f;
    /**
     * When set, accelerometer events are still processed alongside the gyro, so the gyro's
     * low-pass rotation can be compared with the accelerometer's for drift.
     */
    private boolean is_drift_reduction = true;

    /**
     * Scale for glide movement; setRVscale also derives reducedScale from it for proportional
     * scrolling.
     */
    private float rvScale = 1.0f;
    /**
     * 0 means off, 1 throw, 2 glide and 3 proportional; 4 lies outside isRvNavOn, and
     * onShakeDetected ignores shakes while it is set.
     */
    private int rvStatus = 0;
    /**
     * Selects how positions are exchanged with the delegate: 0 uses offsets from the centered
     * position, 1 uses vertical position only, and 2 uses raw x and y and is the only mode that
     * runs page crossing.
     */
    private int RVmode = 0;
    private int screenWidth;
    private int screenHeight;
    /**
     * Top-left of the visible area in content pixels, as last reported through updateScroll,
     * updateVScroll or updateXYScroll.
     */
    private Point screenPos;
    /**
     * Anchor for proportional scrolling, taken in initNavSession; prop_scroll places the view at
     * this point minus the rotation-driven offset.
     */
    private Point screenStartPos;
    /**
     * Position captured when a crossing starts, reused by the intermediate animation steps and as
     * the default end position.
     */
    private Point scrnCrossingPos;
    private Point endShakePoint;
    /**
     * RVBallistics index of the position a shake-stop returns to, set by onEndShakeStart.
     */
    private int endShakeTick;
    /**
     * Tracks whether sensors are registered, so updateCanDoRV acts only on transitions.
     */
    private boolean canDoRV;
    /**
     * Content dimensions after multiplying by mScale in updateContents.
     */
    private int mContentsWidth;
    private int mContentsHeight;
    private float mScale;
    private boolean hasAcc = false;
    /**
     * When true, shake detection is fed from linear acceleration instead of the accelerometer.
     */
    private boolean linaccShake = false;
    private boolean usingGyro = false;
    private boolean usingRotation = false;

    //the following is used to limit on how often the sensor update is performed
    private long lastAccUpdate = 0;
    /**
     * Timestamps of the last accepted event in nanoseconds; events closer than the matching period
     * are dropped. lastGyroUpdate is shared by the gyro and the rotation vector paths.
     */
    private long lastLinaccUpdate = 0;
    private long lastGyroUpdate = 0;

    // Target accelerometer frequency (Hz)
    private static float accelerometer_frequency = 20.0f;
    /**
     * At 20 Hz the accelerometer window is 50,000,000 ns, so events arriving faster are skipped.
     */
    private long acc_period_ns = (long)(1000000000.f / accelerometer_frequency);
    /**
     * The 5 Hz added to the target shortens the window: at 30 Hz it is about 28.6 ms against a
     * 33.3 ms event spacing, so a sensor running near the target rate is not thinned further.
     * updateFromPreferences recomputes it.
     */
    private long gyro_period_ns = (long)(1000000000.f / (gyro_frequency+5.f));

    private Sensor mAccSensor;
    private Sensor mGyroSensor;
    private Sensor mLinaccSensor;
    private SensorManager mSensorManager;
    /**
     * The acc and linacc delays hold SensorManager constants, while mGyroDelay holds the 0..3
     * index read from preferences and stepped by computeGyroRate.
     */
    private int mAccDelay = SensorManager.SENSOR_DELAY_GAME;
    private int mLinaccDelay = SensorManager.SENSOR_DELAY_GAME;
    private int mGyroDelay;

    //Scheme for testing alternative gyro rate
    private int ticks = 0;
    /**
     * ticks counts gyro events before throttling and drives rate measurement every
     * K_ticks_for_rate events; mGyroRateTest stops that measurement for the gyro once set.
     */
    private boolean mGyroRateTest = false;

    private final Activity mActivity;
    private RVNavDelegate mDelegate;
    private RVShakeDetector mShakeDetector;
    private RVNavGyro mRVNavGyro;
    private RVNavAcc mRVNavAcc;
    /**
     * Pose recorded the last time rotation moved past the inactivity threshold; used only while in
     * proportional mode.
     */
    private float last_active_pitch;
    private float last_active_roll;
    /**
     * nav_time at which the current idle stretch began.
     */
    private float inactive_start_time;
    private float inactivity_time;
    /**
     * Motion times are sensor timestamps in seconds; nav_time is cur_motion_time minus
     * start_motion_time, so it restarts whenever start_motion_time is reset.
     */
    private double start_motion_time;
    private double cur_motion_time;
    private double cur_acc_time;
    private double cur_lacc_time;
    private float nav_time;
    /**
     * Counts performRVNav calls since startRVSession, including warm-up ticks, and times warm-up,
     * baseline updates and the averaging ring.
     */
    private int sensor_ticks;
    private boolean horizontalEdge;
    /**
     * Set by detectBaselineEdge while the view is inside the edge band of each axis; read by
     * updateBase.
     */
    private boolean verticalEdge;

    private float base_pitch;
    /**
     * Baseline pose; del_roll and del_pitch are measured against it, as roll − base in mirror
     * style and base − roll otherwise.
     */
    private float base_roll;
    private float roll;
    private float pitch;
    //filtered values
    private float f_roll;
    /**
     * Exponential averages of roll and pitch (10% new sample each tick) that feed the averageBase
     * rings.
     */
    private float f_pitch;
    private float f_del_roll;
    /**
     * Rotation deltas smoothed with propScrollFilter; only prop_scroll reads them.
     */
    private float f_del_pitch;
    private float propScrollFilter;
    //rotational threshold
    private float rotationThreshold;
    //threshold limited variables
    private float lim_del_roll;
    /**
     * Rotation deltas after removing the dead zone in limitRotationsByThreshold; throw and glide
     * scale these.
     */
    private float lim_del_pitch;
    //rotation recorded when the prop scroll hit an edge
    private float prop_edge_pitch;
    /**
     * Delta captured on the first tick an axis hits a content bound in prop_scroll; zeroed when
     * the axis leaves the bound.
     */
    private float prop_edge_roll;

    private float del_roll;
    private float del_pitch;

    /**
     * Latched once rotation first exceeds the threshold in proportional mode; until then the view
     * stays at screenStartPos.
     */
    private boolean propScrollTrigger;
    /**
     * sensor_ticks at the last baseline update or reset; updateBase waits rv_update_ticks after an
     * update, and performRVNav re-snaps the base for baseline_res_length ticks after a reset.
     */
    private int last_baseline_update;
    private int last_baseline_reset;
    private static int K_ticks_for_rate = 10;
    // Edge detection distances (pixels) for page crossing
    private static int k_edge_in = 30;
    /**
     * Entry at 30 px from an edge but exit only beyond 50 px gives hysteresis, so a position
     * wavering around one line does not flip between entry and exit reports.
     */
    private static int k_edge_out = 50;
    /**
     * An axis joins edge-based baseline updates only when its content is at least 1.25 times the
     * screen.
     */
    private static float K_base_update_limit = 1.25f;
    /**
     * Cap in pixels on each axis of a single throw step.
     */
    private static int K_mov_limiter = 250;
    /**
     * Set when a move is clipped at a content bound; while set, further moves toward that bound
     * are refused until a move in the opposite direction clears the lock.
     */
    private boolean leftPingLock = false;
    private boolean rightPingLock = false;
    private boolean upPingLock = false;
    private boolean downPingLock = false;

    /**
     * Last measured gyro event rate in Hz.
     */
    private float mGyroRate = 0.f;
    private long lastMeasureTime = 0;
    /**
     * rvScale clamped to 0.5..2 for proportional scrolling; setRVscale(3.0) gives 2.0.
     */
    private float reducedScale = 1.0f;

    /**
     * Edge band width as a fraction of content size; 2000 px of content gives an 80 px band.
     */
    private static float K_edge_fraction = 0.04f;

    //proportional scrolling enabled per axis
    private boolean prop_x = false;
    /**
     * Per-axis eligibility for proportional mode; the mode is entered only when both are true.
     */
    private boolean prop_y = false;
    /**
     * False until the first tick after warm-up, which only records start_motion_time.
     */
    private boolean motionActive;
    /**
     * Consecutive ticks an axis has been held at a bound in prop_scroll; past half of
     * rv_update_ticks the base for that axis is moved.
     */
    private int xBounceCounter;
    private int yBounceCounter;
    /**
     * Radian form of inactivity_threshold; set only when inactivity exit is enabled.
     */
    private float inactivity_threshold_rad;
    /**
     * Movement in pixels per tick below which a throw or glide tick counts as idle; 2.5 at default
     * settings and 1.25 at 60 Hz.
     */
    private float idleDistancePerTick;
    /**
     * Makes graphBasedNav glide with response 3 regardless of nav_time; cleared at session start
     * and stop.
     */
    private boolean forceGlide;

    // Screen movement computed per tick
    private int mov_scrn_x;
    /**
     * Per-tick screen movement; in throw and glide it is a delta, while prop_scroll stores the
     * offset from screenStartPos.
     */
    private int mov_scrn_y;
    /**
     * Baseline update period in ticks, 45 at the defaults; recomputed in initNavSession from the
     * current gyro_frequency.
     */
    private int rv_update_ticks = (int) (base_update_interval * gyro_frequency);
    private int mCurMode = 0;

    /**
     * Graph value used on the current tick; 5 or more selects throw.
     */
    private float cur_graph_value;
    /**
     * Edge of the ongoing crossing sequence, using the EdgeIn codes.
     */
    private int curEdge;
    /**
     * Number of ticks onEndShakeStart steps back in RVBallistics when marking where a shake began.
     */
    private static final int k_end_shake_ticks_delay = 3;

    /**
     * Display rotation in degrees; 0, 90, 180 and 270 choose the axis swap in gyroRotations and
     * accRotations.
     */
    private int mDisplayRotation = 0;

    /**
     * Weight of the newest sample in the f_roll and f_pitch averages.
     */
    private static float kRSFilterFactor = 0.1f;
    /**
     * Factor applied to the recorded edge delta, limiting how far updatePropRollBase and
     * updatePropPitchBase may move the base.
     */
    private static float K_pscroll_edge_pad = 1.1f;

    /**
     * Prop scroll parameters
     */
    //rotation range (degrees) covering the content in proportional mode
    private static int max_prop_angle = 25;
    /**
     * Proportional mode needs content smaller than these multiples of the screen on each axis.
     * updateFromPreferences sets the height limit to 0.8 times the width limit, so 2.5 gives 2.0.
     */
    private static float max_prop_ratio_w = 2.5f;
    private static float max_prop_ratio_h = 2.0f;
    /**
     * Pixels per degree of rotation in proportional mode; with 1000 px of extra width and a 25°
     * range the factor is 40.
     */
    private float propScroll_factor_x;
    private float propScroll_factor_y;

    /**
     * True for the stored style "0"; it flips the sign of every delta.
     */
    private boolean is_mirror_style;
    /**
     * Latches that keep prop_edge_pitch and prop_edge_roll at the value from the first tick at a
     * bound.
     */
    private boolean setPitchEdge;
    private boolean setRollEdge;
    private boolean noInactivity;
    /**
     * Crosser thresholds on del_roll or del_pitch, captured from the current delta when
     * setCrosserState enters state 1 or 2.
     */
    private float crosserRollTrigger = 1;
    private float crosserPitchTrigger = 1;
    private float crosserRollBack = 0.0f;
    private float crosserPitchBack =0.0f;
    /**
     * Crossing state set from outside: 0 watches for edge entry, 1 waits for a bounce away, 2
     * waits for a bounce back or another edge, and 4 waits for an exit.
     */
    private int mCrosserState = 0;
    /**
     * nav_time when the crossing ended. mCrossingTimeout is 1 while the crossing runs, 3 before
     * the delayed horizontal placement and 2 during the post-crossing delay; any nonzero value
     * pauses navigation.
     */
    private float mCrossingEndTime = 0.0f;
    private int mCrossingTimeout = 0;
    /**
     * Landing position for the next page, computed in endPageCrossing.
     */
    private int endCrossingPosX;
    private int endCrossingPosY;
    //0 - none, 1 - top-down, otherwise left-to-right
    private int mDocsDirection = 0;

    /**
     * Sixteen-slot rings of filtered roll and pitch indexed by sensor_ticks % 16; baseline updates
     * average slots 0, 4, 8 and 12.
     */
    private float[] averageBase_roll = new float[16];
    private float[] averageBase_pitch = new float[16];

    /**
     * Bit value 2 turns off the gyro and bit value 1 turns off linear acceleration for shakes;
     * adjustSensorSelection also sets them for missing hardware.
     */
    private int mSensorSelection;

    //Continuous mode Variable
    private boolean mContinuousMode = false;

    //Drift Related Variables
    private float mInitGyroAccRoll;
    /**
     * Drift tracking: mInitGyroAcc* holds the gyro-minus-acc offset captured when drift state 3
     * begins. roll_drift and pitch_drift are the low-pass gyro minus the accelerometer minus that
     * offset, so they show how far the two have drifted apart since the capture.
     */
    private float mInitGyroAccPitch;
    private float mLPAccPitch;
    private float mLPAccRoll;
    private boolean mCheckDrift;
    private float pitch_drift;
    private float roll_drift;
    private float lp_gyro_pitch;
    private float lp_gyro_roll;
    private float mDriftStateTime;
    /**
     * Drift phases: 0 idle, 1 waiting k_drift_reset_delay, 2 waiting for the filters to settle, 3
     * measuring. mDriftStateTime is the nav_time at which the current wait ends.
     */
    private int mDriftState = 0;
    /**
     * Each drift phase waits 0.2 s of nav_time.
     */
    private static float k_drift_filter_stable_time = 0.2f;
    private static float k_drift_reset_delay = 0.2f;
    private static float k_drift_correction_delay = 0.2f;

    //Class constructor
    public RVNavigator(RVNavDelegate delegate, Activity activity) {
        // Only the shake detector and points are created here; sensors and preferences are set up
        // later in doResume.
        mDelegate = delegate;
        mActivity = activity;
        //shakeDetector
        mShakeDetector = new RVShakeDetector();
        mShakeDetector.setListener(this);
        canDoRV = false;
        mContinuousMode = false;
        screenPos = new Point();
        screenPos.set(0, 0);
        screenStartPos = new Point();
        screenStartPos.set(0, 0);
        endShakePoint = new Point();
        endShakePoint.set(0, 0);
        scrnCrossingPos = new Point();
        scrnCrossingPos.set(0, 0);
        /**
         * Move starting pos to 0,0 so that setting of content dim can produce a centered screen start pos
         */
        screenPos.set(0, 0);
        // Fills the response graph once; it is not rebuilt per session.
        makeGraph();
        //Assess if we're loading on a tablet or not
        if (mActivity.getResources().getBoolean(R.bool.isTablet)) {
            mShakeDetector.setTablet();
        }
    }



    /**
     * updateFromPreferences overwrites this flag on every resume.
     */
    public void setPageCrossing(boolean flag) { is_page_crosser = flag; }


    /**
     * Changing the document direction also returns the crosser to edge watching; 0 turns page
     * crossing off in detectPageCrossing.
     */
    public void setDocsDirection(int direction) { mDocsDirection = direction; mCrosserState = 0;}

    public void setContinuousMode() { mContinuousMode = true; }

    public void setRVmode(int rvMode) {RVmode = rvMode;}

    public void forceGlide() { forceGlide = true; }

    /**
     * reducedScale is clamped to 0.5..2 while rvScale keeps the raw value; for example, 0.3 yields
     * 0.5.
     */
    public void setRVscale(float rv_scale) {
        rvScale = rv_scale;
        reducedScale = rvScale;
        if (reducedScale < 0.5f) reducedScale = 0.5f;
        if (reducedScale > 2.f) reducedScale = 2.f;
        if (debugInitiation) Log.d(TAG, String.format("RVscale=%.3f    ReducedScale= %.3f",
                rvScale, reducedScale));
    }


    /**
     * Acts only in throw or glide. Marking both the update and the reset tick makes performRVNav
     * re-snap the base to the current pose for baseline_res_length ticks, and makes updateBase
     * wait a full rv_update_ticks. resetGyro(1) also restarts the drift phases.
     */
    public void resetBaseline() {
        if (isDynamScroll()) {
            last_baseline_update = sensor_ticks;
            last_baseline_reset = sensor_ticks;
            resetGyro(1);
            base_roll = roll;
            base_pitch = pitch;
            if (debugInitiation) Log.d(TAG, String.format("Reset Baseline baseRoll=%.3f    basePitch= %.3f",
                    base_roll, base_pitch));
        }
    }

    /**
     * Unlike resetBaseline, it also runs in proportional mode and leaves last_baseline_reset
     * alone, so no re-snap warm-up follows.
     */
    private void autoBaselineReset() {
        if (isRvNavOn()) {
            last_baseline_update = sensor_ticks;
            resetGyro(3);
            base_roll = roll;
            base_pitch = pitch;
            if (debugInitiation) Log.d(TAG, String.format("AutoBaselineReset baseRoll=%.3f    basePitch= %.3f",
                    base_roll, base_pitch));
        }
    }

    /**
     * Setting status 1 always starts a fresh session, even when the status was already 1. Going
     * from any nonzero status to 0 ends the session. The shake detector is told first so it sees
     * the new status.
     */
    public void setRvStatus(int status) {
        int lastStatus = rvStatus;
        if (mShakeDetector != null) mShakeDetector.setRvStatus(status);
        rvStatus = status;
        //If we are starting RV, init session
        if (rvStatus == 1) startRVSession();
        if (lastStatus > 0 && status == 0) stopRVSession();
    }

    /**
     * Registration changes only on transitions, so repeated calls with the same value do nothing
     * but reset the shake state. startSensorUpdates needs mSensorManager, which setupSensors
     * creates during doResume.
     */
    public void updateCanDoRV(boolean cando) {
        if (debugRVNavSize && cando) Log.d(TAG, "@@@@@@@@ canDoRV = TRUE");
        if (debugRVNavSize && !cando) Log.d(TAG, "!!!!!!!! canDoRV = false");
        if (canDoRV && !cando) {
            //Do RVS off stuff
            stopSensorUpdates();
        }
        if (!canDoRV && cando) {
            //Do RVS On stuff
            startSensorUpdates();
        }
        canDoRV = cando;
        mShakeDetector.resetShakeState(false);

    }

    /**
     * Resets counters, drift state and edge locks for a new session. resetGyro(5) arms the drift
     * summary, and initNavSession may switch the status to 3 and notify the delegate. The current
     * screenPos becomes the first RVBallistics position.
     */
    public void startRVSession() {
        setRVscale(1.0f);
        mCrossingTimeout = 0;
        sensor_ticks = 0;
        last_baseline_reset = 0;
        last_baseline_update = 0;
        mDriftState = 0;
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        resetGyro(5);
        f_del_pitch = 0.f;
        f_del_roll = 0.f;
        propScrollTrigger = false;
        motionActive = false;
        initNavSession();
        RVBallistics.getInstance().clearBallistics();
        RVBallistics.getInstance().putScrnPos(screenPos.x, screenPos.y);
        initBaseLine();
        forceGlide = false;
        leftPingLock = false;
        rightPingLock = false;
        upPingLock = false;
        downPingLock = false;
        mCrosserState = 0;
    }

    /**
     * Returns to throw and restarts the motion clock, so nav_time begins near zero on the next
     * tick and graphBasedNav reads the graph from its first slot again; the delegate is not told
     * of the status change here.
     */
    public void reThrow() {
        rvStatus = 1;
        start_motion_time = cur_motion_time;
        autoBaselineReset();
    }

    public void startTouchHoldCheck() {
        mShakeDetector.startTouchHoldCheck();
    }

    public void abortTouchHoldCheck() {
        mShakeDetector.abortTouchHoldCheck();
    }

    public void notifyUpEvent() {
        mShakeDetector.notifyUpEvent();
    }

    /**
     * Forwards touch scrolling to the shake detector when one exists.
     */
    public void onTouchScroll(int dx, int dy) {
        if (mShakeDetector != null) {
            mShakeDetector.onTouchScroll(dx, dy);
        }
    }

    // A screen update occured, store the new numbers
    public void updateScreen(int screenW, int screenH) {
        // Screen size in pixels; navigation refuses to move while it or the content size is zero.
        screenWidth = screenW;
        screenHeight = screenH;

        if (debugRVNavSize) Log.d(TAG, String.format("-----Update screen size -> scrnW=%d, scrnH=%d",
                screenWidth, screenHeight));
    }

    /**
     * Example: scale 1.5 with content width 800 gives mContentsWidth 1200.
     */
    public void updateContents(float scale, int contentW, int contentH) {
        mScale = scale;
        mContentsWidth = (int) (mScale * contentW);
        mContentsHeight = (int) (mScale * contentH);
        if (debugRVNavSize) Log.d(TAG, String.format("Contents dimensions with Scale=%.3f -> ContW=%d, ContH=%d",
                scale, mContentsWidth, mContentsHeight));
    }

    /**
     * Mode-0 scroll values are offsets from the centered position; with content 1200 and screen
     * 800, scrollX 0 gives screenPos.x 200 and scrollX 200 gives 0. onShakeDetected and
     * prop_scroll apply the same formula in reverse.
     */
    public void updateScroll(int scrollX, int scrollY) {
        screenPos.x = ((mContentsWidth - screenWidth) / 2) - scrollX;
        screenPos.y = ((mContentsHeight - screenHeight) / 2) - scrollY;
        if (debugScroll) Log.d(TAG, String.format("Updated Scrolling  x= %d  y= %d Translated to: scrnPosX=%d scrnPosY=%d ", scrollX, scrollY, screenPos.x, screenPos.y));
    }

    /**
     * Vertical-only layout: x is pinned to 0 and y is taken as is.
     */
    public void updateVScroll(int scrollY) {
        screenPos.x = 0;
        screenPos.y = scrollY;
        if (debugScroll) Log.d(TAG, String.format("Updated Vertical Scrolling  y= %d => scrnPosY=%d ", scrollY, screenPos.y));
    }

    /**
     * The only path that evaluates page crossing, and only in RVmode 2 while gliding or in
     * proportional mode.
     */
    public void updateXYScroll(float scrollX, float scrollY) {
        screenPos.x = (int) scrollX;
        screenPos.y = (int) scrollY;
        if (RVmode == 2 && (rvStatus == 2 || rvStatus == 3)) {
            detectPageCrossing();
        }
        if (debugScroll) Log.d(TAG, String.format("updateXYScroll x=%d y=%d", screenPos.x, screenPos.y));
    }

    /**
     * The shake detector receives the same rotation so both use one display frame.
     */
    public void updateDisplayRotation(int rotation) {
        mDisplayRotation = rotation;
        mShakeDetector.updateDisplayRotation(mDisplayRotation);
    }

    /**
     * Event codes come from the caller: 0 starts a crossing, 1..3 step x to 3/4, 1/2 and 1/4 of a
     * screen before the content's right end, 11..13 do the same for y, and any other value ends
     * the crossing. With content 3000 and screen 1000 the x steps are 2250, 2500 and 2750.
     */
    public void performPageCrossing(int event, int start_edge) {
        if (debugPageCrosser) Log.d(TAG, String.format(" ### PerfromCrossing step=%d via edge=%d State=%d t=%.2f",
                 event, start_edge, mCrosserState, nav_time));
        int animateScrnPosX;
        int animateScrnPosY;
        switch (event) {
            case 0:
                //stepped over trigger, initiate crossing
                startPageCrossing(start_edge);
                break;
            case 1:
                animateScrnPosX = mContentsWidth - (screenWidth * 3 / 4);
                mDelegate.navigatorPlaceScreen(animateScrnPosX, scrnCrossingPos.y);
                break;
            case 2:
                animateScrnPosX = mContentsWidth - (screenWidth / 2);
                mDelegate.navigatorPlaceScreen(animateScrnPosX, scrnCrossingPos.y);
                break;
            case 3:
                animateScrnPosX = mContentsWidth - (screenWidth / 4);
                mDelegate.navigatorPlaceScreen(animateScrnPosX, scrnCrossingPos.y);
                break;
            case 11:
                animateScrnPosY = mContentsHeight - (screenHeight * 3 / 4);
                mDelegate.navigatorPlaceScreen(scrnCrossingPos.x, animateScrnPosY);
                break;
            case 12:
                animateScrnPosY = mContentsHeight - (screenHeight / 2);
                mDelegate.navigatorPlaceScreen(scrnCrossingPos.x, animateScrnPosY);
                break;
            case 13:
                animateScrnPosY = mContentsHeight - (screenHeight / 4);
                mDelegate.navigatorPlaceScreen(scrnCrossingPos.x, animateScrnPosY);
                break;

            default:
                endPageCrossing(start_edge);
        }
    }

    /**
     * Setting mCrossingTimeout to 1 makes crossingTimeout() pause navigation until endPageCrossing
     * runs. The left edge moves x to 0, the top edge moves y to the content height, and the other
     * edges keep the captured position.
     */
    private void startPageCrossing(int start_edge) {
        mCrossingTimeout = 1;
        if (debugPageCrosser) Log.d(TAG, String.format("____ Crossing page via Edge=%d @time=%.2fs",
                curEdge, nav_time));
        scrnCrossingPos.x = screenPos.x;
        scrnCrossingPos.y = screenPos.y;
        int animateScrnPosX = scrnCrossingPos.x, animateScrnPosY = scrnCrossingPos.y;
        if (start_edge == 0) animateScrnPosX = 0;
        else if (start_edge == 1) ;
        else if (start_edge == 2) animateScrnPosY = mContentsHeight;
        mDelegate.navigatorPlaceScreen(animateScrnPosX, animateScrnPosY);
    }

    /**
     * Lands on the far side of the next page and flips curEdge to the edge now being approached;
     * for example, leaving by the left edge with content 3000 and screen 1000 gives x 2000 and
     * curEdge 1.
     */
    private void endPageCrossing(int start_edge) {
        endCrossingPosX = scrnCrossingPos.x; endCrossingPosY = scrnCrossingPos.y;
        switch (start_edge) {
            case 0: endCrossingPosX = mContentsWidth - screenWidth; curEdge=1; break;
            case 1: endCrossingPosX = 0; curEdge=0; break;
            case 2: endCrossingPosY = mContentsHeight - screenHeight; curEdge=3; break;
            case 3: endCrossingPosY = 0; curEdge=2; break;
            default: break;
        }
        // Vertical crossings are placed at once and go straight to the post-crossing delay.
        // Horizontal ones use state 3, so crossingTimeout places them after 0.15 s. Either way the
        // baseline is reset against the pose at the end.
        if (start_edge > 1) {
            mDelegate.navigatorPlaceScreen(endCrossingPosX, endCrossingPosY);
            mCrossingTimeout = 2;
        }
        else mCrossingTimeout = 3;
        mCrossingEndTime = nav_time;
        autoBaselineReset();
    }

    /**
     * Thresholds are captured from the deltas at the moment of the transition, so they are
     * relative to where the user is holding the device when the edge is reached.
     */
    public void setCrosserState(int crosser_state) {
        mCrosserState = crosser_state;
        if (mCrosserState == 1) {crosserBounceAwayAngle();}
        else if (mCrosserState == 2) {crosserBounceBackAngle();}
    }

    /**
     * The bounce-back threshold is the current reading plus 0.05 for edges 0 and 2 and minus 0.05
     * for edges 1 and 3; bounceBackDetected fires once the delta passes it in that same direction.
     */
    private void crosserBounceBackAngle() {
        /*set the bounce back angle to little over postbounce reading on Pitch or roll as needed
        * */
        if (curEdge == 0) crosserRollBack = del_roll + (float) 0.05;
        else if (curEdge == 1) crosserRollBack = del_roll - (float) 0.05;
        else if (curEdge == 2) crosserPitchBack = del_pitch + (float) 0.05;
        else if (curEdge == 3) crosserPitchBack = del_pitch - (float) 0.05;
    }

    /**
     * Mirrors the bounce-back rule in the other direction with a 0.20 step: at the left edge with
     * del_roll 0.30 the trigger is 0.10, and bounceAwayDetected fires once del_roll drops below
     * it.
     */
    private void crosserBounceAwayAngle() {
        if (curEdge == 0) crosserRollTrigger = del_roll - (float) 0.20;
        else if (curEdge == 1) crosserRollTrigger = del_roll + (float) 0.20;
        else if (curEdge == 2) crosserPitchTrigger = del_pitch - (float) 0.20;
        else if (curEdge == 3) crosserPitchTrigger = del_pitch + (float) 0.20;
    }

    /**
     * Edges 0 and 1 are judged on roll and edges 2 and 3 on pitch, each against the threshold
     * captured for it.
     */
    private boolean bounceAwayDetected() {
        return  (curEdge == 0 && del_roll < crosserRollTrigger)
                || (curEdge == 1 && del_roll > crosserRollTrigger)
                || (curEdge == 2 && del_pitch < crosserPitchTrigger)
                || (curEdge == 3 && del_pitch > crosserPitchTrigger);
    }

    private boolean bounceBackDetected() {
        return  (curEdge == 0 && del_roll > crosserRollBack)
                || (curEdge == 1 && del_roll < crosserRollBack)
                || (curEdge == 2 && del_pitch > crosserPitchBack)
                || (curEdge == 3 && del_pitch < crosserPitchBack);
    }

    /**
     * Evaluate Rotation in context of Edge and page Crossing
     */
    private void detectPageCrossing() {
        // Skips evaluation when page crossing is off while RVGlobals reports the crosser hint,
        // when no document direction is set, or while a crossing is still timing out. This method
        // only reports edges through the delegate; state changes come back through
        // setCrosserState.
        if ((!is_page_crosser && RVGlobals.getInstance().getCrosserHint()) || mDocsDirection == 0
                || mCrossingTimeout != 0) return;
        if (mCrosserState == 0) //inactive - within page view, monitor edge detection
        {
            int crossEdge = EdgeIn();
            // EdgeIn returns 10 when no edge applies, so 3 or less means the view is within
            // k_edge_in of an edge.
            if (crossEdge <=3) {
                int curState = mCrosserState;
                curEdge = crossEdge;
                int evt = 0; //we always report edge entry.
                mDelegate.onEdgeDetection(nav_time, curEdge, evt, mCrosserState);
                if (debugPageCrosser)
                    Log.d(TAG, String.format("Arrived: at x=%d y=%d time=%.2fs| curE=%d St=%d| r=%.3f",
                        screenPos.x, screenPos.y, nav_time, curEdge, curState, del_roll));
            }
        }
        else if (mCrosserState == 1) //Momentary trigger test
        {
            if (debugPageCrosser && curEdge < 2)
                Log.d(TAG, String.format("__Bouncer del_rol=%.3f rTrig=%.3f |time=%.2fs curE=%d St=%d",
                        del_roll, crosserRollTrigger, nav_time, curEdge, mCrosserState));
            if (debugPageCrosser && curEdge > 1)
                Log.d(TAG, String.format("__Bouncer del_pitch=%.3f pTrig=%.3f |time=%.2fs curE=%d St=%d",
                        del_pitch, crosserPitchTrigger, nav_time, curEdge, mCrosserState));
            // Bounce away is reported with direction 1 together with the state at the time.
            if (bounceAwayDetected()) {
                if (debugPageCrosser) Log.d(TAG, String.format("--> BounceAway: at x=%d y=%d time=%.2fs| curE=%d State=%d",
                        screenPos.x, screenPos.y, nav_time, curEdge, mCrosserState));
                mDelegate.onEdgeDetection(nav_time, curEdge, 1, mCrosserState);
            }
        }
        else if (mCrosserState == 2) //Momentary trigger test
        {
            if (debugPageCrosser && curEdge < 2) Log.d(TAG, String.format("__Bouncer del_rol=%.3f backRoll=%.3f |time=%.2fs curE=%d St=%d",
                    del_roll, crosserRollBack, nav_time, curEdge, mCrosserState));
            if (debugPageCrosser && curEdge > 1) Log.d(TAG, String.format("__Bouncer del_pitch=%.3f backPitch=%.3f |time=%.2fs curE=%d St=%d",
                    del_pitch, crosserPitchBack, nav_time, curEdge, mCrosserState));
            // Bounce back is reported as a fresh entry at the same edge.
            if (bounceBackDetected()) {
                int evt = 0; //we always report edge entry.
                mDelegate.onEdgeDetection(nav_time, curEdge, evt, mCrosserState);
                if (debugPageCrosser)
                    Log.d(TAG, String.format("<--BounceBack: at x=%d y=%d time=%.2fs| curE=%d State=%d",
                        screenPos.x, screenPos.y, nav_time, curEdge, mCrosserState));
            }
            //outside proportional mode a different edge can still be reached
            if (rvStatus != 3) {
                // A different edge reached while waiting for the bounce back is reported as a new
                // entry, but the crosser state is left for the caller to change.
                int crossEdge = EdgeIn();
                if (crossEdge <=3 && crossEdge != curEdge) {
                    mDelegate.onEdgeDetection(nav_time, crossEdge, 0, mCrosserState);
                }
            }
        }
        else if (mCrosserState == 4) //out of bounds detection
        {
            if (EdgeOut()) {
                int curState = mCrosserState;
                int evt = 1; //we always report edge exit.
                mDelegate.onEdgeDetection(nav_time, curEdge, evt, curState);
                if (debugPageCrosser)
                    Log.d(TAG, String.format("--Exited: at x=%d y=%d time=%.2fs| curE=%d State=%d",
                        screenPos.x, screenPos.y, nav_time, curEdge, curState));
            }
        }
    }

    /**
     * Checks only the axis of the document direction, and the left or top edge first, so content
     * narrower than 2 × k_edge_in plus the screen reports the left or top edge. Example: x 20 is
     * under 30, giving edge 0.
     */
    private int EdgeIn() {
        int crossEdge = 10;
        if (mDocsDirection == 1) { //docs are top-bottom
            if (screenPos.y < k_edge_in) crossEdge = 2;
            else if ((screenPos.y + screenHeight) > (mContentsHeight - k_edge_in)) crossEdge = 3;
        } else {
            if (screenPos.x < k_edge_in) crossEdge = 0;
            else if ((screenPos.x + screenWidth) > (mContentsWidth - k_edge_in)) crossEdge = 1;
        }
        return crossEdge;
    }

    /**
     * Exit is judged against curEdge only, with the wider k_edge_out distance; for the left edge x
     * must pass 50.
     */
    private boolean EdgeOut() {
        boolean outEdge = false;
        if (mDocsDirection == 1) { //docs are top-bottom
            if ((curEdge == 2 && screenPos.y > k_edge_out)
                    || (curEdge == 3 && (screenPos.y + screenHeight) < (mContentsHeight - k_edge_out))) outEdge = true;
        } else {
            if ((curEdge == 0 && screenPos.x > k_edge_out)
                    || (curEdge == 1 && (screenPos.x + screenWidth) < (mContentsWidth - k_edge_out))) outEdge = true;
        }
        return outEdge;
    }

    /**
     * Returns true while navigation must pause for a crossing and marks the tick as
     * MODE_PAGECROSSING. State 3 places the landing position after 0.15 s and becomes 2, keeping
     * the same end time; state 2 resets the baseline and clears the pause after
     * RVConstants.k_post_crossing_delay. State 1 keeps returning true until endPageCrossing
     * changes it.
     */
    private boolean crossingTimeout() {
        boolean timeout = false;
        if (mCrossingTimeout != 0) {
            mCurMode = MODE_PAGECROSSING;
            if (mCrossingTimeout == 3 && (nav_time - mCrossingEndTime)>0.15f) {
                if (debugPageCrosser) Log.d(TAG, String.format(" ++++ Shifting horiz to x=%d y=%d  cEdge=%d State=%d t=%.3f",
                    endCrossingPosX, endCrossingPosY, curEdge, mCrosserState, nav_time));
                mDelegate.navigatorPlaceScreen(endCrossingPosX, endCrossingPosY);
                mCrossingTimeout = 2;
            }
            timeout = true;
            if (mCrossingTimeout == 2 && (nav_time - mCrossingEndTime) > RVConstants.k_post_crossing_delay) {
                autoBaselineReset();
                mCrossingTimeout = 0;
                timeout = false;
            }
        }
        return timeout;
    }

    /**
     * Clears per-session switches and the keep-screen-on flag; resetGyro(5) closes any drift
     * measurement in progress.
     */
    private void stopRVSession() {
        forceGlide = false;
        mContinuousMode = false;
        motionActive = false;
        resetGyro(5);
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initBaseLine() {
    }

    private void initNavSession() {
        // Without sizes the method returns early, leaving the previous scroll factors and status.
        if (screenWidth == 0 | mContentsWidth == 0 | screenHeight == 0 | mContentsHeight == 0) {
            if (debugRVNavSize) Log.d(TAG, "initNavSession failed - screen size not set");
            return;
        }
        float width_ratio = (float) mContentsWidth / screenWidth;
        float height_ratio = (float) mContentsHeight / screenHeight;
        if (debugScroll) Log.d(TAG, String.format("initNavSession screenX=%d screenY=%d", screenPos.x, screenPos.y));
        prop_x = false;
        // Example: content 2000×1500 on a 1000×1000 screen gives ratios 2.0 and 1.5, both under
        // the 2.5 and 2.0 limits, so both axes qualify.
        if (width_ratio < max_prop_ratio_w) prop_x = true;
        prop_y = false;
        if (height_ratio < max_prop_ratio_h) prop_y = true;
        if (prop_x) {
            // Content narrower than the screen gets factor 0, so rotation never moves that axis;
            // otherwise the extra size is spread over max_prop_angle degrees.
            if (mContentsWidth < screenWidth) propScroll_factor_x = 0.f;
            else propScroll_factor_x = (mContentsWidth - screenWidth) / max_prop_angle;
            screenStartPos.x = screenPos.x;
        }
        if (prop_y) {
            if (screenHeight > mContentsHeight) propScroll_factor_y = 0.f;
            else propScroll_factor_y = (mContentsHeight - screenHeight) / max_prop_angle;
            screenStartPos.y = screenPos.y;
        }
        // Only when both axes qualify does the session switch to proportional mode. Both factors
        // then take the larger value, so one degree moves both axes equally; in the example above
        // the factors 40 and 20 both become 40.
        if (prop_x && prop_y) {
            //if both orientations, set both to the one that requires the highest rotation range.
            rvStatus = 3;
            if (propScroll_factor_y > propScroll_factor_x) {
                propScroll_factor_x =  propScroll_factor_y;

            } else {
                propScroll_factor_y = propScroll_factor_x;
            }
            mDelegate.navigatorSetRvStatus(rvStatus);
            if (debugPropScroll) {
                Log.d(TAG, String.format("ScrlFactorX=%.3f ScrlFactorY=%.3f Range=%d", propScroll_factor_x,
                        propScroll_factor_y, max_prop_angle));
            }
        }
        if (is_inactivity_exit && !noInactivity ) {
            // At the default 30 Hz and 4° this is 2.5 px; a 60 Hz gyro gives 1.25 px, because each
            // tick covers half the time.
            idleDistancePerTick = 2.5f * (Def_gyro_frequency / gyro_frequency) * (inactivity_threshold / Def_inactivity_threshold);
            inactivity_threshold_rad = DEGREES_TO_RADIANS(inactivity_threshold);
        }
        RVBallistics.getInstance().resetBallistics();
        // These are recomputed every session, so preference changes made since the last session
        // take effect here.
        rv_update_ticks = (int) (base_update_interval *  gyro_frequency);
        rotationThreshold = (float) (Math.PI * (rotational_threshold/ 180.f));
        propScrollFilter = (1.f - prop_scroll_filter) / 5.f + 1.f;
    }

    /**
     * Helpers converting between radians and degrees in float.
     */
    private float RADIAN_TO_DEGREES(float radians) { return 180.f* (radians / (float) Math.PI); }

    private float DEGREES_TO_RADIANS(float degrees) { return degrees / 180.f * (float) Math.PI; }

    /**
     * Statuses 1 through 3 count as navigating; 0 and 4 do not.
     */
    private boolean isRvNavOn() {
        return (rvStatus > 0 && rvStatus < 4);
    }

    /**
     * True only for throw and glide, the statuses whose baselines resetBaseline moves.
     */
    private boolean isDynamScroll() {
        return (rvStatus == 1 || rvStatus == 2);
    }

    /**
     * Steps three entries back from the RVBallistics count, clamped at 0, and adds MODE_SHAKE_END
     * to that entry's mode. For example, count 2 gives index 0. onShakeDetected later restores the
     * position stored at the same index.
     */
    @Override
    public void onEndShakeStart() {
        /*
        * Compute truncated endShakePoint when onEndShakeStart is received
        * */
        endShakeTick = RVBallistics.getInstance().getCount() - k_end_shake_ticks_delay;
        if (endShakeTick < 0) endShakeTick = 0;
        int modeToChange = RVBallistics.getInstance().getModeInt(endShakeTick);
        modeToChange += MODE_SHAKE_END;
        RVBallistics.getInstance().putCurModeAt(modeToChange, endShakeTick);
    }

    /**
     * A shake while off starts navigation with source 1. A shake while navigating stops it and
     * returns the view to the position stored at endShakeTick, converted to the delegate's
     * coordinates for the current RVmode. Status 4 ignores shakes.
     */
    @Override
    public void onShakeDetected() {
        if (debugShakeDetector) Log.d(TAG, String.format("-----::: Reporting Shake ----:::Rotation=%d", mDisplayRotation));
        if (rvStatus == 4) return;
        else if (rvStatus == 0) {
            mDelegate.navigatorStartRV(1);
        }
        else {
            mDelegate.navigatorStopRV();
            //return to where shake started
            int shake_to_x = RVBallistics.getInstance().getScrnPosX(endShakeTick);
            int shake_to_y= RVBallistics.getInstance().getScrnPosY(endShakeTick);
            if (RVmode == 0) {
                // Inverse of updateScroll: turns the stored top-left position back into an offset
                // from the centered position.
                int npos_x = (mContentsWidth - screenWidth) / 2 - shake_to_x;
                int npos_y = (mContentsHeight - screenHeight) / 2 - shake_to_y;
                mDelegate.navigatorPlaceScreen(npos_x, npos_y);
            }
            else if (RVmode == 1){
                mDelegate.navigatorPlaceScreen(0, shake_to_y);
            }
            else if (RVmode == 2) mDelegate.navigatorPlaceScreen(shake_to_x, shake_to_y);
            if (debugShakeDetector) Log.d(TAG, String.format("::: Return to posX=%d posY=%d from tick=%d",
                    shake_to_x, shake_to_y,endShakeTick));
        }
    }

    /**
     * A touch hold can only start navigation, with source 2; it never stops it.
     */
    @Override
    public void onTouchHoldDetected() {
        if (debugShakeDetector) Log.d(TAG, "-----::: Reporting TOUCH ROLL DETECTED ");
        if (rvStatus == 0) {
            mDelegate.navigatorStartRV(2);

        }
    }

    // Response graph over the navigation time: throw values first, then glide values
    private void makeGraph() {
        // With 0.5 s per slot, the first 2 s use 7 (throw, since it is 5 or more), 2 to 2.5 s use
        // 4, and everything after uses 3 (glide).
        currentGraphData[0] = 7;
        currentGraphData[1] = 7;
        currentGraphData[2] = 7;
        currentGraphData[3] = 7;
        currentGraphData[4] = 4;
        currentGraphData[5] = 3;
        currentGraphData[6] = 3;
        currentGraphData[7] = 3;
        currentGraphData[8] = 3;
        currentGraphData[9] = 3;
    }

    /**
     * Picks the slot as (int)(10 × nav_time / 5), so nav_time 2.3 s reads slot 4, value 4, and
     * glides; from 5 s on it stays at slot 9. The delegate is told only when the status actually
     * changes. forceGlide glides at 3 without touching the status.
     */
    private void graphBasedNav() {
        if (rvStatus == 0) return;
        if (forceGlide) {
            RVBallistics.getInstance().putCurResp(3.f);
            glideNav(3.f);
        }
        else {
            int new_rv_status;
            if (nav_time >= response_graph_time) cur_graph_value = currentGraphData[9];
            else cur_graph_value = currentGraphData[(int) (10 * nav_time / response_graph_time)];
            RVBallistics.getInstance().putCurResp(cur_graph_value);
            if (cur_graph_value >= 5) new_rv_status = 1;
            else new_rv_status = 2;
            if (debugGraphNav) Log.d(TAG, String.format("GrpahBasedNav:Tick=%d, R=%.2f, newStatus=%d",
                    sensor_ticks, cur_graph_value, new_rv_status));
            if (new_rv_status != rvStatus) {
                mDelegate.navigatorSetRvStatus(new_rv_status);
                rvStatus = new_rv_status;
            }
            if (rvStatus == 1) {
                throwNav(cur_graph_value);
            }
            else {
                glideNav(cur_graph_value);
            }
        }
    }

    // Screen movement determination and scrolling in Throw Mode (Highest response to rotation)
    private void throwNav(float throw_value) {
        // The response value 7 gives graph_factor 1.0. The step grows with the distance left in
        // the direction of travel, /5 horizontally and /10 vertically, with a floor of 5. Example:
        // screenPos.x 500 with positive roll gives factor 100, and lim_del_roll 0.0314 rad gives
        // 100 × 0.0314 / 0.314 ≈ 10 px.
        float graph_factor = 0.5f + 0.25f*(throw_value - 5.f);
        float prop_factor_x;
        if (del_roll < 0) prop_factor_x = (mContentsWidth - screenPos.x) / 5.f;
        else prop_factor_x = screenPos.x / 5.f;
        if (prop_factor_x<5.f) prop_factor_x = 5.f;
        float prop_factor_y;
        if (del_pitch < 0) prop_factor_y = (mContentsHeight - screenPos.y) / 10.f;
        else prop_factor_y = screenPos.y / 10.f;
        if (prop_factor_y<5.f) prop_factor_y = 5.f;

        mov_scrn_x = (int) (graph_factor * prop_factor_x* lim_del_roll / (Math.PI * .1f));
        mov_scrn_y = (int) (graph_factor * prop_factor_y * lim_del_pitch / (Math.PI * .1f));
        // Each axis is clamped to ±250 px before allowScreenMovement clips it against the content
        // bounds.
        if (mov_scrn_x > K_mov_limiter) mov_scrn_x = K_mov_limiter;
        if (mov_scrn_x < -K_mov_limiter) mov_scrn_x = -K_mov_limiter;
        if (mov_scrn_y > K_mov_limiter) mov_scrn_y = K_mov_limiter;
        if (mov_scrn_y < -K_mov_limiter) mov_scrn_y= -K_mov_limiter;
        if (allowScreenMovement()) mDelegate.navigatorScroll(mov_scrn_x, mov_scrn_y);
        // The movement is stored even when no axis was allowed.
        RVBallistics.getInstance().putMovScrn(mov_scrn_x, mov_scrn_y);
        mCurMode++;
    }

    /**
     * Only in throw: the arrow angle is atan2(pitch, roll) in radians, and the length is 8 ×
     * magnitude / π, so a 0.3927 rad tilt gives 1.0. The delegate is updated every third tick.
     */
    private void updateThrowArrow() {
        if  (rvStatus == 1){
            double tilt_angle = Math.atan2(del_pitch, del_roll);
            double length = 8 * Math.sqrt((del_roll * del_roll + del_pitch * del_pitch)) / Math.PI;
            if (sensor_ticks % 3 == 0) mDelegate.updateArrowAngle(tilt_angle, length);
        }
    }

    /**
     * Callback from the shake detector's listener interface, passed straight to the delegate.
     */
    @Override
    public void setContinuousTouch() {
        mDelegate.setContinuousTouch();
    }

    // Screen movement determination and cursor update for Glide Mode (uniform response to rotation)
    private void glideNav(float glide_value) {
        // rvScale enters both curScale and the final product, so its effect is squared. Example: a
        // 1080 px wide screen, scale 1 and response 3 give graph_factor_x 2.7 × 3 / 1.5 = 5.4, and
        // a 2° limited roll moves 10 px after truncation.
        float curScale = rvScale * glide_value ;
        RVBallistics.getInstance().putCurResp(curScale);
        float graph_factor_x = (screenWidth / 400.f) * curScale  / 1.5f;
        float graph_factor_y = (screenHeight / 700.f) * curScale / 1.5f;
        mov_scrn_x = (int)  (rvScale * graph_factor_x * RADIAN_TO_DEGREES(lim_del_roll));
        mov_scrn_y = (int)  (rvScale * graph_factor_y * RADIAN_TO_DEGREES(lim_del_pitch));
        if (allowScreenMovement()) mDelegate.navigatorScroll(mov_scrn_x, mov_scrn_y);
        RVBallistics.getInstance().putMovScrn(mov_scrn_x, mov_scrn_y);
        mCurMode += 2;
    }

    /**
     * Each axis is checked only when its content is at least 1.25 times the screen. The edge band
     * is 4% of the content on either side. Entering a band resets the baseline once, except in
     * RVmode 1, and resetBaseline itself only acts in throw or glide.
     */
    private void detectBaselineEdge() {

        float horiz_edge = K_edge_fraction * mContentsWidth;
        float vert_edge = K_edge_fraction * mContentsHeight;

        // Check for horizontal Edge
        if ((float) mContentsWidth / screenWidth < K_base_update_limit) horizontalEdge = false;
        else if (screenPos.x < horiz_edge || screenPos.x + screenWidth > mContentsWidth -horiz_edge) {
            //if not already an edge, reset the base line
            if (!horizontalEdge) {if (RVmode != 1)resetBaseline();};
            horizontalEdge = true;
            mCurMode += MODE_HORIOZONTAL_EDGE;
        }
        else horizontalEdge = false;

        // Check for Vertical Edge
        if ((float) mContentsHeight / screenHeight < K_base_update_limit) verticalEdge = false;
        else if (screenPos.y < vert_edge || screenPos.y + screenHeight > mContentsHeight - vert_edge) {
            //if not already an edge, reset the base line
            if (!verticalEdge) {if (RVmode != 1) resetBaseline();};
            verticalEdge = true;
            mCurMode += MODE_VERTICAL_EDGE;
        }
        else verticalEdge = false;
    }

    private static int K_allowMargin = 5;

    /**
     * Zeroes each axis that cannot move and clips a move that would cross within K_allowMargin of
     * a bound, locking that direction. The screen moves opposite to the sign of the move. Returns
     * true if either axis may move.
     */
    private boolean allowScreenMovement() {
        boolean allow = false;
        if (screenWidth == 0 | mContentsWidth == 0 | screenHeight == 0 | mContentsHeight == 0) {
            if (debugRVNavSize) Log.d(TAG, "allowScreenMovement failed - screen size not set");
            return false;
        }
        // Edge detection runs here, before the position is stored, so a baseline reset happens on
        // the same tick the band is entered.
        if (is_updateBase) detectBaselineEdge();

        RVBallistics.getInstance().putScrnPos(screenPos.x, screenPos.y);

        /*Check to see if, the full allowable screen movement is possible, without bouncing against thge boundary.
        * If some movement can be allowed, we constrain the movement to the allowable cliapped value.
        */
        //Horizontal Movement Check
        if (debugAllowMov) Log.d(TAG, String.format("Right movement: mov_x= %d scrnPosX=%d scrnW=%d contntsW=%d ",
                mov_scrn_x, screenPos.x, screenWidth, mContentsWidth));

        //reset if movesnt detected
        if (leftPingLock && mov_scrn_x < 0) leftPingLock = false;
        if (rightPingLock && mov_scrn_x > 0) rightPingLock = false;

        // Example: x 190, screen 800, content 1000 and move −20: 990 is under 995, so the move is
        // allowed; 990 + 20 passes 995, so it is clipped to 190 + 800 + 5 − 1000 = −5 and the
        // right lock is set.
        if (!rightPingLock && mov_scrn_x < 0 && (screenPos.x + screenWidth) < mContentsWidth - K_allowMargin)
        {
            allow = true;
            //if partial amount can be allowed, we clip the movement so that it works up to the margin
            if (mContentsWidth - K_allowMargin < screenPos.x + screenWidth - mov_scrn_x) {
                mov_scrn_x = screenPos.x + screenWidth + K_allowMargin - mContentsWidth;
                if (debugAllowMovLocks)
                    Log.d(TAG, String.format("Partial right bounce=%d", mov_scrn_x));
                rightPingLock = true;
            }
        }
        else if (!leftPingLock && mov_scrn_x > 0 && screenPos.x > 0)
        {
            allow = true;
            // Example: x 12 and move 20 is clipped to 7, leaving x at 5, and the left lock is set.
            if (mov_scrn_x > screenPos.x - K_allowMargin) {
                mov_scrn_x = screenPos.x - K_allowMargin;
                if (debugAllowMovLocks) Log.d(TAG, String.format("Partial left bounce=%d", mov_scrn_x));
                leftPingLock = true;
            }
        }
        else mov_scrn_x = 0;

        //Vertical movement check
        if (debugAllowMov) Log.d(TAG, String.format("UpDown movement: mov_y= %d scrnPosY=%d scrnH=%d contntsH=%d ",
                mov_scrn_y, screenPos.y, screenHeight, mContentsHeight));

        //reset if movesnt detected
        if (upPingLock && mov_scrn_y < 0) upPingLock = false;
        if (downPingLock && mov_scrn_y > 0) downPingLock = false;

        if (!downPingLock && mov_scrn_y < 0 && (screenPos.y + screenHeight) < mContentsHeight - K_allowMargin)
        {
            allow = true;
            if (mContentsHeight - K_allowMargin < screenPos.y + screenHeight - mov_scrn_y) {
                mov_scrn_y = screenPos.y + screenHeight + K_allowMargin - mContentsHeight;
                if (debugAllowMovLocks) Log.d(TAG, String.format("Partial down bounce=%d", mov_scrn_y));
                downPingLock = true;
            }
        }
        else if (!upPingLock && mov_scrn_y > 0 && screenPos.y > 0) {
            allow = true;
            if (mov_scrn_y > screenPos.y - K_allowMargin) {
                mov_scrn_y = screenPos.y - K_allowMargin;
                if (debugAllowMovLocks) Log.d(TAG, String.format("Partial up bounce=%d", mov_scrn_y));
                upPingLock = true;
            }
        }
        else mov_scrn_y = 0;

        return allow;
    }

    private void limitRotationsByThreshold() {
        //compute Limited  Rotations
        if (Math.abs(del_roll )< rotationThreshold) lim_del_roll = 0.f;
        else if (del_roll > 0.f) lim_del_roll = del_roll - rotationThreshold;
        else lim_del_roll = del_roll + rotationThreshold;
        // Subtracts the dead zone and keeps the sign: with a threshold of 0.0262, a delta of 0.05
        // becomes 0.0238 and −0.01 becomes 0.
        if (Math.abs(del_pitch )< rotationThreshold) lim_del_pitch = 0.f;
        else if (del_pitch > 0.f) lim_del_pitch = del_pitch - rotationThreshold;
        else lim_del_pitch = del_pitch + rotationThreshold;
        }

    /**
     * The ring is written every tick, but the base moves only outside proportional mode, after
     * tick 15, on multiples of rv_update_ticks, more than rv_update_ticks after the last baseline
     * update, and while the crosser is idle or waiting for an exit. With 45 ticks and no reset
     * since the session start, the first candidate is tick 90.
     */
    private void updateBase() {

        averageBase_roll[sensor_ticks % 16] = f_roll;
        averageBase_pitch[sensor_ticks % 16] = f_pitch;

        if ((rvStatus == 3) || !is_updateBase ||
                sensor_ticks <= 15 ||
                sensor_ticks % rv_update_ticks != 0 ||
                (sensor_ticks - last_baseline_update) <= rv_update_ticks
                || !(mCrosserState == 0 || mCrosserState == 4)) return;
        float new_base_roll = 0.f, new_base_pitch = 0.f;

        // Only axes currently in an edge band take the average of four filtered samples spaced
        // four ticks apart.
        if (horizontalEdge) {
            new_base_roll = (averageBase_roll[0] + averageBase_roll[4] + averageBase_roll[8] + averageBase_roll[12])/4.f;
            base_roll = new_base_roll;
        }
        if (verticalEdge) {
            new_base_pitch = (averageBase_pitch[0] + averageBase_pitch[4] + averageBase_pitch[8] + averageBase_pitch[12])/4.f;
            base_pitch = new_base_pitch;
        }

        if ( horizontalEdge || verticalEdge) {
            float new_del_roll = roll - base_roll;
            float new_del_pitch = pitch - base_pitch;
            // With the gyro, the rotation is reset, and each base becomes the negated delta
            // measured against the averaged base.
            if (usingGyro) {
                resetGyro(1);
                base_roll = -new_del_roll;
                base_pitch = -new_del_pitch;
            } else {
                if (verticalEdge) base_pitch = new_base_pitch;
                if (horizontalEdge) base_roll = new_base_roll;
            }
            mCurMode += MODE_BASEUPDATE;
            if (debugBaseline) Log.d(TAG, String.format("Udating Base Roll:%.2f horE:%s Pitch:%.2f vertE:%s",
                    base_roll, horizontalEdge, base_pitch, verticalEdge));
        }
    }

    /**
     * Continuous mode keeps navigation running through idle periods; otherwise, with inactivity
     * exit enabled, navigation stops through the delegate and the shake state is cleared.
     */
    private void inactivityEnd() {
        if (isRvNavOn()) {
            if (mContinuousMode) {
                if (debugInactivity) Log.d(TAG, String.format("Continuous Mode stops Inactivity exit: time=%.3f", inactive_start_time - nav_time));
            }
            else if (is_inactivity_exit && !noInactivity) {
                mShakeDetector.resetShakeState(false);
                mDelegate.navigatorStopRV();
                if (debugInactivity) Log.d(TAG, String.format("Inactivity End - At idle time=%.3f",inactive_start_time - nav_time));
            }
        }
    }

    private void monitorInactivity() {
        // Throw and glide judge idleness by the previous tick's screen movement, since this runs
        // before the new movement is computed. With idleDistancePerTick 2.5, a move of 1 + 1 px
        // counts as idle, and after inactivity_time seconds of such ticks navigation ends.
        if (!is_inactivity_exit || noInactivity) return;
        if (isDynamScroll()) {
            double totalDistance = Math.abs(mov_scrn_x) + Math.abs(mov_scrn_y);
            if (totalDistance < idleDistancePerTick){
                mCurMode += MODE_INACTIVE;
                float idle_time = nav_time - inactive_start_time;
                if (idle_time > inactivity_time) {
                    inactivityEnd();
                }
            }
            else inactive_start_time = nav_time;
        }
        else {
            // Proportional mode has no per-tick movement, so idleness is judged by rotation:
            // moving more than the threshold on either axis restarts the timer and records a new
            // reference pose.
            if (Math.abs(pitch - last_active_pitch) > inactivity_threshold_rad ||
                    Math.abs(roll - last_active_roll) > inactivity_threshold_rad) {
                inactive_start_time = nav_time;
                last_active_pitch = pitch;
                last_active_roll = roll;
            }
            else {
                mCurMode += MODE_INACTIVE;
                float idle_time = nav_time - inactive_start_time;
                if (idle_time > inactivity_time) {
                    inactivityEnd();
                }
            }
        }
    }

    private void prop_scroll() {
        boolean xBounced = false;
        boolean yBounced = false;
        int pos_x = screenStartPos.x;
        int pos_y = screenStartPos.y;
        mCurMode += 3;
        // Until rotation first exceeds the dead zone, the view stays at the anchor. On the
        // triggering tick the base is moved to the current pose and the filtered deltas are
        // zeroed, so scrolling starts from zero offset.
        if (!propScrollTrigger ) {
            if (Math.abs(del_pitch ) > rotationThreshold ||
                    Math.abs(del_roll ) > rotationThreshold ) {
                propScrollTrigger = true;
                mCurMode += MODE_PROP_TRIGGER;
                base_roll = roll; base_pitch = pitch;
                f_del_roll = 0.f; f_del_pitch = 0.f;
            }
            RVBallistics.getInstance().putScrnPos(screenStartPos.x, screenStartPos.y);
        }
        else {
            // With baseline updates off, bounce counters stay at zero and the base is never moved
            // at the bounds.
            if (!is_updateBase) { xBounceCounter = 0; yBounceCounter = 0;}

            // Fill in mov variables
            mov_scrn_x = (int) (reducedScale * propScroll_factor_x * RADIAN_TO_DEGREES(f_del_roll));
            // Position = anchor − factor × degrees × reducedScale; with factor 40, 5° and scale 1,
            // the offset is 200, so an anchor at 500 becomes 300.
            mov_scrn_y = (int) (reducedScale * propScroll_factor_y * RADIAN_TO_DEGREES(f_del_pitch));
            if (mContentsWidth < screenWidth) {
                mov_scrn_x = screenStartPos.x;
            }
            else {
                pos_x = screenStartPos.x - mov_scrn_x;
                //bounce if screen would attempt to cross into negative territory
                if (pos_x < 0 || pos_x >= mContentsWidth - screenWidth) {
                    // Reaching exactly the far bound also counts as a bounce; the delta on the
                    // first bounced tick is kept for the base limits.
                    if (!setRollEdge) {prop_edge_roll = del_roll; setRollEdge = true;}
                    xBounced = true;
                    if (pos_x < 0) pos_x = 0;
                    else pos_x = mContentsWidth - screenWidth;
                }
                else {setRollEdge = false; prop_edge_roll = 0.f;}
                if (xBounced) {
                    xBounceCounter++;
                    // A bound held for more than half of rv_update_ticks (22 ticks at 45) moves
                    // the base, so reversing the tilt leaves the bound sooner.
                    if (xBounceCounter > rv_update_ticks/2) {
                        xBounceCounter = 0;
                        updatePropRollBase();
                    }
                }
            }
            if (mContentsHeight < screenHeight) {
                mov_scrn_y = screenStartPos.y;
            }
            else {
                pos_y = screenStartPos.y - mov_scrn_y;
                //bounce if screen would attempt to cross into negative territory
                if (pos_y < 0 || pos_y >= mContentsHeight - screenHeight) {
                    if (!setPitchEdge) { prop_edge_pitch = del_pitch; setPitchEdge = true;}
                    yBounced = true;
                    if (pos_y >= mContentsHeight - screenHeight) pos_y = mContentsHeight - screenHeight;
                    else pos_y = 0;
                }
                else {setPitchEdge = false; prop_edge_pitch = 0.f;}
                if (yBounced) {
                    yBounceCounter++;
                    if (yBounceCounter > rv_update_ticks/2) {
                        yBounceCounter = 0;
                        updatePropPitchBase();
                    }
                }
            }
            // Converts the clamped position to the delegate's coordinates for each RVmode.
            if (RVmode == 0) {
                int npos_x = (mContentsWidth - screenWidth) / 2 - pos_x;
                int npos_y = (mContentsHeight - screenHeight) / 2 - pos_y;
                mDelegate.navigatorPlaceScreen(npos_x, npos_y);
                if (debugPropScroll) Log.d(TAG, String.format("PropS: del_rol=%.3f f_del_roll=%.3f, mov_x=%d, pos_x=%d, screenPosX=%d, npos_x=%d, factor=%.2f",
                        del_roll, f_del_roll, mov_scrn_x, pos_x, screenPos.x, -npos_x, propScroll_factor_x));
            }
            else if (RVmode == 1) {
                mDelegate.navigatorPlaceScreen(0, pos_y);
                if (debugPropScroll) Log.d(TAG, String.format("PropS VScroll: del_pitch=%.3f f_del_pitch=%.3f, mov_y=%d, pos_y=%d, screenPosY=%d,  factor=%.2f",
                        del_pitch, f_del_pitch, mov_scrn_y, pos_y, screenPos.y, propScroll_factor_y));
            }
            else if (RVmode == 2) {
                mDelegate.navigatorPlaceScreen(pos_x, pos_y);
                if (debugPropScroll) Log.d(TAG, String.format("PropS PDFxy: del_pitch=%.3f del_roll=%.3f, pos_x=%d, pos_y=%d, screenPosX=%d screenPosY=%d,  factor=%.2f",
                        del_pitch, del_roll, pos_x, pos_y, screenPos.x, screenPos.y, propScroll_factor_y));
            }
            // The clamped target position is stored in the movement slot, and the last reported
            // screen position is stored alongside it.
            RVBallistics.getInstance().putMovScrn(pos_x, pos_y );
            RVBallistics.getInstance().putScrnPos(screenPos.x, screenPos.y );
        }
    }

    /**
     * Moves the roll base to the ring average, but not past limit_base_roll, the base at which
     * del_roll would equal 1.1 times the delta at the first bounce. Example: in mirror style with
     * edge delta 0.3, the base is capped so del_roll stays at least 0.33 and the view remains
     * pinned at the bound.
     */
    private void updatePropRollBase() {
        float limit_base_roll, last_del_roll, last_base_roll;
        last_base_roll = base_roll;
        float new_base_roll = (averageBase_roll[0] + averageBase_roll[4] + averageBase_roll[8] + averageBase_roll[12])/4.f;
        if (is_mirror_style) {
            limit_base_roll = base_roll + (del_roll - K_pscroll_edge_pad * prop_edge_roll);
            if (prop_edge_roll > 0) {
                if (new_base_roll > limit_base_roll) base_roll = limit_base_roll;
                else base_roll = new_base_roll;
            }
            else {
                if (new_base_roll < limit_base_roll) base_roll = limit_base_roll;
                else base_roll = new_base_roll;
            }
            last_del_roll = roll - base_roll;
        }
        else {
            limit_base_roll = base_roll - (del_roll - K_pscroll_edge_pad * prop_edge_roll);
            if (prop_edge_roll > 0) {
                if (new_base_roll < limit_base_roll) base_roll = limit_base_roll;
                else base_roll = new_base_roll;
            }
            else {
                if (new_base_roll > limit_base_roll) base_roll = limit_base_roll;
                else base_roll = new_base_roll;
            }
            last_del_roll = base_roll - roll;
        }
        // With the gyro, the rotation is reset and both bases are rebuilt from the deltas just
        // before the reset, with signs matching the style.
        if (usingGyro) {
            float last_del_pitch = del_pitch;
            resetGyro(2);
            if (is_mirror_style) {
                base_roll = -last_del_roll;
                base_pitch = -last_del_pitch;
            } else {
                base_roll = last_del_roll;
                base_pitch = last_del_pitch;
            }
        }
        mCurMode += MODE_BASEUPDATE;
        if (debugBaseline) Log.d(TAG, String.format(">>>PrScrol UpdbaseRoll=%.2f, old=%.2f, del_roll=%.2f, limt_base=%.2f, edge= %.3f",
                base_roll, last_base_roll, del_roll, limit_base_roll, prop_edge_roll));
    }

    /**
     * Same limit rule as updatePropRollBase, applied to pitch: the base may not move past the
     * point where del_pitch equals 1.1 times the delta at the first bounce.
     */
    private void updatePropPitchBase() {
        float limit_base_pitch, last_base_pitch, last_del_pitch;
        last_base_pitch = base_pitch;
        float new_base_pitch = (averageBase_pitch[0] + averageBase_pitch[4] + averageBase_pitch[8] + averageBase_pitch[12])/4.f;
        if (is_mirror_style) {
            limit_base_pitch = base_pitch + (del_pitch - K_pscroll_edge_pad * prop_edge_pitch);
            if (prop_edge_pitch > 0) {
                if (new_base_pitch > limit_base_pitch) base_pitch = limit_base_pitch;
                else base_pitch = new_base_pitch;
            }
            else {
                if (new_base_pitch < limit_base_pitch)     base_pitch = limit_base_pitch;
                else base_pitch = new_base_pitch;
            }
            last_del_pitch = pitch - base_pitch;
        }
        else {
            limit_base_pitch = base_pitch - (del_pitch - K_pscroll_edge_pad * prop_edge_pitch);
            if (prop_edge_pitch > 0) {
                if (new_base_pitch < limit_base_pitch) base_pitch = limit_base_pitch;
                else base_pitch = new_base_pitch;
            }
            else {
                if (new_base_pitch > limit_base_pitch) base_pitch = limit_base_pitch;
                else base_pitch = new_base_pitch;
            }
            last_del_pitch = base_pitch - pitch;
        }
        if (usingGyro) {
            float last_del_roll = del_roll;
            resetGyro(2);
            if (is_mirror_style) {
                base_roll = -last_del_roll;
                base_pitch = -last_del_pitch;
            } else {
                base_roll = last_del_roll;
                base_pitch = last_del_pitch;
            }
        }
        mCurMode += MODE_BASEUPDATE;
        if (debugBaseline) Log.d(TAG, String.format("^^PrScrol UpdbasePitch=%.2f, old=%.2f, del_pitch=%.2f, limt_base=%.2f, edge= %.3f",
                base_pitch, last_base_pitch, del_pitch, limit_base_pitch, prop_edge_pitch));
    }

    // We capture Accelerometer and linear acceleration sensor events as they arrive
    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // Processing the called sensor
        if (linaccShake && event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            // Each event goes to at most one branch, tested in order. Linear acceleration is used
            // only for shakes when selected. Accelerometer events are taken unless both linear
            // acceleration and gyro are in use, or whenever drift reduction is on. The gyro and
            // the rotation vector are taken only when their flags are set.
            updateLinacc(event.timestamp, event.values[0], event.values[1], event.values[2]);
        }
        else if ((!linaccShake || !usingGyro || is_drift_reduction)
                && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            updateAcc(event.timestamp, event.values[0], event.values[1], event.values[2]);
        }
        else if (usingGyro && event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            updateGyro(event.timestamp, event.values[0], event.values[1], event.values[2]);
        }
        else if (usingRotation && event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            updateRotation(event.timestamp, event.values[0], event.values[1], event.values[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // must be implemented to implement the interface SensorEventListener
    }

    /**
     * The accelerometer is registered unless both linear-acceleration shakes and the gyro are in
     * use. The other two are registered only when selected and present. Shake detection is
     * switched on together with the sensors.
     */
    private void startSensorUpdates() {
        if(!linaccShake || !usingGyro) {
            mSensorManager.registerListener(this, mAccSensor, mAccDelay);
            if (debugSensors) Log.d(TAG, "=== Resigtering Acc");
        }
        if (linaccShake && RVGlobals.getInstance().getHasLinacc()){
            mSensorManager.registerListener(this, mLinaccSensor, mLinaccDelay);
            if (debugSensors) Log.d(TAG, "=== Resigtering LinAcc");
        }
        if (usingGyro && RVGlobals.getInstance().getHasGyro()){
            mSensorManager.registerListener(this, mGyroSensor, mGyroDelay);
            if (debugSensors) Log.d(TAG, "=== Resigtering Gyro");
        }
        mShakeDetector.enableShakeDetection();
    }

    /**
     * Mirrors startSensorUpdates so the same set of listeners is removed.
     */
    private void stopSensorUpdates() {
        if (!linaccShake || !usingGyro) {
        mSensorManager.unregisterListener(this, mAccSensor);
        if (debugSensors) Log.d(TAG, "<<< Unresigtering Acc");}
        if (linaccShake && RVGlobals.getInstance().getHasLinacc()){
            mSensorManager.unregisterListener(this, mLinaccSensor);
            if (debugSensors) Log.d(TAG, "<<< Unresigtering LinAcc");
        }
        if (usingGyro && RVGlobals.getInstance().getHasGyro()){
            mSensorManager.unregisterListener(this, mGyroSensor);
            if (debugSensors) Log.d(TAG, "<<< Unresigtering Gyro");
        }
        mShakeDetector.disableShakeDetection();
    }

    /**
     * Throttled to 20 Hz. Feeds the shake detector unless linear acceleration does that. While
     * navigating, it computes an accelerometer rotation either to drive navigation (without a
     * gyro, where the accelerometer clock runs performRVNav) or to compare against the gyro for
     * drift.
     */
    private void updateAcc(long timestamp, float x, float y, float z) {

        if (timestamp - lastAccUpdate > acc_period_ns) {
            lastAccUpdate = timestamp;
            //convert timestamp from nanoseconds to seconds
            cur_acc_time = (double) timestamp /1E9;
            if (!linaccShake) {
                mShakeDetector.accProcessing(cur_acc_time, x, y, z);
            }
            if ((!usingGyro || is_drift_reduction) && rvStatus >0 && rvStatus <  4) {
                mRVNavAcc.computeAccRotation(nav_time, x,y,z);
                if (!usingGyro) {
                    cur_motion_time = cur_acc_time;
                    performRVNav();
                }
            }
        }
    }

    /**
     * Provides g-value rotation on x and y axis
     * @param g_roll
     * @param g_pitch
     */
    @Override
    public void accRotations(float g_roll, float g_pitch) {
        //set roll and pitch values according to current display orientation
        float acc_roll,acc_pitch;
        // Maps device axes to screen axes for the current rotation; at 90° roll becomes −g_pitch
        // and pitch becomes g_roll.
        if (mDisplayRotation == 270) {
            acc_roll = g_pitch;
            acc_pitch = -g_roll;
        } else if (mDisplayRotation == 90) {
            acc_roll = -g_pitch;
            acc_pitch = g_roll;
        } else if (mDisplayRotation == 180) {
            acc_roll = g_roll;
            acc_pitch = g_pitch;
        } else {
            acc_roll = -g_roll;
            acc_pitch = -g_pitch;
        }
        // Without a gyro these are the navigation angles. With a gyro they serve only as the drift
        // reference against the low-pass gyro angles, minus the offset captured in
        // initGyroToAccFrame.
        if (!usingGyro) {
            roll = acc_roll;
            pitch = acc_pitch;
        }
        else {
            mLPAccRoll = acc_roll;
            mLPAccPitch = acc_pitch;
            roll_drift = lp_gyro_roll - mLPAccRoll - mInitGyroAccRoll;
            pitch_drift = lp_gyro_pitch - mLPAccPitch - mInitGyroAccPitch;
            if (sensor_ticks % 4 == 0) {
                if (debugDriftCorrection) {
                    float total_drift = (float) Math.sqrt(roll_drift * roll_drift + pitch_drift * pitch_drift);
                    Log.d(TAG, String.format("R_a/g:%.3f/ %.3f|P_a/g:%.3f/ %.3f|ticks=%d %.2fs|dSt=%d",
                        mLPAccRoll, lp_gyro_roll, mLPAccPitch, lp_gyro_pitch, sensor_ticks, nav_time, mDriftState));
                    if (mDriftState == 3) Log.d(TAG, String.format("  b_R=%.3f b_P=%.3f ||tDrift=%.3f||Drift R=%.3f P=%.3f",
                        base_roll, base_pitch, total_drift, roll_drift, pitch_drift));
                }
            }
        }
    }

    private void updateLinacc(long timestamp, float x, float y, float z) {
        // Throttled to the same 20 Hz as the accelerometer, and used only for shake detection.
        if (timestamp - lastLinaccUpdate > acc_period_ns) {
            lastLinaccUpdate = timestamp;
            //convert timestamp from nanoseconds to seconds
            cur_lacc_time = (double) timestamp / 1E9;
            mShakeDetector.linaccProcessing(cur_lacc_time, x, y, z);
        }
    }

    /**
     * Identifier 5 (session start and stop) arms the drift summary. Identifiers 1 to 3 restart the
     * drift phases with a 0.2 s delay when an accelerometer navigator exists. A reset while
     * measuring, with the summary armed, computes total drift and drift per second of nav_time,
     * which is only logged.
     */
    private void resetGyro(int identifier) {

        if (usingGyro && mRVNavGyro != null) {
            mRVNavGyro.resetGyroRotation(identifier);
            if (debugDriftCorrection)
                Log.d(TAG, String.format("#####   Reseting gyro with id=%d   #####", identifier));
        }
        if (mDriftState == 3 && mCheckDrift) {
            mCheckDrift = false;
            float total_drift = (float) Math.sqrt(roll_drift*roll_drift + pitch_drift*pitch_drift);
            float drift_rate = total_drift / (float) nav_time;
            if (debugDriftCorrection) Log.d(TAG, String.format("**** Drift results: total=%.3f rate=%.4f time=%.2f ***********",
                    total_drift, drift_rate, nav_time));
        }
        if (identifier == 5) mCheckDrift = true;
        if (identifier > 0 && identifier < 4 && mRVNavAcc != null) {
            mDriftState = 1;
            mDriftStateTime = nav_time + k_drift_reset_delay;
        }
    }

    /**
     * Restarts the drift filters from the current angles so old values do not bias the comparison.
     */
    private void resetDriftFilters() {
        if (mRVNavAcc != null) mRVNavAcc.resetDriftFilter();
        lp_gyro_roll = roll;
        lp_gyro_pitch = pitch;
    }

    /**
     * Captures the current gyro-to-accelerometer offset, so later drift values measure only the
     * change since this point.
     */
    private void initGyroToAccFrame() {
        //init gyro Gyro to currennt seisored ACC values
        mInitGyroAccRoll = lp_gyro_roll - mLPAccRoll;
        mInitGyroAccPitch = lp_gyro_pitch - mLPAccPitch;
    }

    /**
     * Advances one phase per expiry: after the reset delay the filters are restarted, and 0.2 s
     * later the offset is captured and measurement begins. Does nothing without an accelerometer
     * navigator, with drift reduction off, or in phase 0.
     */
    private void driftCorrector() {
        if (!(mRVNavAcc != null && mDriftState != 0 && is_drift_reduction)) return;
        if (mDriftState == 1 && nav_time > mDriftStateTime) {
            mDriftStateTime = nav_time + k_drift_filter_stable_time;
            mDriftState = 2;
            resetDriftFilters();
        }
        else if (mDriftState == 2 && nav_time > mDriftStateTime) {
            mDriftStateTime = nav_time + k_drift_correction_delay;
            initGyroToAccFrame();
            mDriftState = 3;
        }
        else if (mDriftState == 3) {

        }
    }

    private void updateGyro(long timestamp, float x, float y, float z) {

            // Events are ignored unless navigating. Every 10th raw event measures the gyro rate
            // until rate testing ends.
            if (!isRvNavOn()) return;
            //get the instantaneous value of gyro by incrementing before we use it
            ticks++;
            //record current value of ticks and timestamp
            if (ticks % K_ticks_for_rate == 0) {
                //compute gyro frequency by looking up last timestamp
                if (!mGyroRateTest) computeGyroRate(timestamp);
                if (debugSensors) Log.d(TAG, String.format("x=%.3f y=%.3f z=%.3f", x, y, z));
            }

        // Only events past the throttle window reach RVNavGyro, and only a true result from
        // computeGyroRotation starts a navigation tick.
        if (timestamp - lastGyroUpdate > gyro_period_ns) {
            lastGyroUpdate = timestamp;
            if (mRVNavGyro.computeGyroRotation(timestamp, x, y, z)) {
                //convert from nanoseconds to floating point seconds
                cur_motion_time = (double) timestamp / 1E9;

                performRVNav();
            }
        }
    }

    /*
    * Packaging of RVNav variables processing
     */
    private void performRVNav() {
        // Runs once per accepted sample. For the first baseline_res_length ticks it only snaps
        // base and filters to the current pose with zero deltas. Later ticks derive deltas, filter
        // them and, after the first tick starts the motion clock, run the crossing gate,
        // inactivity, baseline and scrolling steps. Every call, warm-up included, bumps
        // sensor_ticks and writes to RVBallistics.
        mCurMode = 0;

        if (sensor_ticks < RVConstants.baseline_res_length) {
            mCurMode = MODE_INITIAL_WAIT;
            base_roll = roll;
            base_pitch = pitch;
            f_roll = roll;
            f_pitch = pitch;
            motionActive = false;
            del_roll = 0.f; del_pitch = 0.f;
            if (debugRotationSensor) Log.d(TAG, String.format("Rotation sensor roll=%.3f  pitch=%.3f",roll ,pitch));
        }
        else {
            driftCorrector();
            // After a baseline reset, the base and filters re-snap to the pose for the same
            // warm-up length, so the averages do not carry the old pose.
            if ((sensor_ticks - last_baseline_reset) < RVConstants.baseline_res_length) {
                base_roll = roll;
                base_pitch = pitch;
                f_roll = roll;
                f_pitch = pitch;
            }
            f_roll = roll * kRSFilterFactor + f_roll * (1.0f - kRSFilterFactor);
            f_pitch = pitch * kRSFilterFactor + f_pitch * (1.0f -kRSFilterFactor);
            // Mirror style uses pose minus base and the other style base minus pose, so the sign
            // of every later movement flips with the style.
            if (is_mirror_style) {
                del_roll = roll - base_roll;
                del_pitch= pitch - base_pitch;
            }
            else {
                del_roll = base_roll - roll;
                del_pitch= base_pitch - pitch;
            }
            // With propScrollFilter 0.52, each smoothed delta is 52% new reading and 48% previous
            // value.
            f_del_roll = del_roll * propScrollFilter + f_del_roll * (1.0f - propScrollFilter);
            f_del_pitch = del_pitch * propScrollFilter + f_del_pitch * (1.0f -propScrollFilter);

            //low-pass filtered values of gyro for drift detection and correction
            lp_gyro_roll = (float) (roll * RVConstants.K_drift_lp_factor + lp_gyro_roll * (1.0 - RVConstants.K_drift_lp_factor));
            lp_gyro_pitch = (float) (pitch * RVConstants.K_drift_lp_factor + lp_gyro_pitch * (1.0 - RVConstants.K_drift_lp_factor));

            //compute the true motion time by subtracting the cur_motion_time from time at start
            if (!motionActive) {
                // The first active tick only records the start time, so nav_time starts near zero
                // on the next tick.
                start_motion_time = cur_motion_time;
                mCurMode = MODE_MOTION_INACTIVE;
                motionActive = true;
            } else {
                nav_time = (float) (cur_motion_time - start_motion_time);

                RVBallistics.getInstance().putNavTime(nav_time);
                // Tick 8 starts the drift phases once per session when an accelerometer navigator
                // exists.
                if (mRVNavAcc != null && sensor_ticks == 8) {
                    mDriftState = 1;
                    mDriftStateTime = nav_time + k_drift_reset_delay;
                }

                if (debugCurrentRotations && (sensor_ticks % 10) == 0) Log.d(TAG, String.format("Rotations dRoll=%.3f  dPitch=%.3f",
                        del_roll, del_pitch));
                // While a crossing is pausing navigation, none of the steps below run and the view
                // is not moved.
                if (!crossingTimeout()) {
                    monitorInactivity();
                    updateBase();
                    if (rvStatus == 3) prop_scroll();
                    else {
                        updateThrowArrow();
                        // Constrain the measured rotations based on rotation thresholds
                        limitRotationsByThreshold();
                        graphBasedNav();
                    }
                }
            }
        }
        sensor_ticks++;
        RVBallistics.getInstance().putDelRotation(del_roll, del_pitch);
        RVBallistics.getInstance().putCurMode(mCurMode);
        RVBallistics.getInstance().incBalPtr();
    }

    /**
     * Same axis mapping as accRotations; these become the navigation angles directly.
     */
    @Override
    public void gyroRotations(float g_roll, float g_pitch) {
        //set roll and pitch values according to current display orientation
        if (mDisplayRotation == 270) {
            roll = g_pitch;
            pitch = -g_roll;
        } else if (mDisplayRotation == 90) {
            roll = -g_pitch;
            pitch = g_roll;
        } else if (mDisplayRotation == 180) {
            roll = g_roll;
            pitch = g_pitch;
        } else {
            roll = -g_roll;
            pitch = -g_pitch;
        }
    }

    private void computeGyroRate(long timestamp) {
        /* Measures the actual gyro rate over K_ticks_for_rate ticks and steps the sensor delay
        * down while the measured rate stays below the requested gyro frequency.
        * */
        if (lastMeasureTime == 0 || lastMeasureTime > timestamp ) {lastMeasureTime = timestamp; return; }
        // Spans ten events: 10 events over 0.5 s gives an interval of 0.05 s and a rate of 20 Hz.
        // The first call, or a timestamp earlier than the stored one, only records the time.
        double interval = (timestamp - lastMeasureTime)/ (1.0E9 * K_ticks_for_rate);
        lastMeasureTime = timestamp;
        if (interval > 0) mGyroRate = (float) (1.0 / interval);

        if (mGyroRate != 0) {
            if (debugGyroFreq) Log.d(TAG, String.format("___COMPUTING Actual Gyro Freq = %.1f | gyroDelay=%d", mGyroRate, mGyroDelay));
            // Meeting the target ends testing. Falling short steps the delay index one level
            // faster and re-registers the gyro, stopping at GAME, so from NORMAL it goes to UI and
            // then GAME and never reaches FASTEST.
            if (mGyroRate > gyro_frequency) {
                mGyroRateTest = true;
            }
            if (mGyroDelay > GAME && mGyroRate < gyro_frequency) {
                mGyroDelay--;
                if (mGyroDelay == GAME) mGyroRateTest = true;
                updateSensorDel(mGyroDelay, true, mGyroSensor);
                if (debugGyroFreq) Log.d(TAG, String.format("  UPDATING Gyro Rate to %d", mGyroDelay));
            }
        }
    }

    private void updateRotation(long timestamp, float x, float y, float z) {
        if (!isRvNavOn()) return;
        //lastGyroUpdate is shared with the rotation vector sensor
        if (timestamp - lastGyroUpdate > gyro_period_ns) {
            // Shares the throttle timestamp with the gyro path. The rate is measured on
            // sensor_ticks multiples rather than raw events and is not stopped by the rate test
            // flag.
            lastGyroUpdate = timestamp;
            if (sensor_ticks % K_ticks_for_rate == 0) {
            //compute gyro frequency by looking up last timestamp
                computeGyroRate(timestamp);
                if (debugSensors) Log.d(TAG, String.format("x=%.3f y=%.3f z=%.3f", x, y, z));
            }
            if (mRVNavGyro.computeGyroRotation(timestamp, x, y, z)) {
                //convert timestamp from nanoseconds to seconds
                cur_motion_time = (double) timestamp / 1E9;
                // Here ticks counts only rotation samples that produced a navigation tick.
                ticks++;
                if (debugTime && (ticks % 10) == 0)
                    Log.d(TAG, String.format("Cur_motion_time=%.8f stamp=%d", cur_motion_time, timestamp));
                performRVNav();
            }
        }
    }

    /*
    Support methods
     */
    /**
     * Unregister sensors
     */
    private void unregisterSensors() {
        // Each sensor is unregistered only when present and obtained, so a pause before setup, or
        // on missing hardware, does nothing.
        if (mSensorManager != null) {
            if (hasAcc && mAccSensor != null) {
                mSensorManager.unregisterListener(this, mAccSensor);
            }
            if (RVGlobals.getInstance().getHasGyro() && mGyroSensor != null) {
                mSensorManager.unregisterListener(this, mGyroSensor);
            }
            if (RVGlobals.getInstance().getHasLinacc() && mLinaccSensor != null) {
                mSensorManager.unregisterListener(this, mLinaccSensor);
            }
        }
    }

    protected void updateSensorDel(int delay, boolean hasSensor, Sensor sensor) {
        // Re-registration always unregisters first, so the delay change replaces the old listener
        // rather than adding a second one.
        if (hasSensor) {
            mSensorManager.unregisterListener(this, sensor);
            // Index mapping matches the FASTEST/GAME/UI/NORMAL constants, 0..3. Any other value
            // leaves the sensor unregistered after the call above. mAccDelay holds
            // SENSOR_DELAY_GAME, whose value 1 falls on case GAME.
            switch (delay) {
                case FASTEST:
                    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
                    break;
                case GAME:
                    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
                    break;
                case UI:
                    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
                    break;
                case NORMAL:
                    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                    break;
            }
        }
    }

    private void selectSensors() {
        // The gyro is used only when present and not turned off by bit value 2; when present but
        // not selected, it is fetched and its listener removed.
        if (!RVGlobals.getInstance().getHasGyro() || (mSensorSelection & 2) != 0) {
            usingGyro = false;
            if (RVGlobals.getInstance().getHasGyro()) {
                mGyroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                mSensorManager.unregisterListener(this, mGyroSensor);
            }
        } else usingGyro = true;

        // Linear acceleration serves shakes only when present and not turned off by bit value 1.
        if (!RVGlobals.getInstance().getHasLinacc() || (mSensorSelection & 1) != 0) {
            linaccShake = false;
        } else linaccShake = true;

    }

    private void adjustSensorSelection() {
                //set sensors based on user selection
        if ((mSensorSelection & 2) == 0) {
            // Sets the off bits for hardware that RVGlobals reports missing, so selectSensors
            // falls back to the accelerometer.
            if (!RVGlobals.getInstance().getHasGyro()) mSensorSelection |= 2;
        }
        if ((mSensorSelection & 1) == 0) {
            if (!RVGlobals.getInstance().getHasLinacc()) mSensorSelection |= 1;
        }
    }

    private void setupSensors() {
        // Order matters: the manager must exist before isSensorPresent, and the presence flags
        // must be stored in RVGlobals before selectSensors reads them.
        mShakeDetector.setAccFreq(accelerometer_frequency);
        mSensorManager = (SensorManager) mActivity.getApplicationContext().getSystemService(
                Context.SENSOR_SERVICE);
        {
            // The accelerometer is registered here at game delay whether or not it is later used
            // for navigation.
            hasAcc = isSensorPresent(Sensor.TYPE_ACCELEROMETER);
            if (hasAcc) {
                if (debugSensors) Log.d(TAG, "Has Accelerometer");
                mAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                updateSensorDel(mAccDelay, hasAcc, mAccSensor);
            }
        }

        RVGlobals.getInstance().setHasGyro(isSensorPresent(Sensor.TYPE_GYROSCOPE));
        RVGlobals.getInstance().setHasLinacc(isSensorPresent(Sensor.TYPE_LINEAR_ACCELERATION));
        //Select gyro use according to the sensor selection
        selectSensors();
        // A gyro session also creates an accelerometer navigator in mode 1 only when drift
        // reduction is on. Otherwise mRVNavAcc stays null, which resetGyro and driftCorrector test
        // for.
        if (usingGyro) {
            if (debugSensors) Log.d(TAG, "Gyroscope is activated");
            mGyroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            updateSensorDel(mGyroDelay, true, mGyroSensor);
            mRVNavGyro = new RVNavGyro(this);
            if (is_drift_reduction) {
                mRVNavAcc = new RVNavAcc(this);
                mRVNavAcc.setSensorMode(1);
            }
        }
        else {
            // Without the gyro, the accelerometer navigator in mode 0 supplies the navigation
            // angles.
            mRVNavAcc = new RVNavAcc(this);
            mRVNavAcc.setSensorMode(0);
        }

        //Checking for Rotation Sensor
        boolean foundRotation = isSensorPresent(Sensor.TYPE_ROTATION_VECTOR);
        // Rotation-vector presence is only recorded in RVGlobals; it does not change the selection
        // here.
        if (foundRotation) Log.d(TAG, "Has Rotation Sensor");
        RVGlobals.getInstance().setHasRotation(foundRotation);
        //Linear Accelerometer, probed above before selectSensors
        if (RVGlobals.getInstance().getHasLinacc()) {
            // Linear acceleration is registered whenever present, even when shakes use the
            // accelerometer.
            if (debugSensors) Log.d(TAG, "Has Linear Acceleration Sensor");
            mLinaccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            updateSensorDel(mLinaccDelay, true, mLinaccSensor);
        }
    }

    /**
     * A sensor counts as present if the manager lists at least one of that type.
     */
    protected boolean isSensorPresent(int sensorCode) {
        List<Sensor> sensor_list = mSensorManager.getSensorList(sensorCode);
        if (sensor_list.size() > 0) return true;
        else return false;
    }



    /**
     * Saves the gyro delay index that computeGyroRate may have lowered, so the next resume starts
     * from it; commit writes synchronously.
     */
    private void storeUIState() {
        /*Stores the current gyro sensor delay */
        Context context = mActivity.getApplicationContext();
        SharedPreferences uiSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor uiEditor = uiSharedPref.edit();
        uiEditor.putInt("GYRO_DELAY", mGyroDelay);
        uiEditor.commit();
    }

    private void updateFromPreferences() {
        // Fetching the scrolling style
        Context context = mActivity.getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The style is stored as a string; a value that is not an integer makes Integer.parseInt
        // throw NumberFormatException.
        int rotoview_style = Integer.parseInt(sharedPref.getString("ROTOVIEW_SCROLLING_STYLE", "0"));
        if (rotoview_style == 0) is_mirror_style = true;
        else is_mirror_style = false;
        is_start_by_shake = sharedPref.getBoolean("START_BY_SHAKE", true);
        is_stop_by_shake = sharedPref.getBoolean("STOP_BY_SHAKE", true);
        is_page_crosser = sharedPref.getBoolean("PAGE_CROSSING_GESTURE", true);
        mShakeDetector.setShakeFlags(is_start_by_shake, is_stop_by_shake);
        //Fetching the shake sensitivity
        shake_sensitivity = sharedPref.getFloat("SHAKE_SENSITIVITY", (float) 0.5);
        mShakeDetector.setShakeSensitivity(shake_sensitivity);
        //Fetching inactivity exit
        is_inactivity_exit = sharedPref.getBoolean("INACTIVITY_EXIT", false);
        inactivity_time = sharedPref.getFloat("INACTIVITY_TIME", (float) 1.5);
        // The new rate updates the throttle window at once, while rv_update_ticks and
        // idleDistancePerTick change only at the next initNavSession.
        gyro_frequency = sharedPref.getInt("GYROSCOPE_RATE", 30);
        gyro_period_ns = (long)(1000000000.f / (gyro_frequency+5.f));
        //RESET rotation threshold
        rotational_threshold = sharedPref.getFloat("ROTATION_THRESHOLD", (float) 1.5);
        max_prop_angle = sharedPref.getInt("PROP_ROTATION_RANGE", 25);
        max_prop_ratio_w = sharedPref.getFloat("PROP_SCROLL_RATIO", (float) 2.5);
        // The height ratio limit is tied to the width limit at 80%, so 2.5 gives 2.0.
        max_prop_ratio_h = max_prop_ratio_w * 0.8f;
        mSensorSelection = sharedPref.getInt("SENSOR_SELECTION", 0);

        //fall back from sensors that are not present on this device
        adjustSensorSelection();
        is_drift_reduction = sharedPref.getBoolean("GYRO_DRIFT_REDUCTION", true);
        // With no stored value the gyro starts at NORMAL, the slowest index, and computeGyroRate
        // steps it faster.
        mGyroDelay = sharedPref.getInt("GYRO_DELAY", NORMAL);
    }

    /*
    Activity lifecycle
     */
    public void doPause() {
        // Unregistering on pause stops sensor callbacks while in the background; the learned gyro
        // delay is saved at the same time.
        Log.d(TAG, "RVNavigator paused");
        unregisterSensors();
        storeUIState();
    }

    /**
     * Preferences must be read first, because setupSensors uses the sensor selection, drift
     * setting and gyro delay they load.
     */
    public void doResume() {
        Log.d(TAG, "RVNavigator resume");
        updateFromPreferences();
        setupSensors();
    }

    /**
     * Only unregisters listeners; no state is saved on destroy.
     */
    public void doDestroy() {
        Log.d(TAG, "RVNavigator destroy");
        unregisterSensors();
    }

}
