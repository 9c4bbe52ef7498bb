/*
 * Carries one card message as a flat set of public fields that can cross Android process
 * boundaries through Parcel or be written with Java serialization. writeToParcel and
 * CREATOR.createFromParcel are a matched pair: the writer emits every field in one fixed order and
 * the reader pulls them back in that same order, so this sequence is the wire format. Nothing is
 * validated, and any string field may be null.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 表示卡片消息
 */
public class CardMessageSession implements Parcelable, Serializable{
    public int id;
    public String from;
    public String to;
    public int chatType;
    public int sendTime;
    public String imdnId;
    public boolean needReport;
    public boolean isSilence;
    public int directedType;
    public String createTime;
    public int activeStatus;
    public int forwardable;
    public String paUuid;
    // 标题
    public String title;
    // 作者
    public String author;
    // 略缩图地址
    public String thumbLink;
    // 原文地址
    public String originalLink;
    // 信息源地址
    public String sourceLink;
    // 摘要
    public String mainText;
    public String mediaUuid;
    public String bodyLink;
    // 原始的xml数据
    public String contentXml;

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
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
        // Each boolean goes out as a one-element array, so the reader must supply an array of
        // exactly length one or Parcel rejects the length mismatch.
        dest.writeBooleanArray(new boolean[]{needReport});
        dest.writeBooleanArray(new boolean[]{isSilence});
        dest.writeInt(directedType);
        dest.writeString(createTime);
        dest.writeInt(activeStatus);
        dest.writeInt(forwardable);
        dest.writeString(paUuid);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(thumbLink);
        dest.writeString(originalLink);
        dest.writeString(sourceLink);
        dest.writeString(mainText);
        dest.writeString(mediaUuid);
        dest.writeString(bodyLink);
        dest.writeString(contentXml);
    }

    public static final Parcelable.Creator<CardMessageSession> CREATOR = new Creator<CardMessageSession>() {
        
        @Override
        public CardMessageSession createFromParcel(Parcel source) {
            boolean[] booleanArray;
            // Builds the instance with the no-argument constructor, then assigns fields in the
            // write order; moving or inserting a read here without the same change in
            // writeToParcel shifts every later value onto the wrong field.
            CardMessageSession mSession = new CardMessageSession();
            mSession.id = source.readInt();
            mSession.from = source.readString();
            mSession.to = source.readString();
            mSession.chatType = source.readInt();
            mSession.sendTime = source.readInt();
            mSession.imdnId = source.readString();
            // needReport and isSilence are each read through their own one-element array, in the
            // same order they were written.
            booleanArray = new boolean[1];
            source.readBooleanArray(booleanArray);
            mSession.needReport = booleanArray[0];
            booleanArray = new boolean[1];
            source.readBooleanArray(booleanArray);
            mSession.isSilence = booleanArray[0];
            mSession.directedType = source.readInt();
            mSession.createTime = source.readString();
            mSession.activeStatus = source.readInt();
            mSession.forwardable = source.readInt();
            mSession.paUuid = source.readString();
            mSession.title = source.readString();
            mSession.author = source.readString();
            mSession.thumbLink = source.readString();
            mSession.originalLink = source.readString();
            mSession.sourceLink = source.readString();
            mSession.mainText = source.readString();
            mSession.mediaUuid = source.readString();
            mSession.bodyLink = source.readString();
            mSession.contentXml = source.readString();
            return mSession;
        }

        @Override
        public CardMessageSession[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new CardMessageSession[size];
        }
    };
}
