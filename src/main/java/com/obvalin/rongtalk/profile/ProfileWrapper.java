/*
 * Keeps a profile's entries in one list per Type, creating each list the first time it is asked
 * for, so callers always get a list to add to or count. The Type, PhoneType and AddressType enums
 * map between numeric values and labels. PhoneType and AddressType also read the server's type
 * strings and fall back to Other for anything unknown. addTypeEntry files each entry under the
 * type the entry reports itself, and counting skips entries that are not visible.
 */
package com.obvalin.rongtalk.profile;

import java.util.EnumMap;
import java.util.Map;

/**
 * The editable profile: its {@link ProfileEntry}s grouped by {@link Type}.
 */
public class ProfileWrapper {

    public enum Type {
        PHOTO, NAME, ORGANIZATION, NUMBER, EMAIL, BIRTH, ADDRESS;

        public int getValue() {
            // The value is the declaration position, so reordering or inserting constants changes
            // every stored value: PHOTO is 0 and ADDRESS is 6.
            return ordinal();
        }

        /**
         * The type whose {@link #getValue()} is the given value, or null.
         */
        public static Type valueOf(int value) {
            // Scans the seven constants in order; a value outside 0..6 falls through to null, so
            // callers must check.
            for (Type type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Phone labels; the names are the profile server's tel types.
     */
    public enum PhoneType {
        Mobile(1), Fax(2), Work(3), Other(6);

        private final int value;

        PhoneType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The label of a tel type string of the profile server; Other when it is none of them.
         */
        public static PhoneType valueOfType(String type) {
            for (PhoneType phoneType : values()) {
                // Matching is exact and case sensitive, so "mobile" or null finds nothing and
                // yields Other.
                if (phoneType.name().equals(type)) {
                    return phoneType;
                }
            }
            return Other;
        }
    }

    /**
     * Address labels; the names are the profile server's address types.
     */
    public enum AddressType {
        Work(1), Home(2), Other(3);

        private final int value;

        AddressType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The label of an address type string of the profile server; Other when it is none of them.
         */
        public static AddressType valueOfType(String type) {
            for (AddressType addressType : values()) {
                if (addressType.name().equals(type)) {
                    return addressType;
                }
            }
            return Other;
        }
    }

    /**
     * EnumMap keeps the lists in Type order; a type has a list here only after it was first asked
     * for.
     */
    private final Map<Type, ProfileEntryList> entries = new EnumMap<Type, ProfileEntryList>(Type.class);

    /**
     * The number of visible (not deleted) entries of the type.
     */
    public int getTypEntriesCount(Type type) {
        int count = 0;
        for (ProfileEntry entry : getTypeEntries(type)) {
            if (entry.isVisible()) {
                count++;
            }
        }
        return count;
    }

    /**
     * All entries of the type, deleted ones included; never null.
     */
    public ProfileEntryList getTypeEntries(Type type) {
        // The new empty list is stored before it is returned, so adds made through the returned
        // list stay in the map.
        ProfileEntryList list = entries.get(type);
        if (list == null) {
            list = new ProfileEntryList();
            entries.put(type, list);
        }
        return list;
    }

    public void addTypeEntry(ProfileEntry entry) {
        getTypeEntries(entry.getType()).add(entry);
    }
}
