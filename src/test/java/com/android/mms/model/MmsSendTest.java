package com.android.mms.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.provider.Telephony.Mms;
import android.telephony.SmsManager;

import com.android.mms.transaction.MmsMessageSender;
import com.android.mms.transaction.TransactionService;
import com.android.providers.telephony.TelephonyProvider;
import com.google.android.interrcsmms.pdu.EncodedStringValue;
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** Image MMS: stored and sent as MMSStorer.sendImageMms does it, then opened as a slideshow. */
@RunWith(RobolectricTestRunner.class)
public class MmsSendTest {
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms;mms;mms-sms";
        Robolectric.buildContentProvider(TelephonyProvider.class).create(info);
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void imageMmsIsSentThroughTheRadioAndOpensAsASlideshow() throws Exception {
        byte[] picture = "picture bytes".getBytes(StandardCharsets.US_ASCII);
        File file = new File(app.getFilesDir(), "IMG_1.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(picture);
        out.close();

        SlideshowModel slideshow = SlideshowModel.createNew(app);
        SlideModel slide = new SlideModel(slideshow);
        slideshow.add(slide);
        slide.add(new ImageModel(app, Uri.fromFile(file), slideshow.getLayout().getImageRegion()));
        SendReq req = new SendReq();
        req.setTo(EncodedStringValue.encodeStrings(new String[] {"13800000001"}));
        req.setDate(System.currentTimeMillis() / 1000);
        long threadId = Telephony.Threads.getOrCreateThreadId(app, Collections.singleton("13800000001"));
        ContentValues values = new ContentValues();
        values.put("msg_box", 4);
        values.put("thread_id", threadId);
        values.put("m_type", 128);
        Uri outbox = resolver.insert(Mms.Outbox.CONTENT_URI, values);
        PduBody body = slideshow.toPduBody();
        req.setBody(body);
        Uri uri = PduPersister.getPduPersister(app).persist(req, outbox, true, true, null);
        slideshow.sync(body);
        slideshow.finalResize(uri);
        new MmsMessageSender(app, uri, slideshow.getCurrentMessageSize()).sendMessage(threadId);

        Intent wake = shadowOf(app).getNextStartedService();
        assertEquals(TransactionService.class.getName(), wake.getComponent().getClassName());
        Robolectric.buildService(TransactionService.class, wake).create().startCommand(0, 1);
        Uri pduUri = shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams().getContentUri();
        String pdu = new String(read(resolver.openInputStream(pduUri)), StandardCharsets.ISO_8859_1);
        assertEquals((char) 0x8C, pdu.charAt(0));
        assertEquals((char) 0x80, pdu.charAt(1));
        assertTrue(pdu.contains("13800000001/TYPE=PLMN"));
        assertTrue(pdu.contains("<region id=\"Image\""));
        assertTrue(pdu.endsWith("picture bytes"));
        Cursor row = resolver.query(uri, new String[] {"msg_box", "thread_id", "m_size"}, null, null, null);
        row.moveToFirst();
        assertEquals(Mms.MESSAGE_BOX_OUTBOX, row.getInt(0));
        assertEquals(threadId, row.getLong(1));
        assertEquals(picture.length, row.getInt(2));
        row.close();

        SlideshowModel opened = SlideshowModel.createFromMessageUri(app, uri);
        assertEquals(1, opened.size());
        assertTrue(opened.isSimple());
        ImageModel image = opened.get(0).getImage();
        assertEquals("IMG_1.jpg", image.getSrc());
        assertEquals("image/jpeg", image.getContentType());
        assertEquals("Image", image.getRegion().getRegionId());
        assertArrayEquals(picture, read(resolver.openInputStream(image.getUri())));
    }

    @Test
    public void receivedMmsFollowsItsSmilLayout() throws Exception {
        String smil = "<smil><head><layout><root-layout width=\"200\" height=\"400\"/>"
                + "<region id=\"Text\" left=\"0\" top=\"0\" width=\"100%\" height=\"25%\" fit=\"scroll\"/>"
                + "<region id=\"Image\" left=\"10\" top=\"100\" width=\"190\" height=\"300\" fit=\"meet\"/>"
                + "</layout></head><body><par><text src=\"text_0.txt\" region=\"Text\"/></par>"
                + "<par><img src=\"cid:pic\" region=\"Image\"/><text src=\"text_1.txt\" region=\"Text\"/></par>"
                + "</body></smil>";
        PduBody body = new PduBody();
        body.addPart(part("application/smil", "smil.xml", null, smil));
        body.addPart(part("text/plain", "text_0.txt", null, "hello"));
        body.addPart(part("image/png", null, "<pic>", "png"));
        body.addPart(part("text/plain", "text_1.txt", null, "bye"));
        SendReq pdu = new SendReq();
        pdu.setBody(body);
        Uri uri = PduPersister.getPduPersister(app).persist(pdu, Mms.Inbox.CONTENT_URI, false, false, null);

        SlideshowModel slideshow = SlideshowModel.createFromMessageUri(app, uri);
        assertEquals(2, slideshow.size());
        assertEquals("hello", slideshow.get(0).getText().getText());
        assertTrue(!slideshow.get(0).hasImage());
        assertEquals("bye", slideshow.get(1).getText().getText());
        RegionModel text = slideshow.getLayout().getTextRegion();
        assertEquals(200, text.getWidth());
        assertEquals(100, text.getHeight());
        assertEquals(10, slideshow.get(1).getImage().getRegion().getLeft());
        assertEquals(100, slideshow.get(1).getImage().getRegion().getTop());
        assertTrue(!slideshow.isSimple());
    }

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
