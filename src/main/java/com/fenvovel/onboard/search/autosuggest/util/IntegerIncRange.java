package com.fenvovel.onboard.search.autosuggest.util;

public class IntegerIncRange
{
    /**
     * NA has lower above upper, so inRange is false for every int, even MIN_VALUE and MAX_VALUE.
     */
    public static final IntegerIncRange NA = new IntegerIncRange(Integer.MAX_VALUE, Integer.MIN_VALUE);

    private int lowerIncBound;
    private int upperIncBound;
    
    public int getLowerIncBound()
    {
        return lowerIncBound;
    }

    public int getUpperIncBound()
    {
        return upperIncBound;
    }

    public IntegerIncRange(int lower, int upper)
    {
        lowerIncBound = lower;
        upperIncBound = upper;
    }

    @Override
    public String toString()
    {
        return "[" + lowerIncBound + ',' + upperIncBound + ']';
    }

    /**
     * Check whether given index is covered by the range
     * 
     * @param cursor
     * @return whether covered by range or not
     */
    public boolean inRange(int cursor)
    {
        // Both bounds are inclusive: [2,5] covers 2, 3, 4 and 5.
        return lowerIncBound <= cursor && cursor <= upperIncBound;
    }
}
