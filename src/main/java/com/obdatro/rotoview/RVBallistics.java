/*
 * Keeps a per-tick motion log in a singleton that holds nine parallel arrays of 300 slots each.
 * One shared cursor, bal_ptr, picks the slot. The put methods write the current tick's values at
 * the cursor, and incBalPtr then moves it on. The get methods turn any slot into display text, and
 * getCount gives the cursor as the number of recorded ticks. initInstance must run before
 * getInstance, or getInstance returns null.
 */
package com.obdatro.rotoview;

import android.util.Log;

public class RVBallistics {

	private static final boolean debugInstance = false;
	/**
	 * Capacity of every array; incBalPtr wraps the cursor back to 0 when it reaches this value.
	 */
	static final int K_bal_length = 300;
	private float [] navTime,dRoll,dPitch,cScale;
	/**
	 * Slot that the put methods write, and also the tick count that getCount reports. It stays in
	 * the range 0 to K_bal_length-1.
	 */
	private int bal_ptr;
	private int [] deltaX,deltaY,cMode,scrnX,scrnY;
	private static final String TAG = "RVBallistics";
	private static RVBallistics instance;
	// member variables
	public String customVar;
	
	// access to constructor is strictly controlled   
	private RVBallistics(){  
		// Declare arrays
		navTime = new float [K_bal_length]; 
		dRoll = new float [K_bal_length]; 
		dPitch = new float [K_bal_length]; 
		cScale = new float [K_bal_length]; 
		deltaX = new int [K_bal_length]; 
		deltaY = new int [K_bal_length]; 
		cMode = new int [K_bal_length];
		scrnX = new int [K_bal_length];
		scrnY = new int [K_bal_length];
		// Call clear to clear array contents
		clearBallistics();
	}

	/**
	 * Creates the singleton only on the first call, so later calls keep the recorded data. Until
	 * it runs, getInstance returns null.
	 */
	static public void initInstance() {
		if (instance == null) {
			// Create the instance
			instance = new RVBallistics();
		}
	}

	/** 
	  * Static 'instance' method 
	  */
	static public RVBallistics getInstance() {
		// Return the instance
		return instance;
		
	}

	public void resetBallistics() {
		// Zeroes only the slots below the cursor, for example 0 to 41 when bal_ptr is 42. Slots
		// from the cursor upward keep their old values.
		if (bal_ptr != 0) for (int i=0;i<bal_ptr;i++) {
			navTime[i] = 
			dRoll[i] =
			dPitch[i] =
			cScale[i] = 0;
			deltaX[i] =
			deltaY[i] =
			cMode[i] =
			scrnX[i] =
			scrnY[i] = 0;
		}
		bal_ptr = 0;
	}

	/**
	 * Zeroes all K_bal_length slots whatever the cursor is. The constructor calls it once.
	 */
	public void clearBallistics() {
		for (int i=0;i<K_bal_length;i++) {
			navTime[i] = 
			dRoll[i] =
			dPitch[i] =
			cScale[i] = 0;
			deltaX[i] =
			deltaY[i] =
			cMode[i] =
			scrnX[i] =
			scrnY[i] = 0;
		}
		bal_ptr = 0;
	}
	
	/**
	 * Returns false only on wrap: from 299 the cursor reaches 300, equals K_bal_length and is
	 * reset to 0, so getCount then reports 0. Any other step returns true.
	 */
	public boolean incBalPtr() {
		boolean rslt = false;
		bal_ptr ++;
		if (bal_ptr == K_bal_length) bal_ptr = 0;
		else rslt = true;
		return rslt;
	}

	public void putNavTime(float nav_time){navTime[bal_ptr] = nav_time;}
	public void putDelRotation(float del_roll,float del_pitch){dRoll[bal_ptr] = del_roll; dPitch[bal_ptr] = del_pitch;}
	public void putCurResp(float scale_value){cScale[bal_ptr] = scale_value;}
	public void putMovScrn(int mov_scrn_x,int mov_scrn_y){deltaX[bal_ptr] = mov_scrn_x; deltaY[bal_ptr] = mov_scrn_y;}
	public void putCurMode(int cur_mode){cMode[bal_ptr] = cur_mode;}
	/**
	 * Writes at an explicit index without moving the cursor. The index must be within 0 to
	 * K_bal_length-1.
	 */
	public void putCurModeAt(int cur_mode, int index){cMode[index] = cur_mode;}
	public void putScrnPos(int view_pos_x,int view_pos_y){scrnX[bal_ptr] = view_pos_x; scrnY[bal_ptr] = view_pos_y;}
	public void reportBalSize() {Log.d(TAG,String.format("Singleton Ballistics has %d ticks",bal_ptr));}
	public String getNavTime(int i){return String.format("%.3f",navTime[i]);}
	public String getDelRoll(int i){return String.format("%.3f",dRoll[i]);}
	public String getDelPitch(int i){return String.format("%.3f",dPitch[i]);}
	/**
	 * Reports the stored delta negated, so a stored 12 prints as "-12".
	 */
	public String getMovX(int i){return String.format("%d",-deltaX[i]);}
	public String getMovY(int i){return String.format("%d",-deltaY[i]);}
	/**
	 * Padded with one space on each side, as are getScrnX and getScrnY.
	 */
	public String getMode(int i){return String.format(" %d ",cMode[i]);}
	public int getModeInt(int i){return cMode[i];}
	public String getScale(int i){return String.format("%.2f",cScale[i]);}
	public String getScrnX(int i){return String.format(" %d ",scrnX[i]);}
	public String getScrnY(int i){return String.format(" %d ",scrnY[i]);}
	/**
	 * Equals the cursor, so after a wrap it counts only the ticks since the wrap.
	 */
	public int getCount(){return bal_ptr;}
	public int getScrnPosX(int i){return scrnX[i];}
	public int getScrnPosY(int i){return scrnY[i];}
}
