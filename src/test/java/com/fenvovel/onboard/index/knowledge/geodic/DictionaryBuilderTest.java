package com.fenvovel.onboard.index.knowledge.geodic;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.IndexRoot;
import com.fenvovel.onboard.search.searchers.WordSuggestionSearcher;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTerm;
import com.fenvovel.onboard.search.wordsuggestion.schema.WSSchema;
import com.fenvovel.onboard.search.wordsuggestion.term.WSTermConverter;
import com.fenvovel.onboard.search.wordsuggestion.term.WSTermGenerator;
import com.fenvovel.onboard.search.wordsuggestion.term.WSTermPatternMap;

/**
 * The dictionary job: DictionaryBuilder's main (IndexRoot.buildWordSuggestion) collects the names
 * of the built POI and address indexes and writes the dictionaries in the fields and terms that
 * the word-suggestion searcher reads: a prefix near the places finds the chain's name in its
 * language, with its stored spelling, and a street of the address index.
 */
public class DictionaryBuilderTest {

    @Test
    public void theDictionariesAnswerAPrefixNearThePlacesAndStreets() throws Exception {
        WordSuggestionSearcher places = new WordSuggestionSearcher(new File(IndexRoot.get(), "geodic/poi/poi"));
        places.initialize();
        assertEquals("[eng]", places.getLangSet().toString());
        List<WSTerm> terms = terms(places, Tag.BRAND, "starb");
        assertEquals("[starbucks]", names(terms));
        assertEquals("Starbucks", places.getStoredName(
                new WSTermConverter("starb", Tag.BRAND, new GeoPoint(37.3861, -122.0839)).convert(terms.get(0))));
        // Villa St is a street of the address index only; no place is on it.
        WordSuggestionSearcher streets = new WordSuggestionSearcher(new File(IndexRoot.get(), "geodic/street/street"));
        streets.initialize();
        assertEquals("[villa st]", names(terms(streets, Tag.STREET, "vill")));
    }

    /** The terms of the tag's English field for the prefix in the cell 9q9h (37.39,-122.08). */
    private static List<WSTerm> terms(WordSuggestionSearcher searcher, Tag tag, String prefix) {
        return searcher.getTermList(WSSchema.getSchema("eng", tag), prefix, "9q9h",
                new WSTermGenerator(WSTermPatternMap.instance().getTermPattern(tag)));
    }

    private static String names(List<WSTerm> terms) {
        List<String> names = new ArrayList<>();
        for (WSTerm term : terms) {
            names.add(term.getName());
        }
        return names.toString();
    }
}
