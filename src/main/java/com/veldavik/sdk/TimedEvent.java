package com.veldavik.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A timed event as kept in its file. Times are wall-clock milliseconds, because the file outlives
 * the process. With stopOnPause the time between onPause and onResume is left out of the interval.
 */
public class TimedEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String eventName;
    private final HashMap<String, String> parameters = new HashMap<String, String>();
    private final boolean stopOnPause;
    private final long startTime;
    private long pauseStart = 0; // 0 while running
    private long pausedTime = 0;
    private long interval = 0;

    public TimedEvent(String eventName, Map<String, String> parameters, boolean stopOnPause) {
        this(eventName, parameters, stopOnPause, System.currentTimeMillis());
    }

    public TimedEvent(TimedEventInfo info) {
        this(info.eventName, info.parameters, info.stopOnPause, info.startTime);
    }

    private TimedEvent(String eventName, Map<String, String> parameters, boolean stopOnPause, long startTime) {
        this.eventName = eventName;
        this.stopOnPause = stopOnPause;
        this.startTime = startTime;
        appendParameters(parameters);
    }

    public String getEventName() {
        return eventName;
    }

    public void appendParameters(Map<String, String> parameters) {
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
    }

    /** Returns whether the event changed and must be written back. */
    public boolean onPause() {
        if (!stopOnPause || pauseStart != 0) {
            return false;
        }
        pauseStart = System.currentTimeMillis();
        return true;
    }

    /** Returns whether the event changed and must be written back. */
    public boolean onResume() {
        if (!stopOnPause || pauseStart == 0) {
            return false;
        }
        pausedTime += System.currentTimeMillis() - pauseStart;
        pauseStart = 0;
        return true;
    }

    public void updateInterval() {
        long end = pauseStart != 0 ? pauseStart : System.currentTimeMillis();
        interval = end - startTime - pausedTime;
    }

    public Map<String, String> getParametersWithInterval() {
        Map<String, String> result = new HashMap<String, String>(parameters);
        result.put(Constants.TRACK_KEY_TIMEDEVENT_INTERVAL, Long.toString(interval / 1000));
        return result;
    }
}
