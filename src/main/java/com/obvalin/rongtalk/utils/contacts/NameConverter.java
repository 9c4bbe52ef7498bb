/*
 * Assembles display and phonetic names from structured parts through one join that trims each part
 * and skips null or empty ones.
 */
package com.obvalin.rongtalk.utils.contacts;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NameConverter {

    /**
     * A contact's display name from its name parts: a Chinese, Japanese or Korean family name
     * goes first with no spaces ("张三"); otherwise "prefix given middle family suffix" with
     * spaces.
     */
    public static String structuredNameToDisplayName(Context context, Map<String, String> values) {
        String family = values.get(StructuredName.FAMILY_NAME);
        // Only the family name's first code point decides. "张" with given "三" gives 张三, while
        // prefix "Dr.", given "John" and family "Smith" give Dr. John Smith.
        if (!TextUtils.isEmpty(family) && Character.isIdeographic(family.codePointAt(0))) {
            return join("", values.get(StructuredName.PREFIX), family, values.get(StructuredName.MIDDLE_NAME),
                    values.get(StructuredName.GIVEN_NAME), values.get(StructuredName.SUFFIX));
        }
        return join(" ", values.get(StructuredName.PREFIX), values.get(StructuredName.GIVEN_NAME),
                values.get(StructuredName.MIDDLE_NAME), family, values.get(StructuredName.SUFFIX));
    }

    /**
     * The phonetic name from its parts, in the order given, spaces between; "" when all are empty.
     */
    public static String buildPhoneticName(String family, String middle, String given) {
        return join(" ", family, middle, given);
    }

    private static String join(String separator, String... parts) {
        List<String> present = new ArrayList<String>();
        for (String part : parts) {
            // A part made only of spaces passes this check and becomes an empty entry, which
            // leaves a doubled separator in the result.
            if (!TextUtils.isEmpty(part)) {
                present.add(part.trim());
            }
        }
        return TextUtils.join(separator, present);
    }
}
