/*
 * Builds the suggested name for a new group from its members' numbers, turning each number into a
 * display name and joining them in list order.
 */
package com.obvalin.rongtalk.utils;

import android.text.TextUtils;

import com.obvalin.rongtalk.activity.GroupInfoFragment;
import com.obvalin.rongtalk.dao.ContactsAbstract;

import java.util.ArrayList;
import java.util.List;

public class GroupUtils {

    /**
     * The name offered for a new group: its members' contact names (or numbers), joined by "、"
     * and cut to the longest group name.
     */
    public static String getGroupNameHint(List<String> numbers) {
        List<String> names = new ArrayList<String>(numbers.size());
        for (String number : numbers) {
            names.add(ContactsAbstract.getName(number));
        }
        String hint = TextUtils.join("、", names);
        // Three members named 张三, 李四 and 王五 give 张三、李四、王五. An empty list gives an empty hint. A
        // longer join keeps only its first MAX_GROUP_NAME_LENGTH chars, even when that cuts a name
        // in two.
        return hint.length() > GroupInfoFragment.MAX_GROUP_NAME_LENGTH
                ? hint.substring(0, GroupInfoFragment.MAX_GROUP_NAME_LENGTH) : hint;
    }
}
