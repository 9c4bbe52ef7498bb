/*
 * Records each picked emoji by appending its text to one comma-joined string stored under "recent"
 * in private shared preferences. Every call appends, so repeats are added again.
 */
package com.obvalin.rongtalk.ui.emoji.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obvalin.ngcc.logic.service.App;
import com.obvalin.rongtalk.ui.emoji.Emojicon;

public class Recent {

	public static void putRecent(Emojicon emojicon) {
        SharedPreferences sp = App.getContext().getSharedPreferences("recent_emojicon", Context.MODE_PRIVATE);
        String recent = sp.getString("recent", "");
        // Example: a stored "a" plus new "b" gives "a,b", while an empty store gets just "b", so
        // no leading comma appears.
        if (TextUtils.isEmpty(recent)) {
            recent = emojicon.getEmoji();
        } else {
            recent += "," + emojicon.getEmoji();
        }
        sp.edit().putString("recent", recent).commit();
    }

    public static Emojicon[] getRecent() {
        return null;

    }
}
