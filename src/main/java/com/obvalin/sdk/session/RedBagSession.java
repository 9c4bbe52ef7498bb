/*
 * Carries a red envelope message together with its chat session metadata, extending RedEnvelope
 * with sender, recipient, timing and flag fields. An instance can be built from JSON through
 * JsonUtils or passed through an Android Parcel. For the Parcel path, writeToParcel and the
 * private Parcel constructor must handle the same fields in the same order, including the
 * inherited RedEnvelope fields at the end.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.redenvelope.RedEnvelope;
import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

public class RedBagSession extends RedEnvelope implements Parcelable, Serializable {
    
    public int id;
    public String from;
    public String to;
    public int chatType;
    public int sendTime;
    public String imdnId;
    public boolean needReport;
    public boolean isSilence;
    public int directedType;
    
    public RedBagSession() {}
    
    private RedBagSession(Parcel in) {
        id = in.readInt();
        from = in.readString();
        to = in.readString();
        chatType = in.readInt();
        sendTime = in.readInt();
        imdnId = in.readString();
        // Each boolean travels as a one-element boolean array. readBooleanArray fills this
        // existing array, which is reused for the second flag, so its length must stay equal to
        // the written length of 1.
        boolean[] bArray = new boolean[1];
        in.readBooleanArray(bArray);
        needReport = bArray[0];
        in.readBooleanArray(bArray);
        isSilence = bArray[0];
        directedType = in.readInt();
        // The inherited RedEnvelope fields follow, read in the same order that writeToParcel
        // writes them.
        serviceType = in.readString();
        title = in.readString();
        author = in.readString();
        thumbLink = in.readString();
        originalLink = in.readString();
        sourceLink = in.readString();
        mainText = in.readString();
        mediaUuid = in.readString();
        contentXml = in.readString();
    }
    
    public static RedBagSession fromJson(String jsonString) {
        return JsonUtils.fromJson(jsonString, RedBagSession.class);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeInt(chatType);
        dest.writeInt(sendTime);
        dest.writeString(imdnId);
        // The same one-element array is written once holding needReport, then overwritten with
        // isSilence and written again, matching the two reads in the constructor.
        boolean[] bArray = {needReport};
        dest.writeBooleanArray(bArray);
        bArray[0] = isSilence;
        dest.writeBooleanArray(bArray);
        dest.writeInt(directedType);
        dest.writeString(serviceType);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(thumbLink);
        dest.writeString(originalLink);
        dest.writeString(sourceLink);
        dest.writeString(mainText);
        dest.writeString(mediaUuid);
        dest.writeString(contentXml);
        
    }
    
    public static final Parcelable.Creator<RedBagSession> CREATOR = 
            new Parcelable.Creator<RedBagSession>() {
        
        @Override
        public RedBagSession createFromParcel(Parcel source) {
            return new RedBagSession(source);
        }
        
        @Override
        public RedBagSession[] newArray(int size) {
            return new RedBagSession[size];
        }
    };
    
}
