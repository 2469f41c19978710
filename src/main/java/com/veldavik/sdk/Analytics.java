/*
 * Static front end that forwards app lifecycle calls, events and identifiers to up to three
 * analytics back ends: Adjust, Localytics and Google Analytics. Which ones are active is chosen by
 * bits in s_iCfg. onAppCreate must run first, because it sets the application context that
 * setConfig and every file read and write depend on. It also loads the stored bit set and reads
 * manifest metadata into the postback and metric-name maps. onResume reloads the persisted event
 * filter, identifiers and open timed events from private files, and both onResume and onPause
 * notify each stored timed event and pass the lifecycle on to the enabled back ends. trackEvent
 * filters an event and then builds a separate parameter map for each back end. Timed events are
 * stored one file each and finish by sending a trackEvent that carries the elapsed interval.
 */
package com.veldavik.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.OnFinishedListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Analytics {

    public static final String TAG = "AnalyticsNative";


    private static boolean isQC = false; // Quality Control: if this is true, only QC logs are printed and debug logs are suppressed
    private static boolean isDebug = true; // if isDebug is true, debug logs are printed; cleared in the production environment
    /**
     * Combined with isDebug and !isQC in onAppCreate to decide whether Localytics logging is
     * switched on.
     */
    private static boolean bLogLocalytics = true;

    /**
     * Logs at error level with the stack trace, and also prints the trace to standard error, so
     * each failure appears in both places.
     */
    protected static void LogE(String msg, Exception e) {
        Log.e(TAG, msg, e);
        e.printStackTrace();
    }

    /**
     * Debug output appears only while QC mode is off and isDebug is still true. onAppCreate clears
     * isDebug when the manifest environment is production.
     */
    protected static void LogD(String msg) {
        if (!isQC && isDebug) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Prints only in QC mode. trackEvent uses it to log each event that passes the filter.
     */
    protected static void LogQC(String msg) {
        if (isQC) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Both are created in onAppCreate, and only when the Google Analytics bit is set. trackEvent
     * sends its hits through tracker.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    /**
     * Read from the SAGoogleId manifest entry. setConfig clears it when the Google Analytics bit
     * is turned off.
     */
    public static String GoogleAnalyticsId = null;

    /**
     * Adjust postback tokens keyed by TRACK_KEY_POSTBACK plus a slot number from 1 to 15, filled
     * from the SAPBEvent1 to SAPBEvent15 manifest values. A slot with no manifest entry maps to
     * null.
     */
    private static Map<String, String> postBackMap;
    /**
     * Google Analytics custom metric names keyed Googlemap1 to Googlemap10, filled from SAGMEvent1
     * to SAGMEvent10. trackEvent matches event parameter names against them.
     */
    private static Map<String, String> Googlemap;

    /**
     * Bit set of active back ends. It starts as the sum of the three activate constants, and
     * onAppCreate replaces it with the value saved by setConfig, if there is one.
     */
    private static int s_iCfg = Constants.ACTIVATE_BIT_FOR_ADJUST + Constants.ACTIVATE_BIT_FOR_LOCALYTICS
            + Constants.ACTIVE_BIT_FOR_GOOGLEANALYTICS;
    /**
     * Names of the timed events that are open. The set is written to FILE_TIMED_EVENT_NAMES
     * whenever it changes, and onResume replaces it with the stored set.
     */
    private static Set<String> s_timedEvent = new HashSet<String>();
    private static EventFilter s_eventFilter = new EventFilter();
    /**
     * Extra key/value pairs merged into every Adjust event. onResume clears the map and reloads it
     * from FILE_IDENTIFIERS.
     */
    private static Map<String, String> s_identifiers = new HashMap<String, String>();
    /**
     * Set only by the first onAppCreate. setConfig and the file helpers dereference it.
     */
    private static Context s_appContext; // Retain application context
    /**
     * Kept from the first non-null caller of setConfig or onResume. setConfig passes it to
     * onResume when it switches Localytics or Adjust on.
     */
    private static Context s_activityContext;
    private static String s_gcmTempProjectID; // kept so push can be registered when Localytics gets enabled later

    /**
     * These checks test one bit of the current config. The did variants below test the same bits
     * of an earlier config value passed in.
     */
    private static boolean doesUseAdjust() {
        return (s_iCfg & Constants.ACTIVATE_BIT_FOR_ADJUST) > 0;
    }

    private static boolean doesUseLocalytics() {
        return (s_iCfg & Constants.ACTIVATE_BIT_FOR_LOCALYTICS) > 0;
    }

    private static boolean doesUseGoogleAnalytics() {
        return (s_iCfg & Constants.ACTIVE_BIT_FOR_GOOGLEANALYTICS) > 0;
    }

    private static boolean didUseAdjust(int iVal) {
        return (iVal & Constants.ACTIVATE_BIT_FOR_ADJUST) > 0;
    }

    private static boolean didUseLocalytics(int iVal) {
        return (iVal & Constants.ACTIVATE_BIT_FOR_LOCALYTICS) > 0;
    }

    private static boolean didUseGoogleAnalytics(int iVal) {
        return (iVal & Constants.ACTIVE_BIT_FOR_GOOGLEANALYTICS) > 0;
    }

    /**
     * Switches back ends on or off at run time and saves the choice for the next onAppCreate. It
     * compares the old and new bits: a back end turned off is sent a disable marker, and one
     * turned on is set up, resumed and sent an enable marker. Example: going from Adjust only to
     * Adjust plus Localytics runs onAppCreate, registerPush and onResume once and tags the enable
     * event. Adjust gets nothing, because its bit did not change.
     */
    public static void setConfig(int iCfg, Context activityContext) {
        LogD("setConfig invoked! iCfg=" + Integer.toString(iCfg) + " " +
                activityContext);

        int iCfg_old = s_iCfg;
        s_iCfg = iCfg;

        if (s_activityContext == null) {
            s_activityContext = activityContext;
        }

        SharedPreferences prefs = s_appContext.getSharedPreferences("saanalytics_"
                + getSDKVersion(), Context.MODE_PRIVATE);
        // The preferences name includes the SDK version, so a new SDK version starts from the
        // default config.
        prefs.edit().putInt(Constants.CONFIG_ACTIVATE_KEY, s_iCfg).commit();

        if (didUseAdjust(iCfg_old) && !doesUseAdjust()) {
            Map<String, String> param = new HashMap<String, String>();
            param.put(Constants.TRACK_KEY_EVENT, Constants.TRACK_DISABLE);
            // Called on Adjust directly rather than through trackEvent. The marker is therefore
            // sent even though s_iCfg no longer has the Adjust bit, and the event filter is
            // bypassed.
            Adjust.trackEvent(null, param);
        }

        if (didUseLocalytics(iCfg_old)) {
            if (!doesUseLocalytics()) {
                // Tagged directly on Localytics, which bypasses the event filter and the bit that
                // was just cleared.
                Localytics.tagEvent(Constants.TRACK_DISABLE);
                Localytics.setPushDisabled(true);
            }
        }

        // Keeps onResume from running twice when Localytics and Adjust are both switched on in the
        // same call.
        boolean onResumeCalled = false;
        if (!didUseLocalytics(iCfg_old)) {
            if (doesUseLocalytics()) {
                // s_appContext is already set here, so onAppCreate integrates Localytics without
                // reloading the stored config over the new one.
                onAppCreate(s_appContext);
                // Uses the project ID saved by an earlier registerPush, or null if none was
                // registered.
                registerPush(s_gcmTempProjectID);
                if (!onResumeCalled) {
                    onResume(s_activityContext);
                    onResumeCalled = true;
                }
                Localytics.tagEvent(Constants.TRACK_ENABLE);
            }
        }

        if (!didUseAdjust(iCfg_old)) {
            if (doesUseAdjust()) {
                if (!onResumeCalled) {
                    onResume(s_activityContext);
                }

                Map<String, String> param = new HashMap<String, String>();
                param.put(Constants.TRACK_KEY_EVENT, Constants.TRACK_ENABLE);
                Adjust.trackEvent(null, param);
            }
        }
        // Turning Google Analytics off only clears the ID. Turning it on runs onAppCreate, but
        // only when no tracker exists yet.
        if(didUseGoogleAnalytics(iCfg_old)){
            if(!doesUseGoogleAnalytics()){
                GoogleAnalyticsId = null;
            }
        } else if (doesUseGoogleAnalytics() && tracker == null) {
            // onAppCreate makes the tracker; one made earlier, or by the Localytics branch above, is kept.
            onAppCreate(s_appContext);
        }
    }

    public static String getSDKVersion() {
        return Constants.SDK_VERSION; // Update when new SDK version comes out.
    }

    public static void registerPush(String gcmProjectID) {
        LogD("registerPush invoked!");
        // Forwarded only while the Localytics bit is set. The ID is remembered in both cases.
        if (doesUseLocalytics()) {
            Localytics.registerPush(gcmProjectID);
        }
        s_gcmTempProjectID = gcmProjectID;
    }

    /**
     * Can run more than once, since setConfig calls it again. Only the first call sets
     * s_appContext and loads the stored config, and the two maps are filled only while they are
     * null. Localytics integration and the Google Analytics tracker, however, are redone on every
     * call in which their bits are set.
     */
    public static void onAppCreate(Context context) {
        Log.i(TAG, "Version=" + getSDKVersion());

        LogD("onAppCreate invoked!" + context);
        if (s_appContext == null) {
            s_appContext = context;
            SharedPreferences prefs = s_appContext.getSharedPreferences("saanalytics_"
                    + getSDKVersion(), Context.MODE_PRIVATE);
            // Falls back to the current s_iCfg when nothing was saved, so a fresh install keeps
            // all three back ends on.
            s_iCfg = prefs.getInt(Constants.CONFIG_ACTIVATE_KEY, s_iCfg);

            LogD("onAppCreate s_iCfg loaded as " + s_iCfg);
        }

        // Manifest metadata. When it is null, none of the metadata-driven settings below are
        // applied.
        Bundle bundle = Util.getApplicationBundle(s_appContext);
        if (bundle != null) {
            String env = bundle.getString("SAEnvironment");
            if (env != null) {
                // Only the value production, in any letter case, turns debug logging off, and
                // nothing here turns it back on.
                if (env.equalsIgnoreCase("production")) {
                    isDebug = false;
                }
            }
        }

        int i;
        if (postBackMap == null && bundle != null) {
            postBackMap = new HashMap<String, String>();
            // Example: SAPBEvent3 is stored under TRACK_KEY_POSTBACK + "3", which trackEvent later
            // looks up from the event's postback parameter.
            for (i = 1; i < 16; i++) {
                String key = "SAPBEvent" + Integer.toString(i);
                String value = bundle.getString(key);
                key = Constants.TRACK_KEY_POSTBACK + Integer.toString(i);
                postBackMap.put(key, value);
            }
        }

        if (Googlemap == null && bundle != null) {
            Googlemap = new HashMap<String, String>();
            // Example: the SAGMEvent2 value is stored under Googlemap2.
            for (i = 1; i < 11; i++) {
                String key = "SAGMEvent" + Integer.toString(i);
                String value = bundle.getString(key);
                key = "Googlemap" + Integer.toString(i);
                Googlemap.put(key, value);
            }
        }

        if (doesUseLocalytics()) {
            boolean loggingEnabled = false;
            boolean pushEnabled = false;
            if (bundle != null) {
                // Push stays disabled unless the manifest sets SAPushEnable to true. Without a
                // bundle, push and logging both stay off.
                pushEnabled = bundle.getBoolean("SAPushEnable");
                loggingEnabled = bLogLocalytics && isDebug && !isQC;
            }

            Localytics.setLoggingEnabled(loggingEnabled);
            Localytics.integrate(s_appContext);
            // A session timeout of 15 * 60 = 900 seconds. The same value is set on the Google
            // Analytics tracker below.
            Localytics.setSessionTimeoutInterval(15 * 60); // seconds
            Localytics.setPushDisabled(!pushEnabled);
        }

        if(doesUseGoogleAnalytics()) {
            if(bundle!=null) {
                GoogleAnalyticsId = bundle.getString("SAGoogleId");
            }
            analytics = GoogleAnalytics.getInstance(context);
            analytics.setLocalDispatchPeriod(0);
            // GoogleAnalyticsId is still null at this point when there is no bundle or the bundle
            // has no SAGoogleId.
            tracker = analytics.newTracker(GoogleAnalyticsId);

            tracker.setSessionTimeout(15 * 60);
        }
    }


    /**
     * Restores the filter, identifiers and timed-event names from files, so state written by an
     * earlier process comes back. It then resumes Adjust, opens and uploads a Localytics session,
     * and lets each open timed event react to the resume. An event's file is rewritten when its
     * onResume returns true.
     */
    public static void onResume(Context context) {
        LogD("onResume invoked! " + context);

        if (s_activityContext == null) {
            s_activityContext = context;
        }

        EventFilter storedFilter = (EventFilter) readObjectFromFile(Constants.FILE_EVENTFILTER);
        // readObjectFromFile returns null when the file is missing or unreadable, and that null is
        // passed to setFilter unchanged.
        s_eventFilter.setFilter(storedFilter);


        // Cleared first, so keys missing from the stored map do not linger. With no stored file,
        // the map ends up empty.
        s_identifiers.clear();

        HashMap<String, String> storedIdentifiers = (HashMap<String, String>) readObjectFromFile(Constants.FILE_IDENTIFIERS);
        if (storedIdentifiers != null) {
            s_identifiers.putAll(storedIdentifiers);
        }

        if (doesUseAdjust()) {
            Adjust.onResume(context);
        }

        if (doesUseLocalytics()) {
            Localytics.openSession();
            Localytics.upload();

            // In-app messages and test mode need a FragmentActivity. Other contexts only get the
            // session calls above.
            if (context instanceof FragmentActivity) {
                Localytics.setInAppMessageDisplayActivity((FragmentActivity) context);
                Localytics.handleTestMode(((FragmentActivity) context).getIntent());
            }
        }

        // The stored set replaces the in-memory one only when it could be read.
        Set<String> timedEvent = (Set<String>) readObjectFromFile(Constants.FILE_TIMED_EVENT_NAMES);
        if (timedEvent != null) {
            s_timedEvent = timedEvent;
        }

        // A copy, because ReadTimedEvent removes names whose files cannot be converted.
        Iterator<String> itor = new HashSet<String>(s_timedEvent).iterator();
        while (itor.hasNext()) {
            String name = itor.next();

            TimedEvent obj = ReadTimedEvent(name);
            if (obj != null && obj.onResume()) {
                writeObjectToFile(timedEventFileName(obj.getEventName()), obj);
            }
        }
    }

    /**
     * Returns the stored TimedEvent for a name, or null when its file is missing or unreadable. A
     * stored TimedEventInfo is converted into a TimedEvent. If the cast or that conversion throws,
     * the file is deleted and the name is dropped from the persisted set, so later lookups fail
     * the contains check.
     */
    private static TimedEvent ReadTimedEvent(String eventName) {
        TimedEvent timedEvent = null;
        Object object = readObjectFromFile(timedEventFileName(eventName));
        try {
            timedEvent = (TimedEvent) object;
        } catch (ClassCastException e) {
            try {
                // Backward-compatibility: convert a stored TimedEventInfo into a TimedEvent
                LogD("TimedEvent backward-compatibility code");
                timedEvent = new TimedEvent((TimedEventInfo) object);
            } catch (Exception e1) {
                LogD("TimedEvent backward-compatibility error occured, so the file removed. ");
                // The name is removed only if the delete succeeds, which keeps the name set and
                // the files in step.
                if (deleteFile(timedEventFileName(eventName))) {
                    s_timedEvent.remove(eventName);
                    writeObjectToFile(Constants.FILE_TIMED_EVENT_NAMES, s_timedEvent);
                }
            }
        }

        return timedEvent;
    }

    /**
     * Lets each open timed event react first, rewriting its file when its onPause returns true. It
     * then pauses Adjust and closes and uploads the Localytics session. Unlike onResume, it
     * reloads nothing from files.
     */
    public static void onPause(Context context) {
        LogD("onPause invoked! " + context);

        // A copy, because ReadTimedEvent removes names whose files cannot be converted.
        Iterator<String> itor = new HashSet<String>(s_timedEvent).iterator();
        while (itor.hasNext()) {
            String name = itor.next();
            TimedEvent obj = ReadTimedEvent(name);
            if (obj != null && obj.onPause()) {
                writeObjectToFile(timedEventFileName(obj.getEventName()), obj);

            }
        }

        if (doesUseAdjust()) {
            Adjust.onPause();
        }

        if (doesUseLocalytics()) {
            if (context instanceof FragmentActivity) {
                Localytics.dismissCurrentInAppMessage();
                Localytics.clearInAppMessageDisplayActivity();
            }
            Localytics.closeSession();
            Localytics.upload();
        }


    }

    /**
     * Forwarded to Adjust only while its bit is set. The listener is not stored here.
     */
    public static void setOnFinishedListener(OnFinishedListener onFinishedListener) {
        LogD("setOnFinishedListener invoked! " + onFinishedListener.toString());

        if (doesUseAdjust()) {
           Adjust.setOnFinishedListener(onFinishedListener);
        }
    }

    public static void trackEvent(String eventName) {
        LogD("trackEvent invoked! " + eventName);
        trackEvent(eventName, null);
    }

    /**
     * Sends one event to every active back end once the event filter allows it, giving each back
     * end its own map. Adjust gets the event name, then the stored identifiers, then the
     * parameters, so a parameter overrides an identifier with the same key. Localytics gets only
     * the parameters. Google Analytics gets the name plus custom metrics.
     */
    public static void trackEvent(String eventName, Map<String, String> parameters) {
        LogD("trackEvent invoked! " + eventName);
        String logqc = eventName;

        if (parameters != null) {
            LogD(" with param " + parameters.toString());
            logqc += parameters.toString();
        }

        // A filtered event is only logged and reaches no back end.
        if (!s_eventFilter.doLetEventSend(eventName)) {
            LogD("Event '" + eventName + "' couldn't be sent, it's filtered!");
        } else {
            LogQC(logqc);
            if (doesUseAdjust()) {
                Map<String, String> dic = new HashMap<String, String>();

                dic.put(Constants.TRACK_KEY_EVENT, eventName);

                if (!s_identifiers.isEmpty()) {
                    dic.putAll(s_identifiers);
                }

                if (parameters != null) {
                    dic.putAll(parameters);
                }

                // A revenue key turns the event into an Adjust revenue call, and its value must
                // parse as a double. Otherwise a generic event is sent, followed by a second event
                // carrying the token of the postback slot, if one is named.
                if (dic.containsKey(Constants.TRACK_KEY_REVENUE)) {
                    Adjust.trackRevenue(Double.parseDouble(dic.get(Constants.TRACK_KEY_REVENUE)), null, dic);
                } else {
                    Adjust.trackEvent(null, dic);
                    if (dic.containsKey(Constants.TRACK_KEY_POSTBACK)) {
                        // Example: a postback value of "3" looks up TRACK_KEY_POSTBACK + "3",
                        // which was filled from SAPBEvent3. An empty slot gives null and no second
                        // event.
                        String eventToken = postBackMap.get(Constants.TRACK_KEY_POSTBACK + dic.get(Constants.TRACK_KEY_POSTBACK));
                        if (eventToken != null) {
                            Adjust.trackEvent(eventToken);
                        }
                    }
                }
            }

            if (doesUseLocalytics()) {
                Map<String, String> dic = new HashMap<String, String>();

                if (parameters != null)
                    dic.putAll(parameters);

                // A screen event is sent as a screen view named by the screen-name parameter, not
                // as a tagged event.
                if (eventName.equalsIgnoreCase(Constants.TRACK_VALUE_SCREEN)) {
                    Localytics.tagScreen(dic.get(Constants.TRACK_KEY_SCREENNAME));
                } else if (dic.isEmpty()) {
                    Localytics.tagEvent(eventName);
                } else if (dic.containsKey(Constants.TRACK_KEY_REVENUE)) {
                    // Example: revenue "1.99" times 100 formats as "199" and is sent as the value
                    // 199. An unparseable value is logged, and the event is skipped for Localytics
                    // only.
                    String valueToSumAsString = dic.get(Constants.TRACK_KEY_REVENUE);
                    try {
                        double valueToSum = Double.parseDouble(valueToSumAsString);
                        String str = String.format("%.0f", valueToSum * 100); // Convert to cents
                        long value = Long.parseLong(str);

                        Localytics.tagEvent(eventName, dic, value);
                    } catch (Exception ex) {
                        LogD(ex.getMessage());
                    }

                } else {
                    Localytics.tagEvent(eventName, dic);
                }

            }

            if (doesUseGoogleAnalytics()) {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

                // Custom metrics can only be taken from event parameters
                if (parameters != null && Googlemap != null) {
                    // Slots 1 to 10 match Googlemap1 to Googlemap10. A "revenue" mapping always
                    // fills metric 1 with the amount and metric 2 with 1, whatever its own slot;
                    // any other name fills metric i. Values must parse as float, so revenue "1.99"
                    // gives metric 1 = 1.99 and metric 2 = 1.
                    for(int i=1; i<11; i++) {
                        String metricName = Googlemap.get("Googlemap" + Integer.toString(i));
                        if (metricName == null) {
                            continue;
                        }
                        if (metricName.equals(Constants.TRACK_KEY_REVENUE)) {
                            if(parameters.containsKey(metricName)){
                                builder.setCustomMetric(2, 1f);
                                builder.setCustomMetric(1, (Float.parseFloat(parameters.get(Constants.TRACK_KEY_REVENUE))));
                            }
                        } else {
                            if(parameters.containsKey(metricName)){
                                builder.setCustomMetric(i, (Float.parseFloat(parameters.get(metricName))));
                            }
                        }
                    }
                }

                // The event name serves as both category and action. No label or value is set.
                builder.setCategory(eventName).setAction(eventName);

                tracker.send(builder.build());
            }
        }
    }

    /**
     * No parameters, and stopOnPause defaults to true.
     */
    public static void trackTimedEventBegin(String eventName) {
        trackTimedEventBegin(eventName, null, true);
    }

    public static void trackTimedEventBegin(String eventName, boolean stopOnPause) {
        trackTimedEventBegin(eventName, null, stopOnPause);
    }

    /**
     * Adds the name to the persisted set and writes a new TimedEvent file. That file replaces any
     * earlier stored event with the same name, and the set keeps no duplicates.
     */
    public static void trackTimedEventBegin(String eventName, Map<String, String> parameters, boolean stopOnPause) {
        LogD("trackTimedEventBegin invoked!" + eventName);

        if (parameters != null) {
            LogD(" with param " + parameters.toString());
        }

        s_timedEvent.add(eventName);
        TimedEvent obj = new TimedEvent(eventName, parameters, stopOnPause);

        // The name set is written before the event file. Both writes go through writeObjectToFile,
        // which only logs failures.
        writeObjectToFile(Constants.FILE_TIMED_EVENT_NAMES, s_timedEvent);
        writeObjectToFile(timedEventFileName(obj.getEventName()), obj);
    }

    /**
     * Merges extra parameters into a stored timed event and writes it back. An unknown name is
     * only logged.
     */
    public static void trackTimedEventAppend(String eventName, Map<String, String> parameters) {
        LogD("trackTimedEventAppend invoked!" + eventName);

        if (parameters != null) {
            LogD(" with param " + parameters.toString());
        }

        if (!s_timedEvent.contains(eventName)) {
            LogD("The TimedEvent '" + eventName + "' doesn't exists!");
        } else {
            TimedEvent obj = ReadTimedEvent(eventName);

            if (obj != null) {
                obj.appendParameters(parameters);
                writeObjectToFile(timedEventFileName(obj.getEventName()), obj);
            }
        }
    }

    public static void trackTimedEventEnd(String eventName) {
        trackTimedEventEnd(eventName, null);
    }

    /**
     * Closes a timed event. It merges the final parameters, updates the interval, and sends the
     * result through trackEvent, so the event filter and every active back end apply. It then
     * deletes the event's file and drops its name, but the name stays in the set if the delete
     * fails.
     */
    public static void trackTimedEventEnd(String eventName, Map<String, String> parameters) {
        LogD("trackTimedEventEnd invoked!" + eventName);

        if (parameters != null) {
            LogD(" with param " + parameters.toString());
        }

        if (!s_timedEvent.contains(eventName)) {
            LogD("The TimedEvent '" + eventName + "' doesn't exists!");
        } else {
            TimedEvent obj = ReadTimedEvent(eventName);

            if (obj != null) {
                obj.appendParameters(parameters);
                obj.updateInterval();

                trackEvent(eventName, obj.getParametersWithInterval());

                if (deleteFile(timedEventFileName(eventName))) {
                    s_timedEvent.remove(eventName);
                    writeObjectToFile(Constants.FILE_TIMED_EVENT_NAMES, s_timedEvent);
                }
            }
        }
    }

    /**
     * A null list is ignored. Otherwise the filter is changed and saved, so onResume restores it.
     */
    public static void setFilter(Set<String> list, boolean bWhiteList) {
        LogD("setFilter invoked! list:" + list + " bWhiteList:" + bWhiteList);

        if (list != null) {
            s_eventFilter.setFilter(list, bWhiteList);
            writeObjectToFile(Constants.FILE_EVENTFILTER, s_eventFilter);
        }
    }

    /**
     * Stored under the reserved identifier key, so it is added to every later Adjust event.
     * Localytics receives it only when it is not null.
     */
    public static void setCustomerID(String customerId) {
        LogD("setCustomerID invoked! customerId:" + customerId);

        if (s_identifiers.containsKey(Constants.RESERVED_KEY_IDENTIFIER)) {
            s_identifiers.remove(Constants.RESERVED_KEY_IDENTIFIER);
        }

        s_identifiers.put(Constants.RESERVED_KEY_IDENTIFIER, customerId);
        writeObjectToFile(Constants.FILE_IDENTIFIERS, s_identifiers);

        if (doesUseLocalytics()) {
            if (customerId != null) {
                Localytics.setCustomerId(customerId);
            }
        }
    }

    /**
     * Saved to file and merged into later Adjust events. It is also forwarded to Localytics while
     * that bit is set.
     */
    public static void setIdentifier(String key, String value) {
        LogD("setIdentifier invoked! key:" + key + " value:" + value);

        if (s_identifiers.containsKey(key)) {
            s_identifiers.remove(key);
        }

        s_identifiers.put(key, value);
        writeObjectToFile(Constants.FILE_IDENTIFIERS, s_identifiers);

        if (doesUseLocalytics()) {
            Localytics.setIdentifier(key, value);
        }
    }

    public static void appWillOpenUrl(Uri url) {
        LogD("appWillOpenUrl invoked! " + url.toString());

        if (doesUseAdjust()) {
                Adjust.appWillOpenUrl(url);
        }
    }

    /**
     * Like the two methods around it, this forwards only while the Adjust bit is set, and a call
     * made while the bit is off is not replayed later.
     */
    public static void appDidLaunch(Context context, String appToken, String environment, String logLevel, boolean eventBuffering) {
        LogD("appDidLaunch invoked! context:" + context + " appToken:" + appToken + " environment:" + environment + " logLevel:" + logLevel + " eventBuffering:" + eventBuffering);
        if (doesUseAdjust()) {
            Adjust.appDidLaunch(context, appToken, environment, logLevel, eventBuffering);
        }
    }

    public static void setSdkPrefix(String sdkPrefix) {
        LogD("setSdkPrefix invoked! " + sdkPrefix);
        if (doesUseAdjust()) {
            Adjust.setSdkPrefix(sdkPrefix);
        }
    }

    /**
     * URL encoding turns any event name into a single file name. Example: "level 1/boss" becomes
     * the prefix plus "level+1%2Fboss". The catch branch returns null.
     */
    private static String timedEventFileName(String str) {
        String inName = null;
        try {
            inName = Constants.FILE_TIMED_EVENT_PREFIX + URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogE("TimedEvent FileName has UnsupportedEncodingException", e);
        }

        return inName;
    }

    /**
     * Deletes from the app's private files directory. Returns false when the file did not exist or
     * could not be removed.
     */
    private static Boolean deleteFile(String inName) {
        return s_appContext.deleteFile(inName);
    }

    /**
     * Serializes one object into a private file, replacing its previous contents. Failures are
     * logged and not rethrown, so callers cannot tell whether the write happened.
     */
    private static void writeObjectToFile(String inName, Object obj) {
        try {
            FileOutputStream os = s_appContext.openFileOutput(inName, Context.MODE_PRIVATE);
            BufferedOutputStream bo = new BufferedOutputStream(os);
            ObjectOutputStream oos = new ObjectOutputStream(bo);
            try {
                oos.writeObject(obj);
                LogD("Object was written " + obj.toString());
            } catch (NotSerializableException e) {
                LogE("Failed to serialize Object", e);
            } finally {
                // Closing the object stream also flushes the buffer and closes the file stream
                // beneath it.
                oos.close();
            }
        } catch (Exception e) {
            LogE("Failed to write Object to file " + inName, e);
        }
    }

    /**
     * Returns the deserialized object, or null on any failure. A missing file is logged at debug
     * level, and other failures are logged as errors.
     */
    private static Object readObjectFromFile(String readFile) {
        try {
            FileInputStream is = s_appContext.openFileInput(readFile);
            BufferedInputStream bi = new BufferedInputStream(is);
            ObjectInputStream ois;
            try {
                // If the stream header cannot be read, the file stream is closed here before the
                // exception is rethrown, because no ObjectInputStream exists yet to close it. The
                // outer catch then logs the error and returns null.
                ois = new ObjectInputStream(bi);
            } catch (IOException e) {
                is.close();
                throw e;
            }

            try {
                Object obj = ois.readObject();
                LogD("Object is read. " + obj.toString());

                return obj;
            } catch (ClassNotFoundException e) {
                LogE("Failed to find Object", e);
            } catch (IOException e) {
                LogE("Failed to read Object", e);
            } catch (ClassCastException e) {
                LogE("Failed to cast Object object", e);
            } finally {
                // Runs before the return above completes, so the stream is closed on success as
                // well.
                ois.close();
            }
        } catch (FileNotFoundException e) {
            LogD("'" + readFile + "' file not found");
        } catch (Exception e) {
            LogE("Failed to read " + readFile + " file", e);
        }

        return null;
    }
}
