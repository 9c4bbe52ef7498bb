/*
 * Converts between stored MMS parts and a slideshow of slides and media. Loading goes from
 * createFromMessageUri to createFromPduBody. That uses fromSmil when a SMIL part has data, and
 * otherwise gives each part its own slide in the default layout; both paths build media through
 * media. Saving goes through toPduBody; once that body is stored, sync points each medium at its
 * stored part. finalResize then shrinks the resizable media of the stored message. findPart ties
 * the two sides together by matching the content location and content id that toPduBody writes
 * from each src.
 */
package com.android.mms.model;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import com.android.mms.MmsConfig;
import com.google.android.interrcsmms.MmsException;
import com.google.android.interrcsmms.pdu.EncodedStringValue;
import com.google.android.interrcsmms.pdu.PduBody;
import com.google.android.interrcsmms.pdu.PduPart;
import com.google.android.interrcsmms.pdu.PduPersister;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An MMS message as a slideshow: its layout and its slides. It is read from a stored message's
 * parts, laid out by its SMIL part (one slide per part when it has none), and turned back into
 * parts, its SMIL first, to be stored.
 */
public class SlideshowModel extends Model {
    private static final String SMIL = "application/smil";

    private final LayoutModel layout;
    private final List<SlideModel> slides = new ArrayList<SlideModel>();

    private SlideshowModel(LayoutModel layout) {
        this.layout = layout;
    }

    public static SlideshowModel createNew(Context context) {
        return new SlideshowModel(new LayoutModel());
    }

    public static SlideshowModel createFromMessageUri(Context context, Uri uri) throws MmsException {
        return createFromPduBody(context, PduPersister.getPduPersister(context).load(uri).getBody());
    }

    public static SlideshowModel createFromPduBody(Context context, PduBody body) throws MmsException {
        PduPart smil = null;
        // The loop does not stop at a match, so when several parts are SMIL the last one is used.
        for (int i = 0; i < body.getPartsNum(); i++) {
            if (SMIL.equals(contentType(body.getPart(i)))) {
                smil = body.getPart(i);
            }
        }
        if (smil != null && smil.getData() != null) {
            try {
                return fromSmil(context, body, new String(smil.getData(), StandardCharsets.UTF_8));
            } catch (XmlPullParserException | IOException | NumberFormatException e) {
                throw new MmsException("Bad SMIL part: " + e);
            }
        }
        SlideshowModel slideshow = createNew(context);
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduPart part = body.getPart(i);
            String type = contentType(part);
            // The tag follows the major type: "video/3gpp" gives "video", and anything unlisted,
            // such as a vCard, gives "ref".
            String tag = type.startsWith("image/") ? "img" : type.startsWith("text/") ? "text"
                    : type.startsWith("video/") ? "video" : type.startsWith("audio/") ? "audio" : "ref";
            // Text goes in the text region; every other kind, including video and ref, goes in the
            // image region.
            RegionModel region = tag.equals("text") ? slideshow.layout.getTextRegion() : slideshow.layout.getImageRegion();
            SlideModel slide = new SlideModel(slideshow);
            // The fallback src is built from the part's index, e.g. "part2", and is used when the
            // part has neither content location nor content id.
            slide.add(media(context, tag, part, region, "part" + i));
            slideshow.add(slide);
        }
        return slideshow;
    }

    /** Regions from the head's layout, and a slide from each par of the body. */
    private static SlideshowModel fromSmil(Context context, PduBody body, String smil)
            throws XmlPullParserException, IOException, MmsException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(smil));
        // root-layout defaults to 320x480 when absent. A percentage width or height on it is
        // ignored, since there is no whole to take it from.
        int width = LayoutModel.DEFAULT_WIDTH;
        int height = LayoutModel.DEFAULT_HEIGHT;
        List<RegionModel> regions = new ArrayList<RegionModel>();
        SlideshowModel slideshow = null;
        SlideModel slide = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Handled before the START_TAG filter so that media after a par's end, and before the
            // next par, are not added to a closed slide.
            if (event == XmlPullParser.END_TAG && "par".equals(parser.getName())) {
                slide = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("root-layout".equals(name)) {
                // Regions use the root size read so far, so root-layout must come before them for
                // their percentages to be right.
                width = length(parser.getAttributeValue(null, "width"), width);
                height = length(parser.getAttributeValue(null, "height"), height);
            } else if ("region".equals(name)) {
                regions.add(new RegionModel(parser.getAttributeValue(null, "id"),
                        parser.getAttributeValue(null, "fit"),
                        length(parser.getAttributeValue(null, "left"), width, 0),
                        length(parser.getAttributeValue(null, "top"), height, 0),
                        length(parser.getAttributeValue(null, "width"), width, width),
                        length(parser.getAttributeValue(null, "height"), height, height)));
            } else if ("body".equals(name)) {
                // The layout takes the regions list read until now. A region after body is added
                // to that same list, which the layout keeps, so it still shows there.
                slideshow = new SlideshowModel(new LayoutModel(width, height, regions));
            } else if ("par".equals(name) && slideshow != null) {
                slide = new SlideModel(slideshow);
                slideshow.add(slide);
            } else if (slide != null && parser.getAttributeValue(null, "src") != null) {
                String src = parser.getAttributeValue(null, "src");
                PduPart part = findPart(body, src);
                // A src that matches no part is dropped rather than failing the load.
                if (part != null) {
                    String regionId = parser.getAttributeValue(null, "region");
                    // slideshow is not null here, because slide is only set after body.
                    RegionModel region = regionId == null ? null : slideshow.layout.findRegionById(regionId);
                    MediaModel medium = media(context, name, part, region, src);
                    if ("freeze".equals(parser.getAttributeValue(null, "fill"))) {
                        medium.mFill = MediaModel.FILL_FREEZE;
                    }
                    slide.add(medium);
                }
            }
        }
        // SMIL without a body element is rejected rather than giving an empty slideshow.
        if (slideshow == null) {
            throw new MmsException("SMIL without a body");
        }
        return slideshow;
    }

    /** A length of the layout: pixels ("160", "160px") or a percentage of whole ("50%"). */
    private static int length(String value, int whole, int missing) {
        if (value == null) {
            return missing;
        }
        value = value.trim();
        if (value.endsWith("%")) {
            // A percentage is taken of whole and rounded: "50%" of 480 gives 240, and "33%" of 320
            // gives 105.6, rounded to 106.
            return Math.round(Float.parseFloat(value.substring(0, value.length() - 1)) * whole / 100);
        }
        // Pixels may carry "px": "160px" and "160" both give 160, and "160.4" rounds to 160.
        return Math.round(Float.parseFloat(value.endsWith("px") ? value.substring(0, value.length() - 2) : value));
    }

    private static int length(String value, int missing) {
        // Used for root-layout, where no whole exists: a missing or percentage value keeps
        // missing, the current default.
        return value == null || value.endsWith("%") ? missing : length(value, missing, missing);
    }

    /** The part that src names: by its content location, or by its content id ("cid:id" or "id"). */
    private static PduPart findPart(PduBody body, String src) {
        // With "cid:" removed, the id is compared to the content id without its angle brackets:
        // src "cid:img1" finds Content-ID "<img1>".
        String id = src.startsWith("cid:") ? src.substring(4) : src;
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduPart part = body.getPart(i);
            // The first part that matches wins.
            if (src.equals(string(part.getContentLocation())) || id.equals(stripBrackets(string(part.getContentId())))) {
                return part;
            }
        }
        return null;
    }

    private static MediaModel media(Context context, String tag, PduPart part, RegionModel region, String fallbackSrc)
            throws MmsException {
        String type = contentType(part);
        // src comes from the content location, else from the content id without brackets, else
        // from the fallback.
        String src = part.getContentLocation() != null ? string(part.getContentLocation())
                : part.getContentId() != null ? stripBrackets(string(part.getContentId())) : fallbackSrc;
        // Tag and content type must agree to build a text or image model; an "img" element
        // pointing at a video part is kept as a plain RegionMediaModel.
        if (tag.equals("text") && type.startsWith("text/")) {
            TextModel text = new TextModel(context, type, src, part.getCharset(), part.getData(), region);
            text.setUri(part.getDataUri());
            return text;
        }
        if (tag.equals("img") && type.startsWith("image/")) {
            return new ImageModel(context, type, src, part.getDataUri(), region);
        }
        return new RegionMediaModel(context, tag, type, src, part.getDataUri(), region);
    }

    private static String contentType(PduPart part) {
        // Lowercased so that comparisons with "application/smil" and the major-type prefixes
        // ignore case.
        return new String(part.getContentType(), StandardCharsets.US_ASCII).toLowerCase();
    }

    private static String string(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static String stripBrackets(String id) {
        // Brackets are removed only when both are present: "<a>" gives "a", while "<a" stays as it
        // is.
        return id != null && id.startsWith("<") && id.endsWith(">") ? id.substring(1, id.length() - 1) : id;
    }

    public boolean add(SlideModel slide) {
        slides.add(slide);
        notifyModelChanged(true);
        return true;
    }

    public SlideModel get(int location) {
        return slides.get(location);
    }

    public int size() {
        return slides.size();
    }

    public LayoutModel getLayout() {
        return layout;
    }

    /** One slide that shows a picture or a video and nothing else. */
    public boolean isSimple() {
        if (size() != 1) {
            return false;
        }
        SlideModel slide = get(0);
        // True only for exactly one slide holding exactly one medium, which is an ImageModel or
        // any video.
        return slide.size() == 1 && (slide.hasImage() || slide.hasVideo());
    }

    /** The size of all media, in bytes. */
    public int getCurrentMessageSize() {
        // Only media are counted; the SMIL part is not.
        int size = 0;
        for (SlideModel slide : slides) {
            for (MediaModel medium : slide) {
                size += medium.getMediaSize();
            }
        }
        return size;
    }

    /**
     * The message's parts: the SMIL document first, then each medium, named by its src; text in
     * place, other media by their uri.
     */
    public PduBody toPduBody() {
        PduBody body = new PduBody();
        PduPart smil = new PduPart();
        smil.setContentType(SMIL.getBytes(StandardCharsets.US_ASCII));
        // The SMIL part has fixed names, so every body built here carries the same SMIL content id
        // and location.
        smil.setContentId("<smil>".getBytes(StandardCharsets.US_ASCII));
        smil.setContentLocation("smil.xml".getBytes(StandardCharsets.US_ASCII));
        // The SMIL is built from the current slides, so its src and region attributes match the
        // parts added below.
        smil.setData(SmilHelper.toXml(SmilHelper.getDocument(this)).getBytes(StandardCharsets.UTF_8));
        body.addPart(smil);
        for (SlideModel slide : slides) {
            for (MediaModel medium : slide) {
                PduPart part = new PduPart();
                part.setContentType(medium.getContentType().getBytes(StandardCharsets.US_ASCII));
                part.setContentLocation(medium.getSrc().getBytes(StandardCharsets.UTF_8));
                // Content location and content id both come from src, which is what findPart
                // matches on when loading and in sync.
                part.setContentId(("<" + medium.getSrc() + ">").getBytes(StandardCharsets.UTF_8));
                part.setDataUri(medium.getUri());
                // Text travels in the part itself as UTF-8, with its charset set; other media
                // carry only their data uri.
                if (medium instanceof TextModel) {
                    part.setCharset(EncodedStringValue.UTF_8);
                    part.setData(((TextModel) medium).getText().getBytes(StandardCharsets.UTF_8));
                }
                body.addPart(part);
            }
        }
        return body;
    }

    /** After body is stored, each medium points at its stored part, found by its src. */
    public void sync(PduBody body) {
        for (SlideModel slide : slides) {
            for (MediaModel medium : slide) {
                // Media with equal src all get the uri of the first matching part; a medium with
                // no match keeps its old uri.
                PduPart part = findPart(body, medium.getSrc());
                if (part != null) {
                    medium.setUri(part.getDataUri());
                }
            }
        }
    }

    /**
     * Shrinks the resizable media of stored message messageUri, each to an equal share of what
     * the size limit leaves after the other media, when the message is over the limit.
     */
    public void finalResize(Uri messageUri) throws MmsException {
        int limit = MmsConfig.getMaxMessageSize();
        // Nothing happens while the sum of media sizes is within the limit.
        if (getCurrentMessageSize() <= limit) {
            return;
        }
        int fixed = 0;
        List<MediaModel> resizable = new ArrayList<MediaModel>();
        for (SlideModel slide : slides) {
            for (MediaModel medium : slide) {
                if (medium.getMediaResizable()) {
                    resizable.add(medium);
                } else {
                    fixed += medium.getMediaSize();
                }
            }
        }
        // Fails when nothing can shrink, or when the unshrinkable media alone reach the limit and
        // so leave no share.
        if (resizable.isEmpty() || fixed >= limit) {
            throw new MmsException("The message is larger than " + limit + " bytes");
        }
        // The message id is the uri's last segment read as a number; new parts are stored under
        // it.
        long messageId = ContentUris.parseId(messageUri);
        for (MediaModel medium : resizable) {
            // Each resizable medium gets an equal, floored share of what remains: a limit of
            // 300000 with 100000 fixed and two pictures gives 100000 each. ImageModel leaves a
            // picture unchanged when it is already within its share.
            medium.resizeMedia((limit - fixed) / resizable.size(), messageId);
        }
    }
}
