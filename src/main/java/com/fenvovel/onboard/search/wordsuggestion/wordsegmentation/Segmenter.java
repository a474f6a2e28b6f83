package com.fenvovel.onboard.search.wordsuggestion.wordsegmentation;

import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;

/**
 * This is the definition of a segmenter.
 * 
 * 
 */
public interface Segmenter {

    /**
     * The entry to the segmenter.
     * 
     * 
     * @param text
     *            The string to be segmented.
     * @return The result sentence object.
     */
    public Sentence segment(String text);

    /**
     * Constructs the string according to the given sentence object.
     * 
     * 
     * @param sentence
     *            A sentence object.
     * @return The string according to the sentence object.
     */
    public String join(Sentence sentence);

    /**
     * Rebuilds the query string according to the given sentence object.
     * 
     * 
     * @param sentence
     *            A sentence object.
     * @return The string in accordance with particular format according to the given sentence object.
     */
    public String join4Query(Sentence sentence);
}
