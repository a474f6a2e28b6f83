/*
 * Reports whether a character falls in any of seven inclusive code-point ranges, for the KOREAN
 * character set.
 */
package com.fenvovel.search.knowledge.util;

public class KoreanCharSet extends AbstractCharSet {

    public KoreanCharSet() {
        charsetEnum = CharsetEnum.KOREAN;
    }

    @Override
    public boolean contains(char character) {
        int i = (int) character;
        return (isInRange(i, 0x1100, 0x11FF) || isInRange(i, 0xAC00, 0xD7AF) || isInRange(i, 0x3130, 0x318F)
            || isInRange(i, 0x3200, 0x32FF) || isInRange(i, 0xA960, 0xA97F) || isInRange(i, 0xD7B0, 0xD7FF)
            || isInRange(i, 0xFF00, 0xFFEF));
    }

    private boolean isInRange(int value, int low, int high) {
        return value >= low && value <= high;
    }

}
