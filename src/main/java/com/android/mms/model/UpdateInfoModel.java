/*
 * Plain holder for the update check's answer: public fields named after the JSON keys, getters
 * that return them unchanged, and a toString that lists every field for logging.
 */
package com.android.mms.model;

/**
 * The "update_info" part of the update check's JSON answer: type 1 is a forced update.
 */
public class UpdateInfoModel {
    public int type;
    public String title;
    public String content;
    public String download_url;
    public int client_version_code;

    public int getType() { return type; }

    public String getTitle() { return title; }

    public String getContent() { return content; }

    public String getDownload_url() { return download_url; }

    public int getClient_version_code() { return client_version_code; }

    @Override
    public String toString() {
        // Null fields print as "null"; no value is quoted or escaped.
        return "UpdateInfoModel{type=" + type + ", title=" + title + ", content=" + content
                + ", download_url=" + download_url + ", client_version_code=" + client_version_code + '}';
    }
}
