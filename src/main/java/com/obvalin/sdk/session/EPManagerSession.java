/*
 * Carries a session id, error code, operation and EndPoint array, transportable by Parcel, Java
 * serialization or JSON. The Parcel writer and the CREATOR reader follow the same order: id, code,
 * operation, then the endpoint array.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;
import java.util.Arrays;

public class EPManagerSession implements Parcelable, Serializable{
    /** sessionID*/
    public int id;
    /** 错误码*/
    public int code;
    /** 操作*/
    public int operation;
    /** EndPointList*/
    public EndPoint[] endpoints;
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(code);
        dest.writeInt(operation);
        dest.writeParcelableArray(endpoints, 0);
    }

    public static final Parcelable.Creator<EPManagerSession> CREATOR = new Creator<EPManagerSession>() {
        
        @Override
        public EPManagerSession createFromParcel(Parcel source) {
            EPManagerSession epManagerSession = new EPManagerSession();
            epManagerSession.id = source.readInt();
            epManagerSession.code = source.readInt();
            epManagerSession.operation = source.readInt();
            Parcelable[] endPoints = source.readParcelableArray(EndPoint.class.getClassLoader());
            // A null endpoints array round-trips as null; otherwise Arrays.copyOf turns the
            // untyped Parcelable[] into an EndPoint[] of the same length, which a plain cast could
            // not do.
            if(endPoints != null){
                epManagerSession.endpoints = Arrays.copyOf(endPoints, endPoints.length, EndPoint[].class);
            }
            return epManagerSession;
        }
        
        @Override
        public EPManagerSession[] newArray(int size) {
            return new EPManagerSession[size];
        }
    };
    
    public static EPManagerSession fromJson(String json){
        // Delegates to JsonUtils with EPManagerSession as the target type.
        return JsonUtils.fromJson(json, EPManagerSession.class);
    }
}
