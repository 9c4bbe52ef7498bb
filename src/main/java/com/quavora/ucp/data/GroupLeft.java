/*
 * Maps one row of a two-column table, an id and a URI string, to and from Android cursor and
 * ContentValues forms. readEntity reads the columns by position, and toContentValues writes them
 * by name.
 */
package com.quavora.ucp.data;

import android.content.ContentValues;
import android.database.Cursor;

public class GroupLeft {

    private Long id;
    private String uri;

    public GroupLeft() {
    }

    public GroupLeft(Long id) {
        this.id = id;
    }

    public GroupLeft(Long id, String uri) {
        this.id = id;
        this.uri = uri;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
    
    public static GroupLeft readEntity(Cursor cursor) {
        // Same guard as the other entities: null for a missing cursor, an empty result, or a
        // cursor before its first row.
        if (cursor == null || cursor.getCount() < 1 ||  cursor.getPosition() < 0) {
            return null;
        }
        // Column 0 must be the key and column 1 the URI; a NULL key becomes 0, while the URI has
        // no default.
        GroupLeft entity = new GroupLeft(
                cursor.isNull(0) ? 0 : cursor.getLong(0),
                cursor.getString(1)
        );
        return entity;
    }
    
    public ContentValues toContentValues() {
        return toContentValues(this);
    }
    
    /**
     * A null id is written as an explicit NULL.
     */
    public static ContentValues toContentValues(GroupLeft entity) {
        ContentValues values = new ContentValues();
        values.put("_id", entity.getId());
        values.put("URI", entity.getUri());
        
        return values;
    }
    
}
