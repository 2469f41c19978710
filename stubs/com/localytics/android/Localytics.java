// Stand-in for Localytics: only the calls that Analytics makes, each logged with its arguments; nothing is sent.
package com.localytics.android;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;

public class Localytics {

    public static final String TAG = "Localytics";

    static void log(String call, Object... args) {
        Log.i(TAG, call + "(" + TextUtils.join(", ", Arrays.asList(args)) + ")");
    }

    public static void integrate(Context context) {
        log("integrate", context);
    }

    public static void setLoggingEnabled(boolean enabled) {
        log("setLoggingEnabled", enabled);
    }

    public static void setSessionTimeoutInterval(long seconds) {
        log("setSessionTimeoutInterval", seconds);
    }

    public static void setPushDisabled(boolean disabled) {
        log("setPushDisabled", disabled);
    }

    public static void registerPush(String senderId) {
        log("registerPush", senderId);
    }

    /**
     * No session state is kept: openSession and closeSession are only logged and never paired, so
     * tests count them in the log.
     */
    public static void openSession() {
        log("openSession");
    }

    public static void closeSession() {
        log("closeSession");
    }

    public static void upload() {
        log("upload");
    }

    public static void tagEvent(String eventName) {
        log("tagEvent", eventName);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        log("tagEvent", eventName, attributes);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes, long customerValueIncrease) {
        log("tagEvent", eventName, attributes, customerValueIncrease);
    }

    public static void tagScreen(String screen) {
        log("tagScreen", screen);
    }

    public static void setCustomerId(String customerId) {
        log("setCustomerId", customerId);
    }

    public static void setIdentifier(String key, String value) {
        log("setIdentifier", key, value);
    }

    public static void setInAppMessageDisplayActivity(FragmentActivity activity) {
        log("setInAppMessageDisplayActivity", activity);
    }

    public static void clearInAppMessageDisplayActivity() {
        log("clearInAppMessageDisplayActivity");
    }

    public static void dismissCurrentInAppMessage() {
        log("dismissCurrentInAppMessage");
    }

    public static void handleTestMode(Intent intent) {
        log("handleTestMode", intent);
    }
}
