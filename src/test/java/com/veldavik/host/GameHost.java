package com.veldavik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.BillingService;
import com.android.vending.PurchaseActivity;
import com.android.vending.billing.IInAppBillingService;
import com.lorvilix.iap.ActivityForInAppPurchase;
import com.lorvilix.iap.PluginForInAppPurchase;
import com.unity3d.player.UnityPlayer;
import com.veldavik.plugin.UnityPlayerActivity;
import com.veldavik.sdk.Analytics;
import com.veldavik.sdk.EventFilter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Android's and Unity's part for the example and the tests: a fresh game process, the game's
 * activity as Android starts it, the store's billing service bound, and the activities that the
 * plug-ins ask for started with their results delivered.
 */
public class GameHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<UnityPlayerActivity> game;
    public final IInAppBillingService store;

    public GameHost() {
        resetStatics();
        IBinder binder = Robolectric.setupService(BillingService.class).onBind(null);
        store = IInAppBillingService.Stub.asInterface(binder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", BillingService.class.getName()), binder);
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /** The plug-ins' state is static, as in a game's process; each host starts a new process. */
    private static void resetStatics() {
        set(Analytics.class, "s_appContext", null);
        set(Analytics.class, "s_activityContext", null);
        set(Analytics.class, "s_iCfg", 7);
        set(Analytics.class, "s_timedEvent", new HashSet<String>());
        set(Analytics.class, "s_eventFilter", new EventFilter());
        set(Analytics.class, "s_identifiers", new HashMap<String, String>());
        set(Analytics.class, "postBackMap", null);
        set(Analytics.class, "Googlemap", null);
        set(Analytics.class, "isDebug", true);
        set(Analytics.class, "tracker", null);
        set(PluginForInAppPurchase.class, "_instance", null);
        try {
            set(Class.forName("com.google.android.gms.analytics.internal.zzf"), "zzQn", null);
            set(Class.forName("com.google.android.gms.measurement.zzg"), "zzaUv", null);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the background work of the plug-ins has had time to answer. */
    public void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Android's part of a purchase: starts the activity that the plug-in asked for, the store's
     * purchase screen that it asks for, hands the screen's result back and destroys the finished
     * activity. Null when no activity was asked for.
     */
    public ActivityForInAppPurchase deliverPurchase() {
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        ActivityController<ActivityForInAppPurchase> purchase =
                Robolectric.buildActivity(ActivityForInAppPurchase.class, started).setup();
        ShadowActivity.IntentForResult request = shadowOf(purchase.get()).getNextStartedActivityForResult();
        if (request != null) {
            ShadowActivity screen = shadowOf(Robolectric.buildActivity(PurchaseActivity.class, request.intent).setup().get());
            shadowOf(purchase.get()).receiveResult(request.intent, screen.getResultCode(), screen.getResultIntent());
        }
        if (purchase.get().isFinishing()) {
            purchase.pause().stop().destroy();
        }
        idle();
        return purchase.get();
    }

    /** Each message sent to Unity, as "gameObject.method(message)", in order. */
    public static List<String> unityMessages() {
        return messages(UnityPlayer.TAG);
    }

    public static List<String> messages(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
