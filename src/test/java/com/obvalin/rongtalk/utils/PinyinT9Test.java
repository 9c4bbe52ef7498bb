package com.obvalin.rongtalk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavora.ucp.T9Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Names are found by the dialpad digits of their pinyin, as ContactsDataGlobal indexes them: each
 * reading in digits, split into words, added to the in-memory T9 tree under the contact's id.
 */
@RunWith(RobolectricTestRunner.class)
public class PinyinT9Test {

    @Test
    public void namesAreFoundByTheDigitsOfTheirPinyin() {
        T9Manager t9 = new T9Manager(RuntimeEnvironment.getApplication(), false);
        String[] names = { "张三", "曾小贤", "Tom-Li" };
        for (int id = 0; id < names.length; id++) {
            for (String reading : PinyinUtil.pinyin(names[id])) {
                String digits = RongTalkUtils.convertToNumber(reading);
                assertEquals(reading.length(), digits.length());
                t9.addT9Data(digits.split(" +"), id);
            }
        }
        assertEquals(Collections.singletonList(0), t9.getT9IndexList("94264726")); // zhangsan
        assertEquals(Collections.singletonList(0), t9.getT9IndexList("97")); // z s
        assertTrue(t9.getT9IndexList("9364942").contains(1)); // zengxia
        assertEquals(Collections.singletonList(2), t9.getT9IndexList("54")); // li
        assertTrue(PinyinUtil.pinyin("!?").isEmpty());
    }
}
