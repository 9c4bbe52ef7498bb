/*
 * An unchanging region: its id, fit and pixel box are set once at construction. SlideshowModel
 * builds it from SMIL with lengths already turned into pixels, LayoutModel finds it by id, and
 * SmilHelper writes each value back as an attribute.
 */
package com.android.mms.model;

/**
 * A region of a slide's layout (a SMIL region element): where and how a medium is shown, in
 * pixels of the root layout.
 */
public class RegionModel extends Model {
    private final String regionId;
    private final String fit;
    private final int left;
    private final int top;
    private final int width;
    private final int height;

    public RegionModel(String regionId, String fit, int left, int top, int width, int height) {
        this.regionId = regionId;
        this.fit = fit;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public String getRegionId() {
        return regionId;
    }

    /** How the medium fills the region: meet, fill, hidden, scroll or slice. */
    public String getFit() {
        return fit;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
