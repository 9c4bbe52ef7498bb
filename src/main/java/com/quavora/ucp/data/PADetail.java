/*
 * Holds the detail fields of one record keyed by pa_uuid and moves them between an Android Parcel,
 * ContentValues, and rows behind PADetailContentProvider.CONTENT_URI. getPublicDetail queries with
 * a full projection and hands the cursor to fromCursor, which maps the first row to an object by
 * column name. insertOrUpdatePublicAccount builds ContentValues through fillContentValues, then
 * either updates the row found by its index or inserts a new row. removePublicAccount deletes by
 * pa_uuid. The Parcel constructor and writeToParcel must keep the same field order, and neither
 * carries the index.
 */
package com.quavora.ucp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obvalin.sdk.utils.Closeables;
import com.quavora.ucp.PADetailContentProvider;
import com.quavora.ucp.PADetailDao;

public class PADetail implements Parcelable {
	String pa_uuid;
	String name;
	String company;
	String logo;
	String logo_type;
	/**
	 * Starts at 1 for the no-arg and PADetail(Long) constructors; the full and Parcel constructors
	 * overwrite it, and fillContentValues always writes it.
	 */
	int recommendlevel = 1;
	int menutype;
	String intro;
	String updatetime;
	String type;
	String qrcode;
	String menuConfigId;
	String tel;
	String email;
	String zip;
	String addr;
	String field;
	int activestatus;
	int idtype = 0;
	/**
	 * Primary key of the provider row, set by fromCursor from the Index column; it is not written
	 * to the Parcel, so an object that crosses a Parcel arrives with a null index.
	 */
	private Long index;

	/**
	 * Required by Parcelable; both methods only delegate, with the real reading done by the
	 * private Parcel constructor.
	 */
	public static final Parcelable.Creator<PADetail> CREATOR = new Parcelable.Creator<PADetail>() {

		@Override
		public PADetail createFromParcel(Parcel parcel) {
			return new PADetail(parcel);
		}

		@Override
		public PADetail[] newArray(int size) {
			return new PADetail[size];
		}
	};

	/**
	 * Only this constructor sets activestatus to 1; PADetail(Long) leaves it at 0, and that value
	 * is written on upsert because fillContentValues writes int fields unconditionally.
	 */
	public PADetail() {
		this.activestatus = 1;
	}

	/**
	 * Reads 15 strings and then 4 ints in exactly the order writeToParcel writes them; a field
	 * added or moved in one method but not the other shifts every later value into the wrong
	 * field.
	 */
	private PADetail(Parcel parcel) {
		this.pa_uuid = parcel.readString();
		this.name = parcel.readString();
		this.company = parcel.readString();
		this.intro = parcel.readString();
		this.type = parcel.readString();
		this.updatetime = parcel.readString();
		this.tel = parcel.readString();
		this.email = parcel.readString();
		this.zip = parcel.readString();
		this.addr = parcel.readString();
		this.field = parcel.readString();
		this.logo = parcel.readString();
		this.logo_type = parcel.readString();
		this.qrcode = parcel.readString();
		this.menuConfigId = parcel.readString();
		this.recommendlevel = parcel.readInt();
		this.menutype = parcel.readInt();
		this.activestatus = parcel.readInt();
		this.idtype = parcel.readInt();
	}

	public PADetail(Long index) {
		this.index = index;
	}

	/**
	 * The parameter order differs from both the field order and the Parcel order (for example
	 * qrcode comes after field, updatetime comes last), so callers must match arguments by
	 * position with care.
	 */
	public PADetail(Long index, String pa_uuid, String name, String logo,
			String logo_type, String intro, String menuConfigId,
			String company, String type, String tel, String email, String zip,
			String addr, String field, String qrcode, int recommendlevel,
			int menutype, int activestatus, int idtype, String updatetime) {
		this.index = index;
		this.pa_uuid = pa_uuid;
		this.name = name;
		this.logo = logo;
		this.logo_type = logo_type;
		this.intro = intro;
		this.menuConfigId = menuConfigId;
		this.company = company;
		this.type = type;
		this.tel = tel;
		this.email = email;
		this.zip = zip;
		this.addr = addr;
		this.field = field;
		this.qrcode = qrcode;
		this.recommendlevel = recommendlevel;
		this.menutype = menutype;
		this.activestatus = activestatus;
		this.idtype = idtype;
		this.updatetime = updatetime;
	}

	public Long getIndex() {
		return index;
	}

	public void setIndex(Long index) {
		this.index = index;
	}

	public String getPa_uuid() {
		return pa_uuid;
	}

	public void setPa_uuid(String pa_uuid) {
		this.pa_uuid = pa_uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getRecommendlevel() {
		return recommendlevel;
	}

	public void setRecommendlevel(int recommendlevel) {
		this.recommendlevel = recommendlevel;
	}

	public String getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}

	public int getMenutype() {
		return menutype;
	}

	public void setMenutype(int menutype) {
		this.menutype = menutype;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getLogoType() {
		return logo_type;
	}

	public void setLogoType(String logo_type) {
		this.logo_type = logo_type;
	}

	public String getQrcode() {
		return qrcode;
	}

	public void setQrcode(String qrcode) {
		this.qrcode = qrcode;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getMenuConfigId() {
		return menuConfigId;
	}

	public void setMenuConfigId(String menuConfigId) {
		this.menuConfigId = menuConfigId;
	}

	public int getActivestatus() {
		return activestatus;
	}

	public void setActivestatus(int activestatus) {
		this.activestatus = activestatus;
	}

	public int getIdtype() {
		return idtype;
	}

	public void setIdtype(int idtype) {
		this.idtype = idtype;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(this.pa_uuid);
		parcel.writeString(this.name);
		parcel.writeString(this.company);
		parcel.writeString(this.intro);
		parcel.writeString(this.type);
		parcel.writeString(this.updatetime);
		parcel.writeString(this.tel);
		parcel.writeString(this.email);
		parcel.writeString(this.zip);
		parcel.writeString(this.addr);
		parcel.writeString(this.field);
		parcel.writeString(this.logo);
		parcel.writeString(this.logo_type);
		parcel.writeString(this.qrcode);
		parcel.writeString(this.menuConfigId);
		parcel.writeInt(this.recommendlevel);
		parcel.writeInt(this.menutype);
		parcel.writeInt(this.activestatus);
		parcel.writeInt(this.idtype);
	}

	/**
	 * 根据pa_uuid获取PADetail对象
	 * 
	 * @param context
	 * @param pa_uuid
	 * @return
	 */
	 public static PADetail getPublicDetail(Context context, String pa_uuid) {
	        // Throws NullPointerException for a null context or a null or empty pa_uuid, and
	        // returns null when the provider gives no cursor or no matching row. The projection
	        // must name every column fromCursor reads, because fromCursor looks columns up by name
	        // rather than by position.
	        if (context == null || TextUtils.isEmpty(pa_uuid)) {
	            throw new NullPointerException("params is null");
	        }
	        PADetail pa = null;
	        Cursor cursor = null;
	        final String[] projection = new String[] { PADetailDao.Properties.Index.columnName, // 主键
	                PADetailDao.Properties.PA_Id.columnName, // PA uuid
	                PADetailDao.Properties.Name.columnName, // 昵称
	                PADetailDao.Properties.Portrait.columnName, // Portrait
	                PADetailDao.Properties.Portrait_TYPE.columnName, // Portrait_TYPE，头像流媒体类型
	                PADetailDao.Properties.Intro.columnName, // 介绍
	                PADetailDao.Properties.Config_id.columnName, // 配置uuid
	                PADetailDao.Properties.Company.columnName, // 企业简称
	                PADetailDao.Properties.Type.columnName, // 企业类型
	                PADetailDao.Properties.Tel.columnName, // 电话
	                PADetailDao.Properties.Email.columnName, // 邮箱
	                PADetailDao.Properties.Zip.columnName, // 邮政编码
	                PADetailDao.Properties.Addr.columnName, // 地址
	                PADetailDao.Properties.Field.columnName, // 分类
	                PADetailDao.Properties.Qrcode.columnName, // 二维码
	                PADetailDao.Properties.Recommendlevel.columnName, // 推荐等级
	                PADetailDao.Properties.Menutype.columnName, // 配置类型
	                PADetailDao.Properties.Activestatus.columnName, // 激活状态
	                PADetailDao.Properties.IdType.columnName, // 身份类型
	                PADetailDao.Properties.Updatetime.columnName }; // 公众号详情更新时间

	        final String selection = PADetailDao.Properties.PA_Id.columnName + " = ? ";
	        final String[] selectionArgs = new String[] { pa_uuid };
	        // No sort order is given, so if several rows share a pa_uuid, the row fromCursor maps
	        // is whichever one the provider returns first.
	        cursor = context.getContentResolver().query(PADetailContentProvider.CONTENT_URI, projection, selection, selectionArgs, null);
	        pa = fromCursor(cursor);
	        if (cursor != null) {
	           cursor.close();
	        }
	        return pa;
	    }

	/**
	 * Maps only the first row and leaves the cursor open, so the caller closes it; it returns null
	 * when the cursor is null or empty. Because it goes through the no-arg constructor and every
	 * setter, each field is overwritten from the row.
	 */
	private static PADetail fromCursor(final Cursor cursor) {
		if (cursor == null || !cursor.moveToFirst()) {
			return null;
		}
		PADetail pa = new PADetail();
		pa.setIndex(cursor.getLong(cursor
				.getColumnIndex(PADetailDao.Properties.Index.columnName)));
		pa.setPa_uuid(cursor.getString(cursor.getColumnIndex(PADetailDao.Properties.PA_Id.columnName)));
		pa.setName(cursor.getString(cursor.getColumnIndex(PADetailDao.Properties.Name.columnName)));
		pa.setLogo(cursor.getString(cursor
						.getColumnIndex(PADetailDao.Properties.Portrait.columnName)));
		pa.setLogoType(cursor.getString(cursor
						.getColumnIndex(PADetailDao.Properties.Portrait_TYPE.columnName)));
		pa.setIntro(cursor.getString(cursor.getColumnIndex(PADetailDao.Properties.Intro.columnName)));
		pa.setMenuConfigId(cursor.getString(cursor.getColumnIndex(PADetailDao.Properties.Config_id.columnName)));
		pa.setCompany(cursor.getString(cursor.getColumnIndex(PADetailDao.Properties.Company.columnName)));
		pa.setType(cursor.getString(cursor.getColumnIndex(PADetailDao.Properties.Type.columnName)));
		pa.setTel(cursor.getString(cursor.getColumnIndex(PADetailDao.Properties.Tel.columnName)));
		pa.setEmail(cursor.getString(cursor.getColumnIndex(PADetailDao.Properties.Email.columnName)));
		pa.setZip(cursor.getString(cursor.getColumnIndex(PADetailDao.Properties.Zip.columnName)));
		pa.setAddr(cursor.getString(cursor.getColumnIndex(PADetailDao.Properties.Addr.columnName)));
		pa.setField(cursor.getString(cursor.getColumnIndex(PADetailDao.Properties.Field.columnName)));
		pa.setQrcode(cursor.getString(cursor.getColumnIndex(PADetailDao.Properties.Qrcode.columnName)));
		pa
				.setRecommendlevel(cursor.getInt(cursor
						.getColumnIndex(PADetailDao.Properties.Recommendlevel.columnName)));
		pa.setMenutype(cursor.getInt(cursor.getColumnIndex(PADetailDao.Properties.Menutype.columnName)));
		pa.setActivestatus(cursor.getInt(cursor.getColumnIndex(PADetailDao.Properties.Activestatus.columnName)));
		pa.setIdtype(cursor.getInt(cursor.getColumnIndex(PADetailDao.Properties.IdType.columnName)));
		pa.setUpdatetime(cursor.getString(cursor.getColumnIndex(PADetailDao.Properties.Updatetime.columnName)));
		return pa;
	}

	/**
	 * 添加或更新pa
	 * 
	 * @param context
	 * @param mPA
	 */
	 public static boolean insertOrUpdatePublicAccount(Context context, PADetail mPA) {
	        // Throws NullPointerException for a null context or record; otherwise it returns true
	        // when an existing row was updated (count greater than 0) or a new row was inserted
	        // (non-null Uri).
	        if (context == null || mPA == null) {
	            throw new NullPointerException("params is null");
	        }

	        // Only the Index column is projected, which is why cursor.getLong(0) below reads the
	        // row's index.
	        final String[] projection = new String[] { PADetailDao.Properties.Index.columnName };
	        final String selection = PADetailDao.Properties.PA_Id.columnName + " = ? ";
	        final String[] selectionArgs = new String[] { mPA.getPa_uuid() };

	        Cursor cursor = null;
	        cursor = context.getContentResolver().query(PADetailContentProvider.CONTENT_URI, projection, selection, selectionArgs, null);

	        boolean result = false;
	        ContentValues values = new ContentValues();
	        // The same values serve both branches, so an update changes only the columns
	        // fillContentValues chose to include.
	        fillContentValues(values, mPA);
	        if (cursor != null && cursor.moveToFirst()) {
	            final long id = cursor.getLong(0);
	            final String where = PADetailDao.Properties.Index.columnName + " = ? ";
	            final String[] whereArgs = new String[] { String.valueOf(id) };
	            // The update targets the index of the first matching row, so only that one row
	            // changes, even if more rows carry the same pa_uuid.
	            int count = context.getContentResolver().update(PADetailContentProvider.CONTENT_URI, values, where, whereArgs);
	            result = count > 0;
	        } else {
	            // fillContentValues leaves out PA_Id when pa_uuid is null or empty, so it is put
	            // here explicitly to make the inserted row always carry the key column.
	            values.put(PADetailDao.Properties.PA_Id.columnName, mPA.getPa_uuid());
	            Uri uri = context.getContentResolver().insert(PADetailContentProvider.CONTENT_URI, values);
	            result = uri != null;
	        }

	        Closeables.closeCursor(cursor);
	        return result;
	    }

	/**
	 * 根据pa_uuid删除PADetail对象
	 * 
	 * @param context
	 * @param pa_uuid
	 * @return
	 */
	    public static boolean removePublicAccount(Context context, String pa_uuid) {
	        // Unlike the other entry points, this returns false instead of throwing for a null
	        // context or an empty pa_uuid; the delete removes every row matching pa_uuid, and true
	        // means at least one was removed.
	        if (context == null || TextUtils.isEmpty(pa_uuid)) {
	           return false;
	        }
	        final String selection = PADetailDao.Properties.PA_Id.columnName + " = ? ";
	        final String[] selectionArgs = new String[] { pa_uuid };
	        int count = context.getContentResolver().delete(PADetailContentProvider.CONTENT_URI, selection, selectionArgs);
	        return count > 0;
	    }


	/**
	 * 填充ContentValues
	 * 
	 * @param values
	 * @param mPA
	 */
	private static void fillContentValues(ContentValues values, PADetail mPA) {
		// String fields are put only when non-null and non-empty, so an update keeps the stored
		// value of any column left blank; the four int fields are always put. For example, a
		// no-arg object with only pa_uuid and name set updates the name and also writes
		// recommendlevel 1, menutype 0, activestatus 1 and idtype 0.
		if (mPA == null) {
			return;
		}
		if (!TextUtils.isEmpty(mPA.getPa_uuid())) {
			values.put(PADetailDao.Properties.PA_Id.columnName, mPA
					.getPa_uuid());
		}
		if (!TextUtils.isEmpty(mPA.getName())) {
			values.put(PADetailDao.Properties.Name.columnName, mPA.getName());
		}
		if (!TextUtils.isEmpty(mPA.getLogo())) {
			values.put(PADetailDao.Properties.Portrait.columnName, mPA
					.getLogo());
		}
		if (!TextUtils.isEmpty(mPA.getLogoType())) {
			values.put(PADetailDao.Properties.Portrait_TYPE.columnName, mPA
					.getLogoType());
		}
		if (!TextUtils.isEmpty(mPA.getIntro())) {
			values.put(PADetailDao.Properties.Intro.columnName, mPA.getIntro());
		}
		if (!TextUtils.isEmpty(mPA.getMenuConfigId())) {
			values.put(PADetailDao.Properties.Config_id.columnName, mPA
					.getMenuConfigId());
		}
		if (!TextUtils.isEmpty(mPA.getCompany())) {
			values.put(PADetailDao.Properties.Company.columnName, mPA.getCompany());
		}
		if (!TextUtils.isEmpty(mPA.getType())) {
			values.put(PADetailDao.Properties.Type.columnName, mPA.getType());
		}
		if (!TextUtils.isEmpty(mPA.getTel())) {
			values.put(PADetailDao.Properties.Tel.columnName, mPA.getTel());
		}
		if (!TextUtils.isEmpty(mPA.getEmail())) {
			values.put(PADetailDao.Properties.Email.columnName, mPA.getEmail());
		}
		if (!TextUtils.isEmpty(mPA.getZip())) {
			values.put(PADetailDao.Properties.Zip.columnName, mPA.getZip());
		}
		if (!TextUtils.isEmpty(mPA.getAddr())) {
			values.put(PADetailDao.Properties.Addr.columnName, mPA.getAddr());
		}
		if (!TextUtils.isEmpty(mPA.getField())) {
			values.put(PADetailDao.Properties.Field.columnName, mPA.getField());
		}
		if (!TextUtils.isEmpty(mPA.getQrcode())) {
			values.put(PADetailDao.Properties.Qrcode.columnName, mPA
					.getQrcode());
		}
		values.put(PADetailDao.Properties.Recommendlevel.columnName, mPA
				.getRecommendlevel());
		values
				.put(PADetailDao.Properties.Menutype.columnName, mPA.getMenutype());
		values.put(PADetailDao.Properties.Activestatus.columnName, mPA
				.getActivestatus());
		values.put(PADetailDao.Properties.IdType.columnName, mPA.getIdtype());
		// Updatetime is skipped when empty, like the other strings, so an update without a time
		// keeps the previously stored one.
		if (!TextUtils.isEmpty(mPA.getUpdatetime())) {
			values.put(PADetailDao.Properties.Updatetime.columnName, mPA
					.getUpdatetime());
		}
	}
}
