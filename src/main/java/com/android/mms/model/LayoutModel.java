/*
 * Holds the root layout size and its regions. The no-argument form builds the default two-region
 * layout; the other keeps the given list itself, so later additions to that list show here.
 * Regions are looked up by id, and the first match wins.
 */
package com.android.mms.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout of a slideshow (the SMIL head's layout): the root layout's size and the regions
 * of its slides. The default puts the image on the upper half and the text on the lower one.
 */
public class LayoutModel extends Model {
    public static final String IMAGE_REGION_ID = "Image";
    public static final String TEXT_REGION_ID = "Text";
    public static final int DEFAULT_WIDTH = 320;
    public static final int DEFAULT_HEIGHT = 480;

    private final int width;
    private final int height;
    private final List<RegionModel> regions;

    public LayoutModel() {
        this(DEFAULT_WIDTH, DEFAULT_HEIGHT, new ArrayList<RegionModel>());
        regions.add(new RegionModel(IMAGE_REGION_ID, "meet", 0, 0, width, height / 2));
        // The text region's height is the full height minus the image half, so odd heights lose no
        // pixel: 480 gives 240 and 240, while 481 gives 240 and 241.
        regions.add(new RegionModel(TEXT_REGION_ID, "scroll", 0, height / 2, width, height - height / 2));
    }

    public LayoutModel(int width, int height, List<RegionModel> regions) {
        this.width = width;
        this.height = height;
        this.regions = regions;
    }

    public int getLayoutWidth() {
        return width;
    }

    public int getLayoutHeight() {
        return height;
    }

    public List<RegionModel> getRegions() {
        return regions;
    }

    public RegionModel findRegionById(String id) {
        for (RegionModel region : regions) {
            if (region.getRegionId().equals(id)) {
                return region;
            }
        }
        // Null when no region has the id; SlideshowModel then keeps the medium with no region.
        return null;
    }

    public RegionModel getImageRegion() {
        return findRegionById(IMAGE_REGION_ID);
    }

    public RegionModel getTextRegion() {
        return findRegionById(TEXT_REGION_ID);
    }
}
