/*
 * Holds app-wide flags in a singleton: whether gyroscope, linear-acceleration and rotation sensors
 * are present, whether help has been shown automatically, whether the two hints have appeared, and
 * the premium state. initInstance must run before getInstance, or getInstance returns null. The
 * constructor sets the defaults, and each flag then changes only through its setter.
 */
package com.obdatro.rotoview;

public class RVGlobals {
	private static RVGlobals instance;
	private static final boolean debugInstance = false;
	// member variables
	public String customVar;
	private static final String TAG = "RVGloabls";
	/**
	 * The "= false" initializer binds only to isPremiumVersion. The constructor assigns every one
	 * of these flags in any case.
	 */
	private boolean autoHelpShown,hasGyro,hasLinacc,crosserHintShown,continuousHintShown,hasRotation,isPremiumVersion = false;
	// access to constructor is strictly controlled   
	private RVGlobals(){  
		// Defaults treat each sensor as present and auto help as already shown until the setters
		// say otherwise.
		hasGyro = true;
		hasLinacc = true;
		hasRotation = true;
		autoHelpShown = true;
		crosserHintShown = false;
		continuousHintShown = false;
		isPremiumVersion = false;
	}
	static public void initInstance() {
		if (instance == null) {
			// Create the instance
			instance = new RVGlobals();
		}
	}

	/** 
	  * Static 'instance' method 
	  */
	static public RVGlobals getInstance() {
		// Return the instance
		return instance;
	}
	
	public void setAutoHelpShown(boolean help_shown) {
		autoHelpShown = help_shown;
	}
	public boolean getAutoHelpShown() {
		return autoHelpShown;
	}
	public void setHasGyro(boolean has_gyro) {
		hasGyro = has_gyro;
	}
	public boolean getHasGyro() {
		return hasGyro;
	}
	public void setHasLinacc(boolean has_linacc) {
		hasLinacc = has_linacc;
	}
	public boolean getHasLinacc() {
		return hasLinacc;
	}
	public boolean getCrosserHint() {
		return crosserHintShown;
	}
	/**
	 * Can only set the hint to true. resetHints is the only way to clear it, and it clears both
	 * hints together.
	 */
	public void setCrosserHint() {
		crosserHintShown = true;
	}
	public boolean getContinuousHint() {
		return continuousHintShown;
	}
	public void setContinuousHint() {
		continuousHintShown = true;
	}
	public void resetHints() {
		crosserHintShown = continuousHintShown = false;
	}
	public void setHasRotation(boolean has_rotation) {
		hasRotation = has_rotation;
	}
	public boolean getHasRotation() {
		return hasRotation;
	}
	public void setPremiumVersion(boolean isPremium) {
		isPremiumVersion = isPremium;
	}
	public boolean getPremiumVersion() {
		return isPremiumVersion;
	}

}
