/*
 * Packs Tag flags into an int bitmask, one bit per constant, and tests a mask for a flag.
 */
package com.fenvovel.onboard.commons.utils;

public class ExtendInfo {

    private int maskValue = 0;

    public enum Tag {
        CAPITAL_COUNTRY,
        ORDER1_CAPITAL,
        ORDER2_CAPITAL,
        MUTIPLE_LANGUAGE
    }

    public static int getMaskValue(Tag tag) {
        // The bit is taken from the ordinal, so ORDER2_CAPITAL gives 1 << 2 = 4. Reordering the
        // constants changes every stored mask.
        return 1 << tag.ordinal();
    }

    public static boolean isTag(int tmpMask, Tag tag) {
        return (0 != (tmpMask & getMaskValue(tag)));
    }

    public ExtendInfo append(Tag tag) {
        this.maskValue |= getMaskValue(tag);
        return this;
    }

    public int value() {
        return this.maskValue;
    }

}
