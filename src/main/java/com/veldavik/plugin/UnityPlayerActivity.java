/*
 * Hosts a Unity player as the whole content view of an activity derived from SwayActivity. It
 * passes lifecycle, configuration, focus, key, touch and generic motion events on to that player.
 * onCreate builds the player, and each later callback runs the superclass method and the matching
 * player method. Several callbacks first log a fixed message under the SwayAnalytics tag, so those
 * events can be traced in logcat.
 */
package com.veldavik.plugin;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.veldavik.sdk.SwayActivity;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends SwayActivity
{
	/**
	 * Created in onCreate and used by every other callback here.
	 */
	protected UnityPlayer mUnityPlayer;
	// Setup activity layout
	@Override protected void onCreate (Bundle savedInstanceState)
	{
		// requestWindowFeature must run before any content is set, so it comes before
		// setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// RGBX_8888 gives the window 32 bits per pixel, with the alpha byte unused.
		getWindow().setFormat(PixelFormat.RGBX_8888);

		mUnityPlayer = new UnityPlayer(this);
		// Hides the status bar unless the player's settings set hide_status_bar to false. The
		// default passed here is true.
		if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
			getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(mUnityPlayer);
		// Gives the player view input focus, so that key events go to it.
		mUnityPlayer.requestFocus();
	}

	// Quit Unity
	@Override protected void onDestroy ()
	{
		// The player is quit before the superclass tears the activity down.
		mUnityPlayer.quit();
		super.onDestroy();
	}

	// Pause Unity
	@Override protected void onPause()
	{
        Log.d("SwayAnalytics", "Pause");
	    super.onPause();
		// The superclass pause runs first, then the player is paused. onResume below uses the same
		// order.
		mUnityPlayer.pause();
	}

	// Resume Unity
	@Override protected void onResume()
	{
        Log.d("SwayAnalytics", "Resume");

	    super.onResume();
		mUnityPlayer.resume();
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only ACTION_MULTIPLE key events go straight to the player. Every other key event takes
		// the normal dispatch path, which can end in onKeyDown or onKeyUp below.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
        {
            Log.d("SwayAnalytics", "TouchEventDispatch");
            return mUnityPlayer.injectEvent(event);
        }
        else
        {
            Log.d("SwayAnalytics", "TouchEventDispatch");
            return super.dispatchKeyEvent(event);
        }
	}

	/**
	 * Returns whatever the player reports and never calls the superclass, so Activity's default
	 * key handling (such as back) does not run.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
        Log.d("SwayAnalytics", "TouchEventUp");

        return mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        Log.d("SwayAnalytics", "TouchEventDown");
        return mUnityPlayer.injectEvent(event);
	}

	/**
	 * Touch events that reach the activity are passed to the player, and its result is returned.
	 */
	@Override public boolean onTouchEvent(MotionEvent event)
	{
        Log.d("SwayAnalytics", "TouchEvent");
	 	return mUnityPlayer.injectEvent(event);
	}

	/*API12*/ @Override public boolean onGenericMotionEvent(MotionEvent event)
	{
        // Generic motion events, such as joystick or mouse movement, go to the player as well.
        Log.d("SwayAnalytics", "TouchEventMotion");
        return mUnityPlayer.injectEvent(event);
	}
}
