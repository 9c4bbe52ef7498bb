/*
 * Holds the fields the contact lists show and search: name, phones, photos, starred flag, memo
 * line and pinyin forms. A phone contact is filled through the setters and addPhone, while a
 * public common number is built whole by the three-string constructor. The static helpers resolve
 * a number to a name through ContactsDataGlobal, flatten the phones to strings and sort lists into
 * index-bar order.
 */
package com.obvalin.rongtalk.dao;

import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;

import com.obvalin.rongtalk.data.ContactsDataGlobal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A phone contact as ContactsDataGlobal holds it (its phone rows merged by lookup key), or a
 * public common number from CommonNumbers. The id is the contact's position in the global list.
 */
public class ContactsAbstract {

    /**
     * Set by whoever places the contact in the global list; 0 until then.
     */
    private int id;
    private Long contactId;
    private String lookUpKey;
    private String name;
    private Uri photoUri;
    private Uri largePhoto;
    /**
     * Starts empty rather than null, so addPhone works on a new object; setPhones replaces the
     * list itself.
     */
    private List<ContactPhone> phones = new ArrayList<ContactPhone>();
    /**
     * Defaults to 0 rather than null; getStarred returns null only after setStarred(null).
     */
    private Integer starred = 0;
    private SpannableString memo;
    /**
     * The sort key: its first character picks the section and the whole string orders within it;
     * null sorts as '#'.
     */
    private String indexPinyin;
    private List<String> pinyinS;
    private List<String> pinyinN;
    private boolean isPublicCommon;

    public ContactsAbstract() {
    }

    public ContactsAbstract(String name, String lookUpKey, Uri photoUri) {
        this.name = name;
        this.lookUpKey = lookUpKey;
        this.photoUri = photoUri;
    }

    /**
     * A public common number: one phone labelled with its category, and a lookup key of its own
     * so that it can be found like a contact.
     */
    public ContactsAbstract(String name, String number, String category) {
        this.name = name;
        // The key is derived from the number, so two common entries for one number share it.
        this.lookUpKey = "common_" + number;
        this.isPublicCommon = true;
        // The category doubles as the phone's type label.
        addPhone(null, number, category);
        // The memo reads as category, a space, then the number: category Bank and number 555 give
        // "Bank 555".
        this.memo = new SpannableString(category + " " + number);
    }

    /**
     * The contact's name for a number, or the number itself when no contact has it.
     */
    public static String getName(String number) {
        ContactsAbstract contact = ContactsDataGlobal.instance().matchContactByNumber(number);
        // A matched contact with an empty name is treated like no match.
        if (contact != null && !TextUtils.isEmpty(contact.getName())) {
            return contact.getName();
        }
        return number;
    }

    /**
     * Null for a null contact.
     */
    public static String[] getNumbers(ContactsAbstract contact) {
        if (contact == null) {
            return null;
        }
        // The array follows the order of getPhones, with one raw number per phone.
        String[] numbers = new String[contact.getPhones().size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = contact.getPhones().get(i).getPhoneNumber().val();
        }
        return numbers;
    }

    /**
     * Sorts in place into the sections of the index bar: starred ('*') first, then A to Z, then
     * '#'. Returns the same list.
     */
    public static List<ContactsAbstract> sortContactList(List<ContactsAbstract> contacts) {
        // Collections.sort is stable, so contacts that compare equal keep their earlier order.
        Collections.sort(contacts, new ContactNameComparator());
        return contacts;
    }

    public static class ContactNameComparator implements Comparator<ContactsAbstract> {

        @Override
        public int compare(ContactsAbstract lhs, ContactsAbstract rhs) {
            String l = lhs.getIndexPinyin() == null ? "#" : lhs.getIndexPinyin();
            String r = rhs.getIndexPinyin() == null ? "#" : rhs.getIndexPinyin();
            // Sections run from 0 to 2, so the difference cannot overflow; for '*' against 'li' it
            // is -1, and the starred contact comes first.
            int result = section(l) - section(r);
            if (result == 0) {
                // Within a section the whole index orders case-insensitively, so 'li' comes before
                // 'Wang'.
                result = l.compareToIgnoreCase(r);
            }
            // Names break ties only when both are set; otherwise equal indexes compare as 0.
            if (result == 0 && lhs.getName() != null && rhs.getName() != null) {
                result = lhs.getName().compareTo(rhs.getName());
            }
            return result;
        }

        private static int section(String index) {
            // An empty index counts as '#'; lowercase letters are folded, so 'z' and 'Z' share
            // section 1.
            char c = index.isEmpty() ? '#' : Character.toUpperCase(index.charAt(0));
            // '*' is section 0, A to Z is section 1, and anything else, digits and symbols
            // included, is section 2.
            return c == '*' ? 0 : (c >= 'A' && c <= 'Z') ? 1 : 2;
        }
    }

    public static class ContactPhone {
        private PhoneNumber phoneNumber;
        private String phoneType;

        public PhoneNumber getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String number) {
            // The number is wrapped as given; its national and international forms are derived
            // only when asked for.
            this.phoneNumber = new PhoneNumber(number);
        }

        public String getPhoneType() {
            return phoneType;
        }

        public void setPhoneType(String phoneType) {
            this.phoneType = phoneType;
        }
    }

    /**
     * The data row id is not kept: nothing reads it.
     */
    public void addPhone(Long dataId, String number, String typeLabel) {
        ContactPhone phone = new ContactPhone();
        phone.setPhoneNumber(number);
        phone.setPhoneType(typeLabel);
        phones.add(phone);
    }

    public void addPhone(ContactPhone phone) {
        phones.add(phone);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public String getLookUpKey() {
        return lookUpKey;
    }

    public void setLookUpKey(String lookUpKey) {
        this.lookUpKey = lookUpKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    public Uri getLargePhoto() {
        return largePhoto;
    }

    public void setLargePhoto(Uri largePhoto) {
        this.largePhoto = largePhoto;
    }

    public List<ContactPhone> getPhones() {
        return phones;
    }

    public void setPhones(List<ContactPhone> phones) {
        this.phones = phones;
    }

    public Integer getStarred() {
        return starred;
    }

    public void setStarred(Integer starred) {
        this.starred = starred;
    }

    public SpannableString getMemo() {
        return memo;
    }

    public void setMemo(SpannableString memo) {
        this.memo = memo;
    }

    public String getIndexPinyin() {
        return indexPinyin;
    }

    public void setIndexPinyin(String indexPinyin) {
        this.indexPinyin = indexPinyin;
    }

    public List<String> getPinyinS() {
        return pinyinS;
    }

    public void setPinyinS(List<String> pinyinS) {
        this.pinyinS = pinyinS;
    }

    public List<String> getPinyinN() {
        return pinyinN;
    }

    public void setPinyinN(List<String> pinyinN) {
        this.pinyinN = pinyinN;
    }

    public boolean getIsPublicCommon() {
        return isPublicCommon;
    }
}
