/*
 * Profile mirrors one row of the profile table and moves data between that table and the
 * PersonDetails, Photo and QRCode models. Reads query ProfileContentProvider.CONTENT_URI by
 * number, build a result from the first matching row, and return null when there is no row. Saves
 * first look up the row id by number, then update that row by id or insert a new row that also
 * carries the number. Name, address, birth, career and communication address are stored as JSON
 * text through JsonUtils and parsed back on read. readEntity and toContentValues convert a whole
 * row to and from a Profile by column position and by column name.
 */
package com.quavora.ucp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.obvalin.sdk.utils.Closeables;
import com.obvalin.sdk.utils.JsonUtils;
import com.obvalin.sdk.utils.LogUtil;
import com.jalvezo.profileservice.model.Address;
import com.jalvezo.profileservice.model.Birth;
import com.jalvezo.profileservice.model.Career;
import com.jalvezo.profileservice.model.CommAddr;
import com.jalvezo.profileservice.model.Name;
import com.jalvezo.profileservice.model.PersonDetails;
import com.jalvezo.profileservice.model.Photo;
import com.jalvezo.profileservice.model.QRCode;
import com.quavora.ucp.ProfileContentProvider;
import com.quavora.ucp.ProfileDao;

/**
 * 个人信息实体类
 */
public class Profile {
    /**
     * Log tag passed to every LogUtil call in this class.
     */
    private static final String TAG = Profile.class.getSimpleName();

    /**
     * Primary key of the row; readEntity takes it from column 0, and toContentValues writes it
     * under "_id".
     */
    private Long                id;
    /** 用户产品号 手机号 */
    private String              number;
    /** 用户通信地址 */
    private String              commAddr;
    /** 用户姓名 */
    private String              name;
    /** 用户生日 */
    private String              birth;
    /** 用户地址 */
    private String              address;
    /** 用户职业 */
    private String              career;
    /**
     * Version tag of the person details; putPersonDetails writes it only when non-empty, and
     * parsePersonDetails copies it into PersonDetails unchanged.
     */
    private String              etag;
    /** 头像的etag */
    private String              photoEtag;
    /** 头像内容 */
    private byte[]              photo;
    /** 头像类型 */
    private String              photoType;
    /** 二维码ETag */
    private String              qrCodeEtag;
    /** 二维码内容 */
    private byte[]              qrCode;
    /** 二维码类型 */
    private String              qrCodeType;
    /** 是否有二维码标识 */
    private Boolean             qrCodeFlag;

    /**
     * Only the constructor, its accessors, readEntity (column 15) and toContentValues
     * ("EXTENSION") touch this field.
     */
    private String              extension;

    /**
     * readEntity fills this from column 16, using 0 when that column is NULL.
     */
    private Long                updatedTime;

    /**
     * Leaves every field null; readProfile starts from this and fills only the six detail columns.
     */
    public Profile() {

    }

    public Profile(Long id) {
        this.id = id;
    }

    /**
     * Parameter order matches the column positions 0 to 16 that readEntity reads. The photo and
     * qrCode arrays are kept as passed, so later changes to those arrays by the caller show
     * through this object.
     */
    public Profile(Long id, String number, String commAddr, String name, String birth, String address, String career, String etag,
            String photoEtag, byte[] photo, String photoType, String qrCodeEtag, byte[] qrCode, String qrCodeType, Boolean qrCodeFlag,
            String extension, Long updatedTime) {
        this.id = id;
        this.number = number;
        this.commAddr = commAddr;
        this.name = name;
        this.birth = birth;
        this.address = address;
        this.career = career;
        this.etag = etag;
        this.photoEtag = photoEtag;
        this.photo = photo;
        this.photoType = photoType;
        this.qrCodeEtag = qrCodeEtag;
        this.qrCode = qrCode;
        this.qrCodeType = qrCodeType;
        this.qrCodeFlag = qrCodeFlag;
        this.extension = extension;
        this.updatedTime = updatedTime;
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

    public String getCommAddr() {
        return commAddr;
    }

    public void setCommAddr(String commAddr) {
        this.commAddr = commAddr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCareer() {
        return career;
    }

    public void setCareer(String career) {
        this.career = career;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getPhotoEtag() {
        return photoEtag;
    }

    public void setPhotoEtag(String photoEtag) {
        this.photoEtag = photoEtag;
    }

    /**
     * Returns the stored array itself, so writing into it changes this Profile's photo.
     */
    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public String getPhotoType() {
        return photoType;
    }

    public void setPhotoType(String photoType) {
        this.photoType = photoType;
    }

    public String getQrCodeEtag() {
        return qrCodeEtag;
    }

    public void setQrCodeEtag(String qrCodeEtag) {
        this.qrCodeEtag = qrCodeEtag;
    }

    public byte[] getQrCode() {
        return qrCode;
    }

    public void setQrCode(byte[] qrCode) {
        this.qrCode = qrCode;
    }

    public String getQrCodeType() {
        return qrCodeType;
    }

    public void setQrCodeType(String qrCodeType) {
        this.qrCodeType = qrCodeType;
    }

    /**
     * Null for objects built with the no-arg constructor; toContentValues then writes NULL for the
     * flag column.
     */
    public Boolean getQrCodeFlag() {
        return qrCodeFlag;
    }

    public void setQrCodeFlag(Boolean qrCodeFlag) {
        this.qrCodeFlag = qrCodeFlag;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public Long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Long updatedTime) {
        this.updatedTime = updatedTime;
    }

    /**
     * 根据产品号查询个人信息 PersonDetails 信息
     */
    public static PersonDetails getPersonDetailsFromDB(Context context, String number) {
        LogUtil.i(TAG, " getPersonDetailsFromDB number : " + number);
        // Lists exactly the six columns that readProfile looks up by name; a column dropped here
        // would make that lookup fail.
        String[] projection = {
                ProfileDao.Properties.CommAddr.columnName, ProfileDao.Properties.Name.columnName,
                ProfileDao.Properties.Birth.columnName, ProfileDao.Properties.Address.columnName,
                ProfileDao.Properties.Career.columnName, ProfileDao.Properties.Etag.columnName };
        // The number is bound through selectionArgs at the placeholder, so it never needs quoting
        // inside the selection text.
        String sql = ProfileDao.Properties.Number.columnName + " = ? ";
        String[] selectionArgs = { number };
        // Only the first matching row is used; loadPersonDetailsFromCursor returns null when the
        // cursor is null or empty.
        Cursor cursor = context.getContentResolver().query(ProfileContentProvider.CONTENT_URI, projection, sql, selectionArgs, null);

        PersonDetails personDetails = loadPersonDetailsFromCursor(cursor);

        // Closing here is fine because the parsed PersonDetails keeps no reference to the cursor.
        Closeables.closeCursor(cursor);
        return personDetails;
    }

    /**
     * 从cursor中加载 PersonDetails 信息
     */
    public static PersonDetails loadPersonDetailsFromCursor(Cursor cursor) {
        // moveToFirst returns false on an empty cursor, which gives null, meaning no profile is
        // stored for that number.
        if (cursor != null && cursor.moveToFirst()) {
            Profile profile = readProfile(cursor);
            return parsePersonDetails(profile);
        } else {
            return null;
        }
    }

    /**
     * 保存个人信息到数据库
     */
    public static boolean savePersonDetailsToDB(Context context, String number, PersonDetails personDetails) {
        LogUtil.i(TAG, "savePersonDetailsToDB number : " + number);
        // An empty or null number, or null details, throws NullPointerException before any query,
        // so callers must check these first.
        if (TextUtils.isEmpty(number) || personDetails == null) {
            throw new NullPointerException("number or personDetails is null");
        }
        // 先查询，判断用户是否存在
        String[] projection = { ProfileDao.Properties.Id.columnName };
        // Only the id is needed here, to choose between update and insert.
        String sql = ProfileDao.Properties.Number.columnName + " = ? ";
        String[] selectionArgs = { number };

        Cursor cursor = context.getContentResolver().query(ProfileContentProvider.CONTENT_URI, projection, sql, selectionArgs, null);
        // 设置个人基本信息
        ContentValues values = new ContentValues();
        // The values are built before the branch, so update and insert write the same detail
        // columns. Parts that are null are left out, so an update keeps the stored values for
        // those columns.
        putPersonDetails(values, personDetails);
        boolean isSuccess = true;
        // A found row is updated through its id; no row means a new one is inserted.
        if (cursor != null && cursor.moveToFirst()) {
            // 更新数据
            long id = cursor.getLong(0);
            // The update matches on the id read from column 0 of this one-column projection.
            String updateSql = ProfileDao.Properties.Id.columnName + " = ? ";
            String[] updateSelectionArgs = { String.valueOf(id) };
            LogUtil.i(TAG, "savePersonDetailsToDB update number : " + number);
            int result = context.getContentResolver().update(ProfileContentProvider.CONTENT_URI, values, updateSql, updateSelectionArgs);
            // Zero rows changed counts as failure, for example when the row was deleted between
            // the query and the update.
            if (result <= 0) {
                isSuccess = false;
            }
        } else {
            // 插入数据
            values.put(ProfileDao.Properties.Number.columnName, number);
            // The number goes only into inserts, because a row being updated already holds it.
            LogUtil.i(TAG, "savePersonDetailsToDB insert number : " + number);
            Uri uri = context.getContentResolver().insert(ProfileContentProvider.CONTENT_URI, values);
            // The resolver returns a null Uri when the insert is rejected, which is reported as
            // false.
            if (uri == null) {
                isSuccess = false;
            }
        }
        // The cursor was used only for the id, so it is closed after either branch.
        Closeables.closeCursor(cursor);
        return isSuccess;
    }

    /**
     * Turns the stored JSON text back into model objects, one column per field. Null or empty
     * columns leave that PersonDetails field unset; for example, an empty name column gives a
     * PersonDetails with no Name. A null profile returns null.
     */
    private static PersonDetails parsePersonDetails(Profile profile) {
        PersonDetails personDetails = null;
        if (profile != null) {
            personDetails = new PersonDetails();
            if (!TextUtils.isEmpty(profile.getCommAddr())) {
                personDetails.setCommAddr(JsonUtils.fromJson(profile.getCommAddr(), CommAddr.class));
            }
            if (!TextUtils.isEmpty(profile.getName())) {
                personDetails.setName(JsonUtils.fromJson(profile.getName(), Name.class));
            }
            if (!TextUtils.isEmpty(profile.getBirth())) {
                personDetails.setBirth(JsonUtils.fromJson(profile.getBirth(), Birth.class));
            }
            if (!TextUtils.isEmpty(profile.getAddress())) {
                personDetails.setAddress(JsonUtils.fromJson(profile.getAddress(), Address.class));
            }
            if (!TextUtils.isEmpty(profile.getCareer())) {
                personDetails.setCareer(JsonUtils.fromJson(profile.getCareer(), Career.class));
            }
            if (!TextUtils.isEmpty(profile.getEtag())) {
                personDetails.setEtag(profile.getEtag());
            }
        }
        return personDetails;
    }

    /**
     * 保存信息到content values
     */
    private static void putPersonDetails(ContentValues values, PersonDetails personDetails) {
        // Each non-null part is stored as its JSON text. The etag is stored as plain text and only
        // when non-empty, so an empty etag never overwrites the stored one.
        if (personDetails != null) {
            if (personDetails.getCommAddr() != null) {
                values.put(ProfileDao.Properties.CommAddr.columnName, JsonUtils.toJson(personDetails.getCommAddr()));
            }
            if (personDetails.getName() != null) {
                values.put(ProfileDao.Properties.Name.columnName, JsonUtils.toJson(personDetails.getName()));
            }
            if (personDetails.getBirth() != null) {
                values.put(ProfileDao.Properties.Birth.columnName, JsonUtils.toJson(personDetails.getBirth()));
            }
            if (personDetails.getAddress() != null) {
                values.put(ProfileDao.Properties.Address.columnName, JsonUtils.toJson(personDetails.getAddress()));
            }
            if (personDetails.getCareer() != null) {
                values.put(ProfileDao.Properties.Career.columnName, JsonUtils.toJson(personDetails.getCareer()));
            }
            // Etag 是string 类型
            if(!TextUtils.isEmpty(personDetails.getEtag())){
                values.put(ProfileDao.Properties.Etag.columnName, personDetails.getEtag());
            }
        }
    }

    /**
     * 读取个人信息到Profile对象
     */
    private static Profile readProfile(Cursor cursor) {
        // Reads the six detail columns by name at the cursor's current row. The cursor must
        // already be positioned and must include all six columns, as the projection in
        // getPersonDetailsFromDB does.
        Profile profile = new Profile();
        String commAddr = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.CommAddr.columnName));
        profile.setCommAddr(commAddr);

        String Name = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.Name.columnName));
        profile.setName(Name);

        String birth = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.Birth.columnName));
        profile.setBirth(birth);

        String address = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.Address.columnName));
        profile.setAddress(address);

        String career = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.Career.columnName));
        profile.setCareer(career);

        String etag = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.Etag.columnName));
        profile.setEtag(etag);
        return profile;
    }

    /**
     * 从数据库获取二维码对象
     */
    public static QRCode getQRCodeFromDB(Context context, String number) {
        LogUtil.i(TAG, "getQRCodeFromDB number : " + number);
        // These are the four columns loadQRCodeFromCursor reads by name.
        String[] projection = { ProfileDao.Properties.QrCodeEtag.columnName, ProfileDao.Properties.QrCodeType.columnName,
                ProfileDao.Properties.QrCode.columnName, ProfileDao.Properties.QrCodeFlag.columnName };

        String sql = ProfileDao.Properties.Number.columnName + " = ? ";
        String[] selectionArgs = { number };

        Cursor cursor = context.getContentResolver().query(ProfileContentProvider.CONTENT_URI, projection, sql, selectionArgs, null);
        // Logs how many rows share this number; only the first one is loaded.
        LogUtil.i(TAG, "getQRCodeFromDB getCount : " + cursor.getCount());
        QRCode qrCode = loadQRCodeFromCursor(cursor);
        Closeables.closeCursor(cursor);
        return qrCode;
    }

    /**
     * 从cursor加载qrcode对象
     */
    public static QRCode loadQRCodeFromCursor(Cursor cursor) {
        // Stays null when the cursor is null or has no rows.
        QRCode qrCode = null;
        if (cursor != null && cursor.moveToFirst()) {
            String _etag = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.QrCodeEtag.columnName));
            String type = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.QrCodeType.columnName));
            byte[] _data = cursor.getBlob(cursor.getColumnIndex(ProfileDao.Properties.QrCode.columnName));
            // The flag is stored as a number; 0 gives false and any other value gives true.
            boolean flag = cursor.getShort(cursor.getColumnIndex(ProfileDao.Properties.QrCodeFlag.columnName)) != 0;
            qrCode = new QRCode();
            qrCode.setEtag(_etag);
            qrCode.setMimeType(type);
            qrCode.setData(_data);
            qrCode.setFlag(flag);
        }
        return qrCode;
    }

    /**
     * 保存二维码信息到数据库
     */
    public static boolean saveQRCodeToDB(Context context, String number, QRCode qrCode) {
        LogUtil.i(TAG, "saveQRCodeToDB number : " + number);
        // Same precondition as savePersonDetailsToDB: this throws before any database access.
        if (TextUtils.isEmpty(number) || qrCode == null) {
            throw new NullPointerException("number or qrCode is null");
        }
        // 先查询，判断用户是否存在
        String[] projection = { ProfileDao.Properties.Id.columnName };
        String sql = ProfileDao.Properties.Number.columnName + " = ? ";
        String[] selectionArgs = { number };

        Cursor cursor = context.getContentResolver().query(ProfileContentProvider.CONTENT_URI, projection, sql, selectionArgs, null);
        // 设置二维码信息
        ContentValues values = new ContentValues();
        // Data, MIME type and etag are put even when null, and ContentValues then writes NULL. So
        // an update with a null field clears that stored column.
        values.put(ProfileDao.Properties.QrCode.columnName, qrCode.getData());
        values.put(ProfileDao.Properties.QrCodeType.columnName, qrCode.getMimeType());
        values.put(ProfileDao.Properties.QrCodeEtag.columnName, qrCode.getEtag());

        boolean isSuccess = true;
        // Same update-or-insert choice as savePersonDetailsToDB, keyed on the id found for the
        // number.
        if (cursor != null && cursor.moveToFirst()) {
            // 更新数据
            long id = cursor.getLong(0);
            String updateSql = ProfileDao.Properties.Id.columnName + " = ? ";
            String[] updateSelectionArgs = { String.valueOf(id) };
            LogUtil.i(TAG, "saveQRCodeToDB update number : " + number);
            int result = context.getContentResolver().update(ProfileContentProvider.CONTENT_URI, values, updateSql, updateSelectionArgs);
            // Zero rows changed is reported as false.
            if (result <= 0) {
                isSuccess = false;
            }
        } else {
            // 插入数据
            values.put(ProfileDao.Properties.Number.columnName, number);
            LogUtil.i(TAG, "saveQRCodeToDB insert number : " + number);
            Uri uri = context.getContentResolver().insert(ProfileContentProvider.CONTENT_URI, values);
            if (uri == null) {
                isSuccess = false;
            }
        }
        Closeables.closeCursor(cursor);
        return isSuccess;
    }

    /**
     * 从数据库获取头像对象
     */
    public static Photo getPhotoFromDB(Context context, String number) {
        LogUtil.i(TAG, "getPhotoFromDB number : " + number);
        // These are the three columns loadPhotoFromCursor reads by name.
        String[] projection = { ProfileDao.Properties.PhotoEtag.columnName, ProfileDao.Properties.PhotoType.columnName,
                ProfileDao.Properties.Photo.columnName };

        String sql = ProfileDao.Properties.Number.columnName + " = ? ";
        String[] selectionArgs = { number };

        Cursor cursor = context.getContentResolver().query(ProfileContentProvider.CONTENT_URI, projection, sql, selectionArgs, null);

        // Null when no row matches the number; otherwise built from the first row.
        Photo photo = loadPhotoFromCursor(cursor);
        cursor.close();
        return photo;
    }

    /**
     * 从cursor加载头像对象
     */
    public static Photo loadPhotoFromCursor(Cursor cursor) {
        // Stays null when the cursor is null or empty; otherwise holds the etag, MIME type and
        // image bytes of the first row.
        Photo photo = null;
        if (cursor != null && cursor.moveToFirst()) {
            String _etag = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.PhotoEtag.columnName));
            String type = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.PhotoType.columnName));
            byte[] _data = cursor.getBlob(cursor.getColumnIndex(ProfileDao.Properties.Photo.columnName));
            photo = new Photo();
            photo.setEtag(_etag);
            photo.setMimeType(type);
            photo.setData(_data);
        }
        return photo;
    }

    /**
     * 保存头像信息到数据库
     */
    public static boolean savePhotoToDB(Context context, String number, Photo photo) {
        LogUtil.i(TAG, "savePhotoToDB number : " + number);
        // Throws before any query when the number is empty or the photo is null.
        if (TextUtils.isEmpty(number) || photo == null) {
            throw new NullPointerException("number or photo is null");
        }
        // 先查询，判断用户是否存在
        String[] projection = { ProfileDao.Properties.Id.columnName };
        String sql = ProfileDao.Properties.Number.columnName + " = ? ";
        String[] selectionArgs = { number };

        Cursor cursor = context.getContentResolver().query(ProfileContentProvider.CONTENT_URI, projection, sql, selectionArgs, null);
        // 设置头像信息
        ContentValues values = new ContentValues();
        // As with the QR code, null photo fields are written as NULL and clear the stored values
        // on update.
        values.put(ProfileDao.Properties.Photo.columnName, photo.getData());
        values.put(ProfileDao.Properties.PhotoType.columnName, photo.getMimeType());
        values.put(ProfileDao.Properties.PhotoEtag.columnName, photo.getEtag());

        boolean isSuccess = true;
        // An existing row for the number is updated through its id; otherwise a row is inserted
        // with the number added.
        if (cursor != null && cursor.moveToFirst()) {
            // 更新数据
            long id = cursor.getLong(0);
            String updateSql = ProfileDao.Properties.Id.columnName + " = ? ";
            String[] updateSelectionArgs = { String.valueOf(id) };
            LogUtil.i(TAG, "savePhotoToDB update number : " + number);
            int result = context.getContentResolver().update(ProfileContentProvider.CONTENT_URI, values, updateSql, updateSelectionArgs);
            // An update that changes no row makes the method return false.
            if (result <= 0) {
                isSuccess = false;
            }
        } else {
            // 插入数据
            values.put(ProfileDao.Properties.Number.columnName, number);
            LogUtil.i(TAG, "savePhotoToDB insert number : " + number);
            Uri uri = context.getContentResolver().insert(ProfileContentProvider.CONTENT_URI, values);
            // A null Uri from insert means no row was created, so false is returned.
            if (uri == null) {
                isSuccess = false;
            }
        }
        Closeables.closeCursor(cursor);
        return isSuccess;
    }

    /**
     * Builds a full Profile from the cursor's current row by column position, without moving the
     * cursor. The caller must first position it on a row, for example with moveToFirst, or the
     * position check fails and null is returned. NULL columns become defaults: empty text, a
     * zero-length byte array, false, or 0. For example, a row with NULL in column 9 gives a photo
     * of length 0. The number in column 1 is read without a NULL check.
     */
    public static Profile readEntity(Cursor cursor) {
        if (cursor != null && cursor.getCount() >= 1 && cursor.getPosition() >= 0) {
            // The positions assume the cursor's columns come in exactly this order, from _id at 0
            // to updated time at 16.
            Profile profile = new Profile(
                    //id
                    cursor.isNull(0) ? 0 : cursor.getLong(0),
                    //number
                    cursor.getString(1),
                    //commAddr
                    cursor.isNull(2) ? "" : cursor.getString(2),
                    //name
                    cursor.isNull(3) ? "" : cursor.getString(3),
                    //birth
                    cursor.isNull(4) ? "" : cursor.getString(4),
                    //address
                    cursor.isNull(5) ? "" :cursor.getString(5),
                    //career
                    cursor.isNull(6) ? "" : cursor.getString(6),
                    //etag
                    cursor.isNull(7) ? "" : cursor.getString(7),
                    //photoETag
                    cursor.isNull(8) ? "" : cursor.getString(8),
                    //photo
                    cursor.isNull(9) ? new byte[0] : cursor.getBlob(9),
                    //photo type
                    cursor.isNull(10) ? "" : cursor.getString(10),
                    //qr code etag
                    cursor.isNull(11) ? "" : cursor.getString(11),
                    //qr code
                    cursor.isNull(12) ? new byte[0] : cursor.getBlob(12),
                    //qr code type
                    cursor.isNull(13) ? "" : cursor.getString(13),
                    //qr code flag
                    cursor.isNull(14) ? false : cursor.getShort(14) != 0,
                    //extension
                    cursor.isNull(15) ? "" : cursor.getString(15),
                    //updated time
                    cursor.isNull(16) ? 0 : cursor.getLong(16));
            return profile;
        }
        return null;
    }

    /**
     * Delegates to the static form with this object.
     */
    public ContentValues toContentValues() {
        return Profile.toContentValues(this);
    }

    /**
     * Writes all seventeen fields under literal column names, nulls included. Using these values
     * for an update therefore sets every null field to NULL. The keys are plain strings rather
     * than ProfileDao column names, so renaming a column also needs a change here.
     */
    public static ContentValues toContentValues(Profile block) {
        ContentValues content = new ContentValues();
        content.put("_id", block.getId());
        content.put("NUMBER", block.getNumber());
        content.put("COMM_ADDR", block.getCommAddr());
        content.put("NAME", block.getName());
        content.put("BIRTH", block.getBirth());
        content.put("ADDRESS", block.getAddress());
        content.put("CAREER", block.getCareer());
        content.put("ETAG", block.getEtag());
        content.put("PHOTO_ETAG", block.getPhotoEtag());
        content.put("PHOTO", block.getPhoto());
        content.put("PHOTO_TYPE", block.getPhotoType());
        content.put("QR_CODE_ETAG", block.getQrCodeEtag());
        content.put("QR_CODE", block.getQrCode());
        content.put("QR_CODE_TYPE", block.getQrCodeType());
        // readEntity and loadQRCodeFromCursor read this column back as a number, where any
        // non-zero value means true.
        content.put("QR_CODE_FLAG", block.getQrCodeFlag());
        content.put("EXTENSION", block.getExtension());
        content.put("UPDATED_TIME", block.getUpdatedTime());
        return content;
    }
}
