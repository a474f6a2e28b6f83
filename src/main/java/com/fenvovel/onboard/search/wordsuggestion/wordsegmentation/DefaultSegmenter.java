package com.fenvovel.onboard.search.wordsuggestion.wordsegmentation;

import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Delimiter;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.SentenceComponent;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Word;
import com.fenvovel.onboard.search.wordsuggestion.util.CharUtil;
import com.fenvovel.onboard.search.wordsuggestion.util.PunctuationUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Turns user input into a Sentence of Word and Delimiter components, and rebuilds strings from
 * such sentences.
 */
public class DefaultSegmenter implements Segmenter {

    /**
     * @param sentence
     *            the sentence to join
     * @return the string according to the sentence object
     */
    public String join(Sentence sentence) {
        // Concatenates each component's raw text with no separator added, so delimiters come back
        // exactly as they were stored.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sentence.size(); i++) {
            sb.append(sentence.get(i).getText());
        }
        return sb.toString();
    }

    /**
     * Words give their normalized text, or their lowercased raw text when that contains a period.
     * Delimiters give " & " if they contain '&' and a single space otherwise. For example, the
     * delimiter "&" becomes " & " and ", " becomes " ".
     */
    public String join4Query(Sentence sentence) {
        StringBuilder sb = new StringBuilder();

        // Every component that is not a Word is cast to Delimiter, so any other SentenceComponent
        // type throws ClassCastException here.
        for (SentenceComponent component : sentence.getComponents()) {
            if (component instanceof Word) {
                Word word = (Word) component;
                String text = word.getNormalizedText();
                // A word with a period keeps its raw spelling, only lowercased, instead of the
                // normalized form.
                if (hasPeriod(word.getText())) {
                    sb.append(word.getText().toLowerCase());
                } else {
                    sb.append(text);
                }
            } else {
                // normalize the ampersand
                if (hasAmpersand((Delimiter) component)) {
                    sb.append(" & ");
                } else {
                    // any other delimiter becomes a single space
                    sb.append(' ');
                }
            }
        }

        return sb.toString();
    }

    /**
     * Indicate whether the delimiter has the ampersand character(&) or not.
     * 
     * 
     * @param delim
     *            The delimiter sentence component.
     * @return the boolean result.
     */
    private boolean hasAmpersand(Delimiter delim) {
        // StringUtils.contains returns false for null text, so a delimiter without text counts as
        // a plain space.
        if (StringUtils.contains(delim.getText(), '&'))
            return true;
        else
            return false;
    }

    /**
     * Indicate whether the text has the period character(.) or not.
     * 
     * 
     * @param text
     * @return the check result
     */
    private boolean hasPeriod(String text) {
        // Null and empty text both count as having no period.
        if (StringUtils.isEmpty(text))
            return false;
        return StringUtils.contains(text, '.');
    }

    /**
     * Engine's entry method.
     * 
     * 
     * @param text
     *            the user input string that we will do the segmentation
     * @return a tagged sentence.
     */
    public Sentence segment(String text) {
        // Null or empty input yields an empty Sentence, never null.
        if (isInvalidArguments(text)) {
            return new Sentence();
        }

        return doSegmentation(text);
    }

    /**
     * Do the segmentation method.
     * 
     * 
     * @param text
     *            the user input string that we will do the segmentation
     * @return a tagged sentence.
     */
    private Sentence doSegmentation(String text) {
        Sentence sentence = new Sentence();

        // Each string from CharUtil becomes exactly one component, in the order given.
        for (String component : CharUtil.getChatTaggedString(text).getComponents()) {
            if (isDelimiter(component)) {
                addComponent(sentence, component, false);
            } else {
                addComponent(sentence, component, true);
            }
        }
        return sentence;
    }

    /**
     * Judge whether the passed string is delimiter or word.
     * 
     * 
     * @param str
     * @return the flag
     */
    private boolean isDelimiter(String str) {
        // One space or delimiter character is enough to make the whole string a Delimiter, so "a
        // b" as a single string would be tagged as a delimiter.
        for (char ch : str.toCharArray()) {
            if (Character.isSpaceChar(ch) || (PunctuationUtil.isDelimiter(ch)))
                return true;
        }
        return false;
    }

    /**
     * Tag the component according to isWord flag.
     * 
     * 
     * @param sentence
     *            Container
     * @param component
     *            the word or delimiter
     * @param isWord
     *            the flag described the component represent word or delimiter
     */
    private void addComponent(Sentence sentence, String component, boolean isWord) {
        SentenceComponent tc = null;
        if (isWord) {
            tc = new Word(component);
        } else {
            tc = new Delimiter(component);
        }
        sentence.addComponent(tc);
    }

    /**
     * Determine whether the segment operator's value is legal.
     * 
     * 
     * @param text
     *            user input string
     * @return the check result
     */
    private boolean isInvalidArguments(String text) {
        if (StringUtils.isEmpty(text))
            return true;
        return false;
    }
}
