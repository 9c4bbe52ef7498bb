/*
 * Maps PADetail entities to and from the PADETAIL table for greenDAO. The same 0 to 19 sequence is
 * followed by the Properties ordinals, the createTable column order, the columns array, the bind
 * positions in bindValues (ordinal plus one) and the cursor offsets in both readEntity methods.
 * Adding or moving a column therefore means changing all of them together. greenDAO calls
 * bindValues to write a row, readEntity and readKey to build entities from query cursors, and
 * updateKeyAfterInsert to copy the generated _index back. toContentValues serves the
 * content-provider path with the same column keys.
 */
package com.quavora.ucp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quavora.ucp.data.PADetail;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table PADETAIL.
 */
public class PADetailDao extends AbstractDao<PADetail, Long> {

    public static final String TABLENAME = "PADETAIL";

    /**
     * Column names in the same order as createTable and the Properties ordinals. They are written
     * out rather than derived from Properties, so they must match the SQL exactly.
     */
    public static final String[] columns = {"_index", "PA_ID", "NAME", "PROTRAIT", "PROTRAIT_TYPE", "INTRO", "CONFIG",
            "COMPANY", "TYPE", "TEL", "EMAIL", "ZIP", "ADDRESS", "FIELD", "QRCODE", "RECOMMENDLEVEL", "MENUTYPE",
            "ACTIVESTATUS", "IDTYPE", "UPDATETIME"};

    /**
     * Properties of entity PADetail.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the only primary key. Its column name, _index, is what
         * PADetailContentProvider uses for item URIs.
         */
        public final static Property Index = new Property(0, Long.class, "index", true, "_index");
        public final static Property PA_Id = new Property(1, String.class, "pa_id", false, "PA_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        /**
         * Property names and column names differ for several fields, e.g. portrait maps to
         * PROTRAIT and config_id to CONFIG. SQL selections must use the column name.
         */
        public final static Property Portrait = new Property(3, String.class, "portrait", false, "PROTRAIT");
        public final static Property Portrait_TYPE = new Property(4, String.class, "portrait_type", false, "PROTRAIT_TYPE");
        public final static Property Intro = new Property(5, String.class, "introduce", false, "INTRO");
        public final static Property Config_id = new Property(6, String.class, "config_id", false, "CONFIG");
        public final static Property Company = new Property(7, String.class, "company", false, "COMPANY");
        public final static Property Type = new Property(8, String.class, "type", false, "TYPE");
        public final static Property Tel = new Property(9, String.class, "tel", false, "TEL");
        public final static Property Email = new Property(10, String.class, "email", false, "EMAIL");
        public final static Property Zip = new Property(11, String.class, "zip", false, "ZIP");
        public final static Property Addr = new Property(12, String.class, "address", false, "ADDRESS");
        public final static Property Field = new Property(13, String.class, "field", false, "FIELD");
        public final static Property Qrcode = new Property(14, String.class, "qrcode", false, "QRCODE");
        /**
         * Ordinals 15 to 18 are Integer and are read with getInt. All other non-key columns are
         * strings.
         */
        public final static Property Recommendlevel = new Property(15, Integer.class, "recommendlevel", false, "RECOMMENDLEVEL");
        public final static Property Menutype = new Property(16, Integer.class, "menutype", false, "MENUTYPE");
        public final static Property Activestatus = new Property(17, Integer.class, "activestatus", false, "ACTIVESTATUS");
        public final static Property IdType = new Property(18, Integer.class, "idtype", false, "IDTYPE");
        public final static Property Updatetime = new Property(19, String.class, "updatetime", false, "UPDATETIME");
    }
    
    public PADetailDao(DaoConfig config) {
        super(config);
    }

    /**
     * Variant that ties the DAO to a DaoSession as well as to its config.
     */
    public PADetailDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The prefix is empty when ifNotExists is false, so creating a table that already exists
        // then throws.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _index is INTEGER PRIMARY KEY AUTOINCREMENT, so inserting a NULL key yields a new rowid
        // that is never reused. The four INTEGER columns correspond to the Integer properties and
        // the rest are TEXT, none with defaults.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" +
                "'_index' INTEGER PRIMARY KEY AUTOINCREMENT ," +    // 0: index
                "'PA_ID' TEXT," +                                   // 1: uuid
                "'NAME' TEXT," +                                    // 2: name
                "'PROTRAIT' TEXT, " +                               // 3: RESID
                "'PROTRAIT_TYPE' TEXT, " +                          // 4: RESID_TYPE
                "'INTRO' TEXT, " +                                  // 5: INTRO
                "'CONFIG' TEXT, " +                                 // 6: CONFIG_ID
                "'COMPANY' TEXT, " +                                // 7: COMPANY
                "'TYPE' TEXT, " +                                   // 8: TYPE
                "'TEL' TEXT, " +                                    // 9: TEL
                "'EMAIL' TEXT, " +                                  // 10: EMAIL
                "'ZIP' TEXT, " +                                    // 11: ZIP
                "'ADDRESS' TEXT, " +                                // 12: ADDR
                "'FIELD' TEXT, " +                                  // 13: FIELD
                "'QRCODE' TEXT, " +                                 // 14: QRCODE
                "'RECOMMENDLEVEL' INTEGER, " +                      // 15: RECOMMENDLEVEL
                "'MENUTYPE' INTEGER, " +                            // 16: MENUTYPE
                "'ACTIVESTATUS' INTEGER, " +                        // 17: ACTIVESTATUS
                "'IDTYPE' INTEGER, " +                              // 18: IDTYPE
                "'UPDATETIME' TEXT " +                              // 19: UPDATETIME
                ");");

    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a missing table throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    /** @inherited */
    @Override
    protected void bindValues(SQLiteStatement stmt, PADetail entity) {
        // Clears the statement first, so a null field leaves its parameter unbound. It is then
        // written as NULL instead of keeping a value bound for a previous entity.
        stmt.clearBindings();

        Long index = entity.getIndex();
        if (index != null) {
            // A null index stays NULL, letting AUTOINCREMENT pick the key.
            stmt.bindLong(1, index);
        }

        String uuid = entity.getPa_uuid();
        if (uuid != null){
            // Position 2 is PA_ID, and every later position is the property ordinal plus one. For
            // example, the config id at ordinal 6 binds at position 7, into CONFIG.
            stmt.bindString(2, uuid);
        }
        
        String name = entity.getName();
        if (name != null){
            stmt.bindString(3, name);
        }

        String logo = entity.getLogo();
        if (logo != null){
            stmt.bindString(4, logo);
        }
        
        String logo_type = entity.getLogoType();
        if (logo_type != null){
            stmt.bindString(5, logo_type);
        }
        
        String introduction = entity.getIntro();
        if (introduction != null) {
            stmt.bindString(6, introduction);
        }
        
        String config_id = entity.getMenuConfigId();
        if (config_id != null) {
            stmt.bindString(7, config_id);
        }
        
        String company = entity.getCompany();
        if (company != null) {
            stmt.bindString(8, company);
        }
        
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(9, type);
        }
        
        String tel = entity.getTel();
        if (tel != null) {
            stmt.bindString(10, tel);
        }
        
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(11, email);
        }
        
        String zip = entity.getZip();
        if (zip != null) {
            stmt.bindString(12, zip);
        }
        
        String addr = entity.getAddr();
        if (addr != null) {
            stmt.bindString(13, addr);
        }
        
        String field = entity.getField();
        if (field != null) {
            stmt.bindString(14, field);
        }
        
        String qrcode = entity.getQrcode();
        if (qrcode != null) {
            stmt.bindString(15, qrcode);
        }
        
        Integer recommendLevel = entity.getRecommendlevel();
        if (recommendLevel != null) {
            // Integer values are widened to long for bindLong.
            stmt.bindLong(16, recommendLevel);
        }
        
        Integer menuType = entity.getMenutype();
        if (menuType != null) {
            stmt.bindLong(17, menuType);
        }
        
        Integer activeStatus = entity.getActivestatus();
        if (activeStatus != null) {
            stmt.bindLong(18, activeStatus);
        }
        
        Integer idType = entity.getIdtype();
        if (idType != null) {
            stmt.bindLong(19, idType);
        }
        
        String updatetime = entity.getUpdatetime();
        if (updatetime != null) {
            // Position 20, the last column, UPDATETIME.
            stmt.bindString(20, updatetime);
        }
    }

    /** @inherited */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key is reported as 0, not null.
        return cursor.isNull(offset + 0) ? 0 : cursor.getLong(offset + 0);
    }

    /** @inherited */
    @Override
    public PADetail readEntity(Cursor cursor, int offset) {
        // Arguments follow column order starting at offset, which lets the row begin partway
        // through a wider cursor. NULL text becomes an empty string and NULL integers become 0, so
        // entities read here never hold null. Writing such an entity back through bindValues
        // stores those defaults where NULL used to be.
        PADetail entity = new PADetail(
                cursor.isNull(offset + 0) ? 0 : cursor.getLong(offset + 0),
                cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2),
                cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3),
                cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4),
                cursor.isNull(offset + 5) ? "" : cursor.getString(offset + 5),
                cursor.isNull(offset + 6) ? "" : cursor.getString(offset + 6),
                cursor.isNull(offset + 7) ? "" : cursor.getString(offset + 7),
                cursor.isNull(offset + 8) ? "" : cursor.getString(offset + 8),
                cursor.isNull(offset + 9) ? "" : cursor.getString(offset + 9),
                cursor.isNull(offset + 10) ? "" : cursor.getString(offset + 10),
                cursor.isNull(offset + 11) ? "" : cursor.getString(offset + 11),
                cursor.isNull(offset + 12) ? "" : cursor.getString(offset + 12),
                cursor.isNull(offset + 13) ? "" : cursor.getString(offset + 13),
                cursor.isNull(offset + 14) ? "" : cursor.getString(offset + 14),
                cursor.isNull(offset + 15) ? 0 : cursor.getInt(offset + 15),
                cursor.isNull(offset + 16) ? 0 : cursor.getInt(offset + 16),
                cursor.isNull(offset + 17) ? 0 : cursor.getInt(offset + 17),
                cursor.isNull(offset + 18) ? 0 : cursor.getInt(offset + 18),
                cursor.isNull(offset + 19) ? "" : cursor.getString(offset + 19)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PADetail entity, int offset) {
        // Refills an existing entity in the same order and with the same NULL defaults as the
        // constructor path above.
        entity.setIndex(cursor.isNull(offset + 0) ? 0 : cursor.getLong(offset + 0));
        entity.setPa_uuid(cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2));
        entity.setLogo(cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3));
        entity.setLogoType(cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4));
        entity.setIntro(cursor.isNull(offset + 5) ? "" : cursor.getString(offset + 5));
        entity.setMenuConfigId(cursor.isNull(offset + 6) ? "" : cursor.getString(offset + 6));
        entity.setCompany(cursor.isNull(offset + 7) ? "" : cursor.getString(offset + 7));
        entity.setType(cursor.isNull(offset + 8) ? "" : cursor.getString(offset + 8));
        entity.setTel(cursor.isNull(offset + 9) ? "" : cursor.getString(offset + 9));
        entity.setEmail(cursor.isNull(offset + 10) ? "" : cursor.getString(offset + 10));
        entity.setZip(cursor.isNull(offset + 11) ? "" : cursor.getString(offset + 11));
        entity.setAddr(cursor.isNull(offset + 12) ? "" : cursor.getString(offset + 12));
        entity.setField(cursor.isNull(offset + 13) ? "" : cursor.getString(offset + 13));
        entity.setQrcode(cursor.isNull(offset + 14) ? "" : cursor.getString(offset + 14));
        entity.setRecommendlevel(cursor.isNull(offset + 15) ? 0 : cursor.getInt(offset + 15));
        entity.setMenutype(cursor.isNull(offset + 16) ? 0 : cursor.getInt(offset + 16));
        entity.setActivestatus(cursor.isNull(offset + 17) ? 0 : cursor.getInt(offset + 17));
        entity.setIdtype(cursor.isNull(offset + 18) ? 0 : cursor.getInt(offset + 18));
        entity.setUpdatetime(cursor.isNull(offset + 19) ? "" : cursor.getString(offset + 19));
    }
    
    /** 对应 provider 表列*/
    public static ContentValues toContentValues(PADetail detail) {
        // Keys match the PADETAIL columns, so the result can go straight into
        // PADetailContentProvider insert or update. Getters that return null are stored as null
        // values.
        ContentValues values = new ContentValues();
        // Includes _index. A null index lets the table assign one on insert, while a set one
        // targets that exact key, and an update carrying it writes the key column too.
        values.put("_index", detail.getIndex());
        values.put("PA_ID", detail.getPa_uuid());
        values.put("NAME", detail.getName());
        values.put("PROTRAIT", detail.getLogo());
        values.put("PROTRAIT_TYPE", detail.getLogoType());
        values.put("INTRO", detail.getIntro());
        values.put("CONFIG", detail.getMenuConfigId());
        values.put("COMPANY", detail.getCompany());
        values.put("TYPE", detail.getType());
        values.put("TEL", detail.getTel());
        values.put("EMAIL", detail.getEmail());
        values.put("ZIP", detail.getZip());
        values.put("ADDRESS", detail.getAddr());
        values.put("FIELD", detail.getField());
        values.put("QRCODE", detail.getQrcode());
        values.put("RECOMMENDLEVEL", detail.getRecommendlevel());
        values.put("MENUTYPE", detail.getMenutype());
        values.put("ACTIVESTATUS", detail.getActivestatus());
        values.put("IDTYPE", detail.getIdtype());
        values.put("UPDATETIME", detail.getUpdatetime());
        return values;
    }

    /** @inherited */
    @Override
    protected Long updateKeyAfterInsert(PADetail entity, long rowId) {
        // Copies the rowid SQLite assigned into the entity, so its index matches the stored _index
        // after insert. The same value is returned as the key.
        entity.setIndex(rowId);
        return rowId;
    }

    /** @inherited */
    @Override
    public Long getKey(PADetail entity) {
        // A null entity yields a null key rather than throwing.
        if (entity != null) {
            return entity.getIndex();
        } else {
            return null;
        }
    }

    /** @inherited */
    @Override
    protected boolean isEntityUpdateable() {
        // Tells AbstractDao that PADetail entities can be updated.
        return true;
    }

}
