/*
 * Holds what a contact detail screen shows for one of three sources: a contact lookup URI, a call
 * log entry (a number plus an optional lookup URI) or a vCard. The constructor used fixes the mode
 * flags, and the isContact and is*Enable queries combine those flags. setContactMap is the only
 * place where the number list and the display name are derived, so both stay empty or stale until
 * it is called. isBlackList, isRcs, containNumber, getNumbers and getPhotoUri all read that
 * derived number list.
 */
package com.obvalin.rongtalk.controller;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.obvalin.ngcc.logic.option.OptionUtils;
import com.obvalin.rongtalk.ui.contact.ContactData;
import com.obvalin.rongtalk.utils.ContactUtils;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.data.BlackNumberCache;
import com.quavora.ucp.data.CallLog;

import ezvcard.VCard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * contact详情相关对象封装
 *
 */
public class ContactDetailWrapper {

    private Uri lookupUri;
    private boolean directory;
    private boolean vcard;
    private boolean userProfile;
    private boolean starred;
    private String displayName;
    private Bitmap photo;
    private Map<String, List<ContactData>> contactMap;
    private List<CallLog> callLog;
    private String lookupKey;
    private String number;
    private boolean callLogMode;//是否是通话记录的右侧显示内容
    private boolean multiCallFlag;//是否是通话记录中的群聊记录
    private boolean createContactAllowed;
    private String vCardPath;
    private String vCardString;
    private VCard vCard;

    /** All phone number list. */
    private List<String> numbers = new ArrayList<String>();

    /**
     * A null URI, or one whose last segment is "encoded", marks the wrapper as a directory entry,
     * which makes isContact false.
     */
    public ContactDetailWrapper(Uri uri) {
        this.lookupUri = uri;
        this.lookupKey = lookupKeyOf(lookupUri);
        this.directory = isEncodedLookup(lookupUri);
        this.vcard = false;
        this.callLogMode = false;
        this.userProfile = false;
    }

    /**
     * Sets callLogMode; directory, vcard and userProfile keep their default false, so isContact
     * depends only on whether uri is non-null.
     */
    public ContactDetailWrapper(Uri uri, String number, boolean multiCallFlag) {
        this.lookupUri = uri;
        this.lookupKey = lookupKeyOf(lookupUri);
        this.number = number;
        this.multiCallFlag = multiCallFlag;
        this.callLogMode = true;
    }

    /**
     * lookupUri stays null, so isContact is false and isCreateContactEnable returns
     * createContactAllowed.
     */
    public ContactDetailWrapper(String uri, String vCardString, boolean createContactAllowed) {
        this.vCardPath = uri;
        this.vCardString = vCardString;
        this.createContactAllowed = createContactAllowed;
        this.vcard = true;
    }

    public boolean isContact() {
        return lookupUri != null && !isDirectory() && !vcard && !userProfile;
    }

    public boolean isCallLog() {
        return callLogMode;
    }

    public boolean isVCard() {
        return vcard;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isUserProfile() {
        return userProfile;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public boolean isMultiCall() {
        return multiCallFlag;
    }

    /**
     * Checks the derived numbers, so it sees an empty array until setContactMap has run.
     */
    public boolean isBlackList() {
        return BlackNumberCache.containBlackNumber(
                numbers.toArray(new String[numbers.size()]));
    }

    public boolean isRcs() {
        return OptionUtils.showOptionIcon(
                numbers.toArray(new String[numbers.size()]));
    }

    public boolean isStranger() {
        return !isContact();
    }

    /**
     * Compares each stored number with the argument through isSameNumber, which matches their
     * national forms from NgccTextUtils.getNationalNumber.
     */
    public boolean containNumber(String number) {
        if (!TextUtils.isEmpty(number)) {
            for (String n : numbers) {
                if (!TextUtils.isEmpty(number) && isSameNumber(n, number)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Uri getLookupUri() {
        return lookupUri;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public String getNumber() {
        return number;
    }

    public String getVCardPath() {
        return vCardPath;
    }

    public String getVCardString() {
        return vCardString;
    }

    public VCard getVCard() {
        return vCard;
    }

    public void setVCard(VCard vcard) {
        this.vCard = vcard;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Prefers a "ca" URI built from the lookup key when the wrapper is not a directory entry.
     * Otherwise it builds a "tel" URI from all the numbers, and returns null when there are none.
     */
    public String getPhotoUri() {
        if (!TextUtils.isEmpty(lookupKey) && !directory) {
            return MyImageDownloader.createUri("ca", lookupKey);
        }
        if(numbers != null && !numbers.isEmpty()) {
            return MyImageDownloader.createUri("tel", numbers.toArray(new String[0]));
        }
        return null;
    }

    /**
     * Clears first so repeated setContactMap calls do not accumulate numbers; null entries and
     * those whose isNotNull is false are skipped.
     */
    private void updateNumbers() {
        numbers.clear();
        if(contactMap != null &&
                contactMap.containsKey(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
            List<ContactData> phones = contactMap.get(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            for (ContactData phone:phones) {
                if(phone != null && phone.isNotNull()) {
                    numbers.add(phone.getContent().toString());
                }
            }
        }
    }

    /**
     * Uses the first name entry when it is non-null, otherwise the first number, and null when
     * there are no numbers either. This reads numbers, so setContactMap must call updateNumbers
     * first.
     */
    private void updateDisplayName() {
        if(contactMap != null && contactMap.containsKey(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
            List<ContactData> names = contactMap.get(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            if(names != null && !names.isEmpty()
                    && names.get(0).isNotNull()) {
                displayName = names.get(0).getContent().toString();
            } else {
                displayName = numbers.isEmpty() ? null : numbers.get(0);
            }
        } else {
            displayName = numbers.isEmpty() ? null : numbers.get(0);
        }

    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public Map<String, List<ContactData>> getContactMap() {
        return contactMap;
    }

    public void setContactMap(Map<String, List<ContactData>> contactMap) {
        this.contactMap = contactMap;
        updateNumbers();
        updateDisplayName();
    }

    public List<CallLog> getCallLog() {
        return callLog;
    }

    public void setCallLog(List<CallLog> callLog) {
        this.callLog = callLog;
    }

    /**
     * Returns a new array each call, so changes to it do not affect the wrapper's list.
     */
    public String[] getNumbers() {
        return numbers.toArray(new String[numbers.size()]);
    }

    public boolean isShareEnable() {
        return isContact() || isVCard();
    }

    /**
     * For a vCard, the flag passed to the constructor decides; for any other source, only
     * non-contacts allow creation.
     */
    public boolean isCreateContactEnable() {
        if(vcard) {
            return createContactAllowed;
        }
        return !isContact();
    }

    public boolean isDeleteContactEnable() {
        return isContact();
    }

    /**
     * Only a plain contact-URI wrapper that is not in directory or profile mode allows this; call
     * log and vCard wrappers never do.
     */
    public boolean isCallRecordEnable() {
        return !callLogMode && !directory && !vcard && !userProfile;
    }

    private boolean isEncodedLookup(Uri lookupUri) {
        return lookupUri == null
                || "encoded".equals(lookupUri.getLastPathSegment());
    }

    private String lookupKeyOf(Uri lookupUri) {
        return ContactUtils.getLookupKey(lookupUri);
    }

    /**
     * Returns false when either input is empty, or when either national form comes back empty.
     */
    private boolean isSameNumber(String thisNumber, String number) {
        boolean same = false;
        if (!TextUtils.isEmpty(thisNumber) && !TextUtils.isEmpty(number)) {
            String internationNumber = NgccTextUtils.getNationalNumber(thisNumber);
            String local = NgccTextUtils.getNationalNumber(number);
            if (!TextUtils.isEmpty(internationNumber)
                    && !TextUtils.isEmpty(local)) {
                same = internationNumber.equals(local);
            }
        }
        return same;
    }
}
