/*
 * Static helpers for address and POI autosuggest, with no shared mutable state beyond a timeout
 * read once from RankingConfig. One group builds Lucene queries (geohash OR-lists, airport and
 * top-brand filters, city prefixes) and runs them through a time-limited top-N collector. Another
 * resolves the StreetRegion list to search, from an admin area, from coordinates, or from city
 * lookups in the admin index, and can filter it by country. The last group turns GeoCodedAddress
 * results into Suggestions, setting label, tag query and id in that order. After that,
 * appendMetaInfo adds session and position keys to each tag.
 */
package com.fenvovel.query.knowledge.api.autosuggest;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.request.filter.CountryFilter;
import com.fenvovel.onboard.commons.request.filter.FilterType;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.LuceneDocHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.Timer;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.onboard.search.autosuggest.StringUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.StreetSearcher;
import com.fenvovel.query.knowledge.address.DisplayFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.DataFormatException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TimeLimitingCollector;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.util.Counter;

public class SuggestionQueryHelper
{
  /**
   * Read once when the class initializes and used as the limit by the three-argument getTopDocIds;
   * with that method's wall-clock counter it is a number of milliseconds.
   */
  public static final long AUTOSUGGEST_TIMEOUT = RankingConfig.getInstance().getAutoSuggestQueryTimeOut();
  /**
   * Keys and value written into each suggestion's tag string by appendMetaInfo.
   */
  public static final String SOURCE = "autosuggest";
  public static final String TAG_SOURCE = "source";
  public static final String TAG_ORIGINAL_QUERY = "originalQuery";
  public static final String TAG_SID = "sid";
  public static final String TAG_POSITION = "position";

  private static final char COMMA_CHAR = ',';
  /**
   * getTagQuery guarantees that every place entity ID carries this prefix exactly once.
   */
  private static final String PLACES_ENTITY_ID_PREFIX = "P-";

  /**
   * Each geohash becomes a SHOULD clause, so an address matches if it sits in any one of the
   * cells. An empty list yields a BooleanQuery with no clauses, which Lucene matches against
   * nothing. More clauses than BooleanQuery's maximum clause count (1024 by default) throws
   * TooManyClauses.
   */
  public static Query addressGeoHashQuery(List<String> geohashes)
  {
    BooleanQuery geohashQuery = new BooleanQuery();
    for (String geohash : geohashes)
    {
      geohashQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geohash)), BooleanClause.Occur.SHOULD);
    }

    return geohashQuery;
  }


  /**
   * Same OR-of-cells construction as addressGeoHashQuery, but on the POI index's "GEOHASH" field
   * instead of the address schema field.
   */
  public static Query poiGeoHashQuery(List<String> geohashes)
  {
    BooleanQuery geohashQuery = new BooleanQuery();
    for (String geohash : geohashes)
    {
      geohashQuery.add(new TermQuery(new Term("GEOHASH", geohash)), BooleanClause.Occur.SHOULD);
    }

    return geohashQuery;
  }

  public static Query buildAirportTypeQuery()
  {
    // Exact-term filter that keeps only POIs whose CATEGORY_ID equals the airport category
    // constant.
    return new TermQuery(new Term("CATEGORY_ID", PopularPoiSuggestion.AIRPORT_CATEGORY));
  }

  public static Query buildChainTypeQuery()
  {
    // Matches POIs whose IMPORTANCE term is the enum name of TOPBRAND, so the indexed value must
    // be stored as that name.
    return new TermQuery(new Term("IMPORTANCE", PoiImportance.TOPBRAND.name()));
  }

  public static Query buildNearbyPoiGeoQuery(GeoCode centerAddress, int precisionForGeoHashSearching)
  {
    // The cells come from GeohashHelper for the center point at the given precision, and are then
    // OR-ed into a POI geohash query.
    List<String> geohashes = GeohashHelper.getAdjacentGeohashes(centerAddress.getLatitude(), centerAddress.getLongitude(), precisionForGeoHashSearching);

    return poiGeoHashQuery(geohashes);
  }


  public static Query buildNearbyPoiGeoQueryByRadius(GeoCode centerAddress, double radiusInMeters)
  {
    // The schema place query builder chooses the geohash blocks that cover the radius around the
    // center; they are then OR-ed like the precision-based variant.
    List<String> geohashes = POISearcher.getSchemaPlaceQueryBuilder()
        .getGeohashBlocksByRadius(centerAddress.getLatitude(), centerAddress.getLongitude(), radiusInMeters);

    return poiGeoHashQuery(geohashes);
  }

  /**
   * Collects at most numHits doc ids by score, and the TimeLimitingCollector checks elapsed time
   * as hits are collected. If the limit passes, TimeExceededException propagates out of search and
   * no partial ids are returned.
   */
  public static List<Integer> getTopDocIds(IndexSearcher searcher, Query query, final int numHits, final long timeout) throws TimeLimitingCollector.TimeExceededException, IOException
  {
    TopScoreDocCollector collector = TopScoreDocCollector.create(numHits, false);

    // get() returns System.currentTimeMillis() plus any offset added, so the timeout counts
    // wall-clock milliseconds from when the collector is built. For example, with a timeout of
    // 300, collection is cut off about 300 ms later.
    Counter counter = new Counter()
    {
      // Offset accumulated through addAndGet; it starts at zero, so get() equals the current time
      // until something adds to it.
      long delta = 0;

      @Override
      public long addAndGet(long l)
      {
        delta += l;
        return get();
      }

      @Override
      public long get()
      {
        return System.currentTimeMillis() + delta;
      }
    };

    searcher.search(query, new TimeLimitingCollector(collector, counter, timeout));

    return LuceneDocHelper.getDocIds(collector.topDocs());
  }

  /**
   * Same time-limited collection as the four-argument overload, with AUTOSUGGEST_TIMEOUT as the
   * limit.
   */
  public static List<Integer> getTopDocIds(IndexSearcher searcher, Query query, final int numHits) throws TimeLimitingCollector.TimeExceededException, IOException
  {
    TopScoreDocCollector collector = TopScoreDocCollector.create(numHits, false);

    Counter counter = new Counter()
    {
      long delta = 0;

      @Override
      public long addAndGet(long l)
      {
        delta += l;
        return get();
      }

      @Override
      public long get()
      {
        return System.currentTimeMillis() + delta;
      }
    };

    searcher.search(query, new TimeLimitingCollector(collector, counter, AUTOSUGGEST_TIMEOUT));

    return LuceneDocHelper.getDocIds(collector.topDocs());
  }

  /**
   * Fills in display strings only where they are blank, so values already set by earlier stages
   * are kept. Addresses and places are formatted with the request's locale and language context.
   */
  public static void setDisplayString(final List<Suggestion> suggestions, final SuggestionRequest request)
  {
    for (Suggestion suggestion : suggestions)
    {
      if (suggestion.getAddress() != null && StringUtils.isBlank(suggestion.getAddress().getDisplayString()))
      {
        String dispStr = DisplayFormatter.getDisplayString(suggestion.getAddress(), request.getLocale(), null, request.getLanguageContext());
        suggestion.getAddress().setDisplayString(dispStr);
      }
      if (suggestion.getPlace() != null && StringUtils.isBlank(suggestion.getPlace().getDisplayAddress()))
      {
        String dispStr = DisplayFormatter.getDisplayString(suggestion.getPlace(), request.getLocale(), null, request.getLanguageContext());
        suggestion.getPlace().setDisplayAddress(dispStr);
      }
    }
  }

  /**
   * One random UUID is shared by every suggestion in the response, so they can be grouped as one
   * session. Position is the 0-based index in response order. Each existing tag must be non-null,
   * because append wraps it in new StringBuilder(String).
   */
  public static void appendMetaInfo(SuggestionRequest request, SuggestionResponse response)
  {
    String sid = UUID.randomUUID().toString();
    int index = 0;
    for (Suggestion suggestion : response.getSuggestion())
    {
      String tag = suggestion.getTagQuery();
      tag = append(tag, TAG_SID, sid);
      tag = append(tag, TAG_POSITION, String.valueOf(index++));
      // The raw request query goes in verbatim. A ';' or '=' inside it is not escaped within the
      // key=value; format.
      tag = append(tag, TAG_ORIGINAL_QUERY, request.getQuery());
      tag = append(tag, TAG_SOURCE, SOURCE);

      suggestion.setTagQuery(tag);
    }
  }


  /**
   * Concatenates "key=value;" directly after the existing tag with no added separator. For
   * example, tag "T" with key "sid" and value "abc" becomes "Tsid=abc;".
   */
  private static String append(String tag, final String key, final String value)
  {
    return new StringBuilder(tag).append(key).append("=").append(value).append(";").toString();
  }

  /**
   * Mutates and returns the same list, so the caller's list must be modifiable. Suggestions whose
   * label is null or "" are collected first and removed afterwards, which avoids
   * ConcurrentModificationException. removeAll matches by equals.
   */
  public static List<Suggestion> emptyLabelProcessing(List<Suggestion> suggestions)
  {
    List<Suggestion> invalidSuggestions = new ArrayList<Suggestion>();
    for (Suggestion suggestion : suggestions)
    {
      boolean isInvalid = null == suggestion.getLabel() || StringUtils.isEmpty(suggestion.getLabel()) ? true : false;
      if (isInvalid)
        invalidSuggestions.add(suggestion);
    }
    suggestions.removeAll(invalidSuggestions);
    return suggestions;
  }

  /**
   * Adds two MUST clauses to the caller's query. The first is a prefix on the first indexed city
   * term that LuceneQueryHelper returns for the token in that country, added only if such a term
   * exists. The second requires the type to be "city" or "salvage_city". If no city term is found,
   * only the type restriction is added.
   */
  public static void addCityPrefixQuery(final BooleanQuery query, final String token, String countryName) throws IOException
  {
    List<String> cities = LuceneQueryHelper.getTermsBySchema(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), token, countryName);
    if (cities.size() > 0)
    {
      query.add(new PrefixQuery(new Term(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), cities.get(0))), BooleanClause.Occur.MUST);
    }
    BooleanQuery typeQuery = new BooleanQuery();
    typeQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "city")), BooleanClause.Occur.SHOULD);
    typeQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "salvage_city")), BooleanClause.Occur.SHOULD);
    query.add(typeQuery, BooleanClause.Occur.MUST);
  }

  /**
   * PLACE labels join the place name and its formatted address with a comma through
   * StringUtil.getCleanString. ADDRESS labels are the formatted address alone. Any other type
   * yields "", which generateSuggestion treats as invalid. A null type throws NullPointerException
   * at the switch.
   */
  public static String getLabel(final SuggestionRequest request, final Suggestion suggestion)
  {
    Suggestion.SuggestionType type = suggestion.getType();
    String label = "";
    String dispStr = "";
    switch (type)
    {
      case PLACE:
        dispStr = DisplayFormatter.getDisplayString(suggestion.getPlace(), request.getLocale(), request.getLanguageContext());
        label = StringUtil.getCleanString(COMMA_CHAR, true, new String[] { suggestion.getPlace().getName(), dispStr });
        break;
      case ADDRESS:
        label = DisplayFormatter.getDisplayString(suggestion.getAddress(), request.getLocale(), null, request.getLanguageContext());
        break;
      default:
        break;
    }

    return label;
  }

  /**
   * Builds a TagQuery holding only the entity ID and returns its string form. Types other than
   * PLACE and ADDRESS return "".
   */
  public static String getTagQuery(Suggestion suggestion)
  {
    Suggestion.SuggestionType type = suggestion.getType();
    String tagQuery = "";
    switch (type)
    {
      case PLACE:
        TagQuery query = new TagQuery();
        // Adds the "P-" prefix only when missing. For example, id "123" becomes "P-123", while
        // "P-123" stays unchanged.
        if (!StringUtils.startsWith(suggestion.getPlace().getId(), PLACES_ENTITY_ID_PREFIX))
        {
          query.setEntityID(PLACES_ENTITY_ID_PREFIX + suggestion.getPlace().getId() + "");
        }
        else
        {
          query.setEntityID(suggestion.getPlace().getId());
        }

        tagQuery = query.toString();
        break;
      case ADDRESS:
        query = new TagQuery();
        // Concatenating with "" converts the address entity ID to its string form.
        query.setEntityID(suggestion.getAddress().getEntityId() + "");

        tagQuery = query.toString();

        break;
      default:
        break;
    }

    return tagQuery;
  }

  /**
   * Regions configured for the admin area's country and state come first. If the admin area is
   * null or yields no regions, the lookup falls back to the regions near the coordinates, passing
   * 2000 to StreetRegionConfigHelper.
   */
  public static List<StreetRegion> getStreetRegions(GeoAdminArea admin, double lat, double lon, int precision) throws ParseException, IOException
  {
    List<StreetRegion> result = null;
    if (null != admin)
      result = StreetRegionConfigHelper.getStreetRegions(admin.getCountry(), admin.getState());
    if (CollectionUtils.isEmpty(result))
    {
      result = StreetRegionConfigHelper.getStreetRegions(new GeoCode(lat, lon), 2000);
    }

    return result;
  }

  /**
   * Filter items are cast to List<String> and compared to each region's country without regard to
   * case. Regions are removed from the returned list in place.
   */
  public static List<StreetRegion> getStreetRegionsFitler(CountryFilter filter, GeoAdminArea admin, double lat, double lon, int precision) throws ParseException, IOException
  {
    List<StreetRegion> list = getStreetRegions(admin, lat, lon, precision);
    if (filter != null)
    {
      List<String> filters = ( List<String> ) filter.getFilterItems();
      Iterator<StreetRegion> iterator = list.iterator();
      while (iterator.hasNext())
      {
        StreetRegion region = iterator.next();
        boolean matched = false;
        for (String filterStr : filters)
        {
          if (filterStr.equalsIgnoreCase(region.getCountry()))
          {
            matched = true;
            break;
          }
        }
        // remove disallowed countries, and countries not in a non-empty allow list
        if (matched && FilterType.DISALLOW.equals(filter.getFilterType())
                || (!matched && !filters.isEmpty() && FilterType.ALLOW.equals(filter.getFilterType())))
          iterator.remove();
      }
    }
    return list;
  }

  /**
   * Each state name that the admin searcher finds for the city is paired with the given country.
   * The resulting States are then converted to street regions.
   */
  public static List<StreetRegion> getStreetRegionsForSpecificAdmin(String cityDispyName, ACCountry country) throws ParseException, IOException
  {
    AddressAdminSearcher adminSearcher = SearcherFactory.getAdminSearcher();
    Collection<State> results = new ArrayList<State>();
    for (String state : adminSearcher.getStatesByCity(cityDispyName, country))
    {
      results.add(new State(country, state));
    }

    return StreetRegionConfigHelper.convertStateToStreetRegion(results);

  }

  /**
   * Resolves city documents by prefix, guided by the position list, then maps those doc ids to
   * their states and converts the states to street regions.
   */
  public static List<StreetRegion> getStreetRegionsForSpecificPrefixAdmin(String cityDispyName, List<String> poisitionList, ACCountry country) throws Exception
  {

    // Caps the number of matching city documents that the prefix lookup returns, which in turn
    // limits how many cities' states are turned into regions.
    int docLimit = 2; //maximum number of doc wanted

    AddressAdminSearcher adminSearcher = SearcherFactory.getAdminSearcher();

    //get city related states
    return StreetRegionConfigHelper.convertStateToStreetRegion(adminSearcher.getStatesByCityDocId(
        adminSearcher.getCitiesByPrefix(cityDispyName, poisitionList, docLimit, country)));

  }

  /**
   * Like the prefix variant, but the city documents come from an exact city-and-state match,
   * capped at two documents.
   */
  public static List<StreetRegion> getStreetRegionsForExactCityState(String cityDispyName, ACCountry country) throws Exception
  {

    int docLimit = 2; //maximum number of doc wanted

    AddressAdminSearcher adminSearcher = SearcherFactory.getAdminSearcher();

    //get city related states
    return StreetRegionConfigHelper.convertStateToStreetRegion(adminSearcher.getStatesByCityDocId(
        adminSearcher.getExactCityState(cityDispyName, docLimit, country)));

  }

  /**
   * City documents come from an exact city match through getExactCityCountry, which is given only
   * the name and the cap of two. The states of those documents become street regions.
   */
  public static List<StreetRegion> getStreetRegionsForExactCityCountry(String cityDispyName, ACCountry country, String countryName) throws Exception
  {

    int docLimit = 2; //maximum number of doc wanted

    AddressAdminSearcher adminSearcher = SearcherFactory.getAdminSearcher();

    //get city related states
    return StreetRegionConfigHelper.convertStateToStreetRegion(adminSearcher.getStatesByCityDocId(
        adminSearcher.getExactCityCountry(cityDispyName, docLimit)));

  }

  public static List<Suggestion> retrieveXstreetSuggestions(StreetSearcher streetSearcher, final SuggestionRequest request,
                                                            final SuggestionContext context, Map<StreetRegion, List<Integer>> streetRegionQuery, AddressType addrType,
                                                            String street, String city, int maxResultSize) throws IOException, DataFormatException
  {
    List<GeoCodedAddress> result = new ArrayList<GeoCodedAddress>();
    // Only STREET triggers a cross-street search. Every other type leaves the list empty, so an
    // empty suggestion list is returned.
    switch (addrType)
    {
      case STREET:
        Timer timer = new Timer();
        timer.start();
        result = streetSearcher.retrieveXstreet(request.getLocale(), request, streetRegionQuery, street, city, maxResultSize);

        break;
      default:
        break;
    }
    return generateSuggestion(request, result);
  }

  /**
   * A null input yields an empty list. Each address is wrapped in a Suggestion and labelled by
   * getLabel. Those with a null or empty label are dropped before a tag query or id is computed.
   * Kept suggestions take their id from the address entity ID.
   */
  public static List<Suggestion> generateSuggestion(final SuggestionRequest request, List<GeoCodedAddress> geoCodedAddressList)
  {
    List<Suggestion> list = new ArrayList<Suggestion>();
    if (geoCodedAddressList != null)
    {
      for (GeoCodedAddress addr : geoCodedAddressList)
      {
        Suggestion suggestion = new Suggestion(addr);
        String label = getLabel(request, suggestion);
        suggestion.setLabel(label);
        boolean isInvalid = null == suggestion.getLabel() || StringUtils.isEmpty(suggestion.getLabel()) ? true : false;
        if (!isInvalid)
        {
          suggestion.setTagQuery(getTagQuery(suggestion));
          suggestion.setId(suggestion.getAddress().getEntityId());
          list.add(suggestion);
        }
      }
    }

    return list;
  }

  /**
   * Same conversion as the two-argument overload, but every suggestion is also stamped with the
   * given task type before the label check.
   */
  public static List<Suggestion> generateSuggestion(final SuggestionRequest request, List<GeoCodedAddress> geoCodedAddressList, TaskType taskType)
  {
    List<Suggestion> list = new ArrayList<Suggestion>();
    if (geoCodedAddressList != null)
    {
      for (GeoCodedAddress addr : geoCodedAddressList)
      {
        Suggestion suggestion = new Suggestion(addr);
        String label = getLabel(request, suggestion);
        suggestion.setLabel(label);
        suggestion.setTaskType(taskType);
        boolean isInvalid = null == suggestion.getLabel() || StringUtils.isEmpty(suggestion.getLabel()) ? true : false;

        if (!isInvalid)
        {
          suggestion.setTagQuery(getTagQuery(suggestion));
          suggestion.setId(suggestion.getAddress().getEntityId());
          list.add(suggestion);
        }

      }
    }

    return list;
  }


}
