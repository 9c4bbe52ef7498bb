package com.obvalin.rongtalk.profile;

import com.obvalin.rongtalk.profile.ProfileWrapper.AddressType;
import com.obvalin.rongtalk.profile.ProfileWrapper.PhoneType;
import com.jalvezo.rongxin.R;

import java.util.ArrayList;
import java.util.List;

public class ProfileModifier {

    /**
     * Check if an entry of the given {@link ProfileWrapper.Type} can be inserted
     * into the given {@link ProfileWrapper}.
     * @param wrapper
     * @param type
     */
    public static boolean canInsert(ProfileWrapper wrapper, ProfileWrapper.Type type) {
        int visibleCount = wrapper.getTypEntriesCount(type);
        int maxTotal = ProfileModifier.getTypeOverallMax(type);
        // A limit of -1 means no limit. A limit of 0, as PHOTO gets, never allows an insert.
        return maxTotal == -1 || visibleCount < maxTotal;
    }

    /**
     * Return the valid {@link ProfileEditType} list that can be chosen by
     * the user to edit an entry of the given type.
     * @param wrapper
     * @param type
     */
    public static List<ProfileEditType> getValidTypes(ProfileWrapper wrapper, ProfileWrapper.Type type) {
        List<ProfileEditType> types = new ArrayList<ProfileEditType>(3);
        if (ProfileModifier.hasEditTypes(type)) {
            types.addAll(getValidTypes(type));
        }

        return types;
    }

    /**
     * Check if the specified type has edit types, e.g. PhoneType,
     * AddressType
     * @param type
     */
    public static boolean hasEditTypes(ProfileWrapper.Type type) {
        return type == ProfileWrapper.Type.NUMBER || type == ProfileWrapper.Type.ADDRESS;
    }

    /**
     * Insert a new {@link ProfileEntry} into given profile
     * @param wrapper
     * @param type
     * @return the new entry, or null if wrapper or type is null
     */
    public static ProfileEntry insertChild(ProfileWrapper wrapper, ProfileWrapper.Type type) {
        ProfileEntry child = null;
        if (wrapper != null && type != null) {
            child = new ProfileEntry(type);
            // The type column is set before the entry joins the wrapper, so the choice only sees
            // entries that already exist. Types other than NUMBER and ADDRESS store -1.
            child.put(ProfileEntry.TYPE_COLUMN, getBestValidType(wrapper, type));
            wrapper.addTypeEntry(child);
        }

        return child;
    }

    /**
     * Get the best valid type of given {@link ProfileWrapper.Type}
     * @param wrapper
     * @param type
     * @return type or -1
     */
    public static int getBestValidType(ProfileWrapper wrapper, ProfileWrapper.Type type) {
        // Picks the first label not yet used by a visible entry. For numbers the order is Work,
        // then Fax, then Other; Other can repeat. For addresses it is Home, then Work, then -1
        // once both are taken.
        int bestValidType = -1;

        if (type == ProfileWrapper.Type.NUMBER) {
            ProfileEntryList entries = wrapper.getTypeEntries(type);
            if (!containType(entries, PhoneType.Work.getValue())) {
                bestValidType = PhoneType.Work.getValue();
            } else if (!containType(entries, PhoneType.Fax.getValue())) {
                bestValidType = PhoneType.Fax.getValue();
            } else {
                bestValidType = PhoneType.Other.getValue();
            }
        } else if (type == ProfileWrapper.Type.ADDRESS) {
            ProfileEntryList entries = wrapper.getTypeEntries(type);
            if (!containType(entries, AddressType.Home.getValue())) {
                bestValidType = AddressType.Home.getValue();
            } else if (!containType(entries, AddressType.Work.getValue())) {
                bestValidType = AddressType.Work.getValue();
            }
        }

        return bestValidType;
    }

    /**
     * Check if the given type exists among the visible entries of the given
     * {@link ProfileEntry} list
     * @param list
     * @param type
     */
    public static boolean containType(List<ProfileEntry> list, int type) {
        // Deleted entries are skipped, so their label can be reused. Entries with no type column
        // never match.
        if (list != null && !list.isEmpty()) {
            for (ProfileEntry entry : list) {
                if (entry.isVisible()) {
                    Integer typeInteger = entry.getAsInteger(ProfileEntry.TYPE_COLUMN);
                    if (typeInteger != null && typeInteger.intValue() == type) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * If at least one entry of the type exists, return the first one;
     * otherwise insert a new one and return it.
     * @param wrapper
     * @param type
     */
    public static ProfileEntry ensureTypeExists(ProfileWrapper wrapper, ProfileWrapper.Type type) {
        // Relies on a count above zero meaning the list has at least one element. Otherwise it
        // inserts through insertChild, which respects no limit.
        boolean hasType = wrapper.getTypEntriesCount(type) > 0;
        if (hasType) {
            return wrapper.getTypeEntries(type).get(0);
        } else {
            return insertChild(wrapper, type);
        }
    }

    /**
     * Fixed display order of the seven types. The initial capacity matches the number of types
     * added.
     */
    public static List<ProfileWrapper.Type> getAllTypes() {
        List<ProfileWrapper.Type> list = new ArrayList<ProfileWrapper.Type>(7);

        list.add(ProfileWrapper.Type.PHOTO);
        list.add(ProfileWrapper.Type.NAME);
        list.add(ProfileWrapper.Type.ORGANIZATION);
        list.add(ProfileWrapper.Type.NUMBER);
        list.add(ProfileWrapper.Type.EMAIL);
        list.add(ProfileWrapper.Type.BIRTH);
        list.add(ProfileWrapper.Type.ADDRESS);

        return list;
    }

    /**
     * Get the overall maximum entry count of the given {@link ProfileWrapper.Type};
     * -1 (no limit) is returned for a null type.
     * @param type
     */
    public static int getTypeOverallMax(ProfileWrapper.Type type) {
        // A null type is unlimited. PHOTO, and any type not listed, gets 0, which blocks inserts
        // in canInsert.
        if (type == null) {
            return -1;
        }

        int typeMax = 0;
        switch (type) {
            case NAME:
            case ORGANIZATION:
            case BIRTH:
                typeMax = 1;
                break;

            case NUMBER:
                typeMax = 10;
                break;
            case EMAIL:
                typeMax = 1;
                break;
            case ADDRESS:
                typeMax = 2;
                break;
            case PHOTO:
            default:
                typeMax = 0;
                break;
        }
        return typeMax;
    }

    /**
     * Get all the valid {@link ProfileEditType}s, e.g. PhoneType, AddressType, which
     * can be used to assign the type of an entry of the given type.
     * @param type
     */
    public static List<ProfileEditType> getValidTypes(ProfileWrapper.Type type) {
        // The list order is the order in which labels are offered. Mobile is offered here but is
        // never picked by getBestValidType. Types without labels get an empty list.
        List<ProfileEditType> types = new ArrayList<ProfileEditType>();
        if (type == ProfileWrapper.Type.NUMBER) {
            types.add(new ProfileEditType(R.string.rt_phone_type_work, PhoneType.Work.getValue()));
            types.add(new ProfileEditType(R.string.rt_phone_type_fax, PhoneType.Fax.getValue()));
            types.add(new ProfileEditType(R.string.rt_phone_type_other, PhoneType.Other.getValue()));
            types.add(new ProfileEditType(R.string.rt_phone_type_mobile, PhoneType.Mobile.getValue()));
        } else if (type == ProfileWrapper.Type.ADDRESS) {
            types.add(new ProfileEditType(R.string.rt_address_type_work, AddressType.Work.getValue()));
            types.add(new ProfileEditType(R.string.rt_address_type_home, AddressType.Home.getValue()));
        }

        return types;
    }
}
