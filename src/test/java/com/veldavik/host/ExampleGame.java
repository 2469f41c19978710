/*
 * Runs the plug-ins in the order a game session would: it lists item details, buys one item and
 * delivers the purchase, lists owned items, unbinds billing, sends an analytics event and
 * vibrates. It then takes the activity through pause, stop and destroy. Nothing is asserted; the
 * output is the log lines under three tags plus the vibrator's last duration.
 */
package com.veldavik.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.lorvilix.iap.PluginForInAppPurchase;
import com.lorvilix.vibratorplugin.VibratorPlugin;
import com.veldavik.sdk.Analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: Android starts the game's activity, then the game's scripts call the plug-ins as
 * Unity would. Input from system properties: skus, buy, event, params (k=v,k=v), vibrate (ms).
 * Prints what reaches Unity and what each stand-in was told.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void play() {
        GameHost host = new GameHost();
        String key = "GAME_PUBLIC_KEY"; // the store stand-in signs nothing unpaid

        PluginForInAppPurchase.launchActivity(host.game.get(), key, "QUERYITEM",
                System.getProperty("skus", "coins_100, coins_500, unknown_item"), "IAPManager");
        host.idle();
        PluginForInAppPurchase.launchActivity(host.game.get(), key, "PURCHASE",
                System.getProperty("buy", "coins_100"), "IAPManager");
        host.idle();
        host.deliverPurchase();
        PluginForInAppPurchase.launchActivity(host.game.get(), key, "QUERYMYITEM", "", "IAPManager");
        host.idle();
        PluginForInAppPurchase.instance().unbindService();

        Map<String, String> params = new HashMap<String, String>();
        for (String pair : System.getProperty("params", "score=3,revenue=1.99").split(",")) {
            // A limit of 2 splits at the first '=' only: "revenue=1.99" gives revenue and 1.99,
            // "a=b=c" keeps b=c as the value, and a pair without '=' maps to "".
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0].trim(), keyValue.length > 1 ? keyValue[1].trim() : "");
        }
        Analytics.trackEvent(System.getProperty("event", "level_up"), params);

        VibratorPlugin.vibrate(Long.parseLong(System.getProperty("vibrate", "250")));
        // Pause, stop and destroy come in the order Android makes them, so the activity's teardown
        // runs before the logs are read.
        host.game.pause().stop().destroy();

        // ShadowLog keeps every log line of the run, and only those under the three listed tags
        // are printed.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (List.of("Unity", "Adjust", "Localytics").contains(item.tag)) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
        System.out.println("Vibrator: vibrated for " + shadowOf(vibrator).getMilliseconds() + " ms");
    }
}
