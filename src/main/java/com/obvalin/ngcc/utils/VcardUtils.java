/*
 * Parses vCard text into VCard objects with the ez-vcard library and hands a parsed card to the
 * system contacts editor. Phones, organizations and emails become ContactsContract data rows, with
 * vCard type parameters mapped to Android type constants by getPhoneType and getEmailType. The
 * rows go out in an ACTION_INSERT intent, so the user confirms the new contact. getVcarName picks
 * a display label for a card: its formatted name, else its first phone number, else a localized
 * unknown string.
 */
package com.obvalin.ngcc.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.android.mms.MmsApp;
import com.android.mms.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Organization;
import ezvcard.property.Telephone;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VcardUtils {
    private static final String TAG = VcardUtils.class.getSimpleName();

    /**
     * parse string type of vcard to the VCard.
     * @param vcardStr string type of vcard
     * @return a VCard object
     */
    public static VCard parseVcard(String vcardStr) {
        VCard vcard = null;
        if (!TextUtils.isEmpty(vcardStr)) {
            // Only the first card in the text is kept; first() gives null when nothing parses, so
            // callers must handle null for empty or unparseable input.
            vcard = Ezvcard.parse(vcardStr).first();
        }
        return vcard;
    }

    /**
     * insert contacts from the VCard.
     * @param context
     * @param vcard
     */
    public static void insertContactFromVcard (Context context, VCard vcard) {
        // vcard must not be null. Each phone, organization and email becomes one row tagged with
        // its MIME type, and the list travels as the Insert.DATA parcelable extra.
        final ArrayList<ContentValues> contactData = new ArrayList<>();

        List<Telephone> phones = vcard.getTelephoneNumbers();
        if (null != phones && phones.size() > 0) {
            for (Telephone phone : phones) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Phone.TYPE, getPhoneType(phone));
                row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getText());
                contactData.add(row);
            }
        }

        List<Organization> orgs = vcard.getOrganizations();
        if (null != orgs && orgs.size() > 0) {
            for (Organization org : orgs) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                // Only the first organization value, the company, is kept, and any further values
                // are dropped. An organization with no values still adds a row that has only its
                // MIME type.
                if (org.getValues().size() > 0) {
                    row.put(ContactsContract.CommonDataKinds.Organization.COMPANY, org.getValues().get(0));
                }
                contactData.add(row);
            }
        }

        List<Email> emails = vcard.getEmails();
        if (null != emails && emails.size() > 0) {
            for (Email email : emails) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Email.TYPE, getEmailType(email));
                row.put(ContactsContract.CommonDataKinds.Email.DATA, email.getValue());
                contactData.add(row);
            }
        }


        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

        // The formatted name is put in the "name" extra only when it is present and non-empty.
        if (null != vcard.getFormattedName() && !TextUtils.isEmpty(vcard.getFormattedName().getValue())) {
            intent.putExtra("name", vcard.getFormattedName().getValue());
        }
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contactData);
        context.startActivity(intent);
    }

    /**
     * get the int type value of phone type for createing VCard
     * @param phone a Telephone object
     * @return int type value
     */
    public static int getPhoneType(Telephone phone) {
        // Types are checked in a fixed order (CELL, HOME, WORK, CAR, FAX) and the first one
        // present wins. A number tagged HOME and FAX becomes TYPE_HOME, and one with no recognized
        // type becomes TYPE_OTHER.
        int type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        Set<TelephoneType> types = phone.getTypes();
        if (types.contains(TelephoneType.CELL)) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        } else if (types.contains(TelephoneType.HOME)) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        } else if (types.contains(TelephoneType.WORK)) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        } else if (types.contains(TelephoneType.CAR)) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_CAR;
        } else if (types.contains(TelephoneType.FAX)) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        }
        return type;
    }

    /**
     * get the int type value of email type for createing VCard
     * @param email a Email object
     * @return int type value
     */
    public static int getEmailType(Email email) {
        // HOME wins over WORK when both are tagged; any other type, or none, gives TYPE_OTHER.
        int type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
        Set<EmailType> types = email.getTypes();
        if (types.contains(EmailType.HOME)) {
            type = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
        } else if (types.contains(EmailType.WORK)) {
            type = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
        }
        return type;
    }

    /**
     * get the name of the VCard
     * @param vcard
     * @return
     */
    public static String getVcarName(VCard vcard) {
        // Starts from the localized unknown label, which is returned for a null card or for one
        // with neither a usable name nor a phone.
        String vcardName = MmsApp.getApplication().getString(R.string.vcard_unknown);

        if (null != vcard) {
            FormattedName formattedName = vcard.getFormattedName();
            if (null != formattedName && !TextUtils.isEmpty(formattedName.getValue())) {
                vcardName = vcard.getFormattedName().getValue();
            } else if (!vcard.getTelephoneNumbers().isEmpty()){
                vcardName = vcard.getTelephoneNumbers().get(0).getText();
            }
        }
        return vcardName;
    }
}
