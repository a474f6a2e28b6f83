/*
 * Implements the entity service operations by calling a remote cloud endpoint over HTTP and
 * turning the JSON replies into typed response objects. Most public operations follow one path: a
 * private helper builds a URL from the configured endpoint plus query parameters, or serialises
 * the request to JSON for the POST-based ones. It sends that through the shared connection with a
 * timeout taken from the configuration for that operation, and the reply text is parsed with
 * EntityJsonConverter. Failures inside that path are caught and turned into an empty response
 * carrying an error status, and when the request asks for debug output, elapsed times are written
 * into the response's debug map.
 */
package com.fenvovel.entity.bindings.android.cloud;

import com.fenvovel.entity.bindings.android.EntityException;
import com.fenvovel.entity.bindings.android.EntityService;
import com.fenvovel.entity.bindings.android.EntityServiceConfig;
import com.fenvovel.entity.bindings.android.EntityServiceContext;
import com.fenvovel.entity.bindings.android.cloud.converter.RequestConverter;
import com.fenvovel.entity.bindings.android.cloud.converter.SearchResponseConverter;
import com.fenvovel.entity.bindings.android.cloud.util.URLParamBuilder;
import com.fenvovel.entity.bindings.android.cloud.util.URLUtil;
import com.fenvovel.entity.bindings.android.commons.util.PolylineUtils;
import com.fenvovel.entity.bindings.android.helper.EntityServiceStatusHelper;
import com.fenvovel.entity.bindings.android.response.ResponseStatusHelper;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.json.EntityJsonConverter;
import com.fenvovel.entity.service.model.v4.EntityActionReportingRequest;
import com.fenvovel.entity.service.model.v4.EntityActionReportingResponse;
import com.fenvovel.entity.service.model.v4.EntityCategoryRequest;
import com.fenvovel.entity.service.model.v4.EntityCategoryResponse;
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
import com.fenvovel.entity.service.model.v4.EntityExitSearchRequest;
import com.fenvovel.entity.service.model.v4.EntityExitSearchResponse;
import com.fenvovel.entity.service.model.v4.EntityGroupSearchRequest;
import com.fenvovel.entity.service.model.v4.EntityGroupSearchResponse;
import com.fenvovel.entity.service.model.v4.EntityRequest;
import com.fenvovel.entity.service.model.v4.EntityRgcRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchResponse;
import com.fenvovel.entity.service.model.v4.EntityServiceStatus;
import com.fenvovel.entity.service.model.v4.EntitySuggestionRequest;
import com.fenvovel.entity.service.model.v4.EntitySuggestionResponse;
import com.fenvovel.entity.service.model.v4.EntityVersionResponse;
import com.fenvovel.entity.service.model.v4.EntityWordSuggestionRequest;
import com.fenvovel.entity.service.model.v4.EntityWordSuggestionResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cloud access implementation of EntityService, accessing Cloud service directly
 */

public class CloudEntityService implements EntityService {
    /**
     * Transport for every GET and POST in this class; the constructor never leaves it null because
     * it substitutes a DefaultCloudConnection.
     */
    private CloudConnectionInterface connection;
    /**
     * Supplies the cloud endpoint that every URL is built from and the per-operation timeouts, and
     * is also handed to CloudHttpService on each call.
     */
    private EntityServiceConfig entityServiceConfig;
    
    /**
     * Pattern used by formatDate, so dates go to the server as a four-digit year, two-digit month
     * and two-digit day joined by hyphens, with no time part.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    
    /**
     * Creates an instance of CloudEntityService
     * 
     * @param connection - the remote connection interface
     * @param entityServiceConfig - Entity service configuration
     */

    public CloudEntityService(CloudConnectionInterface connection, EntityServiceConfig entityServiceConfig) {
        this.connection = connection;
        this.entityServiceConfig = entityServiceConfig;
        // A null connection falls back to the default implementation so doHttpGet and doHttpPost
        // can use the field without further checks.
        if (this.connection == null) {
            this.connection = new DefaultCloudConnection();
        }
    }
    
    /**
     * Creates an instance of CloudEntityService, using the default remote connection interface {@link DefaultCloudConnection}
     * 
     * @param entityServiceConfig - Entity service configuration
     */

    public CloudEntityService(EntityServiceConfig entityServiceConfig) {
        // Passing null here makes the other constructor pick DefaultCloudConnection.
        this(null, entityServiceConfig);
    }

    /**
	 * {@inheritDoc}
	 */

    @Override
    public EntitySuggestionResponse suggestions(final EntitySuggestionRequest request, final EntityServiceContext serviceContext) {
        // Both timestamps start at 0 and are set only when the stage they mark finishes; if the
        // call or the parse throws first, the 0 is used as is in the debug differences below.
        long responseTimestamp = 0;
        long conversionTimestamp = 0;
        long begin = System.currentTimeMillis();

        EntitySuggestionResponse response = null;
        // The remote call and the JSON parse share one try block, so a failure in either replaces
        // the response with a fresh empty one carrying the error status.
        try {
            String json = callRemoteSuggestionsService(request, serviceContext);
            responseTimestamp = System.currentTimeMillis();
            response = EntityJsonConverter.fromJson(json, EntitySuggestionResponse.class);
            conversionTimestamp = System.currentTimeMillis();
        } catch (Throwable t) {
            response = new EntitySuggestionResponse();
            ResponseStatusHelper.handleError(t, response);
        } finally {
            // Timing is recorded in finally so it is filled on both the success and the error
            // response. Example: begin 1000, call done 1250, parse done 1262 and end 1263 give
            // total 263, call 250 and convertion 12 milliseconds.
            long end = System.currentTimeMillis();
            // Fill debug info
            if (request.isTndebug()) {
                // A debug map that came back in the parsed JSON is extended rather than replaced,
                // so server-supplied entries sit alongside the timing keys; a new map is attached
                // only when none exists.
                Map<String, Object> debug = response.getDebugInfo();
                if (debug == null) {
                    debug = new HashMap<String, Object>();
                    response.setDebugInfo(debug);
                }
                // Values are stored as decimal strings of milliseconds, not as numbers.
                debug.put("suggestion-timecost-total", String.valueOf(end - begin));
                debug.put("suggestion-timecost-call", String.valueOf(responseTimestamp - begin));
                debug.put("suggestion-timecost-convertion", String.valueOf(conversionTimestamp - responseTimestamp));        
            }
        }

        return response;
    }
    
    /**
     * Builds the URL, then issues a GET bounded by the suggestion timeout from the configuration.
     */
    private String callRemoteSuggestionsService(EntitySuggestionRequest request, EntityServiceContext context) throws EntityException {
        String url = createSuggestionsUrl(request);
        return doHttpGet(url, request, context, entityServiceConfig.getSuggestionTimeout());
    }

    private String createSuggestionsUrl(EntitySuggestionRequest request) {
        // The base URL for the suggestion endpoint comes from URLUtil; the parameters collected
        // below are appended to it as a query string.
        String url = URLUtil.getSuggestionsUrl(entityServiceConfig.getCloudEndPoint());
        URLParamBuilder paramBuilder = new URLParamBuilder();
        
        // Add URL property
        paramBuilder.addUrlParameter("query", request.getQuery());
        // formatLocation returns null for a missing location; how a null value is treated is
        // decided inside URLParamBuilder.
        paramBuilder.addUrlParameter("location", formatLocation(request.getLocation()));
        paramBuilder.addUrlParameter("limit", request.getLimit());
        paramBuilder.addUrlParameter("intent", request.getIntent());
        paramBuilder.addUrlParameter("user_id", request.getUserId());
        paramBuilder.addUrlParameter("locale", request.getLocale());
        paramBuilder.addUrlParameter("intent", request.getIntent());
        
        // Base URL and query string are joined directly, so any separator between them must come
        // from getQueryString.
        return url + paramBuilder.getQueryString();
    }

    /**
	 * {@inheritDoc}
	 */
    
    @Override
    public EntitySearchResponse search(final EntitySearchRequest request, final EntityServiceContext context) {
        EntitySearchResponse response = null;
        long responseTimestamp = 0;
        long conversionTimestamp = 0;
        long begin = System.currentTimeMillis();
        
        try {
            // Search runs the same steps as the other GET operations plus a pagination step after
            // parsing.
            String json = callRemoteSearchService(request, context);
            responseTimestamp = System.currentTimeMillis();
            response = EntityJsonConverter.fromJson(json, EntitySearchResponse.class);
            // Pagination context is set before the conversion timestamp, so its cost is counted in
            // the convertion figure; it does not run on the error path, where the response is
            // created empty.
            SearchResponseConverter.setPaginationContext(response);
            conversionTimestamp = System.currentTimeMillis();
        } catch (Throwable t) {
            response = new EntitySearchResponse();
            ResponseStatusHelper.handleError(t, response);
        } finally {
            long end = System.currentTimeMillis();
            // Fill debug info
            if (request.isTndebug()) {
                Map<String, Object> debug = response.getDebugInfo();
                if (debug == null) {
                    debug = new HashMap<String, Object>();
                    response.setDebugInfo(debug);
                }
                debug.put("search-timecost-total", String.valueOf(end - begin));
                debug.put("search-timecost-call", String.valueOf(responseTimestamp - begin));
                debug.put("search-timecost-convertion", String.valueOf(conversionTimestamp - responseTimestamp));        
            }
        }
        
        return response;
    }

    /**
     * Passes null for both request and context, so CloudHttpService receives no request data for
     * this call; the search timeout bounds it.
     */
    private String callRemoteVersionService() throws EntityException {
        String url = createVersionUrl();
        return doHttpGet(url, null, null, entityServiceConfig.getSearchTimeout());
    }
    
    private String callRemoteSearchService(EntitySearchRequest request, EntityServiceContext context) throws EntityException {
        String url = createSearchUrl(request);
        // Search calls are bounded by the search timeout from the configuration.
        return doHttpGet(url, request, context, entityServiceConfig.getSearchTimeout());
    }
    
    private String createVersionUrl() {
        // The version URL carries no query parameters.
        return URLUtil.getVersionUrl(entityServiceConfig.getCloudEndPoint());
    }

    private String createSearchUrl(EntitySearchRequest request) {
        // Optional geometry and filters below are added only when present; the remaining fields
        // are always handed to the builder.
        String url = URLUtil.getSearchUrl(entityServiceConfig.getCloudEndPoint());
        URLParamBuilder paramBuilder = new URLParamBuilder();
        
        paramBuilder.addUrlParameter("query", request.getQuery());
        paramBuilder.addUrlParameter("location", formatLocation(request.getLocation()));
        // An empty route list is skipped as well as a null one, so PolylineUtils is only given a
        // list with at least one point.
        if (request.getRoutes() != null && request.getRoutes().size() > 0) {
            paramBuilder.addUrlParameter("route", PolylineUtils.encodePolyLine(request.getRoutes()));
        }
        if (request.getBbox() != null) {
            // The bounding box is sent in whatever form its toString produces.
            paramBuilder.addUrlParameter("bbox", request.getBbox().toString());
        }
        if (request.getPolygon() != null) {
            // RequestConverter turns the polygon's vertices into one parameter value.
            String polygon = RequestConverter.formatGeoPoints(request.getPolygon());
            paramBuilder.addUrlParameter("polygon", polygon);
        }
        
        // Add brand filter
        if (request.getBrandIds() != null) {
            // Brand ids are joined with commas by formatList, so ids 12 and 40 become "12,40".
            paramBuilder.addUrlParameter("f.brand.list", formatList(request.getBrandIds()));
        }
        if (request.getMatchType() != null) {
            // The match type enum is sent by its constant name.
            paramBuilder.addUrlParameter("match_type", request.getMatchType().name());
        }
        if (request.getAddressLine() != null) {
            // The address line is sent as its line number rather than as the enum value itself.
            paramBuilder.addUrlParameter("address_line", request.getAddressLine().getLineNumber());
        }
        if (request.getAddressHiddenElement() != null) {
            paramBuilder.addUrlParameter("address_hidden_elements", formatList(request.getAddressHiddenElement()));
        }
        
        // From here on fields are passed without a null guard in this method; the numeric paging
        // and filter fields use the three-argument overload of addUrlParameter.
        paramBuilder.addUrlParameter("f.radius", request.getRadius(), false);
        // formatList gives null for a null category list but an empty string for an empty one, and
        // the builder receives whichever it returns.
        paramBuilder.addUrlParameter("f.cat.list", formatList(request.getCategories()));
        paramBuilder.addUrlParameter("offset", request.getOffset(), false);
        paramBuilder.addUrlParameter("limit", request.getLimit(), false);
        paramBuilder.addUrlParameter("context", request.getContext());
        paramBuilder.addUrlParameter("intent", request.getIntent(), false);
        paramBuilder.addUrlParameter("sort", request.getSort(), false);
        paramBuilder.addUrlParameter("user_id", request.getUserId());
        paramBuilder.addUrlParameter("locale", request.getLocale());
        
        return url + paramBuilder.getQueryString();
    }

	/**
	 * {@inheritDoc}
	 */

    @Override
	public EntityWordSuggestionResponse wordSuggestion(final EntityWordSuggestionRequest request, final EntityServiceContext context) {
        EntityWordSuggestionResponse response = null;
        long responseTimestamp = 0;
        long conversionTimestamp = 0;
        long begin = System.currentTimeMillis();
        
        try {
            // Word suggestion builds its URL inside the call helper rather than in a separate
            // create method.
            String json = callRemoteWordSuggestionService(request, context);
            
            responseTimestamp = System.currentTimeMillis();
            response = EntityJsonConverter.fromJson(json, EntityWordSuggestionResponse.class);

            conversionTimestamp = System.currentTimeMillis();
        } catch (Throwable t) {
            response = new EntityWordSuggestionResponse();
            ResponseStatusHelper.handleError(t, response);
        } finally {
            long end = System.currentTimeMillis();
            // Fill debug info
            if (request.isTndebug()) {
                Map<String, Object> debug = response.getDebugInfo();
                if (debug == null) {
                    debug = new HashMap<String, Object>();
                    response.setDebugInfo(debug);
                }
                // These timing entries use the detail- key prefix, the same keys that detail,
                // discoverCategory and discoverBrand write.
                debug.put("detail-timecost-total", String.valueOf(end - begin));
                debug.put("detail-timecost-call", String.valueOf(responseTimestamp - begin));
                debug.put("detail-timecost-convertion", String.valueOf(conversionTimestamp - responseTimestamp));        
            }
        }
        
        return response;
	}
    
    private String callRemoteWordSuggestionService(EntityWordSuggestionRequest request, EntityServiceContext context) throws EntityException {
        // Builds the word-suggestion query inline, then sends it as a GET.
        String url = URLUtil.getWordSuggestionUrl(entityServiceConfig.getCloudEndPoint());
        
        URLParamBuilder paramBuilder = new URLParamBuilder();
        
        paramBuilder.addUrlParameter("user_id", request.getUserId());
        paramBuilder.addUrlParameter("locale", request.getLocale());
        paramBuilder.addUrlParameter("query", request.getQuery());
        if (request.getIntent() != null) {
            // Intent is an enum here and is sent by its constant name only when it is set.
            paramBuilder.addUrlParameter("intent", request.getIntent().name());
        }

        paramBuilder.addUrlParameter("location", formatLocation(request.getLocation()));
        paramBuilder.addUrlParameter("limit", request.getLimit());
        paramBuilder.addUrlParameter("locale", request.getLocale());
        paramBuilder.addUrlParameter("wtag", request.getWtag());
 
        String requestUrl = url + paramBuilder.getQueryString();
        
        // Bounded by the word-suggestion timeout from the configuration.
        return doHttpGet(requestUrl, request, context, entityServiceConfig.getWordSuggestionTimeout());
    }

	/**
	 * {@inheritDoc}
	 */

    @Override
    public EntityDetailResponse detail(final EntityDetailRequest request, final EntityServiceContext context) {
        EntityDetailResponse response = null;
        long responseTimestamp = 0;
        long conversionTimestamp = 0;
        long begin = System.currentTimeMillis();
        
        try {
            // Sends the detail GET; the reply is parsed into EntityDetailResponse below.
            String json = callRemoteDetailService(request, context);
            
            responseTimestamp = System.currentTimeMillis();
            
            response = EntityJsonConverter.fromJson(json, EntityDetailResponse.class);
            conversionTimestamp = System.currentTimeMillis();
        } catch (Throwable t) {
            response = new EntityDetailResponse();
            ResponseStatusHelper.handleError(t, response);
        } finally {
            long end = System.currentTimeMillis();
            // Fill debug info
            if (request.isTndebug()) {
                Map<String, Object> debug = response.getDebugInfo();
                if (debug == null) {
                    debug = new HashMap<String, Object>();
                    response.setDebugInfo(debug);
                }
                debug.put("detail-timecost-total", String.valueOf(end - begin));
                debug.put("detail-timecost-call", String.valueOf(responseTimestamp - begin));
                debug.put("detail-timecost-convertion", String.valueOf(conversionTimestamp - responseTimestamp));        
            }
        }
        
        return response;
    }

    private String callRemoteDetailService(EntityDetailRequest request, EntityServiceContext context) throws EntityException {
        String url = createDetailUrl(request);
        // Detail calls are bounded by the detail timeout from the configuration.
        return doHttpGet(url, request, context, entityServiceConfig.getDetailTimeout());
    }

    private String createDetailUrl(EntityDetailRequest request) {
        // Address options are added only when set; the entity, date and facet fields follow
        // without a guard.
        String url = URLUtil.getDetailUrl(entityServiceConfig.getCloudEndPoint());
        URLParamBuilder paramBuilder = new URLParamBuilder();
        
        if (request.getAddressLine() != null) {
            paramBuilder.addUrlParameter("address_line", request.getAddressLine().getLineNumber());
        }
        if (request.getAddressHiddenElement() != null) {
            paramBuilder.addUrlParameter("address_hidden_elements", formatList(request.getAddressHiddenElement()));
        }
              
        // Several entity ids go out as one comma-separated value, so ids a1 and b2 become "a1,b2";
        // null ids in the list are dropped by formatList.
        paramBuilder.addUrlParameter("entity_id", formatList(request.getEntityIds()));
        paramBuilder.addUrlParameter("detail_level", request.getDetailLevel());
        // The date is reduced to the yyyy-MM-dd form by formatDate, and a null date stays null.
        paramBuilder.addUrlParameter("date", formatDate(request.getDate()));
        paramBuilder.addUrlParameter("context", request.getContext());
        paramBuilder.addUrlParameter("user_id", request.getUserId());
        paramBuilder.addUrlParameter("locale", request.getLocale());
        // Facets are joined with commas in the same way as entity ids.
        paramBuilder.addUrlParameter("facet", formatList(request.getFacets()));
        
        return url + paramBuilder.getQueryString();
    }
    
    private String callRemoteDiscoverCategoryService(EntityDiscoverCategoryRequest request, EntityServiceContext context) throws EntityException {
        // Discover-category builds its query inline; the category list goes under cat.list,
        // without the f. prefix that search uses.
        String url = URLUtil.getDiscoverCategoryUrl(entityServiceConfig.getCloudEndPoint());
        
        URLParamBuilder paramBuilder = new URLParamBuilder();
        
        paramBuilder.addUrlParameter("user_id", request.getUserId());
       
        paramBuilder.addUrlParameter("location", formatLocation(request.getLocation()));
        paramBuilder.addUrlParameter("cat.list", formatList(request.getCategories()));
        paramBuilder.addUrlParameter("radius", request.getRadius());
        paramBuilder.addUrlParameter("limit", request.getLimit());
        paramBuilder.addUrlParameter("locale", request.getLocale());
        
        String requestUrl = url + paramBuilder.getQueryString();
        
        // Uses the discover timeout, which discoverBrand shares.
        return doHttpGet(requestUrl, request, context, entityServiceConfig.getDiscoverTimeout());
    }
    
	/**
	 * {@inheritDoc}
	 */

    @Override
    public EntityDetailResponse rgc(EntityRgcRequest request, EntityServiceContext context) {
        long responseTimestamp = 0;
        long conversionTimestamp = 0;
        long begin = System.currentTimeMillis();
        
        EntityDetailResponse response = null;
        try {
            // The reverse-geocoding reply is parsed into EntityDetailResponse, the same type that
            // detail returns.
            String json = callRemoteRgcService(request, context);
            responseTimestamp = System.currentTimeMillis();
            response = EntityJsonConverter.fromJson(json, EntityDetailResponse.class);
            conversionTimestamp = System.currentTimeMillis();
        } catch (Throwable t) {
            response = new EntityDetailResponse();
            ResponseStatusHelper.handleError(t, response);
        } finally {
            long end = System.currentTimeMillis();
            // Fill debug info
            if (request.isTndebug()) {
                Map<String, Object> debug = response.getDebugInfo();
                if (debug == null) {
                    debug = new HashMap<String, Object>();
                    response.setDebugInfo(debug);
                }
                debug.put("rgc-timecost-total", String.valueOf(end - begin));
                debug.put("rgc-timecost-call", String.valueOf(responseTimestamp - begin));
                debug.put("rgc-timecost-convertion", String.valueOf(conversionTimestamp - responseTimestamp));        
            }
        }
        
        return response;
    }

    private String callRemoteRgcService(EntityRgcRequest request, EntityServiceContext context) throws EntityException {
        String url = createRgcUrl(request);
        // Bounded by the rgc timeout from the configuration.
        return doHttpGet(url, request, context, entityServiceConfig.getRgcTimeout());
    }
    
    private String createRgcUrl(EntityRgcRequest request) {
        // Location is sent as "lat,lon", with address options and intent added only when set.
        String url = URLUtil.getRgcUrl(entityServiceConfig.getCloudEndPoint());
        URLParamBuilder paramBuilder = new URLParamBuilder();
        
        if (request.getAddressLine() != null) {
            paramBuilder.addUrlParameter("address_line", request.getAddressLine().getLineNumber());
        }
        if (request.getAddressHiddenElement() != null) {
            paramBuilder.addUrlParameter("address_hidden_elements", formatList(request.getAddressHiddenElement()));
        }
        
        paramBuilder.addUrlParameter("location", formatLocation(request.getLocation()));
        paramBuilder.addUrlParameter("user_id", request.getUserId());
        paramBuilder.addUrlParameter("locale", request.getLocale());
        if (request.getIntent() != null) {
        // Intent is sent by its enum constant name only when it is set.
        paramBuilder.addUrlParameter("intent", request.getIntent().name());
        }

        return url + paramBuilder.getQueryString();
    }

    /**
     * A missing point yields null, leaving the builder to decide what to do with the parameter.
     */
    private String formatLocation(GeoPoint latLon) {
        if (latLon == null) {
            return null;
        }
        // Coordinates use Java's default number-to-string conversion, so latitude 37.5 and
        // longitude -122.25 give "37.5,-122.25".
        return latLon.getLatitude() + "," + latLon.getLongitude();
    }
    
    /**
     * A null list yields null, while an empty or all-null list yields an empty string, so callers
     * can tell "not given" from "given but empty".
     */
    private String formatList(List<?> list) {
        if (list == null) {
            return null;
        }

        StringBuilder s = new StringBuilder();
        // Elements are written with toString and null elements are skipped, so [5, null, 7]
        // becomes "5,7".
        for (Object cat : list) {
            if (cat != null) {
                // A comma goes in only after something has been written, so no leading, trailing
                // or doubled comma appears when nulls are skipped.
                if (s.length() > 0) {
                    s.append(",");
                }
                s.append(cat.toString());
            }
        }
        
        return s.toString();
    }

    private String formatDate(Date date) {
        if (date != null) {
            // A new SimpleDateFormat is made per call because that class holds mutable state and
            // must not be shared between threads; it formats in the JVM's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            return sdf.format(date);
        }
        
        return null;
    }
    
    /**
     * Deliver HTTP GET request through connection, with timeout.
     * 
     * @param url
     * @param req
     * @param context
     * @param timeoutInMillisecond
     * @return the raw JSON response
     * @throws EntityException
     */

    private String doHttpGet(String url, EntityRequest req, EntityServiceContext context, int timeoutInMillisecond) throws EntityException {
        // Every GET goes through CloudHttpService with the shared connection and configuration,
        // and the request and context are passed along with the URL and timeout.
        return CloudHttpService.callServiceGet(connection, url, timeoutInMillisecond, entityServiceConfig, req, context);
    }

    private String doHttpPost(String url, String content, EntityRequest req, EntityServiceContext context, int timeoutInMillisecond) throws EntityException {
        // POST variant that sends content as the request body; drivingSearch, drivingFilterSearch
        // and exitSearch use it.
        return CloudHttpService.callServicePost(connection, url, content, timeoutInMillisecond, entityServiceConfig, req, context);
    }

    /**
     * Group search follows the usual pattern: GET, parse, error status on failure, and
     * groupSearch- timing keys in debug mode.
     */
    @Override
    public EntityGroupSearchResponse groupSearch(EntityGroupSearchRequest request, EntityServiceContext serviceContext) {
        long responseTimestamp = 0;
        long conversionTimestamp = 0;
        long begin = System.currentTimeMillis();

        EntityGroupSearchResponse response = null;
        try {
            String json = callRemoteGroupSearchService(request, serviceContext);
            responseTimestamp = System.currentTimeMillis();
            response = EntityJsonConverter.fromJson(json, EntityGroupSearchResponse.class);
            conversionTimestamp = System.currentTimeMillis();
        } catch (Throwable t) {
            response = new EntityGroupSearchResponse();
            ResponseStatusHelper.handleError(t, response);
        } finally {
            long end = System.currentTimeMillis();
            if (request.isTndebug()) {
                Map<String, Object> debug = response.getDebugInfo();
                if (debug == null) {
                    debug = new HashMap<String, Object>();
                    response.setDebugInfo(debug);
                }
                debug.put("groupSearch-timecost-total", String.valueOf(end - begin));
                debug.put("groupSearch-timecost-call", String.valueOf(responseTimestamp - begin));
                debug.put("groupSearch-timecost-convertion", String.valueOf(conversionTimestamp - responseTimestamp));        
            }
        }
        return response;
    }
    
    private String callRemoteGroupSearchService(EntityGroupSearchRequest request, EntityServiceContext context) throws EntityException {
        String url = createGroupSearchUrl(request);
        // Bounded by the group-search timeout from the configuration.
        return doHttpGet(url, request, context, entityServiceConfig.getGroupSearchTimeout());
    }
    
    protected String createGroupSearchUrl(EntityGroupSearchRequest request) {
        // Protected, so a subclass can reuse or replace it; location, categories and bounding box
        // are added only when non-null.
        String url = URLUtil.getGroupSearchUrl(entityServiceConfig.getCloudEndPoint());
        URLParamBuilder paramBuilder = new URLParamBuilder();
        
        paramBuilder.addUrlParameter("locale", request.getLocale());
        paramBuilder.addUrlParameter("user_id", request.getUserId());

        paramBuilder.addUrlParameter("limit", request.getLimit());
        paramBuilder.addUrlParameter("level", request.getLevel());
        if (request.getLocation() != null) {
            // This null check is in addition to formatLocation's own null handling, so a missing
            // location never reaches the builder here.
            paramBuilder.addUrlParameter("location", formatLocation(request.getLocation()));
        }
        if (request.getCategoryIds() != null) {
            paramBuilder.addUrlParameter("cat.list", formatList(request.getCategoryIds()));
        }
        if (request.getBbox() != null) {
            paramBuilder.addUrlParameter("bbox", request.getBbox().toString());
        }
        
        return url + paramBuilder.getQueryString();
    }

    /**
     * Action reporting never contacts the server: every call returns a new response whose status
     * is the not-supported constant.
     */
    @Override
    public EntityActionReportingResponse action(EntityActionReportingRequest request, EntityServiceContext serviceContext) {
        EntityActionReportingResponse response = new EntityActionReportingResponse();
        response.setStatus(EntityServiceStatusHelper.createResponseStatus(EntityServiceStatus.MOTHOD_NOT_SUPPORTED));
        return response;
    }

    /**
     * Driving search sends the whole request as a JSON body by POST instead of query parameters.
     */
    @Override
    public EntityDtsResponse drivingSearch(EntityDtsRequest request, EntityServiceContext serviceContext) {
        long responseTimestamp = 0;
        long conversionTimestamp = 0;
        long begin = System.currentTimeMillis();
        
        EntityDtsResponse response = null;
        try {
            String json = callRemoteDtsService(request, serviceContext);
            responseTimestamp = System.currentTimeMillis();
            response = EntityJsonConverter.fromJson(json, EntityDtsResponse.class);
            conversionTimestamp = System.currentTimeMillis();
        } catch (Throwable t) {
            response = new EntityDtsResponse();
            ResponseStatusHelper.handleError(t, response);
        } finally {
            long end = System.currentTimeMillis();
            if (request.isTndebug()) {
                Map<String, Object> debug = response.getDebugInfo();
                if (debug == null) {
                    debug = new HashMap<String, Object>();
                    response.setDebugInfo(debug);
                }
                debug.put("dts-timecost-total", String.valueOf(end - begin));
                debug.put("dts-timecost-call", String.valueOf(responseTimestamp - begin));
                debug.put("dts-timecost-convertion", String.valueOf(conversionTimestamp - responseTimestamp));
            }
        }
        return response;
    }
    
    private String callRemoteDtsService(EntityDtsRequest request, EntityServiceContext context) throws EntityException {
        // Serialisation happens inside the try of drivingSearch, so a failure here also becomes an
        // error response.
        String requestContent = EntityJsonConverter.toJson(request);
        String url = URLUtil.getDtsUrl(entityServiceConfig.getCloudEndPoint());
        // Bounded by the dts timeout from the configuration.
        return doHttpPost(url, requestContent, request, context, entityServiceConfig.getDtsTimeout());
    }

    /**
     * The filtered variant follows the same POST path against its own URL, with dts-filter- timing
     * keys.
     */
    @Override
    public EntityDtsFilterResponse drivingFilterSearch(EntityDtsFilterRequest request, EntityServiceContext serviceContext) {
        long responseTimestamp = 0;
        long conversionTimestamp = 0;
        long begin = System.currentTimeMillis();
        
        EntityDtsFilterResponse response = null;
        try {
            String json = callRemoteFilterDtsService(request, serviceContext);
            responseTimestamp = System.currentTimeMillis();
            response = EntityJsonConverter.fromJson(json, EntityDtsFilterResponse.class);
            conversionTimestamp = System.currentTimeMillis();
        } catch (Throwable t) {
            response = new EntityDtsFilterResponse();
            ResponseStatusHelper.handleError(t, response);
        } finally {
            long end = System.currentTimeMillis();
            if (request.isTndebug()) {
                Map<String, Object> debug = response.getDebugInfo();
                if (debug == null) {
                    debug = new HashMap<String, Object>();
                    response.setDebugInfo(debug);
                }
                debug.put("dts-filter-timecost-total", String.valueOf(end - begin));
                debug.put("dts-filter-timecost-call", String.valueOf(responseTimestamp - begin));
                debug.put("dts-filter-timecost-convertion", String.valueOf(conversionTimestamp - responseTimestamp));
            }
        }
        return response;
    }
    
    private String callRemoteFilterDtsService(EntityDtsFilterRequest request, EntityServiceContext context) throws EntityException {
        // The request is serialised whole as the POST body.
        String requestContent = EntityJsonConverter.toJson(request);
        String url = URLUtil.getDtsFilterUrl(entityServiceConfig.getCloudEndPoint());
        // Bounded by the dts-filter timeout, separate from the plain dts timeout.
        return doHttpPost(url, requestContent, request, context, entityServiceConfig.getDtsFilterTimeout());
    }

    @Override
    public EntityVersionResponse version() {
        // The response is created before the try so that on failure handleError fills this same
        // object; on success it is replaced by the parsed one. No timing is recorded because there
        // is no request to ask for debug output.
        EntityVersionResponse response = new EntityVersionResponse();
        try {
            String json = callRemoteVersionService();
            response = EntityJsonConverter.fromJson(json, EntityVersionResponse.class);
        } catch (Throwable t) {
            ResponseStatusHelper.handleError(t, response);
        }
        return response;
    }

    @Override
    public EntityExitSearchResponse exitSearch(EntityExitSearchRequest request, EntityServiceContext serviceContext) {
        long responseTimestamp = 0;
        long conversionTimestamp = 0;
        long begin = System.currentTimeMillis();
        
        // Serialisation and URL lookup sit before the try, so an exception from either reaches the
        // caller instead of becoming an error response.
        String requestContent = EntityJsonConverter.toJson(request);
        String url = URLUtil.getExitSearchUrl(entityServiceConfig.getCloudEndPoint());
        EntityExitSearchResponse response = null;
        try {
            // The POST is issued inline here rather than through a separate call helper, bounded
            // by the exit-search timeout.
            String responseString = doHttpPost(url, requestContent, request, serviceContext, entityServiceConfig.getExitSearchTimeout());
            responseTimestamp = System.currentTimeMillis();
            
            response = EntityJsonConverter.fromJson(responseString, EntityExitSearchResponse.class);

            conversionTimestamp = System.currentTimeMillis();
        } catch (Throwable t) {
            response = new EntityExitSearchResponse();
            ResponseStatusHelper.handleError(t, response);
        } finally {
            long end = System.currentTimeMillis();
            if (request.isTndebug()) {
                Map<String, Object> debug = response.getDebugInfo();
                if (debug == null) {
                    debug = new HashMap<String, Object>();
                    response.setDebugInfo(debug);
                }
                debug.put("exit-search-timecost-total", String.valueOf(end - begin));
                debug.put("exit-search-timecost-call", String.valueOf(responseTimestamp - begin));
                debug.put("exit-search-timecost-convertion", String.valueOf(conversionTimestamp - responseTimestamp));        
            }

        }
        return response;
    }

    @Override
    public EntityDiscoverCategoryResponse discoverCategory(final EntityDiscoverCategoryRequest request, final EntityServiceContext context) {
        EntityDiscoverCategoryResponse response = null;
        long responseTimestamp = 0;
        long conversionTimestamp = 0;
        long begin = System.currentTimeMillis();
        
        try {
            // Discover-category sends its GET and parses the reply; its timing keys reuse the
            // detail- prefix.
            String json = callRemoteDiscoverCategoryService(request, context);
            
            responseTimestamp = System.currentTimeMillis();
            
            response = EntityJsonConverter.fromJson(json, EntityDiscoverCategoryResponse.class);
            conversionTimestamp = System.currentTimeMillis();
        } catch (Throwable t) {
            response = new EntityDiscoverCategoryResponse();
            ResponseStatusHelper.handleError(t, response);
        } finally {
            long end = System.currentTimeMillis();
            // Fill debug info
            if (request.isTndebug()) {
                Map<String, Object> debug = response.getDebugInfo();
                if (debug == null) {
                    debug = new HashMap<String, Object>();
                    response.setDebugInfo(debug);
                }
                // Same detail- keys as detail, wordSuggestion and discoverBrand.
                debug.put("detail-timecost-total", String.valueOf(end - begin));
                debug.put("detail-timecost-call", String.valueOf(responseTimestamp - begin));
                debug.put("detail-timecost-convertion", String.valueOf(conversionTimestamp - responseTimestamp));        
            }
        }
        
        return response;
    }
    
    @Override
    public EntityDiscoverBrandResponse discoverBrand(final EntityDiscoverBrandRequest request, final EntityServiceContext context) {
        EntityDiscoverBrandResponse response = null;
        long responseTimestamp = 0;
        long conversionTimestamp = 0;
        long begin = System.currentTimeMillis();
        
        try {
            // Discover-brand mirrors discoverCategory, differing only in the endpoint and the
            // response type.
            String json = callRemoteDiscoverBrandService(request, context);
            
            responseTimestamp = System.currentTimeMillis();
            
            response = EntityJsonConverter.fromJson(json, EntityDiscoverBrandResponse.class);
            conversionTimestamp = System.currentTimeMillis();
        } catch (Throwable t) {
            response = new EntityDiscoverBrandResponse();
            ResponseStatusHelper.handleError(t, response);
        } finally {
            long end = System.currentTimeMillis();
            // Fill debug info
            if (request.isTndebug()) {
                Map<String, Object> debug = response.getDebugInfo();
                if (debug == null) {
                    debug = new HashMap<String, Object>();
                    response.setDebugInfo(debug);
                }
                debug.put("detail-timecost-total", String.valueOf(end - begin));
                debug.put("detail-timecost-call", String.valueOf(responseTimestamp - begin));
                debug.put("detail-timecost-convertion", String.valueOf(conversionTimestamp - responseTimestamp));        
            }
        }
        
        return response;
    }
    
    private String callRemoteDiscoverBrandService(EntityDiscoverBrandRequest request, EntityServiceContext context) throws EntityException {
        // Sends the same parameters as discover-category against the brand URL.
        String url = URLUtil.getDiscoverBrandUrl(entityServiceConfig.getCloudEndPoint());
        
        URLParamBuilder paramBuilder = new URLParamBuilder();
        
        paramBuilder.addUrlParameter("user_id", request.getUserId());
       
        paramBuilder.addUrlParameter("location", formatLocation(request.getLocation()));
        paramBuilder.addUrlParameter("cat.list", formatList(request.getCategories()));
        paramBuilder.addUrlParameter("radius", request.getRadius());
        paramBuilder.addUrlParameter("limit", request.getLimit());
        paramBuilder.addUrlParameter("locale", request.getLocale());
        
        String requestUrl = url + paramBuilder.getQueryString();
        
        // Shares the discover timeout with discoverCategory.
        return doHttpGet(requestUrl, request, context, entityServiceConfig.getDiscoverTimeout());
    }

    @Override
    public EntityCategoryResponse categories(EntityCategoryRequest request, EntityServiceContext context) {
        EntityCategoryResponse response = null;
        long responseTimestamp = 0;
        long conversionTimestamp = 0;
        long begin = System.currentTimeMillis();
        
        try {
            // Category listing: GET, parse, error status on failure, and category- timing keys in
            // debug mode.
            String json = callRemoteCategoryService(request, context);
            
            responseTimestamp = System.currentTimeMillis();
            
            response = EntityJsonConverter.fromJson(json, EntityCategoryResponse.class);

            conversionTimestamp = System.currentTimeMillis();
        } catch (Throwable t) {
            response = new EntityCategoryResponse();
            ResponseStatusHelper.handleError(t, response);
        } finally {
            long end = System.currentTimeMillis();
            // Fill debug info
            if (request.isTndebug()) {
                Map<String, Object> debug = response.getDebugInfo();
                if (debug == null) {
                    debug = new HashMap<String, Object>();
                    response.setDebugInfo(debug);
                }
                debug.put("category-timecost-total", String.valueOf(end - begin));
                debug.put("category-timecost-call", String.valueOf(responseTimestamp - begin));
                debug.put("category-timecost-convertion", String.valueOf(conversionTimestamp - responseTimestamp));        
            }
        }
        
        return response;
    }
    
    /**
     * Protected, so a subclass can replace how the category call is made; bounded by the category
     * timeout.
     */
    protected String callRemoteCategoryService(final EntityCategoryRequest request, EntityServiceContext context) throws EntityException {
        String requestUrl = createRemoteCategoryUrl(request);
        
        return doHttpGet(requestUrl, request, context, entityServiceConfig.getCategoryTimeout());
    }
    
    protected String createRemoteCategoryUrl(EntityCategoryRequest request) {
        String url = URLUtil.getCategoryUrl(entityServiceConfig.getCloudEndPoint());
        URLParamBuilder paramBuilder = new URLParamBuilder();
        
        paramBuilder.addUrlParameter("locale", request.getLocale());
        // The boolean flag is handed to the builder as is, and its text form is decided there.
        paramBuilder.addUrlParameter("include.invisible", request.isIncludeInvisible());
        
        return url + paramBuilder.getQueryString();
    }
}
