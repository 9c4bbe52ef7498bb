/*
 * A Data is filled through its three setters and passed to upload; the call returns at once and
 * leaves the Data as it was.
 */
package com.obvalin.rongtalk.utils;

/**
 * Usage statistics of a login: the number, the device and the time. Their upload went to an
 * analytics server of the operator's that can't be had here, so it goes nowhere.
 */
public class Statistics {

    public static class Data {
        private String mobile;
        private String deviceId;
        private long timestamp;

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    public static void upload(Data data) {
    }
}
