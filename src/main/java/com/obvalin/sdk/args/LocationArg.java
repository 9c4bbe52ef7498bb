/*
 * Holds one location read from a location message: sender, coordinates, label and radius, each
 * stored as given with no range check.
 */
package com.obvalin.sdk.args;

import java.io.Serializable;

/**
 * 从位置消息的xml中读出的位置
 */
public class LocationArg implements Serializable {
    /** 发送者号码 */
    public String entity;
    public double longitude;
    public double latitude;
    public String label;
    /** 半径(米) */
    public double radius;

    public LocationArg(String entity, double longitude, double latitude, String label, double radius) {
        this.entity = entity;
        this.longitude = longitude;
        this.latitude = latitude;
        this.label = label;
        this.radius = radius;
    }
}
