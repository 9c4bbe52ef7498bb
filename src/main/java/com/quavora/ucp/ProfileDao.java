/*
 * Maps Profile entities to the PROFILE table, keyed by the Long _id column, for greenDAO's
 * AbstractDao and for ProfileContentProvider, which takes its table name and column names from
 * here. createTable builds the table with an index on NUMBER. bindValues fills insert and update
 * statements from an entity, and readKey and the two readEntity methods rebuild an entity from a
 * cursor row. All of these share one column order, fixed by the ordinals in Properties, so adding
 * or moving a column means changing createTable, bindValues, both readEntity methods and the
 * columns array together. After an insert, updateKeyAfterInsert puts the assigned row id into the
 * entity.
 */
package com.quavora.ucp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "PROFILE".
*/
public class ProfileDao extends AbstractDao<com.quavora.ucp.data.Profile, Long> {

    /**
     * Used by ProfileContentProvider for all its SQL and by the index statement here; the CREATE
     * and DROP statements write the name out separately.
     */
    public static final String TABLENAME = "PROFILE";
	/**
	 * 获取ProfileDao的所有列名
	 */
	public static final String[] columns = new String[] { Properties.Id.columnName,
	    	Properties.Number.columnName,
	    	Properties.CommAddr.columnName,
	    	Properties.Name.columnName,
	    	Properties.Birth.columnName,
	    	Properties.Address.columnName,
	    	Properties.Career.columnName,
	    	Properties.Etag.columnName,
	    	Properties.PhotoEtag.columnName,
	    	Properties.Photo.columnName,
	    	Properties.PhotoType.columnName,
	    	Properties.QrCodeEtag.columnName,
	    	Properties.QrCode.columnName,
	    	Properties.QrCodeType.columnName,
	    	Properties.QrCodeFlag.columnName,
	    	Properties.Extension.columnName,
	    	Properties.UpdatedTime.columnName };

    /**
     * Properties of entity Profile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives the ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal is the zero-based cursor position past the offset in readEntity, and
         * it is one less than the statement parameter index in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Apart from _id, the only NOT NULL column; ProfileContentProvider reads it to build its
         * change notifications.
         */
        public final static Property Number = new Property(1, String.class, "number", false, "NUMBER");
        public final static Property CommAddr = new Property(2, String.class, "commAddr", false, "COMM_ADDR");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Birth = new Property(4, String.class, "birth", false, "BIRTH");
        public final static Property Address = new Property(5, String.class, "address", false, "ADDRESS");
        public final static Property Career = new Property(6, String.class, "career", false, "CAREER");
        public final static Property Etag = new Property(7, String.class, "etag", false, "ETAG");
        public final static Property PhotoEtag = new Property(8, String.class, "photoEtag", false, "PHOTO_ETAG");
        /**
         * Photo and QrCode hold raw bytes as BLOB columns, and their type and etag values are kept
         * in separate text columns.
         */
        public final static Property Photo = new Property(9, byte[].class, "photo", false, "PHOTO");
        public final static Property PhotoType = new Property(10, String.class, "photoType", false, "PHOTO_TYPE");
        public final static Property QrCodeEtag = new Property(11, String.class, "qrCodeEtag", false, "QR_CODE_ETAG");
        public final static Property QrCode = new Property(12, byte[].class, "qrCode", false, "QR_CODE");
        public final static Property QrCodeType = new Property(13, String.class, "qrCodeType", false, "QR_CODE_TYPE");
        /**
         * Stored as INTEGER 1 or 0, since SQLite has no boolean type.
         */
        public final static Property QrCodeFlag = new Property(14, Boolean.class, "qrCodeFlag", false, "QR_CODE_FLAG");
        public final static Property Extension = new Property(15, String.class, "extension", false, "EXTENSION");
        /**
         * bindValues writes 0 here when the entity has no value.
         */
        public final static Property UpdatedTime = new Property(16, Long.class, "updatedTime", false, "UPDATED_TIME");
    };


    public ProfileDao(DaoConfig config) {
        super(config);
    }
    
    public ProfileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix guards the table and the index, so with ifNotExists true a repeated call
        // on an existing database does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PROFILE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NUMBER' TEXT NOT NULL ," + // 1: number
                "'COMM_ADDR' TEXT," + // 2: commAddr
                "'NAME' TEXT," + // 3: name
                "'BIRTH' TEXT," + // 4: birth
                "'ADDRESS' TEXT," + // 5: address
                "'CAREER' TEXT," + // 6: career
                "'ETAG' TEXT," + // 7: etag
                "'PHOTO_ETAG' TEXT," + // 8: photoEtag
                "'PHOTO' BLOB," + // 9: photo
                "'PHOTO_TYPE' TEXT," + // 10: photoType
                "'QR_CODE_ETAG' TEXT," + // 11: qrCodeEtag
                "'QR_CODE' BLOB," + // 12: qrCode
                "'QR_CODE_TYPE' TEXT," + // 13: qrCodeType
                "'QR_CODE_FLAG' INTEGER," + // 14: qrCodeFlag
                "'EXTENSION' TEXT," + // 15: extension
                "'UPDATED_TIME' INTEGER);"); // 16: updatedTime
        // Index on NUMBER so selections on that column need not scan the whole table; SQLite drops
        // the index along with the table.
        db.execSQL("CREATE INDEX " + constraint + "profileNumber ON " + TABLENAME
                + " (NUMBER);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, dropping a missing table does nothing instead of raising an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PROFILE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, com.quavora.ucp.data.Profile entity) {
    	// The statement may be reused, and null values are skipped below. Clearing first makes
    	// every skipped parameter bind as NULL instead of keeping a previous entity's value.
    	stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so the AUTOINCREMENT key assigns a new value;
        // SQLite parameters are 1-based, hence ordinal plus one.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound without a null check because the column is NOT NULL. bindString throws
        // IllegalArgumentException on null, so a Profile without a number fails here before
        // reaching SQLite.
        stmt.bindString(2, entity.getNumber());
 
        // Each optional text column is bound only when set, otherwise it stays NULL. For example,
        // a Profile with only number and name set stores NULL in every other text and blob column
        // and 0 in UPDATED_TIME.
        String commAddr = entity.getCommAddr();
        if (commAddr != null) {
            stmt.bindString(3, commAddr);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String birth = entity.getBirth();
        if (birth != null) {
            stmt.bindString(5, birth);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(6, address);
        }
 
        String career = entity.getCareer();
        if (career != null) {
            stmt.bindString(7, career);
        }
 
        String etag = entity.getEtag();
        if (etag != null) {
            stmt.bindString(8, etag);
        }
 
        String photoEtag = entity.getPhotoEtag();
        if (photoEtag != null) {
            stmt.bindString(9, photoEtag);
        }
 
        // Blobs follow the same rule: null stays NULL, while an empty array binds as an empty
        // blob. readEntity turns NULL into an empty array, so both cases read back as byte[0].
        byte[] photo = entity.getPhoto();
        if (photo != null) {
            stmt.bindBlob(10, photo);
        }
 
        String photoType = entity.getPhotoType();
        if (photoType != null) {
            stmt.bindString(11, photoType);
        }
 
        String qrCodeEtag = entity.getQrCodeEtag();
        if (qrCodeEtag != null) {
            stmt.bindString(12, qrCodeEtag);
        }
 
        byte[] qrCode = entity.getQrCode();
        if (qrCode != null) {
            stmt.bindBlob(13, qrCode);
        }
 
        String qrCodeType = entity.getQrCodeType();
        if (qrCodeType != null) {
            stmt.bindString(14, qrCodeType);
        }
 
        // true is stored as 1 and false as 0; null leaves the column NULL, which readEntity turns
        // into false.
        Boolean qrCodeFlag = entity.getQrCodeFlag();
        if (qrCodeFlag != null) {
            stmt.bindLong(15, qrCodeFlag ? 1L: 0L);
        }
 
        String extension = entity.getExtension();
        if (extension != null) {
            stmt.bindString(16, extension);
        }
 
        // A missing updatedTime is written as 0, so this path never leaves UPDATED_TIME NULL.
        Long updatedTime = entity.getUpdatedTime();
        if (updatedTime != null) {
            stmt.bindLong(17, updatedTime);
        }
        else{
        	stmt.bindLong(17, 0);
        }

    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the row; a NULL _id reads as 0 rather
        // than null.
        return cursor.isNull(offset + 0) ? 0l : cursor.getLong(offset + 0);
    }    
    
    /** @inheritdoc */
    @Override
    public com.quavora.ucp.data.Profile readEntity(Cursor cursor, int offset) {
        // Builds a new Profile with every nullable column defaulted: text to "", blobs to a fresh
        // empty array, the flag to false and updatedTime to 0. number is read without a default
        // because its column is NOT NULL.
        com.quavora.ucp.data.Profile entity = new com.quavora.ucp.data.Profile( //
            cursor.isNull(offset + 0) ? 0l : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // number
            cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2), // commAddr
            cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4), // birth
            cursor.isNull(offset + 5) ? "" : cursor.getString(offset + 5), // address
            cursor.isNull(offset + 6) ? "" : cursor.getString(offset + 6), // career
            cursor.isNull(offset + 7) ? "" : cursor.getString(offset + 7), // etag
            cursor.isNull(offset + 8) ? "" : cursor.getString(offset + 8), // photoEtag
            cursor.isNull(offset + 9) ? new byte[0] : cursor.getBlob(offset + 9), // photo
            cursor.isNull(offset + 10) ? "" : cursor.getString(offset + 10), // photoType
            cursor.isNull(offset + 11) ? "" : cursor.getString(offset + 11), // qrCodeEtag
            cursor.isNull(offset + 12) ? new byte[0] : cursor.getBlob(offset + 12), // qrCode
            cursor.isNull(offset + 13) ? "" : cursor.getString(offset + 13), // qrCodeType
            cursor.isNull(offset + 14) ? false : cursor.getShort(offset + 14) != 0, // qrCodeFlag
            cursor.isNull(offset + 15) ? "" : cursor.getString(offset + 15), // extension
            cursor.isNull(offset + 16) ? 0l : cursor.getLong(offset + 16) // updatedTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, com.quavora.ucp.data.Profile entity, int offset) {
        // Fills an existing Profile with the same mapping and defaults as the constructing
        // readEntity; any column change must be made in both methods.
        entity.setId(cursor.isNull(offset + 0) ? 0l : cursor.getLong(offset + 0));
        entity.setNumber(cursor.getString(offset + 1));
        entity.setCommAddr(cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3));
        entity.setBirth(cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4));
        entity.setAddress(cursor.isNull(offset + 5) ? "" : cursor.getString(offset + 5));
        entity.setCareer(cursor.isNull(offset + 6) ? "" : cursor.getString(offset + 6));
        entity.setEtag(cursor.isNull(offset + 7) ? "" : cursor.getString(offset + 7));
        entity.setPhotoEtag(cursor.isNull(offset + 8) ? "" : cursor.getString(offset + 8));
        // Each NULL blob yields a new empty array, so two entities read this way never share one
        // array.
        entity.setPhoto(cursor.isNull(offset + 9) ? new byte[0] : cursor.getBlob(offset + 9));
        entity.setPhotoType(cursor.isNull(offset + 10) ? "" : cursor.getString(offset + 10));
        entity.setQrCodeEtag(cursor.isNull(offset + 11) ? "" : cursor.getString(offset + 11));
        entity.setQrCode(cursor.isNull(offset + 12) ? new byte[0] : cursor.getBlob(offset + 12));
        entity.setQrCodeType(cursor.isNull(offset + 13) ? "" : cursor.getString(offset + 13));
        // Any nonzero stored value reads as true and NULL reads as false, so a flag bound as null
        // comes back false.
        entity.setQrCodeFlag(cursor.isNull(offset + 14) ? false : cursor.getShort(offset + 14) != 0);
        entity.setExtension(cursor.isNull(offset + 15) ? "" : cursor.getString(offset + 15));
        entity.setUpdatedTime(cursor.isNull(offset + 16) ? 0l : cursor.getLong(offset + 16));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(com.quavora.ucp.data.Profile entity, long rowId) {
        // Stores the row id SQLite assigned; for the INTEGER PRIMARY KEY _id column, the row id
        // and the key are the same value, so the entity now carries its stored key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(com.quavora.ucp.data.Profile entity) {
        // Returns null for a null entity instead of throwing; otherwise returns the id set by
        // readEntity or updateKeyAfterInsert.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Reports Profile as mutable to AbstractDao, which fits the setters used by the in-place
        // readEntity and updateKeyAfterInsert.
        return true;
    }
    
}
