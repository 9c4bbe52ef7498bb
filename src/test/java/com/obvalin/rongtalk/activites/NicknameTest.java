/*
 * Changes the nickname from settings, then profile, then the name editor, and checks both the
 * stored value and the profile label. Saving an empty name is then refused: with the field cleared
 * the use button is off, and going back leaves the old name.
 */
package com.obvalin.rongtalk.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.android.mms.util.ProfileUtil;
import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;

import org.junit.Test;

/** The nickname changed from the settings' profile: the server takes it and the profile shows it; an empty one can't be saved. */
public class NicknameTest extends ProfileScreens {

    @Test
    public void nicknameIsChangedButNotEmptied() {
        launch();
        tap(R.id.title_setting);
        tap(R.id.user_profile);
        tap(R.id.user_info_name_layout);
        EditText name = screen.findViewById(R.id.name);
        name.setText("Alice");
        tap(R.id.use);
        // The save reaches the server and comes back asynchronously, so the test polls ProfileUtil
        // before reading the label.
        Host.until("the nickname taken", () -> "Alice".equals(ProfileUtil.getNickName(app, Host.ME)));
        assertEquals("Alice", text(R.id.user_info_name));

        tap(R.id.user_info_name_layout);
        name = screen.findViewById(R.id.name);
        name.setText("");
        // Clearing the field is enough to switch the use button off; no click is tried.
        assertFalse(screen.findViewById(R.id.use).isEnabled());
        tap(R.id.actionbar_back);
        // Backing out without saving must leave the label as it was.
        assertEquals("Alice", text(R.id.user_info_name));
    }
}
