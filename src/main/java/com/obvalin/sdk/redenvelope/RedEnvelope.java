/*
 * Holds the nine string fields of one red envelope and moves them in three ways: as an Android
 * Parcel through writeToParcel and the Parcel constructor, through Java serialization, or by
 * copying from a RedBagSession with from(). Writing and reading the parcel visit the fields in one
 * fixed order, so the two lists must change together. The fields are public and also wrapped by
 * getters and setters, so callers may use either; nothing here checks or transforms the values.
 */
package com.obvalin.sdk.redenvelope;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.session.RedBagSession;

import java.io.Serializable;

/**
 * 业务包装类，如果你在客户端使用了这个红包sdk，那么你需要在这里把你收到的红包
 * 数据封装进来。一个red envelope包含了红包里所有的业务信息。
 */
public class RedEnvelope implements Parcelable, Serializable {
    /**
     * The class stores serviceType exactly as given and never checks it against these constants,
     * so any matching is up to callers.
     */
    public static final String COMPETE_RED_BAG = "competeRedBag";
    public static final String GENERATE_RED_BAG = "generateRedBag";
    public static final String MOBILE_START = "{mobile}";
    public static final String MOBILE_END = "{/mobile}";

    /**
     * Java serialization compares this number when reading, so changing it makes previously
     * serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;
    /** 业务类型 */
    public String serviceType;
    /** 标题 */
    public String title;
    /** 作者 */
    public String author;
    /** 缩略图url */
    public String thumbLink;
    /** 原始消息url */
    public String originalLink;
    /** 消息最终展示页面url */
    public String sourceLink;
    /** 主短信内容 */
    public String mainText;
    /** 图片或视频uuid */
    public String mediaUuid;
    /** 红包内容对应的xml */
    public String contentXml;

    /**
     * Leaves every field null; from() starts from this and fills each field through its setter.
     */
    public RedEnvelope() {
    }

    /**
     * 一个RedEnvelop封装了红包的所有数据
     *
     * @param serviceType  业务类型
     * @param title        标题
     * @param author       作者
     * @param thumbLink    缩略图url
     * @param originalLink 原始消息url
     * @param sourceLink   消息最终展示页面url
     * @param mainText     主短信内容
     * @param mediaUuid    图片或视频uuid
     * @param contentXml   红包内容对应的xml
     */
    public RedEnvelope(String serviceType, String title, String author,
                       String thumbLink, String originalLink, String sourceLink,
                       String mainText, String mediaUuid, String contentXml) {
        this.serviceType = serviceType;
        this.title = title;
        this.author = author;
        this.thumbLink = thumbLink;
        this.originalLink = originalLink;
        this.sourceLink = sourceLink;
        this.mainText = mainText;
        this.mediaUuid = mediaUuid;
        this.contentXml = contentXml;
    }

    /**
     * Reads the nine strings in exactly the order writeToParcel writes them; a Parcel carries no
     * field names, so swapping two reads would silently put, for example, the title into author. A
     * field written as null reads back as null.
     */
    protected RedEnvelope(Parcel in) {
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

    /**
     * Android finds this through the public static field named CREATOR and uses it to rebuild
     * instances from a Parcel and to size typed arrays.
     */
    public static final Creator<RedEnvelope> CREATOR = new Creator<RedEnvelope>() {
        @Override
        public RedEnvelope createFromParcel(Parcel in) {
            return new RedEnvelope(in);
        }

        @Override
        public RedEnvelope[] newArray(int size) {
            return new RedEnvelope[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors, which fits since only strings are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout mirrored by the Parcel constructor; a new field must go
        // at the same position in both.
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

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getThumbLink() {
        return thumbLink;
    }

    public void setThumbLink(String thumbLink) {
        this.thumbLink = thumbLink;
    }

    public String getOriginalLink() {
        return originalLink;
    }

    public void setOriginalLink(String originalLink) {
        this.originalLink = originalLink;
    }

    public String getSourceLink() {
        return sourceLink;
    }

    public void setSourceLink(String sourceLink) {
        this.sourceLink = sourceLink;
    }

    public String getMainText() {
        return mainText;
    }

    public void setMainText(String mainText) {
        this.mainText = mainText;
    }

    public String getMediaUuid() {
        return mediaUuid;
    }

    public void setMediaUuid(String mediaUuid) {
        this.mediaUuid = mediaUuid;
    }

    public String getContentXml() {
        return contentXml;
    }

    public void setContentXml(String contentXml) {
        this.contentXml = contentXml;
    }

    @Override
    public String toString() {
        // Lists all nine fields; a null field prints as the text null inside the quotes.
        return "RedEnvelope{" +
                "serviceType='" + serviceType + '\'' +
                ", title='" + title + '\'' +
                ", author='" + author + '\'' +
                ", thumbLink='" + thumbLink + '\'' +
                ", originalLink='" + originalLink + '\'' +
                ", sourceLink='" + sourceLink + '\'' +
                ", mainText='" + mainText + '\'' +
                ", mediaUuid='" + mediaUuid + '\'' +
                ", contentXml='" + contentXml + '\'' +
                '}';
    }

    /**
     * Copies the same nine fields by name from the session; a null session throws
     * NullPointerException at the first field access. The new object refers to the session's own
     * String instances.
     */
    public static RedEnvelope from(RedBagSession session) {
        RedEnvelope redEnvelope = new RedEnvelope();
        redEnvelope.setServiceType(session.serviceType);
        redEnvelope.setTitle(session.title);
        redEnvelope.setAuthor(session.author);
        redEnvelope.setThumbLink(session.thumbLink);
        redEnvelope.setOriginalLink(session.originalLink);
        redEnvelope.setSourceLink(session.sourceLink);
        redEnvelope.setMainText(session.mainText);
        redEnvelope.setMediaUuid(session.mediaUuid);
        redEnvelope.setContentXml(session.contentXml);
        return redEnvelope;
    }
}
