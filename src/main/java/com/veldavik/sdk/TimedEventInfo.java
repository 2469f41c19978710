package com.veldavik.sdk;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The older stored form of a timed event, kept so that files written in it can still be read and
 * converted into a TimedEvent.
 */
public class TimedEventInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    String eventName;
    HashMap<String, String> parameters;
    boolean stopOnPause;
    long startTime;
}
