package com.fenvovel.onboard.search.wordsuggestion.wordsegmentation;

import com.fenvovel.address.common.datatype.Region;

/**
 * A factory class to get well initialized segmenter object.
 * 
 * 
 */
public class SegmenterFactory {

    /**
     * Static factory only; not instantiable.
     */
    private SegmenterFactory() {
    }

    /**
     * Gets a segmenter using default segment mechanism.
     * 
     * 
     * @return The default segmenter.
     */
    public static Segmenter getDefaultSegmenter() {
        return new DefaultSegmenter();
    }

    /**
     * Get the region specific segmenter.
     * 
     * 
     * @param region
     *            The RegionSpecific.
     * @return The region specific segmenter.
     */
    public static Segmenter getSegmenter(Region region) {
        // Only EU, NA and SA get a segmenter. Every other region returns null, so callers must
        // check. A null region throws NullPointerException.
        if (region.equals(Region.EU) || region.equals(Region.NA) || region.equals(Region.SA)) {
            return new DefaultSegmenter();
        } else {
            return null;
        }
    }
}
