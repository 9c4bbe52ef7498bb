/*
 * Shared header of every callback result: each subclass writes and reads id, errorCode and
 * errorExtra first, in that order.
 */
package com.obvalin.sdk.result;

import android.os.Parcelable;

import java.io.Serializable;

/**
 * 所有回调结果的基类。子类在writeToParcel中先写这三个字段。
 */
public abstract class ActionResult implements Parcelable, Serializable {
    /** 本次callback的id */
    public int id;
    /** 错误码，200为成功 */
    public int errorCode;
    public String errorExtra;
}
