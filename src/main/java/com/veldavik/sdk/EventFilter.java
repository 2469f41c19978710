package com.veldavik.sdk;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A white list lets only its names through, a black list stops its names. A new filter is an empty
 * black list, so every event passes.
 */
public class EventFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> list = new HashSet<String>();
    private boolean whiteList = false;

    public void setFilter(Set<String> list, boolean whiteList) {
        this.list = new HashSet<String>(list);
        this.whiteList = whiteList;
    }

    /**
     * Takes over another filter's list and kind; null, for a filter that was never saved, keeps
     * this one as it is.
     */
    public void setFilter(EventFilter filter) {
        if (filter != null) {
            setFilter(filter.list, filter.whiteList);
        }
    }

    public boolean doLetEventSend(String eventName) {
        return list.contains(eventName) == whiteList;
    }
}
