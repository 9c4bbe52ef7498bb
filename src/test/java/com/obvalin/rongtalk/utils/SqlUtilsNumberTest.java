/*
 * Checks SqlUtils.convertToInternationalNumber on a batch of spellings, together with
 * NgccTextUtils' number comparison and mobile check. The national, spaced, 00-prefixed and sip:
 * forms all become +86 numbers, and a number that already has a + is kept. Strings that are not
 * numbers pass through unchanged, and null becomes an empty string.
 */
package com.obvalin.rongtalk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvalin.sdk.utils.NgccTextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Phone numbers in their stored (international) form, and the national form they are compared in. */
@RunWith(RobolectricTestRunner.class)
public class SqlUtilsNumberTest {

    @Test
    public void numbersTakeOneInternationalFormWhateverTheirSpelling() {
        // Results line up with the arguments one to one, in the order given.
        assertArrayEquals(new String[] {"+8613812345678", "+8613812345678", "+8613812345678",
                        "+8613812345678", "+14155550100", "a,b", "12345@group.obvalin.com", ""},
                SqlUtils.convertToInternationalNumber("13812345678", "+86 138-1234-5678", "008613812345678",
                        "sip:+8613812345678@ims", "+14155550100", "a,b", "12345@group.obvalin.com", null));

        assertTrue(NgccTextUtils.isSameNumber("+8613812345678", "138 1234 5678"));
        // Null and the empty string do not count as the same number.
        assertFalse(NgccTextUtils.isSameNumber(null, ""));
        assertTrue(NgccTextUtils.isPhoneMobile("+8613812345678"));
        // The landline-style 01012345678 is rejected as mobile, while the +86 138 number is
        // accepted.
        assertFalse(NgccTextUtils.isPhoneMobile("01012345678"));
    }
}
