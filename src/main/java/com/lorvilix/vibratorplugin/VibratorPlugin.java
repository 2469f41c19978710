/*
 * Static wrappers around Android's vibrator service. Each call makes sure the single instance
 * exists, looks the Vibrator up again from UnityPlayer.currentActivity, stores it on that
 * instance, and then cancels, checks or vibrates. Every call needs UnityPlayer.currentActivity to
 * be set, because each one dereferences it before doing anything else.
 */
package com.lorvilix.vibratorplugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

public class VibratorPlugin {
	
    /**
     * Created on first use by instance() and reused after that.
     */
    private static VibratorPlugin _instance = null;

	static String debugTag = "lorvilix";
	/**
	 * Overwritten with a fresh service lookup at the start of every static call, so it never holds
	 * a stale service across calls.
	 */
	Vibrator vibrator;

	public static VibratorPlugin instance()
    {
        if( _instance == null )
        {
            _instance = new VibratorPlugin();
        }

        return _instance;
    }
	
	public static void cancel(){
		_instance = instance();
		_instance.vibrator = (Vibrator) 
				UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
		_instance.vibrator.cancel();
	}
	
	/**
	 * Reports whether the device has vibration hardware. Other calls here have no effect on
	 * devices where this returns false.
	 */
	public static boolean hasVibrator(){
		_instance = instance();
		_instance.vibrator = (Vibrator) UnityPlayer.currentActivity.getSystemService(
				Context.VIBRATOR_SERVICE);
		return _instance.vibrator.hasVibrator();
	}    
	
	/**
	 * The pattern alternates off and on durations in milliseconds, starting with a wait. Repeat is
	 * the pattern index to loop from, or -1 to play it once.
	 */
	public static void vibrate(long[] pattern, int repeat, AudioAttributes attributes){
		_instance = instance();
		_instance.vibrator = (Vibrator) UnityPlayer.currentActivity.getSystemService(
				Context.VIBRATOR_SERVICE);
		_instance.vibrator.vibrate(pattern, repeat, attributes);
	}
	
	public static void vibrate(long[] pattern, int repeat){
		_instance = instance();
		_instance.vibrator = (Vibrator) UnityPlayer.currentActivity.getSystemService(
				Context.VIBRATOR_SERVICE);
		 _instance.vibrator.vibrate(pattern, repeat);
	}
	
	/**
	 * A single pulse lasting the given number of milliseconds.
	 */
	public static void vibrate(long milliseconds){
		_instance = instance();
		_instance.vibrator = (Vibrator) UnityPlayer.currentActivity.getSystemService(
				Context.VIBRATOR_SERVICE);
		_instance.vibrator.vibrate(milliseconds);
	}
	
	/**
	 * Lint's NewApi check is suppressed for this method only.
	 */
	@SuppressLint("NewApi")
	public static void vibrate(long milliseconds, AudioAttributes attributes){
		_instance = instance();
		_instance.vibrator = (Vibrator) UnityPlayer.currentActivity.getSystemService(
				Context.VIBRATOR_SERVICE);
		_instance.vibrator.vibrate(milliseconds, attributes);
	}
	


}
