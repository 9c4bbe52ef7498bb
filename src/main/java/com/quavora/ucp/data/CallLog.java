package com.quavora.ucp.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

/**
 * Call log entity.<br/>
 * Stores number, date, duration, type, session id and audio/multi flags.
 */
public class CallLog {

    private Long id;

    private String number;

    /**
     * Stored as epoch milliseconds in the DATE column.
     */
    private Date date;

    private Integer duration;

    private Type type;

    private Integer sessionId;

    private boolean isAudio;

    private boolean isMulti;

    private String owner;

    public CallLog() {
    }

    public CallLog(Long id) {
        this.id = id;
    }

    public CallLog(Long id, String number, Date date, Integer duration, Type type, Integer sessionId, boolean isAudio, boolean isMulti, String owner) {
        this.id = id;
        this.number = number;
        this.date = date;
        this.duration = duration;
        this.type = type;
        this.sessionId = sessionId;
        this.isAudio = isAudio;
        this.isMulti = isMulti;
        this.owner = owner;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Integer getSessionid() {
        return sessionId;
    }

    public void setSessionid(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isAudio() {
        return isAudio;
    }

    public void setIsAudio(boolean isAudio) {
        this.isAudio = isAudio;
    }

    public boolean isMulti() {
        return isMulti;
    }

    public void setIsMulti(boolean isMulti) {
        this.isMulti = isMulti;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Define the type of call log.
     */
    public static enum Type {
        /**
         * Value = 3.
         */
        missed(3),
        /**
         * Value = 1.
         */
        in(1),
        /**
         * Value = 2.
         */
        out(2);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Convert value to type.
         * @param value 1 for in, 2 for out, 3 for missed.
         * @return Type, or {@code null} for any other value.
         */
        public static Type valueOf(int value) {
            // These are the stored TYPE values, not ordinals; declaration order differs (missed is
            // first but stores 3), so ordinal() must not be used.
            switch (value) {
                case 1: return in;
                case 2: return out;
                case 3: return missed;
                default: return null;
            }
        }
    }

    /**
     * Convert to a content values.
     * @return not {@code null}.
     */
    public ContentValues toContentValues(){
        return toContentValues(this);
    }

    /**
     * Read the cursor into object.
     * @param cursor the cursor, could be {@code null} or invalid whose position < 0 or has no items.
     * @return <code>null</code> if error or no record.
     */
    public static CallLog readEntity(Cursor cursor) {
        CallLog entity = null;
        if (null != cursor && cursor.getCount() >= 1 && cursor.getPosition() >= 0) {
            // Columns are read by position 0..8. Defaults on null: epoch 0 for date, out for type,
            // true for audio, false for multi. A stored type other than 1, 2 or 3 yields a null
            // type.
            entity = new CallLog(
                    cursor.isNull(0) ? 0l : cursor.getLong(0),
                    cursor.isNull(1) ? "" : cursor.getString(1),
                    cursor.isNull(2) ? new Date(0l) : new Date(cursor.getLong(2)),
                    cursor.isNull(3) ? 0 : cursor.getInt(3),
                    cursor.isNull(4) ? Type.out : Type.valueOf(cursor.getInt(4)),
                    cursor.isNull(5) ? 0 : cursor.getInt(5),
                    cursor.isNull(6) ? true : cursor.getInt(6) != 0,
                    cursor.isNull(7) ? false : cursor.getInt(7) != 0,
                    cursor.isNull(8) ? "" : cursor.getString(8)
            );
        }
        return entity;
    }

    /**
     * Convert to a content values.
     * @param log call log.
     * @return not {@code null}.
     */
    public static ContentValues toContentValues(CallLog log){
        final ContentValues cv = new ContentValues();
        // _id is put even when null, which stores a null value under that key.
        cv.put("_id",log.getId());
        cv.put("NUMBER",log.getNumber());
        // Date and type are dereferenced, so both must be non-null; a log read with an unknown
        // type value has a null type.
        cv.put("DATE",log.getDate().getTime());
        cv.put("DURATION",log.getDuration());
        cv.put("TYPE",log.getType().getValue());
        cv.put("SESSIONID",log.getSessionid());
        // Booleans are stored as 1 or 0, matching the != 0 test in readEntity.
        cv.put("IS_AUDIO",log.isAudio());
        cv.put("IS_MULTI",log.isMulti());
        cv.put("OWNER",log.getOwner());
        return cv;
    }

}
