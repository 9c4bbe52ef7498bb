/*
 * Checks that three ids reached through the app's R class and through other packages' R classes
 * resolve to the same string or color.
 */
package com.jalvezo.rongxin;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hand-kept R classes of the first commit reach the resources that aapt builds. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void handKeptIdsResolveToTheResourcesOfTheirName() {
        // Compares what each id resolves to rather than the ids themselves.
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.app_label), context.getString(com.android.mms.R.string.app_label));
        assertEquals(context.getString(R.string.ucp_group_join), context.getString(com.quavora.ucp.R.string.ucp_group_join));
        assertEquals(context.getColor(R.color.timestamp_color), context.getColor(com.android.mms.R.color.timestamp_color));
    }
}
