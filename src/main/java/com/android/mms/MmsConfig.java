/*
 * Holds two MMS limits in static fields that start at 640 pixels and 300 KB and are overwritten by
 * init from the XML resource; the getters return whatever is current, so callers should run init
 * once before reading them.
 */
package com.android.mms;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

/**
 * MMS limits, read once at start from res/xml/mms_config.xml ({@code <int name="...">} entries).
 */
public class MmsConfig {
    private static final String TAG = "MmsConfig";

    private static int maxImageWidth = 640;
    private static int maxMessageSize = 300 * 1024;

    public static void init(Context context) {
        XmlResourceParser parser = context.getResources().getXml(R.xml.mms_config);
        try {
            // Walks every parser event; only int tags whose name attribute matches a known limit
            // are read, and other names or tags are skipped.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "int".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    if ("maxImageWidth".equals(name)) {
                        maxImageWidth = Integer.parseInt(parser.nextText().trim());
                    } else if ("maxMessageSize".equals(name)) {
                        maxMessageSize = Integer.parseInt(parser.nextText().trim());
                    }
                }
            }
        } catch (Exception e) {
            // A parse or number error ends the walk, so limits read before it keep their new
            // values and the rest keep their defaults.
            Log.e(TAG, "init() cannot read mms_config", e);
        } finally {
            parser.close();
        }
    }

    public static int getMaxImageWidth() {
        return maxImageWidth;
    }

    /** The largest MMS the carrier takes, in bytes. */
    public static int getMaxMessageSize() {
        return maxMessageSize;
    }
}
