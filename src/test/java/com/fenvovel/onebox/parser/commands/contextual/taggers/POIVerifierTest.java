/*
 * Checks that POIVerifier's cache stays at 10 entries or fewer across 100 verifications that
 * differ only in latitude. A stub knowledge factory is swapped by reflection into
 * ContextualParserLoader's static queryKnowledgeFactory field. Its identifier answers every query
 * with one empty result. The test reads the verifier's private cache map by reflection, then puts
 * the saved factory back in finally.
 */
package com.fenvovel.onebox.parser.commands.contextual.taggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import com.fenvovel.onebox.parser.maxent.ContextualParserLoader;
import com.fenvovel.query.knowledge.AddressLookup;
import com.fenvovel.query.knowledge.AddressQueryIdentifer;
import com.fenvovel.query.knowledge.HumanTagger;
import com.fenvovel.query.knowledge.PlaceQueryIdentifier;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;
import com.fenvovel.query.knowledge.WholeQueryIdentifier;
import com.fenvovel.query.knowledge.address.ChineseStreetSZMIdentifier;
import com.fenvovel.query.knowledge.address.TnGeoAreaFetcher;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyResponse;
import com.fenvovel.query.knowledge.parser.WholeQueryResult;

import org.junit.Test;

/**
 * The POI verifier's cache of knowledge answers, keyed on query, country and the request's place.
 */
public class POIVerifierTest {

    @Test
    public void cacheStaysBoundedOverManyPlaces() throws Exception {
        final WholeQueryIdentifier identifier = request -> new WholeQueryIdentifyResponse(
                Collections.singletonList(new WholeQueryResult()));
        QueryKnowledgeFactory knowledge = new QueryKnowledgeFactory() {
            public PlaceQueryIdentifier getPlaceQueryIdentifier() { return null; }
            public AddressQueryIdentifer getAddresQueryIdentifer() { return null; }
            public WholeQueryIdentifier getWholeQueryIdentifer() { return identifier; }
            public AddressLookup getAddresLookup() { return null; }
            public HumanTagger getHumanTagger() { return null; }
            public TnGeoAreaFetcher getTnGeoAreaFetcher() { return null; }
            public ChineseStreetSZMIdentifier getChineseStreetSZMIdentifier() { return null; }
        };
        // The field is static, so get and set take null in place of an instance.
        Field factory = ContextualParserLoader.class.getDeclaredField("queryKnowledgeFactory");
        factory.setAccessible(true);
        Object saved = factory.get(null);
        factory.set(null, knowledge);
        try {
            POIVerifier verifier = new POIVerifier();
            // Latitudes run from 37.000 to 37.099 in steps of 0.001, giving 100 distinct places
            // for the same query and country.
            for (int i = 0; i < 100; i++) {
                assertEquals(1, verifier.verify("pizza", "USA", 37.0 + i * 0.001, -122.0, null, null).getResults().size());
            }
            Field cache = POIVerifier.class.getDeclaredField("cache");
            cache.setAccessible(true);
            int size = ((Map<?, ?>) cache.get(verifier)).size();
            assertTrue("cache holds " + size + " entries", size <= 10);
        } finally {
            // Restoring in finally keeps the stub out of later tests even when an assertion fails.
            factory.set(null, saved);
        }
    }
}
