/*
 * Holds one slide's media in insertion order, along with the slideshow that owns it. Lookups by
 * kind take the first medium with that tag. The text and image lookups also need that medium to be
 * a TextModel or an ImageModel.
 */
package com.android.mms.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One slide of an MMS slideshow (a SMIL par): the media shown together.
 */
public class SlideModel extends Model implements Iterable<MediaModel> {
    private final SlideshowModel parent;
    private final List<MediaModel> media = new ArrayList<MediaModel>();

    public SlideModel(SlideshowModel slideshow) {
        parent = slideshow;
    }

    public SlideshowModel getParent() {
        return parent;
    }

    public boolean add(MediaModel medium) {
        media.add(medium);
        // Each add tells observers the content changed; the result is always true.
        notifyModelChanged(true);
        return true;
    }

    public int size() {
        return media.size();
    }

    public MediaModel get(int index) {
        return media.get(index);
    }

    @Override
    public Iterator<MediaModel> iterator() {
        return media.iterator();
    }

    private MediaModel find(String tag) {
        for (MediaModel medium : media) {
            if (medium.getTag().equals(tag)) {
                return medium;
            }
        }
        return null;
    }

    public boolean hasText() {
        return find("text") instanceof TextModel;
    }

    public boolean hasImage() {
        return find("img") instanceof ImageModel;
    }

    public boolean hasVideo() {
        // Video and audio need only the tag, since no model of their own is built for them.
        return find("video") != null;
    }

    public boolean hasAudio() {
        return find("audio") != null;
    }

    public TextModel getText() {
        return hasText() ? (TextModel) find("text") : null;
    }

    public ImageModel getImage() {
        return hasImage() ? (ImageModel) find("img") : null;
    }

    public MediaModel getVideo() {
        return find("video");
    }
}
