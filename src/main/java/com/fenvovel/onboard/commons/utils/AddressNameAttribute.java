package com.fenvovel.onboard.commons.utils;

/**
 * The type address name attribute
 *
 **/
public class AddressNameAttribute {
    private int maskValue = 0;

    /**
     * Gets mask value.
     *
     * @param tag the tag
     * @return the mask value
     */
    public static int getMaskValue(Tag tag) {
        // One bit per Tag at its ordinal: ON is 1, AN is 2, and ALIAS is 1 << 10.
        return 1 << tag.ordinal();
    }

    /**
     * Has city vendor tag boolean.
     *
     * @param maskValue the mask value
     * @return the has vendor tag
     */
    public static boolean hasCityVendorTag(int maskValue) {
        // True when any of the PA, KA, KD or VK_9 bits is set.
        if (isTag(maskValue, Tag.PA)) {
            return true;
        } else if (isTag(maskValue, Tag.KA)) {
            return true;
        } else if (isTag(maskValue, Tag.KD)) {
            return true;
        } else if (isTag(maskValue, Tag.VK_9))
            return true;

        return false;
    }

    /**
     * Is tag boolean.
     *
     * @param maskValue the mask value
     * @param tag       the tag
     * @return the boolean
     */
    public static boolean isTag(int maskValue, Tag tag) {
        return 0 != (maskValue & getMaskValue(tag));
    }

    public enum Tag {
        /**
         * The ordinal order is the bit layout of stored masks, so reordering the constants changes
         * what those masks mean.
         */
        ON, AN, RN, ABBR, PA, VK_9, KA, KD, TN, SYNO, ALIAS;

        public static Tag parse(String str) {
            Tag[] tags = Tag.values();
            for (Tag tag : tags) {
                // Matches the constant name ignoring case, and returns null when nothing matches,
                // including for null input.
                if (tag.toString().equalsIgnoreCase(str)) {
                    return tag;
                }
            }

            return null;
        }
    }

    /**
     * Append address name attribute.
     *
     * @param tag the tag
     * @return the address name attribute
     */
    public AddressNameAttribute append(Tag tag) {
        maskValue |= getMaskValue(tag);
        return this;
    }

    /**
     * Value int.
     *
     * @return the int
     */
    public int value() {
        return maskValue;
    }

    public void setValue(int value) {
        this.maskValue = value;
    }
}
