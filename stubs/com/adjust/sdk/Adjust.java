// Stand-in for Adjust's old static API: only the calls that Analytics makes, each logged with its arguments; nothing is sent.
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;

public class Adjust {

    public static final String TAG = "Adjust";

    static void log(String call, Object... args) {
        Log.i(TAG, call + "(" + TextUtils.join(", ", Arrays.asList(args)) + ")");
    }

    public static void trackEvent(String eventToken) {
        log("trackEvent", eventToken);
    }

    public static void trackEvent(String eventToken, Map<String, String> parameters) {
        log("trackEvent", eventToken, parameters);
    }

    public static void trackRevenue(double amount, String eventToken, Map<String, String> parameters) {
        log("trackRevenue", amount, eventToken, parameters);
    }

    public static void onResume(Context context) {
        log("onResume", context);
    }

    public static void onPause() {
        log("onPause");
    }

    public static void setOnFinishedListener(OnFinishedListener listener) {
        log("setOnFinishedListener", listener);
    }

    public static void appWillOpenUrl(Uri url) {
        log("appWillOpenUrl", url);
    }

    public static void appDidLaunch(Context context, String appToken, String environment, String logLevel, boolean eventBuffering) {
        // The context is dropped and not logged here, whereas Adjust's SDK starts its tracking
        // with it.
        log("appDidLaunch", appToken, environment, logLevel, eventBuffering);
    }

    public static void setSdkPrefix(String sdkPrefix) {
        log("setSdkPrefix", sdkPrefix);
    }
}
