/*
 * A static helper that joins the name parts of a profile's PersonDetails into one display string,
 * with no separator between them.
 */
package com.obvalin.rongtalk.profile;

import android.text.TextUtils;

import com.jalvezo.profileservice.model.Name;
import com.jalvezo.profileservice.model.PersonDetails;

/**
 * Reads display values out of a profile service {@link PersonDetails}.
 */
public class ProfileDetailWrapper {

    /**
     * The family name followed by the given name, as a vCard name is read; null when the details
     * hold neither.
     */
    public static String getProfileName(PersonDetails details) {
        Name name = details == null ? null : details.getName();
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // No space goes between the parts: family "Smith" and first name "Anna" give "SmithAnna",
        // and a name with only one part gives that part alone.
        if (!TextUtils.isEmpty(name.getFamily())) {
            sb.append(name.getFamily());
        }
        if (!TextUtils.isEmpty(name.getFirst())) {
            sb.append(name.getFirst());
        }
        // An empty builder means both parts were null or empty, which is reported as null, the
        // same as for missing details.
        return sb.length() == 0 ? null : sb.toString();
    }
}
