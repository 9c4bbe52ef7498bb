/*
 * Starts Host and the RCS service with one contact and one peer, then runs PhoneChooserActivity
 * twice. The first run picks the contact from the search list after zh is typed; the second
 * presses OK empty and then again with digits typed. chosen waits for each chooser to finish and
 * reads the single number it returns.
 */
package com.obvalin.rongtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.ui.widget.RecipientsEditor;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.rongtalk.ui.widget.ChooseResult;
import com.obvalin.sdk.dapi.RCSManager;
import com.obvalin.sdk.utils.NgccTextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone chooser hands back a contact's number picked by name, and a number typed in digits; OK with none asks
 * for one.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneChooserActivityTest {

    @Test
    public void aNumberPickedByNameAndOneTypedAreHandedBack() throws Exception {
        Application app = Host.start();
        Host.addPhone(1, "张三", "13812345678");
        Host.signedUp(Host.ME, "Me");
        RCSManager.startSvc(app);
        // Both picks need the RCS engine, so no chooser is built until LoginState reports ON_LINE.
        Host.until("the RCS login", () -> LoginState.getOnlineState() == LoginState.ON_LINE);
        Host.peer("+8613900139000");

        Activity byName = Robolectric.buildActivity(PhoneChooserActivity.class).setup().get();
        ((RecipientsEditor) byName.findViewById(R.id.search_edit)).append("zh");
        ListView found = (ListView) byName.findViewById(R.id.chooser_search_list);
        // Typing zh must leave exactly one search row, for the only contact added; its view is
        // built from the adapter and clicked at position 0.
        Host.until("张三 found", () -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        assertEquals("+8613812345678", chosen(byName));

        Activity typed = Robolectric.buildActivity(PhoneChooserActivity.class).setup().get();
        typed.findViewById(R.id.actionbar_ok).performClick();
        // With nothing typed, OK only shows this toast, and the same chooser goes on to take the
        // digits.
        assertEquals("Choose one number.", ShadowToast.getTextOfLatestToast());
        ((RecipientsEditor) typed.findViewById(R.id.search_edit)).append("13900139000");
        typed.findViewById(R.id.actionbar_ok).performClick();
        // The digits 13900139000 come back in international form with +86, the same number as the
        // peer registered above.
        assertEquals("+8613900139000", chosen(typed));
    }

    /** The one number the chooser hands back once the engine has answered its presence and capability asks. */
    private static String chosen(Activity chooser) {
        Host.until("the chooser closed", chooser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        ChooseResult choice = result.getParcelableExtra(PhoneChooserActivity.RESULT_KEY_RESULT_SET);
        assertEquals(1, choice.getNumbers().size());
        // Exactly one number is expected; converting it to international form lets both the
        // contact's stored number and the typed digits compare as +86 numbers.
        return NgccTextUtils.getInternationalNumber(choice.getNumbers().get(0));
    }
}
