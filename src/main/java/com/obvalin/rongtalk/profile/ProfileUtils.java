/*
 * Maps profile entry types and column names to title string resources, builds the ordered list of
 * editable fields for an entry with matching keyboard input flags, and logs a profile's visible
 * entries. getFields looks up every field title through getTitleResId, so a column needs a branch
 * in both methods to get a proper label; getTitle does the same mapping per type instead of per
 * column. Date formats and input flag sets are shared as static constants.
 */
package com.obvalin.rongtalk.profile;

import android.text.InputType;
import android.text.TextUtils;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.profile.ProfileWrapper.Type;
import com.jalvezo.rongxin.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProfileUtils {

    /**
     * Month and day preceded by two hyphens, for dates stored without a year; Locale.US keeps
     * digits and separators independent of the device language.
     */
    public static final SimpleDateFormat NO_YEAR_DATE_FORMAT = new SimpleDateFormat("--MM-dd", Locale.US);

    /**
     * Four-digit year, month and day joined by hyphens, also fixed to Locale.US.
     */
    public static final SimpleDateFormat FULL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Plain text keyboard tuned for person names, capitalizing each word; used for the name field.
     */
    protected static final int FLAGS_PERSON_NAME = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
            | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
    /**
     * Phone keypad, used for the number field.
     */
    protected static final int FLAGS_PHONE = InputType.TYPE_CLASS_PHONE;
    /**
     * Text keyboard with the email address variation, used for the email field.
     */
    protected static final int FLAGS_EMAIL = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

    public static int getTitle(Type type) {
        int titleId = R.string.rt_unknown;
        // A switch on a null enum throws NullPointerException, so null is handled before the
        // switch.
        if (null == type) {
            titleId = R.string.rt_unknown;
        } else {
            // Types with no case here, such as PHOTO, keep the rt_unknown default.
            switch (type) {
                case NAME:
                    titleId = R.string.rt_profile_name;
                    break;
                case NUMBER:
                    titleId = R.string.rt_profile_phone;
                    break;
                case ADDRESS:
                    titleId = R.string.rt_profile_address;
                    break;
                case BIRTH:
                    titleId = R.string.rt_profile_birth;
                    break;
                case EMAIL:
                    titleId = R.string.rt_profile_email;
                    break;

                case ORGANIZATION:
                    titleId = R.string.rt_profile_organization;
                    break;

            }
        }

        return titleId;
    }

    public static int getTitleResId(String column) {
        int titleId = R.string.rt_unknown;
        // isEmpty covers both a null and an empty column name.
        if (TextUtils.isEmpty(column)) {
            titleId = R.string.rt_unknown;
        } else {
            // Only these seven columns have titles; FAMILY_NAME_COLUMN, TYPE_COLUMN, PHOTO_COLUMN
            // and any other string fall back to rt_unknown.
            if (ProfileEntry.FIRST_NAME_COLUMN.equals(column)) {
                titleId = R.string.rt_profile_name;
            } else if (ProfileEntry.EMPLOYER_COLUMN.equals(column)) {
                titleId = R.string.rt_profile_company;
            } else if (ProfileEntry.DUTY_COLUMN.equals(column)) {
                titleId = R.string.rt_profile_job;
            } else if (ProfileEntry.NUMBER_COLUMN.equals(column)) {
                titleId = R.string.rt_profile_phone;
            } else if (ProfileEntry.EMAIL_COLUMN.equals(column)) {
                titleId = R.string.rt_profile_email;
            } else if (ProfileEntry.BIRTH_COLUMN.equals(column)) {
                titleId = R.string.rt_profile_birth;
            } else if (ProfileEntry.ADDRESS_COLUMN.equals(column)) {
                titleId = R.string.rt_profile_address;
            }
        }
        return titleId;
    }

    /**
     * Returns the fields in display order for the entry's type; the entry itself must be non-null
     * since its type is read unconditionally, while PHOTO or a null type yields an empty list.
     */
    public static List<EditField> getFields(ProfileEntry entry) {
        List<EditField> fields = new ArrayList<EditField>();
        Type type = entry.getType();

        if (Type.NAME == type) {
            int titleId = getTitleResId(ProfileEntry.FIRST_NAME_COLUMN);
            // A name is edited as a single first-name field shown with the general name title; the
            // family name column gets no field.
            fields.add(new EditField(ProfileEntry.FIRST_NAME_COLUMN, titleId, FLAGS_PERSON_NAME));
        } else if (Type.ORGANIZATION == type) {
            // Organization entries get two fields, employer first and then duty, both built with
            // the two-argument EditField constructor.
            int titleId = getTitleResId(ProfileEntry.EMPLOYER_COLUMN);
            fields.add(new EditField(ProfileEntry.EMPLOYER_COLUMN, titleId));

            titleId = getTitleResId(ProfileEntry.DUTY_COLUMN);
            fields.add(new EditField(ProfileEntry.DUTY_COLUMN, titleId));

        } else if (Type.NUMBER == type) {
            int titleId = getTitleResId(ProfileEntry.NUMBER_COLUMN);
            fields.add(new EditField(ProfileEntry.NUMBER_COLUMN, titleId, FLAGS_PHONE));
        } else if (Type.EMAIL == type) {
            int titleId = getTitleResId(ProfileEntry.EMAIL_COLUMN);
            fields.add(new EditField(ProfileEntry.EMAIL_COLUMN, titleId, FLAGS_EMAIL));
        } else if (Type.BIRTH == type) {
            int titleId = getTitleResId(ProfileEntry.BIRTH_COLUMN);
            fields.add(new EditField(ProfileEntry.BIRTH_COLUMN, titleId));
        } else if (Type.ADDRESS == type) {
            int titleId = getTitleResId(ProfileEntry.ADDRESS_COLUMN);
            fields.add(new EditField(ProfileEntry.ADDRESS_COLUMN, titleId));
        }

        return fields;
    }

    /**
     * Logs each visible entry per type in a fixed order: name, organization, phone, email, birth,
     * address. Entries marked deleted are skipped, and PHOTO entries are never logged.
     */
    public static void dump(ProfileWrapper wrapper) {
        if (wrapper == null) {
            NLog.i("ProfileUtils", "wrapper is null");
            return;
        }

        ProfileEntryList nameList = wrapper.getTypeEntries(Type.NAME);
        for (ProfileEntry profileEntry : nameList) {
            if (profileEntry.isVisible()) {
                NLog.i("ProfileUtils", "name : " + profileEntry.toString());
            }
        }

        ProfileEntryList organizationList = wrapper.getTypeEntries(Type.ORGANIZATION);
        for (ProfileEntry profileEntry : organizationList) {
            if (profileEntry.isVisible()) {
                NLog.i("ProfileUtils", "career : " + profileEntry.toString());
            }
        }

        ProfileEntryList phoneList = wrapper.getTypeEntries(Type.NUMBER);
        for (ProfileEntry phoneEntry : phoneList) {
            if (phoneEntry.isVisible()) {
                NLog.i("ProfileUtils", "tels : " + phoneEntry.toString());
            }
        }

        ProfileEntryList emailList = wrapper.getTypeEntries(Type.EMAIL);
        for (ProfileEntry uriEntry : emailList) {
            if (uriEntry.isVisible()) {
                // Email entries are logged under the "uris" label.
                NLog.i("ProfileUtils", "uris : " + uriEntry.toString());
            }
        }

        ProfileEntryList birthList = wrapper.getTypeEntries(Type.BIRTH);
        for (ProfileEntry birthEntry : birthList) {
            if (birthEntry.isVisible()) {
                NLog.i("ProfileUtils", "birth : " + birthEntry.toString());
            }
        }

        ProfileEntryList addressList = wrapper.getTypeEntries(Type.ADDRESS);
        for (ProfileEntry addressEntry : addressList) {
            if (addressEntry.isVisible()) {
                NLog.i("ProfileUtils", "address : " + addressEntry.toString());
            }
        }

    }

}
