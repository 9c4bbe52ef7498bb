/*
 * Holds nine string fields describing a published media file and moves them through an Android
 * Parcel. writeToParcel writes the fields in a fixed order, and CREATOR rebuilds an instance
 * through readFromParcel, which reads them back in that same order. The class is also
 * Serializable, so it can go through Java serialization as well.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

@Deprecated
public class PubMediaBasic implements Parcelable, Serializable {
	/**
	 * 缩略图地址
	 */
	public String thumblink;

	/**
	 * 全文地址
	 */
	public String originallink;

	/**
	 * 文件标题
	 */
	public String title;

	/**
	 * 文件大小(单位KB)
	 */
	public String filesize;

	/**
	 * 文件播放时长(秒，仅录音文件类型有)
	 */
	public String duration;

	/**
	 * 文件类型
	 */
	public String filetype;

	/**
	 * 发布者PAID
	 */
	public String pauuid;

	/**
	 * 发布文件创建时间
	 */
	public String createtime;

	/**
	 * 唯一标识发送的多媒体消息
	 */
	public String mediauuid;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order must match readFromParcel exactly: a Parcel stores no field names, so
		// swapping two lines would silently put, for example, the title into filesize.
		dest.writeString(thumblink);
		dest.writeString(originallink);
		dest.writeString(title);
		dest.writeString(filesize);
		dest.writeString(duration);
		dest.writeString(filetype);
		dest.writeString(pauuid);
		dest.writeString(createtime);
		dest.writeString(mediauuid);
	}
	
    public static final Parcelable.Creator<PubMediaBasic> CREATOR =
        new Parcelable.Creator<PubMediaBasic>() {
            @Override
            public PubMediaBasic createFromParcel(Parcel in){
                return readFromParcel(in);
            }
            
            @Override
            public PubMediaBasic[] newArray(int size) {
                return createArray(size);
            }
        };
        
    /**
     * Reads the strings in the order writeToParcel wrote them; a field written as null is read
     * back as null.
     */
    private static PubMediaBasic readFromParcel(Parcel in) {
    	PubMediaBasic basic = new PubMediaBasic();
        basic.thumblink = in.readString();
        basic.originallink = in.readString();
        basic.title = in.readString();
        basic.filesize = in.readString();
        basic.duration = in.readString();
        basic.filetype = in.readString();
        basic.pauuid = in.readString();
        basic.createtime = in.readString();
        basic.mediauuid = in.readString();
        return basic;
    }
    
    /**
     * Backs CREATOR.newArray and returns an array of the requested size with every slot null.
     */
    private static PubMediaBasic[] createArray(int size) {
    	return new PubMediaBasic[size];
    }
    
}
