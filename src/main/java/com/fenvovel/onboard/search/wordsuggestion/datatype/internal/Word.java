/*
 * Holds one word of a sentence as its raw text, a normalized form and a tag, and serves as a
 * sortable SentenceComponent. The constructors that take only text (with or without a tag) derive
 * the normalized form through Util.normalizeWord, and so does setText, which keeps the two in
 * step. The constructors that take both strings store them as given. Ordering uses the normalized
 * form alone, while equals and hashCode use all three fields, so two words can compare as 0 yet be
 * unequal.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.util.Locale;

public class Word implements SentenceComponent, Comparable<Word> {

    private String text;
    private String normalizedText;
    private Tag tag;

    /**
     * Shared instance with empty text, empty normalized text and an UNKNOWN tag, used as a
     * placeholder, for example by WordMatchResult.
     */
    public static final Word EMPTY_WORD = new Word();

    public Word() {
        this("", "", Tag.UNKNOWN);
    }

    /**
     * Copies the three references, so the copy equals the source under equals and hashCode.
     */
    public Word(Word word) {
        this.text = word.text;
        this.normalizedText = word.normalizedText;
        this.tag = word.tag;
    }

    public Word(String text, String normalizedText, Tag tag) {
        this.text = text;
        this.normalizedText = normalizedText;
        this.tag = tag;
    }

    public Word(String text, String normalizedText) {
        this(text, normalizedText, Tag.UNKNOWN);
    }

    public Word(final String text, final Tag tag) {
        final String normalizedText = Util.normalizeWord(text);
        this.text = text;
        this.normalizedText = normalizedText;
        this.tag = tag;
    }

    public Word(final String text) {
        final String normalizedText = Util.normalizeWord(text);
        this.text = text;
        this.normalizedText = normalizedText;
        this.tag = Tag.UNKNOWN;
    }

    /**
     * Looks at the raw text only, so a word with empty normalized text but non-empty text is not
     * empty.
     */
    public boolean isEmpty() {
        return text.isEmpty();
    }

    @Override
    public String getText() {
        return text;
    }

    /**
     * Recomputes the normalized text so compareTo and equals see the new value; the tag is left as
     * it was.
     */
    public void setText(String text) {
        this.text = text;
        this.normalizedText = Util.normalizeWord(text);
    }

    @Override
    public String getNormalizedText() {
        return normalizedText;
    }

    @Override
    public int compareTo(Word other) {
        // Orders by normalized text in String's natural order and ignores text and tag, so two
        // words with the same normalized text but different raw text or tag compare as 0.
        return this.normalizedText.compareTo(other.normalizedText);
    }

    @Override
    public Tag getTag() {
        return tag;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        // Produces "(normalized)[text]{tag}", with the tag's encoded form lowercased under
        // Locale.ROOT so the output does not depend on the default locale.
        final StringBuilder builder = new StringBuilder();
        builder.append("(" + normalizedText + ")");
        builder.append("[" + text + "]");
        builder.append("{" + tag.encode().toLowerCase(Locale.ROOT) + "}");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same three fields that equals compares, each null-safely, so equal words hash
        // alike.
        result = prime * result + ((normalizedText == null) ? 0 : normalizedText.hashCode());
        result = prime * result + ((tag == null) ? 0 : tag.hashCode());
        result = prime * result + ((text == null) ? 0 : text.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        Word other = (Word) obj;
        if (normalizedText == null)
        {
            if (other.normalizedText != null)
            {
                return false;
            }
        }
        else if (!normalizedText.equals(other.normalizedText))
        {
            return false;
        }
        // Tags are compared by reference, not with equals.
        if (tag != other.tag)
        {
            return false;
        }
        if (text == null)
        {
            if (other.text != null)
            {
                return false;
            }
        }
        else if (!text.equals(other.text))
        {
            return false;
        }
        return true;
    }

}
