/*
 * Drives Analytics' static API against a fresh GameHost in each test and judges it by what the
 * Adjust and Localytics stubs log, by Google Analytics' own GAv4 log, and by saved preferences and
 * files. Every test starts from a reset process state and an empty log, so the log lists begin
 * with the test's own calls. Google Analytics hits leave on another thread, so they are polled
 * for; the stubs' lines are read at once.
 */
package com.veldavik.sdk;

import static com.veldavik.host.GameHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.adjust.sdk.OnFinishedListener;
import com.veldavik.host.GameHost;

import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/** TimedEvent's clock is Robolectric's, so that a test can let time pass. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.veldavik.sdk")
public class AnalyticsTest {

    private GameHost host;

    @Before
    public void setUp() {
        host = new GameHost();
        // Building the host already logs activity setup, so clearing here keeps only what the test
        // itself causes.
        ShadowLog.clear();
        // GAv4 is Google Analytics' log tag; at verbose level its hit lines are kept for awaitHit.
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
    }

    private static boolean logged(String tag, String message) {
        return messages(tag).contains(message);
    }

    private static String adjustEvent() {
        List<String> events = messages("Adjust");
        // Throws IndexOutOfBoundsException when Adjust logged nothing.
        return events.get(events.size() - 1);
    }

    @Test
    public void setConfigSwitchesServicesAndSavesTheSwitches() {
        // Under config 4, Adjust and Localytics are each told tracking_disabled, get no later
        // events, and the value is saved under "activate".
        Analytics.setConfig(4, host.game.get());
        assertTrue(logged("Adjust", "trackEvent(null, {event=tracking_disabled})"));
        assertTrue(logged("Localytics", "tagEvent(tracking_disabled)"));
        assertEquals(4, host.app.getSharedPreferences("saanalytics_1.0", 0).getInt("activate", 0));
        ShadowLog.clear();
        Analytics.trackEvent("quiet");
        assertTrue(messages("Adjust").isEmpty());
        assertTrue(messages("Localytics").isEmpty());

        Analytics.setConfig(7, host.game.get());
        assertTrue(logged("Localytics", "integrate(" + host.app + ")"));
        assertTrue(logged("Localytics", "tagEvent(tracking_enabled)"));
        assertTrue(logged("Adjust", "trackEvent(null, {event=tracking_enabled})"));
        // Turning both services back on must open the Localytics session only once.
        assertEquals("one resume for both services", 1, messages("Localytics").stream().filter(m -> m.equals("openSession()")).count());

        Analytics.setConfig(3, host.game.get());
        host = new GameHost();
        Analytics.setConfig(7, host.game.get());
        Analytics.trackEvent("late");
        assertNotNull("a Google Analytics tracker", Analytics.tracker);
    }

    @Test
    public void trackEventReachesEveryService() throws Exception {
        // The identifier joins Adjust's parameters but not Localytics' attributes, as the exact
        // {score=3} shows.
        Analytics.setIdentifier("player", "p1");
        Analytics.trackEvent("level_up", Map.of("score", "3"));
        // Lookaheads make the check independent of the map's key order.
        assertTrue(adjustEvent().matches("trackEvent\\(null, \\{(?=.*event=level_up)(?=.*score=3)(?=.*player=p1).*\\}\\)"));
        assertTrue(logged("Localytics", "tagEvent(level_up, {score=3})"));
        awaitHit("cm1=3.0", "ea=level_up", "ec=level_up");

        Field metrics = Analytics.class.getDeclaredField("Googlemap");
        // GameHost's reset leaves Googlemap null, so this put relies on the tracked event above
        // having filled it.
        metrics.setAccessible(true);
        ((Map<String, String>) metrics.get(null)).put("Googlemap2", "revenue");
        Analytics.trackEvent("buy", Map.of("revenue", "1.99"));
        // A revenue parameter turns the Adjust call into trackRevenue, and Localytics gets the
        // amount in cents: 1.99 becomes 199.
        assertTrue(adjustEvent().startsWith("trackRevenue(1.99, null, {"));
        assertTrue(logged("Localytics", "tagEvent(buy, {revenue=1.99}, 199)"));
        awaitHit("cm1=1.99", "cm2=1.0", "ea=buy");

        Analytics.trackEvent("Screen", Map.of("screenName", "shop"));
        assertTrue(logged("Localytics", "tagScreen(shop)"));

        Analytics.trackEvent("signup", Map.of("postBack", "1"));
        // With postBack set, the Adjust call carries only a token and no parameters.
        assertEquals("the token of SAPBEvent1", "trackEvent(abc123)", adjustEvent());
    }

    /**
     * Polls up to 100 times, 50 ms apart, about 5 seconds in all. Messages are split on spaces and
     * commas, so each field must appear as a whole token.
     */
    private static void awaitHit(String... fields) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String message : messages("GAv4")) {
                if (message.startsWith("Hit delivery requested") && List.of(message.split("[ ,]+")).containsAll(List.of(fields))) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no Google Analytics hit with " + List.of(fields) + " in " + messages("GAv4"));
    }

    @Test
    public void timedEventLeavesPausedTimeOut() throws Exception {
        // The event runs 10 s before the pause, 60 s while paused and 5 s after the resume, so
        // intervalSec is 10 + 5 = 15, and the begin, append and end attributes are merged.
        Analytics.trackTimedEventBegin("boss", Map.of("level", "3"), true);
        Analytics.trackTimedEventAppend("boss", Map.of("weapon", "axe"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        host.game.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        host.game.resume();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        Analytics.trackTimedEventEnd("boss", Map.of("result", "won"));

        String sent = tagged().get(0);
        assertTrue(sent, sent.startsWith("tagEvent(boss, {") && sent.contains("intervalSec=15")
                && sent.contains("level=3") && sent.contains("weapon=axe") && sent.contains("result=won"));
        assertFalse(new File(host.app.getFilesDir(), ".timedEvent_boss").exists());

        for (String name : List.of("a", "b")) {
            Analytics.trackTimedEventBegin(name);
            // Overwrites each running event's file with a String, which is not a timed event; the
            // next resume must drop both files without failing.
            try (ObjectOutputStream out = new ObjectOutputStream(host.app.openFileOutput(".timedEvent_" + name, 0))) {
                out.writeObject("not a timed event");
            }
        }
        host.game.pause().resume();
        assertFalse(new File(host.app.getFilesDir(), ".timedEvent_a").exists());
        assertFalse(new File(host.app.getFilesDir(), ".timedEvent_b").exists());
    }

    @Test
    public void filterStopsEventsAsWhiteOrBlackList() {
        // With true the set is a whitelist, so only "allowed" passes.
        Analytics.setFilter(Set.of("allowed"), true);
        Analytics.trackEvent("other");
        Analytics.trackEvent("allowed");
        assertEquals(List.of("tagEvent(allowed)"), tagged());

        Analytics.setFilter(Set.of("blocked"), false);
        // The blacklist must hold across a pause and resume; clearing afterwards keeps the
        // resume's own logs out of the check.
        host.game.pause().resume();
        ShadowLog.clear();
        Analytics.trackEvent("blocked");
        Analytics.trackEvent("other");
        assertEquals(List.of("tagEvent(other)"), tagged());
    }

    private static List<String> tagged() {
        return messages("Localytics").stream().filter(m -> m.startsWith("tagEvent")).toList();
    }

    @Test
    public void identifiersSurviveResume() {
        Analytics.setCustomerID("c42");
        Analytics.setIdentifier("email", "a@b.c");
        assertTrue(logged("Localytics", "setCustomerId(c42)"));
        assertTrue(logged("Localytics", "setIdentifier(email, a@b.c)"));
        host.game.pause().resume();
        Analytics.trackEvent("login");
        assertTrue(adjustEvent().matches(".*(?=.*customer_id=c42)(?=.*email=a@b\\.c).*"));
    }

    @Test
    public void registerPushIsKeptForLocalytics() {
        // Under config 5 Localytics gets no registerPush, but the sender ID is kept and passed on
        // once config 7 turns Localytics back on.
        Analytics.setConfig(5, host.game.get());
        Analytics.registerPush("1234");
        assertFalse(logged("Localytics", "registerPush(1234)"));
        Analytics.setConfig(7, host.game.get());
        assertTrue(logged("Localytics", "registerPush(1234)"));
    }

    @Test
    public void adjustPassThroughs() {
        // An empty anonymous listener, so that its toString can be matched in the log.
        OnFinishedListener listener = new OnFinishedListener() {
        };
        Analytics.appWillOpenUrl(Uri.parse("game://open"));
        Analytics.appDidLaunch(host.app, "token", "sandbox", "verbose", true);
        Analytics.setSdkPrefix("unity");
        Analytics.setOnFinishedListener(listener);
        assertEquals(List.of("appWillOpenUrl(game://open)", "appDidLaunch(token, sandbox, verbose, true)",
                "setSdkPrefix(unity)", "setOnFinishedListener(" + listener + ")"), messages("Adjust"));
    }

    @Test
    public void referrerReachesBothReceivers() {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad");
        host.app.sendBroadcast(referrer.setPackage(host.app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("referrer(utm_source=ad)"), messages("Adjust"));
        assertEquals(List.of("referrer(utm_source=ad)"), messages("Localytics"));
    }
}
