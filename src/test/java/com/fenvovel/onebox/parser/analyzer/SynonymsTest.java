package com.fenvovel.onebox.parser.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The synonym table read from knowledge/<path>/<type> on the class path.
 */
public class SynonymsTest {

    @Test
    public void blankLineIsSkipped() {
        // knowledge/analyzer/synonyms has a comment, a blank line between two entries
        Synonyms synonyms = new Synonyms("analyzer", "synonyms");
        assertEquals("street", synonyms.getOfficial("St"));
        assertEquals("avenue", synonyms.getOfficial("ave"));
        assertNull(synonyms.getOfficial("road"));
    }
}
