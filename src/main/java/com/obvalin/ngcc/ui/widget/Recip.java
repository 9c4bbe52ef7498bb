/*
 * Holds one recipient, with keys, number, display name and a checked flag, and produces the short
 * token shown for it. The three-argument constructor uses the data key for both keys, the
 * two-argument one keys by number with lookupKey "-1", and the one-argument one leaves number and
 * lookupKey null. equals compares all four strings null-safely, and hashCode hashes toString,
 * which prints the same four fields, so equal objects hash alike; checked affects neither.
 */
package com.obvalin.ngcc.ui.widget;

import android.text.TextUtils;

public class Recip {
    private String primaryKey;
    private String number;
    private String name;
    private String lookupKey;
    private boolean checked;

    public Recip(String dataPrimaryKey, String number, String name) {
        this.primaryKey = dataPrimaryKey;
        lookupKey = dataPrimaryKey;
        this.number = number;
        this.name = name;
    }

    public Recip(String number, String name) {
        primaryKey = number;
        lookupKey = String.valueOf(-1);
        this.number = number;
        this.name = name;
    }

    /**
     * With number null, toToken falls to the name branch and returns the trimmed, possibly
     * shortened value.
     */
    public Recip(String number) {
        primaryKey = number;
        this.name = number;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public Recip setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public String toString() {
        return "Data{" +
                ", primaryKey='" + primaryKey + '\'' +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", lookupKey='" + lookupKey + '\'' +
                '}';
    }

    public String toToken() {
        String token = null;
        // Null only when both number and name are empty; an empty name or one equal to the number
        // yields the trimmed number.
        if (TextUtils.isEmpty(this.number) && TextUtils.isEmpty(this.name)) {
            token = null;
        } else if (TextUtils.isEmpty(name) || name.equals(number)) {
            token = number.trim();
        } else {
            // Overwrites the name field itself, so after a long name is shortened, equals and
            // hashCode change for this object.
            name = name.trim();
            // 过长的名字截断并保存
            if (name.length() > 14) {
                // A 20-character name becomes its first 14 characters plus "..", 16 characters in
                // all.
                name = name.substring(0, 14) + "..";
            }
            token = name;
        }
        return token;
    }

    @Override
    public boolean equals(Object o) {
        boolean eq = false;
        if (o == this) {
            eq = true;
        } else if (!(o instanceof Recip)) {
            eq = false;
        } else {
            Recip other = (Recip) o;
            eq = equalsString(this.primaryKey, other.primaryKey)
                    && equalsString(this.number, other.number)
                    && equalsString(this.name, other.name)
                    && equalsString(this.lookupKey, other.lookupKey);
        }
        return eq;
    }

    /**
     * Two nulls count as equal and one null as unequal, so equals never calls a method on null.
     */
    private boolean equalsString(String source, String target) {
        boolean result = false;
        if (source == null && target == null) {
            result = true;
        } else if (source == null || target == null) {
            result = false;
        } else {
            result = source.equals(target);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
