/*
 * Brings up the onboard search engine and hands out shared, lazily created service instances from
 * static fields. initialize checks its argument, reads the incremental config, loads the index and
 * engine meta info and checks that their versions match, then loads the index tree into the init
 * object. It then sets up the search runtime, region and misc meta info, runs the first
 * SearcherFactory phase, and finally runs an AsyncInitRunnable on a new thread or inline. The
 * state moves from UNINITIALIZED to RUNNING, may be paused and resumed, becomes INITIALIZED
 * through setInitialized, and cleanup returns it to UNINITIALIZED. Most getters build their
 * service on first call and cache it, capturing the searchers or commanders present at that
 * moment.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.commons.setting.DefaultSettingFactory;
import com.fenvovel.commons.setting.SettingFactory;
import com.fenvovel.entity.bindings.android.IncrementalConfig;
import com.fenvovel.entity.service.model.v4.SiriusType;
import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtil;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtils;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.incremental.IncrementalService;
import com.fenvovel.onboard.index.area.reader.IndexAreaJsonLoader;
import com.fenvovel.onboard.onebox.unifiedautosuggest.Config;
import com.fenvovel.onboard.onebox.unifiedautosuggest.UnifiedAutoSuggestionService;
import com.fenvovel.onboard.search.address.AddressInfoService;
import com.fenvovel.onboard.search.address.GeoCodingService;
import com.fenvovel.onboard.search.autosuggest.MultiboxSuggestionService;
import com.fenvovel.onboard.search.autosuggest.SuggestionService;
import com.fenvovel.onboard.search.autosuggest.TwoboxSuggestionService;
import com.fenvovel.onboard.search.initialization.AsyncInitRunnable;
import com.fenvovel.onboard.search.metainfo.EngineMetaInfoService;
import com.fenvovel.onboard.search.metainfo.EngineVersionUtils;
import com.fenvovel.onboard.search.metainfo.GeocodingMetaInfoService;
import com.fenvovel.onboard.search.metainfo.IndexMetaInfoService;
import com.fenvovel.onboard.search.onebox.OneboxService;
import com.fenvovel.onboard.search.places.PlaceAlongRouteSearchService;
import com.fenvovel.onboard.search.places.PlaceBoundingBoxSearchService;
import com.fenvovel.onboard.search.places.PlaceDiscoverService;
import com.fenvovel.onboard.search.places.PlaceInfoService;
import com.fenvovel.onboard.search.places.PlaceSearchService;
import com.fenvovel.onboard.search.places.commands.DefaultMetaSearchCommander;
import com.fenvovel.onboard.search.places.commands.DefaultPlaceRichInfoCommander;
import com.fenvovel.onboard.search.places.commands.MetaSearchCommander;
import com.fenvovel.onboard.search.places.commands.PlaceRichInfoCommander;
import com.fenvovel.onboard.search.rgc.RGCService;
import com.fenvovel.onboard.search.twobox.TwoboxService;
import com.fenvovel.onboard.search.wordsuggestion.WordSuggestionService;
import com.fenvovel.onebox.parser.ParserService;
import com.fenvovel.search.personalization.PersonalizationService;
import com.fenvovel.search.user.insight.UserInsightService;
import com.fenvovel.search.user.insight.service.UserProfileRetriverService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

public class ServiceFactory {

    /**
     * Key read from the properties file passed to updateRegionFromFile.
     */
    private static String REGION_KEY = "REGION";
    /**
     * Set by initialize and then filled by the index-loading steps with layer maps and area lists
     * before SearcherFactory reads it; cleanup leaves it in place.
     */
    private static ServiceFactoryInitializationObject serviceInitObject;

    /**
     * A new runnable is created near the end of each initialize run; pauseInitialization and
     * resumeInitialization forward to it.
     */
    private static AsyncInitRunnable asyncInit;
    /**
     * Written only inside synchronized methods; volatile lets the unsynchronized
     * isInitializeComplete and other state checks see the latest value without taking the class
     * lock.
     */
    private static volatile InitState initState = InitState.UNINITIALIZED;

    /**
     * Each service field below stays null until its getter first runs, and cleanup sets it back to
     * null so the next getter call builds a fresh instance.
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

    /**
     * Set by initIndexMetaInfoService; its version must match the engine's, and its region and
     * data feed updateRegion and SearchRuntime.
     */
    private static IndexMetaInfoService indexMetaInfoService;
    /**
     * Built only after the index and engine versions have been found equal; cleanup does not clear
     * it.
     */
    private static GeocodingMetaInfoService geocodingMetaInfoService;
    private static EngineMetaInfoService engineMetaInfoService;

    private static UserInsightService userInsightService;
    /**
     * Null by default; the setter ignores null, so once set it can be replaced but is cleared only
     * by cleanup.
     */
    private static PersonalizationService personalizationService = null;  //a v4 personal data holder with personalized result generation utility functions

    /**
     * Only ever set from outside through setUserProfileService; no default is built.
     */
    private static UserProfileRetriverService userProfileService; //a user specific retriver service for historical user profile

    private static WordSuggestionService wordSuggestionService;

    // unified suggestion service
    private static UnifiedAutoSuggestionService unifiedSuggestionService;
    /**
     * Filled from context.properties by initIncrementalConfig unless setIncrementalConfig supplied
     * one first; loadIndexTree throws if it is still null.
     */
    private static IncrementalConfig incrementalConfig;

    // intercept and fully control place-level meta search
    private static MetaSearchCommander metaSearchCommander = new DefaultMetaSearchCommander();
    /**
     * Default used until setSettingFactory replaces it; cleanup does not reset it.
     */
    private static SettingFactory settingFactory = new DefaultSettingFactory();
    /**
     * Handed to PlaceInfoService only at its creation; replacing it afterwards leaves an existing
     * cached PlaceInfoService unchanged.
     */
    private static PlaceRichInfoCommander placeRichInfoCommander = new DefaultPlaceRichInfoCommander();

    /**
     * PAUSED is reachable only from RUNNING and leads only back to RUNNING; INITIALIZED is set
     * only through setInitialized.
     */
    private enum InitState {
        UNINITIALIZED, RUNNING, PAUSED, INITIALIZED;
    }

    private static boolean isUninitialized() {
        return initState.equals(InitState.UNINITIALIZED);
    }

    private static boolean isInitializing() {
        return initState.equals(InitState.RUNNING);
    }

    private static boolean isPaused() {
        return initState.equals(InitState.PAUSED);
    }

    /**
     * Public readiness check; stays false while paused or still running.
     */
    public static boolean isInitializeComplete() {
        return initState.equals(InitState.INITIALIZED);
    }

    /**
     * A no-op unless the state is RUNNING, so calls before initialize or after completion do
     * nothing. Holding the same class lock as initialize means this cannot run between the switch
     * to RUNNING and the creation of asyncInit.
     */
    public static synchronized void pauseInitialization() {
        if (!isInitializing()) {
            return;
        }
        initState = InitState.PAUSED;
        asyncInit.pause();
    }

    /**
     * A no-op unless paused; state goes back to RUNNING before the runnable is told to continue.
     */
    public static synchronized void resumeInitialization() {
        if (!isPaused()) {
            return;
        }
        initState = InitState.RUNNING;
        asyncInit.resume();
    }

    /**
     * Index meta info must exist before the version comparison, and the engine meta info is
     * created lazily by its getter. A mismatch throws out of initialize, so geocoding meta info is
     * loaded only when the versions agree.
     */
    private static void initMetaInfoService() throws Exception {
        String dir = serviceInitObject.getRootDir();
        initIndexMetaInfoService(dir);
        engineMetaInfoService = ServiceFactory.getEngineMetaInfoService();
        if (!EngineVersionUtils.equals(indexMetaInfoService.getVersion(), engineMetaInfoService.getVersion())) {
            throw new Exception("Index Version is not compitable with Engine Version");
        }
        initGeocodingMetaInfoService(dir);
    }

    /**
     * Reads the model version, the unified suggestion config and the unpacker setup, all from the
     * same root directory.
     */
    private static void loadMiscMetaInfo() {
        String dir = serviceInitObject.getRootDir();
        ModelVersionController.getInstance().initModelVersion(dir);
        Config.getInstance().initConfig(dir);

        // for decrypt data
        UnPackerFactory.init(dir);
    }

    // one region, taken from the index meta info, is shared among all components
    private static void updateRegion() {
        // Each STimer.push is paired with a pop to bracket one timed step in the trace.
        STimer.push("Update region");
        // The region enum name is upper-cased before being handed to Region.updateRegion, the same
        // string form updateRegionFromFile passes.
        Region.updateRegion(indexMetaInfoService.getRegion().name().toUpperCase());
        STimer.pop();
    }

    /**
     * Steps run in a fixed order: config, meta info, index tree, runtime, region, misc meta info,
     * searchers, then the async part. Each step reads what an earlier one stored on the init
     * object or in static fields. Any exception propagates to the caller.
     */
    public synchronized static void initialize(ServiceFactoryInitializationObject serviceInitObjArg) throws Exception {


        // The argument is validated before the once-only check, so a null object or empty root
        // directory throws even after a successful initialize.
        if (null == serviceInitObjArg || StringUtils.isEmpty(serviceInitObjArg.getRootDir())) {
            throw new SearchFlowException("init object is NULL or root directory is empty","");
        }

        //ensure only be initialized once.
        if (!isUninitialized()) {
            // While RUNNING, PAUSED or INITIALIZED, later calls return quietly and any different
            // init object is ignored; only cleanup makes a rerun possible.
            return;
        }
        // Marked RUNNING before any loading, so every later initialize call stops at the check
        // above.
        initState = InitState.RUNNING;
        ServiceFactory.serviceInitObject = serviceInitObjArg;

        // Must come before loadIndexTree, which needs a non-null incremental config for its layer
        // contexts.
        initIncrementalConfig(serviceInitObject.getRootDir());
        // the task init before SearcherFactory.initSearcherPhrase1; the index areas read the
        // region and program from the index meta info, so it also comes before loadIndexTree.
        initMetaInfoService();
        // Stores layer maps and area lists on the init object, which SearcherFactory later
        // receives.
        loadIndexTree(serviceInitObject.getRootDir());

        if ((null != serviceInitObject.getAddressMap()
                && null != serviceInitObject.getPoiMap()
                && null == serviceInitObject.getKnowledgeLayerMap())) {
            // nothing to do: the knowledge layer is loaded by loadIndexTree
        }

        // The runtime is built from the same index meta info whose version was just checked.
        initSearchRuntime(indexMetaInfoService);

        updateRegion();

        loadMiscMetaInfo();


        // Receives the init object that now carries the area lists and layer maps loaded above.
        SearcherFactory.initSearcherPhrase1(serviceInitObject);

        // If async initialization is requested, the runnable runs on a new thread at the priority
        // from the init object and initialize returns at once. Otherwise doIntialize runs on the
        // calling thread before initialize returns.
        asyncInit = new AsyncInitRunnable();
        if (serviceInitObjArg.isAsyncInitialization()) {
            Thread thread = new Thread(asyncInit);
            thread.setPriority(serviceInitObjArg.getAnsycInitThreadPriority());
            // The thread object is not kept; the runnable is reached only through asyncInit for
            // pause and resume.
            thread.start();
        } else {
            asyncInit.doIntialize();
        }
    }

    private static void initSearchRuntime(IndexMetaInfoService indexMetaInfoService) throws Exception{
        SearchRuntime.initialize(indexMetaInfoService);
    }

    /**
     * Prefers area lists from the JSON loader and falls back to initialising the address and POI
     * layers from disk when the loader returns null or an empty map. The knowledge layer is
     * initialised in both cases.
     */
    private static void loadIndexTree(String rootDir) throws Exception {
        if (incrementalConfig != null) {
            Map areaMap = IndexAreaJsonLoader.load(rootDir, incrementalConfig);

            if (null != areaMap && areaMap.size() > 0)
                loadIndexFromJsonFile(areaMap);
            else
                loadIndexFromFileSystem(rootDir);

            STimer.push("Knowledge Index Tree Loading");
            Map knowledgeLayerMap = IncrementalService.getKnowledgeLayer()
                    .initialise(rootDir, incrementalConfig.getKnowledgeContext(),
                            incrementalConfig.getKnowledgeTransactionTag());
            serviceInitObject.setKnowledgeLayerMap(knowledgeLayerMap);
            STimer.pop();
        } else {
            throw new Exception("index tree loading failed with NULL incremental config");
        }
    }

    /**
     * Only layers present in the map replace the area lists on the init object. Address and POI
     * layer maps are not set on this path; loadIndexTree initialises the knowledge layer after it.
     */
    private static void loadIndexFromJsonFile(Map<IndexLayer, List<IndexArea>> areaMap) {
        // The area map is also stored on the shared IndexAreaUtil instance; this happens only on
        // the JSON path, not on the file-system fallback.
        IndexAreaUtil.getInstance().setAreaMap(areaMap);

        // A layer absent from the map leaves whatever list the init object already held for that
        // layer.
        if (null != areaMap.get(IndexLayer.STREET)) {
            serviceInitObject.setStreetAreaList(areaMap.get(IndexLayer.STREET));
        }

        if (null != areaMap.get(IndexLayer.RICHZIP)) {
            serviceInitObject.setRichZipAreaList(areaMap.get(IndexLayer.RICHZIP));
        }

        if (null != areaMap.get(IndexLayer.ADMIN)) {
            serviceInitObject.setAdminAreaList(areaMap.get(IndexLayer.ADMIN));
        }

        if (null != areaMap.get(IndexLayer.DOOR)) {
            serviceInitObject.setDoorAreaList(areaMap.get(IndexLayer.DOOR));
        }

        if (null != areaMap.get(IndexLayer.STATIC)) {
            serviceInitObject.setStaticAreaList(areaMap.get(IndexLayer.STATIC));
        }
        if (null != areaMap.get(IndexLayer.VOLATILE)) {
            serviceInitObject.setVolatileAreaList(areaMap.get(IndexLayer.VOLATILE));
        }
        if (null != areaMap.get(IndexLayer.LANDMARK)) {
            serviceInitObject.setLandmarkAreaList(areaMap.get(IndexLayer.LANDMARK));
        }
    }

    /**
     * Two timed sections: the address layer and its street, rich-zip, admin and door area lists,
     * then the POI layer and its static, volatile and landmark lists.
     */
    private static void loadIndexFromFileSystem(String rootDir) {
        STimer.push("Address Index Tree Loading");
        Map addressLayerMap = IncrementalService.getAddressLayer()
                .initialise(rootDir, incrementalConfig.getAddressContext(),
                        incrementalConfig.getAddressTransactionTag());
        serviceInitObject.setAddressMap(addressLayerMap);
        IndexAreaUtils indexAreaUtils = IndexAreaUtil.getInstance();
        // Area lists are derived from the address layer map that was just stored on the init
        // object.
        serviceInitObject.setStreetAreaList(indexAreaUtils.loadStreetIndexAreas(addressLayerMap));
        serviceInitObject.setRichZipAreaList(indexAreaUtils.loadRichZipIndexAreas(addressLayerMap));
        serviceInitObject.setAdminAreaList(indexAreaUtils.loadAdminIndexAreas(addressLayerMap));
        serviceInitObject.setDoorAreaList(indexAreaUtils.loadDoorIndexAreas(addressLayerMap));

        STimer.pop();

        STimer.push("Poi Index Tree Loading");
        Map poiLayerMap = IncrementalService.getPoiLayer()
                .initialise(rootDir, incrementalConfig.getPoiContext(),
                        incrementalConfig.getPoiTransactionTag());
        serviceInitObject.setPoiMap(poiLayerMap);
        // POI area lists are derived from the POI layer map initialised just above.
        serviceInitObject.setStaticAreaList(indexAreaUtils.loadStaticIndexAreas(poiLayerMap));
        serviceInitObject.setVolatileAreaList(indexAreaUtils.loadVolatileIndexAreas(poiLayerMap));
        serviceInitObject.setLandmarkAreaList(indexAreaUtils.loadLandmarkIndexAreas(poiLayerMap));

        STimer.pop();
    }

    /**
     * Sets INITIALIZED without checking the current state, so it ends a paused run as well as a
     * running one.
     */
    public static synchronized void setInitialized() {
        initState = InitState.INITIALIZED;
    }


    /**
     * Returns to UNINITIALIZED so initialize can run again, and drops cached services so getters
     * rebuild them. incrementalConfig, geocodingMetaInfoService, serviceInitObject, settingFactory
     * and placeRichInfoCommander keep their values. metaSearchCommander becomes null, so place
     * services built afterwards get whatever commander has been set since.
     */
    public static synchronized void cleanup() {
        initState = InitState.UNINITIALIZED;
        asyncInit = null;

        oneboxService = null;
        twoboxService = null;
        placeSearchService = null;
        placeDiscoverService = null;
        placeInfoService = null;
        placeAlongRouteSearchService = null;
        placeBoundingBoxSearchService = null;
        addressInfoService = null;
        geocodingService = null;

        suggestionService = null;
        multiboxSuggestionService = null;
        twoboxSuggestionService = null;
        rgcService = null;
        parserService = null;

        indexMetaInfoService = null;
        engineMetaInfoService = null;

        userInsightService = null;
        personalizationService = null;
        metaSearchCommander = null;
        userProfileService = null;

        wordSuggestionService = null;

        unifiedSuggestionService = null;
    }

    /**
     * Created on first call; initMetaInfoService calls this to get the engine version it compares
     * against.
     */
    public static EngineMetaInfoService getEngineMetaInfoService() {
        if (engineMetaInfoService == null) {
            engineMetaInfoService = new EngineMetaInfoService();
        }
        return engineMetaInfoService;
    }

    public static IndexMetaInfoService getIndexMetaInfoService() {
        return indexMetaInfoService;
    }

    /**
     * The four searchers are read from SearcherFactory only on the first call and kept for the
     * cached instance's lifetime.
     */
    public static TwoboxSuggestionService getTwoboxSuggestionService() {

        if (twoboxSuggestionService == null) {
            twoboxSuggestionService = new TwoboxSuggestionService(SearcherFactory.getPoiSearcher(),
                    SearcherFactory.getCategorySearcher(),
                    SearcherFactory.getAdminSearcher(),
                    SearcherFactory.getChainSearcher());
        }

        return twoboxSuggestionService;
    }

    public static ParserService getParserService() {

        if (parserService == null) {
            parserService = new ParserService();
        }

        return parserService;
    }

    /**
     * Built from the same four SearcherFactory searchers as the two-box and multibox variants,
     * each instance cached separately.
     */
    public static SuggestionService getSuggestionService() {

        if (suggestionService == null) {
            suggestionService = new SuggestionService(SearcherFactory.getPoiSearcher(),
                    SearcherFactory.getCategorySearcher(),
                    SearcherFactory.getAdminSearcher(),
                    SearcherFactory.getChainSearcher());
        }

        return suggestionService;
    }

    public static MultiboxSuggestionService getMultiboxSuggestionService() {

        if (multiboxSuggestionService == null) {
            multiboxSuggestionService = new MultiboxSuggestionService(SearcherFactory.getPoiSearcher(),
                    SearcherFactory.getCategorySearcher(),
                    SearcherFactory.getAdminSearcher(),
                    SearcherFactory.getChainSearcher());
        }

        return multiboxSuggestionService;
    }

    public static UnifiedAutoSuggestionService getUnifiedSuggestionService() {
        if (unifiedSuggestionService == null) {
            unifiedSuggestionService = new UnifiedAutoSuggestionService();
        }

        return unifiedSuggestionService;
    }

    public static WordSuggestionService getWordSuggestionService() {
        if (wordSuggestionService == null) {
            wordSuggestionService = new WordSuggestionService();
        }

        return wordSuggestionService;
    }

    public static AddressInfoService getAddressInfoService() {
        if (addressInfoService == null) {
            addressInfoService = new AddressInfoService();
        }
        return addressInfoService;
    }

    public static GeoCodingService getGeocodingService() {
        if (geocodingService == null) {
            geocodingService = new GeoCodingService();
        }
        return geocodingService;
    }

    /**
     * Takes placeRichInfoCommander as it stands at the first call.
     */
    public static PlaceInfoService getPlaceInfoService() {
        if (placeInfoService == null) {
            placeInfoService = new PlaceInfoService(placeRichInfoCommander);
        }
        return placeInfoService;
    }

    public static OneboxService getOneboxService() {
        if (null == oneboxService) {
            // Shares the cached parser and place search service with TwoboxService, creating them
            // first if needed.
            oneboxService = new OneboxService(getParserService(), getPlaceSearchService());
        }

        return oneboxService;
    }

    public static TwoboxService getTwoboxService() {
        if (null == twoboxService) {
            twoboxService = new TwoboxService(getParserService(), getPlaceSearchService());
        }

        return twoboxService;
    }

    public static PlaceAlongRouteSearchService getPlaceAlongRouteSearchService() {
        if (placeAlongRouteSearchService == null) {
            // Takes metaSearchCommander as it stands at the first call; a null commander is passed
            // through as null.
            placeAlongRouteSearchService = new PlaceAlongRouteSearchService(metaSearchCommander);
        }
        return placeAlongRouteSearchService;
    }

    public static PlaceBoundingBoxSearchService getPlaceBoundingBoxSearchService () {
        if (placeBoundingBoxSearchService == null) {
            placeBoundingBoxSearchService = new PlaceBoundingBoxSearchService(metaSearchCommander);
        }
        return placeBoundingBoxSearchService;
    }

    public static PlaceSearchService getPlaceSearchService() {
        if (placeSearchService == null) {
            placeSearchService = new PlaceSearchService(metaSearchCommander);
        }
        return placeSearchService;
    }

    public static PlaceDiscoverService getPlaceDiscoverService() {
        if (placeDiscoverService == null) {
            placeDiscoverService = new PlaceDiscoverService();
        }
        return placeDiscoverService;
    }

    public static RGCService getRGCService() {
        if (rgcService == null) {
            rgcService = new RGCService();
        }
        return rgcService;
    }

    public static UserInsightService getUserInsightService() {
        if (userInsightService == null) {
            userInsightService = new UserInsightService();
        }

        return userInsightService;
    }

    /**
     * Returns null until setPersonalizationService has been given a non-null value.
     */
    public static PersonalizationService getPersonalizationService() {
        return personalizationService;
    }

    public static void setPersonalizationService(PersonalizationService personalizationService) {
        // A null argument is ignored and the current service is kept.
        if (null == personalizationService) {
            return;
        }
        ServiceFactory.personalizationService = personalizationService;
    }

    public static void setMetaSearchCommander(MetaSearchCommander metaSearchCommander) {
        ServiceFactory.metaSearchCommander = metaSearchCommander;
    }

    public static void setSettingFactory(SettingFactory settingFactory) {
        ServiceFactory.settingFactory = settingFactory;
    }

    public static SettingFactory getSettingFactory() {
        return settingFactory;
    }
    public static UserProfileRetriverService getUserProfileService() {
        return userProfileService;
    }

    public static void setUserProfileService(UserProfileRetriverService userProfileService) {
        ServiceFactory.userProfileService = userProfileService;
    }

    public static ServiceFactoryInitializationObject getServiceInitObject() {
        return serviceInitObject;
    }

    public static boolean isEmbeddedRecentSuggestionEnabled() {
        // Returns false before initialize has stored an init object.
        return serviceInitObject != null && serviceInitObject.isEnableEmbeddedRecentSuggestion();
    }

    public static IncrementalConfig getIncrementalConfig() {
        return incrementalConfig;
    }

    public static void setIncrementalConfig(IncrementalConfig incrementalConfig) {
        ServiceFactory.incrementalConfig = incrementalConfig;
    }

    /**
     * Does nothing if a config already exists. Without context.properties in the root directory, a
     * fresh config is kept with none of its contexts set. The file is read as UTF-8, and any
     * IOException is rethrown as a plain Exception.
     */
    public static void initIncrementalConfig(String rootDir) throws Exception {
        if (incrementalConfig == null) {
            STimer.push("init IncrementalConfig");
            incrementalConfig = new IncrementalConfig();
            File propFile = new File(rootDir, "context.properties");
            if (propFile.exists()) {
                Properties prop = new Properties();
                try (FileInputStream in = new FileInputStream(propFile);
                     InputStreamReader reader = new InputStreamReader(in, "UTF-8")) {
                    prop.load(reader);
                    // Keys are the names of the ADDRESS, POI and ENTITY_INSIGHTS layer types; a
                    // missing key sets that context to null.
                    String addressContext = prop.getProperty(IncrementalService.LayerType.ADDRESS.name());
                    String poiContext = prop.getProperty(IncrementalService.LayerType.POI.name());
                    String knowledgeContext = prop.getProperty(IncrementalService.LayerType.ENTITY_INSIGHTS.name());
                    incrementalConfig.setAddressContext(addressContext);
                    incrementalConfig.setPoiContext(poiContext);
                    incrementalConfig.setKnowledgeContext(knowledgeContext);

                } catch (IOException e) {
                    throw new Exception("init incremental config failed.");
                }
            }

            STimer.pop();
        }
    }

    /**
     * Creates the service only once and only for a non-empty directory; within initialize the
     * directory is already known to be non-empty.
     */
    public static void initIndexMetaInfoService(String rootDir) throws Exception {
        if (indexMetaInfoService == null && StringUtils.isNotEmpty(rootDir)) {
            indexMetaInfoService = new IndexMetaInfoService(rootDir);
        }
    }

    public static void initGeocodingMetaInfoService(String rootDir) throws Exception {
        if (geocodingMetaInfoService == null && StringUtils.isNotEmpty(rootDir)) {
            geocodingMetaInfoService = new GeocodingMetaInfoService(rootDir);
        }
    }

    /**
     * Returns false for a null or empty name, a file that fails to load, or a missing REGION key;
     * otherwise it returns Region.updateRegion's result. Locale.ROOT keeps the upper-casing
     * independent of the default locale.
     */
    public static synchronized boolean updateRegionFromFile(String filename){
        if(null == filename || filename.isEmpty()) {
            return false;
        }

        PropertiesConfiguration categoryConf = new PropertiesConfiguration();
        try {
            categoryConf.load(filename);
        } catch (Exception e) {
            return false;
        }
        if(!categoryConf.containsKey(REGION_KEY)){
            return false;
        }

        return Region.updateRegion(categoryConf.getString(REGION_KEY).toUpperCase(Locale.ROOT));
    }

    public static SiriusType getSiriusType() {
        // Falls back to LOW_BAND while no type has been set.
        return siriusType == null ? SiriusType.LOW_BAND : siriusType;
    }

    public static void setSiriusType(SiriusType siriusType) {
        ServiceFactory.siriusType = siriusType;
    }

    /**
     * Null until setSiriusType is called; cleanup does not reset it.
     */
    private static SiriusType siriusType;

    /**
     * Affects only a PlaceInfoService created after this call, since the getter captures the
     * commander when it first builds the service.
     */
    public static void setPlaceRichInfoCommander(PlaceRichInfoCommander placeRichInfoCommander) {
        ServiceFactory.placeRichInfoCommander = placeRichInfoCommander;
    }
}
