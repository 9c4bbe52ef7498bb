/*
 * Sets up ContactsProvider under the contacts authority and inserts five data rows for one contact
 * under lookup key key1. It builds a vCard from that key with VCardUtil.generateVCard and parses
 * it back. The checks cover the name, both numbers in insertion order with their phone types, and
 * the e-mail with its type. The company is read through getDataFromVCard and the title directly
 * from the card. The add helper writes the type into DATA2 and the extra value into DATA4, which
 * the organization row uses for the title.
 */
package com.obvalin.rongtalk.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.android.providers.contacts.ContactsProvider;
import com.obvalin.rongtalk.AppShell;
import com.obvalin.rongtalk.ui.contact.ContactData;

import ezvcard.VCard;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A phone contact's card, composed as it is shared, reads back with its name, numbers, e-mail and company. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppShell.class)
public class VCardUtilTest {

    @Test
    public void contactCardComposedFromTheContactsParsesBack() {
        Context context = RuntimeEnvironment.getApplication();
        // Registered before any insert, so the rows go to ContactsProvider under the contacts
        // authority.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // The name row has type 0 and no DATA4.
        add(context, StructuredName.CONTENT_ITEM_TYPE, "张三", 0, null);
        add(context, Phone.CONTENT_ITEM_TYPE, "13812345678", Phone.TYPE_MOBILE, null);
        add(context, Phone.CONTENT_ITEM_TYPE, "01066668888", Phone.TYPE_WORK, null);
        add(context, Email.CONTENT_ITEM_TYPE, "zhangsan@example.com", Email.TYPE_WORK, null);
        add(context, Organization.CONTENT_ITEM_TYPE, "Example Co", Organization.TYPE_WORK, "Engineer");

        // Round trip: the string that generateVCard composes for key1 is parsed back into an
        // ezvcard VCard.
        VCard card = VCardUtil.parseVCard(VCardUtil.generateVCard("key1"));

        assertEquals("张三", VCardUtil.getVCardName(card));
        // Numbers come back in the order their rows were inserted, mobile first and then work.
        assertArrayEquals(new String[] {"13812345678", "01066668888"}, VCardUtil.getVCardNumbers(card));
        assertEquals(Phone.TYPE_MOBILE, VCardUtil.getPhoneType(card.getTelephoneNumbers().get(0)));
        assertEquals(Phone.TYPE_WORK, VCardUtil.getPhoneType(card.getTelephoneNumbers().get(1)));
        // getDataFromVCard groups the card's data into lists keyed by contacts MIME type.
        Map<String, List<ContactData>> data = VCardUtil.getDataFromVCard(context, card);
        assertEquals("zhangsan@example.com", data.get(Email.CONTENT_ITEM_TYPE).get(0).getContent().toString());
        assertEquals(Email.TYPE_WORK, VCardUtil.getEmailType(card.getEmails().get(0)));
        assertEquals("Example Co", data.get(Organization.CONTENT_ITEM_TYPE).get(0).getContent().toString());
        // The Engineer value stored in DATA4 of the organization row comes out as the card's first
        // title.
        assertEquals("Engineer", card.getTitles().get(0).getValue());
    }

    /**
     * A null data4 is stored as a null DATA4 column.
     */
    private static void add(Context context, String mimetype, String data1, int type, String data4) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, 1);
        values.put(ContactsContract.Data.LOOKUP_KEY, "key1");
        values.put(ContactsContract.Data.DISPLAY_NAME, "张三");
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        values.put(ContactsContract.Data.DATA1, data1);
        values.put(ContactsContract.Data.DATA2, type);
        values.put(ContactsContract.Data.DATA4, data4);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }
}
