/*
 * Checks the contact chooser against three phone contacts: Host seeds them, Robolectric builds and
 * lays out the activity, and a click on the second row must finish it with RESULT_OK and that
 * contact's lookup key.
 */
package com.obvalin.rongtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.rongtalk.ui.widget.IndexableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The contact chooser, which nothing in the app opens: it shows the phone's contacts, and a tap picks one. */
@RunWith(RobolectricTestRunner.class)
public class ContactChooserActivityTest {

    @Test
    public void threeContactsShowAndATapPicksOne() {
        Host.start();
        Host.addPhone(1, "Ann", "13812345671");
        Host.addPhone(2, "Bob", "13812345672");
        Host.addPhone(3, "Cid", "13812345673");
        ContactChooserActivity chooser = Robolectric.buildActivity(ContactChooserActivity.class).setup().get();
        ListView list = Host.find(chooser.getWindow().getDecorView(), IndexableListView.class);
        // The wait needs three child rows and a non-zero height on the last one, so the list is
        // laid out before any row is read or clicked.
        Host.untilLater("three contacts shown", () -> list.getChildCount() == 3 && list.getChildAt(2).getHeight() > 0);

        View bob = list.getChildAt(1);
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.contact_chooser_item_name)).getText().toString());
        // Position 1 is Bob, added second with id 2, whose lookup key the result is expected to
        // carry as key2.
        list.performItemClick(bob, 1, list.getItemIdAtPosition(1));
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("key2", shadowOf(chooser).getResultIntent()
                .getStringExtra(ContactChooserActivity.RESULT_KEY_LOOKUPKEYS));
    }
}
