package com.fenvovel.onboard.search.wordsuggestion.wordsegmentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.SentenceComponent;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Word;

import org.junit.Test;

/**
 * Word suggestion cuts the typed text into words and delimiters: delimiter characters (space, - _ /
 * \ ,) split words, other punctuation sticks to the word it touches, and a lone one between spaces
 * is a delimiter.
 */
public class DefaultSegmenterTest {

    private final DefaultSegmenter segmenter = new DefaultSegmenter();

    /** words in [brackets], delimiters as they are */
    private static String describe(Sentence sentence) {
        List<String> res = new ArrayList<String>();
        for (SentenceComponent c : sentence.getComponents()) {
            res.add(c instanceof Word ? "[" + c.getText() + "]" : c.getText());
        }
        return String.join("|", res);
    }

    @Test
    public void wordsAndDelimiters() {
        Sentence s = segmenter.segment("St. Mary's Cafe, 5th-Ave");
        assertEquals("[St.]| |[Mary's]| |[Cafe]|, |[5th]|-|[Ave]", describe(s));
        assertEquals("St. Mary's Cafe, 5th-Ave", segmenter.join(s));
        assertEquals("[A]| & |[W]", describe(segmenter.segment("A & W")));
        assertEquals("[(cafe)]| |[b]", describe(segmenter.segment("(cafe) b")));
        assertEquals(" . ", describe(segmenter.segment(" . ")));
        assertTrue(segmenter.segment("").getComponents().isEmpty());
    }

    @Test
    public void joinForQuery() {
        assertEquals("a & w", segmenter.join4Query(segmenter.segment("a  &  w")));
        assertEquals("a&w", segmenter.join4Query(segmenter.segment("a&w")));
        assertEquals("st. marys cafe 5th ave", segmenter.join4Query(segmenter.segment("st. mary's cafe, 5th-ave")));
    }
}
