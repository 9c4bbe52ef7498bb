/*
 * Drives MessageActivity inside a bare ActionBarLayout, with the app made the default SMS package,
 * and checks what reaches Robolectric's ShadowSmsManager and the SMS and MMS providers. setUp
 * starts the host application, makes it the default SMS package and keeps the shadow of the
 * default SmsManager in radio, which every test reads after sending. show and close bracket each
 * chat screen: show builds a host activity, stacks the fragment and resumes it, and close pauses
 * and removes it. SmsReplyTest reuses both.
 */
package com.obvalin.rongtalk.activity;

import static com.jalvezo.rongxin.Host.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.ui.widget.RecipientsEditor;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.rongtalk.message.MmsSlideView;
import com.obvalin.rongtalk.message.MmsSlideshowActivity;
import com.obvalin.rongtalk.service.HeadlessSmsSendService;
import com.obvalin.sdk.enums.ContentType;
import com.quavora.ucp.data.ChatInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import rx.subjects.PublishSubject;

/**
 * The app as the phone's SMS app, signed up with RCS not online: a new chat to two numbers (a text, a picture) and a
 * quick reply to a call go out through the radio.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsChatTest {
    private static final String PEER = "13800000009";
    private Application app;
    /**
     * Shadow of SmsManager.getDefault(). The tests poll and assert on its last-sent text params
     * and its last-sent multimedia params.
     */
    private ShadowSmsManager radio;

    @Before
    public void setUp() {
        app = Host.start();
        // Set before any screen opens, so the app is the phone's SMS app for every test in this
        // class.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        radio = shadowOf(SmsManager.getDefault());
    }

    @Test
    public void newChatToTwoNumbersSendsTheTextToEach() throws Exception {
        LoginState.setNumber(Host.ME);
        MessageActivity chat = new MessageActivity(new Bundle());
        ActionBarLayout layout = show(chat);
        RecipientsEditor recipients = find(layout, RecipientsEditor.class);
        // Two recipients, each closed by ';'. The provider query below must return exactly these
        // two addresses, one row per number.
        recipients.append("13800000001;");
        recipients.append("13800000002;");
        Host.idle();

        chat.editPanel.getMessageEdit().setText("dinner at 8");
        // The send button is reached as a Button found inside the edit panel by Host.find. Adding
        // another Button to the panel may change which one is returned.
        find(chat.editPanel, Button.class).performClick();
        // The shadow keeps only the last sent text, so this wait checks the body only. The
        // per-number check comes from the provider rows.
        Host.untilLater("the SMS sent", () -> sent("dinner at 8"));
        // Sorting by address fixes the order, with 13800000001 before 13800000002, to match the
        // list string compared below.
        Cursor sent = app.getContentResolver().query(Sms.CONTENT_URI, new String[] {Sms.ADDRESS, Sms.BODY},
                null, null, Sms.ADDRESS);
        List<String> to = new ArrayList<>();
        // Every stored SMS row must carry the same body. A row for any other address would also
        // enter the list and change the final string.
        while (sent.moveToNext()) {
            to.add(sent.getString(0));
            assertEquals("dinner at 8", sent.getString(1));
        }
        sent.close();
        assertEquals("[13800000001, 13800000002]", to.toString());
        close(layout);
    }

    /** A picture in an SMS chat goes out as an image MMS, which opens as a slideshow. */
    @SuppressWarnings("unchecked")
    @Test
    public void pictureToTwoNumbersGoesAsMmsAndOpensAsASlideshow() throws Exception {
        LoginState.setNumber(Host.ME);
        MessageActivity chat = new MessageActivity(new Bundle());
        ActionBarLayout layout = show(chat);
        RecipientsEditor recipients = find(layout, RecipientsEditor.class);
        recipients.append("13800000001;");
        recipients.append("13800000002;");
        Host.idle();
        // A real 64x48 PNG in the app's files dir, so the MMS is built from an actual image file.
        File file = new File(app.getFilesDir(), "IMG_2.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);

        // What the picture button hands on once a picture is chosen.
        ChatInfo picture = new ChatInfo();
        picture.setContentType(ContentType.PICTURE);
        picture.setContent(file.getPath());
        ((PublishSubject<List<ChatInfo>>) chat.editPanel.getSubject()).onNext(Collections.singletonList(picture));
        // An MMS goes out through the multimedia send, so the shadow's multimedia params mark the
        // send, not the text ones.
        Host.untilLater("the MMS sent", () -> radio.getLastSentMultimediaMessageParams() != null);
        Cursor mms = app.getContentResolver().query(Mms.CONTENT_URI, new String[] {Mms._ID}, null, null, null);
        // The first MMS row is taken as this message, so the test relies on the provider holding
        // no other MMS.
        mms.moveToFirst();
        Uri uri = ContentUris.withAppendedId(Mms.CONTENT_URI, mms.getLong(0));
        mms.close();
        // The chat is closed before the slideshow opens, so the slideshow reaches the message only
        // through its content URI.
        close(layout);

        MmsSlideshowActivity slideshow = Robolectric.buildActivity(MmsSlideshowActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        Host.idle();
        ListView list = slideshow.findViewById(R.id.slide_listView);
        // The position just after the header views is the first slide. Asking the adapter for it
        // directly needs no layout pass.
        MmsSlideView slide = (MmsSlideView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // A visible image view shows that the slide was built from the picture part.
        assertEquals(View.VISIBLE, slide.getImageView().getVisibility());
    }

    @Test
    public void quickReplyToACallGoesOutAsSms() throws Exception {
        Intent reply = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:" + PEER))
                .putExtra(Intent.EXTRA_TEXT, "can't talk now");
        // Checks that the manifest routes ACTION_RESPOND_VIA_MESSAGE to HeadlessSmsSendService
        // before the service is started directly. A missing intent filter therefore fails here.
        ResolveInfo service = app.getPackageManager().resolveService(reply, 0);
        assertEquals(HeadlessSmsSendService.class.getName(), service.serviceInfo.name);
        // startCommand(0, 1) passes no flags and start id 1, delivering the reply intent to
        // onStartCommand.
        Robolectric.buildService(HeadlessSmsSendService.class, reply).create().startCommand(0, 1);

        Host.untilLater("the SMS sent", () -> sent("can't talk now"));
        // The destination must be the number from the smsto: URI of the intent.
        assertEquals(PEER, radio.getLastSentTextMessageParams().getDestinationAddress());
    }

    /**
     * True once the shadow's last text send carries this body. It is false while nothing has been
     * sent, so it can be polled.
     */
    private boolean sent(String text) {
        return radio.getLastSentTextMessageParams() != null
                && text.equals(radio.getLastSentTextMessageParams().getText());
    }

    /**
     * Hosts a fragment in a plain Robolectric activity holding an ActionBarLayout that starts with
     * an empty stack. The fragment is added, shown and resumed, then Host.idle runs. Callers hand
     * the result to close when done.
     */
    static ActionBarLayout show(BaseFragment fragment) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionBarLayout layout = new ActionBarLayout(activity);
        activity.setContentView(layout);
        layout.init(new ArrayList<BaseFragment>(), true);
        layout.addFragmentToStack(fragment);
        layout.showLastFragment();
        layout.onResume();
        Host.idle();
        return layout;
    }

    /** The chat's observers are static; closing it lets later tests start clean. */
    static void close(ActionBarLayout layout) {
        // Paused before removal, as a screen leaving the foreground would be, then the stack is
        // emptied.
        layout.onPause();
        layout.removeAllFragments();
    }
}
