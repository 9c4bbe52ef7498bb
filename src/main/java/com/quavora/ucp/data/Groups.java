/*
 * Holds one row of the groups table and provides static helpers that read, update and delete such
 * rows through GroupsContentProvider.CONTENT_URI. readEntity maps columns 0 to 7 by position, so
 * the queries here pass no projection. Member lists come from the member table: getMembers
 * resolves a group to its URI and hands that to GroupMember.query. createOrUpdateGroup writes no
 * row itself. It hands a GroupSession to the provider's call method and returns the URI string
 * from the reply.
 */
package com.quavora.ucp.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obvalin.sdk.session.GroupSession;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.GroupsContentProvider;
import com.quavora.ucp.GroupsDao;

import java.util.ArrayList;
import java.util.List;

public class Groups {

    /**
     * Log tag used by the delete and create helpers.
     */
    public static final String TAG = "Groups";

    public static final boolean PRINT_LOG = true;

    private Long id;
    private String name;
    private String uri;
    private String nickName;
    private Long timestamp;
    private Integer direction;
    /**
     * NULL in the database reads back as STARTED; an integer outside 1 to 7 reads back as null.
     */
    private GroupStatus state;
    /**
     * Compared by query(Context, String, String) against a normalized member number.
     */
    private String owner;

    public Groups() {
    }

    public Groups(Long id) {
        this.id = id;
    }

    public Groups(Long id, String name, String uri, String nick_name, Long timestamp, Integer direction,
                  GroupStatus state, String owner) {
        this.id = id;
        this.name = name;
        this.uri = uri;
        this.nickName = nick_name;
        this.timestamp = timestamp;
        this.direction = direction;
        this.state = state;
        this.owner = owner;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getDirection() {
        return direction;
    }

    public void setDirection(Integer direction) {
        this.direction = direction;
    }

    public GroupStatus getState() {
        return state;
    }

    public void setState(GroupStatus state) {
        this.state = state;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }


    @Override
    public String toString() {
        return "Groups{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uri='" + uri + '\'' +
                ", nickName='" + nickName + '\'' +
                ", timestamp=" + timestamp +
                ", direction=" + direction +
                ", state=" + state +
                ", owner=" + owner +
                '}';
    }

    public static List<GroupMember> getMembers(Context context, String groupUri) {
        return GroupMember.query(context, groupUri);
    }

    /**
     * Parses the trailing id of a group row URI and resolves it through the id overload; a null
     * context or URI gives an empty list.
     */
    public static List<GroupMember> getMembers(Context context, Uri groupUri) {
        return (context == null || groupUri == null) ? new ArrayList<GroupMember>(0)
                : getMembers(context, ContentUris.parseId(groupUri));
    }

    /**
     * Takes two lookups: it reads the group row to get its URI, then GroupMember.query loads the
     * members by that URI. An id below 1 or a missing row gives an empty list.
     */
    public static List<GroupMember> getMembers(Context context, long id) {
        if (context == null || id < 1)
            return new ArrayList<GroupMember>(0);
        String where = "_id=" + id;
        Cursor c = context.getContentResolver().query(GroupsContentProvider.CONTENT_URI, null, where, null, null);
        if (c == null)
            return new ArrayList<GroupMember>(0);
        try {
            if (c.moveToFirst()) {
                // Finds the column by name rather than by position, unlike readEntity. The member
                // list is built before the finally block closes this cursor.
                String uri = c.getString(c.getColumnIndex("URI"));
                return GroupMember.query(context, uri);
            }
        } finally {
            c.close();
        }
        return new ArrayList<GroupMember>(0);
    }

    /**
     * 返回群组数据表的全部数据 (同步方式)
     */
    public static List<Groups> queryAll(Context context) {
        if (context == null) {
            return new ArrayList<Groups>(0);
        }
        Cursor c = context.getContentResolver().query(GroupsContentProvider.CONTENT_URI, null, null, null, null);
        if (c == null)
            return new ArrayList<Groups>(0);
        // Sized from the row count and filled in provider order; the cursor closes even if
        // readEntity throws.
        List<Groups> list = new ArrayList<Groups>(c.getCount());
        try {
            while (c.moveToNext()) {
                list.add(readEntity(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * 查询指定群ID的群组
     */
    public static Groups query(Context context, String _groupUri) {
        if (context == null || TextUtils.isEmpty(_groupUri))
            return null;
        // Matches the URI column exactly, with no normalization, and returns only the first row.
        String where = "URI=?";
        Cursor c = context.getContentResolver().query(GroupsContentProvider.CONTENT_URI, null, where,
                new String[]{_groupUri}, null);
        if (c == null)
            return null;
        try {
            if (c.moveToFirst()) {
                return readEntity(c);
            }
        } finally {
            c.close();
        }
        return null;
    }


    public static Groups query(Context context, String _groupUri, String _uri){
        // The member number is normalized but the group URI is not. The group is returned only if
        // its stored owner equals the normalized number exactly, so a group owned by someone else
        // gives null. A null context gives null through the inner query.
        String uri = NgccTextUtils.getInternationalNumber(_uri);
        if(TextUtils.isEmpty(_groupUri)||TextUtils.isEmpty(uri))
            return null;
        Groups g = query(context, _groupUri); // 群可以从本地数据库查询
        if (g != null&&uri.equals(g.getOwner())) { // 判断查询结果是否符合条件
            return g;
        } else {
            return null;
        }
    }

    /**
     * 查询指定群ID的群组
     */
    public static Groups query(Context context, Uri mmsUri) {
        // A null URI gives null; otherwise its trailing id goes to the id overload, which rejects
        // ids below 1.
        return mmsUri == null ? null : query(context, ContentUris.parseId(mmsUri));
    }

    /**
     * 查询指定群ID的群组
     */
    public static Groups query(Context context, long id) {
        if (context == null || id < 1)
            return null;
        Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(GroupsContentProvider.CONTENT_URI, id), null, null, null, null);
        if (c == null)
            return null;
        try {
            if (c.moveToFirst()) {
                return readEntity(c);
            }
        } finally {
            c.close();
        }
        return null;
    }

    /**
     * 更新群昵称
     */
    public static int updateGroupNickName(Context context, long id, String _nick_name) {
        if (id < 1)
            return 0;
        ContentValues cv = new ContentValues();
        // A null or empty nickname is written as NULL, so both clear the field, and readEntity
        // then reads it back as an empty string.
        if (TextUtils.isEmpty(_nick_name)) {
            cv.put("NICK_NAME", (String) null);
        } else {
            cv.put("NICK_NAME", _nick_name);
        }
        // Returns the number of rows changed; the long id is concatenated into the selection, so
        // only digits enter it.
        int rel = context.getContentResolver().update(GroupsContentProvider.CONTENT_URI, cv,
                "_id=" + id, null);
        return rel;
    }


    /**
     * Selects by group URI and writes the nickname as given, so an empty value is stored as it is
     * rather than turned into NULL as in the id overload.
     */
    public static int updateGroupNickName(Context context, String _uri, String _nick_name) {
        if (TextUtils.isEmpty(_uri)) {
            return 0;
        }
        ContentValues cv = new ContentValues();
        cv.put("NICK_NAME", _nick_name);
        return context.getContentResolver().update(GroupsContentProvider.CONTENT_URI,
                cv,
                "URI=?",
                new String[]{_uri});
    }

    /**
     * Builds a group from the current row by position: 0 id, 1 name, 2 uri, 3 nickName, 4
     * timestamp, 5 direction, 6 state, 7 owner. Returns null for a null or empty cursor, or for
     * one not moved onto a row. NULL columns become 0, an empty string or STARTED, and the caller
     * closes the cursor.
     */
    public static Groups readEntity(Cursor c) {
        return c == null || c.getCount() < 1 || c.getPosition() < 0 ? null
                : new Groups(
                        c.isNull(0) ? 0 : c.getLong(0), // id
                        c.isNull(1) ? "" : c.getString(1), // name
                        c.isNull(2) ? "" : c.getString(2), // uri
                        c.isNull(3) ? "" : c.getString(3), // nickName
                        c.isNull(4) ? 0 : c.getLong(4), // timestamp
                        c.isNull(5) ? 0 : c.getInt(5), // direction
                        c.isNull(6) ? GroupStatus.STARTED : GroupStatus.valueOf(c.getInt(6)), // state
                        c.isNull(7) ? "" : c.getString(7) // owner
        );
    }

    public ContentValues toContentValues() {
        return toContentValues(this);
    }

    /**
     * Writes all eight columns, _id included even when null. The state becomes its integer, or
     * NULL, which readEntity reads back as STARTED; data must not be null.
     */
    public static ContentValues toContentValues(Groups data) {
        ContentValues cv = new ContentValues();
        cv.put("_id", data.getId());
        cv.put("NAME", data.getName());
        cv.put("URI", data.getUri());
        cv.put("NICK_NAME", data.getNickName());
        cv.put("TIMESTAMP", data.getTimestamp());
        cv.put("DIRECTION", data.getDirection());
        GroupStatus state = data.getState();
        cv.put("STATE", state == null ? null : state.getValue());
        cv.put("OWNER", data.getOwner());
        return cv;
    }

    /**
     * Deletes by the URI column whose name comes from GroupsDao.Properties.Uri and returns the
     * number of rows removed.
     */
    public static int deleteGroup(Context context, String uri) {
        Log.v(TAG, "deleteGroup() groupUri:" + uri);
        return context.getContentResolver().delete(GroupsContentProvider.CONTENT_URI,
                GroupsDao.Properties.Uri.columnName + "=?", new String[] {uri});
    }

    public static int deleteAllGroup(Context context) {
        Log.v(TAG, "deleteAllGroup()");
        // A null selection removes every group row.
        return context.getContentResolver().delete(GroupsContentProvider.CONTENT_URI, null, null);
    }

    /**
     * Passes the session as a Parcelable under EXTRA_KEY_GROUP_SESSION and selfNumber as the
     * call's arg. The reply holds the group URI under RESULT_KEY_URI, and getString gives null if
     * that key is absent.
     */
    public static String createOrUpdateGroup(Context context, GroupSession s, String selfNumber) {
        Log.v(TAG, "createOrUpdateGroup() s:" + s + ", selfNumber:" + selfNumber);
        Bundle extras = new Bundle();
        extras.putParcelable("EXTRA_KEY_GROUP_SESSION", s);
        Bundle bundle = context.getContentResolver().call(
                GroupsContentProvider.CONTENT_URI,
                "METHOD_CREATE_OR_UPDATE_GROUP",
                selfNumber, extras);
        return bundle.getString("RESULT_KEY_URI");
    }
}
