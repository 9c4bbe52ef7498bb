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

    public static void init(Context context) {
        XmlResourceParser parser = context.getResources().getXml(R.xml.mms_config);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "int".equals(parser.getName())
                        && "maxImageWidth".equals(parser.getAttributeValue(null, "name"))) {
                    maxImageWidth = Integer.parseInt(parser.nextText().trim());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "init() cannot read mms_config", e);
        } finally {
            parser.close();
        }
    }

    public static int getMaxImageWidth() {
        return maxImageWidth;
    }
}
