/*
 * Drives every public job of the embedded service with JSON requests parsed by
 * EntityJsonConverter. All jobs run against one service instance, started lazily and shared with
 * the other test classes in the JVM. Tests run in name order, and that order matters. The action
 * test is the only action call that succeeds, so it finds exactly one row. The incremental test
 * stops the shared start, starts on a copied root, then restarts on IndexRoot, so the version and
 * word-suggestion tests, which sort after it, still have a running service. Successes go through
 * assertSuccess and refusals are checked by status code.
 */
package com.fenvovel.entity.bindings.android.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvovel.entity.bindings.android.EntityServiceConfig;
import com.fenvovel.entity.bindings.android.EntityServiceContext;
import com.fenvovel.entity.bindings.android.IncrementalConfig;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.json.EntityJsonConverter;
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
import com.fenvovel.entity.service.model.v4.EntityExitSearchRequest;
import com.fenvovel.entity.service.model.v4.EntityExitSearchResponse;
import com.fenvovel.entity.service.model.v4.EntityGroupSearchRequest;
import com.fenvovel.entity.service.model.v4.EntityGroupSearchResponse;
import com.fenvovel.entity.service.model.v4.EntityResponseBasic;
import com.fenvovel.entity.service.model.v4.EntityRgcRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchResponse;
import com.fenvovel.entity.service.model.v4.EntitySuggestionRequest;
import com.fenvovel.entity.service.model.v4.EntitySuggestionResponse;
import com.fenvovel.entity.service.model.v4.EntityVersionResponse;
import com.fenvovel.entity.service.model.v4.EntityWordSuggestionRequest;
import com.fenvovel.entity.service.model.v4.EntityWordSuggestionResponse;
import com.fenvovel.onboard.commons.datatypes.StringMatchType;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.IndexRoot;
import com.fenvovel.onboard.search.knowledge.geodict.DictEntry;
import com.fenvovel.onboard.search.knowledge.geodict.DictQuery;
import com.fenvovel.onboard.search.knowledge.geodict.GeoNameDictionary;
import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.user.insight.data.db.dal.DaoFactory;
import com.fenvovel.search.user.insight.data.db.model.EntityRecord;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Each job of the embedded service, started as a host app starts it, on the index root that
 * IndexRoot builds with the project's own builders: two Starbucks (P-1001 on Castro St, P-1002 on
 * El Camino Real) and a Blue Bottle Coffee (P-1003), all Coffee Shop (101) under Food (100),
 * Starbucks being brand 7, in Mountain View, CA. Requests are written as the JSON a host sends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmbeddedEntityServiceTest {
    /**
     * Class-wide temporary folder. Only the incremental test uses it, for its copy of the index
     * root, and JUnit deletes it after the class.
     */
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    /**
     * A bare JSON fragment, not a whole object, spliced into request bodies. It is the same point
     * startOn sets as the init location.
     */
    private static final String HERE = "\"location\":{\"latitude\":37.3861,\"longitude\":-122.0839}";
    /**
     * A box from (37.38,-122.09) to (37.40,-122.07), also a bare fragment. The group test expects
     * all three places inside it.
     */
    private static final String BOX = "\"bbox\":{\"bottom_left\":{\"latitude\":37.38,\"longitude\":-122.09},"
            + "\"top_right\":{\"latitude\":37.40,\"longitude\":-122.07}}";
    /**
     * One context passed to every call in this class; no test changes it.
     */
    private static final EntityServiceContext CONTEXT = new EntityServiceContext();

    /**
     * Null until service() first runs. The finally block of the incremental test replaces it with
     * a new start.
     */
    private static EmbeddedEntityService service;

    /**
     * The one start of the service that the job tests of a JVM share (ServiceFactory keeps its state
     * in statics, and a second start on another root would not take).
     */
    public static synchronized EmbeddedEntityService service() throws Exception {
        // Being synchronized together with this null check means service() starts the service at
        // most once, even when several test classes call it.
        if (service == null) {
            File root = IndexRoot.get();
            // The start's search.resource property is read on the loader's first use, which in a
            // host comes with this start; tests before this one may have used the loader already.
            SearchResourceLoader.setSearchResourcePath(root.getAbsolutePath());
            // A null incremental config means the shared start uses the root exactly as IndexRoot
            // built it.
            service = startOn(root, null);
        }
        return service;
    }

    @BeforeClass
    public static void start() throws Exception {
        service();
    }

    /**
     * Builds the config a host would pass: the index at root, the action-log database in a sibling
     * directory named "action", and personalization on. The constructor returns before the
     * asynchronous init ends. The loop then polls ServiceFactory every 100 ms for at most 600
     * rounds, which is 60 seconds, and returns the service whether or not init completed.
     */
    private static EmbeddedEntityService startOn(File root, IncrementalConfig incrementalConfig) throws Exception {
        EntityServiceConfig config = new EntityServiceConfig();
        config.setEmbeddedIndexPath(root.getAbsolutePath());
        config.setEmbeddedActionLogDBPath(new File(root.getParentFile(), "action").getAbsolutePath());
        config.setInitLocation(new GeoPoint(37.3861, -122.0839));
        config.setEnableEmbeddedPersonalization(true);
        // As hosts do: the init tasks run on their own thread; the jobs are asked once they ran.
        config.setAsyncInitialization(true);
        config.setIncrementalConfig(incrementalConfig);
        EmbeddedEntityService started = new EmbeddedEntityService(config);
        for (int i = 0; i < 600 && !ServiceFactory.isInitializeComplete(); i++) {
            Thread.sleep(100);
        }
        return started;
    }

    /**
     * Parses JSON into the given request type, so the keys are the wire names, such as entity_ids,
     * not the Java setter names.
     */
    private static <T> T request(String json, Class<T> type) {
        return EntityJsonConverter.fromJson(json, type);
    }

    private static void assertSuccess(EntityResponseBasic response) {
        // The response serialized to JSON is the failure message, so a wrong status shows the
        // whole response.
        assertEquals(EntityJsonConverter.toJson(response), "11000", response.getStatus().getCode());
    }

    /**
     * Keeps the result order. Tests that don't check ranking wrap this list in a TreeSet to sort
     * and de-duplicate it.
     */
    private static List<String> ids(List<Entity> results) {
        List<String> ids = new ArrayList<>();
        for (Entity entity : results) {
            ids.add(entity.getId());
        }
        return ids;
    }

    /**
     * Runs a search with the shared context and stops the test on a non-success status before any
     * id is compared.
     */
    private static EntitySearchResponse search(String json) {
        EntitySearchResponse response = service.search(request(json, EntitySearchRequest.class), CONTEXT);
        assertSuccess(response);
        return response;
    }

    @Test
    public void actionStoresARowInTheActionLog() throws Exception {
        EntityActionReportingRequest request = request("{\"entity_id\":\"P-1003\",\"event_name\":\"navigate\","
                + "\"event_time\":\"2026-01-01 10:00:00\",\"user_id\":\"u1\"}", EntityActionReportingRequest.class);
        assertSuccess(service.action(request, CONTEXT));
        // The row is found by user "u1" and the text "blue". Its name comes from the index,
        // because the request carried only the id. The mistakes test sorts later and calls action
        // without entity_id, so it adds no row.
        List<EntityRecord> rows = DaoFactory.getInstance().getActionDao().getSearchesForUser("u1", "blue");
        assertEquals(1, rows.size());
        assertEquals("P-1003", rows.get(0).getEntityId());
        assertEquals("Blue Bottle Coffee", rows.get(0).getEntityName());
    }

    @Test
    public void categoriesAnswerTheTreeOfTheKnowledgeIndex() {
        EntityCategoryResponse response = service.categories(
                request("{\"locale\":\"en-US\"}", EntityCategoryRequest.class), CONTEXT);
        assertSuccess(response);
        // Only the first root and its first child are checked: Food (100) above Coffee Shop (101).
        assertEquals("Food", response.getCategories().get(0).getName());
        assertEquals("Coffee Shop", response.getCategories().get(0).getChildCategories().get(0).getName());
    }

    @Test
    public void countryPrefixLookupMarksItsHitsAsPrefixMatches() {
        // The country names of the admin index ("us"): "u" begins one but is none of them.
        List<DictEntry> hits = GeoNameDictionary.getInstance().lookup(new DictQuery.QueryBuilder("u")
                .addQueryType(Tag.COUNTRY).setPrefixQuery(true).build());
        // Guards the loop below, which would pass without checking anything if there were no hits.
        assertFalse(hits.isEmpty());
        for (DictEntry hit : hits) {
            assertEquals(hit.getOriginalWord(), StringMatchType.PREFIX, hit.getMatchType());
        }
    }

    @Test
    public void detailAnswersAPlaceById() {
        EntityDetailResponse response = service.detail(
                request("{\"entity_ids\":[\"P-1003\"]}", EntityDetailRequest.class), CONTEXT);
        assertSuccess(response);
        assertEquals("Blue Bottle Coffee", response.getResults().get(0).getPlace().getName());
    }

    @Test
    public void discoverBrandFindsTheBrandsOfACategoryNearby() {
        EntityDiscoverBrandResponse response = service.discoverBrand(
                request("{" + HERE + ",\"categories\":[\"101\"]}", EntityDiscoverBrandRequest.class), CONTEXT);
        assertSuccess(response);
        // With category 101 near HERE, the first brand returned must be the brand of P-1001 and
        // P-1002.
        assertEquals("Starbucks", response.getBrands().get(0).getBrand().getBrandName());
    }

    @Test
    public void discoverCategoryFindsTheSubcategoriesWithPlacesNearby() {
        EntityDiscoverCategoryResponse response = service.discoverCategory(
                request("{" + HERE + ",\"categories\":[\"100\"]}", EntityDiscoverCategoryRequest.class), CONTEXT);
        assertSuccess(response);
        // Asking for the parent 100 returns its child 101 as the first category.
        assertEquals("101", response.getCategories().get(0).getCategory().getId());
    }

    @Test
    public void exitSearchCountsThePlacesOfACategoryAtAnExit() {
        // The exit is next to the Castro St Starbucks (P-1001); the other places are farther.
        EntityExitSearchResponse response = service.exitSearch(request("{" + HERE + ",\"categories\":[\"101\"],"
                + "\"exits\":[{\"exit_id\":\"e1\",\"exit_location\":{\"latitude\":37.3890,\"longitude\":-122.0820}}]}",
                EntityExitSearchRequest.class), CONTEXT);
        assertSuccess(response);
        // This is the count for the first category of the first exit. A value of 1 means the other
        // two category-101 places were not counted at exit e1.
        assertEquals(1, response.getExits().get(0).getExitCategories().get(0).getEntityCount());
    }

    @Test
    public void groupSearchGroupsThePlacesOfACategoryInABox() {
        EntityGroupSearchResponse response = service.groupSearch(request("{" + HERE + "," + BOX
                + ",\"category_ids\":[\"101\"]}", EntityGroupSearchRequest.class), CONTEXT);
        assertSuccess(response);
        TreeSet<String> grouped = new TreeSet<>();
        // Ids may be spread over several groups and category groups. Every id goes into one sorted
        // set, so the check ignores grouping and order.
        response.getResults().forEach(g -> g.getCategoryGroups().forEach(c -> grouped.addAll(c.getEntityIds())));
        assertEquals("[P-1001, P-1002, P-1003]", grouped.toString());
    }

    @Test
    public void mistakesAnswerInvalidRequest() {
        // Each request leaves out something its working counterpart in this class sends. Search
        // and suggestions lack a location, word suggestion has an empty query, detail has no ids
        // and rgc no location. Discover has no categories, categories has no locale, exit search
        // has no exits and action has no entity_id. Each must end with status 12400 instead of
        // throwing.
        String invalid = "12400";
        assertEquals(invalid, service.search(request("{\"query\":\"starbucks\"}", EntitySearchRequest.class), CONTEXT)
                .getStatus().getCode());
        assertEquals(invalid, service.suggestions(request("{\"query\":\"star\"}", EntitySuggestionRequest.class),
                CONTEXT).getStatus().getCode());
        assertEquals(invalid, service.wordSuggestion(request("{\"query\":\"\"," + HERE + "}",
                EntityWordSuggestionRequest.class), CONTEXT).getStatus().getCode());
        assertEquals(invalid, service.detail(request("{}", EntityDetailRequest.class), CONTEXT).getStatus().getCode());
        assertEquals(invalid, service.rgc(new EntityRgcRequest(), CONTEXT).getStatus().getCode());
        assertEquals(invalid, service.discoverCategory(request("{" + HERE + "}", EntityDiscoverCategoryRequest.class),
                CONTEXT).getStatus().getCode());
        assertEquals(invalid, service.categories(new EntityCategoryRequest(), CONTEXT).getStatus().getCode());
        assertEquals(invalid, service.exitSearch(request("{" + HERE + ",\"categories\":[\"101\"]}",
                EntityExitSearchRequest.class), CONTEXT).getStatus().getCode());
        assertEquals(invalid, service.action(request("{\"event_name\":\"navigate\"}",
                EntityActionReportingRequest.class), CONTEXT).getStatus().getCode());
    }

    @Test
    public void searchAlongARouteFindsThePlacesBesideIt() {
        EntitySearchResponse response = search("{\"query\":\"starbucks\"," + HERE + ",\"routes\":["
                + "{\"latitude\":37.3840,\"longitude\":-122.0860},{\"latitude\":37.3925,\"longitude\":-122.0790}]}");
        // The route runs from (37.3840,-122.0860) to (37.3925,-122.0790). The ids are sorted, so
        // ranking along the route is not tested.
        assertEquals(Arrays.asList("P-1001", "P-1002"), new ArrayList<>(new TreeSet<>(ids(response.getResults()))));
    }

    @Test
    public void searchByBrandFindsItsPlaces() {
        // There is no query at all: brand_ids alone drives the search, and brand 7 yields P-1001
        // and P-1002.
        EntitySearchResponse response = search("{" + HERE + ",\"brand_ids\":[\"7\"]}");
        assertEquals(Arrays.asList("P-1001", "P-1002"), new ArrayList<>(new TreeSet<>(ids(response.getResults()))));
    }

    @Test
    public void searchByCategoryFindsItsPlacesNearestFirst() {
        EntitySearchResponse response = search("{" + HERE + ",\"categories\":[\"101\"]}");
        // Order is asserted unsorted here: P-1002 is nearest HERE, then P-1001, then P-1003.
        assertEquals(Arrays.asList("P-1002", "P-1001", "P-1003"), ids(response.getResults()));
    }

    @Test
    public void searchOfAMisspelledCategoryFollowedByNearbyFindsItsPlaces() {
        // "cofee shop" is one edit from Coffee Shop (101); "nearby" is left out of the retry.
        EntitySearchResponse response = search("{\"query\":\"cofee shop nearby\"," + HERE + "}");
        // Sorted, so only the set of ids counts: all three category-101 places come back.
        assertEquals(Arrays.asList("P-1001", "P-1002", "P-1003"), new ArrayList<>(new TreeSet<>(ids(response.getResults()))));
    }

    @Test
    public void searchInABoxFindsAPlaceByName() {
        EntitySearchResponse response = search("{\"query\":\"blue bottle\"," + HERE + "," + BOX + "}");
        // BOX holds all three places, so only the name narrows the result to P-1003.
        assertEquals(Arrays.asList("P-1003"), ids(response.getResults()));
    }

    @Test
    public void searchInAPolygonKeepsThePlacesInside() {
        // Around Castro St only: El Camino Real's Starbucks (P-1002) lies outside.
        EntitySearchResponse response = search("{\"query\":\"starbucks\"," + HERE + ",\"polygon\":{\"points\":["
                + "{\"latitude\":37.388,\"longitude\":-122.084},{\"latitude\":37.394,\"longitude\":-122.084},"
                + "{\"latitude\":37.394,\"longitude\":-122.078},{\"latitude\":37.388,\"longitude\":-122.078}]}}");
        // The polygon is a rectangle from latitude 37.388 to 37.394 and from longitude -122.084 to
        // -122.078.
        assertEquals(Arrays.asList("P-1001"), ids(response.getResults()));
    }

    @Test
    public void searchNearTheLocationFindsAPlaceByNameNearestFirst() {
        EntitySearchResponse response = search("{\"query\":\"starbucks\"," + HERE + "}");
        // The same nearest-first order as the category search, limited to the two places whose
        // name matches.
        assertEquals(Arrays.asList("P-1002", "P-1001"), ids(response.getResults()));
        // a page past the last result is empty
        assertTrue(ids(search("{\"query\":\"starbucks\"," + HERE + ",\"offset\":5}").getResults()).isEmpty());
        // a name spelled as it sounds finds the same places (through the phonetic name field)
        assertEquals(Arrays.asList("P-1002", "P-1001"), ids(search("{\"query\":\"starbux\"," + HERE + "}").getResults()));
        // a misspelt word of a name finds its place (the fuzzy name match)
        assertTrue(ids(search("{\"query\":\"cofee\"," + HERE + "}").getResults()).contains("P-1003"));
        // a word the parser cannot URL-decode, such as "100%", is kept as it is
        assertEquals(Arrays.asList("P-1002", "P-1001"), ids(search("{\"query\":\"starbucks 100%\"," + HERE + "}").getResults()));
    }

    @Test
    public void searchOfATextWithNoLocationFindsAPlaceByName() {
        // Searched around the host's init location; the parser model (IndexRoot) tags a name that
        // no knowledge holds.
        EntitySearchResponse response = search("{\"query\":\"blue bottle\",\"intent\":\"text\"}");
        // No location or box is sent, so the search relies on the init location set in startOn.
        assertEquals(Arrays.asList("P-1003"), ids(response.getResults()));
    }

    @Test
    public void suggestionsCompleteAPlaceName() {
        EntitySuggestionResponse response = service.suggestions(
                request("{\"query\":\"blue bot\"," + HERE + "}", EntitySuggestionRequest.class), CONTEXT);
        assertSuccess(response);
        // Only the first suggestion is checked: the prefix "blue bot" must rank P-1003 ahead of
        // anything else.
        assertEquals("P-1003", response.getResults().get(0).getId());
    }

    @Test
    public void theHostsIncrementalContextsReachTheIndexTree() throws Exception {
        IncrementalConfig incremental = new IncrementalConfig();
        // The host's POI context names one space, P001, at the relative path poi/p001. The test
        // checks that this path is resolved against the root the service starts on.
        incremental.setPoiContext("{\"space\":[{\"space_name\":\"P001\",\"path\":\"poi/p001\",\"version\":\"1\"}]}");
        File root = TMP.newFolder("incremental");
        // Working on a copy gives the second start its own root and leaves the shared IndexRoot as
        // built.
        FileUtils.copyDirectory(IndexRoot.get(), root);
        // Clears the static state left by the shared start, so the start on the copy takes effect.
        ServiceFactory.cleanup();
        try {
            // The returned service is not kept. The test reads only ServiceFactory's init object,
            // whose maps key spaces by name and hold absolute paths under the copy.
            startOn(root, incremental);
            assertEquals(new File(root, "poi/p001").getAbsolutePath(),
                    ServiceFactory.getServiceInitObject().getPoiMap().get("P001"));
            // the address spaces are the root's admin/ and street/us/, as index_tree.json names them
            assertEquals(new File(root, "admin").getAbsolutePath(),
                    ServiceFactory.getServiceInitObject().getAddressMap().get("ADMIN"));
            assertEquals(new File(root, "street/us").getAbsolutePath(),
                    ServiceFactory.getServiceInitObject().getAddressMap().get("STREET.US_US"));
        } finally {
            // Back to the one shared start, for the tests and test classes that follow.
            ServiceFactory.cleanup();
            // Clears any incremental config held by ServiceFactory, so the restart below carries
            // none.
            ServiceFactory.setIncrementalConfig(null);
            // Stores the new start, so the tests that sort after this one and any later class
            // calling service() get a running service again.
            service = startOn(IndexRoot.get(), null);
        }
    }

    @Test
    public void versionReportsTheIndexAndEngineVersions() {
        EntityVersionResponse response = service.version();
        assertSuccess(response);
        // Data versions form a map keyed by EntityVersionResponse.Data. REGION and QUARTER are
        // compared with what the built index reports.
        assertEquals("NA", response.getDataVersions().get(EntityVersionResponse.Data.REGION));
        assertEquals("26Q1", response.getDataVersions().get(EntityVersionResponse.Data.QUARTER));
        assertEquals("1.0-SNAPSHOT", response.getEngineVersion());
    }

    @Test
    public void wordSuggestionCompletesAWordOfAPlaceStreetOrCityName() {
        // The place, street and city dictionaries of geodic/ (the city's name is a preferred one).
        String[][] cases = {{"starb", "starbucks"}, {"cas", "castro"}, {"mount", "mountain"}};
        for (String[] c : cases) {
            EntityWordSuggestionResponse response = service.wordSuggestion(
                    request("{\"query\":\"" + c[0] + "\"," + HERE + "}", EntityWordSuggestionRequest.class), CONTEXT);
            assertSuccess(response);
            // The check uses anyMatch, ignoring case, so the word only has to be offered, not
            // ranked first. The whole response JSON is the failure message.
            assertTrue(EntityJsonConverter.toJson(response), response.getResults().stream()
                    .anyMatch(w -> c[1].equalsIgnoreCase(w.getWord())));
        }
    }
}
