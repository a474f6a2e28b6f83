/*
 * Base for the steps of an autosuggest search flow that turn index hits, stored entities and query
 * text into Suggestion objects. The final doExecute runs the subclass's doSearch and then filters
 * the context's suggestions by the request's country filter. isSkipped can bypass a step based on
 * a per-instance cache of queries that returned nothing, recorded by setSkipCache, on a subclass
 * hook, and on a minimum query length. Subclasses build results with shared helpers for places,
 * admin, street and recent-search entities, and with query-token utilities for street suffixes,
 * numbers and the last typed token. The searchers are set through the constructors and the region
 * policy in the no-argument constructor.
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
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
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
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.searchers.StreetSearcher;
import com.fenvovel.onboard.search.wordsuggestion.WordSuggestionService;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.search.commons.types.SearchMode;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Each constructor chains to the no-argument one, so policy is always set; searchers that a
 * constructor does not take stay null, and helpers that use them need a subclass built with the
 * right one.
 */
public abstract class AbstractSuggestionSearchCommand
    extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
{

  protected POISearcher                   poiSearcher;
  protected CategorySearcher              categorySearcher;
  protected AddressAdminSearcher          adminSearcher;
  protected ChainSearcher                 chainSearcher;
  protected AbstractPolicy                policy;
  /**
   * Passed as the sphere radius when converting a haversine angle to a distance, so getDistance
   * returns meters.
   */
  protected static int                    EARTH_RADIUS_IN_METER    = 6378100;
  /**
   * Prepended to place ids to form suggestion ids, and stripped again when turning recent-search
   * entities back into POIs.
   */
  public final static String              PLACES_ENTITY_ID_PREFIX  = "P-";
  private final static String             SPACE_STR                = " ";
  private final static int                DEFAULT_QUERY_LENGTH_LIMIT = 2;
  /**
   * Per-instance cache shared by isSkipped, which reads it, and setSkipCache, which writes it;
   * both key on the query plus getLocationCacheString.
   */
  private SkipCommandCache     cache                           = new SkipCommandCache();
  /**
   * Chosen once at class load from the current region and kept in ascending order;
   * getAlreadyProcessedGeohashes walks it to find the radii below a given one.
   */
  protected static final double[]        distanceRangeArray = Region.is(Region.CN)
            ? new double[]{1.2, 2.4, 5, 10, 20, 50,80}
            : new double[]{8,32,80};


  private static final int                MAX_RESULT_LIMIT         = 5;

  /**
   * Final so that every subclass runs its search before the country filter; a subclass can change
   * only the search step.
   */
  @Override
  protected final void doExecute(RequestWrapper<SuggestionRequest> req, ContextWrapper<SuggestionContext> ctx,
      ResponseWrapper<SuggestionResponse> resp) throws SearchFlowException
  {
    // search
    doSearch(req, ctx, resp);

    // coverage filter
    doFilter(req, ctx);
  }

  /**
   * Replaces the context's suggestion list with what CountryFilterUtil keeps for the request's
   * country filter, so later steps see only the filtered list.
   */
  private void doFilter(RequestWrapper<SuggestionRequest> req, ContextWrapper<SuggestionContext> ctx)
  {
    SuggestionContext ctxValue = ctx.getContext();
    SuggestionRequest reqValue = req.getRequest();
    ctxValue.setSuggestions(CountryFilterUtil.filter(ctxValue.getSuggestions(), reqValue.getCountryFilter()));
  }

  abstract protected void doSearch(RequestWrapper<SuggestionRequest> req, ContextWrapper<SuggestionContext> ctx,
      ResponseWrapper<SuggestionResponse> resp) throws SearchFlowException;

  /**
   * Calculate the distance between two GPS locations in meters.
   *
   * @param startLat
   * @param startLon
   * @param endLat
   * @param endLon
   * @return distance in meters
   */
  public static float getDistance(double startLat, double startLon, double endLat, double endLon)
  {
    // Converts both points from degrees to radians and takes the central angle. Scaling by the
    // radius gives meters; for example, points one degree of latitude apart give about 0.017453
    // rad times 6378100, which is about 111319 m.
    double distanceRAD = DistanceUtils.distHaversineRAD(DistanceUtils.toRadians(startLat), DistanceUtils.toRadians(startLon),
        DistanceUtils.toRadians(endLat), DistanceUtils.toRadians(endLon));
    return (float) DistanceUtils.radians2Dist(distanceRAD, EARTH_RADIUS_IN_METER);
  }

  /**
   * Calculate the distance between the user and a place or address suggestion in meters.
   *
   * @param request
   * @param suggestion
   * @return distance in meters
   */
  protected float getDistance(SuggestionRequest request, Suggestion suggestion)
  {
    // Returns 0 for any suggestion type other than PLACE or ADDRESS. The argument order is
    // reversed against the static overload, which does not change a haversine distance.
    float distance = 0;
    Suggestion.SuggestionType type = suggestion.getType();
    switch (type) {
    case PLACE:
      distance = getDistance(suggestion.getPlace().getLat(), suggestion.getPlace().getLon(), request.getUserLat(),
          request.getUserLon());
      break;
    case ADDRESS:
      distance = getDistance(suggestion.getAddress().getLocation().getLatitude(), suggestion.getAddress().getLocation().getLongitude(),
          request.getUserLat(), request.getUserLon());
      break;
    default:
      break;
    }
    return distance;
  }

  public AbstractSuggestionSearchCommand()
  {
    // Picks the policy for the region in effect when the command is built.
    // getlastTokenSpecialProcessingObject reads its skip-character limit.
    policy = PolicyFactory.getPolicy(Region.getCurrentRegion());
  }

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

  abstract protected TaskType getTaskType();

  /**
   * Retrieve places suggestions by ids provided by places searcher
   *
   * @param request
   * @param docIds
   *          places doc ids returned by places index
   * @param poiSearcher
   *          places searcher for retrieving places pois
   * @return places suggestions list
   * @throws IOException
   */
  public static List<Suggestion> retrievePlacesSuggestions(SuggestionRequest request, Collection<Integer> docIds,
                                                           POISearcher poiSearcher, TaskType taskType) throws IOException
  {
    // A language context, when present, takes precedence over the request locale for choosing how
    // POIs are retrieved.
    List<POI> pois = new ArrayList<>();
    if (request.getLanguageContext() != null) {
      pois = poiSearcher.retrievePois(docIds, request.getLanguageContext());
    } else {
      pois = poiSearcher.retrievePois(docIds, request.getLocale());
    }
    List<Suggestion> suggestions = new ArrayList<Suggestion>();
    // A null result from the searcher yields an empty list instead of an error.
    if (pois != null) {
      for (POI poi : pois) {
        Suggestion suggestion = new Suggestion(poi);
        suggestion.setTaskType(taskType);
        suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));
        suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
        // Builds ids such as "P-42" for place id 42. retrieveRecentSearchSuggestions reverses this
        // when rebuilding a POI from an entity id.
        suggestion.setId(PLACES_ENTITY_ID_PREFIX + suggestion.getPlace().getId() + "");

        // The tag query and id are set before this check, unlike the address path; suggestions
        // whose label comes out null or empty are dropped here.
        if (null != suggestion.getLabel() && !StringUtils.isEmpty(suggestion.getLabel())) suggestions.add(suggestion);
      }

    }

    return suggestions;
  }

  /**
   * Instance form that supplies this command's POI searcher and task type; it needs a constructor
   * that set poiSearcher.
   */
  protected List<Suggestion> retrievePlacesSuggestions(SuggestionRequest request, Collection<Integer> docIds)
      throws IOException
  {
    return retrievePlacesSuggestions(request, docIds, poiSearcher, getTaskType());
  }

  /**
   * Retrieve address suggestions
   *
   * @param request
   * @param docIds
   * @param addrType
   * @return address suggestions list
   * @throws IOException
   */
  protected List<Suggestion> retrieveAddressSuggestions(SuggestionRequest request, List<Integer> docIds, AddressType addrType)
      throws IOException
  {
    return retrieveAddressSuggestions(request, docIds, addrType, null);
  }

  protected List<Suggestion> retrieveAddressSuggestions(SuggestionRequest request, List<Integer> docIds,
      AddressType addrType, String city) throws IOException
  {
    // ZIP searches by ZIP, while CITY and TOP_CITY both search the CITY index and differ only in
    // the filtering below; any other type leaves addresses null and returns an empty list.
    List<GeoCodedAddress> addresses = null;
    switch (addrType) {
    case ZIP:
      addresses = adminSearcher.retrieveGeocodedAddress(request.getLocale(), request, AddressType.ZIP, docIds);
      break;
    case CITY:
   case TOP_CITY:
      addresses = adminSearcher.retrieveGeocodedAddress(request.getLocale(), request, AddressType.CITY, docIds);
      break;
    default:
      break;
    }
    List<Suggestion> suggestions = new ArrayList<Suggestion>();
    if (addresses != null) {
      for (GeoCodedAddress address : addresses) {
        // for top city, filter results with priority lower than 3000 or not of type top city
        if (AddressType.TOP_CITY.equals(addrType)) {
        if (address.getPriority() < 3000 || !AddressType.TOP_CITY.equals(address.getAddressType()))
          continue;
        }
        // for city or zip search results, skip when the field is null;
        // TOP_CITY indicates city search result
        if (AddressType.CITY == addrType
            || AddressType.TOP_CITY == addrType) {
        if (null == address.getAddress().getCity()) continue;
        } else if (AddressType.ZIP == addrType) {
          if (null == address.getAddress().getPostalcode()) {
            continue;
          }
        }

        // Only addresses that pass the type checks reach here. Id and tag query are set only when
        // a non-empty label was produced.
        Suggestion suggestion = new Suggestion(address);
        suggestion.setTaskType(getTaskType());
        suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));
        if (null != suggestion.getLabel() && !StringUtils.isEmpty(suggestion.getLabel())) {
          suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
          suggestion.setId(suggestion.getAddress().getEntityId());
          suggestions.add(suggestion);
        }
      }
    }
    return suggestions;
  }

  /**
   * get the suggestions list from the doc id list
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
    // Only STREET is looked up, through the static StreetSearcher call with the request's raw
    // query and the given city; other types return an empty list.
    List<GeoCodedAddress> addresses = new ArrayList<GeoCodedAddress>();
    switch (addrType) {
    case STREET:
      addresses = StreetSearcher.retrieveGeocodedAddress(request.getLocale(), request, streetDocIdMap, city,
          request.getQuery());
      break;
    default:
      break;
    }
    List<Suggestion> suggestions = new ArrayList<Suggestion>();
    if (CollectionUtils.isNotEmpty(addresses)) {
      for (GeoCodedAddress address : addresses) {
        // Street suggestions need a street name and a non-empty label. Unlike the admin path, no
        // id is set on them.
        if (null == address.getAddress().getStreet()) continue;
        Suggestion suggestion = new Suggestion(address);
        suggestion.setTaskType(getTaskType());
        suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));

        if (null != suggestion.getLabel() && !StringUtils.isEmpty(suggestion.getLabel())) {
          suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
          suggestions.add(suggestion);
        }
      }
    }
    return suggestions;
  }

    /**
     * Same as retrieveStreetSuggestions except that the street lookup gets the context's query
     * after token removal instead of the raw request query.
     */
    protected List<Suggestion> retrieveAdminStreetSuggestions(StreetSearcher streetSearcher, SuggestionRequest request,
                                                             SuggestionContext ctx, Map<StreetRegion, List<Integer>> streetDocIdMap, AddressType addrType, String city) throws IOException {
        List<GeoCodedAddress> addresses = new ArrayList<>();
        switch (addrType) {
            case STREET:
                addresses = StreetSearcher.retrieveGeocodedAddress(request.getLocale(), request, streetDocIdMap, city, ctx.getQueryAfterRemovingTokens());
                break;
            default:
                break;
        }
        List<Suggestion> suggestions = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(addresses)) {
            for (GeoCodedAddress address : addresses) {
                if (null == address.getAddress().getStreet()) continue;
                Suggestion suggestion = new Suggestion(address);
                suggestion.setTaskType(getTaskType());
                suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));

                if (null != suggestion.getLabel() && !StringUtils.isEmpty(suggestion.getLabel())) {
                    suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
                    suggestions.add(suggestion);
                }
            }
        }
        return suggestions;
    }

    /**
     * Uses only the first address of the place. The label is "name, formatted address", for
     * example "Cafe Luna, 1 Main St, Springfield".
     */
    private void buildPoiSuggestionFromEntity(Suggestion suggestion, Entity entity) {
        EntityPlace poiEntity = entity.getPlace();
        Address address = entity.getPlace().getAddress().get(0);

        StringBuilder label = new StringBuilder();
        label.append(poiEntity.getName());
        label.append(", ");
        label.append(address.getFormattedAddress());

        suggestion.setLabel(label.toString());

        POI poi = new POI();
        poi.setName(poiEntity.getName());
        String placeId = entity.getId() != null ? entity.getId() : "";
        // An id like "P-42" becomes POI id "42"; an id without the prefix, or a null id turned
        // into "", is used as is.
        if(placeId.startsWith(PLACES_ENTITY_ID_PREFIX)){
          poi.setId(placeId.substring(PLACES_ENTITY_ID_PREFIX.length()));
        } else {
          poi.setId(placeId);
        }

        poi.setCity(address.getCity());
        poi.setState(address.getState());
        poi.setBuildUp(address.getLocality());
        poi.setPostalcode(address.getPostalCode());
        poi.setDisDoorNum(address.getHouseNumber());
        poi.setDisStreet(address.getStreet().getFormattedName());
        poi.setCountry(address.getCountry());
        // Category ids are parsed with Integer.valueOf, so a non-numeric category id throws
        // NumberFormatException and aborts the whole recent-search conversion.
        if (CollectionUtils.isNotEmpty(poiEntity.getCategory())) {
          int[] categoryIds = new int[poiEntity.getCategory().size()];
          for (int i = 0; i < categoryIds.length; i++) {
            categoryIds[i] = Integer.valueOf(poiEntity.getCategory().get(i).getId());
          }
          poi.setCategoryIds(categoryIds);
        }

        // GeoPoint converts the double coordinates into the integer lat/lon form that POI stores.
        GeoPoint geoPoint = new GeoPoint(address.getGeoCoordinates().getLatitude(), address
            .getGeoCoordinates().getLongitude());
        poi.setIntLat(geoPoint.getIntLat());
        poi.setIntLon(geoPoint.getIntLon());

        suggestion.setPlace(poi);
        suggestion.setType(Suggestion.SuggestionType.PLACE);
        suggestion.getPlace().setDisplayAddress(address.getFormattedAddress());
    }

    /**
     * Turns an address entity into an ADDRESS suggestion whose label and display string are both
     * the formatted address; the entity id, or "" when null, becomes the address entity id.
     */
    private void buildAddressSuggestionFromEntity(Suggestion suggestion, Entity entity, Locale locale) {
        EntityAddress addressEntity = entity.getAddress();

        StringBuilder label = new StringBuilder();
        label.append(addressEntity.getFormattedAddress());
        suggestion.setLabel(label.toString());

        GeoCodedAddress address = new GeoCodedAddress();
        address.setLocation(new GeoCode(addressEntity.getGeoCoordinates().getLatitude(), addressEntity
            .getGeoCoordinates().getLongitude()));
        String entityId = entity.getId() != null ? entity.getId() : "";
        address.setEntityId(entityId);

        // A null locale leaves the language null; otherwise the locale's language is mapped to its
        // ISO 639-2/B code.
        String language = null;
        if( locale != null ) {
          language = LanguageCode.getISO6392BLanguageCode(locale.getLanguage());
        }

        com.fenvovel.onboard.commons.datatypes.Address addr = new com.fenvovel.onboard.commons.datatypes.Address();
        addr.setLanguage(language);
        addr.setDoor(addressEntity.getHouseNumber());
        addr.setStreet(addressEntity.getStreet().getFormattedName());
        addr.setLocality(addressEntity.getLocality());
        addr.setCity(addressEntity.getCity());
        addr.setPostalcode(addressEntity.getPostalCode());
        addr.setState(addressEntity.getState());
        addr.setCountry(addressEntity.getCountry());

        // The cross street is optional on the entity, so it is copied only when present.
        if (addressEntity.getCrossStreet() != null) {
            addr.setXstreet(addressEntity.getCrossStreet().getFormattedName());
        }
        address.setAddress(addr);

        suggestion.setAddress(address);
        suggestion.getAddress().setDisplayString(addressEntity.getFormattedAddress());
        suggestion.setType(Suggestion.SuggestionType.ADDRESS);
    }

    /**
     * Rebuilds suggestions from stored entities. Only place and address entities are kept; any
     * other type is skipped. The suggestion id is the raw entity id, so place ids keep their
     * prefix here even though the POI id has it stripped.
     */
    protected List<Suggestion> retrieveRecentSearchSuggestions(List<Entity> result, Locale locale) {

        List<Suggestion> suggestions = new ArrayList<Suggestion>();

        if (result == null || result.isEmpty()) {
            return new ArrayList<Suggestion>();
        }
        for (Entity entity : result) {
            Suggestion suggestion = new Suggestion();
            suggestion.setTaskType(getTaskType());
            if (entity.getType() == EntityType.place) {
                buildPoiSuggestionFromEntity(suggestion,entity);
            } else if (entity.getType() == EntityType.address) {
                buildAddressSuggestionFromEntity(suggestion, entity, locale);
            } else {
                continue;
            }

            suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
            suggestion.setId(entity.getId());
            suggestions.add(suggestion);
        }

        return suggestions;
    }
  /**
   * Counts ids per region without removing duplicates, so an id listed under two regions counts
   * twice. getStreetDocIds returns the distinct set instead.
   */
  protected int getStreetDocCount(Map<StreetRegion, List<Integer>> streetDocIdMap)
  {
    if ((streetDocIdMap == null) || (streetDocIdMap.size() == 0)) return 0;

    int i = 0;
    for (Collection<Integer> c : streetDocIdMap.values())
      i += c.size();
    return i;
  }

  /**
   * Merges the id lists of all regions into one set, so an id shared by regions appears once; a
   * null or empty map gives an empty set.
   */
  protected Set<Integer> getStreetDocIds(Map<StreetRegion, List<Integer>> streetDocIdMap)
  {
    Set<Integer> streetDocSet = new HashSet<Integer>();
    if ((streetDocIdMap == null) || (streetDocIdMap.size() == 0)) return streetDocSet;
    for (List<Integer> list : streetDocIdMap.values()) {
      streetDocSet.addAll(list);
    }

    return streetDocSet;
  }

  /**
   * Remove duplicate suggestions by label
   *
   * @param suggestions
   */
  protected void removeDuplicateByLabel(List<Suggestion> suggestions)
  {
    List<Suggestion> duplicates = new ArrayList<Suggestion>();
    Set<String> labels = new HashSet<String>();
    for (Suggestion se : suggestions) {
      boolean b = labels.add(se.getLabel().toLowerCase());
      if (!b) duplicates.add(se);
    }

    for (Suggestion se : duplicates) {
      suggestions.remove(se);
    }
    duplicates.clear();
  }

  protected List<Suggestion> truncateByLimit(List<Suggestion> suggestions, int limit)
  {

    // Returns a subList view backed by the given list, not a copy; a limit above the size is
    // clamped, so 3 suggestions with limit 5 return all 3.
    return suggestions.subList(0, Math.min(limit, suggestions.size()));
  }

  /**
   * The query is ignored; the suggestion must carry a place.
   */
  protected String getBrandName(Suggestion suggestion, String query)
  {
    return suggestion.getPlace().getName();
  }

  /**
   * Splits on each single space, so consecutive spaces produce empty tokens that are counted; a
   * blank or null query counts as 0.
   */
  protected int queryTokenSize(String query)
  {

    if (StringUtils.isBlank(query)) {
      return 0;
    }
    String[] tokens = query.split(SPACE_STR);
    return tokens.length;
  }

  protected boolean isFirstQueryTermNumeric(String query)
  {
    if (StringUtils.isBlank(query)) {
      return false;
    }

    // Only the text before the first space after trimming is tested: "123 Main" gives true and
    // "12a Main" gives false, since isNumeric accepts digits only.
    String temp = query.trim();
    int startindex = temp.indexOf(SPACE_STR);
    String firstTerm = startindex < 0 ? temp : temp.substring(0, startindex);
    if (StringUtils.isNumeric(firstTerm)) {
      return true;
    } else {
      return false;
    }
  }

  protected boolean hasQueryTermNumeric(String query)
  {
    if (StringUtils.isBlank(query)) {
      return false;
    }
    // True when any digit appears anywhere, for example "Main 2nd".
    return query.matches(".*\\d.*");
  }

  /**
   * Returns the first run of digits anywhere in the query, not only in the first term: "apt 12b
   * 34" gives "12"; null when there is no digit.
   */
  protected String getFirstQueryTermNumeric(String query)
  {
    Matcher m = Pattern.compile("\\d+").matcher(query);
    return m.find() ? m.group() : null;
  }

  /**
   * Collects every run of digits in order: "12-14 Main 3" gives ["12", "14", "3"].
   */
  protected List<String> getAllDoorNumberCandidates(String query)
  {
    List<String> candidateList = new ArrayList<String>();
    Pattern p = Pattern.compile("\\d+");
    Matcher m = p.matcher(query);
    while (m.find()) {
      candidateList.add(m.group());
    }
    return candidateList;
  }

  protected boolean lessLimit(SuggestionContext context, TaskType type, int limit)
  {
    // A task type with no suggestion list yet counts as under the limit.
    if (context.getSuggestionsForTaskType(type) == null) {
      return true;
    }
    return context.getSuggestionsForTaskType(type).size() < limit;
  }

  @Override
  protected boolean isSkipped(RequestWrapper<SuggestionRequest> req, ContextWrapper<SuggestionContext> ctx,
      ResponseWrapper<SuggestionResponse> resp)
  {
    // All three checks are evaluated before they are combined, so the cache lookup and
    // isSkipSearch both run on every call.
    SuggestionRequest reqValue = req.getRequest();
    String queryVal = reqValue.getQuery();
    // Skip the command if the cache contains the same key
    boolean br = cache.skip(queryVal, getLocationCacheString(reqValue, ctx.getContext()));
    // isSkipSearch
    boolean skipSearch = isSkipSearch(req, ctx, resp);
    // Skip if the query length is less than minimum length limit
    return br || skipSearch || lessQueryLengthLimit(ctx.getContext(), queryVal);
  }

  /**
   * Uses the largest of the default and each context country's configured minimum. With country
   * minimums 3 and 1 the limit is 3, so " ab " trims to length 2 and is skipped; a null query
   * trims to "" and is skipped as well.
   */
  protected boolean lessQueryLengthLimit(SuggestionContext context, String query)
  {
    int queryLengthLimit = DEFAULT_QUERY_LENGTH_LIMIT;
    for (ACCountry country : context.getCountries()) {
      int countryLimit = QueryLengthConfigHelper.getMinimumQueryLength(country.getIso2Name());
      if (countryLimit > queryLengthLimit)
        queryLengthLimit = countryLimit;
    }
    return StringUtils.trimToEmpty(query).length() < queryLengthLimit;
  }

  /**
   * Hook for subclasses; the base never asks to skip.
   */
  protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> req,
                                 ContextWrapper<SuggestionContext> ctx,
                                 ResponseWrapper<SuggestionResponse> resp) {
    //by default no need to skip this search command
    return false;
  }

  /**
   * Judge if the cache needs to set
   *
   * @param resultSize
   * @param queryVal
   */
  protected void setSkipCache(int resultSize, String queryVal, SuggestionRequest req, SuggestionContext ctx)
  {
    // short queries in CN are never cached when SZM is among the languages
    if((Region.is(Region.CN)) && (StringUtils.length(queryVal) <= 3)
            && ctx != null && ctx.getLanguages() != null && ctx.getLanguages().contains("SZM")){
      return;
    }
    if (resultSize == 0) {
      // The key pairs the query with getLocationCacheString, so a subclass that overrides that
      // method keeps separate entries per location.
      cache.setCache(queryVal, getLocationCacheString(req, ctx));
    }
  }

  /**
   * Override to make skip-cache entries depend on the request and context; the base returns a
   * constant, so entries depend only on the query.
   */
  protected String getLocationCacheString(SuggestionRequest request, SuggestionContext ctx)
  {
    return "";
  }

  /**
   * Commas in the label become spaces, and label tokens whose lower-cased form is already in the
   * query token set are dropped. For label "Main Street, Springfield", set {"main"} and lastToken
   * "st", the remaining "Street" starts with "st" in lower case, so the result is true. lastToken
   * is compared as given and should already be lower case.
   */
  protected boolean checkMatchFound(Suggestion result, Set<String> queryTokenSetWithoutLastCharacter, String lastToken)
  {

    Set<String> tokenSet = new HashSet<String>();
    String label = result.getLabel();
    label = label.replace(",", " ");
    for (String s : StringUtils.split(label, ' ')) {
      if (!queryTokenSetWithoutLastCharacter.contains(s.toLowerCase())) {
        tokenSet.add(s);
      }
    }
    boolean matchFound = false;
    for (String s : tokenSet) {
      if (s.toLowerCase().startsWith(lastToken)) {
        matchFound = true;
        break;
      }
    } // end for
    return matchFound;
  }

  /**
   * Expects a query with at least one non-space token. For "pizza hut de" it yields lastToken
   * "de", modifiedQuery "pizza hut " with a trailing space, token set {pizza, hut} and termSize 3.
   */
  protected LastTokenSpecialProcessing getlastTokenSpecialProcessingObject(String query, SearchMode searchMode)
  {

    LastTokenSpecialProcessing ltsp = new LastTokenSpecialProcessing();
    // StringUtils.split treats runs of spaces as one separator, so "a  b" gives two tokens; a
    // single-token query leaves modifiedQuery as a single space.
    String[] queryTokens = StringUtils.split(query, ' ');
    int queryLength = queryTokens.length;
    String lastToken = queryTokens[queryLength - 1];
    lastToken = lastToken.toLowerCase();

    String[] newArray = Arrays.copyOf(queryTokens, queryTokens.length - 1);
    Set<String> queryTokenSet = new HashSet<String>(Arrays.asList(newArray));
    String newQuery = StringUtils.join(newArray, ' ');

    newQuery = newQuery + " ";

    // The flag is set only for a short, non-numeric last token: with a policy limit of 2, "de"
    // sets it, while "12" or "del" do not.
    int skipLimit = policy.getLastTokenSkipCharLimit(searchMode);
    if (lastToken.length() <= skipLimit && !StringUtils.isNumeric(lastToken)) {
      // do last token special processing
      ltsp.isLastTokenSpecialProcessingNeeded = true;
    }

    ltsp.modifiedQuery = newQuery;
    ltsp.lastToken = lastToken;
    ltsp.tokenSetWithoutLastCharacter = queryTokenSet;
    ltsp.termSize = queryLength;
    return ltsp;
  }

  /**
   * Removes a street suffix token from the query; the query is kept as is when it has
   * fewer than two tokens or more than one street suffix token.
   * @param ctx
   * @param query
   */
  protected String trimRoadType(SuggestionContext ctx, String query){
    // in CN, only trim when English is among the languages
      if(Region.is(Region.CN)){
          // When the region is CN, the query is returned unchanged unless the context languages
          // include "ENG".
          if(!ctx.getLanguages().contains("ENG")){
              return query;
          }
      }

    StringBuilder sb  =new StringBuilder();
    // A single-token query is returned as is, so a lone suffix is never removed down to nothing.
    String[] tokens = query.split(" ");
    if(tokens.length<2){
      return query;
    }
    int roadSuffixTokenCount = 0;
      for(String token:tokens){

        // numbers are always kept
        if(NumberUtils.isNumber(token)){
          sb.append(token).append(" ");
          continue;
        }

          boolean isRoadSuffix = false;
          // A token counts as a suffix if the knowledge repository of any context country resolves
          // it to a suffix root with at least one alias.
          for(ACCountry country : ctx.getCountries()){
              RootAliasContainer roots = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name())
                      .getStreetSuffixRoot(token);
              if (roots != null && CollectionUtils.isNotEmpty(roots.getAliasList())) {
                  isRoadSuffix = true;
                  break;
              }
          }

          if(!isRoadSuffix){
            sb.append(token).append(" ");
          }else{
            roadSuffixTokenCount++;
          }


      }
    // With two or more suffix tokens the original query is returned. If "st" resolves to a suffix,
    // "12 main st" becomes "12 main", but a query with two resolved suffixes stays unchanged.
    if(roadSuffixTokenCount>1){
      return query;
    }
    return sb.toString().trim();
  }

    /**
     * The program name is lower-cased for the lookup in the configured hot-category map. The
     * result is true when any given category is in that program's set, and false when the program
     * has no categories configured.
     */
    protected boolean checkImportanceForThisProgram(String program, Set<String> categories) {
        Set<String> programRelatedCategory = RankingConfig.getInstance().getHotCategories().get(program.toLowerCase());
        if (CollectionUtils.isEmpty(programRelatedCategory))
            return false;

        boolean important = false;
        for (String category : categories) {
            if (programRelatedCategory.contains(category)) {
                important = true;
                break;
            }
        }

        if (!important)
            return false;

        return true;
    }

    /**
     * Result of getlastTokenSpecialProcessingObject: the query without its last token (ending in a
     * space), the lower-cased last token, the other tokens as a set, the total token count, and
     * whether the last token is short enough for special handling.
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
   * getting all the geohash which are already processed from POISearcher
   * @param Radius
   * @param latitude
   * @param longitude
   * @param miniMumTokenSize
   * @return List<String> of geoHashes
   */
    protected List<String> getAlreadyProcessedGeohashes(
            double Radius, double latitude,
            double longitude, int miniMumTokenSize) {
        // For each configured radius strictly below the given one, the geohash blocks for that
        // radius are appended. With ranges {8, 32, 80} and Radius 80, blocks for 8 and 32 are
        // added, and a radius equal to an entry is excluded. Blocks from different radii are
        // appended to one list without removing duplicates.
        List<String> geoHashBlocks = new ArrayList<>();
        // computes geohashes for just smaller radius which are already processed compared to given radius
        for (int i = 0; i < distanceRangeArray.length; i++) {
            if (distanceRangeArray[i] < Radius) {
                // A positive minimum token size selects the overload that takes it; zero or a
                // negative value uses the overload without it.
                if(miniMumTokenSize > 0) {
                    geoHashBlocks.addAll(POISearcher.getSchemaPlaceQueryBuilder().
                            getGeohashBlocksByRadius(latitude, longitude, distanceRangeArray[i], miniMumTokenSize));
                } else {
                    geoHashBlocks.addAll(POISearcher.getSchemaPlaceQueryBuilder().
                            getGeohashBlocksByRadius(latitude, longitude, distanceRangeArray[i]));
                }
            }
        }
        return geoHashBlocks;
    }


    /**
     * global word suggestion calling point for all region Avoid duplicate calling with pre defined flag isInvoked
     *
     * @param requestWrapper
     * @param contextWrapper
     * @param responseWrapper
     */
    protected void callWordSuggestion(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) {
        // Runs at most once per context once it succeeds, and only when word-suggestion
        // integration is enabled in the ranking config.
        if (!contextWrapper.getContext().isWordSuggestionInvoked()
                && RankingConfig.getInstance().getIntegrateWordSuggestion()) {
            try {
                WordSuggestionService wordSuggestionService = ServiceFactory.getWordSuggestionService();
                SuggestionRequest req = requestWrapper.getRequest();
                SuggestionContext ctx = contextWrapper.getContext();
                String queryString = req.getQuery();
                GeoPoint p1 = new GeoPoint(req.getUserLat(), req.getUserLon());
                // Asks the word-suggestion service for up to 5 results around the user's position
                // with the default intent and the request locale.
                WordSuggestionRequest request = new WordSuggestionRequest(queryString, 5,
                        p1, Intent.WS_DEFAULT, req.getLocale());
                WordSuggestionResponse aResp = (WordSuggestionResponse) wordSuggestionService.search(
                        new RequestWrapper<WordSuggestionRequest>(request)).getResponse();
                ctx.setWordSuggestionResponse(aResp);
                // The invoked flag is set only after a response is stored, so after a failure a
                // later call in the same flow tries again.
                ctx.setWordSuggestionInvoked(true);
            } catch (SearchFlowException e) {
                // A SearchFlowException is not propagated: it is recorded as a pushed-then-popped
                // trace entry, and the context keeps no word-suggestion response.
                STimer.push("WordSuggestion service threw an exception.. " + e.getMessage());
                STimer.pop();
            }
        }
    }

    /**
     * Overwrites the task type on each given suggestion with this command's type; it changes the
     * list in place.
     */
    protected void setTaskType(List<Suggestion> suggestions) {
        for (Suggestion suggestion : suggestions) {
            suggestion.setTaskType(getTaskType());
        }
    }

}
