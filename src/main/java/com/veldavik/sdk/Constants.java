/*
 * Holds shared names for stored files, config and tracking keys, plus activation bit flags used
 * across the SDK.
 */
package com.veldavik.sdk;

public interface Constants {
    String FILE_IDENTIFIERS = ".identifiers";
    String FILE_TIMED_EVENT_NAMES = ".timedEventNames";
    String FILE_TIMED_EVENT_PREFIX = ".timedEvent_";
    String FILE_EVENTFILTER = ".eventFilter";
    String SDK_VERSION = "1.0";
    String CONFIG_FILENAME = "saanalytics_1.0";
    String CONFIG_ACTIVATE_KEY = "activate";
    String TRACK_KEY_EVENT = "event";
    String TRACK_KEY_REVENUE = "revenue";
    String TRACK_KEY_TIMEDEVENT_INTERVAL = "intervalSec";
    String TRACK_KEY_POSTBACK = "postBack";
    String TRACK_KEY_SCREENNAME = "screenName";
    String TRACK_ENABLE = "tracking_enabled";
    String TRACK_DISABLE = "tracking_disabled";
    String TRACK_VALUE_SCREEN = "Screen";
    /**
     * Each activation flag is a distinct power of two, so the flags combine into one mask; for
     * example 1 | 4 gives 5, which sets the first and third bits.
     */
    int ACTIVATE_BIT_FOR_ADJUST = 1;
    int ACTIVATE_BIT_FOR_LOCALYTICS = 2;
    int ACTIVE_BIT_FOR_GOOGLEANALYTICS = 4;
    String RESERVED_KEY_IDENTIFIER = "customer_id";
}
