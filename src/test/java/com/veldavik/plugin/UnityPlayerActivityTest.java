/*
 * Checks, through the stubs' logs, that the game activity shows the Unity player as its
 * full-screen content, and that pausing, resuming and touching the activity reach the player,
 * Adjust and Localytics.
 */
package com.veldavik.plugin;

import static com.veldavik.host.GameHost.messages;
import static com.veldavik.host.GameHost.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.veldavik.host.GameHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    @Test
    public void playerIsTheFullScreenContentAndFollowsTheActivity() {
        GameHost host = new GameHost();
        UnityPlayerActivity activity = host.game.get();
        assertSame(activity.mUnityPlayer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Creating the activity integrates Localytics with the application, not with the activity.
        assertTrue(messages("Localytics").contains("integrate(" + host.app + ")"));

        // Cleared so that the lists below hold only what the pause, resume and touch log, starting
        // at index 0.
        ShadowLog.clear();
        host.game.pause().resume();
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 2, 0));
        // The player gets pause before resume and then the touch, so the activity hands touch
        // events to the player's injectEvent.
        assertEquals(List.of("pause", "resume"), unityMessages().subList(0, 2));
        assertTrue(unityMessages().get(2).startsWith("injectEvent MotionEvent { action=ACTION_DOWN"));
        assertEquals(List.of("onPause()", "onResume(" + activity + ")"), messages("Adjust"));
        assertTrue(messages("Localytics").containsAll(List.of("closeSession()", "openSession()")));
    }
}
