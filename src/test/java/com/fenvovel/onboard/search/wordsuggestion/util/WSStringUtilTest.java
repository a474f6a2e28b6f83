/*
 * Checks the static helpers of WSStringUtil. match classifies how a typed query relates to a
 * suggested name. getMatchedWord picks the word to offer and reports the match type. The index
 * helpers find spaces and words.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSMatchType;
import com.fenvovel.onboard.search.wordsuggestion.util.WSStringUtil.WSMatchResult;

import org.junit.Test;

/**
 * How a typed query meets a suggested name: the kind of match, and the word that is offered
 * (the rest of the word being typed, or the next word after a finished one).
 */
public class WSStringUtilTest {

    @Test
    public void matchTypes() {
        // "main s" has started the second word, so it is PREFIX; with only a trailing space after
        // "main" it becomes WORD_PREFIX.
        assertEquals(WSMatchType.PREFIX, WSStringUtil.match("main s", "main street"));
        assertEquals(WSMatchType.WORD_PREFIX, WSStringUtil.match("main ", "main street"));
        assertEquals(WSMatchType.EXACT, WSStringUtil.match("main street", "main street"));
        // A query longer than the name that contains it is CONTAIN, the reverse of a prefix.
        assertEquals(WSMatchType.CONTAIN, WSStringUtil.match("main street", "main"));
        assertEquals(WSMatchType.MISMATCH, WSStringUtil.match("mian", "main street"));
        assertEquals(WSMatchType.MISMATCH, WSStringUtil.match("x", "main"));
        // A blank query gives EMPTY_INPUT, but a blank name gives MISMATCH.
        assertEquals(WSMatchType.EMPTY_INPUT, WSStringUtil.match("  ", "main street"));
        assertEquals(WSMatchType.MISMATCH, WSStringUtil.match("main", " "));
    }

    @Test
    public void offeredWord() {
        // The partly typed "st" is completed to the name's word "street", and the typed part is
        // returned as the word prefix.
        WSMatchResult prefix = WSStringUtil.getMatchedWord("main st", "main street ave");
        assertEquals("street", prefix.getWord());
        assertEquals("st", prefix.getWordPrefix());
        assertEquals(WSMatchType.PREFIX, prefix.getType());

        // After a finished word and a space, the following word of the name is offered as
        // NEXT_WORD; after "main street " that is "ave".
        WSMatchResult next = WSStringUtil.getMatchedWord("main ", "main street ave");
        assertEquals("street", next.getWord());
        assertEquals(WSMatchType.NEXT_WORD, next.getType());
        assertEquals("ave", WSStringUtil.getMatchedWord("main street ", "main street ave").getWord());

        // An empty query offers the name's first word, while a query equal to the whole name
        // offers its last word.
        assertEquals("main", WSStringUtil.getMatchedWord("", "main street").getWord());
        assertEquals("street", WSStringUtil.getMatchedWord("main street", "main street").getWord());
        WSMatchResult none = WSStringUtil.getMatchedWord("elm", "main street");
        assertEquals("", none.getWord());
        assertEquals(WSMatchType.MISMATCH, none.getType());
        // With the query ending in a space there is no word being typed, so the current word is
        // null.
        assertNull(WSStringUtil.getCurrentWord("main ", "main street"));
    }

    @Test
    public void spaces() {
        // In "ab cd ef" the space at index 2 itself is not returned; the next one, at 5, is, and
        // "ab cd" has none after index 3, giving -1.
        assertEquals(5, WSStringUtil.getNextSpaceIndex("ab cd ef", 2));
        assertEquals(-1, WSStringUtil.getNextSpaceIndex("ab cd", 3));
        assertEquals(2, WSStringUtil.getPreSpace("ab cd", 4));
        // With no space before the index the result is 0, not -1.
        assertEquals(0, WSStringUtil.getPreSpace("abcd", 3));
        assertEquals("ab", WSStringUtil.getFirstWord("ab cd"));
        assertEquals("cd", WSStringUtil.getLastWord("ab cd"));
    }
}
