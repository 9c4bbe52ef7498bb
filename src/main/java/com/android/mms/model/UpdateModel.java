/*
 * Holds the outcome of an update check: a result code, an interval and a nested UpdateInfoModel.
 * Every field is public and also reachable through a getter and setter, and toString prints all
 * three.
 */
package com.android.mms.model;

public class UpdateModel {
    public int update_result;
    public int update_interval;
    public UpdateInfoModel update_info;

    public int getUpdate_interval() { return update_interval; }

    public void setUpdate_interval(int update_interval) { this.update_interval = update_interval; }

    public int getUpdate_result() { return update_result; }

    public void setUpdate_result(int update_result) { this.update_result = update_result; }

    public UpdateInfoModel getUpdateInfoModel() {
        return update_info;
    }

    public void setUpdateInfoModel(UpdateInfoModel update_info) {
        this.update_info = update_info;
    }

    /**
     * Stores the arguments as given, so update_info may be null, and toString then prints "null"
     * for it.
     */
    public UpdateModel(int update_result, int update_interval, UpdateInfoModel update_info) {
        this.update_result = update_result;
        this.update_interval = update_interval;
        this.update_info = update_info;
    }

    @Override
    public String toString() {
        return "UpdateModel{" +
                "update_interval=" + update_interval +
                ", update_result=" + update_result +
                ", updateInfoModel=" + update_info +
                '}';
    }
}
