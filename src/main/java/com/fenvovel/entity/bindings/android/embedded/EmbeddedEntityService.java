/*
 * Adapts the entity service interface to a search engine held in-process and reached through the
 * static ServiceFactory. Construction sets the search.resource system property, builds a
 * ServiceFactory initialization object (with incremental-update layer maps when configured),
 * initializes ServiceFactory and loads metainfo.properties, which version() reads later. Most API
 * methods share one shape: record a start time, maybe open an STimer trace, validate and
 * preprocess the request, convert it with RequestConverter, call a ServiceFactory service, convert
 * back with ResponseConverter and set a success status. Any Throwable becomes an error status, and
 * a finally block stamps response time, reference id and debug data. search() picks one of several
 * engine paths from what the request carries, and ServiceExecutor packages the shared flow for the
 * simpler APIs.
 */
package com.fenvovel.entity.bindings.android.embedded;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.entity.bindings.android.EntityException;
import com.fenvovel.entity.bindings.android.EntityService;
import com.fenvovel.entity.bindings.android.EntityServiceConfig;
import com.fenvovel.entity.bindings.android.EntityServiceContext;
import com.fenvovel.entity.bindings.android.IncrementalConfig;
import com.fenvovel.entity.bindings.android.embedded.action.ActionStoring;
import com.fenvovel.entity.bindings.android.embedded.command.post.CategoryLabelDecorator;
import com.fenvovel.entity.bindings.android.embedded.command.post.DistanceDecorator;
import com.fenvovel.entity.bindings.android.embedded.converter.RequestConverter;
import com.fenvovel.entity.bindings.android.embedded.converter.ResponseConverter;
import com.fenvovel.entity.bindings.android.embedded.exception.EntityInvalidRequestException;
import com.fenvovel.entity.bindings.android.embedded.policy.ApiConfigFactory;
import com.fenvovel.entity.bindings.android.embedded.policy.LocalApiConfigFactory;
import com.fenvovel.entity.bindings.android.embedded.util.EntityRuntimeUtil;
import com.fenvovel.entity.bindings.android.embedded.util.LocaleUtil;
import com.fenvovel.entity.bindings.android.embedded.util.QueryUtil;
import com.fenvovel.entity.bindings.android.embedded.util.RequestValidationUtil;
import com.fenvovel.entity.bindings.android.embedded.util.ResponseStatusUtil;
import com.fenvovel.entity.bindings.android.embedded.util.UUIDUtil;
import com.fenvovel.entity.bindings.android.embedded.util.VerificationUtils;
import com.fenvovel.entity.bindings.android.embedded.util.rgc.RGCEntityIdCodec;
import com.fenvovel.entity.category.CategoryTree;
import com.fenvovel.entity.category.CategoryTreeFactory;
import com.fenvovel.entity.category.Customer;
import com.fenvovel.entity.category.Region;
import com.fenvovel.entity.commons.pagination.PaginationContextHelper;
import com.fenvovel.entity.service.commons.EntityServiceConsts;
import com.fenvovel.entity.service.model.common.Category;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.common.policy.ApiConfiguration;
import com.fenvovel.entity.service.model.json.EntityJsonConverter;
import com.fenvovel.entity.service.model.v4.CategoryGroup;
import com.fenvovel.entity.service.model.v4.Entity;
import com.fenvovel.entity.service.model.v4.EntityActionReportingRequest;
import com.fenvovel.entity.service.model.v4.EntityActionReportingResponse;
import com.fenvovel.entity.service.model.v4.EntityCategoryRequest;
import com.fenvovel.entity.service.model.v4.EntityCategoryResponse;
import com.fenvovel.entity.service.model.v4.EntityDetailLevel;
import com.fenvovel.entity.service.model.v4.EntityDetailRequest;
import com.fenvovel.entity.service.model.v4.EntityDetailResponse;
import com.fenvovel.entity.service.model.v4.EntityDiscoverBrandRequest;
import com.fenvovel.entity.service.model.v4.EntityDiscoverBrandResponse;
import com.fenvovel.entity.service.model.v4.EntityDiscoverCategoryRequest;
import com.fenvovel.entity.service.model.v4.EntityDiscoverCategoryResponse;
import com.fenvovel.entity.service.model.v4.EntityDtsFilterRequest;
import com.fenvovel.entity.service.model.v4.EntityDtsFilterResponse;
import com.fenvovel.entity.service.model.v4.EntityDtsRequest;
import com.fenvovel.entity.service.model.v4.EntityDtsResponse;
import com.fenvovel.entity.service.model.v4.EntityExit;
import com.fenvovel.entity.service.model.v4.EntityExitSearchRequest;
import com.fenvovel.entity.service.model.v4.EntityExitSearchResponse;
import com.fenvovel.entity.service.model.v4.EntityGroup;
import com.fenvovel.entity.service.model.v4.EntityGroupSearchRequest;
import com.fenvovel.entity.service.model.v4.EntityGroupSearchResponse;
import com.fenvovel.entity.service.model.v4.EntityRequest;
import com.fenvovel.entity.service.model.v4.EntityResponseBasic;
import com.fenvovel.entity.service.model.v4.EntityResponseWithResults;
import com.fenvovel.entity.service.model.v4.EntityRgcRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchResponse;
import com.fenvovel.entity.service.model.v4.EntitySuggestionRequest;
import com.fenvovel.entity.service.model.v4.EntitySuggestionResponse;
import com.fenvovel.entity.service.model.v4.EntityType;
import com.fenvovel.entity.service.model.v4.EntityVersionResponse;
import com.fenvovel.entity.service.model.v4.EntityWordSuggestionRequest;
import com.fenvovel.entity.service.model.v4.EntityWordSuggestionResponse;
import com.fenvovel.entity.service.model.v4.Filters;
import com.fenvovel.entity.service.model.v4.Intent;
import com.fenvovel.entity.service.model.v4.LocationAware;
import com.fenvovel.entity.service.model.v4.Metadata;
import com.fenvovel.entity.service.model.v4.MetadataItemDescriptor;
import com.fenvovel.entity.service.model.v4.PaginationContext;
import com.fenvovel.entity.service.model.v4.QueryResolution;
import com.fenvovel.entity.service.model.v4.Suggestion;
import com.fenvovel.onboard.commons.datatypes.GroupPOI;
import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.Timer;
import com.fenvovel.onboard.search.address.AddressInfoService;
import com.fenvovel.onboard.search.address.datatype.AddressInfoRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.incrementalupdate.v2.IncrementalUpdateService;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.places.PlaceDiscoverContext;
import com.fenvovel.onboard.search.places.PlaceDiscoverRequest;
import com.fenvovel.onboard.search.places.PlaceDiscoverResponse;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.category.CategoryTreeInstance;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.search.user.insight.UserInsightService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

/**
 * Per-instance state is the API configuration factory, the supplied config and the loaded
 * metainfo; the engine itself sits behind ServiceFactory's static methods, so every instance
 * shares it and each construction runs ServiceFactory.initialize again.
 */
public class EmbeddedEntityService implements EntityService {
    /**
     * Set to a LocalApiConfigFactory during initialization and replaceable through
     * setApiConfigFactory; setApiConfiguration asks it for a configuration on each request.
     */
    private ApiConfigFactory apiConfigFactory;

    /**
     * Read during initialization and passed to every RequestConverter call; its personalization
     * flag also decides whether action() stores anything.
     */
    private final EntityServiceConfig entityServiceConfig;

    /**
     * Loaded from the metainfo file in the embedded index directory; version() looks up one key
     * per EntityVersionResponse.Data constant name.
     */
    private PropertiesConfiguration configuration;

    /**
     * Joined to the embedded index path with a "/" separator, so the file must sit directly in
     * that directory.
     */
    private static final String METAINFO_FILE = "metainfo.properties";

    /**
     * Read from the classpath rather than from the index directory; it supplies the engine version
     * under the RELEASE_VERSION key.
     */
    private final static String ENTITY_VERSION_PROPERTIES = "entity-version.properties";

    private static final String RELEASE_VERSION = "Release-Version";

    /**
     * The field is assigned before initialiaze runs because initIncrementalConfig reads the field,
     * not the parameter. Any failure surfaces as an EntityException from initialiaze, so a
     * constructed instance has completed every initialization step.
     */
    public EmbeddedEntityService(EntityServiceConfig entityServiceConfig) throws EntityException {
        this.entityServiceConfig = entityServiceConfig;
        initialiaze(entityServiceConfig);
    }

    /**
     * The steps run in a fixed order: system property, API configuration factory, init object
     * (incremental layers first), ServiceFactory.initialize, then the metainfo load. The success
     * path returns true; every failure is rethrown as an EntityException, so a false result never
     * reaches the caller.
     */
    public boolean initialiaze(EntityServiceConfig entityServiceConfig) throws EntityException {
        boolean success = false;
        try {
            // Each timed step below is bracketed by a push and a pop; the pop in the finally block
            // then yields the STimer whose trace is printed.
            STimer.create("initialiaze");
            // This is a JVM-wide property, so it is shared by everything in the process and is
            // overwritten by each new instance; it is set before any engine object is built.
            System.setProperty("search.resource", entityServiceConfig.getEmbeddedIndexPath());

            STimer.push("new LocalApiConfigFactory");
            apiConfigFactory = new LocalApiConfigFactory();
            STimer.pop();

            STimer.push("convert");
            // convert passes null through, so without a configured initial location the init
            // object receives a null GeoCode.
            GeoCode initLocation = convert(entityServiceConfig.getInitLocation());
            STimer.pop();

            STimer.push("new ServiceFactoryInitializationObject");
            ServiceFactoryInitializationObject onboardServiceConfig = new ServiceFactoryInitializationObject();
            // Runs before ServiceFactory.initialize below so that the layer maps on the init
            // object and ServiceFactory's incremental config are already in place when the engine
            // starts; it does nothing when no IncrementalConfig is configured.
            initIncrementalConfig(onboardServiceConfig);
            onboardServiceConfig.setAsyncInitialization(entityServiceConfig.isAsyncInitialization());
            onboardServiceConfig.setInitLoc(initLocation);
            onboardServiceConfig.setRootDir(entityServiceConfig.getEmbeddedIndexPath());
            onboardServiceConfig.setDbPath(entityServiceConfig.getEmbeddedActionLogDBPath());
            onboardServiceConfig.setSiriusDir(entityServiceConfig.getBaselineDBPath());
            onboardServiceConfig
                    .setEnableEmbeddedPersonalization(entityServiceConfig.isEnableEmbeddedPersonalization());
            onboardServiceConfig.setAnsycInitThreadPriority(entityServiceConfig.getAnsycInitThreadPriority());
            STimer.pop();

            STimer.push("ServiceFactory.initialize");
            // Every later service lookup (onebox, place search, RGC, geocoding and the rest) goes
            // through this static factory, so all API methods depend on this call having
            // succeeded.
            ServiceFactory.initialize(onboardServiceConfig);
            STimer.pop();

            // Loaded only after the engine is up; PropertiesConfiguration.load throws when the
            // file is missing or unreadable, which still fails construction through the catch
            // below.
            this.configuration = new PropertiesConfiguration();
            String strFile = entityServiceConfig.getEmbeddedIndexPath() + "/" + METAINFO_FILE;
            this.configuration.load(strFile);

            success = true;
        } catch (Exception e) {
            // The cause is printed and then wrapped with code "12500", keeping the original
            // exception as the cause for callers.
            success = false;
            e.printStackTrace();
            throw new EntityException("12500",
                    "EmbeddedEntityService initialiazation Failed", e);
        } finally {
            // Runs on success and failure alike, so the timing trace is printed as JSON even when
            // initialization throws.
            STimer sTimer = STimer.pop();
            if (sTimer != null) {
                System.out.println(EntityJsonConverter.toJson(sTimer.getTimeTrace()));
            }
        }
        return success;
    }

    /**
     * Initialises the address, POI and knowledge layers of IncrementalUpdateService, each with the
     * embedded index path plus its own context and transaction tag from IncrementalConfig, and
     * copies the three returned maps onto the init object.
     */
    private void initIncrementalConfig(ServiceFactoryInitializationObject onboardServiceConfig) {
        IncrementalConfig incrementalConfig = entityServiceConfig.getIncrementalConfig();

        if (incrementalConfig != null) {
            STimer.push("initIncrementalConfig");

            String embeddedIndexPath = entityServiceConfig.getEmbeddedIndexPath();

            // All three layers receive the same index path; only the context and transaction tag
            // differ between them.
            Map<String, String> addressMap = IncrementalUpdateService.getAddressLayer().initialise(embeddedIndexPath,
                    incrementalConfig.getAddressContext(), incrementalConfig.getAddressTransactionTag());
            Map<String, String> poiMap = IncrementalUpdateService.getPoiLayer().initialise(embeddedIndexPath,
                    incrementalConfig.getPoiContext(), incrementalConfig.getPoiTransactionTag());
            Map<String, String> knowledgeMap = IncrementalUpdateService.getKnowledgeLayer().initialise(embeddedIndexPath,
                    incrementalConfig.getKnowledgeContext(), incrementalConfig.getKnowledgeTransactionTag());

            onboardServiceConfig.setAddressMap(addressMap);
            onboardServiceConfig.setPoiMap(poiMap);
            onboardServiceConfig.setKnowledgeLayerMap(knowledgeMap);
            // ServiceFactory reads <root>/context.properties only while it holds no config.
            ServiceFactory.setIncrementalConfig(incrementalConfig);

            // The three maps are written to standard output as JSON after they have been handed to
            // the init object.
            System.out.println("---address-map---");
            System.out.println(EntityJsonConverter.toJson(addressMap));

            System.out.println("---poi-map---");
            System.out.println(EntityJsonConverter.toJson(poiMap));

            System.out.println("---knowledge-map---");
            System.out.println(EntityJsonConverter.toJson(knowledgeMap));

            STimer.pop();
        }

    }

    /**
     * Null in gives null out; otherwise latitude and longitude are copied, in that order, into the
     * GeoCode type the engine init object expects.
     */
    private GeoCode convert(GeoPoint initLocation) {
        if (initLocation == null) {
            return null;
        }
        return new GeoCode(initLocation.getLatitude(), initLocation.getLongitude());
    }

    @Override
    public EntityWordSuggestionResponse wordSuggestion(final EntityWordSuggestionRequest request,
            EntityServiceContext context) {
        // Location and a non-empty query are mandatory. Because ServiceExecutor.execute
        // preprocesses before calling toServiceRequest, request ids and API configuration are
        // already set when these checks reject a request.
        ServiceExecutor<EntityWordSuggestionRequest, EntityWordSuggestionResponse, WordSuggestionRequest, WordSuggestionResponse> serviceExecutor = new ServiceExecutor<EntityWordSuggestionRequest, EntityWordSuggestionResponse, WordSuggestionRequest, WordSuggestionResponse>() {
            @Override
            protected RequestWrapper<WordSuggestionRequest> toServiceRequest(EntityWordSuggestionRequest request)
                    throws EntityInvalidRequestException {

                if (request.getLocation() == null) {
                    // The exception does not reach the caller: ServiceExecutor.execute catches it
                    // and returns the response with an error status.
                    throw new EntityInvalidRequestException("Missing Mandatory parameter: location");
                }
                // StringUtils.isEmpty treats both null and "" as missing; a query made only of
                // spaces passes this check.
                if (StringUtils.isEmpty(request.getQuery())) {
                    throw new EntityInvalidRequestException("Missing Mandatory parameter: query");
                }

                return RequestConverter.toWordSuggestionRequest(request, entityServiceConfig);
            }

            @Override
            protected ResponseWrapper<WordSuggestionResponse> doExecute(
                    RequestWrapper<WordSuggestionRequest> serviceRequest) throws SearchFlowException {
                // The converted wrapper goes straight to the engine's word suggestion service; its
                // response is handed to toEntityResponse below.
                return ServiceFactory.getWordSuggestionService().search(serviceRequest);
            }

            @Override
            protected EntityWordSuggestionResponse toEntityResponse(
                    ResponseWrapper<WordSuggestionResponse> serviceResponse) {
                return ResponseConverter.fromWordSuggestionResponse(serviceResponse);
            }

            @Override
            protected EntityWordSuggestionResponse createEntityResponse() {
                return new EntityWordSuggestionResponse();
            }

            @Override
            protected String getApiName() {
                return "wordSuggestion";
            }
        };
        // A new anonymous executor is built on every call, so nothing is carried over between
        // calls.
        return serviceExecutor.execute(request);
    }

    /**
     * Main search entry. A query holding an entity id becomes a detail lookup; otherwise the first
     * matching branch wins: recommendation (rejected), bounding box, polygon, along route,
     * coordinate query, category or brand ids, voice intents, lower-level admin, and finally the
     * onebox engine. Every path then gets decorators, metadata, a success status and pagination
     * context unless the result is null.
     */
    @Override
    public EntitySearchResponse search(EntitySearchRequest request, EntityServiceContext context) {

        long begin = System.currentTimeMillis();

        // The trace is opened only for debug requests, but postProcessResponse in the finally
        // block pops regardless.
        startTrace("Search", request.isTndebug());

        String onboardDebugInfo = null;
        QueryResolution queryResolution = null;
        EntitySearchResponse response = new EntitySearchResponse();
        try {
            if (StringUtils.isNotEmpty(request.getContext())) {
                // A non-empty pagination context replaces the whole incoming request with the
                // decoded one, so every other field the caller set on this request is ignored from
                // here on.
                request = PaginationContextHelper.decodeContext(request.getContext());
            }
            // Intent is compared by reference here; any intent other than text, including a null
            // intent, requires a location.
            if (Intent.text != request.getIntent()) {
                RequestValidationUtil.validateMandatoryParameter("location", request.getLocation());
            }
            // Preprocessing runs before routing so the API configuration and default locale are
            // already on the request when the converters and branches below read it.
            preprocessRequest(request);

            // parseEntityId extracts an id through TagQuery; a non-empty result turns the search
            // into a basic-level detail lookup for that single id and skips all the routing below.
            String entityId = parseEntityId(request.getQuery());
            if (StringUtils.isNotEmpty(entityId)) {
                response = detailInsteadOfSearch(request, context, entityId);
            } else {
                if (isRecommendationSearch(request)) {
                    // Thrown inside the try, so the catch below turns it into an error response
                    // rather than letting it escape.
                    throw new UnsupportedOperationException("Recommandation is not supported.");
                }
                // Branch order matters: a request carrying both a bounding box and categories goes
                // to boundingBoxSearch, since the bounding box test comes first and the chain
                // stops at the first match.
                if (isBBoxSearch(request)) {
                    response = boundingBoxSearch(request);
                } else if (isPolygonSearch(request)) {
                    response = polygonSearch(request);
                } else if (isAlongRouteSearch(request)) {
                    response = alongRouteSearch(request);
                } else if (isRgcSearch(request)) {
                    response = rgcSearch(request);
                } else if (isCategoryOrBrandIdSearch(request)) {
                    response = categorySearch(request);
                } else if (isVoiceSearch(request)) {
                    // Verification runs before the search so missing filter fields for the
                    // particular voice intent surface as EntityException through the catch.
                    verifyVoiceRequest(request);
                    response = voiceSearch(request);
                } else if (isLowerLevelAdminSearch(request)) {
                    verifyLowerLevelAdminRequest(request);
                    response = lowerLevelAdminSearch(request);
                } else {
                    // Fallback path for free-text queries. The inner request is passed along (or
                    // null when the wrapper is null) so the converter can read both sides; the tag
                    // candidate becomes the query resolution for metadata and the engine's debug
                    // text is kept for postProcessResponse.
                    RequestWrapper<OneboxRequest> oneboxRequest = RequestConverter.toOneboxRequest(request,
                            entityServiceConfig);
                    ResponseWrapper<OneboxResponse> resp = oneboxSearch(oneboxRequest);
                    response = ResponseConverter.fromOneboxResponse(request,
                            oneboxRequest == null ? null : oneboxRequest.getRequest(), resp);
                    queryResolution = ResponseConverter.fromOneboxTagCandidate(resp);
                    onboardDebugInfo = resp.getDebugInfo();
                }
            }

            // A null result is replaced by ResponseStatusUtil's null-response object and skips the
            // decorators, metadata and success status below, keeping whatever status that object
            // carries.
            if (response == null) {
                response = ResponseStatusUtil.handelNullSearchResponse();
            } else {
                // Category labels are applied first, then distances; both read the request as it
                // stands after decoding and preprocessing.
                CategoryLabelDecorator.decorator(request, response);
                DistanceDecorator.decorator(request, response);

                // queryResolution is non-null only on the onebox path; other paths get per-type
                // counts alone.
                Metadata metadata = createMetaData(response, queryResolution);
                response.setMetadata(metadata);

                response.setStatus(ResponseStatusUtil.createSuccessStatus());
                // The pagination context is only set when the converter produces one; otherwise
                // the field is left as it was.
                PaginationContext paginationContext = ResponseConverter.getPaginationContext(request, response);
                if (paginationContext != null) {
                    response.setPaginationContext(paginationContext);
                }
            }
        } catch (Throwable t) {
            // If a branch had already assigned a converted response before the failure, the error
            // status is written onto that object. Returning here still runs the finally block, so
            // error responses also get timing and debug data.
            ResponseStatusUtil.handleErrorResponse(request, response, t);
            return response;
        } finally {
            // The measured time spans from the start of the call, including context decoding,
            // validation and preprocessing.
            long responseTime = System.currentTimeMillis() - begin;
            postProcessResponse(request, response, responseTime, onboardDebugInfo);
        }

        return response;
    }

    /**
     * Opens a trace (create plus push) only when the request asks for debug output;
     * postProcessResponse later pops it.
     */
    private void startTrace(String api, boolean isTndebug) {
        if (isTndebug) {
            STimer.create(api);
            STimer.push(api);
        }
    }

    /**
     * Unconditional variant, used by exitSearch, which traces every call regardless of the debug
     * flag.
     */
    private void startTrace(String api) {
        STimer.create(api);
        STimer.push(api);
    }

    /**
     * Pops the current STimer and stores its time trace under "trace"; when pop returns null the
     * map is left unchanged.
     */
    private static void logTrace(Map<String, Object> debug) {
        STimer sTimer = STimer.pop();
        if (sTimer != null) {
            debug.put("trace", sTimer.getTimeTrace());
        }
    }

    /**
     * Compared with equals against the constant, so a null intent does not match.
     */
    private boolean isLowerLevelAdminSearch(EntitySearchRequest request) {
        return Intent.lower_level_admin.equals(request.getIntent());
    }

    /**
     * Requires the filter object, the location and the filter's country, each named by the label
     * passed to VerificationUtils so the error can say which one is missing.
     */
    private void verifyLowerLevelAdminRequest(EntitySearchRequest request) throws EntityException {
        Filters filters = request.getFilters();
        VerificationUtils.verify(filters, "filter");
        VerificationUtils.verify(request.getLocation(), "location");
        VerificationUtils.verify(filters.getCountry(), "filter.country");
    }

    /**
     * Lower-level admin requests are answered by the geocoding service rather than a place search;
     * the inner request (or null) goes to the converter together with the engine response.
     */
    private EntitySearchResponse lowerLevelAdminSearch(EntitySearchRequest request)
            throws SearchFlowException, EntityException {
        RequestWrapper<GeoCodingRequest> geocodingRequest = RequestConverter.toAddressRequest(request,
                entityServiceConfig);
        ResponseWrapper<GeoCodingResponse> geocodingResponse = ServiceFactory.getGeocodingService()
                .search(geocodingRequest);
        return ResponseConverter.fromGeoCodingResponse(request,
                geocodingRequest == null ? null : geocodingRequest.getRequest(), geocodingResponse);
    }

    /**
     * Location is mandatory and is checked before preprocessing; the trace is opened only after
     * that. An empty query skips the engine and returns success with no results set.
     */
    @Override
    public EntitySuggestionResponse suggestions(EntitySuggestionRequest request, EntityServiceContext context) {

        long begin = System.currentTimeMillis();

        EntitySuggestionResponse response = new EntitySuggestionResponse();
        try {
            RequestValidationUtil.validateMandatoryParameter("location", request.getLocation());

            preprocessRequest(request);

            startTrace("Suggestion", request.isTndebug());

            // Only a non-empty query reaches the engine; StringUtils.isNotEmpty rejects both null
            // and "".
            if (StringUtils.isNotEmpty(request.getQuery())) {
                SuggestionRequest suggestionRequest = null;
                // The wildcard type lets this variable hold either the multibox or the onebox
                // suggestion response.
                ResponseWrapper<? extends SuggestionResponse> suggestionResponse = null;

                // RequestConverter decides between the multibox and onebox services; both branches
                // keep the inner request because fromSuggestionsResponse uses it alongside the
                // response.
                if (RequestConverter.isMultiBoxSuggestion(request)) {
                    RequestWrapper<MultiboxSuggestionRequest> multiboxRequest = RequestConverter
                            .toMultiboxSuggestionsRequest(request, entityServiceConfig);
                    suggestionRequest = multiboxRequest.getRequest();
                    suggestionResponse = ServiceFactory.getMultiboxSuggestionService().search(multiboxRequest);

                } else {
                    RequestWrapper<SuggestionRequest> oneboxSuggestionRequest = RequestConverter
                            .toSuggestionsRequest(request, entityServiceConfig);
                    suggestionRequest = oneboxSuggestionRequest.getRequest();
                    suggestionResponse = ServiceFactory.getSuggestionService().search(oneboxSuggestionRequest);
                }
                List<Suggestion> results = ResponseConverter.fromSuggestionsResponse(request, suggestionResponse,
                        suggestionRequest);
                response.setResults(results);
            }
            response.setStatus(ResponseStatusUtil.createSuccessStatus());
        } catch (Throwable t) {
            ResponseStatusUtil.handleErrorResponse(request, response, t);
            return response;
        } finally {
            long responseTime = System.currentTimeMillis() - begin;
            postProcessResponse(request, response, responseTime);
        }

        return response;
    }

    /**
     * Fills the request in place before conversion: request time, ids, API configuration and
     * default locale, in that order. It runs once per API call, and nested calls such as detail or
     * rgc run it again on their own requests.
     */
    private void preprocessRequest(EntityRequest request) {
        request.setRequestTime(System.currentTimeMillis());
        setRequestAndSessionId(request);
        setApiConfiguration(request);
        setDefaultLocale(request);
    }

    /**
     * A default locale is derived from the location only when no locale is given and the request
     * carries a location; other request types keep an empty locale. The chosen value is recorded
     * in the trace.
     */
    private void setDefaultLocale(EntityRequest request) {
        if (StringUtils.isEmpty(request.getLocale()) && request instanceof LocationAware) {
            GeoPoint location = ((LocationAware) request).getLocation();
            String defaultLocale = LocaleUtil.getDefaultLocale(location);
            request.setLocale(defaultLocale);
            STimer.put("Default locale", defaultLocale);
        }
    }

    /**
     * A null configuration from the factory leaves any configuration already on the request
     * untouched.
     */
    private void setApiConfiguration(EntityRequest request) {
        ApiConfiguration apiConfiguration = apiConfigFactory.getApiConfiguration(request, entityServiceConfig);
        if (apiConfiguration != null) {
            request.setApiConfiguration(apiConfiguration);
            STimer.put("api_config", apiConfiguration);
        }
    }

    /**
     * Ids are generated only when blank, so caller-supplied ids survive; the reference id is what
     * postProcessResponse copies onto the response.
     */
    private void setRequestAndSessionId(EntityRequest request) {
        if (StringUtils.isEmpty(request.getRequestId())) {
            request.setRequestId(UUIDUtil.getUniqueID());
        }
        if (StringUtils.isEmpty(request.getReferenceId())) {
            request.setReferenceId(UUIDUtil.getUniqueID());
        }
    }

    /**
     * Counts results per EntityType and adds one descriptor per type. For example, results of
     * types A, A and B give items A with count 2 and B with count 1. Items follow HashMap
     * iteration order, so their order is not fixed; null results give metadata with no items.
     */
    private Metadata createMetaData(EntityResponseWithResults response, QueryResolution queryResolution) {
        Metadata metadata = new Metadata();

        if (response.getResults() != null) {
            Map<EntityType, Integer> countMap = new HashMap<EntityType, Integer>();
            for (Entity entity : response.getResults()) {
                int count = 0;
                if (countMap.containsKey(entity.getType())) {
                    count = countMap.get(entity.getType()).intValue();
                }
                // The prefix increment stores the updated count, so the first entity of a type is
                // stored as 1.
                countMap.put(entity.getType(), ++count);
            }

            for (EntityType key : countMap.keySet()) {
                MetadataItemDescriptor meta = new MetadataItemDescriptor();
                meta.setType(key.name());
                meta.setCount(countMap.get(key));
                metadata.addItem(meta);
            }
        }

        // Set only when the onebox path produced a resolution; otherwise the metadata carries
        // counts alone.
        if (queryResolution != null) {
            metadata.setQueryResolution(queryResolution);
        }

        return metadata;
    }

    /**
     * Filter, location and country are always required; each voice intent then adds its own
     * fields. For example, voice_intersection_point additionally needs city, street and xstreet.
     * The intent matches at most one constant, so at most one extra block runs.
     */
    private void verifyVoiceRequest(EntitySearchRequest request) throws EntityException {
        Filters filters = request.getFilters();
        VerificationUtils.verify(filters, "filter");
        VerificationUtils.verify(request.getLocation(), "location");
        VerificationUtils.verify(filters.getCountry(), "filter.country");
        if (isVoiceAdjacentCities(request)) {
            VerificationUtils.verify(filters.getCity(), "filter.city");
        }

        if (isVoiceCityByStreet(request)) {
            VerificationUtils.verify(filters.getStreet(), "filter.street");
        }

        if (isVoiceDoorNumberRange(request)) {
            VerificationUtils.verify(filters.getCity(), "filter.city");
            VerificationUtils.verify(filters.getStreet(), "filter.street");
        }

        if (isVoiceIntersectionPoint(request)) {
            VerificationUtils.verify(filters.getCity(), "filter.city");
            VerificationUtils.verify(filters.getStreet(), "filter.street");
            VerificationUtils.verify(filters.getXstreet(), "filter.xstreet");
        }

        if (isVoiceStreetAddressPoint(request)) {
            VerificationUtils.verify(filters.getCity(), "filter.city");
            VerificationUtils.verify(filters.getStreet(), "filter.street");
            VerificationUtils.verify(filters.getDoorNumber(), "filter.doorNumber");
        }
    }

    /**
     * Voice requests use the same onebox service as free text but go through a voice-specific
     * request conversion.
     */
    private EntitySearchResponse voiceSearch(EntitySearchRequest request) throws SearchFlowException, EntityException {
        RequestWrapper<OneboxRequest> oneboxRequest = RequestConverter.toVoiceRequest(request, entityServiceConfig);
        ResponseWrapper<OneboxResponse> searchResponse = ServiceFactory.getOneboxService().search(oneboxRequest);
        return ResponseConverter.fromOneboxResponse(request,
                oneboxRequest == null ? null : oneboxRequest.getRequest(), searchResponse);
    }

    /**
     * Whether an intent counts as voice is decided by Intent.isVoice, not by the five constants
     * tested below.
     */
    private boolean isVoiceSearch(EntitySearchRequest request) {
        return Intent.isVoice(request.getIntent());
    }

    /**
     * Public and static so other code can reuse the same parsing; callers treat a null or empty
     * result as meaning the query is not an entity id.
     */
    public static String parseEntityId(String query) {
        TagQuery tagQuery = new TagQuery(query);
        return tagQuery.getEntityID();
    }

    /**
     * Builds a basic-level detail request for the single id, copying request and reference ids,
     * locale, user, debug flag, API key, address options and API configuration, with the
     * pagination context cleared. Only the detail results are carried over, with hasMore set to
     * false; detail's own status, timing and debug data are not copied.
     */
    private EntitySearchResponse detailInsteadOfSearch(EntitySearchRequest searchRequest, EntityServiceContext context,
            String entityId) throws SearchFlowException {
        // convert to detail request
        EntityDetailRequest detailRequest = new EntityDetailRequest();
        detailRequest.setContext(null);
        detailRequest.setRequestId(searchRequest.getRequestId());
        detailRequest.setReferenceId(searchRequest.getReferenceId());
        detailRequest.setDetailLevel(EntityDetailLevel.basic);
        detailRequest.setEntityIds(Arrays.asList(entityId));
        detailRequest.setLocale(searchRequest.getLocale());
        detailRequest.setUserId(searchRequest.getUserId());
        detailRequest.setTndebug(searchRequest.isTndebug());

        detailRequest.setApiKey(searchRequest.getApiKey());
        detailRequest.setAddressLine(searchRequest.getAddressLine());
        detailRequest.setAddressHiddenElement(searchRequest.getAddressHiddenElement());
        detailRequest.setApiConfiguration(searchRequest.getApiConfiguration());

        // detail() catches its own errors and returns a response object, so a failed lookup shows
        // up here only as missing results.
        EntityDetailResponse detailResponse = detail(detailRequest, context);

        EntitySearchResponse response = new EntitySearchResponse();

        if (detailResponse != null) {
            response.setHasMore(false);
            response.setResults(detailResponse.getResults());
        }

        return response;
    }

    /**
     * Thin wrapper that sends the converted free-text request to the onebox service.
     */
    private ResponseWrapper<OneboxResponse> oneboxSearch(RequestWrapper<OneboxRequest> oneboxRequest)
            throws SearchFlowException, EntityException {
        return ServiceFactory.getOneboxService().search(oneboxRequest);
    }

    /**
     * Category and brand id searches use the plain place search service; the request conversion is
     * the same one used for route, bounding box and polygon searches.
     */
    private EntitySearchResponse categorySearch(EntitySearchRequest request)
            throws SearchFlowException, EntityException {

        RequestWrapper<PlaceSearchRequest> coseRequest = RequestConverter.toPlaceSearchRequest(request,
                entityServiceConfig);
        ResponseWrapper<PlaceSearchResponse> coseResponse = ServiceFactory.getPlaceSearchService()
                .search(coseRequest);
        return ResponseConverter.fromCoseResponse(coseResponse, request,
                coseRequest == null ? null : coseRequest.getRequest());
    }

    /**
     * Same conversion as categorySearch; only the engine service differs, here the along-route
     * searcher.
     */
    private EntitySearchResponse alongRouteSearch(EntitySearchRequest request)
            throws SearchFlowException, EntityException {
        RequestWrapper<PlaceSearchRequest> coseRequest = RequestConverter.toPlaceSearchRequest(request,
                entityServiceConfig);
        ResponseWrapper<PlaceSearchResponse> coseResponse = ServiceFactory.getPlaceAlongRouteSearchService()
                .search(coseRequest);
        return ResponseConverter.fromCoseResponse(coseResponse, request,
                coseRequest == null ? null : coseRequest.getRequest());
    }

    /**
     * Same conversion as categorySearch; only the engine service differs, here the bounding box
     * searcher, which groupSearch also uses.
     */
    private EntitySearchResponse boundingBoxSearch(EntitySearchRequest request)
            throws SearchFlowException, EntityException {
        RequestWrapper<PlaceSearchRequest> coseRequest = RequestConverter.toPlaceSearchRequest(request,
                entityServiceConfig);
        ResponseWrapper<PlaceSearchResponse> coseResponse = ServiceFactory.getPlaceBoundingBoxSearchService()
                .search(coseRequest);
        return ResponseConverter.fromCoseResponse(coseResponse, request,
                coseRequest == null ? null : coseRequest.getRequest());
    }

    private EntitySearchResponse polygonSearch(EntitySearchRequest request)
            throws SearchFlowException, EntityException {
        // The polygon is validated before conversion; a failure propagates to search's catch and
        // becomes an error response.
        RequestValidationUtil.validatePolygon(request.getPolygon());
        RequestWrapper<PlaceSearchRequest> coseRequest = RequestConverter.toPlaceSearchRequest(request,
                entityServiceConfig);
        ResponseWrapper<PlaceSearchResponse> coseResponse = ServiceFactory.getPlaceSearchService()
                .search(coseRequest);
        return ResponseConverter.fromCoseResponse(coseResponse, request,
                coseRequest == null ? null : coseRequest.getRequest());
    }

    /**
     * Builds the RGC request directly instead of through RequestConverter. The query is parsed a
     * second time; geoPoint is non-null here because isRgcSearch returned true for the same query.
     * The locale goes through LocaleUtil.getLocale and the debug flag follows tndebug.
     */
    private EntitySearchResponse rgcSearch(EntitySearchRequest request) throws SearchFlowException, EntityException {
        RequestWrapper<RGCRequest> rgcRequestWrapper = new RequestWrapper<>();
        RGCRequest rgcRequest = new RGCRequest();
        GeoPoint geoPoint = QueryUtil.parseQueryAsLatLon(request.getQuery());
        rgcRequest.setSearchLat(geoPoint.getLatitude());
        rgcRequest.setSearchLon(geoPoint.getLongitude());
        rgcRequest.setLocale(LocaleUtil.getLocale(request.getLocale()));
        rgcRequestWrapper.setRequest(rgcRequest);
        rgcRequestWrapper.setDebug(request.isTndebug());

        ResponseWrapper<RGCResponse> rgcResponse = ServiceFactory.getRGCService().search(rgcRequestWrapper);
        List<Entity> results = ResponseConverter.fromRgcResponse(request, rgcResponse);

        EntitySearchResponse response = new EntitySearchResponse();
        response.setResults(results);

        return response;
    }

    /**
     * Any non-null bounding box selects this path, whatever it contains.
     */
    private boolean isBBoxSearch(EntitySearchRequest entityRequest) {
        return entityRequest.getBbox() != null;
    }

    /**
     * A polygon needs at least one point; a polygon with an empty point list falls through to the
     * later branches.
     */
    private boolean isPolygonSearch(EntitySearchRequest entityRequest) {
        return entityRequest.getPolygon() != null && entityRequest.getPolygon().getPoints() != null
                && entityRequest.getPolygon().getPoints().size() > 0;
    }

    /**
     * CollectionUtils.isNotEmpty is null-safe, so either a non-empty category list or a non-empty
     * brand id list selects the category path.
     */
    private boolean isCategoryOrBrandIdSearch(EntitySearchRequest entityRequest) {
        return CollectionUtils.isNotEmpty(entityRequest.getCategories())
                || CollectionUtils.isNotEmpty(entityRequest.getBrandIds());
    }

    /**
     * Routes must be non-null and non-empty.
     */
    private boolean isAlongRouteSearch(EntitySearchRequest entityRequest) {
        return entityRequest.getRoutes() != null && entityRequest.getRoutes().size() > 0;
    }

    private boolean isRecommendationSearch(EntitySearchRequest entityRequest) {
        return Intent.recommendation.equals(entityRequest.getIntent());
    }

    /**
     * Has a side effect: when the query parses as latitude and longitude, the parsed point
     * replaces the request location before the method returns true.
     */
    private boolean isRgcSearch(EntitySearchRequest entityRequest) {
        String keyword = entityRequest.getQuery();
        GeoPoint geoPoint = QueryUtil.parseQueryAsLatLon(keyword);
        if (geoPoint != null) {
            entityRequest.setLocation(geoPoint);
            return true;
        } else {
            return false;
        }
    }

    /**
     * These five predicates each compare the intent with equals against one constant, so a null
     * intent matches none of them and adds no extra checks.
     */
    private boolean isVoiceStreetAddressPoint(EntitySearchRequest request) {
        return Intent.voice_street_address_point.equals(request.getIntent());
    }

    private boolean isVoiceIntersectionPoint(EntitySearchRequest request) {
        return Intent.voice_intersection_point.equals(request.getIntent());
    }

    private boolean isVoiceDoorNumberRange(EntitySearchRequest request) {
        return Intent.voice_door_number_range.equals(request.getIntent());
    }

    private boolean isVoiceCityByStreet(EntitySearchRequest request) {
        return Intent.voice_city_by_street.equals(request.getIntent());
    }

    private boolean isVoiceAdjacentCities(EntitySearchRequest request) {
        return Intent.voice_adjacent_cities.equals(request.getIntent());
    }

    /**
     * Each id is routed by prefix, ignoring case: "P-" goes to the place info service, "LL-" to
     * rgcDetail, and anything else to the address info service. Results are concatenated in id
     * order; for example ["P-1", "LL-x", "a"] yields place, RGC and address results in that order.
     */
    @Override
    public EntityDetailResponse detail(EntityDetailRequest request, EntityServiceContext context) {

        long begin = System.currentTimeMillis();

        EntityDetailResponse response = new EntityDetailResponse();

        // Unlike suggestions, the trace is opened before validation, so a rejected request still
        // has a trace for the finally block to close.
        startTrace("Detail", request.isTndebug());

        try {

            // entityIds is checked before preprocessing; a missing list makes the catch return an
            // error response.
            RequestValidationUtil.validateMandatoryParameter("entityIds", request.getEntityIds());
            preprocessRequest(request);

            List<Entity> results = new ArrayList<>();
            for (String entityId : request.getEntityIds()) {
                if (isPlaceId(entityId)) {
                    // The inner request (or null) and the engine response both go to the
                    // converter; a null converted list adds nothing.
                    RequestWrapper<PlaceSearchRequest> placeDetailRequest = RequestConverter.toPlaceDetailRequest(request,
                            entityId, entityServiceConfig);
                    ResponseWrapper<PlaceSearchResponse> placeDetailResponse = ServiceFactory.getPlaceInfoService().search(placeDetailRequest);
                    List<Entity> placeResults = ResponseConverter.fromPlaceDetailResponse(request,
                            placeDetailRequest == null ? null : placeDetailRequest.getRequest(),
                            placeDetailResponse);
                    if (placeResults != null) {
                        results.addAll(placeResults);
                    }
                } else if (isRgcId(entityId)) {
                    // rgcDetail runs the public rgc() with its own validation, preprocessing and
                    // post-processing; only its results are used here and its status is not
                    // checked.
                    EntityDetailResponse rgcResponse = rgcDetail(entityId, request, context);
                    if (rgcResponse != null && rgcResponse.getResults() != null) {
                        results.addAll(rgcResponse.getResults());
                    }
                } else {
                    RequestWrapper<AddressInfoRequest> addressDetailRequest = RequestConverter.toAddressDetailRequest(
                            request, entityId, entityServiceConfig);
                    ResponseWrapper<GeoCodingResponse> addressDetailResponse = ServiceFactory.getAddressInfoService()
                            .search(addressDetailRequest);
                    List<Entity> addressResults = ResponseConverter.fromAddressDetailResponse(request,
                            addressDetailResponse);
                    if (addressResults != null) {
                        results.addAll(addressResults);
                    }
                }
            }
            response.setResults(results);
            response.setStatus(ResponseStatusUtil.createSuccessStatus());
            // Only category labels are decorated here; unlike search, no distance decoration is
            // applied.
            CategoryLabelDecorator.decorator(request, response);
        } catch (Throwable t) {
            ResponseStatusUtil.handleErrorResponse(request, response, t);
            return response;
        } finally {
            // Post-processing is done inline rather than through postProcessResponse: the time is
            // stored under "onboard-detail-timecost", and the STimer is popped only in debug mode,
            // through logTrace, matching the trace that is opened only in debug mode.
            long tResp = System.currentTimeMillis() - begin;
            response.setResponseTime(tResp);
            response.setReferenceId(request.getReferenceId());

            if (request.isTndebug()) {
                Map<String, Object> debug = response.getDebugInfo();
                // A new map is created when the response has none and is set on the response after
                // the entries are added.
                if (debug == null) {
                    debug = new HashMap<>();
                }
                debug.put("onboard-detail-timecost", String.valueOf(tResp));
                logTrace(debug);
                response.setDebugInfo(debug);
            }
        }

        return response;
    }

    /**
     * Overload for callers that have no engine debug text.
     */
    private static void postProcessResponse(EntityRequest request, EntityResponseBasic response, long timeCost) {
        postProcessResponse(request, response, timeCost, null);
    }

    /**
     * Pops the STimer first, even when no trace was opened, then stamps the response time. A null
     * request (from version()) gets a fresh reference id; otherwise the request's reference id is
     * copied. In debug mode the time is stored under the request's simple class name, e.g.
     * "EntitySearchRequest" mapped to "42", and logTrace pops a second time to attach the trace,
     * matching startTrace's create and push.
     */
    private static void postProcessResponse(EntityRequest request, EntityResponseBasic response, long timeCost,
            String onboardDebugInfo) {
        STimer.pop();
        response.setResponseTime(timeCost);
        if (request == null) {
            response.setReferenceId(UUIDUtil.getUniqueID());
        } else {
            response.setReferenceId(request.getReferenceId());
            if (request.isTndebug()) {
                response.setReferenceId(request.getReferenceId());

                Map<String, Object> debug = response.getDebugInfo();
                if (debug == null) {
                    debug = new HashMap<>();
                    response.setDebugInfo(debug);
                }
                debug.put(request.getClass().getSimpleName(), String.valueOf(timeCost));

                if (onboardDebugInfo != null) {
                    debug.put("onboard-debug", onboardDebugInfo);
                }

                logTrace(debug);
            }
        }
    }

    /**
     * startsWithIgnoreCase is null-safe, so a null id is treated as neither a place id nor an RGC
     * id and goes to the address path.
     */
    private boolean isPlaceId(String entityId) {
        return StringUtils.startsWithIgnoreCase(entityId, "P-");
    }

    /**
     * Matched ignoring case; convertToRgcRequest later strips
     * EntityServiceConsts.RGC_ENTITY_PREFIX, also ignoring case.
     */
    private boolean isRgcId(String entityId) {
        return StringUtils.startsWithIgnoreCase(entityId, "LL-");
    }

    /**
     * Location is mandatory. Unlike rgcSearch, the engine request is built by RequestConverter;
     * converted results are copied into a fresh list, so a null conversion still yields an empty
     * result list.
     */
    @Override
    public EntityDetailResponse rgc(EntityRgcRequest request, EntityServiceContext context) {

        long t1 = System.currentTimeMillis();

        startTrace("RGC", request.isTndebug());

        EntityDetailResponse response = new EntityDetailResponse();
        try {
            List<Entity> results = new ArrayList<>();
            RequestValidationUtil.validateMandatoryParameter("location", request.getLocation());

            preprocessRequest(request);

            RequestWrapper<RGCRequest> rgcRequest = RequestConverter.toRgcRequest(request, entityServiceConfig);
            ResponseWrapper<RGCResponse> rgcResponse = ServiceFactory.getRGCService().search(rgcRequest);
            List<Entity> addressResults = ResponseConverter.fromRgcResponse(request, rgcResponse);
            if (addressResults != null) {
                results.addAll(addressResults);
            }
            response.setResults(results);
            response.setStatus(ResponseStatusUtil.createSuccessStatus());

        } catch (Throwable t) {
            ResponseStatusUtil.handleErrorResponse(request, response, t);
            return response;
        } finally {
            long tResp = System.currentTimeMillis() - t1;
            postProcessResponse(request, response, tResp);
        }
        return response;
    }

    /**
     * Public entry that turns an "LL-" id into a location and delegates to rgc(); if decoding
     * gives no location, rgc's mandatory-location check reports the error on the returned
     * response.
     */
    public EntityDetailResponse rgcDetail(String entityId, EntityDetailRequest detailRequest,
            EntityServiceContext context) {
        EntityRgcRequest rgcRequest = convertToRgcRequest(entityId, detailRequest);
        return rgc(rgcRequest, context);
    }

    /**
     * Copies only user, locale and request time; request and reference ids are not copied, so
     * preprocessing inside rgc() generates new ones.
     */
    private EntityRgcRequest convertToRgcRequest(String entityId, EntityDetailRequest detailRequest) {
        EntityRgcRequest rgcRequest = new EntityRgcRequest();
        rgcRequest.setUserId(detailRequest.getUserId());
        rgcRequest.setLocale(detailRequest.getLocale());
        rgcRequest.setRequestTime(detailRequest.getRequestTime());

        // The prefix is removed ignoring case and the remainder is decoded into a GeoPoint by
        // RGCEntityIdCodec.
        String encodedValue = StringUtils.removeStartIgnoreCase(entityId, EntityServiceConsts.RGC_ENTITY_PREFIX);
        GeoPoint location = RGCEntityIdCodec.decode(encodedValue);

        rgcRequest.setLocation(location);
        return rgcRequest;
    }

    /**
     * Locale is mandatory. Only ids and the API configuration are set, not the full preprocessing,
     * so no request time or default locale is applied; the API configuration is needed because the
     * older API derives the customer from it.
     */
    @Override
    public EntityCategoryResponse categories(EntityCategoryRequest request, EntityServiceContext context) {

        long t1 = System.currentTimeMillis();
        EntityCategoryResponse response = new EntityCategoryResponse();
        try {
            RequestValidationUtil.validateMandatoryParameter("locale", request.getLocale());
            setRequestAndSessionId(request);
            setApiConfiguration(request);

            // On the runtime instance that EntityRuntimeUtil checks for, the older category API is
            // always used and the engine's category tree is never consulted.
            if (EntityRuntimeUtil.isFordMY17Instance()) {
                getCategoriesFromOldApi(request, context, response);
            } else {
                // The engine's tree is read from a static field; it takes a converted locale,
                // whereas the older API receives the raw locale string.
                CategoryTreeInstance categoryTree = CategoryTreeInstance.CategoryTree;

                List<Category> categoriesList = null;
                if (categoryTree != null) {
                    // includeInvisible selects every localized category; otherwise only display
                    // categories are returned. The older API below applies the same rule.
                    if (request.isIncludeInvisible()) {
                        categoriesList = categoryTree.getLocalizedCategories(LocaleUtil.getLocale(request.getLocale()));
                        response.setCategories(categoriesList);
                    } else {
                        categoriesList = categoryTree
                                .getLocalizedDisplayCategories(LocaleUtil.getLocale(request.getLocale()));
                        response.setCategories(categoriesList);
                    }
                }
                // fall back to the old category api when the tree is missing or gave nothing
                if (categoryTree == null || CollectionUtils.isEmpty(categoriesList)) {
                    getCategoriesFromOldApi(request, context, response);
                }
            }
            response.setStatus(ResponseStatusUtil.createSuccessStatus());
        } catch (Throwable t) {
            ResponseStatusUtil.handleErrorResponse(request, response, t);
            return response;
        } finally {
            long tResp = System.currentTimeMillis() - t1;
            postProcessResponse(request, response, tResp);
        }
        return response;
    }

    /**
     * Looks up the customer from the request's API configuration and the region from
     * RequestConverter, then fetches a tree from CategoryTreeFactory; a null tree leaves the
     * categories unset while the caller still reports success.
     */
    private void getCategoriesFromOldApi(EntityCategoryRequest request, EntityServiceContext context,
            EntityCategoryResponse response) throws Exception {
        Customer customer = RequestConverter.getCustomer(request.getApiConfiguration());
        Region region = RequestConverter.getRegion();
        CategoryTree categoryTree = CategoryTreeFactory.getCategoryTree(customer, region);
        if (categoryTree != null) {
            if (request.isIncludeInvisible()) {
                response.setCategories(categoryTree.getLocalizedCategories(request.getLocale()));
            } else {
                response.setCategories(categoryTree.getLocalizedDisplayCategories(request.getLocale()));
            }
        }
    }

    /**
     * Sends the converted group request to the bounding box searcher and builds one EntityGroup
     * per returned GroupPOI, with its coordinates and one category group per category that has POI
     * ids. A null engine response gives null results; a response with no groups gives an empty
     * list.
     */
    @Override
    public EntityGroupSearchResponse groupSearch(EntityGroupSearchRequest request, EntityServiceContext context) {

        long t1 = System.currentTimeMillis();

        startTrace("GroupSearch", request.isTndebug());

        EntityGroupSearchResponse response = new EntityGroupSearchResponse();
        try {
            preprocessRequest(request);

            RequestWrapper<PlaceSearchRequest> requestWrapper = RequestConverter.toGroupRequest(request,
                    entityServiceConfig);
            ResponseWrapper<PlaceSearchResponse> placeResponse = ServiceFactory.getPlaceBoundingBoxSearchService()
                    .search(requestWrapper);
            if (placeResponse != null && placeResponse.getResponse() != null) {
                PlaceSearchResponse searchResponse = placeResponse.getResponse();
                List<EntityGroup> results = new ArrayList<>();
                if (searchResponse.getGroups() != null && searchResponse.getGroups().size() > 0) {
                    for (GroupPOI groupPoi : searchResponse.getGroups()) {
                        // Add 1 entity group
                        EntityGroup entityGroup = new EntityGroup();
                        // Group coordinates come straight from the GroupPOI latitude and
                        // longitude.
                        entityGroup.setGeoCoordinates(new GeoPoint(groupPoi.getLat(), groupPoi.getLon()));
                        List<CategoryGroup> categoryGroups = new ArrayList<>();
                        Set<Integer> categoryIds = groupPoi.getCategoryIds();
                        // Null category ids are skipped, and createCategoryGroup returns null for
                        // a category with no POI ids, so an EntityGroup can end up with an empty
                        // category group list.
                        if (categoryIds != null && categoryIds.size() > 0) {
                            for (Integer categoryId : categoryIds) {
                                if (categoryId != null) {
                                    CategoryGroup categoryGroup = createCategoryGroup(categoryId, groupPoi);
                                    if (categoryGroup != null) {
                                        categoryGroups.add(categoryGroup);
                                    }
                                }
                            }
                        }
                        entityGroup.setCategoryGroups(categoryGroups);
                        results.add(entityGroup);
                    }
                }
                response.setResults(results);
            } else {
                response.setResults(null);
            }

            response.setReferenceId(UUIDUtil.getUniqueID());
            response.setStatus(ResponseStatusUtil.createSuccessStatus());
        } catch (Throwable t) {
            ResponseStatusUtil.handleErrorResponse(request, response, t);
            return response;
        } finally {
            long tResp = System.currentTimeMillis() - t1;
            postProcessResponse(request, response, tResp);
        }
        return response;
    }

    /**
     * Package-visible and static. For example, category 7 whose POI id list is [a, b] gives a
     * CategoryGroup with id "7" and the place ids converted from a and b; a null category id or an
     * empty or missing POI list gives null.
     */
    static CategoryGroup createCategoryGroup(Integer categoryId, GroupPOI groupPoi) {
        CategoryGroup categoryGroup = null;
        if (categoryId != null) {
            List<String> poiIds = groupPoi.getPoiIds(categoryId);
            if (poiIds != null && poiIds.size() > 0) {
                // transform the poi ids into entity place ids
                List<String> groupPlaceIds = EmbeddedEntityService.getGroupPlaceIds(poiIds);
                categoryGroup = new CategoryGroup(categoryId.toString(), groupPlaceIds);
            }
        }
        return categoryGroup;
    }

    /**
     * Converts each POI id with ResponseConverter.getEntityPlaceId, keeping order and duplicates;
     * an empty input gives an empty list.
     */
    static List<String> getGroupPlaceIds(List<String> groupPoiIds) {
        List<String> groupPlaceIds = new ArrayList<>();
        for (String poiId : groupPoiIds) {
            groupPlaceIds.add(ResponseConverter.getEntityPlaceId(poiId));
        }
        return groupPlaceIds;
    }

    public ApiConfigFactory getApiConfigFactory() {
        return apiConfigFactory;
    }

    /**
     * Replaces the factory after construction; the new one is used from the next request's
     * setApiConfiguration call onward.
     */
    public void setApiConfigFactory(ApiConfigFactory apiConfigFactory) {
        this.apiConfigFactory = apiConfigFactory;
    }

    /**
     * Handle action reporting request. Stores the action for user insight personalization.
     */
    @Override
    public EntityActionReportingResponse action(EntityActionReportingRequest request, EntityServiceContext serviceContext) {
        // Storing happens only when personalization is enabled in the config and ServiceFactory
        // provides a user insight service; otherwise the call returns success without storing
        // anything.
        long begin = System.currentTimeMillis();
        EntityActionReportingResponse response = new EntityActionReportingResponse();
        try {
            if (entityServiceConfig.isEnableEmbeddedPersonalization()) {
                UserInsightService userInsightService = ServiceFactory.getUserInsightService();
                if (userInsightService != null) {
                    ActionStoring actionStoring = new ActionStoring(userInsightService);
                    Timer timer = new Timer();

                    timer.start();
                    // Parameters are accepted before the entity lookup, so they are handled ahead
                    // of the detail call that follows.
                    actionStoring.acceptParameters(request);
                    // The entity is fetched through detail(), a nested call with its own
                    // preprocessing and timing; it can return null when no result comes back.
                    Entity entityInfo = getEntityDetailForAction(request, serviceContext);

                    timer.start();
                    actionStoring.storeAction(request, entityInfo);
                    System.out.println("<- Action: storeAction(..) " + timer.stop());
                }
            }

            response.setStatus(ResponseStatusUtil.createSuccessStatus());
        } catch (Throwable t) {
            ResponseStatusUtil.handleErrorResponse(request, response, t);
            return response;
        } finally {
            long tResp = System.currentTimeMillis() - begin;
            postProcessResponse(request, response, tResp);
        }
        return response;
    }

    /**
     * Builds a basic-level detail request for the reported entity id, copying ids, locale, user,
     * debug flag and API configuration, and returns the first result or null. Unlike
     * detailInsteadOfSearch, the API key and address options are not copied.
     */
    private Entity getEntityDetailForAction(EntityActionReportingRequest request, EntityServiceContext serviceContext) {
        EntityDetailRequest detailRequest = new EntityDetailRequest();
        detailRequest.setContext(null);
        detailRequest.setRequestId(request.getRequestId());
        detailRequest.setReferenceId(request.getReferenceId());
        detailRequest.setDetailLevel(EntityDetailLevel.basic);
        detailRequest.setEntityIds(Arrays.asList(request.getEntityId()));
        detailRequest.setLocale(request.getLocale());
        detailRequest.setUserId(request.getUserId());
        detailRequest.setTndebug(request.isTndebug());
        detailRequest.setApiConfiguration(request.getApiConfiguration());
        EntityDetailResponse detailResponse = detail(detailRequest, serviceContext);
        if (detailResponse != null && detailResponse.getResults().size() > 0) {
            return detailResponse.getResults().get(0);
        }
        return null;
    }

    /**
     * Throws straight to the caller instead of returning an error response like the other APIs.
     */
    @Override
    public EntityDtsResponse drivingSearch(EntityDtsRequest request, EntityServiceContext serviceContext) {
        throw new UnsupportedOperationException("driving search is not supported on embedded");
    }

    /**
     * Also throws straight to the caller rather than returning an error response.
     */
    @Override
    public EntityDtsFilterResponse drivingFilterSearch(EntityDtsFilterRequest request,
            EntityServiceContext serviceContext) {
        throw new UnsupportedOperationException("driving filter search is not supported on embedded");
    }

    /**
     * For each EntityVersionResponse.Data constant, looks up its name in metainfo and stores the
     * value upper-cased; for example "v2.1a" becomes "V2.1A", and absent keys are left out. The
     * engine version comes from a classpath file. A null request is passed to error handling and
     * post-processing, so the reference id is a fresh UUID.
     */
    @Override
    public EntityVersionResponse version() {
        EntityVersionResponse response = new EntityVersionResponse();
        long begin = System.currentTimeMillis();
        try {
            Map<EntityVersionResponse.Data, String> dataVersions = new HashMap<>();

            EntityVersionResponse.Data[] values = EntityVersionResponse.Data.values();
            for (EntityVersionResponse.Data propertyKey : values) {
                String propertyValue = configuration.getString(propertyKey.name());
                if (propertyValue != null) {
                    dataVersions.put(propertyKey, propertyValue.toUpperCase());
                }
            }
            response.setDataVersions(dataVersions);

            Properties prop = new Properties();
            // try-with-resources closes the stream; when the resource is absent, no properties are
            // loaded and the engine version is set to null.
            try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(ENTITY_VERSION_PROPERTIES)) {
                if (in != null) {
                    prop.load(in);
                }
            }
            response.setEngineVersion(prop.getProperty(RELEASE_VERSION));

            response.setStatus(ResponseStatusUtil.createSuccessStatus());
        } catch (Throwable t) {
            ResponseStatusUtil.handleErrorResponse(null, response, t);
            return response;
        } finally {
            long tResp = System.currentTimeMillis() - begin;
            postProcessResponse(null, response, tResp);
        }
        return response;
    }

    /**
     * Traces every call regardless of the debug flag. Categories, exits and each exit's location
     * are validated before preprocessing; the request then goes through the plain place search
     * service. Returned exits have their entity ids rewritten in place to place ids, while empty
     * ids are left as they are.
     */
    @Override
    public EntityExitSearchResponse exitSearch(EntityExitSearchRequest request, EntityServiceContext serviceContext) {

        startTrace("exitSearch");

        long begin = System.currentTimeMillis();
        EntityExitSearchResponse entityResponse = new EntityExitSearchResponse();

        try {

            // A null list and an empty list are both rejected as missing.
            if (request.getCategories() == null || request.getCategories().size() == 0) {
                throw new EntityInvalidRequestException("Missing Mandatory parameter: categories");
            }

            if (request.getExits() == null || request.getExits().size() == 0) {
                throw new EntityInvalidRequestException("Missing Mandatory parameter: exits");
            }
            // Every exit must carry a location; the first exit without one rejects the whole
            // request.
            for (EntityExit entityExit : request.getExits()) {
                if (entityExit.getExitLocation() == null) {
                    throw new EntityInvalidRequestException("Missing Mandatory parameter: exits.exitLocation");
                }
            }

            preprocessRequest(request);

            RequestWrapper<PlaceSearchRequest> coseRequest = RequestConverter.toExitSearchRequest(request,
                    entityServiceConfig);
            ResponseWrapper<PlaceSearchResponse> coseResponse = ServiceFactory.getPlaceSearchService()
                    .search(coseRequest);

            // Exits are set on the response only when the engine returned a list; otherwise the
            // field stays unset while the status is still success.
            if (coseResponse.getResponse() != null && coseResponse.getResponse().getEntityExitList() != null) {
                List<EntityExit> entityExitList = coseResponse.getResponse().getEntityExitList();
                for (EntityExit entityExit : entityExitList) {
                    if (StringUtils.isNotEmpty(entityExit.getEntityId())) {
                        entityExit.setEntityId(ResponseConverter.getEntityPlaceId(entityExit.getEntityId()));
                    }
                }
                entityResponse.setExits(entityExitList);
            }

            entityResponse.setStatus(ResponseStatusUtil.createSuccessStatus());
            entityResponse.setReferenceId(request.getReferenceId());

        } catch (Throwable t) {
            ResponseStatusUtil.handleErrorResponse(request, entityResponse, t);
            return entityResponse;
        } finally {
            long tResp = System.currentTimeMillis() - begin;
            postProcessResponse(request, entityResponse, tResp);
        }
        return entityResponse;
    }

    @Override
    public EntityDiscoverCategoryResponse discoverCategory(EntityDiscoverCategoryRequest request,
            EntityServiceContext serviceContext) {

        // Location and a non-empty categories list are mandatory; the request is converted with
        // the CATEGORY discover type and sent to the place discover service.
        ServiceExecutor<EntityDiscoverCategoryRequest, EntityDiscoverCategoryResponse, PlaceDiscoverRequest, PlaceDiscoverResponse> serviceExecutor = new ServiceExecutor<EntityDiscoverCategoryRequest, EntityDiscoverCategoryResponse, PlaceDiscoverRequest, PlaceDiscoverResponse>() {

            @Override
            protected RequestWrapper<PlaceDiscoverRequest> toServiceRequest(EntityDiscoverCategoryRequest request)
                    throws Exception {
                if (request.getLocation() == null) {
                    throw new EntityInvalidRequestException("Missing Mandatory parameter: location");
                }
                if (request.getCategories() == null || request.getCategories().size() == 0) {
                    throw new EntityInvalidRequestException("Missing Mandatory parameter: category");
                }
                return RequestConverter.toDiscoverRequest(request, entityServiceConfig,
                        PlaceDiscoverContext.PlaceDiscoverType.CATEGORY);
            }

            @Override
            protected ResponseWrapper<PlaceDiscoverResponse> doExecute(
                    RequestWrapper<PlaceDiscoverRequest> serviceRequest) throws SearchFlowException {
                return ServiceFactory.getPlaceDiscoverService().search(serviceRequest);
            }

            @Override
            protected EntityDiscoverCategoryResponse toEntityResponse(
                    ResponseWrapper<PlaceDiscoverResponse> serviceResponse) {
                return ResponseConverter.fromDiscoverCategoryResponse(serviceResponse);
            }

            @Override
            protected EntityDiscoverCategoryResponse createEntityResponse() {
                return new EntityDiscoverCategoryResponse();
            }

            @Override
            protected String getApiName() {
                return "discoverCategory";
            }
        };
        return serviceExecutor.execute(request);
    }

    @Override
    public EntityDiscoverBrandResponse discoverBrand(EntityDiscoverBrandRequest request,
            EntityServiceContext context) {

        // Applies the same checks as discoverCategory, including a non-empty categories list; only
        // the CHAIN discover type and the response conversion differ.
        ServiceExecutor<EntityDiscoverBrandRequest, EntityDiscoverBrandResponse, PlaceDiscoverRequest, PlaceDiscoverResponse> serviceExecutor = new ServiceExecutor<EntityDiscoverBrandRequest, EntityDiscoverBrandResponse, PlaceDiscoverRequest, PlaceDiscoverResponse>() {

            @Override
            protected RequestWrapper<PlaceDiscoverRequest> toServiceRequest(EntityDiscoverBrandRequest request)
                    throws Exception {
                if (request.getLocation() == null) {
                    throw new EntityInvalidRequestException("Missing Mandatory parameter: location");
                }
                if (request.getCategories() == null || request.getCategories().size() == 0) {
                    throw new EntityInvalidRequestException("Missing Mandatory parameter: category");
                }
                return RequestConverter.toDiscoverRequest(request, entityServiceConfig,
                        PlaceDiscoverContext.PlaceDiscoverType.CHAIN);
            }

            @Override
            protected ResponseWrapper<PlaceDiscoverResponse> doExecute(
                    RequestWrapper<PlaceDiscoverRequest> serviceRequest) throws SearchFlowException {
                return ServiceFactory.getPlaceDiscoverService().search(serviceRequest);
            }

            @Override
            protected EntityDiscoverBrandResponse toEntityResponse(
                    ResponseWrapper<PlaceDiscoverResponse> serviceResponse) {
                return ResponseConverter.fromDiscoverBrandResponse(serviceResponse);
            }

            @Override
            protected EntityDiscoverBrandResponse createEntityResponse() {
                return new EntityDiscoverBrandResponse();
            }

            @Override
            protected String getApiName() {
                return "discoverBrand";
            }
        };
        return serviceExecutor.execute(request);
    }

    /**
     * Inner, non-static class so execute can use the enclosing instance's preprocessing, tracing
     * and config. EReq and EResp are the entity-level request and response; SReq and SResp are the
     * engine request and response. Subclasses supply the conversion, the engine call, the empty
     * response and the API name used for tracing.
     */
    protected abstract class ServiceExecutor<EReq extends EntityRequest, EResp extends EntityResponseBasic, SReq extends ServiceRequest, SResp> {

        /**
         * Steps run in a fixed order: start time, trace named by getApiName, empty response,
         * preprocessing, conversion, engine call, back-conversion, success status. Any Throwable,
         * including validation failures in toServiceRequest, becomes an error status, and the
         * finally block post-processes both outcomes.
         */
        public EResp execute(EReq entityRequest) {
            long begin = System.currentTimeMillis();
            startTrace(getApiName(), entityRequest.isTndebug());
            // Created up front so the error path always has an object to fill; on success it is
            // replaced by the object toEntityResponse returns.
            EResp entityResponse = createEntityResponse();
            try {
                preprocessRequest(entityRequest);
                RequestWrapper<SReq> serviceRequest = toServiceRequest(entityRequest);
                ResponseWrapper<SResp> serviceResponse = doExecute(serviceRequest);
                entityResponse = toEntityResponse(serviceResponse);

                entityResponse.setStatus(ResponseStatusUtil.createSuccessStatus());
            } catch (Throwable t) {
                // When conversion or the engine call fails, the error lands on the pre-created
                // response; returning here still runs the finally block.
                ResponseStatusUtil.handleErrorResponse(entityRequest, entityResponse, t);
                return entityResponse;
            } finally {
                long responseTime = System.currentTimeMillis() - begin;
                postProcessResponse(entityRequest, entityResponse, responseTime);
            }
            return entityResponse;
        }

        /**
         * Validates the entity request and converts it; throwing here is the intended way to
         * reject a request, since execute turns the exception into an error status.
         */
        protected abstract RequestWrapper<SReq> toServiceRequest(EReq entityRequest) throws Exception;

        /**
         * Calls the engine service with the converted wrapper.
         */
        protected abstract ResponseWrapper<SResp> doExecute(RequestWrapper<SReq> serviceRequest) throws Exception;

        /**
         * Converts the engine response; the returned object becomes the response execute stamps
         * and returns.
         */
        protected abstract EResp toEntityResponse(ResponseWrapper<SResp> serviceResponse) throws Exception;

        /**
         * Supplies the empty response execute fills on the error path.
         */
        protected abstract EResp createEntityResponse();

        /**
         * Names the trace opened for debug requests.
         */
        protected abstract String getApiName();
    }
}
