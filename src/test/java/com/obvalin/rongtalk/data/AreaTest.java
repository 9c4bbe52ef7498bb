/*
 * Calls Area.search before and after the background load that Area.init starts, reading Area's
 * private static loaded flag by reflection to wait for it. The same mobile prefix must give the
 * same region from either source, landline numbers resolve by area code, and a number with no
 * region gives null.
 */
package com.obvalin.rongtalk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** A number's region, from the area codes and from the mobile table in assets. */
@RunWith(RobolectricTestRunner.class)
public class AreaTest {

    @Test
    public void regionOfLandlineAndMobileNumbers() throws Exception {
        Area.init(RuntimeEnvironment.getApplication());
        // Until the table is loaded, mobile numbers are looked up in the unpacked ac.db.
        assertEquals("江苏-连云港", Area.search("13812345678"));
        assertEquals("北京", Area.search("01065059797"));
        assertEquals("广东-深圳", Area.search("075583575000"));
        assertNull(Area.search("4008517517"));

        Field loaded = Area.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        // Polls up to 200 times at 50 ms, about ten seconds in all, before the asserts on the
        // loaded table.
        for (int i = 0; i < 200 && !loaded.getBoolean(null); i++) {
            Thread.sleep(50);
        }
        // The +86 prefix must be dropped by the lookup to reach the same region as the bare number
        // above.
        assertEquals("江苏-连云港", Area.search("+8613812345678"));
        assertEquals("北京", Area.search("13800138000"));
    }
}
