/*
 * Represents one displayable contact detail and builds it from contact-provider rows. The class
 * has two shapes. One is keyed by a Type code and carries key, name and value strings. The other
 * is keyed by a mime type and carries content and an optional label; createFrom builds it by
 * reading the MIMETYPE column and dispatching to one private builder per supported kind. Those
 * builders read values by fixed column position and turn type codes into localized labels through
 * ContactsContract helpers and the application Context from App. getMimeTypeLabel maps the mime
 * type back to a section title string, and the static getters map phone and email type codes to
 * string resources.
 */
package com.obvalin.rongtalk.ui.contact;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.utils.contacts.DateUtils;
import com.obvalin.rongtalk.utils.contacts.NameConverter;
import com.jalvezo.rongxin.R;

import java.util.HashMap;
import java.util.Map;

public class ContactData {

    /**
     * Mime types outside ContactsContract for rows the app shows alongside provider data;
     * getMimeTypeLabel and the create methods below match entries by these exact strings.
     */
    public static class CallRecord {
        public static final String CONTENT_ITEM_TYPE = "vnd.com.rongtalk.cursor.item/call_log_record";
    }

    public static class VoIP {
        public static final String CONTENT_ITEM_TYPE = "vnd.com.rongtalk.cursor.item/voip";
    }

    public static class Duty {
        public static final String CONTENT_ITEM_TYPE = "vnd.com.rongtalk.cursor.item/duty";
    }

    public static class PhoneticName {
        public static final String CONTENT_ITEM_TYPE = "vnd.com.rongtalk.cursor.item/phonetic_name";
    }

    /**
     * Each constant carries an explicit code from 1 to 12, so a stored number can be mapped back
     * with valueOf(int) regardless of declaration order.
     */
    public static enum  Type {
        NICK(1),
        NUMBER(2),
        EMAIL(3),
        ORGANIZATION(4),
        GROUP(5),
        NOTE(6),
        IM(7),
        ADDRESS(8),
        BIRTH(9),
        DUTY(10),
        VOIP(11),
        CALLRECORD(12);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Reverse of getValue: returns the constant whose code equals value, or null for any code
         * outside 1 to 12, for example 0 or 13, so callers must check for null. This overloads the
         * enum's built-in valueOf(String).
         */
        public static Type valueOf(int value){
            Type type = null;
            switch (value) {
                case 1:
                    type = NICK;
                    break;
                case 2:
                    type = NUMBER;
                    break;
                case 3:
                    type = EMAIL;
                    break;
                case 4:
                    type = ORGANIZATION;
                    break;
                case 5:
                    type = GROUP;
                    break;
                case 6:
                    type = NOTE;
                    break;
                case 7:
                    type = IM;
                    break;
                case 8:
                    type = ADDRESS;
                    break;
                case 9:
                    type = BIRTH;
                    break;
                case 10:
                    type = DUTY;
                    break;
                case 11:
                    type = VOIP;
                    break;
                case 12:
                    type = CALLRECORD;
                    break;
                default:
                    break;
            }
            return type;
        }
    }

    /**
     * type, key, name and value are set only by the four-argument constructor or the setters;
     * mimeType, content and label are set only by the mime-type constructors and have no setters,
     * so they are fixed after construction.
     */
    private Type type;

    private String key;

    private String name;

    private String value;

    private String mimeType;

    private CharSequence content;

    private CharSequence label;

    public ContactData() {

    }

    public ContactData(String mimeType) {
        this.mimeType = mimeType;
    }

    public ContactData(String mimeType, CharSequence content) {
        this.mimeType = mimeType;
        this.content = content;
    }

    /**
     * Builders pass the value itself, such as a phone number, as content and its type text, such
     * as a phone's type label, as label.
     */
    public ContactData(String mimeType, CharSequence content, CharSequence label) {
        this.mimeType = mimeType;
        this.content = content;
        this.label = label;
    }

    public ContactData(Type type, String key, String name, String value) {
        this.type = type;
        this.key = key;
        this.name = name;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMimeType() {
        return mimeType;
    }

    public CharSequence getContent() {
        return content;
    }

    public CharSequence getLabel() {
        return label;
    }

    /**
     * True only when both mimeType and content are non-empty; an entry made with the Type-based
     * constructor has no mime type and so is always false here.
     */
    public boolean isNotNull() {
        return !TextUtils.isEmpty(mimeType) && !TextUtils.isEmpty(content);
    }

    /**
     * Calling equals on the constant means a null mimeType simply yields false.
     */
    public boolean isPhone() {
        return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType);
    }

    /**
     * Lists only the Type-based fields; mimeType, content and label do not appear in the output.
     */
    @Override
    public String toString() {
        return "ContactData{" +
                "type=" + type +
                ", key='" + key + '\'' +
                ", name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }

    /**
     * Returns a string resource id, not text. All three fax types collapse to one fax label, and
     * any unmatched code, such as Phone.TYPE_PAGER, falls to the other label, so the -1 start
     * value is never returned.
     */
    public static int getPhoneType(int type) {
        int resource = -1;
        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
            resource = R.string.rt_phone_type_home;
        } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
            resource = R.string.rt_phone_type_mobile;
        } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
            resource = R.string.rt_phone_type_work;
        } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME
                || type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK
                || type == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX) {
            resource = R.string.rt_phone_type_fax;
        } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CAR) {
            resource = R.string.rt_phone_type_car;
        } else {
            resource = R.string.rt_phone_type_other;
        }
        return resource;
    }

    /**
     * Returns a resource id; anything other than home, mobile or work, for example
     * Email.TYPE_CUSTOM, maps to the other label, so -1 is never returned.
     */
    public static int getEmailType(int type) {
        int resource = -1;
        if (type == ContactsContract.CommonDataKinds.Email.TYPE_HOME) {
            resource = R.string.rt_email_type_home;
        } else if (type == ContactsContract.CommonDataKinds.Email.TYPE_MOBILE) {
            resource = R.string.rt_email_type_mobile;
        } else if (type == ContactsContract.CommonDataKinds.Email.TYPE_WORK) {
            resource = R.string.rt_email_type_work;
        } else {
            resource = R.string.rt_email_type_other;
        }
        return resource;
    }

    /**
     * Resolves the id from the overload above with the caller's context.
     */
    public static String getEmailType(Context context, int type) {
        return context.getString(getEmailType(type));
    }

    /**
     * Finds a section title for this entry's mime type, checking provider kinds first and then the
     * app's own kinds. resource stays -1 when nothing matches, including a null mimeType, and the
     * method then returns null instead of calling getString, so callers must handle null.
     */
    public CharSequence getMimeTypeLabel() {
        int resource = -1;
        if (ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
            resource = R.string.rt_contact_detail_group;
        } else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            resource = R.string.rt_contact_detail_structured_name;
        } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            resource = R.string.rt_contact_detail_phone;
        } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
            resource = R.string.rt_contact_detail_email;
        } else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
            resource = R.string.rt_contact_detail_address;
        } else if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
            resource = R.string.rt_contact_detail_im;
        } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
            resource = R.string.rt_contact_detail_organization;
        } else if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
            resource = R.string.rt_contact_detail_nick_name;
        } else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
            resource = R.string.rt_contact_detail_note;
        } else if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
            resource = R.string.rt_contact_detail_website;
        } else if (ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE.equals(mimeType)) {
            resource = R.string.rt_contact_detail_sip;
        } else if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
            resource = R.string.rt_contact_detail_event;
        } else if (ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equals(mimeType)) {
            resource = R.string.rt_contact_detail_relation;
        } else if (ContactsContract.CommonDataKinds.Identity.CONTENT_ITEM_TYPE.equals(mimeType)) {
            resource = R.string.rt_contact_detail_identity;
        } else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
            resource = R.string.rt_contact_detail_photo;
        } else if (Duty.CONTENT_ITEM_TYPE.equals(mimeType)) {
            resource = R.string.rt_contact_detail_duty;
        } else if (CallRecord.CONTENT_ITEM_TYPE.equals(mimeType)) {
            resource = R.string.rt_contact_detail_call_log_record;
        } else if (VoIP.CONTENT_ITEM_TYPE.equals(mimeType)) {
            resource = R.string.rt_contact_detail_voip;
        } else if (PhoneticName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            resource = R.string.rt_contact_detail_phonetic_name;
        }

        if (resource <= 0) {
            return null;
        } else {
            // Resolved with App's context, not one supplied by the caller.
            return App.getContext().getString(resource);
        }
    }

    /**
     * Builds an entry from the cursor's current row, so the cursor must be open and positioned on
     * a row; a null or closed cursor throws IllegalArgumentException. The mime type is found by
     * column name, but every builder reads its values by fixed position, so the cursor's
     * projection must keep the column order those builders expect.
     */
    public static ContactData createFrom(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            throw new IllegalArgumentException("cursor is null or close");
        }

        // Stays null for any mime type without a builder call here, including identity, photo,
        // organization and group-membership rows, so callers must skip null results.
        ContactData data = null;
        String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
        if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            data = createStructuredNameData(cursor);
        } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            data = createPhoneData(cursor);
        } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
            data = createEmailData(cursor);
        } else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
            data = createPostalAddressData(cursor);
        } else if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
            data = createImData(cursor);
        } else if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
            data = createNicknameData(cursor);
        } else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
            data = createNoteData(cursor);
        } else if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
            data = createWebsiteData(cursor);
        } else if (ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE.equals(mimeType)) {
            data = createSipAddressData(cursor);
        } else if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
            data = createContactEventData(cursor);
        } else if (ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equals(mimeType)) {
            data = createRelationData(cursor);
        } else if (ContactsContract.CommonDataKinds.Identity.CONTENT_ITEM_TYPE.equals(mimeType)) {

        } else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {

        } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {

        } else if (ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {

        }
        return data;
    }

    /**
     * The number goes in as content and the type text as label. Phone.getTypeLabel returns the
     * stored label for a custom type that has one, and otherwise the localized name for the type
     * code.
     */
    private static ContactData createPhoneData(Cursor cursor) {
        String phone = cursor.getString(27);
        int type = cursor.getInt(28);
        String label = cursor.getString(29);

        CharSequence content = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                App.getContext().getResources(), type, label);
        return new ContactData(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone, content);
    }

    /**
     * Same layout as the phone row: value at position 27, type code at 28, custom label at 29.
     */
    private static ContactData createEmailData(Cursor cursor) {
        String email = cursor.getString(27);
        int type = cursor.getInt(28);
        String label = cursor.getString(29);

        CharSequence content = ContactsContract.CommonDataKinds.Email.getTypeLabel(
                App.getContext().getResources(), type, label);
        return new ContactData(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email, content);
    }

    /**
     * The address text at position 27 becomes content, with the postal type label as label.
     */
    private static ContactData createPostalAddressData(Cursor cursor) {
        String address = cursor.getString(27);
        int type = cursor.getInt(28);
        String label = cursor.getString(29);

        CharSequence content = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(
                App.getContext().getResources(), type, label);
        return new ContactData(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, address, content);
    }

    /**
     * Unlike the other labelled kinds, type and label come from positions 31 and 32 and go to
     * getProtocolLabel, so the label names the IM protocol rather than a home or work type.
     */
    private static ContactData createImData(Cursor cursor) {
        String account = cursor.getString(27);
        int type = cursor.getInt(31);
        String label = cursor.getString(32);

        CharSequence content = ContactsContract.CommonDataKinds.Im.getProtocolLabel(
                App.getContext().getResources(), type, label);
        return new ContactData(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, account, content);
    }

    /**
     * The nickname, note, website and SIP builders carry only the value at position 27 and leave
     * label null.
     */
    private static ContactData createNicknameData(Cursor cursor) {
        String nickname = cursor.getString(27);

        return new ContactData(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, nickname);
    }

    private static ContactData createNoteData(Cursor cursor) {
        String note = cursor.getString(27);

        return new ContactData(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, note);
    }

    private static ContactData createWebsiteData(Cursor cursor) {
        String url = cursor.getString(27);
        return new ContactData(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, url);
    }

    private static ContactData createSipAddressData(Cursor cursor) {
        String sip = cursor.getString(27);
        return new ContactData(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, sip);
    }

    /**
     * Passes the raw start-date string through DateUtils.formatDate for display. A custom event
     * type shows the label from position 29 as stored; any other type code is resolved to text
     * through Event.getTypeResource.
     */
    private static ContactData createContactEventData(Cursor cursor) {
        String startDate = cursor.getString(27);
        String date = DateUtils.formatDate(App.getContext(), startDate);

        int type = cursor.getInt(28);

        String typeString;
        if (type == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
            typeString = cursor.getString(29);
        } else {
            typeString = App.getContext().getString(ContactsContract.CommonDataKinds.Event.getTypeResource(type));
        }
        return new ContactData(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, date, typeString);
    }

    /**
     * The related person's name at position 27 becomes content, with the relation type label as
     * label.
     */
    private static ContactData createRelationData(Cursor cursor) {
        String name = cursor.getString(27);
        int type = cursor.getInt(28);
        String label = cursor.getString(29);

        CharSequence content = ContactsContract.CommonDataKinds.Relation.getTypeLabel(
                App.getContext().getResources(), type, label);
        return new ContactData(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE, name, content);
    }

    /**
     * Uses the value at position 27 when it is non-empty. Otherwise it collects five name parts
     * (given 28, family 29, prefix 30, middle 31, suffix 32) into a map keyed by StructuredName
     * column names and lets NameConverter compose the display text, so the map keys must stay
     * those constants.
     */
    public static ContactData createStructuredNameData(Cursor cursor) {
        String content = cursor.getString(27);
        if (TextUtils.isEmpty(content)) {
            Map<String, String> nameColumns = new HashMap<String, String>();
            String family = cursor.getString(29);
            String middle = cursor.getString(31);
            String prefix = cursor.getString(30);
            String given = cursor.getString(28);
            String suffix = cursor.getString(32);

            nameColumns.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, family);
            nameColumns.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, given);
            nameColumns.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middle);
            nameColumns.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, prefix);
            nameColumns.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, suffix);
            content = NameConverter.structuredNameToDisplayName(App.getContext(), nameColumns);
        }
        return new ContactData(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, content);
    }

    /**
     * Overload for callers that already hold the name text; no cursor is read.
     */
    public static ContactData createStructuredNameData(String name) {
        return new ContactData(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
    }

    /**
     * These builders wrap caller-supplied text without checking it, so an empty value yields an
     * entry whose isNotNull is false.
     */
    public static ContactData createOrganizationData(CharSequence organization) {
        return new ContactData(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, organization);
    }

    public static ContactData createDutyData(CharSequence duty) {
        return new ContactData(Duty.CONTENT_ITEM_TYPE, duty);
    }

    public static ContactData createGroupMembershipData(CharSequence name) {
        return new ContactData(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, name);
    }

    /**
     * Content is the same string getMimeTypeLabel returns for this kind, so the entry's value and
     * its section title match.
     */
    public static ContactData createCallLogRecordData() {
        CharSequence content = App.getContext().getString(R.string.rt_contact_detail_call_log_record);
        return new ContactData(CallRecord.CONTENT_ITEM_TYPE, content);
    }

    public static ContactData createVoIP() {
        CharSequence content = App.getContext().getString(R.string.rt_contact_detail_voip);
        return new ContactData(VoIP.CONTENT_ITEM_TYPE, content);
    }

    /**
     * Reads positions 35, 34 and 33 in that order into buildPhoneticName, and returns null when
     * the result is empty, so callers must check for null even on a valid cursor.
     */
    public static ContactData createPhoneticNameData(Cursor cursor) {
        String content = NameConverter.buildPhoneticName(
                cursor.getString(35),
                cursor.getString(34),
                cursor.getString(33)
        );
        return TextUtils.isEmpty(content) ? null : new ContactData(PhoneticName.CONTENT_ITEM_TYPE, content);
    }

    /**
     * Only phone values are handled; a null argument or any other mime type returns null. The mime
     * type string from the values becomes the entry's mime type, and TYPE must be present because
     * it is unboxed to an int on either label path.
     */
    public static ContactData createFormContentValues(ContentValues contentValues) {
        ContactData data = null;
        if (contentValues != null) {
            String type = contentValues.getAsString(ContactsContract.Data.MIMETYPE);
            if (TextUtils.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, type)) {
                String phone = contentValues.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER);
                Integer typeString = contentValues.getAsInteger(ContactsContract.CommonDataKinds.Phone.TYPE);
                String label = contentValues.getAsString(ContactsContract.CommonDataKinds.Phone.LABEL);

                Resources res = App.getContext().getResources();

                // With no label, the type's resource is looked up directly; with a label,
                // getTypeLabel shows it for a custom type and otherwise still uses the type's
                // text. For example, TYPE_MOBILE with an empty label gives the mobile text.
                CharSequence content = TextUtils.isEmpty(label)
                        ? res.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(typeString)) :
                        ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, typeString, label);
                data = new ContactData(type, phone, content);
            }

        }
        return data;
    }
}
