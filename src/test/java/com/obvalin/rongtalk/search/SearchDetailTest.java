package com.obvalin.rongtalk.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.jalvezo.rongxin.R;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.ui.adapters.SearchDetailAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/** The contacts page of the search: "zh" finds a contact by the pinyin of its name and lists it under "联系人". */
@RunWith(RobolectricTestRunner.class)
public class SearchDetailTest {

    /** The contacts cache is a process-wide singleton: each test class starts it on its own provider. */
    @Before
    @After
    public void forgetContacts() throws Exception {
        Field instance = ContactsDataGlobal.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void contactIsFoundByPinyinAndListed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put(Phone.CONTACT_ID, 1L);
        values.put(Phone.LOOKUP_KEY, "key1");
        values.put(Phone.DISPLAY_NAME, "张三");
        values.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, "13812345678");
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        for (int i = 0; i < 200 && ContactsDataGlobal.instance().getMatchedContacts("zh").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        List<SearchResult> results = new ContactSearcher(context).search("zh", Integer.MAX_VALUE, 0);
        SearchDetailAdapter adapter = new SearchDetailAdapter(context, "联系人");
        adapter.update(results);

        int position = 0;
        while (position < adapter.getCount() && !"key1".equals(adapter.getItem(position)._id)) {
            position++;
        }
        View row = adapter.getView(position, null, new FrameLayout(context));
        assertEquals("张三", ((TextView) row.findViewById(R.id.search_item_title)).getText().toString());
        View first = adapter.getView(0, null, new FrameLayout(context));
        assertEquals("联系人", ((TextView) first.findViewById(R.id.search_item_category)).getText().toString());
    }
}
