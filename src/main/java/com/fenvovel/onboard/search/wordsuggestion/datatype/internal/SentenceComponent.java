package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

import com.fenvovel.onboard.commons.tag.Tag;

/**
 * A component of a {@link com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence}
 */
public interface SentenceComponent {

    /**
     * Get Text of the component
     */
    String getText();

    /**
     * Get normalized text of the text of this component
     */
    String getNormalizedText();

    /**
     * Get the Tag of text of this component
     */
    Tag getTag();
}
