/*
 * Checks that the vibrator plug-in reaches the vibrator service of the host's current activity for
 * a single pulse, a pattern and cancel.
 */
package com.lorvilix.vibratorplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.veldavik.host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class VibratorPluginTest {

    @Test
    public void vibratesThroughTheCurrentActivity() {
        GameHost host = new GameHost();
        ShadowVibrator vibrator = shadowOf((Vibrator) host.game.get().getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(VibratorPlugin.hasVibrator());

        VibratorPlugin.vibrate(300);
        assertEquals(300, vibrator.getMilliseconds());
        assertTrue(vibrator.isVibrating());

        // The pattern alternates off and on times, starting after a 0 ms wait; repeat index 1
        // loops from the second entry, so the initial delay is not repeated.
        VibratorPlugin.vibrate(new long[] {0, 100, 50, 200}, 1);
        assertArrayEquals(new long[] {0, 100, 50, 200}, vibrator.getPattern());
        assertEquals(1, vibrator.getRepeat());

        VibratorPlugin.cancel();
        assertTrue(vibrator.isCancelled());
    }
}
