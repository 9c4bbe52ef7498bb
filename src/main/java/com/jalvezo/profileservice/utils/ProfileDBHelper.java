/*
 * Stores and reads one profile row per phone number through the profile content provider. Name,
 * birth, address, career and communication address are kept as JSON text columns, while photo and
 * QR code are kept as blobs with a mime type and etag. Every method that takes a number first
 * normalizes it with getNationalNumber, so reads and writes match on the same key. Each save
 * method queries the row id for the number, then updates that row if one exists or inserts a new
 * row with the number column added. All synchronized methods lock on the class, so within one
 * process a save's lookup and its following write never interleave with another of these calls.
 */
package com.jalvezo.profileservice.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.obvalin.sdk.utils.Closeables;
import com.obvalin.sdk.utils.JsonUtils;
import com.obvalin.sdk.utils.LogUtil;
import com.obvalin.sdk.utils.NgccTextUtils;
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

public class ProfileDBHelper {

    
    /**
     * 从数据库获取指定的PersonDetail
     */
    public synchronized static PersonDetails getPersonDetailsFromDB(Context context, String number) {
        PersonDetails personDetails = null;
        // An empty or null number returns null without querying, whereas the save methods throw
        // for the same input.
        if(TextUtils.isEmpty(number))  return null;
        number = NgccTextUtils.getNationalNumber(number);
        LogUtil.i("ProfileDBHelper", " getPersonDetailsFromDB number : "+number);
        // readPersonDetailFromCursor looks columns up by name, so every column it reads must be
        // listed here, or getColumnIndex returns -1 for it.
        final String[] projection = {
                ProfileDao.Properties.CommAddr.columnName,
                ProfileDao.Properties.Name.columnName,
                ProfileDao.Properties.Birth.columnName,
                ProfileDao.Properties.Address.columnName,
                ProfileDao.Properties.Career.columnName,
                ProfileDao.Properties.Etag.columnName
        };
        
        String selection = ProfileDao.Properties.Number.columnName + " = ? ";
        String[] selectionArgs = {number};
        Cursor cursor = context.getContentResolver().query(ProfileContentProvider.CONTENT_URI, 
                projection, selection, selectionArgs, null);
        
        // Only the first matching row is read. A null cursor or no match leaves the result null.
        if(cursor != null && cursor.moveToFirst()){
            personDetails = readPersonDetailFromCursor(cursor);
        }
        // Closed on both paths, whether or not a row was found.
        Closeables.closeCursor(cursor);
        return personDetails;
    }
    
    /**
     * 获取personCursor中的personDetail
     */
    public static PersonDetails readPersonDetailFromCursor(Cursor cursor){
        
        // Reads the cursor's current row without moving it, so the caller must position the cursor
        // first. A null or empty column leaves that field unset on the result rather than filling
        // in an empty object.
        PersonDetails details = new PersonDetails();
        String commAddrString = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.CommAddr.columnName));
        if(!TextUtils.isEmpty(commAddrString)){
            CommAddr commAddr = JsonUtils.fromJson(commAddrString, CommAddr.class);
            details.setCommAddr(commAddr);
        }
        
        String nameString = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.Name.columnName));
        if(!TextUtils.isEmpty(nameString)){
            Name name = JsonUtils.fromJson(nameString, Name.class);
            details.setName(name);
        }
        
        String birthString = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.Birth.columnName));
        if(!TextUtils.isEmpty(birthString)){
            Birth birth = JsonUtils.fromJson(birthString, Birth.class);
            details.setBirth(birth);
        }
        
        String addressString = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.Address.columnName));
        if(!TextUtils.isEmpty(addressString)){
            Address address = JsonUtils.fromJson(addressString, Address.class);
            details.setAddress(address);
        }
        
        String careerString = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.Career.columnName));
        if(!TextUtils.isEmpty(careerString)){
            Career career = JsonUtils.fromJson(careerString, Career.class);
            details.setCareer(career);
        }
        
        // Unlike the other five columns, the etag is stored as plain text, not JSON.
        String personEtag = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.Etag.columnName));
        if(!TextUtils.isEmpty(personEtag)){
            details.setEtag(personEtag);
        }
        return details;
    }
    
    /**
     * Writes the person detail columns for a number, updating the existing row or inserting a new
     * one, and reports whether the provider changed or created a row.
     */
    public synchronized static boolean savePersonDetailsToDB(Context context, String number, PersonDetails personDetails) {
        LogUtil.i("ProfileDBHelper", "savePersonDetailsToDB number : "+number);
        // Invalid input throws instead of returning false, so callers must check for an empty
        // number and null details before calling.
        if(TextUtils.isEmpty(number) || personDetails == null){
            throw new NullPointerException("number or personDetails is null");
        }
        number = NgccTextUtils.getNationalNumber(number);
        boolean ret = false; // 操作结果
        final String[] projection = {
                ProfileDao.Properties.Id.columnName
        };
        
        String selection = ProfileDao.Properties.Number.columnName + " = ? ";
        String[] selectionArgs = {number};
        Cursor cursor = context.getContentResolver().query(ProfileContentProvider.CONTENT_URI, 
                projection, selection, selectionArgs, null);
        
        // Built before the branch because both update and insert use it. fillContentValues skips
        // null fields, so an update writes only the columns present. For example, details with
        // only a Name set change the Name column and leave the stored Birth as it was.
        ContentValues values = new ContentValues();
        fillContentValues(values, personDetails);
        
        // Index 0 is the Id column because the projection holds only that column.
        if(cursor != null && cursor.moveToFirst()){
            long id = cursor.getLong(0);
            String updateSelection = ProfileDao.Properties.Id.columnName + " = ? ";
            String[] updateSelectionArgs = {String.valueOf(id)};
            LogUtil.i("ProfileDBHelper", "savePersonDetailsToDB update number : "+number);
            ret = (context.getContentResolver().update(ProfileContentProvider.CONTENT_URI, 
                values, updateSelection, updateSelectionArgs) > 0);
        }else{
            // The number column is added only on insert. An update matches by id and keeps the
            // row's existing key.
            values.put(ProfileDao.Properties.Number.columnName, number);
            LogUtil.i("ProfileDBHelper", "savePersonDetailsToDB insert number : "+number);
            // Insert counts as success when the provider returns a non-null Uri.
            ret = (context.getContentResolver().insert(ProfileContentProvider.CONTENT_URI, 
                values) != null);
        }
        Closeables.closeCursor(cursor);
        return ret;
    }
    
    /**
     * Serializes each non-null part of the details to JSON under its column. Null parts are left
     * out rather than written as null, so they never clear stored data.
     */
    private static void fillContentValues(ContentValues values, PersonDetails personDetails) {
        if(personDetails != null){
            if(personDetails.getCommAddr() != null ){
                values.put(ProfileDao.Properties.CommAddr.columnName, JsonUtils.toJson(personDetails.getCommAddr()));
            }
            if(personDetails.getName() != null ){
                values.put(ProfileDao.Properties.Name.columnName, JsonUtils.toJson(personDetails.getName()));
            }
            if(personDetails.getBirth() != null ){
                values.put(ProfileDao.Properties.Birth.columnName, JsonUtils.toJson(personDetails.getBirth()));
            }
            if(personDetails.getAddress() != null ){
                values.put(ProfileDao.Properties.Address.columnName, JsonUtils.toJson(personDetails.getAddress()));
            }
            if(personDetails.getCareer() != null ){
                values.put(ProfileDao.Properties.Career.columnName, JsonUtils.toJson(personDetails.getCareer()));
            }
            // An empty etag is skipped, so it cannot overwrite a stored one.
            if(!TextUtils.isEmpty(personDetails.getEtag())) {
                values.put(ProfileDao.Properties.Etag.columnName, personDetails.getEtag());
            }
        }
        
    }
    
    /**
     * 从数据库获取photo
     */
    public synchronized static Photo getPhotoFromDB(Context context, String number){
        Photo photo = null;
        if(TextUtils.isEmpty(number))  return null;
        number = NgccTextUtils.getNationalNumber(number);
        LogUtil.i("ProfileDBHelper", "getPhotoFromDB number : "+number);
        final String[] projection = {
                ProfileDao.Properties.PhotoEtag.columnName,
                ProfileDao.Properties.Number.columnName,
                ProfileDao.Properties.PhotoType.columnName,
                ProfileDao.Properties.Photo.columnName,
                ProfileDao.Properties.UpdatedTime.columnName
        };
        
        String selection = ProfileDao.Properties.Number.columnName + " = ? ";
        String[] selectionArgs = {number};
        Cursor cursor = context.getContentResolver().query(ProfileContentProvider.CONTENT_URI, 
                projection, selection, selectionArgs, null);
        // loadPhotoFromCursor does its own null check and moveToFirst, so the cursor is passed as
        // returned by the query.
        photo = loadPhotoFromCursor(cursor);
        Closeables.closeCursor(cursor);
        return photo;
    }
    
    /**
     * Returns null for a null or empty cursor. Otherwise it moves to the first row and builds a
     * Photo from the etag, type, blob and time columns.
     */
    public static Photo loadPhotoFromCursor(Cursor cursor){
        Photo photo = null;
        if(cursor != null && cursor.moveToFirst()){
            String etag = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.PhotoEtag.columnName));
            String type = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.PhotoType.columnName));
            byte[] photoByte = cursor.getBlob(cursor.getColumnIndex(ProfileDao.Properties.Photo.columnName));
            long lastUpdateTime = cursor.getLong(cursor.getColumnIndex(ProfileDao.Properties.UpdatedTime.columnName));
            // The number is read only for the log line and is not set on the Photo.
            String number = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.Number.columnName));
            LogUtil.i("ProfileDBHelper", "got photo from db, number:"+number+", etag:"+etag);
            photo = new Photo();
            photo.setEtag(etag);
            photo.setMimeType(type);
            photo.setData(photoByte);
            photo.setUpdatedTime(lastUpdateTime);
        }
        return photo;
    }
    
    public synchronized static boolean savePhotoToDB(Context context, String number, Photo photo) {
        // Uses the full write, storing photo data, type and etag along with the timestamp.
        return savePhotoToDB(context, number, photo, false);
    }
    
    /**
     * 保存photo到数据库
     * @param updateLastSyncTime 是否只更新时间戳
     */
    public synchronized static boolean savePhotoToDB(Context context, String number, Photo photo, boolean updateLastSyncTime){
        LogUtil.i("ProfileDBHelper", "savePhotoToDB number : "+number);
        // A null photo is allowed only when updateLastSyncTime is true, since only that path never
        // dereferences it.
        if(TextUtils.isEmpty(number) || (photo == null && !updateLastSyncTime)){
            throw new NullPointerException("number or photo is null");
        }
        number = NgccTextUtils.getNationalNumber(number);
        boolean ret = false; // 操作结果
        final String[] projection = {
                ProfileDao.Properties.Id.columnName
        };
        
        String selection = ProfileDao.Properties.Number.columnName + " = ? ";
        String[] selectionArgs = {number};
        Cursor cursor = context.getContentResolver().query(ProfileContentProvider.CONTENT_URI, 
                projection, selection, selectionArgs, null);
        
        ContentValues values = new ContentValues();
        // When updateLastSyncTime is true, the photo columns are left untouched. If no row exists
        // yet, the insert then creates a row holding only the number and the time.
        if (!updateLastSyncTime) {
            values.put(ProfileDao.Properties.Photo.columnName, photo.getData());
            values.put(ProfileDao.Properties.PhotoType.columnName, photo.getMimeType());
            values.put(ProfileDao.Properties.PhotoEtag.columnName, photo.getEtag());
        }
        // The time is always taken as the current time at save. Any updated time carried by the
        // Photo is not written.
        values.put(ProfileDao.Properties.UpdatedTime.columnName, System.currentTimeMillis());
        
        if(cursor != null && cursor.moveToFirst()){
            long id = cursor.getLong(0);
            String updateSelection = ProfileDao.Properties.Id.columnName + " = ? ";
            String[] updateSelectionArgs = {String.valueOf(id)};
            LogUtil.i("ProfileDBHelper", "savePhotoToDB update number : "+number);
            ret = context.getContentResolver().update(ProfileContentProvider.CONTENT_URI, 
                values, updateSelection, updateSelectionArgs) > 0;
        }else{
            values.put(ProfileDao.Properties.Number.columnName, number);
            LogUtil.i("ProfileDBHelper", "savePhotoToDB insert number : "+number);
            ret = (context.getContentResolver().insert(ProfileContentProvider.CONTENT_URI, 
                values) != null);
        }
        Closeables.closeCursor(cursor);
        return ret;
    }
    
    public synchronized static QRCode getQRCodeFromDB(Context appContext, String number){
        QRCode qrCode = null;
        if(TextUtils.isEmpty(number))  return null;
        number = NgccTextUtils.getNationalNumber(number);
        LogUtil.i("ProfileDBHelper", "getQRCodeFromDB number : "+number);
        final String[] projection = {
                ProfileDao.Properties.QrCodeEtag.columnName,
                ProfileDao.Properties.QrCodeType.columnName,
                ProfileDao.Properties.QrCode.columnName,
                ProfileDao.Properties.QrCodeFlag.columnName,
        };
        
        String selection = ProfileDao.Properties.Number.columnName + " = ? ";
        String[] selectionArgs = {number};
        Cursor cursor = appContext.getContentResolver().query(ProfileContentProvider.CONTENT_URI, 
                projection, selection, selectionArgs, null);
        
        // loadQRCodeFromCursor reads the current row without positioning it, so the move to the
        // first row must happen here.
        if(cursor != null && cursor.moveToFirst()){
            qrCode = loadQRCodeFromCursor(cursor);
        }
        Closeables.closeCursor(cursor);
        return qrCode;
    }
    
    /**
     * Builds a QRCode from the cursor's current row. The caller must have moved the cursor onto a
     * row.
     */
    public static QRCode loadQRCodeFromCursor(Cursor cursor){
        String etag = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.QrCodeEtag.columnName));
        String type = cursor.getString(cursor.getColumnIndex(ProfileDao.Properties.QrCodeType.columnName));
        byte[] QrCodeByte = cursor.getBlob(cursor.getColumnIndex(ProfileDao.Properties.QrCode.columnName));
        // The flag is stored as an integer, and any nonzero value reads as true.
        boolean flag = cursor.getShort(cursor.getColumnIndex(ProfileDao.Properties.QrCodeFlag.columnName))!=0;
        QRCode qrCode = new QRCode();
        qrCode.setEtag(etag);
        qrCode.setMimeType(type);
        qrCode.setData(QrCodeByte);
        qrCode.setFlag(flag);
        return qrCode;
    }
    
    /**
     * Deletes every row whose normalized number matches and returns the count deleted. There is no
     * empty-number check here, unlike the other methods.
     */
    public synchronized static int deleteProfileByNumber(Context context, String number) {
        number = NgccTextUtils.getNationalNumber(number);
        return context.getContentResolver().delete(ProfileContentProvider.CONTENT_URI, 
                ProfileDao.Properties.Number.columnName + " = ?", new String[]{number});
    }
    
    /**
     * Writes the QR code blob, type and etag for a number, updating the existing row or inserting
     * a new one.
     */
    public synchronized static boolean saveQRCodeToDB(Context appContext, String number, QRCode qrCode){
        LogUtil.i("ProfileDBHelper", "saveQRCodeToDB number : "+number);
        if(TextUtils.isEmpty(number) || qrCode == null){
            throw new NullPointerException("number or qrCode is null");
        }
        number = NgccTextUtils.getNationalNumber(number);
        boolean ret = false; // 操作结果
        final String[] projection = {
                ProfileDao.Properties.Id.columnName
        };
        
        String selection = ProfileDao.Properties.Number.columnName + " = ? ";
        String[] selectionArgs = {number};
        Cursor cursor = appContext.getContentResolver().query(ProfileContentProvider.CONTENT_URI, 
                projection, selection, selectionArgs, null);
        
        // The QR flag column is never written here, so an update keeps whatever flag the row
        // already holds.
        ContentValues values = new ContentValues();
        // Unlike fillContentValues, these values are put even when null, so a null mime type or
        // etag clears the stored column on update.
        values.put(ProfileDao.Properties.QrCode.columnName, qrCode.getData());
        values.put(ProfileDao.Properties.QrCodeType.columnName, qrCode.getMimeType());
        values.put(ProfileDao.Properties.QrCodeEtag.columnName, qrCode.getEtag());
        
        if(cursor != null && cursor.moveToFirst()){
            long id = cursor.getLong(0);
            String updateSelection = ProfileDao.Properties.Id.columnName + " = ? ";
            String[] updateSelectionArgs = {String.valueOf(id)};
            LogUtil.i("ProfileDBHelper", "saveQRCodeToDB update number : "+number);
            ret = appContext.getContentResolver().update(ProfileContentProvider.CONTENT_URI, 
                values, updateSelection, updateSelectionArgs) > 0;
        }else{
            // As with the other saves, the number is added only when inserting a new row.
            values.put(ProfileDao.Properties.Number.columnName, number);
            LogUtil.i("ProfileDBHelper", "saveQRCodeToDB insert number : "+number);
            ret = (appContext.getContentResolver().insert(ProfileContentProvider.CONTENT_URI, 
                values) != null);
        }
        Closeables.closeCursor(cursor);
        return ret;
    }
}
