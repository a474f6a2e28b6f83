/*
 * Runs address work through the one shared embedded service and through address helpers called
 * directly. The first two tests use the service. One reverse-geocodes a point on Castro St. The
 * other searches a formatted address and sends the found id back to detail, so search must return
 * an id that detail accepts. The remaining tests call helpers without going through the service:
 * splitting a door and its indicator out of Turkish text, a Lucene tokenizer built from a string
 * map, and a standardizer fetched twice with different cleanup flags.
 */
package com.fenvovel.entity.bindings.android.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.factory.Standardizer;
import com.fenvovel.address.common.standardization.factory.StandardizerManager;
import com.fenvovel.address.common.tokenizer.BodyOnlyFactory;
import com.fenvovel.entity.bindings.android.EntityServiceContext;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.v4.Entity;
import com.fenvovel.entity.service.model.v4.EntityAddress;
import com.fenvovel.entity.service.model.v4.EntityDetailRequest;
import com.fenvovel.entity.service.model.v4.EntityDetailResponse;
import com.fenvovel.entity.service.model.v4.EntityRgcRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchResponse;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberIdentifier;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTag;
import com.fenvovel.search.commons.parser.TokenType;

/**
 * The address jobs of the embedded service on the index root the project's builders write
 * (IndexRoot): reverse geocoding of a point on a built street, search of an address and the detail
 * of its id.
 */
public class AddressJobsTest {
    /**
     * Set from EmbeddedEntityServiceTest.service(), so this class reuses the same index root and
     * ServiceFactory state and never starts its own.
     */
    private static EmbeddedEntityService service;

    @BeforeClass
    public static void start() throws Exception {
        // the one start of the service that the job tests of this JVM share
        service = EmbeddedEntityServiceTest.service();
    }

    @Test
    public void rgcNamesTheStreetAndCityOfAPointOnABuiltStreet() {
        EntityRgcRequest request = new EntityRgcRequest();
        // on Castro St, between its door range ends 100 (37.3870,-122.0820) and 198 (37.3930,-122.0790)
        request.setLocation(new GeoPoint(37.3900, -122.0805));
        EntityDetailResponse response = service.rgc(request, new EntityServiceContext());
        assertEquals("11000", response.getStatus().getCode());
        // Only the first result is checked. Its street must be the one whose door range brackets
        // the point: latitude 37.3900 lies between 37.3870 and 37.3930, and longitude -122.0805
        // lies between -122.0820 and -122.0790.
        EntityAddress address = response.getResults().get(0).getAddress();
        assertEquals("Castro St", address.getStreet().getFormattedName());
        assertEquals("Mountain View", address.getCity());
        assertEquals("CA", address.getState());
    }

    @Test
    public void searchOfAnAddressFindsItsDoorOnTheBuiltStreetAndItsIdAnswersDetail() {
        EntitySearchRequest request = new EntitySearchRequest();
        request.setQuery("100 Castro St, Mountain View, CA");
        request.setLocation(new GeoPoint(37.3861, -122.0839));
        EntitySearchResponse response = service.search(request, new EntityServiceContext());
        assertEquals("11000", response.getStatus().getCode());
        Entity found = response.getResults().get(0);
        // door 100 starts the even door range 100-198 of Castro St (37.3870,-122.0820)
        assertEquals("100 Castro St, Mountain View, CA 94041", found.getAddress().getFormattedAddress());
        // The 1e-4 tolerance accepts a latitude within 0.0001 of 37.387, so the returned
        // coordinate must sit at the start of the 100-198 range.
        assertEquals(37.387, found.getAddress().getGeoCoordinates().getLatitude(), 1e-4);

        EntityDetailRequest detail = new EntityDetailRequest();
        // The id from search is sent back unchanged, and detail must format the same address, so
        // search and detail agree on what the id stands for.
        detail.setEntityIds(Arrays.asList(found.getId()));
        EntityDetailResponse detailed = service.detail(detail, new EntityServiceContext());
        assertEquals("11000", detailed.getStatus().getCode());
        assertEquals("100 Castro St, Mountain View, CA 94041",
                detailed.getResults().get(0).getAddress().getFormattedAddress());
    }

    @Test
    public void theDoorOfAnAddressWithADottedCapitalIIsSplitFromItsIndicator() {
        // "İ" lowercases to two chars: the split must keep the offsets of the text as typed
        List<KnowledgeTag> tags = DoorNumberIdentifier.getNormalizeDoorWithIndicator("İSTİKLAL CADDESİ NO 5", ACCountry.TURKEY);
        // Three tags come back: the street body with its trailing space and its dotted capitals as
        // typed, then "NO", then "5". The text holds three dotted capitals, so a lowercased copy
        // is three chars longer than the typed text.
        assertEquals(3, tags.size());
        assertEquals("İSTİKLAL CADDESİ ", tags.get(0).getToken());
        assertEquals(TokenType.DOOR_INDICATOR, tags.get(1).getTokenType());
        assertEquals("NO", tags.get(1).getToken());
        assertEquals(TokenType.DOOR, tags.get(2).getTokenType());
        assertEquals("5", tags.get(2).getToken());
    }

    @Test
    public void aBodyOnlyTokenizerBuiltFromItsArgsGivesTheStreetBody() throws Exception {
        Map<String, String> args = new HashMap<String, String>();
        args.put("luceneMatchVersion", "LUCENE_45");
        args.put("attr", "street");
        args.put("country", "USA");
        args.put("language", "en");
        Tokenizer tokenizer = new BodyOnlyFactory(args).create(new StringReader("Castro Street"));
        // Lucene tokenizers must be reset before the first incrementToken. Only the first token is
        // checked, the lowercased body "castro".
        tokenizer.reset();
        assertTrue(tokenizer.incrementToken());
        assertEquals("castro", tokenizer.getAttribute(CharTermAttribute.class).toString());
    }

    @Test
    public void aStandardizerAskedWithCleanupKeepsItWhenAnotherCallerAsksWithout() {
        Standardizer cleaning = StandardizerManager.getInstance().getStandardizer(ACCountry.US, ACLanguage.ENGLISH, true);
        // another caller asks for the same country's standardizer without cleanup
        StandardizerManager.getInstance().getStandardizer(ACCountry.US, ACLanguage.ENGLISH);
        // The result is read from `cleaning` after the request without cleanup. The test fails if
        // that second request changes how the standardizer already handed out behaves.
        assertEquals("santa clara", cleaning.standardizeAdmin("Santa Clara (County)").getBody());
    }
}
