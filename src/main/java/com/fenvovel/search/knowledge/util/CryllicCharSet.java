package com.fenvovel.search.knowledge.util;

/**
 * A character counts as Cyrillic if it falls in one of the Cyrillic, Cyrillic Supplement and Cyrillic Extended-A/B/C blocks.
 */
public class CryllicCharSet extends AbstractCharSet {

    public CryllicCharSet() {
        charsetEnum = CharsetEnum.CYRILLIC;
    }

    @Override
    public boolean contains(char character) {
        int i = (int) character;
        // The bounds are inclusive.
        return isInRange(i, 0x0400, 0x052F)
            || isInRange(i, 0x1C80, 0x1C8F)
            || isInRange(i, 0x2DE0, 0x2DFF)
            || isInRange(i, 0xA640, 0xA69F);
    }

    private boolean isInRange(int value, int low, int high) {
        return value >= low && value <= high;
    }

}
