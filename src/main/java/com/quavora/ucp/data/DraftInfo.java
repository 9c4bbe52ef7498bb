/*
 * A draft text with its time, converted to and from JSON through JsonUtils. Only the draft has a
 * getter.
 */
package com.quavora.ucp.data;

import com.obvalin.sdk.utils.JsonUtils;

/**
 * 一个会话的草稿，以JSON存入"urcs.drafts"。
 */
public class DraftInfo {
    private String draft;
    private long time;

    public DraftInfo(String draft, long time) {
        this.draft = draft;
        this.time = time;
    }

    public String getDraft() {
        return draft;
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }

    public static DraftInfo fromJson(String json) {
        return JsonUtils.fromJson(json, DraftInfo.class);
    }

    @Override
    public String toString() {
        // Lists both fields, for example DraftInfo{draft=hi, time=5}.
        return "DraftInfo{draft=" + draft + ", time=" + time + "}";
    }
}
