/*
 * Reports on one message: it names the message by from, to and imdnId, and carries a report type
 * code and a string value. The type code decides how the value is interpreted, as the class
 * comment describes. Parcelling writes and reads the six fields in a fixed order, and fromJson
 * hands parsing to JsonUtils. Nothing here checks reportType or parses reportValue; both pass
 * through as given.
 */
package com.obvalin.sdk.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.utils.JsonUtils;

import java.io.Serializable;

/**
 * 消息报告。reportType为ReportType的值；FILE_PROGRESS时reportValue为"已传/总数"，UPDATE_MSG_ID时为新的消息id
 */
public class ReportMessageSession implements Parcelable, Serializable {
    public int id;
    public String from;
    public String to;
    public String imdnId;
    public int reportType;
    public String reportValue;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, from, to, imdnId, reportType, reportValue. Any reordering breaks
        // createFromParcel.
        dest.writeInt(id);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(imdnId);
        dest.writeInt(reportType);
        dest.writeString(reportValue);
    }

    public static final Parcelable.Creator<ReportMessageSession> CREATOR = new Parcelable.Creator<ReportMessageSession>() {

        @Override
        public ReportMessageSession createFromParcel(Parcel source) {
            // Same order as writeToParcel.
            ReportMessageSession result = new ReportMessageSession();
            result.id = source.readInt();
            result.from = source.readString();
            result.to = source.readString();
            result.imdnId = source.readString();
            result.reportType = source.readInt();
            result.reportValue = source.readString();
            return result;
        }

        @Override
        public ReportMessageSession[] newArray(int size) {
            return new ReportMessageSession[size];
        }
    };

    /**
     * JSON keys must match the public field names, since the class itself is passed to JsonUtils
     * as the target.
     */
    public static ReportMessageSession fromJson(String json) {
        return JsonUtils.fromJson(json, ReportMessageSession.class);
    }
}
