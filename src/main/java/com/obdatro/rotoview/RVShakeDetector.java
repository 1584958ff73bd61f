package com.obdatro.rotoview;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

/**
 * Detects a z-axis shake: a crossing, then the opposite sign, then a return, which is states 0 to
 * 3. It also times touch holds. Shake intervals are in WallclockTime units.
 */
public class RVShakeDetector {
    private static final String TAG = "RVShakeDetector";

    /**
     * This is the ring size of the ballistics log. Slots 0 to 2 are seeds.
     */
    static final int K_bal_length = 40;
    private static final float kFilteringFactor = 0.03f;

    private static final int k_touch_roll_period = 500;    //in msecs:  time from down-event to start of touch-induced roll
    private static final int k_continuous_period = 1200;   //length of time from downEvent when continuous-roll is assumed
    private static final int k_allowed_scroll = 22;

    //debugging controls
    private static boolean debugStates = false;
    private static boolean debugBallistics = false;
    private static boolean debugTouchHold = false;
    private static boolean debugAccShaker = false;
    private static boolean debugLinaccShaker = false;

    //Shake definition and sensitivity-dependent parameter
    private static float K_debounce_neg_peak = 0.35f;     //reference debounce time to allow slow return to start z position
    /**
     * This is static, so setAccFreq changes it for every instance.
     */
    private static float accelerometer_frequency = 20.0f; // Hz
    private static float K_inter_th_interval = 0.25f;     //timeout for two threshold-crossings
    private static float K_inter_th_interval_slow = 0.3f;
    private static float K_inter_th_interval_fast = 0.2f;
    private static float K_inter_shake_interval = 0.8f;   //Minimum time between two complete shakes
    private static float K_amp_threshold = 0.45f;         //normal threshold for z-axis lin-acceleration
    private static float K_tablet_factor = 1.5f;          //multiply threshold amplitudes for tablet application

    private static final float K_tolerance_xy_ratio = 0.6f;
    private float mLinaccMax = 3.5f;
    private float mAccMax = 4.0f;

    //other data to help shake computation
    private float shake_sensitivity;
    private float base_amp_threshold;
    private float amp_threshold1;
    private float amp_threshold2;
    private float amp_threshold3;
    private float interTHinterval;
    private float[] bal_z = new float[K_bal_length];
    private float[] bal_x = new float[K_bal_length];
    private float[] bal_y = new float[K_bal_length];
    private float[] bal_t = new float[K_bal_length];
    private float[] bal_amp = new float[K_bal_length];
    private int[] bal_state = new int[K_bal_length];
    private float last_x, last_y, last_z, last_x2, last_y2, last_z2;
    private float max_acc_x, min_acc_x, max_acc_y, min_acc_y, max_acc_z, min_acc_z;
    private float ptop_x, ptop_y, ptop_z;
    private int shake_state;
    private boolean firstPeakPos;  //used to indicate if first peak was positive, or negative
    private double last_peak_time;
    private double start_shake_time;
    private double cur_acc_time, last_acc_time;
    private double debounce_time;
    private float cur_amp_threshold;
    private float filtAccX, filtAccY, filtAccZ;
    private int mDisplayRotation;
    private float diff_x, diff_y, diff_z;

    private boolean checkTouchHold = false;
    private boolean testContinuous = false;
    private long mTouchHoldStart = 0;
    private int mScrollMoveX, mScrollMoveY;

   private float accRollRotation = 0.0f;

    private boolean is_start_by_shake;
    private boolean is_stop_by_shake;

    private boolean mIsTablet = false;

    private int ticks = 0;

    private Listener mListener;

    public interface Listener {
        void onShakeDetected();

        void onTouchHoldDetected();

        void onEndShakeStart();

        void setContinuousTouch();
    }

    int l_bal_ptr = 0;
    private boolean canDoRV = false;

    private int rvStatus = 0;

    public void setTablet() {
        mIsTablet = true;
        if (debugStates) Log.d(TAG, "Tablet is detected");
    }

    public void setShakeFlags(final boolean start, final boolean end) {
        is_start_by_shake = start;
        is_stop_by_shake = end;
        if (debugStates) Log.d(TAG, String.format("Start_by_shek=%s  Stop_by_shake=%s", is_start_by_shake, is_stop_by_shake));
    }

    //This is main factor that controls timing pulses
    //from this, we compute various parameters:
    //   * time-interval between trigger events
    //   * acceleration min-max limit
    //   * base amplitude threshold for acceleration, positive or negative
    public void setShakeSensitivity(final float sens) {
        shake_sensitivity = sens;
        // Example: sensitivity 5 gives 16 - 10 = 6.0 and mAccMax 4.8. Sensitivity 0 gives 16.0 and
        // 12.8.
        mLinaccMax = 16.0f - 2.0f * shake_sensitivity;  //range: 16.0 (s=0) to 6.0 (s=5)
        mAccMax = 0.8f * mLinaccMax;
        base_amp_threshold = K_amp_threshold;

        // The bands are: above 3.9, below 1.5, or in between. Values from 3.9 to 4 fall in the
        // middle band.
        if (shake_sensitivity > 3.9f) {  //ss =4 means sensitive, so open up threshold window
            base_amp_threshold = K_amp_threshold * 0.8f;  //more sensitive, less amplitude
            interTHinterval = K_inter_th_interval_slow;  //more sensitive, more time
        } else if (shake_sensitivity < 1.5f) {  //ss==0    means less sensitive, reduce threshold window
            interTHinterval = K_inter_th_interval_fast;
            base_amp_threshold = K_amp_threshold * 1.5f;  //less sensitive, more amplitude
        } else {  //ss between 1.5 and 3.9 means mid-range
            base_amp_threshold = K_amp_threshold;
            interTHinterval = K_inter_th_interval;
        }

        if (debugStates) {
            Log.d(TAG, String.format("Sensitivity=%.2f mLinMax= %.2f mAccMax=%.2f ThInter=%.2f",
                    shake_sensitivity, mLinaccMax, mAccMax, interTHinterval));

            final String devModel = Build.MODEL;
            final String devMfr = Build.MANUFACTURER;
            Log.d(TAG, String.format("model=%s mfr=%s", devModel, devMfr));
        }

        // The tablet factor multiplies the band's threshold. For example, mid-range gives 0.45 *
        // 1.5 = 0.675. It only applies if setTablet was called before this method. Repeated calls
        // do not compound, because base_amp_threshold is reassigned each time.
        if (mIsTablet)
            base_amp_threshold *= K_tablet_factor;
    }

    public void setListener(final Listener listener) {
        mListener = listener;
    }

    public void setRvStatus(final int status) {
        this.rvStatus = status;
    }

    public void setAccFreq(final float freq) {
        accelerometer_frequency = freq;
    }

    public void enableShakeDetection() {
        // Clearing debounce_time lets detection begin on the next sample.
        debounce_time = 0;
        canDoRV = true;

        if (debugStates) {
            Log.d(TAG, String.format("startACC:ShakeSens=%.3f || ampTh=%.3f ", shake_sensitivity, base_amp_threshold));
        }
    }

    public void disableShakeDetection() {
        canDoRV = false;
        if (debugStates) Log.d(TAG, "Shake Detector Disabled..............");
        debounce_time = 0;
    }

    public void resetShakeState(final boolean resetShrState) {
        //here we set the threshold levels based on shake sensitivity
        amp_threshold1 = base_amp_threshold;  //default
        // With a base of 0.45, the thresholds are 0.135 for the reversal and 0.045 for the return.
        // These stay in effect until the next reset.
        amp_threshold2 = amp_threshold1 * 0.3f;  //reduced amplitude for waggles
        amp_threshold3 = amp_threshold1 * 0.1f;  //reduced amplitude for return from negative trough

        //under certain conditions, reduce the initial acceleration threshold
        if (rvStatus == 0) {
            cur_amp_threshold = amp_threshold1;
        } else {
            // When rvStatus is nonzero, the first threshold is 0.9 or 0.7 of base, which makes a
            // stopping shake easier to trigger.
            if (shake_sensitivity < 2.1f) {  //bigger for less sensitive settings
                cur_amp_threshold = amp_threshold1 * 0.9f;
            } else {
                cur_amp_threshold = amp_threshold1 * 0.7f;
            }
        }

        //for debugging ballistics....also log this for catching results from timeout.
        if (shake_state != 5 && resetShrState)
            logLaccBal();

        // Setting the pointer to 0 stops ballistics recording until the next initLaccBal.
        shake_state = 0;
        l_bal_ptr = 0;
    }

    public void updateDisplayRotation(final int rot) {
        mDisplayRotation = rot;
    }

    public void linaccProcessing(final double WallclockTime, final float lacc_x, final float lacc_y, final float lacc_z) {
        // Both feeds share cur_acc_time and the detector state.
        cur_acc_time = WallclockTime;

        // If lastAcc == 0, this is the first one.
        if (last_acc_time == 0) {
            // The first sample only sets last_acc_time, which the debug timing uses.
            last_acc_time = cur_acc_time;  //stupid but OK for first condition check on next cycle
        }

        //normalizing by dividing by max-value, most of these values will be small numbers
        // lacc_x, lacc_y and lacc_z are already odd functions about 0.
        diff_x =   lacc_x / mLinaccMax;
        diff_y =   lacc_y / mLinaccMax;
        diff_z =   lacc_z / mLinaccMax;
        ticks++;
        if (debugLinaccShaker && (ticks % 18 == 0)) {
            Log.d(TAG, String.format("Time=%.3f x=%.3f y=%.3f z=%.3f", cur_acc_time, diff_x, diff_y, diff_z));
        }

        // The touch hold is tested before shake monitoring so that a touch roll's debounce_time
        // and checkTouchHold take effect on this same sample.
        testTouchHold();
        monitorLaccShakes();

        if (debugLinaccShaker && (cur_acc_time - last_acc_time > 0.7)) {
            last_acc_time = cur_acc_time;
            Log.d(TAG, String.format("Performing LINACC shaker at %.3f.", cur_acc_time));
        }
    }

    public void monitorLaccShakes() {
        // do nothing while shake detection is disabled
        if (!canDoRV) return;
        // This runs before the debounce check, so samples arriving while debounced are still
        // logged. Nothing is recorded while l_bal_ptr is 0, which is the case until initLaccBal.
        updateLaccBal((float) (cur_acc_time - start_shake_time));

        // Do this check here so that downEvent can clear the shake state from a raise-shake in progress
        if (cur_acc_time < debounce_time || checkTouchHold)  {
            resetShakeState(false);
            return;
        }

        //-----BEGIN:  Shake Detection Algorithm

        // shake or flick along z requires that Y is not deviating too much
        // Similar for X

        // if screen is rotated by 90 or 270 degrees then the x and y need to be swapped.
        float x = Math.abs(diff_x);
        float y = Math.abs(diff_y);
        final float z = Math.abs(diff_z);

        // At 90 or 270 degrees the display's axes are swapped, so X and Y exchange their
        // tolerances.
        if (mDisplayRotation == 90 || mDisplayRotation == 270) {
            x = Math.abs(diff_y);
            y = Math.abs(diff_x);
        }

        if (z > cur_amp_threshold) {            //z amplitude is high enough
            // Off-axis motion must stay small relative to z. Example: z = 0.5 allows x < 0.3 and y
            // < 0.4.
            if (x < K_tolerance_xy_ratio * z
                    && y < 0.8f * z)    //and amplitude of x and y are within tolerance for z
            {

                // This does nothing in state 0, and initLaccBal then resets min and max to zero.
                // Peak-to-peak tracking therefore starts from the next qualifying sample, and
                // every range includes zero.
                updateAccPtoP();      //track peak-to-peak values of each axis

                if (shake_state == 0) {    //first threshold crossing
                    last_peak_time = cur_acc_time;
                    shake_state = 1;
                    start_shake_time = cur_acc_time;
                    captureEndPoint();
                    initLaccBal();
                    // After the first crossing the threshold drops, so the smaller opposite swing
                    // can be caught.
                    cur_amp_threshold = amp_threshold2;  //new amplitude for crossing from trough to peak
                    if (diff_z < 0) {
                        if (debugStates) Log.d(TAG, "-->lacc start peak -");
                        firstPeakPos = false;   //we started with negative peak
                    } else {
                        if (debugStates) Log.d(TAG, "-->lacc start peak +");
                        firstPeakPos = true;    //we started with positive peak
                    }

                } else if (shake_state == 1) { //waiting for slope-reversal and negative crossing, or premature reset
                    if ((firstPeakPos && diff_z < 0) || (!firstPeakPos && diff_z > 0)) //started with pos, seek neg, or vice versa
                    {
                        if (cur_acc_time > last_peak_time + interTHinterval) {
                            resetShakeState(true);   //exceeded time since previous threshold-crossing, reset
                            if (debugStates) Log.d(TAG, "<lac shakeRes 1<--");
                        } else {
                            last_peak_time = cur_acc_time;
                            shake_state = 2;
                            // updateLaccBal has already stored this sample at l_bal_ptr - 1 and
                            // advanced the pointer, so this overwrites that entry's state with the
                            // new one. Here l_bal_ptr is at least 1, because state 1 is only
                            // entered after initLaccBal sets it to 3.
                            bal_state[l_bal_ptr - 1] = 2;
                            cur_amp_threshold = amp_threshold3;
                            if (debugStates) Log.d(TAG, "----->lac slope reversal");
                        }
                    }

                } else if (shake_state == 2) {  //waiting to return across threshold, z>0 or <0
                    if ((firstPeakPos && diff_z > 0) || (!firstPeakPos && diff_z < 0)) //return to the sign of the first peak
                    {
                        if (cur_acc_time > last_peak_time + interTHinterval) {
                            resetShakeState(true);   //exceeded time since previous threshold-crossing, reset
                            if (debugStates) Log.d(TAG, "<lac shakeRes 2<--");
                        } else if (ptop_x > ptop_z) {
                            //has x peak-to-peak value been so high that we are likely to be pendulum swinging?
                            //need to debounce (wait for return to start position) rather than reset
                            debounce_time = cur_acc_time + 2 * K_debounce_neg_peak;
                            resetShakeState(true);
                            if (debugStates)
                                Log.d(TAG, String.format("<lac big X pulse %d<--", shake_state));
                        } else if (ptop_y > ptop_z) {
                            //y peak-to-peak value is higher than z: not a shake, reset
                            resetShakeState(true);
                            if (debugStates)
                                Log.d(TAG, String.format("<lac big Y pulse %d<--", shake_state));
                        } else {
                            if (debugStates) Log.d(TAG, "-------->lac final peak ");
                            shake_state = 3;//this is final trough, complete the shake action
                            bal_state[l_bal_ptr - 1] = 3;
                            reportShake();   //report complete shake to activity level.
                        }

                    }
                }
            }
        }

        // After enters into shake state, then timeout will abort
        // waiting for slope-reversal OR waiting to return across threshold
        if (shake_state == 1 || shake_state == 2) {
            // The timeout is checked even when z stays below threshold, so a stalled half-shake
            // cannot stay in state 1 or 2.
            if (cur_acc_time > last_peak_time + interTHinterval) {
                resetShakeState(true);
                if (debugStates) Log.d(TAG, String.format("<lac shake timeout reset %d<--", shake_state));
            }
        }

        // State 3 has no branch above, so it ignores further crossings. It holds for 0.8 after the
        // final crossing, which prevents one motion from reporting two shakes.
        if (shake_state == 3 && (cur_acc_time > last_peak_time + K_inter_shake_interval)) {
            resetShakeState(true);
            if (debugStates) Log.d(TAG, "<lac InterShakeEnd<===");
        }

        // These two-sample histories seed initLaccBal. They are not updated while detection is
        // disabled or debounced, because of the early returns above.
        last_x2 = last_x;
        last_x = diff_x;
        last_y2 = last_y;
        last_y = diff_y;
        last_z2 = last_z;
        last_z = diff_z;
        //-----END  Shake Detection Algorithm
    }

    // Calculate acceleration delta-gravity value for comparison:
    // the raw acceleration minus its low-pass filtered value, scaled by mAccMax.
    // Also this needs to be decoupled from shake processing enabled, since we want to allow touch
    // hold in cases where it is best done by ACC or gravity motion (keyboard, browser, etc...)
    public void accProcessing(final double WallclockTime, final float acc_x, final float acc_y, final float acc_z) {
        // If last_acc_time == 0, this is the first one.
        cur_acc_time = WallclockTime;

        if (last_acc_time == 0) {
            last_acc_time = cur_acc_time;  //stupid but OK for first condition check on next cycle
        }

        // This is a low-pass filter where each new sample weighs 0.03. The filters start at zero,
        // so early differences include most of gravity.
        filtAccX = kFilteringFactor * acc_x + (1 - kFilteringFactor) * filtAccX;
        filtAccY = kFilteringFactor * acc_y + (1 - kFilteringFactor) * filtAccY;
        filtAccZ = kFilteringFactor * acc_z + (1 - kFilteringFactor) * filtAccZ;

        // This is tested before the diffs are computed and before monitoring, matching the order
        // in linaccProcessing.
        testTouchHold();

        //normalizing by dividing by max-value, most of these values will be small numbers
        diff_x = (acc_x - filtAccX) / mAccMax;
        diff_y = (acc_y - filtAccY) / mAccMax;
        diff_z = (acc_z - filtAccZ) / mAccMax;

        monitorLaccShakes();

        if (debugAccShaker && (cur_acc_time - last_acc_time > 0.75)) {
            last_acc_time = cur_acc_time;
            Log.d(TAG, String.format("   Performing ACC shaker at %.3f.", cur_acc_time));
        }
    }

    private void reportShake() {
        // Starting and stopping report through the same callback. The rvStatus value decides which
        // flag allows it.
        if (rvStatus == 0 && is_start_by_shake) {
            if (debugStates) Log.d(TAG, "-----::: Reporting Start Shake Command::: ");
            if (mListener != null)
                mListener.onShakeDetected();
        } else if (rvStatus > 0 && is_stop_by_shake) {
            if (debugStates) Log.d(TAG, "-----::: Reporting STOP Shake ....::: ");
            if (mListener != null)
                mListener.onShakeDetected();
        }
    }

    private boolean isRvNavOn() {
        // Only rvStatus values 1 to 3 count as navigation on.
        return (rvStatus > 0 && rvStatus < 4);
    }

    private void captureEndPoint() {
        // This is called at the first threshold crossing, before the shake is confirmed.
        if (isRvNavOn() && mListener != null)
            mListener.onEndShakeStart();
    }

    private void updateLaccBal(float deltaTtime) {
        if (l_bal_ptr > 0) {  //this is set to zero in resetShakeState, 3 in initLaccBal
            bal_x[l_bal_ptr] = diff_x;
            bal_y[l_bal_ptr] = diff_y;
            bal_z[l_bal_ptr] = diff_z;
            bal_amp[l_bal_ptr] = cur_amp_threshold;
            bal_t[l_bal_ptr] = deltaTtime;
            bal_state[l_bal_ptr] = shake_state;

            l_bal_ptr++;
            // The buffer wraps to 1, not 0, so the first seed entry stays. After a wrap,
            // logLaccBal prints only slots below the pointer.
            if (l_bal_ptr == K_bal_length) l_bal_ptr = 1;   //too many loop times: wrap around
        }
    }

    //track peak-to-peak range of each axis while a shake is in progress
    private void updateAccPtoP() {
        if (shake_state == 0) {
            return;
        }

        if (diff_x > max_acc_x) {
            max_acc_x = diff_x;
        }

        if (diff_y > max_acc_y) {
            max_acc_y = diff_y;
        }

        if (diff_z > max_acc_z) {
            max_acc_z = diff_z;
        }

        if (diff_x < min_acc_x) {
            min_acc_x = diff_x;
        }

        if (diff_y < min_acc_y) {
            min_acc_y = diff_y;
        }

        if (diff_z < min_acc_z) {
            min_acc_z = diff_z;
        }

        ptop_x = max_acc_x - min_acc_x;
        ptop_y = max_acc_y - min_acc_y;
        ptop_z = max_acc_z - min_acc_z;
    }

    private void logLaccBal() {
        if (!debugBallistics) return;

        Log.d(TAG, String.format("... AmpT=%.2f IntTHtime=%.2f", amp_threshold1, interTHinterval));
        Log.d(TAG, "time    lacX   lacY   LacZ   ampT   state");
        for (int i = 0; i < l_bal_ptr; i++) {
            Log.d(TAG, String.format("%.2f  %.2f   %.2f   %.2f    %.2f   %d",
                    bal_t[i], bal_x[i], bal_y[i], bal_z[i], bal_amp[i], bal_state[i]));
        }

        Log.d(TAG, String.format("PtoP_x=%.2f  PtoP_y=%.2f  PtoP_z=%.2f", ptop_x, ptop_y, ptop_z));
    }

    private void resetAccMinMax() {
        max_acc_x = min_acc_x = 0;
        max_acc_y = min_acc_y = 0;
        max_acc_z = min_acc_z = 0;
    }

    //When a shake starts (state goes to 1), seed the ballistics log
    // with the two previous readings (x, y, z) and the current one
    private void initLaccBal() {
        // This is a sample period, not a frequency. At 20 Hz it is 0.05, giving seed times -0.1,
        // -0.05 and 0.
        final float accFreq = 1 / accelerometer_frequency;
        bal_t[0] = -2.0f * accFreq;
        bal_t[1] = -accFreq;
        bal_t[2] = 0;

        bal_state[0] = 0;
        bal_state[1] = 0;
        bal_state[2] = 1;

        bal_x[0] = last_x2;
        bal_x[1] = last_x;
        bal_x[2] = diff_x;

        bal_y[0] = last_y2;
        bal_y[1] = last_y;
        bal_y[2] = diff_y;

        bal_z[0] = last_z2;
        bal_z[1] = last_z;
        bal_z[2] = diff_z;

        // This is called before the threshold is lowered, so the seeds record the threshold that
        // triggered the crossing.
        bal_amp[0] = cur_amp_threshold;
        bal_amp[1] = cur_amp_threshold;
        bal_amp[2] = cur_amp_threshold;

        l_bal_ptr = 3;   //ptr points to next available balptr slot

        resetAccMinMax();
    }

    // Start timing a touch hold from a down event.
    public void startTouchHoldCheck() {
        checkTouchHold = true;
        mScrollMoveX = 0;
        mScrollMoveY = 0;
        testContinuous  = false;
        accRollRotation = 0.0f;

        // Touch timing uses uptimeMillis in ms and is independent of the WallclockTime passed to
        // the processing methods.
        mTouchHoldStart = SystemClock.uptimeMillis();
    }

    public void abortTouchHoldCheck() {
        checkTouchHold = false;
        testContinuous = false;
        if (debugTouchHold) Log.d(TAG, "------- Aborting Touch Roll test");
    }

    public void notifyUpEvent() {
        checkTouchHold = false;
        testContinuous = false;
    }

    public void onTouchScroll(final int dxi, final int dyi) {
        if (checkTouchHold) {
            mScrollMoveX += dxi;
            mScrollMoveY += dyi;

            // The scroll totals are summed with sign, so back-and-forth motion can cancel out.
            // More than 22 net in either axis cancels the hold.
            if (Math.abs(mScrollMoveX) > k_allowed_scroll || Math.abs(mScrollMoveY) > k_allowed_scroll) {
                if (debugTouchHold) {
                    Log.d(TAG, String.format("--- Touch Scrolling CLEARS Touch Roll test: moveX=%d moveY=%d", mScrollMoveX, mScrollMoveY));
                }
                checkTouchHold = false;
                testContinuous = false;
            }
        }
    }

    //Called from testTouchHold when threshold duration has been reached
    private void touchRollActivate(final long timeDiff) {
        // This debounces shakes for 0.8 after the touch roll, in WallclockTime units.
        debounce_time = cur_acc_time + K_inter_shake_interval;    // A non-shake is debounce
        testContinuous = true;
        // Unlike reportShake, this calls the listener without a null check, so a listener must be
        // set before any touch hold check.
        mListener.onTouchHoldDetected();
        if (debugTouchHold) Log.d(TAG, String.format("___ Activation by Touch Roll with AccRollRotation= %.3f after %dms", 
                                    accRollRotation, timeDiff));
    }

    public void testTouchHold() {
        if (checkTouchHold) {
            final long trollTime = SystemClock.uptimeMillis() - mTouchHoldStart;

            // Activation fires once, after 500 ms, and sets testContinuous. The continuous branch
            // can only follow on a later sample, after 1200 ms.
            if (!testContinuous && trollTime > k_touch_roll_period) {  
                touchRollActivate(trollTime);

            } else if (trollTime > k_continuous_period) {   //held long enough: switch to continuous touch mode
                mListener.setContinuousTouch();
                if (debugTouchHold)
                    Log.d(TAG, "___ setting Continuos Touch Mode");
                // Both flags are cleared, so neither callback fires again until the next
                // startTouchHoldCheck.
                testContinuous = false;
                checkTouchHold = false;
            }
        }
    }
}
