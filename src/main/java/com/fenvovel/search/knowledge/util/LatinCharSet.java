package com.fenvovel.search.knowledge.util;

/**
 * A character counts as Latin if it falls in one of the Basic Latin letters, Latin-1 letters, Latin Extended-A/B and Latin Extended Additional blocks.
 */
public class LatinCharSet extends AbstractCharSet {

    public LatinCharSet() {
        charsetEnum = CharsetEnum.LATIN;
    }

    @Override
    public boolean contains(char character) {
        int i = (int) character;
        // The bounds are inclusive.
        return isInRange(i, 0x0041, 0x005A)
            || isInRange(i, 0x0061, 0x007A)
            || isInRange(i, 0x00C0, 0x00D6)
            || isInRange(i, 0x00D8, 0x00F6)
            || isInRange(i, 0x00F8, 0x024F)
            || isInRange(i, 0x1E00, 0x1EFF);
    }

    private boolean isInRange(int value, int low, int high) {
        return value >= low && value <= high;
    }

}
