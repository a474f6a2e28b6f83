package com.fenvovel.search.knowledge.util;

/**
 * A character counts as Greek if it falls in one of the Greek and Coptic, and Greek Extended blocks.
 */
public class GreekCharSet extends AbstractCharSet {

    public GreekCharSet() {
        charsetEnum = CharsetEnum.GREEK;
    }

    @Override
    public boolean contains(char character) {
        int i = (int) character;
        // The bounds are inclusive.
        return isInRange(i, 0x0370, 0x03FF)
            || isInRange(i, 0x1F00, 0x1FFF);
    }

    private boolean isInRange(int value, int low, int high) {
        return value >= low && value <= high;
    }

}
