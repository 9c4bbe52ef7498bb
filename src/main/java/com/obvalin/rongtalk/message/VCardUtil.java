/*
 * Converts between vCard data and Android contacts in both directions, using only static methods
 * that share no mutable state. Incoming cards are parsed with ezvcard from a file, text or stream,
 * and only the first card is kept. Readers then pull out a display name, a photo, phone numbers or
 * a map of ContactData grouped by MIME item type. buildContentValues turns a card into data rows
 * for the insert and insert-or-edit intents, which hand the contact to the system contacts screen.
 * Outgoing text is built by filling an a_vcard ContactStruct, either from a profile's
 * PersonDetails or from Contacts Provider rows found by lookup key, and passing it to
 * composeVCard.
 */
package com.obvalin.rongtalk.message;

import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.VCardComposer;
import a_vcard.android.syncml.pim.vcard.VCardException;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.profile.ProfileDetailWrapper;
import com.obvalin.rongtalk.profile.ProfileWrapper;
import com.obvalin.rongtalk.ui.contact.ContactData;
import com.jalvezo.profileservice.model.AddressEntry;
import com.jalvezo.profileservice.model.Career;
import com.jalvezo.profileservice.model.CommAddr;
import com.jalvezo.profileservice.model.PersonDetails;
import com.jalvezo.profileservice.model.Tel;
import com.jalvezo.profileservice.model.Uri;
import com.jalvezo.rongxin.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Nickname;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * vcard解析辅助工具
 */
public class VCardUtil {
    /**
     * The column order is relied on by index in generateVCard(String): 0 is data1 (value), 1 is
     * data2 (type), 2 is data4, and 3 is mimetype. Reordering or inserting columns here shifts
     * every cursor.getXxx(n) read there.
     */
    private static final String[] DATA_PROJECTION = new String[]{
            "data1",
            "data2",
            "data4",
            "mimetype",
    };
    /**
     * 根据VCard文件生成VCard对象
     *
     * @param vCardFile vcard文件
     * @return VCard对象
     */
    public static VCard parseVCard(File vCardFile) {
        // Stays null when the file does not exist or reading it throws IOException. If the file
        // holds several cards, only the first is returned.
        VCard vCard = null;

        if (vCardFile.exists()) {
            try {
                // The timing is used only for the log line below and does not affect the result.
                long start = System.currentTimeMillis();
                vCard = Ezvcard.parse(vCardFile).first();
                long end = System.currentTimeMillis();

                NLog.i("VCardUtil", "Ezvcard init duration : " + (end - start));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return vCard;
    }

    /**
     * 根据VCard文本生成VCard对象
     *
     * @param vCardText vcard文本
     * @return VCard对象
     */
    public static VCard parseVCard(String vCardText) {
        // Null or empty text returns null without parsing. The text overload declares no
        // IOException, so unlike the file and stream overloads it has no catch.
        VCard vCard = null;

        if (!TextUtils.isEmpty(vCardText)) {
            vCard = Ezvcard.parse(vCardText).first();
        }

        return vCard;
    }

    /**
     * 根据VCard文本输入流生成VCard对象
     *
     * @param inputStream vcard文件输入流
     * @return VCard对象
     */
    public static VCard parseVCard(InputStream inputStream) {
        VCard vCard = null;

        // A null stream returns null. Read errors are printed and also leave the result null.
        if (inputStream != null) {
            try {
                vCard = Ezvcard.parse(inputStream).first();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return vCard;
    }

    /**
     * 构造插入通讯录需要的contentValues
     *
     * @param vCard vCard对象
     * @return contentValues
     */
    private static ArrayList<ContentValues> buildContentValues(VCard vCard) {
        // Builds phone rows, then organization rows, then email rows, each tagged with its
        // MIMETYPE so the contacts editor can tell the data kinds apart. A card with none of these
        // gives an empty list. The name is not added here; insertContactFromVCard passes it
        // separately.
        ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();

        // add phone number
        List<Telephone> phones = vCard.getTelephoneNumbers();
        if (phones != null && phones.size() > 0) {
            for (Telephone phone : phones) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                // Maps the vCard TYPE parameters to an Android phone type; see getPhoneType for
                // the precedence.
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, getPhoneType(phone));
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getText());
                contentValues.add(values);
            }
        }

        // add organization
        List<Organization> organizations = vCard.getOrganizations();
        if (organizations != null && organizations.size() > 0) {
            for (Organization organization : organizations) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.CommonDataKinds.Organization.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                // An organization with no values still adds a row, but that row carries only its
                // MIMETYPE.
                if (organization.getValues().size() > 0) {
                    values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, organization.getValues().get(0));
                }
                contentValues.add(values);
            }
        }

        // add email
        List<Email> emails = vCard.getEmails();
        if (emails != null && emails.size() > 0) {
            for (Email email : emails) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.CommonDataKinds.Email.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Email.TYPE, getEmailType(email));
                values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email.getValue());
                contentValues.add(values);
            }
        }

        return contentValues;
    }

    /**
     * 将VCard插入到通讯录
     *
     * @param context 上下文
     * @param vCard   VCard对象
     */
    public static void insertContactFromVCard(Context context, VCard vCard) {
        // vCard must not be null, because buildContentValues dereferences it straight away.
        ArrayList<ContentValues> contentValues = buildContentValues(vCard);

        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        // Only the formatted name is used here. The structured-name, nickname and phone fallbacks
        // of getVCardName do not apply to this intent.
        if (vCard.getFormattedName() != null && !TextUtils.isEmpty(vCard.getFormattedName().getValue())) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, vCard.getFormattedName().getValue());
        }
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contentValues);
        context.startActivity(intent);
    }

    /**
     * 将vcard插入到通讯录或更新已存在的联系人
     *
     * @param context context
     * @param vCard   vCard
     */
    public static void newOrEditContactFromVCard(Context context, VCard vCard) {
        ArrayList<ContentValues> contentValues = buildContentValues(vCard);

        // Lets the user choose an existing contact to merge into, or create a new one. Unlike
        // insertContactFromVCard, no name extra is passed, only the data rows.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contentValues);
        context.startActivity(intent);
    }

    /**
     * 获得电话类型
     */
    public static int getPhoneType(Telephone phone) {
        // Starts at TYPE_OTHER and checks CELL, then HOME, then WORK, so the first match wins. For
        // example, a number tagged both HOME and CELL gives TYPE_MOBILE. A number tagged only FAX
        // stays TYPE_OTHER.
        int type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;

        Set<TelephoneType> types = phone.getTypes();
        if (types.contains(TelephoneType.CELL)) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        } else if (types.contains(TelephoneType.HOME)) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        } else if (types.contains(TelephoneType.WORK)) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        }

        return type;
    }

    /**
     * 获得email类型
     */
    public static int getEmailType(Email email) {
        // HOME is checked before WORK, so a card tagged with both is filed as home. An email
        // tagged only INTERNET stays TYPE_OTHER.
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
     * 获得VCard名字
     */
    public static String getVCardName(VCard vCard) {
        String name = null;

        if (vCard == null) {
            // A null card gets the localized unknown label rather than null.
            name = App.getContext().getString(R.string.rt_unknown);
        } else {
            // 按照顺序表示
            // FormattedName
            // StructuredName
            // Nickname
            // First Phone
            FormattedName formattedName = vCard.getFormattedName();
            if (formattedName != null && !TextUtils.isEmpty(formattedName.getValue())) {
                name = formattedName.getValue();
            } else {
                StructuredName structuredName = vCard.getStructuredName();
                if (structuredName != null) {
                    // Family and given names are joined with no separator, so family "Li" and
                    // given "Ming" give "LiMing". If both are empty, the method falls through to
                    // the nickname.
                    StringBuffer sb = new StringBuffer();
                    if (!TextUtils.isEmpty(structuredName.getFamily())) {
                        sb.append(structuredName.getFamily());
                    }
                    if (!TextUtils.isEmpty(structuredName.getGiven())) {
                        sb.append(structuredName.getGiven());
                    }
                    if (!TextUtils.isEmpty(sb.toString())) {
                        // Returns early, so nickname and phone are never looked at once a
                        // structured name yields text.
                        return sb.toString();
                    }
                }

                Nickname nickname = vCard.getNickname();
                if (nickname != null && !nickname.getValues().isEmpty() && !TextUtils.isEmpty(nickname.getValues().get(0))) {
                    name = nickname.getValues().get(0);
                } else {
                    List<Telephone> telephones = vCard.getTelephoneNumbers();
                    if (telephones != null && !telephones.isEmpty()) {
                        // Uses the text of the first phone even if it is empty; only an empty
                        // phone list falls back to the unknown label.
                        name = telephones.get(0).getText();
                    } else {
                        name = App.getContext().getString(R.string.rt_unknown);
                    }
                }
            }
        }


        return name;
    }

    /**
     * 获得VCard头像
     */
    public static Bitmap getVCardPhoto(VCard vCard) {
        // Only the first photo is decoded. Any exception, including one from a null card, is
        // logged and gives a null bitmap. Undecodable bytes also give null.
        Bitmap bitmap = null;

        try {
            List<Photo> photos = vCard.getPhotos();
            if (photos.size() > 0) {
                byte[] image = photos.get(0).getData();
                bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            }
        } catch (Exception e) {
            NLog.e("VCardUtil", "", e);
        }

        return bitmap;
    }

    /**
     * 获得所有番号
     */
    private static List<String> getPhoneNumberList(VCard vCard) {
        // A null card gives an empty list. Numbers with empty text are skipped, so the list can be
        // shorter than the card's telephone list.
        List<String> numberList = new ArrayList<>();

        if (vCard != null && !vCard.getTelephoneNumbers().isEmpty()) {
            for (Telephone telephone : vCard.getTelephoneNumbers()) {
                if (!TextUtils.isEmpty(telephone.getText())) {
                    numberList.add(telephone.getText());
                }
            }
        }

        return numberList;
    }

    /**
     * 获得vcard中所有号码
     *
     * @param vCard 指定vcard
     * @return 号码数组
     */
    public static String[] getVCardNumbers(VCard vCard) {
        List<String> numberList = getPhoneNumberList(vCard);
        // The array is presized to the list, so toArray fills it in place in the same order.
        String[] numberArray = numberList.toArray(new String[numberList.size()]);

        return numberArray;
    }

    /**
     * 获得vcard中的所有数据
     *
     * @param vCard vcard对象
     * @return 按类别存放的vcard数据
     */
    public static Map<String, List<ContactData>> getDataFromVCard(Context context, VCard vCard) {
        // Keys are ContactsContract MIME item types, and a key is added only when the card has at
        // least one entry of that kind. A null card gives an empty map.
        final Map<String, List<ContactData>> dataMap = new HashMap<>();

        if (vCard != null) {
            // name
            String name = getVCardName(vCard);
            // getVCardName substitutes a fallback text for a non-null card, so the name entry is
            // normally present; it is missing only if that text comes out empty, such as an empty
            // first phone number.
            if (!TextUtils.isEmpty(name)) {
                List<ContactData> dataList = new ArrayList<>(1);
                dataList.add(new ContactData(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name));
                dataMap.put(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, dataList);
            }

            // phone
            List<Telephone> telephones = vCard.getTelephoneNumbers();
            if (telephones != null && telephones.size() > 0) {
                List<ContactData> dataList = new ArrayList<>(telephones.size());
                for (Telephone telephone : telephones) {
                    int type = getPhoneType(telephone);
                    // Turns the Android phone type from getPhoneType into a string resource id,
                    // which context resolves into the localized label stored with the number.
                    int typeLabelId = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type);

                    ContactData contactData = new ContactData(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, telephone.getText(), context.getString(typeLabelId));
                    dataList.add(contactData);
                }
                dataMap.put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, dataList);
            }

            // email
            List<Email> emails = vCard.getEmails();
            if (emails != null && emails.size() > 0) {
                List<ContactData> dataList = new ArrayList<>(emails.size());
                for (Email email : emails) {
                    int type = getEmailType(email);
                    int typeLabelId = ContactsContract.CommonDataKinds.Email.getTypeLabelResource(type);
                    ContactData contactData = new ContactData(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email.getValue(), context.getString(typeLabelId));
                    dataList.add(contactData);
                }
                dataMap.put(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, dataList);
            }

            // organization
            List<Organization> organizations = vCard.getOrganizations();
            if (organizations != null && organizations.size() > 0) {
                List<ContactData> dataList = new ArrayList<>(organizations.size());
                for (Organization organization : organizations) {
                    // Organizations without values are skipped, yet the key is still put, so it
                    // may map to an empty list.
                    if (organization.getValues().size() > 0) {
                        ContactData contactData = new ContactData(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, organization.getValues().get(0));
                        dataList.add(contactData);
                    }
                }
                dataMap.put(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, dataList);
            }

            // note
            List<Note> notes = vCard.getNotes();
            if (notes != null && notes.size() > 0) {
                List<ContactData> dataList = new ArrayList<>(notes.size());
                for (Note note : notes) {
                    ContactData contactData = new ContactData(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, note.getValue());
                    dataList.add(contactData);
                }
                dataMap.put(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, dataList);
            }
        }

        return dataMap;
    }

    /**
     * 根据个人详细信息生成VCard文本
     *
     * @param details 个人详细信息
     * @return VCard文本
     */
    public static String generateVCard(PersonDetails details) {
        // A null details object is logged, and the method returns null.
        String vCard = null;

        if (details == null) {
            NLog.i("VCardUtil", "generateVCard but details is null");
        } else {
            ContactStruct contactStruct = new ContactStruct();
            // 姓名
            String name = ProfileDetailWrapper.getProfileName(details);
            if (!TextUtils.isEmpty(name)) {
                contactStruct.name = name;
            }

            // 电话
            contactStruct.addPhone(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, LoginState.getNumber(), null, true);
            if (details.getCommAddr() != null) {
                CommAddr commAddr = details.getCommAddr();

                if (commAddr.getTels() != null && !commAddr.getTels().isEmpty()) {
                    for (Tel tel : commAddr.getTels()) {
                        if (!TextUtils.isEmpty(tel.getData())) {
                            // The profile phone type is mapped as Mobile to TYPE_MOBILE, Work to
                            // TYPE_WORK and Fax to TYPE_FAX_WORK; anything else stays TYPE_OTHER.
                            // Telephones with empty data are dropped.
                            int type = ProfileWrapper.PhoneType.valueOfType(tel.getType()).getValue();
                            int phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
                            if (type == ProfileWrapper.PhoneType.Mobile.getValue()) {
                                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                            } else if (type == ProfileWrapper.PhoneType.Work.getValue()) {
                                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
                            } else if (type == ProfileWrapper.PhoneType.Fax.getValue()) {
                                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
                            }
                            contactStruct.addPhone(phoneType, tel.getData(), null, true);
                        }
                    }
                }

                // 邮件地址
                if (commAddr.getUris() != null && !commAddr.getUris().isEmpty()) {
                    for (Uri uri : commAddr.getUris()) {
                        if (!TextUtils.isEmpty(uri.getUri())) {
                            // Each non-empty profile URI becomes one contact-method entry. The
                            // same leading argument 1 is passed for email rows in
                            // generateVCard(String), and 2 is passed for the address entries
                            // below.
                            contactStruct.addContactmethod(1, 4, uri.getUri(), null, true);
                        }
                    }
                }
            }

            // 公司信息
            if (details.getCareer() != null) {
                Career career = details.getCareer();
                // An organization is added when either the employer or the duty is non-empty, so
                // the other field may be passed as empty or null.
                if (!TextUtils.isEmpty(career.getEmployer()) || !TextUtils.isEmpty(career.getDuty())) {
                    contactStruct.addOrganization(ContactsContract.CommonDataKinds.Organization.TYPE_WORK,
                            details.getCareer().getEmployer(), details.getCareer().getDuty(), true);
                }
            }

            // 地址信息
            if (details.getAddress() != null && details.getAddress().getAddressEntries() != null && !details.getAddress().getAddressEntries().isEmpty()) {
                for (AddressEntry entry : details.getAddress().getAddressEntries()) {
                    if (entry != null && !TextUtils.isEmpty(entry.getData())) {
                        int type = ProfileWrapper.AddressType.valueOfType(entry.getType()).getValue();
                        // Only Home maps to TYPE_HOME; every other profile address type, such as
                        // Other, becomes TYPE_WORK.
                        type = type == ProfileWrapper.AddressType.Home.getValue() ? ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME : ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
                        contactStruct.addContactmethod(2, type, entry.getData(), null, true);
                    }
                }
            }

            // compose vCard
            vCard = composeVCard(contactStruct);
        }

        return vCard;
    }

    /**
     * 根据ContactLookupkey生成VCard
     *
     * @param lookupKey 联系人lookupKey
     * @return VCard文本
     */
    public static String generateVCard(String lookupKey) {
        // Returns null when the lookup key is empty or the query gives no usable cursor.
        String vCard = null;

        if (TextUtils.isEmpty(lookupKey)) {
            NLog.i("VCardUtil", "generateVCard but lookup key is null");
        } else {
            // One query reads every Data row under this lookup key, and each row is dispatched by
            // the mimetype column at index 3 of DATA_PROJECTION.
            String selection = ContactsContract.Data.LOOKUP_KEY + " = ? ";
            String[] selectionArgs = new String[]{lookupKey};
            Cursor cursor = App.getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, DATA_PROJECTION, selection, selectionArgs, null);
            if (cursor != null && !cursor.isClosed()) {
                ContactStruct contactStruct = new ContactStruct();
                while (cursor.moveToNext()) {
                    String mimetype = cursor.getString(3);
                    if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        // For a structured name, data1 is the display name. If there are several
                        // name rows, the last one read wins.
                        contactStruct.name = cursor.getString(0);
                    } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        // 超出范围或未设置的类型按OTHER处理
                        int type = cursor.getInt(1);
                        // Types from 1 up to TYPE_OTHER (7) are kept. Custom (0) and newer types
                        // such as TYPE_WORK_MOBILE (17) become 7 (TYPE_OTHER).
                        if (type > ContactsContract.CommonDataKinds.Phone.TYPE_OTHER ||
                                type == 0) {
                            type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
                        }
                        contactStruct.addPhone(type, cursor.getString(0), null, true);
                    } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        // Email types are passed through unchanged, with no clamping like the
                        // phone branch.
                        contactStruct.addContactmethod(1, cursor.getInt(1), cursor.getString(0), null, true);
                    } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        // For an organization row, data1 is the company and data4 is the job
                        // title.
                        contactStruct.addOrganization(cursor.getInt(1), cursor.getString(0), cursor.getString(2), true);
                    } else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    }
                }
                // composeVCard still runs when no rows matched. The result then depends on what
                // the composer makes of an empty struct.
                cursor.close();

                // compose vCard
                vCard = composeVCard(contactStruct);
            } else {
                NLog.i("VCardUtil", "generateVCard cursor is null or close");
            }
        }

        return vCard;
    }

    /**
     * 将ContactStruct转换为VCard文本
     *
     * @param contactStruct ContactStruct
     * @return VCard文本
     */
    private static String composeVCard(ContactStruct contactStruct) {
        // A null struct returns null. A VCardException is logged and also yields null. On success
        // the composed text gets a trailing newline.
        String vCard = null;

        if (contactStruct != null) {
            VCardComposer composer = new VCardComposer();
            try {
                vCard = new StringBuffer()
                        .append(composer.createVCard(contactStruct, 2))
                        .append("\n")
                        .toString();
            } catch (VCardException e) {
                NLog.e("VCardUtil", e);
            }
        }

        return vCard;
    }
}
