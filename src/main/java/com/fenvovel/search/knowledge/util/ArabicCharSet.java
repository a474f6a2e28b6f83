package com.fenvovel.search.knowledge.util;

/**
 * A character counts as Arabic if it falls in one of the Arabic, Arabic Supplement, Arabic Extended-A and the Arabic presentation forms blocks.
 */
public class ArabicCharSet extends AbstractCharSet {

    public ArabicCharSet() {
        charsetEnum = CharsetEnum.ARABIC;
    }

    @Override
    public boolean contains(char character) {
        int i = (int) character;
        // The bounds are inclusive.
        return isInRange(i, 0x0600, 0x06FF)
            || isInRange(i, 0x0750, 0x077F)
            || isInRange(i, 0x08A0, 0x08FF)
            || isInRange(i, 0xFB50, 0xFDFF)
            || isInRange(i, 0xFE70, 0xFEFF);
    }

    private boolean isInRange(int value, int low, int high) {
        return value >= low && value <= high;
    }

}
