/*
 * Provides the shared machinery for autosuggest search-flow commands: doExecute runs the
 * subclass's doSearch and then narrows the context's suggestions to the request's country filter.
 * Subclasses receive searchers through their constructors and call the retrieve helpers, which
 * turn POI documents, address doc ids or stored recent-search entities into Suggestions with a
 * label, tag query, id and task type, dropping any whose label comes out empty. isSkipped gates
 * each command before it runs, using a minimum query length and a per-instance cache of queries
 * that found nothing, which subclasses fill through setSkipCache. A static map, read and written
 * through two synchronized static methods, keeps the last few queries for which each command class
 * found results. The remaining helpers parse door numbers and query tokens and compute distances,
 * geohash blocks and address types.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.spatial4j.core.distance.DistanceUtils;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.entity.service.model.common.Address;
import com.fenvovel.entity.service.model.v4.Entity;
import com.fenvovel.entity.service.model.v4.EntityAddress;
import com.fenvovel.entity.service.model.v4.EntityPlace;
import com.fenvovel.entity.service.model.v4.EntityType;
import com.fenvovel.onboard.commons.datatypes.Constants;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.autosuggest.CountryFilterUtil;
import com.fenvovel.onboard.search.autosuggest.QueryLengthConfigHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.policies.AbstractPolicy;
import com.fenvovel.onboard.search.autosuggest.policies.PolicyFactory;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.places.category.CategoryTreeInstance;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.searchers.StreetSearcher;
import com.fenvovel.onboard.search.unifiedautosuggest.config.AutosuggestConfig;
import com.fenvovel.onboard.search.wordsuggestion.WordSuggestionService;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.query.knowledge.address.DisplayFilter;
import com.fenvovel.query.knowledge.address.DisplayFormatter;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberIdentifier;
import com.fenvovel.query.knowledge.address.street.StreetTypeIdentifier;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.search.commons.language.LanguageConverter;
import com.fenvovel.search.commons.types.SearchMode;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.document.Document;

/**
 * Base class for the search flow commands of the autosuggest feature. Each command fetches suggestions for one
 * aspect of autosuggest, so that each command can be tuned independently.
 */
public abstract class AbstractSuggestionSearchCommand extends
        SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
{
    /**
     * Each searcher stays null unless the constructor used supplies it, so a helper that reads
     * one, such as retrieveAddressSuggestions with adminSearcher or the instance
     * retrievePlacesSuggestions with poiSearcher, needs a command built with the matching
     * constructor.
     */
    protected POISearcher poiSearcher;
    protected CategorySearcher categorySearcher;
    protected AddressAdminSearcher adminSearcher;
    protected ChainSearcher chainSearcher;
    /* policy holder */
    protected AbstractPolicy policy;

    // some shared property among commands
    protected static int EARTH_RADIUS_IN_METER = 6378100;

    /**
     * Added in front of a POI id to form the suggestion id in convertSuggestion and stripped again
     * in buildPoiSuggestionFromEntity, so a POI id of 42 becomes the suggestion id P-42 and back.
     */
    public static final String PLACES_ENTITY_ID_PREFIX = "P-";
    private static final String SPACE_STR = " ";
    /**
     * Lowest minimum for the trimmed query length in lessQueryLengthLimit; a country's configured
     * limit can raise it but never lower it.
     */
    private static final int DEFAULT_QUERY_LENGTH_LIMIT = 2;

    /**
     * Holds the queries, together with the string from getLocationCacheString, for which this
     * command found nothing; setSkipCache fills it and isSkipped reads it. Because it is an
     * instance field, each command object keeps its own entries.
     */
    private SkipCommandCache cache = new SkipCommandCache();

    // door number patterns, the first one with an optional "san" prefix
    private static final String doorSanRegEx = ".*?((산|san){1}[0-9]+-?[0-9]*).*";
    /**
     * The reluctant lead and greedy tail make the capture group the first run of digits with an
     * optional hyphen and more digits, so 'abc 12-3 x' yields '12-3' when used with replaceAll and
     * group 1.
     */
    private static final String doorRegEx = ".*?([0-9]+-?[0-9]*).*";
    /**
     * Both patterns are compiled once and used only for the find() checks in getSanDoorPart; the
     * extraction itself reruns the regex strings through String.replaceAll. The san pattern needs
     * exactly one of its two marker spellings right before the digits.
     */
    private static final Pattern doorSanPattern = Pattern.compile(doorSanRegEx);
    private static final Pattern doorPattern = Pattern.compile(doorRegEx);

    /* constants used to calculate lat lon hash */
    protected static final int GEOHASH_LEN_5 = 5;
    protected static final int GEOHASH_LEN_4 = 4;
    protected static final int MIN_GEOHASH_LEN = 4;
    protected static final String skipMatchChars = " /";
    protected static final char SPACE = ' ';
    protected static final String SPECIALTYPECHN = "交流道";
    protected static final String SPECIALTYPEENG = "interchange";
    protected static final String DISPLAY_LANGUAGE_ENGLISH = "english";
    protected static final String DISPLAY_LANGUAGE_CHINESE = "chinese";
    /**
     * Radii read from AutosuggestConfig when the class loads; getAlreadyProcessedGeohashes walks
     * this array in index order and compares each entry against its maximum radius.
     */
    public static final double[] distanceRangeArray = AutosuggestConfig.getDistanceRange();
    public static final double[] denseDistanceRangeArray = AutosuggestConfig.getDenseDistanceRange();
    public static final double[] specialStreetDistanceRangeArray = AutosuggestConfig.getSpecialStreetDistanceRange();
    /**
     * These sizes and thresholds are read from AutosuggestConfig once, in static initialisation,
     * so they stay fixed for as long as the class is loaded.
     */
    public static final int RECENT_SUGGESTION_SIZE = AutosuggestConfig.getRecentSuggestSize();
    public static final int RECALL_SIZE = AutosuggestConfig.getRecallSize();
    public static final int ADMIN_RECALL_SIZE = AutosuggestConfig.getAdminRecallSize();
    public static final int CATEGORY_RECALL_SIZE = AutosuggestConfig.getCategoryRecallSize();
    public static final int CHAIN_RECALL_SIZE = AutosuggestConfig.getChainRecallSize();
    public static final int CHAIN_POI_RECALL_SIZE = AutosuggestConfig.getChainPoiRecallSize();
    public static final int DOOR_RECALL_SIZE = AutosuggestConfig.getDoorRecallSize();
    public static final int STREET_RECALL_SIZE = AutosuggestConfig.getStreetRecallSize();
    public static final int CROSS_STREET_RECALL_SIZE = AutosuggestConfig.getCrossStreetRecallSize();
    public static final int EXACT_BRAND_RECALL_SIZE = AutosuggestConfig.getExactBrandRecallSize();
    public static final int CATEGORY_LABEL_SIZE = AutosuggestConfig.getCategoryLabelSize();
    public static final int CHAIN_LABEL_SIZE = AutosuggestConfig.getChainLabelSize();
    public static final double SHOW_CATEGORY_THRESHOLD = AutosuggestConfig.getShowCategoryThreshold();
    public static final double SHOW_CHAIN_THRESHOLD = AutosuggestConfig.getShowChainThreshold();
    public static final int CATEGORY_TOPN = AutosuggestConfig.getCategoryTopN();
    public static final double CATEGORY_STREET_IN_KM = AutosuggestConfig.getCategoryStreetInKm();
    public static final double CHAIN_STREET_IN_KM = AutosuggestConfig.getChainStreetInKm();
    public static final int SPECIAL_STREET_RECALL_SIZE = AutosuggestConfig.getSpecialStreetRecallSize();
    public static final double SHOW_SPECIAL_STREET_THREHOLD = AutosuggestConfig.getShowSpecialStreetThreshold();
    public static final double EXACT_BRAND_SEARCH_RADIUS_IN_KM = AutosuggestConfig.getExactBrandSearchRadiusInKm();
    public static final int ALL_FIELD_RECALL_SIZE = AutosuggestConfig.getAllFieldRecallSize();
    public static final int ALL_FIELD_MAX_RECALL = AutosuggestConfig.getAllFieldMaxRecall();
    public static final double WORD_PREFIX_AUTOSUGGEST_MAX_SUGGEST_COEFFICIENT = AutosuggestConfig
            .getWordPrefixAutosuggestMaxSuggestCoefficient();
    /**
     * When false, the static block below leaves latestSuccessCommandsCache null, which turns
     * setLatestSuccessCommandsCache into a no-op and makes
     * isQueryInLatestSuccessCommandsCacheExist always return false.
     */
    public static final boolean LATEST_SUCCESS_COMMAND_CACHE_ENABLED = AutosuggestConfig
            .enableLatestSuccessCommandCache();
    /**
     * Per command class only this many successful queries are kept; the one inserted first is
     * evicted first.
     */
    private static final int LATEST_SUCCESS_COMMAND_QUERY_NUM = 3;
    /**
     * Keyed by the lower-cased simple class name of a command, so all instances of one command
     * class share an entry; each LinkedHashSet keeps insertion order, which the eviction relies
     * on.
     */
    public static Map<String, LinkedHashSet<String>> latestSuccessCommandsCache = null;
    static {
        if (LATEST_SUCCESS_COMMAND_CACHE_ENABLED)
        {
            latestSuccessCommandsCache = new HashMap<String, LinkedHashSet<String>>();
        }
    }

    /**
     * Upper bound on the number of results requested from the word suggestion service in
     * callWordSuggestion.
     */
    private static final int MAX_RESULT_LIMIT = 5;

    /**
     * Final, so every command goes through the same two steps: whatever doSearch leaves in the
     * context is then reduced by the request's country filter, and a subclass cannot drop that
     * filtering step.
     */
    @Override
    protected final void doExecute(RequestWrapper<SuggestionRequest> request,
            ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response)
            throws SearchFlowException
    {
        doSearch(request, context, response);
        // Filter pois after the search
        doFilter(request, context);
    }

    /**
     * Replaces the context's whole suggestion list with the filtered list returned by
     * CountryFilterUtil, so it acts on every suggestion the context holds at that point, not only
     * on the ones this command added.
     */
    private void doFilter(RequestWrapper<SuggestionRequest> request, ContextWrapper<SuggestionContext> context)
    {
        SuggestionContext suggestionContext = context.getContext();
        SuggestionRequest suggestionRequest = request.getRequest();
        suggestionContext.setSuggestions(CountryFilterUtil.filter(suggestionContext.getSuggestions(),
                suggestionRequest.getCountryFilter()));
    }

    /**
     * Performs some search.
     *
     * @param request
     * @param context
     * @param response
     * @throws SearchFlowException
     */
    protected abstract void doSearch(RequestWrapper<SuggestionRequest> request,
            ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response)
            throws SearchFlowException;

    /**
     * Haversine distance: both points are converted from degrees to radians, the central angle
     * comes back in radians and is scaled by EARTH_RADIUS_IN_METER, giving metres. Two points one
     * degree of latitude apart give about 0.01745 radians, roughly 111,320 m.
     */
    public static float getDistance(double plat, double plon, double alat, double alon)
    {
        final double r = DistanceUtils.distHaversineRAD(DistanceUtils.toRadians(plat),
                DistanceUtils.toRadians(plon), DistanceUtils.toRadians(alat), DistanceUtils.toRadians(alon));
        final double earthRadius = EARTH_RADIUS_IN_METER;
        return (float) DistanceUtils.radians2Dist(r, earthRadius);

    }

    /**
     * Only PLACE and ADDRESS suggestions carry coordinates here; every other type yields 0, which
     * a caller cannot tell apart from a suggestion lying exactly at the user's position.
     */
    protected float getDistance(SuggestionRequest request, Suggestion sug)
    {
        Suggestion.SuggestionType type = sug.getType();

        float distance = 0;
        switch (type)
        {
            case PLACE:
                distance = getDistance(sug.getPlace().getLat(), sug.getPlace().getLon(), request.getUserLat(),
                        request.getUserLon());
                break;
            case ADDRESS:
                distance = getDistance(sug.getAddress().getLocation().getLatitude(), sug.getAddress()
                        .getLocation().getLongitude(), request.getUserLat(), request.getUserLon());
                break;
            default:
                break;
        }

        return distance;
    }

    /**
     * Every constructor chains to this one, so the policy matches the region current when the
     * command is built; a later change of region does not update existing commands.
     */
    public AbstractSuggestionSearchCommand()
    {
        // set the policy variables
        this.policy = PolicyFactory.getPolicy(Region.getCurrentRegion());
    }

    /**
     * These convenience constructors each set only the searchers they take and leave the other
     * searcher fields null.
     */
    public AbstractSuggestionSearchCommand(POISearcher poiSearcher)
    {
        this();
        this.poiSearcher = poiSearcher;
    }

    public AbstractSuggestionSearchCommand(AddressAdminSearcher adminSearcher)
    {
        this();
        this.adminSearcher = adminSearcher;
    }

    public AbstractSuggestionSearchCommand(CategorySearcher categorySearcher)
    {
        this();
        this.categorySearcher = categorySearcher;
    }

    public AbstractSuggestionSearchCommand(POISearcher poiSearcher, CategorySearcher categorySearcher)
    {
        this();
        this.poiSearcher = poiSearcher;
        this.categorySearcher = categorySearcher;
    }

    public AbstractSuggestionSearchCommand(POISearcher poiSearcher, ChainSearcher chainSearcher)
    {
        this();
        this.poiSearcher = poiSearcher;
        this.chainSearcher = chainSearcher;
    }

    /**
     * @return The type of task performed by this command.
     */
    protected abstract TaskType getTaskType();

    /**
     * Most search commands that look up POIs will need to do this.
     * So it's broken out into a separate method to avoid redundant code.
     *
     * @param request
     * @param poiDocs
     * @return
     * @throws IOException
     */
    public static List<Suggestion> retrievePlacesSuggestions(SuggestionRequest request,
            Collection<Document> poiDocs, POISearcher poiSearcher, TaskType taskType) throws IOException
    {
        // Static so it can run without a command instance; the instance overload further down
        // supplies this command's poiSearcher and task type.
        List<POI> resultList = new ArrayList<POI>();

        // A language context, when the request has one, takes precedence over the plain locale for
        // reading the POI documents.
        if(request.getLanguageContext() != null){
            resultList = poiSearcher.retrievePois(poiDocs, request.getLanguageContext());
        }else{
            resultList = poiSearcher.retrievePois(poiDocs, request.getLocale());
        }

        List<Suggestion> poiSuggestions = new ArrayList<Suggestion>();

        // A null list from the searcher gives an empty result; POIs whose label comes out empty
        // are dropped because convertSuggestion returns null for them.
        if (resultList != null)
        {
            for (POI resultPOI : resultList)
            {
                Suggestion suggestion = convertSuggestion(resultPOI, request, taskType);
                if (suggestion != null)
                {
                    poiSuggestions.add(suggestion);
                }
            }
        }
        return poiSuggestions;
    }

    /**
     * Builds one POI suggestion and writes the computed distance back onto the POI as both its
     * distance and its ranking distance. Returns null when the label from SuggestionQueryHelper is
     * null or empty, so callers must skip nulls. The optional display-name swap in resetDisPoiName
     * runs before the Suggestion is constructed and labelled.
     */
    public static Suggestion convertSuggestion(POI resultPOI,SuggestionRequest request,TaskType taskType){
        // The name swap runs only with strict admin enabled and when the query, as AcronymHelper
        // judges it, holds no alphabetic characters or holds ideographs.
        if ((FeatureManager.isStrictAdmin()) && (!AcronymHelper.containsAlphabetic(request.getQuery()) || AcronymHelper.containsIdeoGraphs(request.getQuery())))
        {
            resetDisPoiName(request,resultPOI);
        }
        Suggestion suggestion = new Suggestion(resultPOI);
        suggestion.setTaskType(taskType);
        suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));
        if (null == suggestion.getLabel() || StringUtils.isEmpty(suggestion.getLabel()))
        {
            return null;
        }
        suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
        // The suggestion id is the POI id with the P- prefix; buildPoiSuggestionFromEntity strips
        // it again when a stored place comes back.
        suggestion.setId(PLACES_ENTITY_ID_PREFIX + suggestion.getPlace().getId() + "");

        // compute distance in meters
        float distance = GeoUtil.getDistance(suggestion.getPlace().getLat(), suggestion.getPlace().getLon(),
                request.getUserLat(), request.getUserLon());
        // The same distance value goes to the suggestion and, twice, to the POI, so code reading
        // the POI's ranking distance sees the user distance computed here.
        suggestion.setDistance(distance);
        resultPOI.setDistance(distance);
        resultPOI.setDistance4Ranking(distance);
        // Category labels are resolved from the category tree, in the request locale, only when
        // the request includes entities; otherwise the POI's categories are left as they were.
        if (request.isIncludeEntity())
        {
            resultPOI.setCategories(CategoryTreeInstance.CategoryTree.getPoiCategoryLabel(
                    resultPOI.getCategoryIds(), request.getLocale()));
        }
        return suggestion;
    }

    /**
     * Uses this command's poiSearcher, so it needs an instance built with a constructor that
     * supplied one.
     */
    protected List<Suggestion> retrievePlacesSuggestions(SuggestionRequest request, Collection<Document> poiDocs)
            throws IOException
    {
        return retrievePlacesSuggestions(request, poiDocs, this.poiSearcher, getTaskType());
    }

    /**
     * Like {@link #retrievePlacesSuggestions(SuggestionRequest, java.util.Collection)}, the code broken out to avoid
     * redundancy.
     *
     * @param request
     * @param addressDocIds
     * @param addressType
     * @return
     * @throws IOException
     */
    protected List<Suggestion> retrieveAddressSuggestions(SuggestionRequest request,
            List<Integer> addressDocIds, AddressType addressType) throws IOException
    {
        // Delegates to the four-argument version with no parent address.
        return retrieveAddressSuggestions(request, addressDocIds, addressType, null);
    }

    /**
     * Like {@link #retrievePlacesSuggestions(SuggestionRequest, java.util.Collection)}, the code broken out to avoid
     * redundancy.
     *
     * @param request
     * @param addressDocIds
     * @param addressType
     * @return
     * @throws IOException
     */
    protected List<Suggestion> retrieveAddressSuggestions(SuggestionRequest request,
            List<Integer> addressDocIds, AddressType addressType, String parentAddress) throws IOException
    {
        // Only ZIP, CITY and TOP_CITY fetch anything; TOP_CITY fetches as CITY and is narrowed in
        // the loop, and any other type leaves the list null so the method returns an empty list.
        List<GeoCodedAddress> geocodedAddresses = null;
        switch (addressType)
        {
            case ZIP:
                geocodedAddresses = adminSearcher.retrieveGeocodedAddress(request.getLocale(), request,
                        AddressType.ZIP, addressDocIds);
                break;
            case CITY:
            case TOP_CITY:
                geocodedAddresses = adminSearcher.retrieveGeocodedAddress(request.getLocale(), request,
                        AddressType.CITY, addressDocIds);
                break;
            default:
                break;
        }

        List<Suggestion> result = new ArrayList<Suggestion>();

        if (geocodedAddresses != null)
        {
            for (GeoCodedAddress geocodedAddress : geocodedAddresses)
            {
                // For a TOP_CITY request only addresses that are themselves TOP_CITY with priority
                // 3000 or more survive; an address of priority 2999, or a plain CITY address, is
                // skipped.
                if (AddressType.TOP_CITY.equals(addressType)
                        && (geocodedAddress.getPriority() < 3000 || !AddressType.TOP_CITY
                        .equals(geocodedAddress.getAddressType())))
                {
                    continue;
                }
                // City-type requests drop addresses that lack a city, and ZIP requests drop those
                // that lack a postal code.
                if ((AddressType.CITY == addressType || AddressType.TOP_CITY == addressType)
                        && null == geocodedAddress.getAddress().getCity())
                {
                    continue;
                }
                if (AddressType.ZIP == addressType && null == geocodedAddress.getAddress().getPostalcode())
                {
                    continue;
                }
                Suggestion sug = new Suggestion(geocodedAddress);
                sug.setTaskType(getTaskType());
                sug.setLabel(SuggestionQueryHelper.getLabel(request, sug));

                // Suggestions whose label comes out null or empty are dropped; kept ones take the
                // address's entity id as their id.
                if (null == sug.getLabel() || StringUtils.isEmpty(sug.getLabel()))
                {
                    continue;
                }
                sug.setTagQuery(SuggestionQueryHelper.getTagQuery(sug));
                sug.setId(sug.getAddress().getEntityId());
                result.add(sug);
            }
        }

        return result;
    }

    /**
     * Like {@link #retrieveAddressSuggestions(SuggestionRequest, java.util.List, AddressType)}, except this one looks
     * up addresses within an area of interest (eg. cities).
     *
     * @param searcher
     * @param request
     * @param context
     * @param addressDocsPerAoi
     * @param addressType
     * @return
     * @throws IOException
     */
    protected List<Suggestion> retrieveStreetSuggestions(AreaStreetSearcher searcher,
            SuggestionRequest request, SuggestionContext context,
            Map<IndexArea, List<Integer>> addressDocsPerAoi, AddressType addressType, String parentAddress)
            throws IOException
    {
        List<GeoCodedAddress> geocodedAddresses = new ArrayList<GeoCodedAddress>();
        switch (addressType)
        {
            case STREET:
                // A null or all-digit parent address takes the plain lookup, any other goes
                // through explicit door matching; commons-lang treats an empty string as numeric,
                // so an empty parent address also takes the plain path. Both lookups match the
                // admin-stripped query when the context has a non-empty one, otherwise the raw
                // request query.
                if (null == parentAddress || StringUtils.isNumeric(parentAddress))
                {
                    geocodedAddresses = AreaStreetSearcher.retrieveRichGeocodedAddress(request.getLocale(),
                            request, addressDocsPerAoi, parentAddress,
                            StringUtils.isNotEmpty(context.getQueryAfterRemoveAdmin()) ? context
                                    .getQueryAfterRemoveAdmin() : request.getQuery());
                }
                else
                {
                    geocodedAddresses = AreaStreetSearcher.retrieveRichGeocodedAddressWithExplicitDoorMatching(
                            request.getLocale(), request, addressDocsPerAoi, parentAddress,
                            StringUtils.isNotEmpty(context.getQueryAfterRemoveAdmin()) ? context
                                    .getQueryAfterRemoveAdmin() : request.getQuery());
                }
                break;
            default:
                break;
        }

        List<Suggestion> result = new ArrayList<Suggestion>();
        // Only STREET requests fetch; other types return an empty list. Addresses without a
        // street, and those whose label comes out empty, are skipped.
        if (CollectionUtils.isNotEmpty(geocodedAddresses))
        {
            for (GeoCodedAddress geocodedAddress : geocodedAddresses)
            {
                if (null == geocodedAddress.getAddress().getStreet())
                {
                    continue;
                }
                Suggestion suggest = new Suggestion(geocodedAddress);
                suggest.setTaskType(getTaskType());
                suggest.setLabel(SuggestionQueryHelper.getLabel(request, suggest));

                if (null == suggest.getLabel() || StringUtils.isEmpty(suggest.getLabel()))
                {
                    continue;
                }
                suggest.setTagQuery(SuggestionQueryHelper.getTagQuery(suggest));
                suggest.setId(suggest.getAddress().getEntityId());
                result.add(suggest);
            }
        }

        return result;
    }

    /**
     * get the suggestions list from the doc id list of the street searcher's regions
     *
     * @param request
     * @param ctx
     * @param streetDocIdMap
     * @param addrType
     * @param city
     * @return
     * @throws IOException
     */
    protected List<Suggestion> retrieveStreetSuggestions(StreetSearcher streetSearcher, SuggestionRequest request,
            SuggestionContext ctx, Map<StreetRegion, List<Integer>> streetDocIdMap, AddressType addrType, String city)
            throws IOException
    {
        List<GeoCodedAddress> addresses = new ArrayList<GeoCodedAddress>();
        switch (addrType)
        {
            case STREET:
                // Only STREET yields results. The city argument becomes the door number of each
                // address and the raw request query its street name.
                addresses = StreetSearcher.retrieveGeocodedAddress(request.getLocale(), request, streetDocIdMap, city,
                        request.getQuery());
                break;
            default:
                break;
        }
        // Unlike the area-based variants, this one sets no suggestion id, so each suggestion keeps
        // whatever id the Suggestion constructor gave it.
        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        if (CollectionUtils.isNotEmpty(addresses))
        {
            for (GeoCodedAddress address : addresses)
            {
                // An address without a street is skipped, and a suggestion is kept only when its
                // label is non-empty.
                if (null == address.getAddress().getStreet()) continue;
                Suggestion suggestion = new Suggestion(address);
                suggestion.setTaskType(getTaskType());
                suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));

                if (null != suggestion.getLabel() && !StringUtils.isEmpty(suggestion.getLabel()))
                {
                    suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
                    suggestions.add(suggestion);
                }
            }
        }
        return suggestions;
    }

    /**
     * Like {@link #retrieveAddressSuggestions(SuggestionRequest, java.util.List, AddressType)}, except this one looks
     * up addresses within an area of interest (eg. cities).
     *
     * @param searcher
     * @param request
     * @param context
     * @param addressDocsPerAoi
     * @param addressType
     * @return
     * @throws IOException
     */
    protected List<Suggestion> retrieveLocalityDoorSuggestions(AreaStreetSearcher searcher,
            SuggestionRequest request, SuggestionContext context,
            Map<IndexArea, List<Integer>> addressDocsPerAoi, AddressType addressType, String parentAddress)
            throws IOException
    {
        List<GeoCodedAddress> geocodedAddresses = new ArrayList<GeoCodedAddress>();
        // Only KOR_OLD_ADDRESS fetches; for this type a result must carry a locality, not a
        // street, to be kept.
        switch (addressType)
        {
            case KOR_OLD_ADDRESS:
                geocodedAddresses = AreaStreetSearcher.retrieveRichGeocodeLocalityDoor(request.getLocale(),
                        request, addressDocsPerAoi, parentAddress,
                        StringUtils.isNotEmpty(context.getQueryAfterRemoveAdmin()) ? context
                                .getQueryAfterRemoveAdmin() : request.getQuery());
                break;
            default:
                break;
        }

        List<Suggestion> result = new ArrayList<Suggestion>();
        if (CollectionUtils.isNotEmpty(geocodedAddresses))
        {
            for (GeoCodedAddress geocodedAddress : geocodedAddresses)
            {
                // Addresses without a locality are skipped; the label and id rules match the
                // street variants.
                if (null == geocodedAddress.getAddress().getLocality())
                {
                    continue;
                }
                Suggestion suggest = new Suggestion(geocodedAddress);
                suggest.setTaskType(getTaskType());
                suggest.setLabel(SuggestionQueryHelper.getLabel(request, suggest));

                if (null == suggest.getLabel() || StringUtils.isEmpty(suggest.getLabel()))
                {
                    continue;
                }
                suggest.setTagQuery(SuggestionQueryHelper.getTagQuery(suggest));
                suggest.setId(suggest.getAddress().getEntityId());
                result.add(suggest);
            }
        }

        return result;
    }

    protected List<Suggestion> retrieveAdminStreetSuggestions(AreaStreetSearcher searcher,
            SuggestionRequest request, SuggestionContext context,
            Map<IndexArea, List<Integer>> addressDocsPerAoi, AddressType addressType, String parentAddress)
            throws IOException
    {
        List<GeoCodedAddress> geocodedAddresses = new ArrayList<GeoCodedAddress>();
        switch (addressType)
        {
            case STREET:
                // Unlike retrieveStreetSuggestions, this always passes the admin-stripped query
                // from the context, even when it is null or empty, with no fallback to the raw
                // request query.
                geocodedAddresses = AreaStreetSearcher.retrieveRichGeocodedAddress(request.getLocale(),
                        request, addressDocsPerAoi, parentAddress, context.getQueryAfterRemoveAdmin());
                break;
            default:
                break;
        }

        List<Suggestion> result = new ArrayList<Suggestion>();
        if (CollectionUtils.isNotEmpty(geocodedAddresses))
        {
            for (GeoCodedAddress geocodedAddress : geocodedAddresses)
            {
                if (null == geocodedAddress.getAddress().getStreet())
                {
                    continue;
                }
                Suggestion sug = new Suggestion(geocodedAddress);
                sug.setTaskType(getTaskType());
                sug.setLabel(SuggestionQueryHelper.getLabel(request, sug));

                if (null == sug.getLabel() || StringUtils.isEmpty(sug.getLabel()))
                {
                    continue;
                }
                sug.setTagQuery(SuggestionQueryHelper.getTagQuery(sug));
                sug.setId(sug.getAddress().getEntityId());
                result.add(sug);
            }
        }

        return result;
    }

    /**
     * Rebuilds a POI from a stored place entity so it can be shown like a searched POI; the label
     * is the place name and the formatted address joined by a comma.
     */
    private void buildPoiSuggestionFromEntity(Suggestion suggestion, Entity entity)
    {
        EntityPlace place = entity.getPlace();
        // Only the first address is read; the place must have one, with a street and geo
        // coordinates, or the calls below throw.
        Address addr = place.getAddress().get(0);
        suggestion.setLabel(place.getName() + ", " + addr.getFormattedAddress());

        POI poi = new POI();
        poi.setName(place.getName());
        // A missing id becomes empty; an id of P-42 is stored on the POI as 42, undoing the prefix
        // convertSuggestion adds, while an id without the prefix is kept whole.
        String id = entity.getId() != null ? entity.getId() : "";
        if (id.startsWith(PLACES_ENTITY_ID_PREFIX))
        {
            id = id.substring(PLACES_ENTITY_ID_PREFIX.length());
            poi.setId(id);
        }
        else
        {
            poi.setId(id);
        }

        poi.setCity(addr.getCity());
        poi.setState(addr.getState());
        poi.setBuildUp(addr.getLocality());
        poi.setPostalcode(addr.getPostalCode());
        poi.setDisDoorNum(addr.getHouseNumber());
        poi.setDisStreet(addr.getStreet().getFormattedName());
        poi.setCountry(addr.getCountry());

        // Category ids are parsed as ints in order; if one is not numeric, parsing stops there and
        // the remaining slots keep 0, so ids 5, x, 7 give [5, 0, 0]. The finally block stores the
        // array either way.
        if (CollectionUtils.isNotEmpty(place.getCategory()))
        {
            int[] categoryIds = new int[place.getCategory().size()];
            try
            {
                for (int j = 0; j < categoryIds.length; j++)
                {
                    categoryIds[j] = Integer.valueOf(place.getCategory().get(j).getId());
                }
            }
            catch (NumberFormatException e)
            {
                // keep the ids parsed so far
            }
            finally
            {
                poi.setCategoryIds(categoryIds);
            }
        }

        // The coordinates pass through GeoPoint so the POI receives them in the integer latitude
        // and longitude form that it stores.
        GeoPoint geoPoint = new GeoPoint(addr.getGeoCoordinates().getLatitude(), addr.getGeoCoordinates()
                .getLongitude());
        poi.setIntLat(geoPoint.getIntLat());
        poi.setIntLon(geoPoint.getIntLon());

        suggestion.setPlace(poi);
        suggestion.setType(Suggestion.SuggestionType.PLACE);
        suggestion.getPlace().setDisplayAddress(addr.getFormattedAddress());
    }

    /**
     * Rebuilds a geocoded address from a stored address entity; the address language is the
     * request locale's language converted by LanguageCode.getISO6392BLanguageCode, and stays null
     * when there is no locale.
     */
    private void buildAddressSuggestionFromEntity(Suggestion suggestion, Entity entity,
            SuggestionRequest request)
    {
        EntityAddress entityAddr = entity.getAddress();
        suggestion.setLabel(entityAddr.getFormattedAddress());
        GeoCodedAddress geocodedAddress = new GeoCodedAddress();

        GeoCode geoCode = new GeoCode(entityAddr.getGeoCoordinates().getLatitude(),
                entityAddr.getGeoCoordinates().getLongitude());

        geocodedAddress.setLocation(geoCode);

        geocodedAddress.setEntityId(entity.getId() != null ? entity.getId() : "");

        String sLang = null;
        Locale locale = request.getLocale();
        if (locale != null)
        {
            sLang = LanguageCode.getISO6392BLanguageCode(locale.getLanguage());
        }

        com.fenvovel.onboard.commons.datatypes.Address address = new com.fenvovel.onboard.commons.datatypes.Address();
        address.setLanguage(sLang);
        address.setDoor(entityAddr.getHouseNumber());
        // The entity address must have a street, or this line throws; a cross street is copied
        // only when one is present.
        address.setStreet(entityAddr.getStreet().getFormattedName());
        address.setLocality(entityAddr.getLocality());
        address.setCity(entityAddr.getCity());
        address.setPostalcode(entityAddr.getPostalCode());
        address.setState(entityAddr.getState());
        address.setCountry(entityAddr.getCountry());
        address.setCounty(entityAddr.getCounty());
        if (entityAddr.getCrossStreet() != null)
        {
            address.setXstreet(entityAddr.getCrossStreet().getFormattedName());
        }
        geocodedAddress.setAddress(address);

        // The type comes from the entity when it has one, otherwise it is inferred from which
        // fields are filled. The address is attached to the suggestion before the label checks
        // below because each check receives the suggestion, not the entity.
        setAddressType(geocodedAddress, entityAddr.getAddressType());
        suggestion.setAddress(geocodedAddress);

        // City/zip, locality and county suggestions get a label from DisplayFormatter with a
        // display filter of their own; all other addresses keep the entity's formatted address.
        // The display string is the formatted address in every case.
        if (SuggestionQueryHelper.isEUTRFordCityZipSuggestion(suggestion))
        {
            DisplayFilter df = SuggestionQueryHelper.getEditableAutosuggestionDisplayFilterForCityZip();
            suggestion.setLabel(DisplayFormatter.getDisplayString(suggestion.getAddress(), locale, df, null, request.getLanguageContext()));
        }
        else if (SuggestionQueryHelper.isEUTRFordLocalitySuggestion(suggestion))
        {
            DisplayFilter df = SuggestionQueryHelper.getEditableAutosuggestionDisplayFilterForLocality();
            suggestion.setLabel(DisplayFormatter.getDisplayString(suggestion.getAddress(), request.getLocale(),
                    df, null, request.getLanguageContext()));
        }
        else if (SuggestionQueryHelper.isEUTRFordCountySuggestion(suggestion))
        {
            DisplayFilter df = SuggestionQueryHelper.getEditableAutosuggestionDisplayFilterForCounty();
            suggestion.setLabel(
                    DisplayFormatter.getDisplayString(suggestion.getAddress(), request.getLocale(), df, null, request.getLanguageContext()));
        }
        else
        {
            suggestion.setLabel(entityAddr.getFormattedAddress());
        }

        suggestion.getAddress().setDisplayString(entityAddr.getFormattedAddress());
        suggestion.setType(Suggestion.SuggestionType.ADDRESS);
    }

    /**
     * Turns stored place and address entities, in list order, into suggestions; entities of any
     * other type are skipped and do not count toward size. The size check follows the add, so a
     * size of 0 or less still returns one suggestion when the list holds a place or address.
     */
    protected List<Suggestion> retrieveRecentSearchSuggestions(List<Entity> entityList,
            SuggestionRequest request, int size)
    {
        List<Suggestion> suggestions = new ArrayList<Suggestion>();

        if (entityList == null || entityList.isEmpty())
        {
            return new ArrayList<Suggestion>();
        }

        for (Entity entity : entityList)
        {
            Suggestion suggestion = new Suggestion();
            suggestion.setTaskType(getTaskType());

            if (entity.getType() == EntityType.place)
            {
                buildPoiSuggestionFromEntity(suggestion, entity);
            }
            else if (entity.getType() == EntityType.address)
            {
                buildAddressSuggestionFromEntity(suggestion, entity, request);
            }
            else
            {
                continue;
            }

            suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
            // The id is the raw entity id, so a place keeps its P- prefix here even though its POI
            // id was stripped of it.
            suggestion.setId(entity.getId());

            suggestions.add(suggestion);
            if (suggestions.size() >= size)
            {
                break;
            }
        }

        return suggestions;
    }

    /**
     * Utility method to calculate doc count list.
     *
     * @param aoiDocids
     * @return
     */
    protected int getStreetDocCount(Map<IndexArea, List<Integer>> aoiDocids)
    {
        // Counts every doc id in every area, repeats included, whereas getStreetDocIds removes
        // repeats; an id listed under two areas counts twice here. Each list in the map must be
        // non-null.
        if (aoiDocids == null || aoiDocids.size() == 0)
        {
            return 0;
        }

        Collection<List<Integer>> values = aoiDocids.values();
        int count = 0;
        for (List<Integer> list : values)
        {
            count += list.size();
        }

        return count;
    }

    /**
     * Utility method to get doc id list.
     *
     * @param aoiDocids
     * @return
     */
    protected Set<Integer> getStreetDocIds(Map<IndexArea, List<Integer>> aoiDocids)
    {
        // Returns an empty, modifiable set for null or empty input, never null; repeated ids
        // across areas collapse into one.
        Set<Integer> docids = new HashSet<Integer>();

        if (aoiDocids == null || aoiDocids.size() == 0)
        {
            return docids;
        }

        for (List<Integer> list : aoiDocids.values())
        {
            docids.addAll(list);
        }

        return docids;
    }

    /**
     * Removes the suggestions whose label, ignoring case, repeats the label of an earlier suggestion.
     *
     * @param sugList
     */
    protected void removeDuplicateByLabel(List<Suggestion> sugList)
    {
        // The first suggestion with a given lower-cased label stays and later ones, such as 'Main
        // St' after 'main st', are gathered and removed after the loop, because removing inside
        // the for-each would throw ConcurrentModificationException. Every label must be non-null.
        List<Suggestion> toBeRemoved = new ArrayList<Suggestion>();

        Set<String> lowerCaseLabels = new HashSet<String>();
        for (Suggestion sug : sugList)
        {
            // Locale.ROOT keeps lower-casing independent of the host's default locale, so the same
            // labels compare equal everywhere.
            if (!lowerCaseLabels.add(sug.getLabel().toLowerCase(Locale.ROOT)))
            {
                toBeRemoved.add(sug);
            }
        }

        for (Suggestion sug : toBeRemoved)
        {
            sugList.remove(sug);
        }
        toBeRemoved.clear();
    }

    /**
     * Truncate the list of suggestions by the given limit.
     *
     * @param suggestions
     * @param limit
     * @return
     */
    protected List<Suggestion> truncateByLimit(List<Suggestion> suggestions, int limit)
    {
        // Returns a view backed by the input list, not a copy, so later structural changes to the
        // input affect it; a negative limit makes subList throw.
        return suggestions.subList(0, Math.min(limit, suggestions.size()));
    }

    protected String getBrandName(Suggestion sug, String query)
    {
        // Returns the POI's name whatever the query; the method is protected and not final, so
        // subclasses can override it.
        return sug.getPlace().getName();
    }

    /**
     * Splits on single spaces, so a doubled space adds an empty token: 'a  b' gives 3, while
     * trailing spaces are dropped by String.split and 'a b ' gives 2.
     */
    protected int queryTokenSize(String query)
    {
        if (StringUtils.isBlank(query))
        {
            return 0;
        }
        return query.split(SPACE_STR).length;
    }

    /**
     * After trimming, the first term runs to the first space: '12 main st' gives true and '12a
     * main' false. StringUtils.isNumeric accepts only digit characters, so '-1' and '1.5' give
     * false.
     */
    protected boolean isFirstQueryTermNumeric(String query)
    {
        if (StringUtils.isBlank(query))
        {
            return false;
        }
        query = query.trim();
        int index = query.indexOf(SPACE_STR);
        String firstQueryTerm = index < 0 ? query : query.substring(0, index);
        return StringUtils.isNumeric(firstQueryTerm);
    }

    /**
     * True when any ASCII digit appears anywhere in the text, so 'apt3' counts as well as '3'.
     */
    protected boolean hasQueryTermNumeric(String query)
    {
        if (StringUtils.isBlank(query))
        {
            return false;
        }

        return query.matches(".*\\d.*");
    }

    /**
     * replaceAll keeps only the first group: '12-3b main st' gives '12-3b' and 'main 45/2 st'
     * gives '45/2'. With no digit, replaceAll returns the query unchanged and the equals check
     * turns that into null unless the query is all digits; a query that is wholly one such term
     * with letters, like '12a', also gives null.
     */
    protected String getFirstQueryTermNumeric(String query)
    {
        String regEx = ".*?(\\d+[-]?[/]?\\d*[a-zA-Z]*).*";
        String firstTerm = query.replaceAll(regEx, "$1");
        if(query.equals(firstTerm) && !StringUtils.isNumeric(firstTerm)){
            return null;
        }
        return StringUtils.isNotBlank(firstTerm) ? firstTerm : null;
    }

    /**
     * The trailing non-digit run anchored to the end ties the group to the last digit run, so 'no
     * 5 main 12b st' gives '12b'. No-match and whole-query cases are handled as in
     * getFirstQueryTermNumeric.
     */
    protected String getLastQueryTermNumeric(String query)
    {
        String regEx = ".*?(\\d+[-]?[/]?\\d*[a-zA-Z]*)\\D*$";
        String lastTerm = query.replaceAll(regEx, "$1");
        if(query.equals(lastTerm) && !StringUtils.isNumeric(lastTerm)){
            return null;
        }
        return StringUtils.isNotBlank(lastTerm) ? lastTerm : null;
    }

    /**
     * Collects every digit run with an optional hyphenated part and trailing letters, left to
     * right: 'unit 4 no 12-3b' gives [4, 12-3b]. A slash is not part of this pattern, so '45/2'
     * yields 45 and 2 as separate candidates.
     */
    protected List<String> getAllDoorNumberCandidates(String query)
    {
        List<String> doorCandidates = new ArrayList<String>();

        Pattern p = Pattern.compile("\\d+[-]?\\d*[a-zA-Z]*");
        Matcher m = p.matcher(query);
        while (m.find())
        {
            doorCandidates.add(m.group());
        }

        return doorCandidates;
    }

    /**
     * Helper method to determine whether the found suggestion count is less than the cap for this task type or not.
     *
     * @param context
     * @param taskType
     * @param limit
     * @return
     */
    protected boolean lessLimit(SuggestionContext context, TaskType taskType, int limit)
    {
        // A task type with no entry yet counts as under the limit; otherwise it is under only
        // while fewer than limit suggestions are stored, so 3 stored against a limit of 3 gives
        // false.
        if (context.getSuggestionsForTaskType(taskType) == null)
        {
            return true;
        }
        if (context.getSuggestionsForTaskType(taskType).size() < limit)
        {
            return true;
        }

        return false;
    }

    //extract San Door
    protected String getSanDoorPart(String query)
    {
        // The san-marked pattern is tried first and the plain digit pattern only when no marked
        // door exists; 'xx san12-3 yy' gives 'san12-3' with the marker kept, and a query with no
        // digit returns null.
        String sanDoorStr = null;

        Matcher matcherDoor = doorPattern.matcher(query);
        Matcher matcherSan = doorSanPattern.matcher(query);
        if (matcherSan.find())
        {
            sanDoorStr = query.replaceAll(doorSanRegEx, "$1");
        }
        else if (matcherDoor.find())
        {
            sanDoorStr = query.replaceAll(doorRegEx, "$1");
        }

        return sanDoorStr;
    }

    protected String getSanDoorPartEscHypen(String query)
    {
        String sanDoorStr = null;
        // Keeps the trimmed text before the first hyphen, so '12-3' gives '12' and '-3' an empty
        // string; without a hyphen the query comes back untrimmed.
        if (query.contains("-"))
        {
            int idx = query.indexOf("-");
            sanDoorStr = query.substring(0, idx).trim();
        }
        else
        {
            sanDoorStr = query;
        }

        return sanDoorStr;
    }

    /**
     * A query below the length limit is skipped at once; otherwise the command is skipped when the
     * empty-result cache holds this query at this location or the subclass's isSkipSearch says so.
     * Both checks run even when the cache alone already decides.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<SuggestionRequest> request,
            ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response)
    {
        boolean skipped = false;
        SuggestionRequest req = request.getRequest();
        String query = req.getQuery();

        if (lessQueryLengthLimit(context.getContext(), query))
        {
            return true;
        }

        // Checked with the query and this command's location string, the same pair setSkipCache
        // stores under.
        skipped = cache.skip(query, getLocationCacheString(req, context.getContext()));
        boolean skipSearch = isSkipSearch(request, context, response);

        return skipped || skipSearch;
    }

    /**
     * Uses the largest limit among the context's countries, never below 2, against the trimmed
     * query length: with country limits 2 and 3, ' ab ' (2 after trimming) is too short. A null
     * query counts as empty and is always too short.
     */
    protected boolean lessQueryLengthLimit(SuggestionContext context, String query)
    {
        int minimumQueryLength = DEFAULT_QUERY_LENGTH_LIMIT;
        for (ACCountry country : context.getCountries())
        {
            int countryQueryLengthLimit = QueryLengthConfigHelper.getMinimumQueryLength(country
                    .getIso2Name());
            if (countryQueryLengthLimit > minimumQueryLength)
            {
                minimumQueryLength = countryQueryLengthLimit;
            }
        }

        return StringUtils.trimToEmpty(query).length() < minimumQueryLength ? true : false;
    }

    /**
     * Hook for subclasses to add their own skip rule; the base version never skips.
     */
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> request,
            ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response)
    {
        return false;
    }

    /**
     * Subclasses call this after searching, passing their result count. Zero results mark the
     * query and location for skipping next time in this instance; one or more results, with the
     * latest-success cache enabled, record the query under this command's class name. The CN early
     * return suppresses both kinds of record.
     */
    protected void setSkipCache(int resultCount, String query, SuggestionRequest req,
            SuggestionContext context)
    {
        // no caching for CN queries of at most 3 characters when SZM is among the languages
        if (Region.is(Region.CN) && StringUtils.length(query) <= 3 && context != null
                && context.getLanguages() != null && context.getLanguages().contains("SZM"))
        {
            return;
        }

        if (0 == resultCount)
        {
            cache.setCache(query, getLocationCacheString(req, context));
        }

        if (resultCount > 0 && LATEST_SUCCESS_COMMAND_CACHE_ENABLED)
        {
            // getClass() gives the concrete subclass, so each command class gets its own entry;
            // callers of isQueryInLatestSuccessCommandsCacheExist must pass the same lower-cased
            // simple class name to find it.
            String cmdName = this.getClass().getSimpleName().toLowerCase();
            setLatestSuccessCommandsCache(cmdName, query);
        }
    }

    /**
     * The base version returns an empty string, so the skip cache is keyed on the query alone; a
     * subclass can return a location so that the same text at another place is searched again.
     */
    protected String getLocationCacheString(SuggestionRequest req, SuggestionContext context)
    {
        return "";
    }

    /**
     * Checks whether a label word left after removing the terms to skip starts with the last search term.
     *
     * @param sug
     * @param termsToSkip
     * @param lastSearchTerm
     * @return
     */
    protected boolean checkMatchFound(Suggestion sug, Set<String> termsToSkip, String lastSearchTerm)
    {
        // Commas become spaces and the label is lower-cased before splitting on spaces, so 'Main
        // St, Springfield' gives [main, st, springfield].
        String sugLabel = sug.getLabel().replace(",", SPACE_STR).toLowerCase(Locale.ROOT);
        String labelTerms[] = StringUtils.split(sugLabel, SPACE);

        List<String> wordsInSugLabel = new LinkedList<>(Arrays.asList(labelTerms));

        // Each skip term removes at most one label word, the first equal one found ignoring case,
        // so a word repeated in the label survives once for each extra copy.
        for (String word : termsToSkip)
        {
            Iterator<String> itr = wordsInSugLabel.listIterator();
            while (itr.hasNext())
            {
                if (StringUtils.equalsIgnoreCase(itr.next(), word))
                {
                    itr.remove();
                    break;
                }
            }
        }

        boolean flag = false;
        // The remaining words are checked only when at least one skip term was removed; otherwise
        // the result is false. With skip {main} and last term 'spr', the label above leaves [st,
        // springfield] and gives true. lastSearchTerm is compared as given, so it must already be
        // lower-case to match.
        if (labelTerms.length != wordsInSugLabel.size())
        {
            for (String term : wordsInSugLabel)
            {
                if (term.toLowerCase(Locale.ROOT).startsWith(lastSearchTerm))
                {
                    flag = true;
                    break;
                }
            }
        }

        return flag;
    }

    /**
     * Splits the lower-cased query on spaces; the last token is pulled out and the others become
     * both a set and a space-joined prefix with one trailing space. 'pizza hut ne' gives lastToken
     * 'ne', modifiedQuery 'pizza hut ' and termSize 3. A blank query yields no tokens and the
     * index below throws, so callers must pass a non-blank query.
     */
    protected LastTokenSpecialProcessing getlastTokenSpecialProcessingObject(String query, SearchMode mode)
    {
        LastTokenSpecialProcessing special = new LastTokenSpecialProcessing();
        String[] termsForCurrentSearch = StringUtils.split(query.toLowerCase(Locale.ROOT), SPACE);
        special.termSize = termsForCurrentSearch.length;
        special.lastToken = termsForCurrentSearch[termsForCurrentSearch.length - 1].toLowerCase(Locale.ROOT);
        String[] modifiedQueryArray = Arrays.copyOf(termsForCurrentSearch, termsForCurrentSearch.length - 1);
        special.tokenSetWithoutLastCharacter = new HashSet<String>(Arrays.asList(modifiedQueryArray));
        special.modifiedQuery = StringUtils.join(modifiedQueryArray, SPACE);
        special.modifiedQuery = special.modifiedQuery + SPACE_STR;

        // The flag is set only when the last token is all letters and no longer than the policy's
        // limit for this search mode; a token holding a digit, like 'ne2', is never flagged.
        int queryLengthLimitForSkipSearch = policy.getLastTokenSkipCharLimit(mode);
        if (special.lastToken.length() <= queryLengthLimitForSkipSearch && StringUtils.isAlpha(special.lastToken))
        {
            /* special processing is needed if above conditions are true */
            special.isLastTokenSpecialProcessingNeeded = true;
        }

        return special;
    }

    /**
     * Method to trim the road type or end word from the input query.
     *
     * @param context
     * @param query
     * @return
     */
    protected String trimRoadType(SuggestionContext context, String query)
    {
        // The query comes back unchanged in four cases: CN region without ENG among the languages,
        // fewer than two terms, fewer than two digit-free terms, or more than one street-suffix
        // term. Otherwise the single term some country's repository knows as a street suffix root
        // with aliases is dropped, and the rest are rejoined with single spaces.
        if (Region.is(Region.CN) && !context.getLanguages().contains("ENG"))
        {
            return query;
        }
        StringBuilder builder = new StringBuilder();
        String[] queryTerms = query.split("\\s+");

        if(queryTerms.length < 2){
            return query;
        }

        // Counts terms without any digit; '12 st' has only one, so it is returned whole.
        int nonNumericCount = 0;
        for (String term : queryTerms)
        {
            if (!term.matches(".*\\d.*"))
            {
                nonNumericCount++;
            }
        }

        if (nonNumericCount < 2)
        {
            return query;
        }

        int roadTypeCount = 0;
        for (String queryTerm : queryTerms)
        {
            boolean isTerm = false;
            // Terms that NumberUtils parses as numbers are kept without a lookup; every other term
            // is looked up country by country until one repository knows it as a suffix.
            if (!NumberUtils.isNumber(queryTerm))
            {
                for(ACCountry country : context.getCountries())
                {
                    final RootAliasContainer cont = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name())
                            .getStreetSuffixRoot(queryTerm);
                    if (cont != null && CollectionUtils.isNotEmpty(cont.getAliasList()))
                    {
                        isTerm = true;
                        break;
                    }
                }
                if (!isTerm)
                {
                    builder.append(queryTerm).append(" ");
                }
                else
                {
                    roadTypeCount++;
                }
            }
            else
            {
                builder.append(queryTerm).append(" ");
            }
        }

        // If two terms are both suffix roots, as could happen with 'road st', the original query
        // is returned, so at most one term is ever removed. For 'main st 5' with 'st' as a suffix
        // root the result is 'main 5'.
        if (roadTypeCount > 1)
        {
            return query;
        }
        return builder.toString().trim();
    }

    /**
     * True when any element of termGram is in the configured hot category set; a missing or empty
     * set gives false.
     */
    protected boolean checkImportanceForThisProgram(String term, Set<String> termGram)
    {
        Set<String> hotCategorySet = RankingConfig.getInstance().getHotCategorySet();
        if (CollectionUtils.isEmpty(hotCategorySet))
        {
            return false;
        }

        boolean importanceForThisProgram = false;
        Iterator<String> it = termGram.iterator();
        String word;
        while (it.hasNext())
        {
            word = it.next();
            if (hotCategorySet.contains(word))
            {
                importanceForThisProgram = true;
                break;
            }
        }
        if (!importanceForThisProgram)
        {
            return false;
        }
        return true;
    }

    /**
     * Collects geohash blocks for each configured radius strictly below maxRadiusGeohashed, in
     * array order; with radii [1, 2, 5] and a maximum of 5 only 1 and 2 are used. The list is not
     * de-duplicated, so a block returned for several radii appears once per radius. A positive
     * precision is passed on, otherwise the overload without a precision is called.
     */
    protected List<String> getAlreadyProcessedGeohashes(double maxRadiusGeohashed, double lat, double lon,
            int geohashPrecisionFacet)
    {
        List<String> processedGeohashes = new ArrayList<String>();

        for (int i = 0; i < distanceRangeArray.length; i++)
        {
            if (distanceRangeArray[i] < maxRadiusGeohashed)
            {
                if (geohashPrecisionFacet > 0)
                {
                    processedGeohashes.addAll(GeohashHelper.getGeohashBlocksByRadius(lat, lon,
                            distanceRangeArray[i], geohashPrecisionFacet));
                }
                else
                {
                    processedGeohashes.addAll(GeohashHelper.getGeohashBlocksByRadius(lat, lon,
                            distanceRangeArray[i]));
                }
            }
        }
        return processedGeohashes;
    }

    /**
     * WordSuggestion service will not be invoked when it was already invoked once for the given search query.
     * In the latter case, the previous service response will be reused accordingly to it.
     *
     * @see SuggestionContext#setWordSuggestionInvoked(boolean)
     * @param request
     * @param context
     * @param response
     */
    protected void callWordSuggestion(RequestWrapper<SuggestionRequest> request,
            ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response)
    {
        // Runs at most once per context and only when the ranking config enables word suggestion.
        // The invoked flag is set only after a successful call, so a failed call leaves it unset
        // and a later command may try again.
        if (!(context.getContext().isWordSuggestionInvoked()) &&
                RankingConfig.getInstance().getIntegrateWordSuggestion())
        {
            try
            {
                WordSuggestionService wsService = ServiceFactory.getWordSuggestionService();
                final SuggestionRequest cRequest = request.getRequest();
                final SuggestionContext auContext = context.getContext();
                String query = cRequest.getQuery();

                final GeoPoint location = new GeoPoint(cRequest.getUserLat(), cRequest.getUserLon());
                // Requests at most MAX_RESULT_LIMIT word suggestions around the user's position,
                // in the request locale, with the default intent.
                final WordSuggestionRequest wsRequest = new WordSuggestionRequest(query,
                        MAX_RESULT_LIMIT, location, Intent.WS_DEFAULT, cRequest.getLocale());
                final RequestWrapper<WordSuggestionRequest> wsRequestWrapper = new RequestWrapper<>(
                        wsRequest);

                final ResponseWrapper<WordSuggestionResponse> wsResponseWrapper = wsService
                        .search(wsRequestWrapper);

                final WordSuggestionResponse wsResponse = wsResponseWrapper.getResponse();

                auContext.setWordSuggestionResponse(wsResponse); // make it available to other downstream commands
                auContext.setWordSuggestionInvoked(true);
            }
            catch (SearchFlowException e)
            {
                // Only SearchFlowException is caught: it is recorded as a trace entry and the
                // command carries on without a word suggestion response, while any other exception
                // propagates.
                STimer.push("WordSuggestion service threw an exception.. " + e.getMessage());
                STimer.pop();
            }
        }
    }

    /**
     * Stamps this command's task type on each suggestion, replacing any earlier one; the list must
     * be non-null.
     */
    protected void setTaskType(List<Suggestion> suggestions)
    {
        for(Suggestion suggestion: suggestions)
        {
            suggestion.setTaskType(getTaskType());
        }
    }

    /**
     * Result holder filled by getlastTokenSpecialProcessingObject; tokenSetWithoutLastCharacter
     * holds every token except the last one, and the flag starts false and is set to true only
     * there.
     */
    protected class LastTokenSpecialProcessing
    {
        boolean isLastTokenSpecialProcessingNeeded = false;
        String modifiedQuery;
        String lastToken;
        Set<String> tokenSetWithoutLastCharacter = new HashSet<String>();
        int termSize = 0;
    }

    /**
     * Picks a display name from the POI's official and other names by comparing them with the
     * query, which is the admin-stripped query when present, else the full query, lower-cased and
     * trimmed. Among names containing the query, the one containing it most often wins, ties going
     * to the first seen: 'park park' beats 'north park' for 'park'.
     */
    private static void resetDisPoiName(SuggestionRequest request, POI resultPOI) {
        String query = request.getQuery();
        query = query.toLowerCase(Locale.ROOT).trim();
        if (StringUtils.isNotBlank(request.getQueryWithoutAdmin()))
        {
            query = request.getQueryWithoutAdmin().toLowerCase(Locale.ROOT).trim();
        }
        int count;
        int maxCount = 0;
        boolean isAltName = true;
        String disPoiName="";
        if (StringUtils.isNotBlank(query))
        {
            Map<String ,List<String>>officialName = resultPOI.getPoiNameForRank().getOfficialNames();
            Map<String ,List<String>>otherName = resultPOI.getPoiNameForRank().getOtherNames();
            if (officialName!=null)
            {
                for (Map.Entry<String, List<String>> entry : officialName.entrySet())
                {
                    for (String poiName : entry.getValue())
                    {
                        if (StringUtils.equalsIgnoreCase(poiName, query))
                        {
                            // An exact official match clears isAltName, which stops later official
                            // names and all other names from being scored; a containing official
                            // name scored before it still replaces the POI name at the end.
                            isAltName = false;
                        } else if (StringUtils.containsIgnoreCase(poiName, query) && isAltName)
                        {
                            count = getContainStrCounts(poiName, query);
                            if (count > maxCount)
                            {
                                disPoiName = poiName;
                                maxCount = count;
                            }
                        }
                    }
                }
            }

            if (otherName!=null && isAltName)
            {
                for (Map.Entry<String, List<String>> entry : otherName.entrySet())
                {
                    for (String poiName : entry.getValue())
                    {
                        if (StringUtils.equalsIgnoreCase(poiName, query))
                        {
                            // An exact match among the other names takes count Integer.MAX_VALUE,
                            // so no later containing name can displace it, although a later exact
                            // match would.
                            isAltName = true;
                            disPoiName = poiName;
                            maxCount = Integer.MAX_VALUE;
                        }
                        else if (StringUtils.containsIgnoreCase(poiName, query))
                        {
                            count = getContainStrCounts(poiName, query);
                            if (count > maxCount)
                            {
                                disPoiName = poiName;
                                maxCount = count;
                            }
                        }
                    }
                }
            }
        }
        // When no name was chosen the POI keeps its existing name.
        if (StringUtils.isNotBlank(disPoiName))
        {
            resultPOI.setName(disPoiName);
        }
    }

    /**
     * Counts non-overlapping occurrences by splitting on the quoted substring with limit -1, which
     * keeps trailing empty pieces: 'aXbX' split on 'X' gives [a, b, ''], so 3 - 1 = 2. The match
     * is case-sensitive, so a name that contains the lower-cased query only in another case scores
     * 0 and is never chosen.
     */
    private static int getContainStrCounts(String str, String subStr) {
        int count = 0;
        if (str.indexOf(subStr)!=-1) {
            count=(str.split(Pattern.quote(subStr), -1)).length-1;
        }
        return count;
    }

    /**
     * Maps the entity model's address type onto the search address type; a null type falls back to
     * inference from the filled fields, and a type not listed leaves the geocoded address's type
     * as it was.
     */
    private void setAddressType(GeoCodedAddress geocodedAddress,
            com.fenvovel.entity.service.model.v4.AddressType clientAddressType)
    {
        if(clientAddressType==null){
            geocodedAddress.setAddressType(getAddressTypeFromData(geocodedAddress));
        }
        else {
            switch (clientAddressType)
            {
                case city:
                    geocodedAddress.setAddressType(com.fenvovel.onboard.search.address.datatype.AddressType.CITY);
                    break;
                case zipcode:
                    geocodedAddress.setAddressType(com.fenvovel.onboard.search.address.datatype.AddressType.ZIP);
                    break;
                case locality:
                    geocodedAddress.setAddressType(com.fenvovel.onboard.search.address.datatype.AddressType.LOCALITY);
                    break;
                case street:
                    geocodedAddress.setAddressType(com.fenvovel.onboard.search.address.datatype.AddressType.STREET);
                    break;
                case cross_street:
                    geocodedAddress.setAddressType(com.fenvovel.onboard.search.address.datatype.AddressType.CROSS_STREET);
                    break;
                case state:
                    geocodedAddress.setAddressType(com.fenvovel.onboard.search.address.datatype.AddressType.STATE);
                    break;
                case county:
                    geocodedAddress.setAddressType(com.fenvovel.onboard.search.address.datatype.AddressType.COUNTY);
                    break;
                case country:
                    geocodedAddress.setAddressType(com.fenvovel.onboard.search.address.datatype.AddressType.COUNTRY);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the most specific level that has a value, checking from cross street down to state,
     * so an address with both a street and a city is STREET. Country is not among the fields
     * checked, so a country-only address is UNKNOWN.
     */
    private AddressType getAddressTypeFromData(GeoCodedAddress geocodedAddress)
    {
        if(geocodedAddress.getAddress().getXstreet() != null)
            return AddressType.CROSS_STREET;
        if(geocodedAddress.getAddress().getStreet() != null)
            return AddressType.STREET;
        if(geocodedAddress.getAddress().getLocality() != null)
            return AddressType.LOCALITY;
        if(geocodedAddress.getAddress().getPostalcode() != null)
            return AddressType.ZIP;
        if(geocodedAddress.getAddress().getCity() != null)
            return AddressType.CITY;
        if(geocodedAddress.getAddress().getCounty() != null)
            return AddressType.COUNTY;
        if(geocodedAddress.getAddress().getState() != null)
            return AddressType.STATE;
        return AddressType.UNKNOWN;
    }

    /**
     * Scans split points from left to right and stops at the first where the left part is a
     * Taiwanese street ending and the right part a door number. A door matching one of the range
     * patterns is kept whole, otherwise only its first numeric term is taken. If no split works,
     * or that term comes out null or blank, the first numeric term of the whole query is used,
     * which may itself be null.
     */
    protected String getSpecialTWDoor(String query)
    {
        String specialtwdoor = "";
        int length = query.length();
        // i runs up to the length itself so that the whole query can be tried as the street with
        // an empty door part.
        for (int i = 0; i <= length; i++)
        {
            String streetPart = query.substring(0, i).trim();
            String doorPart = query.substring(i, length).trim();
            if (StreetTypeIdentifier.isStreetEnding(ACCountry.TAIWAN, streetPart)
                    && DoorNumberIdentifier.isDoorNumber(doorPart, null, ACCountry.TAIWAN))
            {
                Matcher matchRange1 = Constants.DOOR_RANGE_PATTERN_1.matcher(doorPart);
                Matcher matchRange2 = Constants.DOOR_RANGE_PATTERN_2.matcher(doorPart);
                Matcher matchRange3 = Constants.DOOR_RANGE_PATTERN_3.matcher(doorPart);

                if (matchRange1.find() || matchRange2.find() || matchRange3.find())
                {
                    specialtwdoor = doorPart;
                }
                else
                {
                    specialtwdoor = getFirstQueryTermNumeric(doorPart);
                }
                break;
            }
        }
        if (StringUtils.isBlank(specialtwdoor))
        {
            specialtwdoor = getFirstQueryTermNumeric(query);
        }
        return specialtwdoor;
    }

    /**
     * Returns the shortest alias term that starts with the query, ignoring case; in the TW region
     * a term whose Traditional Chinese conversion starts with the query counts too, with the
     * difference still taken from the unconverted term. For 'caf' among 'cafe' and 'cafeteria' it
     * returns 'cafe'. The loop stops once an equal-length match is found, the set's iteration
     * order settles ties, and no match gives null.
     */
    protected String getAliasMatch(
            String querystr, Set<com.fenvovel.onboard.commons.datatypes.Category.CategoryAlias> categoryAliases)
    {
        int minDiff = Integer.MAX_VALUE;

        String aliasStr = null;

        for (com.fenvovel.onboard.commons.datatypes.Category.CategoryAlias categoryAlias : categoryAliases)
        {
            if (minDiff == 0)
            {
                break;
            }

            if (StringUtils.startsWithIgnoreCase(categoryAlias.term, querystr) || (Region.is(Region.TW) &&
                    StringUtils.startsWithIgnoreCase(LanguageConverter.convertToTraditionalChinese(categoryAlias.term), querystr)))
            {
                int diff = categoryAlias.term.length() - querystr.length();
                if (diff < minDiff)
                {
                    minDiff = diff;
                    aliasStr = categoryAlias.term;
                }
            }
        }

        return aliasStr;
    }

    /**
     * Copies each non-blank admin field from the context onto the tag query, the build-up going to
     * locality; blank fields leave the tag query's existing value, and a missing admin area
     * changes nothing.
     */
    protected static void setAdminTagQuery(SuggestionContext context, TagQuery tagQuery)
    {
        if (context.getAdminArea() != null)
        {
            if (StringUtils.isNotBlank(context.getAdminArea().getCountry()))
            {
                tagQuery.setCountry(context.getAdminArea().getCountry());
            }
            if (StringUtils.isNotBlank(context.getAdminArea().getState()))
            {
                tagQuery.setState(context.getAdminArea().getState());
            }
            if (StringUtils.isNotBlank(context.getAdminArea().getCity()))
            {
                tagQuery.setCity(context.getAdminArea().getCity());
            }
            if (StringUtils.isNotBlank(context.getAdminArea().getBuildUp()))
            {
                tagQuery.setLocality(context.getAdminArea().getBuildUp());
            }
        }
    }

    /**
     * Normalises a door by the Constants range patterns: for the first pattern the 之 character
     * becomes a hyphen, for the second or third the 號 character is also removed. Blank input gives
     * null and any other door is returned as given.
     */
    protected String getProcessedDoor(String door)
    {
        if (StringUtils.isBlank(door))
        {
            return null;
        }

        final Matcher doorRange1Mather = Constants.DOOR_RANGE_PATTERN_1.matcher(door);
        String processedDoor;
        if (doorRange1Mather.find())
        {
            processedDoor = door.replace("之", "-");
        }
        else if (Constants.DOOR_RANGE_PATTERN_2.matcher(door).find()
                || Constants.DOOR_RANGE_PATTERN_3.matcher(door).find())
        {
            processedDoor = door.replace("之", "-").replace("號", "");
        }
        else
        {
            processedDoor = door;
        }
        return processedDoor;
    }

    /**
     * Reads the stored ID field of the Lucene document, which is null when the document has no
     * such field.
     */
    protected String getPlaceId(Document doc){
        return doc.get("ID");
    }

    /**
     * Synchronized on the class because the map and its sets are a plain HashMap and
     * LinkedHashSets shared by all command instances. Once three queries are held the oldest is
     * dropped before the add, so [a, b, c] plus d gives [b, c, d]; re-adding a query already
     * present keeps its old place, so [a, b, c] plus b gives [b, c].
     */
    public static synchronized void setLatestSuccessCommandsCache(String cmdName,String query)
    {
        if(null == latestSuccessCommandsCache){
            return;
        }

        LinkedHashSet<String> queries = latestSuccessCommandsCache.get(cmdName);
        if(null == queries){
            LinkedHashSet<String> q = new LinkedHashSet<>();
            q.add(query);
            latestSuccessCommandsCache.put(cmdName,q);
        }else{
            // The set's iterator starts at the earliest insertion, since LinkedHashSet keeps
            // insertion order, so this removes the oldest query.
            if(queries.size() >= LATEST_SUCCESS_COMMAND_QUERY_NUM){
                queries.remove(queries.iterator().next());
            }

            queries.add(query);
        }
    }

    /**
     * Looks up by exact command key and query under the same lock as the writer; false when the
     * feature is off or the command has no recorded success.
     */
    public static synchronized boolean isQueryInLatestSuccessCommandsCacheExist(String cmdName,String query)
    {
        if(null == latestSuccessCommandsCache){
            return false;
        }

        LinkedHashSet<String> queries = latestSuccessCommandsCache.get(cmdName);

        if(null != queries && queries.contains(query)){
            return true;
        }

        return false;
    }
}
