/*
 * Starts the server with the current JVM's java binary and class path, reads the port it logs, and
 * gives every call a fresh client pointed at that port. The client signs requests with the key and
 * secret the server was started with. Each test covers one group of jobs and checks the status
 * code that every successful call is expected to report, along with the first results for places
 * in the index root. One server process serves all tests and is destroyed after the class.
 */
package com.fenvovel.entity.bindings.android.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvovel.entity.bindings.android.EntityServiceConfig;
import com.fenvovel.entity.bindings.android.EntityServiceContext;
import com.fenvovel.entity.cloud.server.CloudEntityServer;
import com.fenvovel.entity.service.model.common.BoundingBox;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.common.Polygon;
import com.fenvovel.entity.service.model.v4.Entity;
import com.fenvovel.entity.service.model.v4.EntityActionReportingRequest;
import com.fenvovel.entity.service.model.v4.EntityCategoryRequest;
import com.fenvovel.entity.service.model.v4.EntityCategoryResponse;
import com.fenvovel.entity.service.model.v4.EntityDetailRequest;
import com.fenvovel.entity.service.model.v4.EntityDetailResponse;
import com.fenvovel.entity.service.model.v4.EntityDiscoverBrandRequest;
import com.fenvovel.entity.service.model.v4.EntityDiscoverBrandResponse;
import com.fenvovel.entity.service.model.v4.EntityDiscoverCategoryRequest;
import com.fenvovel.entity.service.model.v4.EntityDiscoverCategoryResponse;
import com.fenvovel.entity.service.model.v4.EntityDtsRequest;
import com.fenvovel.entity.service.model.v4.EntityExit;
import com.fenvovel.entity.service.model.v4.EntityExitSearchRequest;
import com.fenvovel.entity.service.model.v4.EntityExitSearchResponse;
import com.fenvovel.entity.service.model.v4.EntityGroupSearchRequest;
import com.fenvovel.entity.service.model.v4.EntityGroupSearchResponse;
import com.fenvovel.entity.service.model.v4.EntityRgcRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchResponse;
import com.fenvovel.entity.service.model.v4.EntitySuggestionRequest;
import com.fenvovel.entity.service.model.v4.EntitySuggestionResponse;
import com.fenvovel.entity.service.model.v4.EntityVersionResponse;
import com.fenvovel.entity.service.model.v4.EntityWordSuggestionRequest;
import com.fenvovel.entity.service.model.v4.EntityWordSuggestionResponse;
import com.fenvovel.entity.service.model.v4.Intent;
import com.fenvovel.onboard.index.IndexRoot;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cloud twin's jobs through the stand-in end point (stubs: CloudEntityServer), started with its
 * main in its own JVM on the job tests' index root as a user starts it: each job answers as the
 * embedded service answers it on that root.
 */
public class CloudEntityServiceTest {
    /**
     * This point lies inside box() and inside the square polygon used in the search test, so
     * location-based jobs find the same places.
     */
    private static final GeoPoint HERE = new GeoPoint(37.3861, -122.0839);
    /**
     * One context object is shared by every call.
     */
    private static final EntityServiceContext CONTEXT = new EntityServiceContext();

    private static Process server;
    private static String endPoint;

    @BeforeClass
    public static void start() throws Exception {
        // The server's output and errors are merged into this file, which is polled for the port
        // line.
        File log = File.createTempFile("cloud-server", ".log");
        log.deleteOnExit();
        // The arguments are the index root, port 0, the API key and the secret; the port actually
        // used is read back from the log.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), CloudEntityServer.class.getName(), IndexRoot.get().getPath(), "0",
                "key1", "secret1").redirectErrorStream(true).redirectOutput(log).start();
        // The matcher starts on empty text, and each poll resets it to the whole log read so far.
        Matcher port = Pattern.compile("listening on port (\\d+)").matcher("");
        // The loop polls every 100 ms for at most 3000 rounds, about five minutes. It stops early
        // once the port line appears or the process exits.
        for (int i = 0; i < 3000 && server.isAlive() && !port.find(); i++) {
            Thread.sleep(100);
            port.reset(FileUtils.readFileToString(log, StandardCharsets.UTF_8));
        }
        // The failure message is the whole log, so a server that died while starting shows why.
        assertTrue(FileUtils.readFileToString(log, StandardCharsets.UTF_8), server.isAlive());
        endPoint = "http://localhost:" + port.group(1);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The check is needed because start may have failed before the process existed.
        if (server != null) {
            server.destroy();
            // Waiting makes sure the process has exited before the test run continues.
            server.waitFor();
        }
    }

    /**
     * Each call builds a new client. The secret is a parameter so that the refusal test can sign
     * with a wrong one.
     */
    private static CloudEntityService service(String secret) {
        EntityServiceConfig config = new EntityServiceConfig();
        config.setCloudEndPoint(endPoint);
        config.setApiKey("key1");
        config.setApiSecret(secret);
        return new CloudEntityService(config);
    }

    private static CloudEntityService service() {
        return service("secret1");
    }

    /**
     * The box spans latitudes 37.30 to 37.50 and longitudes -122.20 to -122.00, which contains
     * HERE.
     */
    private static BoundingBox box() {
        BoundingBox box = new BoundingBox();
        box.setBottomLeft(new GeoPoint(37.30, -122.20));
        box.setTopRight(new GeoPoint(37.50, -122.00));
        return box;
    }

    private static EntitySearchRequest search(String query) {
        EntitySearchRequest request = new EntitySearchRequest();
        request.setQuery(query);
        request.setLocation(HERE);
        return request;
    }

    /**
     * The status message goes into the assert message, so a failing job reports why. The method
     * throws if the result list is empty.
     */
    private static String firstId(String what, EntitySearchResponse response) {
        assertEquals(what + ": " + response.getStatus().getMessage(), "11000", response.getStatus().getCode());
        return response.getResults().get(0).getId();
    }

    @Test
    public void searchFindsPlacesByNameInABoxAPolygonAlongARouteAndByCategoryAndPages() {
        EntitySearchRequest text = search("starbucks");
        text.setBbox(box());
        // With a limit of 1 the first page holds a single place, so the next page has to come from
        // the pagination context.
        text.setLimit(1);
        // sent encoded: a space in the query string is no valid URL
        text.setUserId("user 1");
        EntitySearchResponse first = service().search(text, CONTEXT);
        assertEquals("P-1002", firstId("box", first));
        // The next-page request carries only the context, with no query or location, and must
        // still return the second place.
        EntitySearchRequest next = new EntitySearchRequest();
        next.setContext(first.getPaginationContext().getNextPageContext());
        assertEquals("P-1001", firstId("next page", service().search(next, CONTEXT)));

        // a text with no location is searched around the end point's init location
        EntitySearchRequest noLocation = search("starbucks");
        noLocation.setLocation(null);
        noLocation.setIntent(Intent.text);
        assertEquals("P-1002", firstId("no location", service().search(noLocation, CONTEXT)));

        EntitySearchRequest polygon = search("blue bottle");
        // The polygon is a square from 37.38 to 37.40 and -122.09 to -122.07 around HERE.
        polygon.setPolygon(new Polygon());
        polygon.getPolygon().setPoints(Arrays.asList(new GeoPoint(37.38, -122.09), new GeoPoint(37.40, -122.09),
                new GeoPoint(37.40, -122.07), new GeoPoint(37.38, -122.07)));
        assertEquals("P-1003", firstId("polygon", service().search(polygon, CONTEXT)));

        EntitySearchRequest route = search("blue bottle");
        // The route runs north along longitude -122.083, passing just east of HERE.
        route.setRoutes(Arrays.asList(new GeoPoint(37.38, -122.083), new GeoPoint(37.40, -122.083)));
        assertEquals("P-1003", firstId("route", service().search(route, CONTEXT)));

        // This request has no query text, only category 101 inside the box.
        EntitySearchRequest category = search(null);
        category.setBbox(box());
        category.setCategories(Collections.singletonList("101"));
        EntitySearchResponse coffee = service().search(category, CONTEXT);
        // Called only for its status check; the returned id is not needed.
        firstId("category", coffee);
        // A TreeSet sorts the ids, so the assert does not depend on the order of the results.
        Set<String> ids = new TreeSet<String>();
        for (Entity place : coffee.getResults()) {
            ids.add(place.getId());
        }
        assertEquals("[P-1001, P-1002, P-1003]", ids.toString());
    }

    @Test
    public void suggestionsAndWordSuggestionsCompleteAPrefix() {
        EntitySuggestionRequest suggestion = new EntitySuggestionRequest();
        // An unfinished last word must still be completed to the place's name.
        suggestion.setQuery("blue bot");
        suggestion.setLocation(HERE);
        EntitySuggestionResponse suggestions = service().suggestions(suggestion, CONTEXT);
        assertEquals(suggestions.getStatus().getMessage(), "11000", suggestions.getStatus().getCode());
        assertEquals("P-1003", suggestions.getResults().get(0).getId());

        EntityWordSuggestionRequest word = new EntityWordSuggestionRequest();
        // Word suggestion returns whole words, not places: "blu" completes to "blue".
        word.setQuery("blu");
        word.setLocation(HERE);
        EntityWordSuggestionResponse words = service().wordSuggestion(word, CONTEXT);
        assertEquals(words.getStatus().getMessage(), "11000", words.getStatus().getCode());
        assertEquals("blue", words.getResults().get(0).getWord());
    }

    @Test
    public void detailAndRgcDescribeAPlaceAndALocation() {
        EntityDetailRequest detail = new EntityDetailRequest();
        detail.setEntityIds(Collections.singletonList("P-1003"));
        EntityDetailResponse place = service().detail(detail, CONTEXT);
        assertEquals("11000", place.getStatus().getCode());
        // Only the first address of the first detail result is checked.
        assertEquals("Blue Bottle Coffee, 150 Castro St, Mountain View, CA 94041",
                place.getResults().get(0).getPlace().getAddress().get(0).getFormattedAddress());

        EntityRgcRequest rgc = new EntityRgcRequest();
        rgc.setLocation(HERE);
        // Reverse geocoding answers with a detail response whose first result carries the address
        // at HERE.
        EntityDetailResponse address = service().rgc(rgc, CONTEXT);
        assertEquals(address.getStatus().getMessage(), "11000", address.getStatus().getCode());
        assertEquals("Mountain View", address.getResults().get(0).getAddress().getCity());
    }

    @Test
    public void categoriesAndDiscoveryNearALocation() {
        EntityCategoryRequest categories = new EntityCategoryRequest();
        categories.setLocale("en-US");
        EntityCategoryResponse tree = service().categories(categories, CONTEXT);
        assertEquals(tree.getStatus().getMessage(), "11000", tree.getStatus().getCode());
        // The first top-level category and its first child are checked by name for the requested
        // locale.
        assertEquals("Food", tree.getCategories().get(0).getName());
        assertEquals("Coffee Shop", tree.getCategories().get(0).getChildCategories().get(0).getName());

        EntityDiscoverCategoryRequest discoverCategory = new EntityDiscoverCategoryRequest();
        discoverCategory.setLocation(HERE);
        // Discovery under parent category 100 is expected to list its child category 101 first.
        discoverCategory.setCategories(Collections.singletonList("100"));
        EntityDiscoverCategoryResponse nearCategory = service().discoverCategory(discoverCategory, CONTEXT);
        assertEquals(nearCategory.getStatus().getMessage(), "11000", nearCategory.getStatus().getCode());
        assertEquals("101", nearCategory.getCategories().get(0).getCategory().getId());

        EntityDiscoverBrandRequest discoverBrand = new EntityDiscoverBrandRequest();
        discoverBrand.setLocation(HERE);
        discoverBrand.setCategories(Collections.singletonList("101"));
        EntityDiscoverBrandResponse nearBrand = service().discoverBrand(discoverBrand, CONTEXT);
        assertEquals(nearBrand.getStatus().getMessage(), "11000", nearBrand.getStatus().getCode());
        assertEquals("Starbucks", nearBrand.getBrands().get(0).getBrand().getBrandName());
    }

    @Test
    public void groupAndExitSearchCountPlacesByCategory() {
        EntityGroupSearchRequest group = new EntityGroupSearchRequest();
        group.setLocation(HERE);
        group.setBbox(box());
        group.setCategoryIds(Collections.singletonList("101"));
        EntityGroupSearchResponse groups = service().groupSearch(group, CONTEXT);
        assertEquals(groups.getStatus().getMessage(), "11000", groups.getStatus().getCode());
        // All three places in the box are expected to be grouped under category 101.
        assertEquals(3, groups.getResults().size());

        EntityExitSearchRequest exit = new EntityExitSearchRequest();
        exit.setLocation(HERE);
        exit.setCategories(Collections.singletonList("101"));
        // The exit lies a little north-east of HERE, and exactly one category 101 place is
        // expected near it.
        EntityExit ahead = new EntityExit();
        ahead.setExitId("E1");
        ahead.setExitLocation(new GeoPoint(37.3875, -122.0835));
        exit.setExits(Collections.singletonList(ahead));
        EntityExitSearchResponse exits = service().exitSearch(exit, CONTEXT);
        assertEquals(exits.getStatus().getMessage(), "11000", exits.getStatus().getCode());
        assertEquals("E1", exits.getExits().get(0).getExitId());
        assertEquals(1, exits.getExits().get(0).getExitCategories().get(0).getEntityCount());
    }

    @Test
    public void versionReportsTheIndexMetaInfo() {
        EntityVersionResponse response = service().version();
        assertEquals("11000", response.getStatus().getCode());
        // Both values come from the index root's meta info.
        assertEquals("NA", response.getDataVersions().get(EntityVersionResponse.Data.REGION));
        assertEquals("26Q1", response.getDataVersions().get(EntityVersionResponse.Data.QUARTER));
    }

    @Test
    public void aWrongSignatureIsAnErrorAndActionAndDrivingSearchAreNotSupported() {
        // Signing with a wrong secret turns the call into error code 12500, whose message carries
        // the HTTP 401 status.
        EntityVersionResponse refused = service("secret2").version();
        assertEquals("12500", refused.getStatus().getCode());
        assertTrue(refused.getStatus().getMessage(), refused.getStatus().getMessage().contains("401"));

        // Empty requests are enough here, because these two jobs answer 12405 whatever the request
        // holds.
        assertEquals("12405", service().action(new EntityActionReportingRequest(), CONTEXT).getStatus().getCode());
        assertEquals("12405", service().drivingSearch(new EntityDtsRequest(), CONTEXT).getStatus().getCode());
    }
}
