/*
 * Holds separator text as a sentence component; the copy constructor takes the other delimiter's
 * text, and equality and hashing depend only on that text, which may be null.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

import com.fenvovel.onboard.commons.tag.Tag;

/**
 * The spaces and punctuation between two words of a sentence. It keeps its text as typed and is
 * always tagged DELIMITER.
 */
public class Delimiter implements SentenceComponent {

    private final String text;

    public Delimiter(String text) {
        this.text = text;
    }

    public Delimiter(Delimiter delimiter) {
        this.text = delimiter.text;
    }

    @Override
    public String getText() {
        return text;
    }

    /**
     * No normalization is applied, so the normalized form is the typed text itself.
     */
    @Override
    public String getNormalizedText() {
        return text;
    }

    @Override
    public Tag getTag() {
        return Tag.DELIMITER;
    }

    /**
     * The brackets keep whitespace visible, so a single space prints as "[ ]".
     */
    @Override
    public String toString() {
        return "[" + text + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Delimiter)) {
            return false;
        }
        Delimiter other = (Delimiter) obj;
        // Two null texts count as equal, as do matching strings.
        return text == null ? other.text == null : text.equals(other.text);
    }

    @Override
    public int hashCode() {
        // Null text hashes to 0, consistent with equals.
        return text == null ? 0 : text.hashCode();
    }
}
