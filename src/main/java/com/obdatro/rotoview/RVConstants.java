/*
 * Shared keys and tuning values. Most entries are String keys, and the rest are margins, factors,
 * timings and integer codes used elsewhere in the program.
 */
package com.obdatro.rotoview;

public class RVConstants {
    /**
     * In each String key below, the value is its own constant name or a fixed lowercase word. Any
     * lookup by the key matches that exact text, so changing a value changes which stored entry it
     * finds.
     */
    public static final String INACTIVITY_EXIT = "INACTIVITY_EXIT";
    public static final String DF_INFO_STATE = "DF_INFO_STATE";
    public static final String INACTIVITY_TIME = "INACTIVITY_TIME";
    public static final String PORT_POSITION_X = "PORT_POSITION_X";
    public static final String PORT_POSITION_Y = "PORT_POSITION_Y";
    public static final String LANDS_POSITION_X = "LANDS_POSITION_X";
    public static final String LANDS_POSITION_Y = "LANDS_POSITION_Y";
    public static final String SHAKE_SENSITIVITY = "SHAKE_SENSITIVITY";
    public static final int k_scrl_left_margin         = 5;
    /**
     * Derived from the left margin: 5+35 gives 40.
     */
    public static final int k_scrl_right_margin        = k_scrl_left_margin+35;
    /**
     * Same as the right margin, so 40 as well.
     */
    public static final int k_scrl_top_margin          = k_scrl_right_margin; 
    
    public static final float K_drift_lp_factor = (float).005;
    
    public static final String PROP_SCROLL_RATIO = "PROP_SCROLL_RATIO";
    public static final String PROP_ROTATION_RANGE = "PROP_ROTATION_RANGE";
    public static final float  k_rvscale_factor = 3;
    public static final float  k_post_crossing_delay = (float)0.4;
    
    public static final String CONTROLLER_SHOW_MAP = "CONTROLLER_SHOW_MAP";
    public static final String ROTOVIEW_SCROLLING_STYLE = "ROTOVIEW_SCROLLING_STYLE";
    public static final String ELLIPSE_LINE_COLOR = "ELLIPSE_LINE_COLOR";
    public static final String ELLIPSE_LINE_WIDTH = "ELLIPSE_LINE_WIDTH";
    public static final String ELLIPSE_FILL_COLOR = "ELLIPSE_FILL_COLOR";
    public static final String RECT_LINE_COLOR = "RECT_LINE_COLOR";
    public static final String RECT_LINE_WIDTH = "RECT_LINE_WIDTH";
    public static final String RECT_FILL_COLOR = "RECT_FILL_COLOR";
    public static final String ARROW_LINE_WIDTH = "ARROW_LINE_WIDTH";
    public static final String ARROW_COLOR = "ARROW_COLOR";
    public static final String FREE_LINE_WIDTH = "FREE_LINE_WIDTH";
    public static final String FREE_LINE_COLOR = "FREE_LINE_COLOR";
    public static final String START_BY_SHAKE = "START_BY_SHAKE";
    public static final String STOP_BY_SHAKE = "STOP_BY_SHAKE";
    
    public static final String GYRO_DELAY = "GYRO_DELAY";
    public static final String GYROSCOPE_RATE = "GYROSCOPE_RATE";
    public static final String GYRO_DRIFT_REDUCTION = "GYRO_DRIFT_REDUCTION";
    public static final String RESET_DEFAULT = "RESET_DEFAULT";
    
    public static final String LANGUAGE_PREFERENCE = "LANGUAGE_PREFERENCE";
    public static final String BUY_PREMIUM_BUTTON = "BUY_PREMIUM_BUTTON";
    public static final String PAGE_CROSSING_GESTURE = "PAGE_CROSSING_GESTURE";
    public static final String SENSOR_SELECTION = "SENSOR_SELECTION";
    public static final String ROTATION_THRESHOLD = "ROTATION_THRESHOLD";
    public static final String INACTIVITY_THRESHOLD = "INACTIVITY_THRESHOLD";
    public static final String ROTOVIEW_SOUND = "ROTOVIEW_SOUND";
    public static final int k_animation_step_time = 240;
    
    public static final String AUTO_HELP_SHOWN = "AUTO_HELP_SHOWN";
    public static final String PREF_FORCE_ENGLISH = "PREF_FORCE_ENGLISH";
    
    public static final int PREFERENCES_MENU = 1;
    public static final int baseline_res_length = 5;
    /**
     * A key name; the two signature values below are the words that may be stored under it.
     */
    public static final String CALLER_SIGNATURE = "caller";
    
    public static final String RVPDFREADER_SIGNATURE = "rvpdfreader";
    public static final String RVPDFAPP_SIGNATURE = "rvpdfapp";
    /**
     * A different value from PREFERENCES_MENU (1), so the two codes can be told apart where both
     * are used.
     */
    public static final int CALL_READER = 2;
    
    public static final String SCROLL_CONTROLLER_SIZE = "SCROLL_CONTROLLER_SIZE";
    
    // IAB values for reciept authentication
    public static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    public static final int RC_REQUEST = 10001;
    /**
     * A plain String identifier used together with RC_REQUEST.
     */
    public static final String SKU_PREMIUM = "premium";
    
    
}
