/*
 * Holds a recipient's id, number, name and lookup key as public fields, with setters that return
 * this so calls can be chained. equals compares all four fields, treating two nulls as equal.
 * hashCode hashes toString, which prints the same four fields, so equal objects get equal hashes.
 */
package com.obvalin.rongtalk.ui.widget;

public class Recipient {
    public String id;

    public String number;

    public String name;

    public String lookupKey;

    public Recipient setId(String id) {
        this.id = id;
        return this;
    }

    public Recipient setNumber(String number) {

        this.number = number;
        return this;

    }

    public Recipient setName(String name) {

        this.name = name;
        return this;

    }

    public Recipient setLookupKey(String lookupKey) {

        this.lookupKey = lookupKey;
        return this;

    }

    @Override
    public String toString() {
        return "Data{" +
            "id='" + id + '\'' +
            ", number='" + number + '\'' +
            ", name='" + name + '\'' +
            ", lookupKey='" + lookupKey + '\'' +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Recipient)) {
            return false;
        }
        Recipient other = (Recipient) o;
        return
            valuesEqual(id, other.id) &&
                valuesEqual(number, other.number) &&
                valuesEqual(name, other.name) &&
                valuesEqual(lookupKey, other.lookupKey)
            ;
    }

    /**
     * True when both values are null, or both are non-null and equal.
     */
    private boolean valuesEqual(String v1, String v2) {
        return v1 == null && v2 == null || v1 != null && v2 != null && v1.equals(v2);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
