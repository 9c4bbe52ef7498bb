/*
 * Runs the app under AppShell with a contacts provider, adds three phone contacts through
 * Host.addPhone and queries the shared ContactsDataGlobal instance. After the wait loop, first
 * returns the top match's name for a typed string, so each assertion pins the ranking as well as
 * the match. The last assert reads a name back by number through ContactsAbstract.
 */
package com.obvalin.rongtalk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.android.providers.contacts.ContactsProvider;
import com.jalvezo.rongxin.Host;
import com.obvalin.rongtalk.AppShell;
import com.obvalin.rongtalk.dao.ContactsAbstract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Phone contacts are found by name, pinyin, T9 digits and number. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppShell.class)
public class ContactsDataGlobalTest {

    @Test
    public void phoneContactsAreFoundByNamePinyinT9AndNumber() throws Exception {
        // Registered before the contacts are added, so their rows go into this provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Host.addPhone(1, "张三", "138 1234 5678");
        Host.addPhone(2, "曾小贤", "+8613900001111");
        Host.addPhone(3, "Tom-Li", "13700002222");

        ContactsDataGlobal global = ContactsDataGlobal.instance();
        // The contacts load in the background, and their pinyin and T9 index after them.
        for (int i = 0; i < 200 && global.getMatchedContacts("zs").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals("张三", first(global, "张三"));
        assertEquals("张三", first(global, "zhangsan"));
        assertEquals("张三", first(global, "zs"));
        // T9 digits of zhangsan: z=9, h=4, a=2, n=6, g=4, s=7, a=2, n=6.
        assertEquals("张三", first(global, "94264726"));
        // The contact was stored with spaces, yet the bare digits still match.
        assertEquals("张三", first(global, "13812345678"));
        assertEquals("曾小贤", first(global, "zengxiaoxian"));
        assertEquals("曾小贤", first(global, "1390000"));
        // T9 of tomli: t=8, o=6, m=6, l=5, i=4. The hyphen in Tom-Li is skipped.
        assertEquals("Tom-Li", first(global, "86654"));
        // A pinyin prefix must not pull in zengxiaoxian, though both names start with z.
        assertFalse(names(global.getMatchedContacts("zhang")).contains("曾小贤"));
        assertEquals("张三", ContactsAbstract.getName("+8613812345678"));
    }

    private static String first(ContactsDataGlobal global, String typing) {
        List<ContactsAbstract> matches = global.getMatchedContacts(typing);
        // Gives null rather than throwing when nothing matches, so the assertEquals reports null.
        return matches.isEmpty() ? null : matches.get(0).getName();
    }

    private static List<String> names(List<ContactsAbstract> contacts) {
        List<String> names = new ArrayList<String>();
        for (ContactsAbstract contact : contacts) {
            names.add(contact.getName());
        }
        return names;
    }
}
