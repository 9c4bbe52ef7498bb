/*
 * Checks that deleting every contact from the contact-delete screen removes the contacts from the
 * contacts provider and from the screen's list. The test registers a contacts provider, adds two
 * phone contacts and waits for the background cache to see them. It opens ContactDeleteActivity,
 * selects all with the action bar's right button, deletes and confirms in the dialog. It then
 * checks the provider's data rows and the list's adapter are both empty. forgetContacts clears the
 * ContactsDataGlobal singleton around the test, and idleUntil polls that singleton while moving
 * the main looper's clock.
 */
package com.obvalin.rongtalk.activites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.rongtalk.data.ContactsDataGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/** Contact deletion: select all, delete, confirm; the contacts leave the phone and the list. */
@RunWith(RobolectricTestRunner.class)
public class ContactDeleteActivityTest {

    /** The contacts cache is a process-wide singleton: each test class starts it on its own provider. */
    @Before
    @After
    public void forgetContacts() throws Exception {
        // Setting the static "instance" field to null means the next ContactsDataGlobal.instance()
        // call builds a fresh cache; the method runs both before and after because it carries both
        // annotations.
        Field instance = ContactsDataGlobal.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void selectedContactsAreDeletedAfterConfirming() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The provider has to be registered before Host.addPhone, so the inserts have somewhere to
        // go.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Host.addPhone(1, "张三", "13812345678");
        Host.addPhone(2, "李四", "13900001111");
        // The cache finding a contact for lookup key "key2" is taken as the sign that the
        // background load has finished.
        idleUntil(true);

        ContactDeleteActivity activity = Robolectric.buildActivity(ContactDeleteActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // One row for each of the two phones added above.
        assertEquals(2, list.getAdapter().getCount());
        activity.getActionBar().getCustomView().findViewById(R.id.action_title_right_button).performClick();
        TextView delete = (TextView) activity.findViewById(R.id.delete_contacts_button);
        // After select-all, the delete button's label is the selected-count string formatted with
        // 2.
        assertEquals(activity.getString(R.string.rt_delete_select_count, 2), delete.getText().toString());

        delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(com.android.common.R.id.confirm_dialog_positive_button).performClick();
        // Now waits the other way, until "key2" no longer resolves, meaning the cache has reloaded
        // after the deletion.
        idleUntil(false);
        Cursor rows = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
        // Another 200 ms of main-looper time lets the list pick up the reloaded cache before its
        // count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, list.getAdapter().getCount());
    }

    /** The contacts load in the background, and reload half a second after a change. */
    private static void idleUntil(boolean loaded) throws InterruptedException {
        // At most 200 rounds, each sleeping 20 ms of real time for the loader thread and moving
        // the looper 100 ms; the 500 ms reload delay is crossed after 5 rounds. It stops as soon
        // as the lookup's presence equals loaded, and after 4 s real time it returns silently,
        // leaving the caller's assertion to fail.
        for (int i = 0; i < 200 && (ContactsDataGlobal.instance().getContactsByLookupKey("key2") != null) != loaded; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
