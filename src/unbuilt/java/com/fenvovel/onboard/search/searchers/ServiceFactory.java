/*
 * Builds the search services once per process and hands them out through static getters.
 * initialize resolves the root directory, loads the model version and config, fills in the address
 * map if it is absent, then runs phase 1 on the caller's thread: the phase 1 searchers plus the
 * place, word suggestion, geocoding and reverse-geocoding services. Phases 2 and 3 build the
 * parser-based and suggestion services, load the region analyzers and run warm-up calls, through
 * AsyncInit either on a new thread or inline. Every service lives in a static field shared by all
 * callers. setMetaSearchCommander and setUserProfileService must be called before initialize for
 * their values to reach the services built from them.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.entity.service.model.json.EntityJsonConverter;
import com.fenvovel.onboard.commons.analyzers.region.AFAdminAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.AFPoiAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.AFStreetAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.ANZAdminAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.ANZPoiAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.ANZStreetAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.CNAdminAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.CNPoiAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.CNStreetAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.EUAdminAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.EUPoiAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.EUStreetAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.ILAdminAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.ILPoiAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.ILStreetAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.KRAdminAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.KRPoiAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.KRStreetAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.MEAAdminAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.MEAPoiAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.MEAStreetAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.NAAdminAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.NAPoiAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.NAStreetAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.SAAdminAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.SAPoiAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.SAStreetAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.TRAdminAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.TRPoiAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.TRStreetAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.TWAdminAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.TWPoiAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.TWStreetAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.searchprocess.trace.TimeTrace;
import com.fenvovel.onboard.commons.utils.MichelinAttributeConverter;
import com.fenvovel.onboard.commons.utils.SpaceIdUtils;
import com.fenvovel.onboard.commons.utils.WCityAttributeConverter;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.onebox.unifiedautosuggest.Config;
import com.fenvovel.onboard.onebox.unifiedautosuggest.UnifiedAutoSuggestionService;
import com.fenvovel.onboard.search.address.AddressInfoService;
import com.fenvovel.onboard.search.address.GeoCodingService;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.autosuggest.MultiboxSuggestionService;
import com.fenvovel.onboard.search.autosuggest.SuggestionService;
import com.fenvovel.onboard.search.autosuggest.TwoboxSuggestionService;
import com.fenvovel.onboard.search.metainfo.EngineMetaInfoService;
import com.fenvovel.onboard.search.metainfo.EngineVersionUtils;
import com.fenvovel.onboard.search.metainfo.IndexMetaInfoService;
import com.fenvovel.onboard.search.onebox.OneboxService;
import com.fenvovel.onboard.search.places.PlaceAlongRouteSearchService;
import com.fenvovel.onboard.search.places.PlaceBoundingBoxSearchService;
import com.fenvovel.onboard.search.places.PlaceDiscoverService;
import com.fenvovel.onboard.search.places.PlaceInfoService;
import com.fenvovel.onboard.search.places.PlaceSearchService;
import com.fenvovel.onboard.search.places.commands.MetaSearchCommander;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryRewriter;
import com.fenvovel.onboard.search.rgc.RGCService;
import com.fenvovel.onboard.search.twobox.TwoboxService;
import com.fenvovel.onboard.search.wordsuggestion.WordSuggestionService;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onebox.parser.ParserService;
import com.fenvovel.onebox.parser.utils.HumanTagger;
import com.fenvovel.query.knowledge.OnboardQueryKnowledgeFactory;
import com.fenvovel.query.knowledge.address.DisplayFormatter;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.state.StateTypeIdentifier;
import com.fenvovel.search.commons.language.LanguageConverter;
import com.fenvovel.search.knowledge.state.StateKnowledgeRepositoryFactory;
import com.fenvovel.search.personalization.PersonalizationService;
import com.fenvovel.search.user.insight.UserInsightService;
import com.fenvovel.search.user.insight.service.UserProfileRetriverService;
import com.fenvovel.unifiedsearch.core.SchemaManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;

/**
 * All state is static, so the class is used through its static methods and never needs an
 * instance; the unchecked warning suppression covers the whole class.
 */
@SuppressWarnings("unchecked")
public class ServiceFactory {

    /**
     * Each service field is set once by one of the init phases and read through its getter; the
     * fields set in phase 2 stay null until AsyncInit has finished, which in asynchronous mode can
     * be after initialize has returned.
     */
    private static OneboxService oneboxService;
    private static TwoboxService twoboxService;
    private static PlaceSearchService placeSearchService;
    private static PlaceDiscoverService placeDiscoverService;
    private static PlaceInfoService placeInfoService;
    private static PlaceAlongRouteSearchService placeAlongRouteSearchService;
    private static PlaceBoundingBoxSearchService placeBoundingBoxSearchService;
    private static AddressInfoService addressInfoService;
    private static GeoCodingService geocodingService;
    private static SuggestionService suggestionService;
    private static MultiboxSuggestionService multiboxSuggestionService;
    private static TwoboxSuggestionService twoboxSuggestionService;
    private static RGCService rgcService;
    private static ParserService parserService;
    private static IndexMetaInfoService indexMetaInfoService;
    private static EngineMetaInfoService engineMetaInfoService;
    private static UserInsightService userInsightService;
    private static PersonalizationService personalizationService;
    /**
     * Supplied from outside and passed into the place search, bounding box and along-route
     * constructors, so a value set after those services are built does not reach them.
     */
    private static MetaSearchCommander metaSearchCommander;
    /**
     * Read once in phase 2 to choose between a real personalization service and the dummy one.
     */
    private static UserProfileRetriverService userProfileService;
    private static WordSuggestionService wordSuggestionService; 
    private static UnifiedAutoSuggestionService unifiedSuggestionService;
    /**
     * Guards initialize against running twice; it is set only at the end of a run that did not
     * throw, and only cleanup clears it.
     */
    private static boolean initialized = false;

    /**
     * Synchronized with an early return, so repeated or concurrent calls do the setup once until
     * cleanup is called. An exception from phase 1, or from phases 2 and 3 when they run inline,
     * propagates and leaves initialized false, so a later call starts again from the top.
     */
    public static synchronized void initialize(ServiceFactoryInitializationObject initObj) throws Exception {

        if (initialized)
            return;
        // The root directory comes from initObj or, when that is empty, from the STATIC entry of
        // the poi map; the resolved value is written back to initObj so the later phases, which
        // also receive initObj, read the same path.
        String rootdir = initObj.getRootDir();
        
        Map<String, String> poiMap = initObj.getPoiMap();
        // Fails only when both sources are missing, that is an empty or null root dir together
        // with a null poi map.
        if (StringUtils.isEmpty(rootdir) && poiMap == null) {
            throw new Exception("RootDir or poiMap needed for initialization are missing!");
        } else if (rootdir == null || StringUtils.isEmpty(rootdir)) {
            rootdir = initObj.getPoiMap().get("STATIC");
            initObj.setRootDir(rootdir);
        }
        // Model version and config are loaded before any phase, since phase 3 asks
        // ModelVersionController whether the model is contextual.
        ModelVersionController.getInstance().initModelVersion(rootdir);
        Config.getInstance().initConfig(rootdir);

        // An address map given in initObj wins; otherwise it is read from the address folder under
        // the root dir, e.g. a root dir of /data gives /data/address, and stored back on initObj.
        Map<String, String> addressMap = initObj.getAddressMap();
        if (addressMap == null || MapUtils.isEmpty(addressMap)) {
            // Each STimer.push opens a named timing span that the matching pop closes, so push and
            // pop must stay paired on every path.
            STimer.push("SpaceIdUtils.getAddressMap");
            addressMap = SpaceIdUtils.getAddressMap(rootdir + '/' + "address");
            initObj.setAddressMap(addressMap);
            STimer.pop();
        }

        // Phases 1 to 3 read the index version and region from this service.
        if (!rootdir.isEmpty()) {
            indexMetaInfoService = new IndexMetaInfoService(rootdir);
        }

        // initPhrase1
        SearcherFactory.initializeSearcherPhrase1(initObj);
        initServicesPhrase1();

        // init phrase 2
        AsyncInit initializer = new AsyncInit(initObj);

        // In asynchronous mode initialize returns once the thread has started and still marks the
        // factory initialized, so phase 2 and 3 services may be null for a while; failures in that
        // thread are only printed by AsyncInit.run.
        if (initObj.isAsyncInitialization()) {
            Thread task = new Thread((initializer));
            // The thread priority comes from initObj.
            task.setPriority(initObj.getAnsycInitThreadPriority());
            task.start();
        } else {
            initializer.doIntialize();
        }
        // Reached only when phase 1, and in synchronous mode also phases 2 and 3, finished without
        // throwing.
        initialized = true;
    }

    /**
     * Compares the index version read from disk with the engine version before building any
     * service, then builds the services that need only the version data and metaSearchCommander.
     * It reads indexMetaInfoService, so initialize must have created it first.
     */
    private static void initServicesPhrase1() throws Exception {
        STimer.push("initServicesPhrase1");
        engineMetaInfoService = new EngineMetaInfoService();
        // A version mismatch aborts initialize before any phase 1 service is created.
        if (!EngineVersionUtils.equals(indexMetaInfoService.getVersion(), engineMetaInfoService.getVersion()))
            throw new Exception("Index Version is not compitable with Engine Version");

        placeSearchService = new PlaceSearchService(metaSearchCommander);
        placeDiscoverService = new PlaceDiscoverService();
        wordSuggestionService = new WordSuggestionService();
        placeBoundingBoxSearchService = new PlaceBoundingBoxSearchService(metaSearchCommander);
        placeInfoService = new PlaceInfoService();
        rgcService = new RGCService();
        geocodingService = new GeoCodingService();
        // The spans are nested: the DisplayFormatter span is popped first, then the outer phase
        // span.
        STimer.push("DisplayFormatter");
        DisplayFormatter.init();
        STimer.pop();
        STimer.pop();
    }

    /**
     * Builds the services that depend on the parser, on the phase 1 place search service and on
     * the searchers from SearcherFactory's phase 2, then loads the analyzers of the current region
     * so the first query does not pay for them.
     */
    private static void initServicesPhrase2(ServiceFactoryInitializationObject initObj) throws Exception {
        STimer.push("initServicesPhrase2");
        parserService = new ParserService();
        userInsightService = new UserInsightService();
        // Without a user profile retriever a notice is printed and the dummy personalization
        // service is used instead.
        if(userProfileService == null) {
                System.out.println("UserProfileRetriverService is not provided, personaliation feature will not work.");
                personalizationService = PersonalizationService.getDummyPersonalizationService();
        } else {
            personalizationService = new PersonalizationService(userProfileService);
        }
        // Onebox and twobox share one parser instance and the place search service built in phase
        // 1.
        oneboxService = new OneboxService(parserService, placeSearchService);
        twoboxService = new TwoboxService(parserService, placeSearchService);
        placeAlongRouteSearchService = new PlaceAlongRouteSearchService(metaSearchCommander);
        addressInfoService = new AddressInfoService();
        // All three suggestion services get the same four searchers from SearcherFactory, which
        // doIntialize builds just before this phase runs.
        suggestionService = new SuggestionService(SearcherFactory.getPoiSearcher(),
                SearcherFactory.getCategorySearcher(),
                SearcherFactory.getAdminSearcher(),
                SearcherFactory.getChainSearcher());

        multiboxSuggestionService = new MultiboxSuggestionService(SearcherFactory.getPoiSearcher(),
                SearcherFactory.getCategorySearcher(),
                SearcherFactory.getAdminSearcher(),
                SearcherFactory.getChainSearcher());
		
		twoboxSuggestionService = new TwoboxSuggestionService(SearcherFactory.getPoiSearcher(),
				SearcherFactory.getCategorySearcher(),
				SearcherFactory.getAdminSearcher(),
				SearcherFactory.getChainSearcher());
				
        unifiedSuggestionService = new UnifiedAutoSuggestionService();

        // Lower-cased name of the index region, e.g. a region named NA gives na; only the fallback
        // branch below uses it, to build a schema name.
        String adminSchemaType = StringUtils.lowerCase(indexMetaInfoService.getRegion().name());

        /**
         * Analyzer initialization for the current region.
         */

        STimer.push("Analyzer");

        // Calling getInstance on the admin, street and POI analyzers of the current region makes
        // each singleton build now; only one region's set is loaded, chosen by the first matching
        // branch.
        if (Region.NA == Region.getCurrentRegion()) {
            NAAdminAnalyzer.getInstance();
            NAStreetAnalyzer.getInstance();
            NAPoiAnalyzer.getInstance();
        } else if (Region.EU == Region.getCurrentRegion()) {
            EUAdminAnalyzer.getInstance();
            EUStreetAnalyzer.getInstance();
            EUPoiAnalyzer.getInstance();
        } else if (Region.ANZ == Region.getCurrentRegion()) {
            ANZAdminAnalyzer.getInstance();
            ANZStreetAnalyzer.getInstance();
            ANZPoiAnalyzer.getInstance();
        } else if (Region.SA == Region.getCurrentRegion()) {
            SAAdminAnalyzer.getInstance();
            SAStreetAnalyzer.getInstance();
            SAPoiAnalyzer.getInstance();
        } else if (Region.TR == Region.getCurrentRegion()) {
            TRAdminAnalyzer.getInstance();
            TRStreetAnalyzer.getInstance();
            TRPoiAnalyzer.getInstance();
        } else if (Region.AF == Region.getCurrentRegion()) {
            AFAdminAnalyzer.getInstance();
            AFStreetAnalyzer.getInstance();
            AFPoiAnalyzer.getInstance();
        } else if (Region.IL == Region.getCurrentRegion()) {
            ILAdminAnalyzer.getInstance();
            ILStreetAnalyzer.getInstance();
            ILPoiAnalyzer.getInstance();
        } else if (Region.MEA == Region.getCurrentRegion()) {
            MEAAdminAnalyzer.getInstance();
            MEAStreetAnalyzer.getInstance();
            MEAPoiAnalyzer.getInstance();
        } else if (Region.CN == Region.getCurrentRegion()) {
            CNAdminAnalyzer.getInstance();
            CNStreetAnalyzer.getInstance();
            CNPoiAnalyzer.getInstance();
        } else if (Region.KR == Region.getCurrentRegion()) {
            KRAdminAnalyzer.getInstance();
            KRStreetAnalyzer.getInstance();
            KRPoiAnalyzer.getInstance();
        } else if (Region.TW == Region.getCurrentRegion()) {
            TWAdminAnalyzer.getInstance();
            TWStreetAnalyzer.getInstance();
            TWPoiAnalyzer.getInstance();

            // force the language converter to initialize
            LanguageConverter.convertToSimplifiedChinese("臺北");
        } else {
            // TODO: how to support multiple languages
            SchemaManager.getInstance().getIndexSchema("address.admin." + adminSchemaType);
        }
        STimer.pop();
        STimer.pop();
    }

    /**
     * Runs one throwaway single-letter word suggestion query around the initial location so the
     * word suggestion searcher is warmed. It is skipped when the location is null or invalid, and
     * a SearchFlowException is swallowed because the result is not used.
     */
    private static void warmUpWordSuggestion(GeoCode initialLocation) {
        if (null != initialLocation && !initialLocation.isInvalid()) {
            GeoPoint middlePoint = new GeoPoint(initialLocation.getLatitude(), initialLocation.getLongitude());
            WordSuggestionRequest wordRequest = new WordSuggestionRequest();
            wordRequest.setAnchorPoint(middlePoint);
            wordRequest.setQuery("s");
            RequestWrapper<WordSuggestionRequest> request = new RequestWrapper<WordSuggestionRequest>();
            request.setRequest(wordRequest);
            try {
                ServiceFactory.getWordSuggestionService().search(request);
            } catch (SearchFlowException e) {
            }
        }
    }

    /**
     * Makes sample calls into each subsystem so their lazy loading happens during start-up; every
     * returned value is discarded. It runs after phase 2 because it queries the searchers and uses
     * userInsightService, both of which are built there.
     */
    private static void initServicesPhrase3(ServiceFactoryInitializationObject initObj) throws Exception {
        STimer.push("initServicesPhrase3");

        // warm up searcher
        STimer.push("warmUpWordSuggestion");
        warmUpWordSuggestion(initObj.getInitLoc());
        STimer.pop();

        String adminSchemaType = StringUtils.lowerCase(indexMetaInfoService.getRegion().name());

        // Analyzer warm up
        if (Region.getCurrentRegion() == Region.CN) {
            STimer.push("Analyzer CN warmIp");
            UnifiedAnalyzerHelper.cnRegionWarmUp();
            STimer.pop();

            STimer.push("State ISO_3166 CN warmIp");
            StateKnowledgeRepositoryFactory.getStateKnowledgeRepository();
            STimer.pop();
        } else {
            STimer.push("Analyzer " + adminSchemaType + " warmIp");
            if (Region.is(Region.EU))
                UnifiedAnalyzerHelper.euRegionWarmUp();
            else
                UnifiedAnalyzerHelper.naRegionWarmUp();
            STimer.pop();
        }

        STimer.push("AdminCandidateGenerateHelper.getTokens");
        // A sample token lookup with a null second argument, made only to load the helper.
        AdminCandidateGenerateHelper.getTokens("test", null);
        STimer.pop();

        // schema warm up
        if(!ModelVersionController.getInstance().isContextual()){
            STimer.push("Schema: model." + adminSchemaType);
            // Written fully qualified because this UnifiedAnalyzerHelper is the parser's class,
            // not the region analyzer helper imported at the top.
            com.fenvovel.onebox.parser.analyzer.unified.UnifiedAnalyzerHelper.getQueryAnalyzer("model");
            STimer.pop();
        }
        
        // AdminConfigurationHelper
        STimer.push("AdminConfigurationHelper initialization");
        // A sample lookup whose answer is ignored; it makes the helper load its configuration.
        AdminConfigurationHelper.isEnable(ACCountry.US, "city");
        STimer.pop();
        
        // HumanTagger initialization
        STimer.push("HumanTagger initialization");
        HumanTagger.getInstance();
        STimer.pop();
        
        //Query understanding warm up
        STimer.push("Query understanding initialization");
        QueryRewriter.commonRewrite(Arrays.asList("coffee"));
        STimer.pop();
        
        // Knowledge Tagging warm up
        STimer.push("Knowledge Tagging warm up");
        // Each call hits a different knowledge source with a fixed sample term: the address query
        // identifier, the chain tag lookup, the raw document frequency of a BRANDTAG term in the
        // POI index reader, and the category alias lookup, using the ENG language list where one
        // is taken.
        new OnboardQueryKnowledgeFactory().getAddresQueryIdentifer();
        SearcherFactory.getChainSearcher().getChainIdByTagTerm(Arrays.asList("starbucks"), Arrays.asList("ENG"));
        SearcherFactory.getPoiSearcher().getIndexSearcher().getIndexReader().docFreq(new Term("BRANDTAG", "starbucks"));
        SearcherFactory.getCategorySearcher().getCategoryByAliasTerm("coffee", Arrays.asList("ENG"));
        STimer.pop();
        // DoorNumberPattern initialization
        STimer.push("DoorNumberPattern loadFuzzyPatterns");
        DoorNumberPattern.initialize();
        STimer.pop();

        // StateTypeIdentifier initialization
        STimer.push("StateTypeIdentifier.init");
        StateTypeIdentifier.init();
        STimer.pop();

        // Michelin / Wcity attribute warm up
        STimer.push("Michelin/WCity Attribute warmUp");
        MichelinAttributeConverter.warmUp();
        WCityAttributeConverter.warmUp();
        STimer.pop();

        // embedded personalization is only initialized when enabled by the caller
        if (initObj.isEnableEmbeddedPersonalization()) {
            STimer.push("init p13nService");
            userInsightService.initialize(initObj.getDbPath());
            STimer.pop();
        }

        STimer.pop();
    }

    /**
     * Runs SearcherFactory's phase 2, then service phases 2 and 3, in that fixed order: phase 2
     * services take searchers from SearcherFactory, and phase 3 warms what phase 2 built.
     */
    private static class AsyncInit implements Runnable {

        private ServiceFactoryInitializationObject initObj;

        public AsyncInit(ServiceFactoryInitializationObject initObj) {
            this.initObj = initObj;
        }

        /**
         * Opens a fresh timing trace for this thread; the finally block pops it and prints it as
         * JSON whether or not initialization threw. An exception is only printed here, so the
         * caller of initialize never sees it.
         */
        @Override
        public void run() {
            STimer.create("Async Init");
            try {
                doIntialize();
            } catch (Exception e) {
                System.out.println(e);
            } finally {
                TimeTrace timeTrace = STimer.pop().getTimeTrace();
                System.out.println(EntityJsonConverter.toJson(timeTrace));
            }
        }

        /**
         * Called directly by initialize in synchronous mode, where its exceptions reach the
         * caller.
         */
        public void doIntialize() throws Exception {
            SearcherFactory.initializeSearcherPhrase2(this.initObj);
            ServiceFactory.initServicesPhrase2(this.initObj);
            ServiceFactory.initServicesPhrase3(this.initObj);
        }

    }

    /**
     * Only clears the flag; the services stay in their fields until a later initialize builds and
     * replaces them.
     */
    public static void cleanup() {
        initialized = false;
    }

    /**
     * Runs a debug geocoding request for a fixed sample US address, with a fixed anchor point, a
     * US locale and two address data sources, and returns the debug info text, or the exception
     * message when the search fails. It needs geocodingService from phase 1.
     */
    public static String initAddress() {
        Address address = new Address();
        address.setDoor("100");
        address.setStreet("sample st");
        address.setCity("Sunnyvale");
        address.setState("CA");
        address.setCountry("US");
        GeoCodingRequest geocodingRequest = new GeoCodingRequest(address);
        List<AddressDataSource> dataSources = new ArrayList<AddressDataSource>();
        dataSources.add(AddressDataSource.HERE_ADDRESS_POINT);
        dataSources.add(AddressDataSource.HERE_ADDRESS_RANGE);
        geocodingRequest.setAddressDataSources(dataSources);
        // The anchor point is given as latitude then longitude.
        geocodingRequest.setAnchorpoint(new GeoCode(37.774963, -122.419422));
        geocodingRequest.setLocale(Locale.US);
        RequestWrapper<GeoCodingRequest> requestWrapper = new RequestWrapper<GeoCodingRequest>();
        requestWrapper.setRequest(geocodingRequest);
        // Debug is turned on because the method returns the debug info from the response.
        requestWrapper.setDebug(true);
        try {
            return ServiceFactory.getGeocodingService().search(requestWrapper).getDebugInfo();
        } catch (SearchFlowException e) {
            return e.getMessage();
        }
    }

    /**
     * Each getter returns its static field as it stands, so it gives null before the phase that
     * builds that service has run.
     */
    public static EngineMetaInfoService getEngineMetaInfoService() {
        return engineMetaInfoService;
    }

    public static IndexMetaInfoService getIndexMetaInfoService() {
        return indexMetaInfoService;
    }

    /**
     * @return the twoboxSuggestionService
     */
    public static TwoboxSuggestionService getTwoboxSuggestionService() {
        return twoboxSuggestionService;
    }

    public static ParserService getParserService() {
        return parserService;
    }

    public static SuggestionService getSuggestionService() {
        return suggestionService;
    }

    public static MultiboxSuggestionService getMultiboxSuggestionService() {
        return multiboxSuggestionService;
    }

    public static UnifiedAutoSuggestionService getUnifiedSuggestionService() {
        return unifiedSuggestionService;
    }

    public static WordSuggestionService getWordSuggestionService() {
        return wordSuggestionService;
    }

    public static AddressInfoService getAddressInfoService() {
        return addressInfoService;
    }

    public static GeoCodingService getGeocodingService() {
        return geocodingService;
    }

    public static PlaceInfoService getPlaceInfoService() {
        return placeInfoService;
    }

    public static OneboxService getOneboxService() {
        return oneboxService;
    }

    public static TwoboxService getTwoboxService() {
        return twoboxService;
    }

    public static PlaceAlongRouteSearchService getPlaceAlongRouteSearchService() {
        return placeAlongRouteSearchService;
    }

    public static PlaceBoundingBoxSearchService getPlaceBoundingBoxSearchService() {
        return placeBoundingBoxSearchService;
    }

    public static PlaceSearchService getPlaceSearchService() {
        return placeSearchService;
    }

    public static PlaceDiscoverService getPlaceDiscoverService() {
        return placeDiscoverService;
    }

    public static RGCService getRGCService() {
        return rgcService;
    }

    public static UserInsightService getUserInsightService() {
        return userInsightService;
    }

    public static PersonalizationService getPersonalizationService() {
        return personalizationService;
    }

    /**
     * Takes effect only when called before initialize, since phases 1 and 2 pass the current value
     * into constructors.
     */
    public static void setMetaSearchCommander(MetaSearchCommander metaSearchCommander) {
        ServiceFactory.metaSearchCommander = metaSearchCommander;
    }

    /**
     * @return the userProfileService
     */
    public static UserProfileRetriverService getUserProfileService() {
        return userProfileService;
    }

    /**
     * @param userProfileService the userProfileService to set
     */
    public static void setUserProfileService(UserProfileRetriverService userProfileService) {
        // Must be set before phase 2 runs for a real personalization service to be built; a later
        // call changes only what getUserProfileService returns.
        ServiceFactory.userProfileService = userProfileService;
    }
}
