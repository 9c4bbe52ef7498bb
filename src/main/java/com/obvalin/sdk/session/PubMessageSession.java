/*
 * Carries one public-account message: an id, sender, recipient, the imdnId, and a list of
 * PubMediaBasic articles. The scalars are parcelled first, then the list as a typed list. CREATOR
 * rebuilds it using PubMediaBasic.CREATOR, so the element type's own parcel layout decides how
 * each article round-trips.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 公众号消息，article为图文列表
 */
public class PubMessageSession implements Parcelable, Serializable {
    public int id;
    public String from;
    public String to;
    public String imdnId;
    public ArrayList<PubMediaBasic> article;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(imdnId);
        // writeTypedList writes a length followed by each element, or a null marker when article
        // is null.
        dest.writeTypedList(article);
    }

    public static final Parcelable.Creator<PubMessageSession> CREATOR = new Parcelable.Creator<PubMessageSession>() {

        @Override
        public PubMessageSession createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            PubMessageSession result = new PubMessageSession();
            result.id = source.readInt();
            result.from = source.readString();
            result.to = source.readString();
            result.imdnId = source.readString();
            // createTypedArrayList reads the length that writeTypedList wrote and returns null
            // when the list was null. It builds each element through PubMediaBasic.CREATOR.
            result.article = source.createTypedArrayList(PubMediaBasic.CREATOR);
            return result;
        }

        @Override
        public PubMessageSession[] newArray(int size) {
            return new PubMessageSession[size];
        }
    };

    public static PubMessageSession fromJson(String json) {
        return JsonUtils.fromJson(json, PubMessageSession.class);
    }
}
