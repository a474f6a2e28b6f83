package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

/**
 * A range of word positions in a sentence, 0-based, start included and end excluded.
 */
public class Span {

    private int start;

    private int end;

    public Span(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public void incrementEnd() {
        end++;
    }

    @Override
    public String toString() {
        return "[" + start + "," + end + ")";
    }
}
