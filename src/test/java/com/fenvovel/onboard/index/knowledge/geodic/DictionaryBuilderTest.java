package com.fenvovel.onboard.index.knowledge.geodic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.IndexRoot;
import com.fenvovel.onboard.search.searchers.DicSearcher;
import com.fenvovel.onboard.search.searchers.StreetDicSearcher;
import com.fenvovel.onboard.search.searchers.WordSuggestionSearcher;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTerm;
import com.fenvovel.onboard.search.wordsuggestion.schema.WSSchema;
import com.fenvovel.onboard.search.wordsuggestion.term.WSTermConverter;
import com.fenvovel.onboard.search.wordsuggestion.term.WSTermGenerator;
import com.fenvovel.onboard.search.wordsuggestion.term.WSTermPatternMap;

/**
 * The dictionary job: DictionaryBuilder's main (IndexRoot.buildWordSuggestion) collects the names
 * of the built POI and address indexes and writes the dictionaries under geodic/ in the fields and
 * terms that the word-suggestion searcher reads: a prefix near the places finds the chain's name in
 * its language, with its stored spelling, a street of the address index, and its city (a preferred
 * name, kept in admin/preferred).
 */
public class DictionaryBuilderTest {

    @Test
    public void theDictionariesAnswerAPrefixNearThePlacesStreetsAndCity() throws Exception {
        WordSuggestionSearcher searcher = new WordSuggestionSearcher(new File(IndexRoot.get(), "geodic"));
        searcher.initialize();
        assertTrue(searcher.getLangSet().toString(), searcher.getLangSet().contains("eng"));
        List<WSTerm> terms = terms(searcher, Tag.BRAND, "starb");
        assertEquals("[starbucks]", names(terms));
        assertEquals("Starbucks", searcher.getStoredName(
                new WSTermConverter("starb", Tag.BRAND, new GeoPoint(37.3861, -122.0839)).convert(terms.get(0))));
        // Villa St is a street of the address index only; no place is on it.
        assertEquals("[villa st]", names(terms(searcher, Tag.STREET, "vill")));
        assertEquals("[mountain view]", names(terms(searcher, Tag.CITY, "mount")));
        // The street dictionary searcher that the service's warm-up opens reads the same root; the
        // street dictionary's preferred part holds no name here.
        StreetDicSearcher streets = new StreetDicSearcher(IndexRoot.get().getPath());
        streets.initialize();
        assertTrue(streets.isPrefix(DicSearcher.QueryScope.LOCAL, "cas", "eng", "9q9h").isSuccesful());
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
