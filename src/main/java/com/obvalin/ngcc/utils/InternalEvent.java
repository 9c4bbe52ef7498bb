/*
 * Holds one location event as string fields plus a free-form map of extra string properties. Every
 * field starts as an empty string rather than null, so readers can use the values without null
 * checks. Values are set one at a time through the setters and putAttribute, and getProp reads the
 * map back with the same empty-string fallback.
 */
package com.obvalin.ngcc.utils;

import java.util.HashMap;
import java.util.Map;

public class InternalEvent {

    private String timeOffset = "";
    private String pos = "";
    private String radius = "";
    private String retentionExpiry = "";
    private String timeStamp = "";
    /**
     * Extra named values without dedicated fields; later puts under the same key overwrite earlier
     * ones.
     */
    private Map<String, String> props = new HashMap<>();

    /**
     * Returns "" both when the key was never put and when it was put with a null value.
     */
    public String getProp(String key) {
        String value = props.get(key);
        if (value == null) {
            return "";
        }
        return value;
    }

    public String getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(String timeOffset) {
        this.timeOffset = timeOffset;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public String getRetentionExpiry() {
        return retentionExpiry;
    }

    public void setRetentionExpiry(String retentionExpiry) {
        this.retentionExpiry = retentionExpiry;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Hands out the field itself, so changes made through the returned map affect this event.
     */
    public Map<String, String> getProps() {
        return props;
    }

    public void putAttribute(String nameStr, String valueStr) {
        props.put(nameStr, valueStr);
    }
}
