/*
 * Exercises the MMS model against a TelephonyProvider built by Robolectric. The first test
 * persists a PDU with a SMIL part and three media parts into the inbox and loads it as a
 * SlideshowModel. It checks that the slides and regions follow the SMIL layout, writes the model's
 * parts back with PduPersister.updateParts, syncs the model, then reloads the message and checks
 * that nothing was lost. The second test persists an empty outbox PDU, calls
 * MMSStorer.setNoErrorMessage and checks that the stored date is in seconds. setUp must run first
 * so the provider exists before any resolver call.
 */
package com.obvalin.rongtalk.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Mms;

import com.android.mms.model.RegionModel;
import com.android.mms.model.SlideshowModel;
import com.android.providers.telephony.TelephonyProvider;
import com.google.android.interrcsmms.pdu.PduBody;
import com.google.android.interrcsmms.pdu.PduPart;
import com.google.android.interrcsmms.pdu.PduPersister;
import com.google.android.interrcsmms.pdu.SendReq;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The slides of a received MMS. */
@RunWith(RobolectricTestRunner.class)
public class MmsTest {
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        ProviderInfo info = new ProviderInfo();
        // One provider serves three authorities, separated by semicolons, so sms, mms and mms-sms
        // URIs all reach TelephonyProvider.
        info.authority = "sms;mms;mms-sms";
        Robolectric.buildContentProvider(TelephonyProvider.class).create(info);
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    /**
     * Reads one byte at a time until read returns -1, then closes the stream; the result holds
     * every byte read.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void receivedMmsFollowsItsSmilLayout() throws Exception {
        // The root is 200 by 400, so the Text region (100% by 25%) is 200 by 100, and the Image
        // region starts at left 10, top 100. The img tag refers to its part as cid:pic, matching
        // that part's Content-ID <pic>.
        String smil = "<smil><head><layout><root-layout width=\"200\" height=\"400\"/>"
                + "<region id=\"Text\" left=\"0\" top=\"0\" width=\"100%\" height=\"25%\" fit=\"scroll\"/>"
                + "<region id=\"Image\" left=\"10\" top=\"100\" width=\"190\" height=\"300\" fit=\"meet\"/>"
                + "</layout></head><body><par><text src=\"text_0.txt\" region=\"Text\"/></par>"
                + "<par><img src=\"cid:pic\" region=\"Image\"/><text src=\"text_1.txt\" region=\"Text\"/></par>"
                + "</body></smil>";
        // Text parts are matched to the SMIL by Content-Location; the image part has no location
        // and is found only by its Content-ID.
        PduBody body = new PduBody();
        body.addPart(part("application/smil", "smil.xml", null, smil));
        body.addPart(part("text/plain", "text_0.txt", null, "hello"));
        body.addPart(part("image/png", null, "<pic>", "png"));
        body.addPart(part("text/plain", "text_1.txt", null, "bye"));
        SendReq pdu = new SendReq();
        pdu.setBody(body);
        // Persisting under Mms.Inbox stores the PDU as a received message; SlideshowModel loads it
        // through the returned URI.
        Uri uri = PduPersister.getPduPersister(app).persist(pdu, Mms.Inbox.CONTENT_URI, false, false, null);

        SlideshowModel slideshow = SlideshowModel.createFromMessageUri(app, uri);
        // Each of the two par elements becomes one slide.
        assertEquals(2, slideshow.size());
        assertEquals("hello", slideshow.get(0).getText().getText());
        // The first par holds only text, so its slide has no image.
        assertTrue(!slideshow.get(0).hasImage());
        assertEquals("bye", slideshow.get(1).getText().getText());
        RegionModel text = slideshow.getLayout().getTextRegion();
        // 100% of the 200-wide root gives 200, and 25% of the 400-high root gives 100.
        assertEquals(200, text.getWidth());
        assertEquals(100, text.getHeight());
        assertEquals(10, slideshow.get(1).getImage().getRegion().getLeft());
        assertEquals(100, slideshow.get(1).getImage().getRegion().getTop());
        // For this two-slide message with an image, isSimple must be false.
        assertTrue(!slideshow.isSimple());

        // Before a slideshow opens, its parts are stored again as the model has them; none is lost.
        PduBody parts = slideshow.toPduBody();
        // The stored parts are replaced from the model's body, and the model is then synced with
        // that same body before the message is reloaded from the provider.
        PduPersister.getPduPersister(app).updateParts(uri, parts, null);
        slideshow.sync(parts);
        SlideshowModel reopened = SlideshowModel.createFromMessageUri(app, uri);
        assertEquals(2, reopened.size());
        assertEquals("hello", reopened.get(0).getText().getText());
        // The image read back through its part URI must still hold the UTF-8 bytes of png that
        // were written.
        assertEquals("png", new String(read(resolver.openInputStream(reopened.get(1).getImage().getUri())),
                StandardCharsets.UTF_8));
        // The part rows are queried under the message URI with inbox/ removed and /part appended.
        // Four rows mean the SMIL part and all three media parts survived.
        Cursor stored = resolver.query(Uri.parse(uri.toString().replace("inbox/", "") + "/part"), null, null, null, null);
        assertEquals(4, stored.getCount());
        stored.close();
    }

    @Test
    public void resentMmsIsDatedInSeconds() throws Exception {
        SendReq pdu = new SendReq();
        pdu.setBody(new PduBody());
        // An empty outbox PDU is enough, because only the date column is checked.
        Uri uri = PduPersister.getPduPersister(app).persist(pdu, Mms.Outbox.CONTENT_URI, false, false, null);
        MMSStorer.setNoErrorMessage(app, uri);
        Cursor stored = resolver.query(uri, new String[] {"date"}, null, null, null);
        stored.moveToFirst();
        // The date must match the current time in seconds within 5. A millisecond value would be
        // about a thousand times larger and would fail.
        assertEquals(System.currentTimeMillis() / 1000, stored.getLong(0), 5);
        stored.close();
    }

    /**
     * Builds a part with an ASCII content type and UTF-8 data; a null location or id leaves that
     * header unset.
     */
    private static PduPart part(String type, String location, String id, String data) {
        PduPart part = new PduPart();
        part.setContentType(type.getBytes(StandardCharsets.US_ASCII));
        if (location != null) {
            part.setContentLocation(location.getBytes(StandardCharsets.US_ASCII));
        }
        if (id != null) {
            part.setContentId(id.getBytes(StandardCharsets.US_ASCII));
        }
        part.setData(data.getBytes(StandardCharsets.UTF_8));
        return part;
    }
}
