/*
 * Holds one profile item as a type tag plus a lazily created ContentValues map of column values,
 * where a null map marks the item as deleted and hidden. The put methods create the map on first
 * use, and the getters return null (or a caller-supplied default) when the map or the key is
 * missing. The entry crosses process boundaries as a Parcelable by writing the type's int value
 * followed by the map.
 */
package com.obvalin.rongtalk.profile;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProfileEntry implements Parcelable {

    public static final String NUMBER_COLUMN = "number_column";

    public static final String TYPE_COLUMN = "type_column";

    public static final String EMAIL_COLUMN = "email_column";

    public static final String ADDRESS_COLUMN = "address_column";

    public static final String BIRTH_COLUMN = "birth_column";

    public static final String FIRST_NAME_COLUMN = "first_name_column";

    public static final String FAMILY_NAME_COLUMN = "family_name_column";

    public static final String DUTY_COLUMN = "duty_column";
    public static final String EMPLOYER_COLUMN = "employer_column";
    public static final String PHOTO_COLUMN = "photo_column";

    public ProfileWrapper.Type type;

    /**
     * Null both before the first put and after markDeleted; isVisible, the getters and keySet all
     * test for this, so a freshly constructed entry stays hidden until some value is stored.
     */
    private ContentValues values;

    public ProfileEntry(ProfileWrapper.Type type) {
        this.type = type;
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them, passing this class's loader so
     * the ContentValues can be recreated.
     */
    public ProfileEntry(Parcel parcel) {
        ClassLoader loader = getClass().getClassLoader();
        type = ProfileWrapper.Type.valueOf(parcel.readInt());
        values = parcel.readParcelable(loader);
    }

    /**
     * Dropping the whole map hides the entry; a later put starts a new empty map, so the entry
     * becomes visible again holding only the newly put key.
     */
    public void markDeleted() {
        this.values = null;
    }

    public boolean isVisible() {
        return this.values != null;
    }

    public ProfileWrapper.Type getType() {
        return type;
    }

    private void ensureValues() {
        if (values == null) {
            values = new ContentValues();
        }
    }

    public void put(String key, String value) {
        ensureValues();
        values.put(key, value);
    }

    public void put(String key, byte[] value) {
        ensureValues();
        values.put(key, value);
    }

    public void put(String key, int value) {
        ensureValues();
        values.put(key, value);
    }

    public void put(String key, long value) {
        ensureValues();
        values.put(key, value);
    }

    public String getAsString(String key) {
        if (values != null && values.containsKey(key)) {
            return values.getAsString(key);
        } else {
            return null;
        }
    }

    public byte[] getAsByteArray(String key) {
        if (values != null && values.containsKey(key)) {
            return values.getAsByteArray(key);
        } else {
            return null;
        }
    }

    public Integer getAsInteger(String key) {
        return getAsInteger(key, null);
    }

    /**
     * When the key is present, the converted stored value is returned even if it is null, so null
     * can come back despite a non-null default.
     */
    public Integer getAsInteger(String key, Integer defaultValue) {
        if (values != null && values.containsKey(key)) {
            return values.getAsInteger(key);
        }

        return defaultValue;
    }

    /**
     * Builds a new set on each call, so callers may change it freely; a deleted entry yields an
     * empty set.
     */
    public Set<String> keySet() {
        HashSet<String> set = Sets.newHashSet();
        if (values != null) {
            for (Map.Entry<String, Object> value : values.valueSet()) {
                set.add(value.getKey());
            }
        }
        return set;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        toString(sb);
        return sb.toString();
    }

    /**
     * Produces text like "{ type=..., first_name_column=Ann, }" with a trailing separator before
     * the brace; key order follows the HashSet and is not fixed.
     */
    public void toString(StringBuilder sb) {
        sb.append("{ ");
        sb.append("type=").append(type).append(", ");
        for (String key : keySet()) {
            sb.append(key).append("=").append(getAsString(key)).append(", ");
        }
        sb.append("}");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor, the int first and then the map; a null
        // map is written as null and read back as null, so a deleted entry stays deleted after
        // unparcelling.
        dest.writeInt(type.getValue());
        dest.writeParcelable(values, flags);
    }

    public static final Parcelable.Creator<ProfileEntry> CREATOR = new Creator<ProfileEntry>() {

        @Override
        public ProfileEntry createFromParcel(Parcel source) {
            return new ProfileEntry(source);
        }

        @Override
        public ProfileEntry[] newArray(int size) {
            return new ProfileEntry[size];
        }

    };

}
