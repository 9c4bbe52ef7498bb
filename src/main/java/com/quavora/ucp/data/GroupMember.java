/*
 * Holds one group-member row and offers static helpers that insert, delete and read such rows
 * through the content resolver at GroupMemberContentProvider.CONTENT_URI. The exception is
 * updateNickName, which updates through Urcs.GroupMember.CONTENT_URI. Writes use upper-case column
 * names in ContentValues, while readEntity maps cursor columns by position 0 to 8, so every query
 * here passes no projection and gets all columns. Member numbers pass through
 * NgccTextUtils.getInternationalNumber before insert, lookup and delete-by-number, so stored URI
 * values and query arguments share one form. When the context or key is missing, each helper
 * taking a Context returns 0, null, false or an empty list without calling the resolver.
 */
package com.quavora.ucp.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.GroupMemberContentProvider;
import com.quavora.ucp.provider.Urcs;

import java.util.ArrayList;
import java.util.List;

public class GroupMember {

    /**
     * Row _id; readEntity turns a NULL column into 0, and toContentValues writes the key even when
     * this is null.
     */
    private Long id;
    private String groupUri;
    /**
     * Member number; insert stores it in normalized international form, and lookups normalize
     * their argument the same way.
     */
    private String uri;
    private String name;
    private String extensions;
    /**
     * NULL in the database reads back as PARTICIPANT; a stored integer other than 1 or 2 reads
     * back as null.
     */
    private GroupRole role;
    private String portrait;
    private String portraitName;

    /**
     * Not set by insert; only updateNickName and toContentValues write the NICK_NAME column.
     */
    private String nickName;


    public GroupMember() {
    }

    public GroupMember(Long id) {
        this.id = id;
    }

    public GroupMember(Long id, String groupUri, String uri, String name, String extensions,
                       GroupRole role, String portrait, String portraitName, String nickname) {
        this.id = id;
        this.groupUri = groupUri;
        this.uri = uri;
        this.name = name;
        this.extensions = extensions;
        this.role = role;
        this.portrait = portrait;
        this.portraitName = portraitName;
        this.nickName = nickname;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public String getPortraitName() {
        return portraitName;
    }

    public void setPortraitName(String portraitName) {
        this.portraitName = portraitName;
    }

    public Long getId() {
        return id;
    }

    public GroupMember setId(Long id) {
        this.id = id;
        return GroupMember.this;
    }

    public String getGroupUri() {
        return groupUri;
    }

    public GroupMember setGroupUri(String groupUri) {
        this.groupUri = groupUri;
        return this;
    }

    public String getUri() {
        return uri;
    }

    public GroupMember setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public String getName() {
        return name;
    }

    public GroupMember setName(String name) {
        this.name = name;
        return this;
    }

    public String getExtensions() {
        return extensions;
    }

    public GroupMember setExtensions(String extensions) {
        this.extensions = extensions;
        return this;
    }

    public GroupRole getRole() {
        return role;
    }

    public GroupMember setRole(GroupRole role) {
        this.role = role;
        return this;
    }


    public String getNickName() {
        return nickName;
    }

    public GroupMember setNickName(String nickname) {
        this.nickName = nickname;
        return this;
    }


    public ContentValues toContentValues() {
        return toContentValues(this);
    }

    @Override
    public String toString() {
        return "GroupMember{" +
                "id=" + id +
                ", groupUri='" + groupUri + '\'' +
                ", uri='" + uri + '\'' +
                ", name='" + name + '\'' +
                ", extensions='" + extensions + '\'' +
                ", role=" + role +
                ", portrait='" + portrait + '\'' +
                ", portraitName='" + portraitName + '\'' +
                ", nickName='" + nickName + '\'' +
                '}';
    }

    /**
     * 往数据库中插入数据
     */
    public static Uri insert(Context context, String groupUri, String number, String name, int role, String extensions, String portrait, String portraitName) {

        // Normalization runs before the emptiness check, so a number that normalizes to nothing is
        // rejected as well as a blank one.
        String formatedNumber = NgccTextUtils.getInternationalNumber(number);
        if (context == null || TextUtils.isEmpty(groupUri) || TextUtils.isEmpty(formatedNumber)) {
            return null;
        } else {
            ContentValues cv = new ContentValues();
            // Neither _id nor NICK_NAME is put here, so a row added by this call carries no
            // nickname from it.
            cv.put("GROUP_URI", groupUri);
            cv.put("URI", formatedNumber);
            cv.put("NAME", name);
            cv.put("ROLE", role);
            cv.put("EXTENSIONS", extensions);
            cv.put("PORTRAIT", portrait);
            cv.put("PORTRAIT_NAME", portraitName);
            // The returned row URI can be passed back to deleteMemeber(Context, Uri) or
            // query(Context, Uri), which read its trailing id with ContentUris.parseId.
            Uri uri = context.getContentResolver().insert(GroupMemberContentProvider.CONTENT_URI, cv);
            return uri;
        }

    }

    /**
     * 删除群成员
     */
    public static int deleteMemeber(Context context, Uri uri) {
        if (context == null || uri == null)
            return 0;
        // ContentUris.parseId throws when the last path segment is not a number; that is caught
        // and reported as 0 rows. A parsed id below 1 is turned away by the long overload.
        try {
            return deleteMemeber(context, ContentUris.parseId(uri));
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * 删除群成员
     */
    public static int deleteMemeber(Context context, long id) {
        if (context == null || id < 1)
            return 0;
        String group_members_where = "_id=" + id;
        return context.getContentResolver().delete(GroupMemberContentProvider.CONTENT_URI, group_members_where, null);
    }

    /**
     * 根据group_uri，删除组里面的群成员
     */
    public static int deleteMemeber(Context context, String groupUri) {
        if (context == null || TextUtils.isEmpty(groupUri))
            return 0;
        // Matches every member of the group, so the count returned is the number of members
        // removed.
        String group_members_where = "GROUP_URI=?";
        return context.getContentResolver().delete(GroupMemberContentProvider.CONTENT_URI, group_members_where,
                new String[]{groupUri});
    }

    /**
     * 根据group_uri，删除指定群成员
     */
    public static int deleteMemeber(Context context, String groupUri, List<String> _uris) {
        // A null list becomes a null array, which the array overload treats as removing the whole
        // group.
        return deleteMemeber(context, groupUri, _uris != null ? _uris.toArray(new String[_uris.size()]) : null);
    }

    /**
     * 根据group_uri，删除指定群成员
     */
    public static int deleteMemeber(Context context, String groupUri, String[] _uris) {

        if (context == null || TextUtils.isEmpty(groupUri)) {
            return 0;
        }
        String group_uri_where = "GROUP_URI=?";
        List<String> whereArgs = new ArrayList<String>();
        whereArgs.add(groupUri);
        // Collects one ? placeholder per usable number, while whereArgs grows in step after
        // groupUri, so placeholders and arguments stay aligned.
        StringBuilder uriBuilder = new StringBuilder();
        // A null array leaves the clause just GROUP_URI=? and the whole group is cleared; an array
        // in which no number survives normalization deletes nothing.
        if (_uris != null) {
            for (int i = 0; i < _uris.length; i++) {
                // Each entry is normalized the same way insert stored it. Entries that normalize
                // to nothing are skipped and get no placeholder.
                String number = NgccTextUtils.getInternationalNumber(_uris[i]);
                if (!TextUtils.isEmpty(number)) {
                    if (uriBuilder.length() > 0)
                        uriBuilder.append(',');
                    uriBuilder.append('?');
                    whereArgs.add(number);
                }
            }
            if (uriBuilder.length() > 0) {
                // Example: three numbers of which the second normalizes to nothing give "URI IN
                // (?,?)" and whereArgs {groupUri, first, third}.
                uriBuilder.insert(0, "URI IN (");
                uriBuilder.append(")");
            } else {
                return 0;
            }
        }
        String uris_where = uriBuilder.toString();
        // concatenateWhere returns the group clause alone when uris_where is empty (the null-array
        // case). Otherwise it returns "(GROUP_URI=?) AND (URI IN (?,?))".
        uris_where = DatabaseUtils.concatenateWhere(group_uri_where, uris_where);
        int rows = context.getContentResolver().delete(GroupMemberContentProvider.CONTENT_URI, uris_where,
                whereArgs.toArray(new String[whereArgs.size()]));
        return rows;

    }

    /**
     * 删除群成员表所有数据
     */
    public static int deleteAll(Context context) {
        if (context == null)
            return 0;
        return context.getContentResolver().delete(GroupMemberContentProvider.CONTENT_URI, null, null);
    }

    /**
     * 返回群成员表所有数据
     */
    public static List<GroupMember> queryAll(Context context) {
        if (context == null) {
            return new ArrayList<GroupMember>(0);
        }
        // A null projection returns all columns in table order, which readEntity needs because it
        // reads by position.
        Cursor c = context.getContentResolver().query(GroupMemberContentProvider.CONTENT_URI, null, null, null, null);
        if (c == null)
            return new ArrayList<GroupMember>(0);
        try {
            List<GroupMember> list = new ArrayList<GroupMember>(c.getCount());
            while (c.moveToNext()) {
                list.add(readEntity(c));
            }
            return list;
        } finally {
            c.close();
        }


    }


    /**
     * 查询指定ID的好友
     */
    public static GroupMember query(Context context, Uri mmsUri) {
        // Parses the trailing id from a row URI such as the one insert returns; a null URI gives
        // null.
        return mmsUri == null ? null : query(context, ContentUris.parseId(mmsUri));
    }

    /**
     * 查询指定ID的好友
     */
    public static GroupMember query(Context context, long id) {
        if (context == null || id < 1)
            return null;
        Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(GroupMemberContentProvider.CONTENT_URI, id), null, null, null, null);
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
     * 查询指定好友
     */
    public static GroupMember query(Context context, String number, String groupUri) {
        // Normalized as insert does, so the GROUP_URI/URI pair matches the stored form; only the
        // first matching row is returned.
        String member_uri = NgccTextUtils.getInternationalNumber(number);
        if (context == null || TextUtils.isEmpty(member_uri) || TextUtils.isEmpty(groupUri))
            return null;
        Cursor c = context.getContentResolver().query(GroupMemberContentProvider.CONTENT_URI, null,
                "GROUP_URI=? and URI=?", new String[]{groupUri, member_uri}, null);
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
     * 更改群成员昵称
     */
    public static boolean updateNickName(Context context, long id, String nick_name) {
        if (context == null || id < 1)
            return false;
        // Updates through Urcs.GroupMember.CONTENT_URI with the id appended, not through the
        // GroupMemberContentProvider.CONTENT_URI used elsewhere in this class.
        Uri uri = ContentUris.withAppendedId(Urcs.GroupMember.CONTENT_URI, id);
        ContentValues cv = new ContentValues();
        // A null nick_name writes NULL, which readEntity later reads back as an empty string.
        cv.put("NICK_NAME", nick_name);
        int rows = context.getContentResolver().update(uri, cv, null, null);
        // True only if exactly one row changed; zero rows or several rows both give false.
        return rows == 1;
    }

    /**
     * 返回指定群的所有成员, groupUri为空时返回空列表
     */
    public static List<GroupMember> query(Context context, String groupUri) {
        if (context == null || TextUtils.isEmpty(groupUri)) {
            return new ArrayList<GroupMember>(0);
        }
        Cursor c = context.getContentResolver().query(GroupMemberContentProvider.CONTENT_URI, null,
                TextUtils.isEmpty(groupUri) ? null : "GROUP_URI=?",
                TextUtils.isEmpty(groupUri) ? null : new String[]{groupUri}, null);
        if (c != null) {
            try {
                List<GroupMember> list = new ArrayList<GroupMember>(c.getCount());
                while (c.moveToNext()) {
                    list.add(readEntity(c));
                }
                return list;
            } finally {
                c.close();
            }
        } else {
            return new ArrayList<GroupMember>(0);
        }
    }

    /**
     * Returns the first member of the group whose role column equals CHAIRMAN's value; "" +
     * getValue() passes it as the string "1". Returns null when inputs are missing, the cursor is
     * null or no row matches, and the cursor is closed in every case.
     */
    public static GroupMember queryChairman(Context context, String groupUri) {
        if (context == null || TextUtils.isEmpty(groupUri)) {
            return null;
        }
        Cursor c = context.getContentResolver().query(GroupMemberContentProvider.CONTENT_URI, null,
                "GROUP_URI=? and role=?", new String[]{groupUri, "" + GroupRole.CHAIRMAN.getValue()}, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return readEntity(c);
                } else {
                    return null;
                }
            } finally {
                c.close();
            }
        } else {
            return null;
        }
    }

    /**
     * Builds a member from the cursor's current row by column position: 0 id, 1 group_uri, 2 uri,
     * 3 name, 4 extensions, 5 role, 6 portrait, 7 portrait name, 8 nick name. Returns null for a
     * null or empty cursor, or for one not yet moved onto a row. NULL columns become 0, an empty
     * string or PARTICIPANT, except group_uri and uri, which stay null. The caller owns and closes
     * the cursor.
     */
    public static GroupMember readEntity(Cursor c) {
        return c == null || c.getCount() < 1 || c.getPosition() < 0 ? null
                : new GroupMember(
                c.isNull(0) ? 0 : c.getLong(0), // id
                c.getString(1), // group_uri
                c.getString(2), // uri
                c.isNull(3) ? "" : c.getString(3), // name
                c.isNull(4) ? "" : c.getString(4), // extensions
                c.isNull(5) ? GroupRole.PARTICIPANT : GroupRole.valueOf(c.getInt(5)), // role
                c.isNull(6) ? "" : c.getString(6), //portrait
                c.isNull(7) ? "" : c.getString(7), //portraitName
                c.isNull(8) ? "" : c.getString(8) // nick_name
        );
    }

    /**
     * Mirrors readEntity's columns with upper-case keys, including _id even when null, so the
     * result describes a full row; data must not be null.
     */
    public static ContentValues toContentValues(GroupMember data) {
        ContentValues cv = new ContentValues();
        cv.put("_id", data.getId());
        cv.put("GROUP_URI", data.getGroupUri());
        cv.put("URI", data.getUri());
        cv.put("NAME", data.getName());
        cv.put("EXTENSIONS", data.getExtensions());
        GroupRole role = data.getRole();
        // Stores the role's integer (1 or 2); a null role writes NULL, which readEntity reads back
        // as PARTICIPANT.
        cv.put("ROLE", role == null ? null : role.getValue());
        cv.put("PORTRAIT", data.getPortrait());
        cv.put("PORTRAIT_NAME", data.getPortraitName());
        cv.put("NICK_NAME", data.getNickName());
        return cv;
    }

}
