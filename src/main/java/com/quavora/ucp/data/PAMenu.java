/*
 * Stores one menu content string and update time per pa uuid through
 * PAMenuContentProvider.CONTENT_URI. insertOrUpdatePAMenu first looks up the row index by PA_Id,
 * then updates that row or inserts a new one. getPAMenuContent reads the content of the first
 * matching row, and deletePAMenu removes the first matching row by its index. The static methods
 * take plain strings and never read or write the instance fields, which only mirror the row
 * columns.
 */
package com.quavora.ucp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obvalin.sdk.utils.Closeables;
import com.quavora.ucp.PAMenuContentProvider;
import com.quavora.ucp.PAMenuDao;

/**
 * 公众账号菜单bean类
 */
public class PAMenu {
	String paUuid;
	String paMenuId;
	String menuContent;
	String updatetime;
	private Long index;

	public PAMenu() {

	}

	public PAMenu(Long index) {
		this.index = index;
	}

	/**
	 * The parameter order puts paMenuId before paUuid, the opposite of the field declarations.
	 */
	public PAMenu(Long index, String paMenuId, String paUuid,
			String menuContent, String updatetime) {
		this.index = index;
		this.paUuid = paUuid;
		this.paMenuId = paMenuId;
		this.menuContent = menuContent;
		this.updatetime = updatetime;
	}

	public Long getIndex() {
		return index;
	}

	public void setIndex(Long index) {
		this.index = index;
	}

	public String getPa_uuid() {
		return paUuid;
	}

	public void setPa_uuid(String paUuid) {
		this.paUuid = paUuid;
	}

	public String getPaMenuId() {
		return paMenuId;
	}

	public void setPaMenuId(String paMenuId) {
		this.paMenuId = paMenuId;
	}

	public String getMenuContent() {
		return menuContent;
	}

	public void setMenuContent(String menuContent) {
		this.menuContent = menuContent;
	}

	public String getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}

	/**
	 * 添加或更新公众号菜单
	 * @param context
	 * @param paUuid
	 * @param content
	 * @param updatetime
	 */
	public static boolean insertOrUpdatePAMenu(Context context, String paUuid, final String content, final String updatetime) {
        // Throws NullPointerException for a null context or paUuid. All three columns are put
        // unconditionally, so a null content or updatetime overwrites the stored value with null
        // on update, unlike PADetail's partial update.
        if (context == null || paUuid == null) {
            throw new NullPointerException("params is null");
        }

        final String[] projection = new String[] { PAMenuDao.Properties.Index.columnName };
        final String selection = PAMenuDao.Properties.PA_Id.columnName + " = ? ";
        final String[] selectionArgs = new String[] { paUuid };

        Cursor cursor = null;
        cursor = context.getContentResolver().query(PAMenuContentProvider.CONTENT_URI, projection, selection, selectionArgs, null);

        boolean result = false;
        ContentValues values = new ContentValues();
        values.put(PAMenuDao.Properties.PA_Id.columnName, paUuid);
        values.put(PAMenuDao.Properties.MenuContent.columnName, content);
        values.put(PAMenuDao.Properties.Updatetime.columnName, updatetime);
        if (cursor != null && cursor.moveToFirst()) {
            // The projection holds only the Index column, so column 0 is the row index; the update
            // is limited to that one row even when more rows share the pa uuid.
            final long id = cursor.getLong(0);
            final String where = PAMenuDao.Properties.Index.columnName + " = ? ";
            final String[] whereArgs = new String[] { String.valueOf(id) };
            int count = context.getContentResolver().update(PAMenuContentProvider.CONTENT_URI, values, where, whereArgs);
            result = count > 0;
        } else {
            // The values already contain PA_Id, so an inserted row carries the key without an
            // extra put.
            Uri uri = context.getContentResolver().insert(PAMenuContentProvider.CONTENT_URI, values);
            result = uri != null;
        }
        Closeables.closeCursor(cursor);
        return result;
    }

    /**
     * 根据pa_id删除菜单记录
     * @param pa_id
     */
	public static void deletePAMenu(Context context, String pa_id) {
	   // Throws on null input, and deletes only the first row returned for pa_id, located by its
	   // index; further rows with the same pa_id remain. Nothing is returned, so callers cannot
	   // tell whether a row existed.
	   if (context == null || pa_id == null) {
            throw new NullPointerException("params is null");
       }
       final String[] projection = new String[] {PAMenuDao.Properties.Index.columnName};
       final String selection = PAMenuDao.Properties.PA_Id.columnName + " = ? ";
       final String[] selectionArgs = new String[] { pa_id };

       Cursor cursor = null;
       cursor = context.getContentResolver().query(PAMenuContentProvider.CONTENT_URI, projection, selection, selectionArgs, null);
       if (cursor != null && cursor.moveToFirst()) {
           final long id = cursor.getLong(0);
           final String where = PAMenuDao.Properties.Index.columnName + " = ? ";
           final String[] whereArgs = new String[] { String.valueOf(id) };
           context.getContentResolver().delete(PAMenuContentProvider.CONTENT_URI, where, whereArgs);
       }
       Closeables.closeCursor(cursor);
	}

    /**
     * 获取公众号的Menu内容
     * @return
     */
    public static String getPAMenuContent(Context context, String paUuid) {
        // Returns null when no row matches or when the provider returns no cursor, and also when
        // the stored content is null; the single-column projection is why column 0 is read. The
        // cursor is closed in a finally block, so an exception while reading still releases it.
        String content = null;
        if (context == null || paUuid == null) {
            throw new NullPointerException("params is null");
        }
        final String[] projection = new String[] { PAMenuDao.Properties.MenuContent.columnName };
        final String selection = PAMenuDao.Properties.PA_Id.columnName + " = ? ";
        final String[] selectionArgs = new String[] { paUuid };

        Cursor cursor = null;
        cursor = context.getContentResolver().query(PAMenuContentProvider.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    content = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return content;
    }
}
