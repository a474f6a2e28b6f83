/*
 * Static helpers for the autosuggest path. They build Lucene queries over the address and place
 * indexes and run time-limited top-document searches. They choose which index areas or street
 * regions to search, working from an admin area or a location. They turn geocoded addresses into
 * Suggestion objects carrying a label, a tag query, an id and a distance. Later steps change those
 * suggestions in place: they append or rewrite "key=value;" meta tags, drop empty labels or weak
 * name matches, and dedupe through the geocoding service. There is no instance state, and
 * AUTOSUGGEST_TIMEOUT is the only field read from configuration, at class load. appendMetaInfo
 * appends onto the tag query a suggestion already holds, so a later setTagQuery call would discard
 * those tags.
 */
package com.fenvovel.query.knowledge.api.autosuggest;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.entity.service.model.common.AddressLine;
import com.fenvovel.entity.service.model.common.policy.CountryFilter;
import com.fenvovel.entity.service.model.common.policy.FilterType;
import com.fenvovel.entity.service.model.v4.Entity;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtil;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.LuceneDocHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.commons.utils.Timer;
import com.fenvovel.onboard.search.address.GeoCodingService;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.IndexAreaConfigHelper;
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
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.config.AutosuggestConfig;
import com.fenvovel.onboard.search.unifiedautosuggest.places.PlaceSuggestionNormalizer;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.DisplayFilter;
import com.fenvovel.query.knowledge.address.DisplayFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TimeLimitingCollector;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.util.Counter;

public class SuggestionQueryHelper
{
  /**
   * Computed once when the class is initialised, so the value stays fixed for the life of the
   * loaded class. The two-argument getTopDocIds treats it as milliseconds, because its counter
   * reports wall-clock milliseconds.
   */
  public static final long AUTOSUGGEST_TIMEOUT = RankingConfig.getInstance().getAutoSuggestQueryTimeOut();

  /**
   * Keys and values that appendMetaInfo, appendPersonlizedTag and updateMetaInfo write into each
   * suggestion's tag query, each pair as "key=value;".
   */
  public static final String SOURCE = "autosuggest";
  public static final String TAG_SOURCE = "source";
  public static final String TAG_P13N = "P13N";
  public static final String TAG_ORIGINAL_QUERY = "originalQuery";
  public static final String TAG_SID = "sid";
  public static final String TAG_POSITION = "position";
  /**
   * getComma picks one of these two separators for joining a place name and its display address on
   * one line; the Arabic form is used only for locale language "ar".
   */
  private static final char COMMA_CHAR = ',';
  private static final char ARABIC_COMMA_CHAR = '،';
  /**
   * getTagQuery puts this in front of a place id that lacks it, so id "123" becomes entity id
   * "P-123".
   */
  private static final String PLACES_ENTITY_ID_PREFIX = "P-";
  /**
   * Pair and list separators of the tag query format. update splits on them and append writes
   * them. A value containing "=" or ";" therefore breaks its pair apart, and update drops any part
   * that no longer splits into exactly a key and a value.
   */
  private static final String TAG_QUERY_EQUAL_SIGN = "=";
  private static final String TAG_QUERY_SPLIT_SIGN = ";";


  /**
   * build address geohash query
   *
   * @param geoHashes
   * @return
   */
  public static Query addressGeoHashQuery(List<String> geoHashes)
  {
    // Each geohash becomes an optional term clause on the indexed admin geohash field, so a
    // document matches if it carries any listed cell. An empty list yields an empty BooleanQuery,
    // which matches nothing. More cells than Lucene's BooleanQuery clause limit (1024 by default)
    // raises TooManyClauses.
    BooleanQuery geoHashQuery = new BooleanQuery();
    for (String geoHash : geoHashes)
    {
      geoHashQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geoHash)), Occur.SHOULD);
    }
    return geoHashQuery;
  }

  /**
   * build places geohash query
   *
   * @param geoHashes
   * @return
   */
  public static Query poiGeoHashQuery(List<String> geoHashes)
  {
    // Same shape as addressGeoHashQuery but on the place index field "GEOHASH"; both nearby-place
    // builders below end here.
    BooleanQuery geoHashQuery = new BooleanQuery();

    for (String geoHash : geoHashes)
    {
      geoHashQuery.add(new TermQuery(new Term("GEOHASH", geoHash)), Occur.SHOULD);
    }

    return geoHashQuery;
  }


  /**
   * Matches places whose CATEGORY_ID term equals PopularPoiSuggestion.AIRPORT_CATEGORY exactly; a
   * TermQuery applies no analysis to the value.
   */
  public static Query buildAirportTypeQuery()
  {
    Term airportCatIdTerm = new Term("CATEGORY_ID", PopularPoiSuggestion.AIRPORT_CATEGORY);
    return new TermQuery(airportCatIdTerm);
  }


  /**
   * Matches places whose IMPORTANCE term is exactly the declared name of PoiImportance.TOPBRAND,
   * compared without analysis.
   */
  public static Query buildChainTypeQuery()
  {
    Term topBrandTerm = new Term("IMPORTANCE", PoiImportance.TOPBRAND.name());
    return new TermQuery(topBrandTerm);
  }

  /**
   * The searched area is the point's geohash cell plus its neighbours at the given precision, as
   * returned by GeohashHelper. Its size therefore follows the precision, not a distance.
   */
  public static Query buildNearbyPoiGeoQuery(GeoCode geo, int leastPrecision)
  {
    List<String> geoHashes = GeohashHelper.getAdjacentGeohashes(geo.getLatitude(), geo.getLongitude(), leastPrecision);
    return poiGeoHashQuery(geoHashes);
  }

  /**
   * Same as buildNearbyPoiGeoQuery, except that the covering cells come from a radius around the
   * point instead of a fixed precision.
   */
  public static Query buildNearbyPoiGeoQueryByRadius(GeoCode geo, double radius)
  {
    List<String> geoHashes = GeohashHelper.getGeohashBlocksByRadius(geo.getLatitude(), geo.getLongitude(), radius);
    return poiGeoHashQuery(geoHashes);
  }

  /**
   * Collects at most searchResultCount best-scoring hits and aborts with TimeExceededException
   * once the elapsed time passes timeout. No partial ids come back then, because topDocs is read
   * only after search returns. The false flag tells TopScoreDocCollector that documents may arrive
   * out of order.
   */
  public static List<Integer> getTopDocIds(IndexSearcher indexSearcher, Query query, int searchResultCount, long timeout)
          throws TimeLimitingCollector.TimeExceededException, IOException
  {
    TopDocs oldTopDocs;
    TopScoreDocCollector tdc = TopScoreDocCollector.create(searchResultCount, false);

    // Lucene's TimeLimitingCollector reads this counter when it is built to get its start time,
    // then compares later readings against start plus timeout. Reporting System.currentTimeMillis
    // makes timeout a budget in milliseconds. delta starts at zero, so readings equal the system
    // clock unless addAndGet is called.
    Counter c = new Counter()
    {
      long delta = 0;

      @Override
      public long addAndGet(long delta)
      {
        this.delta = this.delta + delta;
        return get();
      }

      @Override
      public long get()
      {
        return System.currentTimeMillis() + delta;
      }
    };

    TimeLimitingCollector collector = new TimeLimitingCollector(tdc, c, timeout);

    indexSearcher.search(query, collector);
    oldTopDocs = tdc.topDocs();
    return LuceneDocHelper.getDocIds(oldTopDocs);
  }

  /**
   * Same search as the overload above, but with the AUTOSUGGEST_TIMEOUT budget and with the search
   * bracketed by an STimer trace entry.
   */
  public static List<Integer> getTopDocIds(IndexSearcher indexSearcher, Query query, int searchResultCount)
          throws TimeLimitingCollector.TimeExceededException, IOException
  {
    TopDocs oldTopDocs;
    TopScoreDocCollector tdc = TopScoreDocCollector.create(searchResultCount, false);

    Counter c = new Counter()
    {
      long delta = 0;

      @Override
      public long addAndGet(long delta)
      {
        this.delta = this.delta + delta;
        return get();
      }

      @Override
      public long get()
      {
        return System.currentTimeMillis() + delta;
      }
    };

    TimeLimitingCollector collector = new TimeLimitingCollector(tdc, c, AUTOSUGGEST_TIMEOUT);

    // The trace entry times only the search call itself, not the collector setup or the reading of
    // doc ids.
    STimer.push("Get top doc ids ");
    indexSearcher.search(query, collector);
    STimer.pop();

    oldTopDocs = tdc.topDocs();
    return LuceneDocHelper.getDocIds(oldTopDocs);
  }

  /**
   * Only blank display strings are filled in, so a value set earlier is kept. Each is formatted
   * for the request locale and query, with a null display filter. Address and place are checked
   * separately, so a suggestion carrying both gets both filled.
   */
  public static void setDisplayString(List<Suggestion> suggestions, SuggestionRequest request)
  {
    for (Suggestion suggestion : suggestions)
    {
      if (suggestion.getAddress() != null && StringUtils.isBlank(suggestion.getAddress().getDisplayString()))
      {
        suggestion.getAddress().setDisplayString(DisplayFormatter.getDisplayStringWithLanguageUpdate(suggestion.getAddress(),
          request.getLocale(), null, request.getQuery(), request));
      }
      if (suggestion.getPlace() != null && StringUtils.isBlank(suggestion.getPlace().getDisplayAddress()))
      {
        suggestion.getPlace().setDisplayAddress(DisplayFormatter.getDisplayStringWithLanguageUpdate(suggestion.getPlace(),
                request.getLocale(), null, request.getQuery(), request));
      }
    }
  }

  public static void appendMetaInfo(SuggestionRequest request, SuggestionResponse result)
  {
    // Tags are appended in this order: sid (only when the request has an id), position,
    // originalQuery, source. position counts from 0 over all suggestions in response order.
    // Example: tag query "T", request id "r1", query "pa", second suggestion gives
    // "Tsid=r1;position=1;originalQuery=pa;source=autosuggest;". append skips originalQuery when
    // the query is null.
    int autosuggestSuggestionIndex = 0;

    for (Suggestion suggestion : result.getSuggestion())
    {
      String tagQuery = suggestion.getTagQuery();
      if (request.getRequestId() != null)
      {
        tagQuery = append(tagQuery, SuggestionQueryHelper.TAG_SID, request.getRequestId());
      }
      tagQuery = append(tagQuery, SuggestionQueryHelper.TAG_POSITION, String.valueOf(autosuggestSuggestionIndex++));
      tagQuery = append(tagQuery, TAG_ORIGINAL_QUERY, request.getQuery());
      tagQuery = append(tagQuery, TAG_SOURCE, SOURCE);
      suggestion.setTagQuery(tagQuery);
    }
  }

  public static void appendPersonlizedTag(SuggestionResponse result)
  {
    // Only suggestions flagged personalized get "P13N=1;" appended; the others keep their tag
    // query unchanged.
    for (Suggestion suggestion : result.getSuggestion())
    {
      if (suggestion.isPersonalized())
      {
        String tagQuery = suggestion.getTagQuery();
        tagQuery = append(tagQuery, SuggestionQueryHelper.TAG_P13N, "1");
        suggestion.setTagQuery(tagQuery);
      }
    }
  }

  public static void updateMetaInfo(SuggestionRequest request, SuggestionResponse result)
  {
    // Rewrites an existing sid pair with the request id and never adds one; with no request id the
    // tag query stays as it is. Because update rebuilds the string, any pair that does not split
    // into exactly a key and a value is dropped as a side effect.
    for (Suggestion suggestion : result.getSuggestion())
    {
      String tagQuery = suggestion.getTagQuery();
      if (request.getRequestId() != null)
      {
        tagQuery = update(tagQuery, SuggestionQueryHelper.TAG_SID, request.getRequestId());
      }

      suggestion.setTagQuery(tagQuery);
    }
  }

  /**
   * Replaces the value of the given key in a "key=value;" tag query; malformed pairs are dropped.
   */
  private static String update(String query, String key, String value)
  {
    // A null or empty query comes back unchanged, and so does any query when the key is empty.
    if (StringUtils.isEmpty(query) || StringUtils.isEmpty(key)) return query;

    StringBuilder newQuery = new StringBuilder();
    // StringUtils.split treats each character of the separator string as a separator and drops
    // empty tokens, so "a=1;;b=2;" yields two pairs.
    String[] keyValuePairs = StringUtils.split(query, TAG_QUERY_SPLIT_SIGN);
    for (String keyValuePair : keyValuePairs)
    {
      String[] tagInfo = StringUtils.split(keyValuePair, TAG_QUERY_EQUAL_SIGN);

      // Pairs like "a=" or "a=b=c" do not split into two parts and are dropped. Example:
      // update("sid=1;x;pos=0;", "SID", "9") gives "sid=9;pos=0;". The stored key keeps its case
      // because the key match ignores case.
      if (tagInfo != null && tagInfo.length == 2)
      {
        // Every pair whose key matches is rewritten, so a key that appears twice gets the new
        // value twice.
        if (StringUtils.equalsIgnoreCase(tagInfo[0], key))
        {
          newQuery.append(tagInfo[0]).append(TAG_QUERY_EQUAL_SIGN).append(value).append(TAG_QUERY_SPLIT_SIGN);
        }
        else
        {
          newQuery.append(tagInfo[0]).append(TAG_QUERY_EQUAL_SIGN).append(tagInfo[1]).append(TAG_QUERY_SPLIT_SIGN);
        }
      }
    }

    return newQuery.toString();
  }


  /**
   * Appends "key=value;" to the tag query when both key and value are present.
   */
  private static String append(String query, String key, String value)
  {
    // A null query starts from an empty builder, and a null key or value adds nothing, so
    // append(null, "sid", null) returns "" rather than null. Example: append("a=1;", "sid", "r1")
    // gives "a=1;sid=r1;".
    StringBuilder ret = new StringBuilder();
    if (query != null)
    {
      ret.append(query);
    }
    if (key != null && value != null)
    {
      ret.append(key).append(TAG_QUERY_EQUAL_SIGN).append(value).append(TAG_QUERY_SPLIT_SIGN);
    }
    return ret.toString();
  }


  /**
   * Empty Label Processing.
   *
   * @param suggestions
   * @return
   */
  public static List<Suggestion> emptyLabelProcessing(List<Suggestion> suggestions)
  {
    // Suggestions are collected first and removed afterwards, because removing inside a for-each
    // over the same list would throw ConcurrentModificationException. The list is changed in place
    // and also returned; removeAll matches by equals.
    List<Suggestion> needRemoved = new ArrayList<Suggestion>();
    for (Suggestion suggestion : suggestions)
    {
      if (null != suggestion.getLabel() && !StringUtils.isEmpty(suggestion.getLabel()))
      {
        continue;
      }
      needRemoved.add(suggestion);
    }
    suggestions.removeAll(needRemoved);
    return suggestions;
  }

  public static void addStatePrefixQuery(BooleanQuery combinedQuery, Set<String> states, String processedQueryString) throws IOException
  {
    // For each state, only the first term that getTermsBySchema returns for the name and the
    // processed query becomes a prefix clause. When no term comes back, that state's sub-query
    // stays empty and so contributes no hits.
    BooleanQuery stateQuery = new BooleanQuery();
    for (String stateName : states)
    {
      BooleanQuery cityOneStateQuery = new BooleanQuery();
      List<String> indexTerms = LuceneQueryHelper.getTermsBySchema(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), stateName, processedQueryString);
      if (indexTerms.size() > 0)
      {
        cityOneStateQuery.add(new PrefixQuery(new Term(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), indexTerms.get(0))), Occur.MUST);
      }
      stateQuery.add(cityOneStateQuery, Occur.SHOULD);
    }
    // Both clauses are required: the document type must be "state", and at least one per-state
    // prefix must match. An empty states set leaves stateQuery empty, so the combined query
    // matches nothing. Adding two of these type restrictions to one combinedQuery would require
    // both type terms on the same document.
    combinedQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "state")), Occur.MUST);
    combinedQuery.add(stateQuery, Occur.MUST);
  }

  /**
   * Same construction as addStatePrefixQuery, on the exact city field with document type "city".
   */
  public static void addCityPrefixQuery(BooleanQuery combinedQuery, Set<String> cities, String processedQueryString) throws IOException
  {
    BooleanQuery cityQuery = new BooleanQuery();
    for (String cityName : cities)
    {
      BooleanQuery cityOneCityQuery = new BooleanQuery();
      List<String> indexTerms = LuceneQueryHelper.getTermsBySchema(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), cityName, processedQueryString);
      if (indexTerms.size() > 0)
      {
        cityOneCityQuery.add(new PrefixQuery(new Term(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), indexTerms.get(0))), Occur.MUST);
      }
      cityQuery.add(cityOneCityQuery, Occur.SHOULD);
    }
    combinedQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "city")), Occur.MUST);
    combinedQuery.add(cityQuery, Occur.MUST);
  }

  /**
   * Same construction as addStatePrefixQuery, on the exact locality field with document type
   * "locality".
   */
  public static void addLocalityPrefixQuery(BooleanQuery combinedQuery, Set<String> localities, String processedQueryString) throws
          IOException
  {
    BooleanQuery localityQuery = new BooleanQuery();
    for (String localityName : localities)
    {
      BooleanQuery cityOneCityQuery = new BooleanQuery();
      List<String> indexTerms = LuceneQueryHelper.getTermsBySchema(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), localityName,
              processedQueryString);
      if (indexTerms.size() > 0)
      {
        cityOneCityQuery.add(new PrefixQuery(new Term(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), indexTerms.get(0))), Occur.MUST);
      }
      localityQuery.add(cityOneCityQuery, Occur.SHOULD);
    }
    combinedQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "locality")), Occur.MUST);
    combinedQuery.add(localityQuery, Occur.MUST);
  }

  public static String getLabel(SuggestionRequest request, Suggestion suggestion)
  {
    // Types other than PLACE and ADDRESS leave the label as "". In two-line mode the parts are
    // joined with "<br/>"; in one-line mode they are joined with the locale comma from getComma.
    Suggestion.SuggestionType suggestionType = suggestion.getType();
    String result = "";
    String displayAddress;
    switch (suggestionType)
    {
      case PLACE:
        displayAddress = DisplayFormatter.getDisplayStringWithLanguageUpdate(suggestion.getPlace(), request.getLocale(), request.getQuery(),
                request);
        if (request.getLine() == AddressLine.two)
        {
          result = StringUtil.getCleanString("<br/>", false, suggestion.getPlace().getName(), displayAddress);
        }
        else
        {
          result = StringUtil.getCleanString(getComma(request), true, suggestion.getPlace().getName(), displayAddress);
        }
        break;
      case ADDRESS:
        StdAddress query = suggestion.getInputAddress();
        // The city-and-zip, locality and county checks run in this order, and each needs the
        // checked program in region EU or TR. Their address types do not overlap, so at most one
        // applies. Example: a ZIP suggestion there is shown without county, state and locality.
        if (isEUTRFordCityZipSuggestion(suggestion))
        {
          DisplayFilter filter = getEditableAutosuggestionDisplayFilterForCityZip();
          result = DisplayFormatter.getDisplayStringWithLanguageUpdate(suggestion.getAddress(), request.getLocale(), filter,
                  query, request.getQuery(), request);
        }
        else if (isEUTRFordLocalitySuggestion(suggestion))
        {
          DisplayFilter filter = getEditableAutosuggestionDisplayFilterForLocality();
          result = DisplayFormatter.getDisplayStringWithLanguageUpdate(suggestion.getAddress(), request.getLocale(), filter, query,
                  request.getQuery(), request);
        }
        else if (isEUTRFordCountySuggestion(suggestion))
        {
          DisplayFilter filter = getEditableAutosuggestionDisplayFilterForCounty();
          result = DisplayFormatter.getDisplayStringWithLanguageUpdate(suggestion.getAddress(), request.getLocale(), filter, query,
                  request.getQuery(), request);
        }
        else
        {
          // Only street addresses are split across two lines; other address types in two-line mode
          // still get the single-string form.
          if (request.getLine() == AddressLine.two && suggestion.getAddress().getAddressType() == AddressType.STREET)
          {
            List<String> addressParts = DisplayFormatter.getDisplayStringWithLanguageUpdate(suggestion.getAddress(),
              request.getLocale(), null, query, AddressLine.two, null, request.getQuery(), request);
            result = StringUtil.getCleanString("<br/>", false, addressParts.toArray(new String[addressParts.size()]));
          }
          else
          {
            result = DisplayFormatter.getDisplayStringWithLanguageUpdate(suggestion.getAddress(), request.getLocale(), query, request.getQuery(), request);
          }
        }
        break;
      default:
        break;
    }
    return result;
  }


  /**
   * get comma according to language
   *
   * @param request
   * @return
   */
  public static char getComma(SuggestionRequest request)
  {

    char comma;

    // Only the language part of the locale is compared, ignoring case, so any locale whose
    // language is "ar" gets the Arabic comma whatever its country.
    if (StringUtils.equalsIgnoreCase(request.getLocale().getLanguage(), "ar"))
    {
      comma = ARABIC_COMMA_CHAR;
    }
    else
    {
      comma = COMMA_CHAR;
    }
    return comma;
  }


  /**
   * get tag query string by category type
   *
   * @param suggestion
   * @return
   */
  public static String getTagQuery(Suggestion suggestion)
  {
    Suggestion.SuggestionType suggestionType = suggestion.getType();
    String tagQueryStirng = "";
    switch (suggestionType)
    {
      case PLACE:
        TagQuery tagQuery = new TagQuery();
        // The prefix is added only when it is missing, so it is never doubled. Example: "123"
        // becomes "P-123", while "P-123" is kept as it is.
        if (!StringUtils.startsWith(suggestion.getPlace().getId(), PLACES_ENTITY_ID_PREFIX))
        {
          StringBuilder sb = new StringBuilder();
          sb.append(PLACES_ENTITY_ID_PREFIX).append(suggestion.getPlace().getId()).append("");
          tagQuery.setEntityID(sb.toString());
        }
        else
        {
          tagQuery.setEntityID(suggestion.getPlace().getId());
        }
        // Only in region CN with the checked program is the tag query serialised with
        // toStringNoEncoding; everywhere else toString is used.
        if (Region.is(Region.CN) && ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford"))
        {
          tagQueryStirng = tagQuery.toStringNoEncoding();
        }
        else
        {
          tagQueryStirng = tagQuery.toString();
        }
        break;
      case ADDRESS:
        // City suggestions, but not ZIP, for the checked program in EU or TR carry city and
        // country in the tag query instead of an entity id. Every other address uses its entity
        // id, turned into text by string concatenation.
        if (isEUTRFordCitySuggestion(suggestion))
        {
          tagQueryStirng = generateSpecialCityTagQuery(suggestion.getAddress().getAddress());
        }
        else
        {
          tagQueryStirng = generateDefaultTagQuery(suggestion.getAddress().getEntityId() + "");
        }
        break;
      default:
        break;
    }
    return tagQueryStirng;
  }

  /**
   * Given latitude/longitude, find out the states it resides.
   *
   * @param larea
   * @param latitude
   * @param longitude
   * @param size
   * @return
   * @throws ParseException
   * @throws IOException
   */
  @Deprecated
  public static List<StreetRegion> getStreetRegions(GeoAdminArea larea, double latitude, double longitude, int size) throws
          ParseException, IOException
  {
    // The admin-area lookup runs first. The location lookup, with 50 * 1000 as its range argument,
    // runs only when there is no admin area or that lookup yields nothing.
    List<StreetRegion> streetRegions = null;
    if (null != larea)
    {
      streetRegions = StreetRegionConfigHelper.getStreetRegions(larea.getCountry(), larea.getState());
    }
    if (CollectionUtils.isEmpty(streetRegions))
    {
      GeoCode location = new GeoCode(latitude, longitude);
      streetRegions = StreetRegionConfigHelper.getStreetRegions(location, 50 /*km*/ * 1000);
    }

    // remove duplicate regions
    if (!CollectionUtils.isEmpty(streetRegions) && streetRegions.size() != 1)
    {
      // Dedupe by equals keeps the first of each region and the input order. It runs only for two
      // or more regions, so a single-element list, an empty list or null is returned as received.
      List<StreetRegion> resultRegions = new ArrayList<StreetRegion>();
      for (StreetRegion streetRegion : streetRegions)
      {
        if (!resultRegions.contains(streetRegion))
        {
          resultRegions.add(streetRegion);
        }
      }
      return resultRegions;
    }

    return streetRegions;

  }

  public static List<StreetRegion> getStreetRegionsFitler(CountryFilter filter, GeoAdminArea admin, double lat, double lon, int precision) throws ParseException, IOException
  {
    // precision is passed on as the size argument of getStreetRegions. DISALLOW removes regions
    // whose country matches an item; ALLOW removes unmatched regions, but an empty allow list
    // keeps all of them. Example: ALLOW ["usa"] keeps a region with country "USA" and removes one
    // with "CAN".
    List<StreetRegion> list = getStreetRegions(admin, lat, lon, precision);
    if (filter != null)
    {
      // Each filter item is matched against the region country ignoring case.
      List<String> filters = filter.getFilterItems();
      // Removing through the iterator keeps the loop valid while the list shrinks; the list from
      // getStreetRegions is changed in place.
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
   * Given latitude/longitude, find out the states it resides.
   *
   * @param larea
   * @param latitude
   * @param longitude
   * @return
   */
  public static List<IndexArea> getStreetIndexAreas(GeoAdminArea larea, double latitude, double longitude)
  {
    // Looks up by the admin area's country and state first, then by location alone when that gives
    // null or empty. Any non-empty result is copied into a new ArrayList while deduping, so
    // callers such as getStreetIndexAreasFilter and getIndexAreaFilter can remove from it. A null
    // or empty result is returned as received.
    List<IndexArea> streetIndexAreas = null;
    if (null != larea)
    {
      streetIndexAreas = IndexAreaUtil.getInstance().getStreetIndexAreas(ACCountry.parseBasicCountry(larea.getCountry()), larea.getState());
    }
    if (CollectionUtils.isEmpty(streetIndexAreas))
    {
      GeoCode location = new GeoCode(latitude, longitude);
      streetIndexAreas = IndexAreaConfigHelper.getStreetIndexAreas(location);
    }

    // remove duplicate areas
    if (!CollectionUtils.isEmpty(streetIndexAreas) && streetIndexAreas.size() != 0)
    {
      // Keeps the first occurrence of each area and the input order, comparing with
      // IndexArea.equals.
      List<IndexArea> resultRegions = new ArrayList<IndexArea>();
      for (IndexArea streetRegion : streetIndexAreas)
      {
        if (!resultRegions.contains(streetRegion))
        {
          resultRegions.add(streetRegion);
        }
      }
      return resultRegions;
    }

    return streetIndexAreas;

  }

  /**
   * Given GeoCodeAddress, find out right index areas.
   *
   * @param address
   * @return streetIndexAreas
   */
  public static List<IndexArea> getStreetIndexAreasByGeoCodedAddress(GeoCodedAddress address)
  {
    // Unlike getStreetIndexAreas there is no location fallback. Without a StdAddress the result is
    // null, and with no configured areas it is whatever the lookup returned.
    List<IndexArea> streetIndexAreas = null;
    StdAddress stdAddress = address.getAddress();
    if (null != stdAddress)
    {
      ACCountry country = stdAddress.getCountry();
      String stateName = null != stdAddress.getState() ? stdAddress.getState().getOriginalName() : "";
      streetIndexAreas = IndexAreaUtil.getInstance().getStreetIndexAreas(country, stateName);
    }
    if (!CollectionUtils.isEmpty(streetIndexAreas) && streetIndexAreas.size() != 0)
    {
      List<IndexArea> resultRegions = new ArrayList<IndexArea>();
      for (IndexArea streetRegion : streetIndexAreas)
      {
        if (!resultRegions.contains(streetRegion))
        {
          resultRegions.add(streetRegion);
        }
      }
      return resultRegions;
    }
    return streetIndexAreas;
  }


  /**
   * Given the local admin area, find out the KORSUB index areas for old Korean addresses,
   * falling back to the street index areas around the location.
   *
   * @param larea
   * @param latitude
   * @param longitude
   * @param type
   * @return streetIndexAreas
   */
  public static List<IndexArea> getKORSubStreetIndexAreas(GeoAdminArea larea, double latitude, double longitude, AddressType type)
  {
    // The KORSUB areas are used only when the admin country's ISO3 name is South Korea's, ignoring
    // case, and the type is KOR_OLD_ADDRESS.
    List<IndexArea> streetIndexAreas = null;
    if (null != larea)
    {
      if (larea.getCountry().equalsIgnoreCase(ACCountry.SOUTH_KOREA.getIso3Name()) && AddressType.KOR_OLD_ADDRESS.equals(type))
      {
        streetIndexAreas = IndexAreaUtil.getInstance().getStreetIndexAreas(ACCountry.parseBasicCountry(ACCountry.KORSUB.getIso3Name()),
          larea.getState());
      }
    }
    if (CollectionUtils.isEmpty(streetIndexAreas))
    {
      // The fallback passes a null admin area, so getStreetIndexAreas skips its admin lookup and
      // searches by location alone.
      streetIndexAreas = getStreetIndexAreas(null, latitude, longitude);
    }

    // remove duplicate areas
    if (!CollectionUtils.isEmpty(streetIndexAreas) && streetIndexAreas.size() != 0)
    {
      // Deduping leaves the fallback result unchanged, since getStreetIndexAreas already deduped
      // it, but it is needed for the KORSUB lookup. It also makes any non-empty result a fresh
      // list.
      List<IndexArea> resultRegions = new ArrayList<IndexArea>();
      for (IndexArea streetRegion : streetIndexAreas)
      {
        if (!resultRegions.contains(streetRegion))
        {
          resultRegions.add(streetRegion);
        }
      }
      return resultRegions;
    }

    return streetIndexAreas;

  }

  public static List<IndexArea> getStreetIndexAreasFilter(GeoAdminArea larea, double latitude, double longitude, AddressType type) throws
          ParseException, IOException
  {
    List<IndexArea> streetIndexAreas = null;
    // KOR_OLD_ADDRESS goes through the KORSUB lookup; every other type, including null, uses the
    // plain street areas.
    if (AddressType.KOR_OLD_ADDRESS.equals(type))
    {
      streetIndexAreas = SuggestionQueryHelper.getKORSubStreetIndexAreas(larea, latitude, longitude, type);
    }
    else
    {
      streetIndexAreas = SuggestionQueryHelper.getStreetIndexAreas(larea, latitude, longitude);
    }
    if (null != streetIndexAreas)
    {
      for (Iterator<IndexArea> iterator = streetIndexAreas.iterator(); iterator.hasNext(); )
      {
        IndexArea indexArea = iterator.next();
        // With the path selector on, KOR_OLD_ADDRESS drops paths ending in "kr" and a null type
        // drops paths ending in "kr-sub"; other types keep every area. endsWith is case-sensitive,
        // so only lower-case endings match. Example: type null with "x/kr" and "x/kr-sub" keeps
        // only "x/kr". The setting is read again for each area.
        if (AutosuggestConfig.getAddrPathSelector())
        {
          if (type == AddressType.KOR_OLD_ADDRESS)
          {
            if (indexArea.getIndexPath().endsWith("KR".toLowerCase()))
            {
              iterator.remove();
            }
          }
          else if (type == null)
          {
            if (indexArea.getIndexPath().endsWith("KR-SUB".toLowerCase()))
            {
              iterator.remove();
            }
          }
        }
      }
    }
    return streetIndexAreas;
  }

  public static List<IndexArea> getPlaceIndexAreas(GeoAdminArea larea, double latitude, double longitude, double radius)
  {
    List<IndexArea> indexAreas = null;
    if (null != larea)
    {
      // Static areas are looked up by admin country and state first; the location lookup, passing
      // radius, runs only when that gives null or empty.
      indexAreas = IndexAreaUtil.getInstance().getStaticIndexAreas(ACCountry.parseBasicCountry(larea.getCountry()), larea.getState());
    }
    if (CollectionUtils.isEmpty(indexAreas))
    {
      GeoCode location = new GeoCode(latitude, longitude);
      indexAreas = IndexAreaConfigHelper
              .getStaticIndexAreas(location, radius /*km*/);

    }

    // remove duplicate areas
    if (!CollectionUtils.isEmpty(indexAreas) && indexAreas.size() != 0)
    {
      List<IndexArea> resultAreas = new ArrayList<IndexArea>();
      for (IndexArea indexArea : indexAreas)
      {
        if (!resultAreas.contains(indexArea))
        {
          resultAreas.add(indexArea);
        }
      }
      return resultAreas;
    }

    return indexAreas;

  }

  public static List<IndexArea> getLandmarkIndexAreas(GeoAdminArea larea, double latitude, double longitude)
  {
    List<IndexArea> lmkIndexAreas = null;
    if (null != larea)
    {
      // Three tiers: landmark areas by admin area, then landmark areas around the location with
      // 80.0 as radius, then place areas from getPlaceIndexAreas with radius 80. Each later tier
      // runs only when the earlier ones produced null or empty.
      lmkIndexAreas = IndexAreaUtil.getInstance().getLandmarkIndexAreas(ACCountry.parseBasicCountry(larea.getCountry()), larea.getState());
    }
    if (CollectionUtils.isEmpty(lmkIndexAreas))
    {
      GeoCode location = new GeoCode(latitude, longitude);
      // landmark index area radius is fixed as 80
      lmkIndexAreas = IndexAreaConfigHelper.getLandmarkIndexAreas(location, 80.0d /*km*/);
    }
    if (CollectionUtils.isEmpty(lmkIndexAreas))
    {
      // when landmark area is not available get places area using old config
      lmkIndexAreas = getPlaceIndexAreas(larea, latitude, longitude, 80);
    }

    // remove duplicate areas
    if (!CollectionUtils.isEmpty(lmkIndexAreas) && lmkIndexAreas.size() != 0)
    {
      List<IndexArea> resultAreas = new ArrayList<IndexArea>();
      for (IndexArea indexArea : lmkIndexAreas)
      {
        if (!resultAreas.contains(indexArea))
        {
          resultAreas.add(indexArea);
        }
      }
      return resultAreas;
    }
    return lmkIndexAreas;

  }

  public static List<IndexArea> getAllLandmarkIndexAreas(GeoAdminArea larea, double latitude, double longitude)
  {
    List<IndexArea> allIndexAreas = null;
    // Landmark areas are requested with null country and state, so this result does not depend on
    // larea. larea and the location are used only by the place-area fallback with radius 80.
    allIndexAreas = IndexAreaUtil.getInstance().getLandmarkIndexAreas(null, null);
    if (CollectionUtils.isEmpty(allIndexAreas))
    {
      // when landmark area is not available get places area using old config
      allIndexAreas = getPlaceIndexAreas(larea, latitude, longitude, 80);
    }
    return allIndexAreas;
  }

  /**
   * Return list of indexes which scopes access to all index regions. This method
   * gets all area indexes configured and combines them.
   *
   * @param larea
   * @param latitude
   * @param longitude
   * @param radiusKm
   * @return
   */
  public static List<IndexArea> getAllPlaceIndexAreas(GeoAdminArea larea, double latitude, double longitude, double radiusKm)
  {
    // Static place areas come first in the result, followed by the landmark areas not already
    // present. Example: static path "a/idx" with landmark paths "A/IDX" and "b/idx" gives [a/idx,
    // b/idx], because path comparison ignores case. A blank static path never causes a removal.
    List<IndexArea> combinedAreas = new ArrayList<>();
    List<IndexArea> staticIndexAreas = getPlaceIndexAreas(larea, latitude, longitude, radiusKm);
    List<IndexArea> landmarkIndexAreas = getAllLandmarkIndexAreas(larea, latitude, longitude);
    if (CollectionUtils.isNotEmpty(staticIndexAreas))
    {
      combinedAreas.addAll(staticIndexAreas);
    }

    // The landmark list is pruned in place through its iterator before it is appended.
    if (landmarkIndexAreas != null)
    {
      for (Iterator<IndexArea> iterator = landmarkIndexAreas.iterator(); iterator.hasNext(); )
      {
        IndexArea area = iterator.next();
        for (IndexArea indexArea : combinedAreas)
        {
          // drop landmark areas whose index path is already among the static areas
          if (StringUtils.isNotBlank(indexArea.getIndexPath()) && indexArea.getIndexPath().equalsIgnoreCase(area.getIndexPath()))
          {
            iterator.remove();
          }
        }
      }
    }

    if (CollectionUtils.isNotEmpty(landmarkIndexAreas))
    {
      combinedAreas.addAll(landmarkIndexAreas);
    }

    return combinedAreas;
  }

  /**
   * Returns the given index areas without duplicates, keeping their order.
   *
   * @param indexes
   * @return
   */
  public static List<IndexArea> dedupIndexAreas(List<IndexArea> indexes)
  {
    // Keeps the first occurrence of each area and the input order; because contains scans the
    // result each time, the cost is quadratic in the list size.
    List<IndexArea> resultAreas = new ArrayList<IndexArea>();
    for (IndexArea indexArea : indexes)
    {
      if (!resultAreas.contains(indexArea))
      {
        resultAreas.add(indexArea);
      }
    }
    return resultAreas;
  }

  public static List<IndexArea> getIndexAreaFilter(CountryFilter countryFilter, GeoAdminArea larea, double latitude, double longitude) throws
          ParseException, IOException
  {
    // With a filter, areas for which skipIndexAreaWithCountryFilter returns true are removed in
    // place from the list that getStreetIndexAreas built; a null filter keeps every area.
    List<IndexArea> streetIndexAreas = SuggestionQueryHelper.getStreetIndexAreas(larea, latitude, longitude);
    if (null != countryFilter)
    {
      for (Iterator<IndexArea> iterator = streetIndexAreas.iterator(); iterator.hasNext(); )
      {
        IndexArea indexArea = iterator.next();
        if (skipIndexAreaWithCountryFilter(indexArea, countryFilter))
        {
          iterator.remove();
        }
      }
    }
    return streetIndexAreas;
  }

  public static boolean skipIndexAreaWithCountryFilter(IndexArea indexArea, CountryFilter countryFilter)
  {
    // Returns true as soon as one country of the area fails the filter: under DISALLOW, an ISO3
    // name in the list; under ALLOW, one missing from it. Matching is case-sensitive. Example:
    // ALLOW ["USA"] with area countries USA and CAN skips the area because of CAN. An empty ALLOW
    // list skips every area that has a country, and an area with no countries is never skipped.
    boolean filterPath = false;
    List<IndexCountry> indexCountryList = indexArea.getIndexCountryList();
    List<String> filterItems = countryFilter.getFilterItems();
    for (IndexCountry indexCountry : indexCountryList)
    {
      if ((filterItems.contains(indexCountry.getCountry().getIso3Name()) && FilterType.DISALLOW.equals(countryFilter.getFilterType())) || (!filterItems.contains(
              indexCountry.getCountry().getIso3Name()) && FilterType.ALLOW.equals(countryFilter.getFilterType())))
      {
        filterPath = true;
        break;
      }
    }
    return filterPath;
  }

  public static List<StreetRegion> getStreetRegionsForSpecificAdmin(String adminName, ACCountry country) throws ParseException, IOException
  {
    AddressAdminSearcher adminSearcher = SearcherFactory.getAdminSearcher();
    Collection<State> statesByCity = new ArrayList<State>();
    // Finds the states holding a city with this name and rebuilds each as a State carrying the
    // country argument, not the looked-up state's own country. It then converts them to street
    // regions.
    Collection<State> cityStateList = adminSearcher.getStatesByCity(adminName, country);
    for (State adminState : cityStateList)
    {
      statesByCity.add(new State(country, adminState.getName()));
    }
    // convert to region
    return StreetRegionConfigHelper.convertStateToStreetRegion(statesByCity);

  }

  public static List<StreetRegion> getStreetRegionsForSpecificPrefixAdmin(String adminName, List<String> adminNames, ACCountry country) throws Exception
  {
    int docId = 2;
    AddressAdminSearcher adminSearcher = SearcherFactory.getAdminSearcher();
    Collection<State> statesByCity = new ArrayList<State>();
    // City doc ids matching the prefix come from getCitiesByPrefix; their states are then read by
    // doc id and converted to street regions.
    List<Integer> cityPrefixList = adminSearcher.getCitiesByPrefix(adminName, adminNames, docId, country);
    Collection<State> cityStateList = adminSearcher.getStatesByCityDocId(cityPrefixList);

    // convert to region
    return StreetRegionConfigHelper.convertStateToStreetRegion(cityStateList);

  }

  public static List<StreetRegion> getStreetRegionsForExactCityState(String adminName, ACCountry country) throws Exception
  {
    int docId = 2;
    AddressAdminSearcher adminSearcher = SearcherFactory.getAdminSearcher();
    Collection<State> statesByCity = new ArrayList<State>();
    // Same path as getStreetRegionsForSpecificPrefixAdmin, except the doc ids come from an exact
    // city match within the country.
    List<Integer> cityPrefixList = adminSearcher.getExactCityState(adminName, docId, country);
    Collection<State> cityStateList = adminSearcher.getStatesByCityDocId(cityPrefixList);

    // convert to region
    return StreetRegionConfigHelper.convertStateToStreetRegion(cityStateList);

  }

  public static List<StreetRegion> getStreetRegionsForExactCityCountry(String city, ACCountry country, String countryName) throws Exception
  {
    int docId = 2;
    AddressAdminSearcher adminSearcher = SearcherFactory.getAdminSearcher();
    Collection<State> statesByCity = new ArrayList<>();
    // Doc ids come from an exact city match through getExactCityCountry, which receives only the
    // city and docId. The regions follow from those cities' states.
    List<Integer> cityPrefixList = adminSearcher.getExactCityCountry(city, docId);
    Collection<State> cityStateList = adminSearcher.getStatesByCityDocId(cityPrefixList);

    // convert to region
    return StreetRegionConfigHelper.convertStateToStreetRegion(cityStateList);
  }

  public static List<Suggestion> retrieveXstreetSuggestions(AreaStreetSearcher areaStreetSearcher, SuggestionRequest request,
                                                            SuggestionContext context,
                                                            Map<IndexArea, List<Integer>> streetIdsMap, AddressType addressType,
                                                            String street, String xstreet, int searchStreetResultMaxNumber)
          throws IOException, DataFormatException
  {
    List<GeoCodedAddress> addresses = new ArrayList<GeoCodedAddress>();
    // Only STREET runs the cross-street retrieval; any other address type leaves the list empty,
    // so an empty suggestion list comes back.
    switch (addressType)
    {
      case STREET:
        Timer timer = new Timer();
        timer.start();
        addresses = areaStreetSearcher.retrieveXstreet(request.getLocale(), request, streetIdsMap, street, xstreet,
                searchStreetResultMaxNumber);
        break;
      default:
        break;
    }
    return generateSuggestion(request, addresses);
  }

  public static List<Suggestion> generateSuggestion(SuggestionRequest request, List<GeoCodedAddress> geocodeResults)
  {
    // Convenience overload that leaves the task type unset.
    return generateSuggestion(request, geocodeResults, null);
  }

  public static List<Suggestion> generateSuggestion(SuggestionRequest request, List<GeoCodedAddress> geocodeResults, TaskType type)
  {
    List<Suggestion> suggestions = new ArrayList<Suggestion>();
    // A null result list gives an empty list, and the output order follows geocodeResults.
    // Suggestions with an empty label are dropped before tag query, id and distance are set, so
    // every returned suggestion has all three. Distance is GeoUtil's distance from the address
    // location to the request's user latitude and longitude.
    if (geocodeResults != null)
    {
      for (GeoCodedAddress address : geocodeResults)
      {
        Suggestion suggestion = new Suggestion(address, address.getAddress());
        suggestion.setLabel(getLabel(request, suggestion));
        if (type != null)
        {
          suggestion.setTaskType(type);
        }
        if (null != suggestion.getLabel() && !StringUtils.isEmpty(suggestion.getLabel()))
        {
          suggestion.setTagQuery(getTagQuery(suggestion));
          suggestion.setId(suggestion.getAddress().getEntityId());
          suggestion.setDistance(GeoUtil.getDistance(suggestion.getAddress().getLocation().getLatitude(),
                  suggestion.getAddress().getLocation().getLongitude(), request.getUserLat(),
                  request.getUserLon()));
          suggestions.add(suggestion);

        }
      }
    }
    return suggestions;
  }

  public static void filterSuggestionsBasedOnNameMatchWithQuery(List<Suggestion> suggestions, SuggestionRequest request,
                                                                SuggestionContext context)
  {
    // multi-term queries and the CN, TW and KR regions are not filtered
    if (StringFuncs.hasMultiTerms(request.getQuery()))
    {
      return;
    }
    if (Region.is(Region.CN) || Region.is(Region.TW) || Region.is(Region.KR))
    {
      return;
    }
    // Removal happens in place through the iterator, and isGoodNameMatch decides for each
    // suggestion.
    for (Iterator<Suggestion> iterator = suggestions.iterator(); iterator.hasNext(); )
    {
      if (!PlaceSuggestionNormalizer.isGoodNameMatch(iterator.next(), request, context))
      {
        iterator.remove();
      }
    }

  }

  /**
   * Generate tag query from the city and country of the address
   *
   * @param entityId
   * @return
   */
  private static String generateSpecialCityTagQuery(StdAddress entityId)
  {
    // City comes from the city's original name and country from the country's name, each set only
    // when present. An address with neither gives the string form of an otherwise empty TagQuery.
    TagQuery tagQuery = new TagQuery();
    if (entityId.getCity() != null && entityId.getCity().getOriginalName() != null)
    {
      tagQuery.setCity(entityId.getCity().getOriginalName());
    }
    if (entityId.getCountry() != null && entityId.getCountry().getName() != null)
    {
      tagQuery.setCountry(entityId.getCountry().getName());
    }
    return tagQuery.toString();
  }

  /**
   * Generate default tag query
   *
   * @param entityId
   * @return
   */
  private static String generateDefaultTagQuery(String entityId)
  {
    // The tag query carries only the entity id.
    TagQuery tagQuery = new TagQuery();
    tagQuery.setEntityID(entityId);
    return tagQuery.toString();
  }

  /**
   * Determines whether locality, state, county and country admin entities should be ignored
   * for the Ford program in the EU and TR regions.
   *
   * @return true or false
   */
  public static boolean isIgnoreAdminsEUTRFord(Entity entity)
  {
    // Outside the checked program, or outside regions EU and TR, nothing is ignored. Otherwise
    // only the locality, state, county and country types count; these come from the entity-service
    // AddressType, not the search datatype used elsewhere here.
    if (!(ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford") && (Region.is(Region.EU) || Region.is(Region.TR))))
    {
      return false;
    }
    if (entity.getAddress().getAddressType() == com.fenvovel.entity.service.model.v4.AddressType.locality || entity.getAddress().getAddressType() == com.fenvovel.entity.service.model.v4.AddressType.state
            || entity.getAddress().getAddressType() == com.fenvovel.entity.service.model.v4.AddressType.county || entity.getAddress().getAddressType() == com.fenvovel.entity.service.model.v4.AddressType.country)
    {
      return true;
    }
    return false;
  }

  /**
   * Ford EUTR to hide Locality, County and State info in city and zip suggestions
   *
   * @param suggestion
   * @return
   */
  public static boolean isEUTRFordCityZipSuggestion(Suggestion suggestion)
  {
    // A null address or null type returns false before program and region are read. Only CITY,
    // SALVAGE_CITY, TOP_CITY and ZIP qualify; getLabel uses this to pick the filter that hides
    // county, state and locality.
    if (suggestion.getAddress() == null)
    {
      return false;
    }

    if (suggestion.getAddress().getAddressType() == null)
    {
      return false;
    }

    AddressType addressType = suggestion.getAddress().getAddressType();

    if (!(ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford") && (Region.is(Region.EU) || Region.is(Region.TR))))
    {
      return false;
    }

    if ((addressType == AddressType.CITY
            || addressType == AddressType.SALVAGE_CITY
            || addressType == AddressType.TOP_CITY
            || addressType == AddressType.ZIP))
    {
      return true;
    }

    return false;
  }

  public static boolean isEUTRFordLocalitySuggestion(Suggestion suggestion)
  {
    // Same guards as the city-and-zip check above; only LOCALITY qualifies, and getLabel then
    // picks the filter that hides county and state.
    if (suggestion.getAddress() == null)
    {
      return false;
    }

    if (suggestion.getAddress().getAddressType() == null)
    {
      return false;
    }

    AddressType addressType = suggestion.getAddress().getAddressType();

    if (!(ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford") && (Region.is(Region.EU) || Region.is(Region.TR))))
    {
      return false;
    }

    if (addressType == AddressType.LOCALITY)
    {
      return true;
    }

    return false;
  }

  public static boolean isEUTRFordCountySuggestion(Suggestion suggestion)
  {
    // Same guards again; only COUNTY qualifies, and getLabel then picks the filter that hides
    // state alone.
    if (suggestion.getAddress() == null)
    {
      return false;
    }

    if (suggestion.getAddress().getAddressType() == null)
    {
      return false;
    }

    AddressType addressType = suggestion.getAddress().getAddressType();
    if (!(ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford") && (Region.is(Region.EU) || Region.is(Region.TR))))
    {
      return false;
    }

    if (addressType == AddressType.COUNTY)
    {
      return true;
    }

    return false;
  }

  private static boolean isEUTRFordCitySuggestion(Suggestion suggestion)
  {
    // Same guards and city types as the city-and-zip check, but without ZIP. Zip suggestions
    // therefore keep an entity-id tag query, while city suggestions get a city-and-country one.
    if (suggestion.getAddress() == null)
    {
      return false;
    }

    if (suggestion.getAddress().getAddressType() == null)
    {
      return false;
    }

    AddressType addressType = suggestion.getAddress().getAddressType();

    if (!(ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford") && (Region.is(Region.EU) || Region.is(Region.TR))))
    {
      return false;
    }

    if ((addressType == AddressType.CITY
            || addressType == AddressType.SALVAGE_CITY
            || addressType == AddressType.TOP_CITY))
    {
      return true;
    }

    return false;
  }

  public static DisplayFilter getEditableAutosuggestionDisplayFilterForCityZip()
  {
    // The coarser the suggestion type, the fewer levels its filter hides: city and zip hide
    // county, state and locality; locality hides county and state; county hides state. Each call
    // starts a new builder.
    return DisplayFilter.builder().excludeCounty().excludeState().excludeLocality();
  }

  public static DisplayFilter getEditableAutosuggestionDisplayFilterForLocality()
  {
    return DisplayFilter.builder().excludeCounty().excludeState();
  }

  public static DisplayFilter getEditableAutosuggestionDisplayFilterForCounty()
  {
    return DisplayFilter.builder().excludeState();
  }

  public static Suggestion generateUnifiedAddressSuggestion(SuggestionRequest request, StdAddress inputAddress, GeoCodedAddress resultAddress,
                                                            TaskType taskType)
  {
    // Single-address form of generateSuggestion that takes the input address separately and always
    // sets the task type. Unlike generateSuggestion it returns the suggestion even with an empty
    // label, leaving tag query, id and distance unset, so callers must check the label themselves.
    Suggestion suggestion = new Suggestion(resultAddress, inputAddress);
    suggestion.setLabel(getLabel(request, suggestion));
    suggestion.setTaskType(taskType);
    if (null != suggestion.getLabel() && !StringUtils.isEmpty(suggestion.getLabel()))
    {
      suggestion.setTagQuery(getTagQuery(suggestion));
      suggestion.setId(suggestion.getAddress().getEntityId());
      suggestion.setDistance(GeoUtil.getDistance(suggestion.getAddress().getLocation().getLatitude(),
              suggestion.getAddress().getLocation().getLongitude(), request.getUserLat(),
              request.getUserLon()));
    }
    return suggestion;
  }

  public static Address convertFieldTaggedQueryToAddress(FieldTaggedQuery maQuery)
  {

    List<FieldTag> fieldTags = maQuery.getFieldTagList();
    String name = "";

    StringBuffer country = new StringBuffer();
    StringBuffer county = new StringBuffer();
    StringBuffer state = new StringBuffer();
    StringBuffer city = new StringBuffer();
    StringBuffer locality = new StringBuffer();
    StringBuffer street = new StringBuffer();
    StringBuffer door = new StringBuffer();
    StringBuffer zip = new StringBuffer();

    Address address = new Address();
    // Tag names of the same type are joined with single spaces in tag order, then trimmed.
    // Example: STREET tags "main" and "st" give street "main st". Tag types without a case are
    // ignored, since the switch has no default.
    for (FieldTag fieldTag : fieldTags)
    {
      Tag tag = fieldTag.getTag();
      name = tag.getName();
      switch (tag.getType())
      {
        case COUNTRY:
          country.append(name).append(" ");
          break;
        case COUNTY:
          county.append(name).append(" ");
          break;
        case STATE:
          state.append(name).append(" ");
          break;
        case CITY:
          city.append(name).append(" ");
          break;
        case LOCALITY:
          locality.append(name).append(" ");
          break;
        case STREET:
          street.append(name).append(" ");
          break;
        case DOOR:
          door.append(name).append(" ");
          break;
        case POSTALCODE:
          zip.append(name).append(" ");
          break;
      }
    }
    // Every field is set, so a component with no tags becomes "" rather than keeping the Address
    // default.
    address.setCountry(country.toString().trim());
    address.setCounty(county.toString().trim());
    address.setState(state.toString().trim());
    address.setCity(city.toString().trim());
    address.setLocality(locality.toString().trim());
    address.setStreet(street.toString().trim());
    address.setDoor(door.toString().trim());
    address.setPostalcode(zip.toString().trim());

    return address;
  }

  /**
   * Dedupe suggestions from geocoding service
   *
   * @param geocodingRequest
   * @param finalSuggestions
   */
  public static void dedupSuggestionsFromGeodingService(GeoCodingRequest geocodingRequest, List<Suggestion> finalSuggestions)
  {
    // Only suggestions with a geocoded address take part in the service call, and the dedupe runs
    // only when there are two or more of them.
    List<GeoCodedAddress> results = new ArrayList<>();
    //collect the addresses of the suggestions
    for (Suggestion suggestion : finalSuggestions)
    {
      GeoCodedAddress result = suggestion.getAddress();
      if (result != null)
      {
        results.add(result);
      }
    }
    //call geocoding service to remove dup suggestions
    try
    {
      if (results.size() > 1)
      {
        STimer.push("autosuggest results dedup");
        // The service returns the addresses it keeps, and their entity ids form the set checked
        // below.
        List<GeoCodedAddress> removedSuggestions = GeoCodingService.dedupSuggestionResults(geocodingRequest, results);
        //put geocoding service results into a set
        Set<String> geocodedAddressSet = new HashSet<>();
        for (GeoCodedAddress address : removedSuggestions)
        {
          String name = address.getEntityId();
          geocodedAddressSet.add(name);
        }

        //remove suggestions which are not returned by geocoding service results
        for (Iterator<Suggestion> iterator = finalSuggestions.iterator(); iterator.hasNext(); )
        {
          // Any suggestion whose id is not in that set is removed in place, including suggestions
          // without an address, which never reached the service. Example: ids e1, e2, e3 with the
          // service keeping e1 and e3 leaves e1 and e3 in their order.
          Suggestion iteratedSuggestion = iterator.next();
          if (!geocodedAddressSet.contains(iteratedSuggestion.getId()))
          {
            iterator.remove();
          }
        }
      }
    }
    catch (Exception e)
    {
      // The exception is printed and recorded in the trace, and nothing is rethrown. The list
      // keeps whatever state it had when the failure occurred.
      e.printStackTrace();
      STimer.error("autosuggest results dedup", e.getMessage());
    }
    finally
    {
      STimer.pop();
    }
  }

  public static com.fenvovel.onboard.commons.datatypes.Address convertSuggestionAddresstoGeocodingAddress(StdAddress inputAddress)
  {
    com.fenvovel.onboard.commons.datatypes.Address address = new com.fenvovel.onboard.commons.datatypes.Address();
    // Each non-null component is copied as its toString form; null components are not set and keep
    // the Address default. Unlike convertFieldTaggedQueryToAddress, this also copies the cross
    // street.
    if (inputAddress.getCountry() != null)
    {
      address.setCountry(inputAddress.getCountry().toString());
    }
    if (inputAddress.getCounty() != null)
    {
      address.setCounty(inputAddress.getCounty().toString());
    }
    if (inputAddress.getState() != null)
    {
      address.setState(inputAddress.getState().toString());
    }
    if (inputAddress.getCity() != null)
    {
      address.setCity(inputAddress.getCity().toString());
    }
    if (inputAddress.getLocality() != null)
    {
      address.setLocality(inputAddress.getLocality().toString());
    }
    if (inputAddress.getStreet() != null)
    {
      address.setStreet(inputAddress.getStreet().toString());
    }
    if (inputAddress.getXstreet() != null)
    {
      address.setXstreet(inputAddress.getXstreet().toString());
    }
    if (inputAddress.getDoor() != null)
    {
      address.setDoor(inputAddress.getDoor().toString());
    }
    if (inputAddress.getPostalcode() != null)
    {
      address.setPostalcode(inputAddress.getPostalcode().toString());
    }
    return address;
  }

  /**
   * Group suggestions by country so that dedupe can happen for each group of suggestions of a country.
   *
   * @param finalSuggestions
   * @return
   */
  public static Map<String, List<Suggestion>> groupSuggestionsByCountry(List<Suggestion> finalSuggestions)
  {
    // The group key is the toString of the address country, and suggestions without an address are
    // left out. Within each group the input order is kept; the HashMap itself has no order.
    Map<String, List<Suggestion>> suggestionsByCountry = new HashMap<String, List<Suggestion>>();

    for (Suggestion suggestion : finalSuggestions)
    {
      if (suggestion.getAddress() != null)
      {
        String country = suggestion.getAddress().getAddress().getCountry().toString();
        if (!suggestionsByCountry.containsKey(country))
        {
          suggestionsByCountry.put(country, new ArrayList<Suggestion>());
        }
        suggestionsByCountry.get(country).add(suggestion);
      }
    }

    return suggestionsByCountry;
  }

  /**
   * @param suggestionsByCountry
   * @return
   */
  public static List<Suggestion> getDedupedSuggestions(Map<String, List<Suggestion>> suggestionsByCountry)
  {
    // Concatenates the groups in the map's iteration order. For a HashMap from
    // groupSuggestionsByCountry the order of countries is therefore unspecified, while the order
    // within each group is kept.
    List<Suggestion> suggestions = new ArrayList<Suggestion>();
    for (List<Suggestion> countrySuggestions : suggestionsByCountry.values())
    {
      suggestions.addAll(countrySuggestions);
    }
    return suggestions;
  }

}
