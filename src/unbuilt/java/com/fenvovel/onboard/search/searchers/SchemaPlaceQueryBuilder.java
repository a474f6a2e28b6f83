/*
 * Builds Lucene queries over the regional place index, as a process-wide singleton whose schema
 * name, analyzer and cached filters are fixed when the class loads. Public builders mostly pick
 * index fields (exact name, word-gram, acronym, category, chain, admin names, geohash), combine
 * them with SHOULD/MUST/MUST_NOT clauses and then narrow the result with a location or importance
 * restriction. Behaviour branches on the current region. CN and sometimes TW use structured
 * admin-area matching, acronym fields for the "SZM" language and bus-station exclusion, while
 * other regions restrict by geohash cells. Location filters built from geohash lists or admin
 * areas are kept in two shared static maps so repeated requests can reuse them.
 */
package com.fenvovel.onboard.search.searchers;

import com.spatial4j.core.distance.DistanceUtils;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.request.filter.FilterType;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.tag.TagQ;
import com.fenvovel.onboard.commons.utils.AutoSuggestUtils;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.PoiMultilangHelper;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryTokenUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.PlaceQueryHelper;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResult;
import com.fenvovel.search.commons.geohash.CommonGeoHashUtils;
import com.fenvovel.search.commons.types.SearchMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.TermsFilter;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spans.SpanPositionRangeQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.spatial.prefix.tree.Cell;

public class SchemaPlaceQueryBuilder
{
    /**
     * Category id as text, used as the CATEGORY_ID term both by the cached airport filter built in
     * the constructor and by getPlaceBoostQuery.
     */
    private static String AIRPORT_CATEGORY = String.valueOf(InsensitiveCategoryHelper.AIRPORT_CATEGORY);
    /**
     * Category id excluded with MUST_NOT by several CN/TW builders so bus stations do not surface
     * for name and brand searches.
     */
    private static final String BUS_STATION_CATEGORY = String.valueOf(CategoryTokenUnderstander.getBusStationCategoryId());
    /**
     * Restricts results to POIs whose IMPORTANCE is TOPBRAND; applied by
     * getNontrivialCategoryIdSearchQuery.
     */
    CachingWrapperFilter nontrivialFilter;

    /**
     * Matches only documents whose CATEGORY_ID equals the airport category; built once and reused
     * by getAirportFilteredQuery.
     */
    CachingWrapperFilter airportCachingFilter;
    
    /**
     * Keeps only NATIONAL-importance POIs; used by getGlobalLandmarkFilteredQuery and therefore by
     * the airport and global landmark suggest builders.
     */
    CachingWrapperFilter globalLandmarkCachingFilter;

    /**
     * Keeps only POIs with IMPORTANCE AIRPORT, which is narrower than airportCachingFilter because
     * it tests importance rather than category.
     */
    CachingWrapperFilter importantAirportCachingFilter;

    /**
     * Geohash location filters keyed by the set of geohash strings, so the same cells in a
     * different order or with duplicates share one entry. Keys are weakly held, so an entry can
     * vanish once nothing else references its key, and the next lookup then rebuilds the filter.
     */
    private static final Map<Set<String>, CachingWrapperFilter> geohashCWFMap = Collections.synchronizedMap(new WeakHashMap<Set<String>, CachingWrapperFilter>());
    /**
     * Admin-area filters for CN keyed by the GeoAdminArea itself, so reuse depends on how that
     * type defines equality and hashing.
     */
    private static final Map<GeoAdminArea, CachingWrapperFilter> geoadminCWFMap = Collections.synchronizedMap(new WeakHashMap<GeoAdminArea, CachingWrapperFilter>());
    private String schemaName;

    /**
     * Created during static initialisation after the category strings and cache maps above, which
     * the constructor relies on. Moving this line above them would make the constructor see unset
     * values.
     */
    private static final SchemaPlaceQueryBuilder instance = new SchemaPlaceQueryBuilder();

    private Analyzer queryAnalyzer = null;
    
    /**
     * Word-suggestion tag to index field; a tag missing from this map makes createQueryClause drop
     * the whole tag query.
     */
    private static Map<Tag, String> mappingFromWordSuggestionTagsToIndexFieldNames = new HashMap<Tag, String>();
    
    
    static
    {
    	mappingFromWordSuggestionTagsToIndexFieldNames.put(Tag.CITY, "CITY");
        mappingFromWordSuggestionTagsToIndexFieldNames.put(Tag.BRAND, "NAME_WORDGRAM_EXACT");
    }

    public static SchemaPlaceQueryBuilder getInstance()
    {
        return instance;
    }

    private SchemaPlaceQueryBuilder()
    {
        // The schema name comes from the region in effect when the singleton is built, e.g. region
        // CN gives "poi.cn"; the analyzer and every helper call that takes schemaName depend on
        // it.
        this.schemaName = "poi." + Region.getCurrentRegion().name().toLowerCase();
        this.queryAnalyzer = UnifiedAnalyzerHelper.getQueryAnalyzer(this.schemaName);
        
        // The constructor builds four filters once and wraps each in CachingWrapperFilter, so
        // their per-segment results can be reused by every query built with this instance.
        TermsFilter airportFilter = new TermsFilter(new Term("CATEGORY_ID", AIRPORT_CATEGORY));
        airportCachingFilter = new CachingWrapperFilter(airportFilter);
        
        QueryWrapperFilter wrapperFilter = new QueryWrapperFilter(LuceneQueryHelper.createImportanceQuery(
                Arrays.asList(PoiImportance.NATIONAL), "IMPORTANCE"));
        globalLandmarkCachingFilter = new CachingWrapperFilter(wrapperFilter);
        
        wrapperFilter = new QueryWrapperFilter(LuceneQueryHelper.createImportanceQuery(
                Arrays.asList(PoiImportance.AIRPORT), "IMPORTANCE"));
        importantAirportCachingFilter = new CachingWrapperFilter(wrapperFilter);
        
        wrapperFilter = new QueryWrapperFilter(LuceneQueryHelper.createImportanceQuery(
                Arrays.asList(PoiImportance.TOPBRAND), "IMPORTANCE"));
        nontrivialFilter = new CachingWrapperFilter(wrapperFilter);
        
    }

    public String getPoiSchema()
    {
        return schemaName;
    }

    /**
     * Exact BRANDTAG match narrowed by an admin area in CN, otherwise by geohash cells; see the
     * three-argument getLocationFilteredQuery for which branch runs.
     */
    public Query getBrandTagQuery(Collection<String> brandTags, List<String> filters, GeoAdminArea area) throws IOException
    {
        Query query = getExactMatchQuery(brandTags, "BRANDTAG");
        return getLocationFilteredQuery(query, filters, area);
    }

    public Query getChainIdQuery(Collection<String> chainIds, List<String> filters, GeoAdminArea area) throws IOException
    {
        Query query = getExactMatchQuery(chainIds, "CHAIN_ID");
        return getLocationFilteredQuery(query, filters, area);
    }
    
    /**
     * Suggest variant of the chain query. CHAIN_ID is required, the request's country allow/deny
     * list is applied, and then either the admin area is required as a clause or, with no area,
     * the geohash cells become a cached filter. With neither, the unfiltered query is returned.
     */
    public Query getChainSuggestQuery(Collection<String> chainIds, List<String> filters, GeoAdminArea geoArea, ServiceRequest request) throws IOException,
            ParseException
    {
        BooleanQuery query = new BooleanQuery();
        query.add(this.getExactMatchQuery(chainIds, "CHAIN_ID"), Occur.MUST);


        // Mutates query in place and adds nothing unless the request is in Cloud mode with a
        // populated country filter.
        this.addCountryFilterQuery(query, request);

        if (geoArea != null)
        {
            // When an area is given it wins and the geohash filters are ignored entirely.
            query.add(this.getAdminAllFieldSuggestQuery(geoArea), Occur.MUST);
        }
        else if (filters != null && !filters.isEmpty())
        {
            return this.getLocationFilteredQuery(query, filters);
        }
        return query;
    }

    public Query getPlaceWordGramQuery(String nameQry, Collection<String> langs, List<String> filters, GeoAdminArea area)
            throws IOException
    {
        Collection<String> nameQrys = Arrays.asList(nameQry);
        return getPlaceWordGramQuery(nameQrys, langs, filters, area);
    }
    
    /**
     * Matches POIs that are NATIONAL or STATE important or in the airport category; any one of the
     * three suffices.
     */
    public Query getPlaceBoostQuery() throws IOException
    {
        Query importanceQuery = LuceneQueryHelper.createImportanceQuery(Arrays.asList(PoiImportance.NATIONAL, PoiImportance.STATE),
                        "IMPORTANCE");
        return QueryUtil.combineQueryTogether(Occur.SHOULD, importanceQuery,
                getExactMatchQuery(AIRPORT_CATEGORY, "CATEGORY_ID"));
    }

    public Query getPlaceWordGramQuery(Collection<String> nameQrys, Collection<String> langs) throws IOException
    {
        return getPlaceWordGramQuery(nameQrys, langs, false);
    }

    /**
     * In CN the names are required across the per-language NAME_WORDGRAM fields. Parent POIs get a
     * boost of 5, and bus stations are excluded unless includeBusStation is true. Other regions
     * build one sub-query per field and name pair, and any one of them may match.
     */
    public Query getPlaceWordGramQuery(Collection<String> nameQrys, Collection<String> langs, boolean includeBusStation)
            throws IOException
    {

        if (Region.is(Region.CN))
        {
            BooleanQuery query = new BooleanQuery();
            Query importanceQuery = LuceneQueryHelper.createImportanceQuery(Arrays.asList(PoiImportance.ParentPOI),
                            "IMPORTANCE");
            importanceQuery.setBoost(5);
            query.add(importanceQuery, Occur.SHOULD);
            query.add(UnifiedLuceneQueryHelper.getQueryMustMatch(nameQrys, PoiMultilangHelper.getMultilangFields("NAME_WORDGRAM", langs), this.schemaName),
                            Occur.MUST);
            if (!includeBusStation)
            {
                // Only added when includeBusStation is false; the two-argument overload always
                // passes false.
                query.add(LuceneQueryHelper.createTermQuery(BUS_STATION_CATEGORY, "CATEGORY_ID"), Occur.MUST_NOT);
            }
            return query;
        }
        else
        {
            // implement span query
            List<Query> spanQueries = new ArrayList<Query>();
            // Runs over every field and name pair, so 2 language fields and 3 names give up to 6
            // alternatives.
            for (String nameFld : PoiMultilangHelper.getMultilangFields("NAME_WORDGRAM", langs))
            {
                for (String nameQry : nameQrys)
                {
                    // The name is tokenised with the schema taken from POISearcher's builder, and
                    // the token count decides whether a position constraint applies.
                    List<String> tokens = UnifiedAnalyzerHelper.extractQueryTokens(
                            POISearcher.getSchemaPlaceQueryBuilder().getPoiSchema(), nameFld, nameQry);
                    if (tokens != null && tokens.size() == 1)
                    {
                        if (PlaceQueryHelper.hasSingleTokenRecallPosConstrain())
                        {
                            // A one-term span at position p ends at p+1, and the range 0 to 2
                            // accepts spans ending at or before 2. The lone token must therefore
                            // be the first or second word of the name, not merely somewhere in it.
                            SpanQuery q = new SpanPositionRangeQuery(new SpanTermQuery(new Term(nameFld, tokens.get(0))), 0, 2);
                            spanQueries.add((Query) q);
                        }
                        else
                        {
                            // Single-token names without the position rule fall back to the same
                            // must-match query used for multi-token names.
                            Query mq = UnifiedLuceneQueryHelper.getQueryMustMatch(nameQry, nameFld, schemaName);
                            if (mq != null)
                            {
                                spanQueries.add(mq);
                            }
                        }
                    }
                    else
                    {
                        Query mq = UnifiedLuceneQueryHelper.getQueryMustMatch(nameQry, nameFld, schemaName);
                        if (mq != null)
                        {
                            spanQueries.add(mq);
                        }
                    }
                }
            }

            // If no sub-query was produced, an empty BooleanQuery is returned; it has no clauses
            // and matches nothing, rather than returning null.
            if (spanQueries.size() > 0)
            {
                return QueryUtil.combineQueryTogether(Occur.SHOULD, spanQueries);
            }
            else
            {
                return new BooleanQuery();
            }
        }

    }

    /**
     * Requires the names on NAME_WORDGRAM_EXACT only, independent of language.
     */
    public Query getPlaceWordGramExactQuery(Collection<String> nameQrys) throws IOException
    {
        return UnifiedLuceneQueryHelper.getQueryMustMatch(nameQrys,
                Arrays.asList("NAME_WORDGRAM_EXACT"), this.schemaName);
    }

    public Query getPlaceAcronymQuery(Collection<String> acronymQry) throws IOException
    {
        return getExactMatchQuery(acronymQry, "ACRONYM");
    }
    
    public Query getPlaceAcronymWordGramQuery(Collection<String> acronymWordGramQry) throws IOException
    {
        return getExactMatchQuery(acronymWordGramQry, "ACRONYM_WORDGRAM");
    }

    /**
     * Prefix match against both ACRONYM and ACRONYM_WORDGRAM using this instance's analyzer.
     * Parent POIs are boosted by 5, and bus stations are always excluded here in every region.
     */
    public Query getPlaceAcronymPrefixQuery(Collection<String> acronymQrys) throws IOException
    {
        BooleanQuery query = new BooleanQuery();
        Query importanceQuery = LuceneQueryHelper.createImportanceQuery(Arrays.asList(PoiImportance.ParentPOI),
                "IMPORTANCE");
        importanceQuery.setBoost(5);
        query.add(importanceQuery, Occur.SHOULD);
        query.add(
                getExactPrefixQuery(acronymQrys,
                        Arrays.asList("ACRONYM", "ACRONYM_WORDGRAM"), queryAnalyzer),
                Occur.MUST);
        query.add(LuceneQueryHelper.createTermQuery(BUS_STATION_CATEGORY, "CATEGORY_ID"), Occur.MUST_NOT);
        return query;
    }

    /**
     * Uses the two-argument overload, so bus stations are excluded in CN before the location
     * filter is applied.
     */
    public Query getPlaceWordGramQuery(Collection<String> nameQrys, Collection<String> langs, List<String> filters,
            GeoAdminArea area) throws IOException
    {
        Query query = getPlaceWordGramQuery(nameQrys, langs);
        return getLocationFilteredQuery(query, filters, area);
    }

    /**
     * Wordgram match restricted by the airport category filter, then by admin area in CN only.
     * Outside CN the private area overload leaves the query unrestricted by location.
     */
    public Query getAirportWordgramQuery(Collection<String> nameQrys, Collection<String> langs, GeoAdminArea area) throws IOException
    {
        Query airportQry = addExactWordgramQuery(nameQrys, langs);
        airportQry = getAirportFilteredQuery(airportQry);
        return getLocationFilteredQuery(airportQry, area);
    }

    public Query getAirportCodeQuery(Collection<String> airportCodeQry) throws IOException
    {
        return getExactMatchQuery(airportCodeQry, "AIRPORT_CODE");
    }

    public Query getLandmarkWordgramQuery(Collection<String> nameQrys, Collection<String> langs, GeoAdminArea area)
            throws IOException
    {
        // Unlike getPlaceWordGramQuery, no bus-station exclusion or parent boost is applied; the
        // landmark restriction requires NATIONAL or STATE importance.
        Query landmarkQry = UnifiedLuceneQueryHelper.getQueryMustMatch(nameQrys, new ArrayList<String>(
                PoiMultilangHelper.getMultilangFields("NAME_WORDGRAM", langs)), this.schemaName);
        landmarkQry = getLandmarkFilteredQuery(landmarkQry);

        landmarkQry = getLocationFilteredQuery(landmarkQry, area);
        return landmarkQry;
    }

    /**
     * Adds NAME_WORDGRAM_EXACT to the per-language word-gram fields outside CN, and in CN only
     * when CHI is among the languages.
     */
    public Query addExactWordgramQuery(Collection<String> nameQrys, Collection<String> langs) throws IOException
    {
        List<String> fields = new ArrayList<String>(PoiMultilangHelper.getMultilangFields(
                "NAME_WORDGRAM", langs));
        if (!Region.is(Region.CN) || langs.contains("CHI"))
        {
            fields.add("NAME_WORDGRAM_EXACT");
        }
        return UnifiedLuceneQueryHelper.getQueryMustMatch(nameQrys, fields, this.schemaName);
    }
    
    /**
     * Matches names on the METAPHONE field, then applies the same CN-admin or geohash location
     * narrowing as the other builders.
     */
    public Query getMetaphoneMatchQuery(Collection<String> nameQrys, List<String> filters, GeoAdminArea area)
            throws IOException
    {
        Query metaphoneQry = UnifiedLuceneQueryHelper.getQueryMustMatch(nameQrys, Arrays.asList("METAPHONE"),
                this.schemaName);
        return getLocationFilteredQuery(metaphoneQry, filters, area);
    }
    
    /**
     * The array is positional: country, state, city, built-up area. Index 0 is never matched
     * because the loop starts at 1. For {"c","s","","b"} the result requires STATE to match "s"
     * and BUILD_UP to match "b", and the empty city is skipped. Elements must be non-null, since
     * isEmpty is called on each.
     */
    public Query getAdminMatchQuery(String[] adminNames) throws IOException
    {
        assert adminNames != null && adminNames.length == 4;
        String[] adminFields = new String[] { "COUNTRY", "STATE", "CITY",
                "BUILD_UP" };
        List<Query> query = new ArrayList<Query>();
        for (int i = 1; i < adminNames.length; i++)
        {
            if (!adminNames[i].isEmpty())
            {
                Query q = UnifiedLuceneQueryHelper.getQueryShouldMatch(adminNames[i], adminFields[i], this.schemaName);
                query.add(q);
            }
        }
        return QueryUtil.combineQueryTogether(Occur.MUST, query);
    }

    /**
     * Returns only SHOULD clauses, so it ranks rather than restricts. With three radii the boosts
     * are 5 for the precision-6 cell containing the centre and 4 for its neighbours. The 2.4 km, 5
     * km and 10 km circles get 3, 2 and 1, so closer POIs can collect several boosts at once.
     */
    public BooleanQuery getAdminCenterQuery(GeoCode center) throws IOException
    {
        BooleanQuery query = new BooleanQuery();
        double[] distances = new double[] { 2.4, 5, 10 };
        int prec = 6;

        Query besideCenterQ = LuceneQueryHelper.createPoiGeohashQuery(Arrays.asList(CommonGeoHashUtils.getGeoHash(
                center.getLatitude(), center.getLongitude(), prec)));
        // Boost 5 is derived from the number of radii (3) plus 2, so adding a radius shifts every
        // boost in this query.
        besideCenterQ.setBoost(distances.length + 2);
        query.add(besideCenterQ, Occur.SHOULD);

        Query adjacentQ = LuceneQueryHelper.createPoiGeohashQuery(CommonGeoHashUtils.getAdjacentGeoHash(center.getLatitude(),
                center.getLongitude(), prec));
        adjacentQ.setBoost(distances.length + 1);
        query.add(adjacentQ, Occur.SHOULD);

        for (int i = 0; i < distances.length; i++)
        {
            Query distQ = LuceneQueryHelper.createPoiGeohashQuery(getGeohashBlocksByRadius(center.getLatitude(),
                    center.getLongitude(), distances[i]));
            // The first, smallest radius gets the largest boost: i=0 gives 3, i=2 gives 1.
            distQ.setBoost(distances.length - i);
            query.add(distQ, Occur.SHOULD);
        }
        return query;
    }

    public Query getExactMatchQuery(Collection<String> nameQrys, String poiNameField) throws IOException
    {
        return UnifiedLuceneQueryHelper.getQueryMustMatch(nameQrys, Arrays.asList(poiNameField), this.schemaName);
    }

    public Query getExactMatchQuery(String nameQry, String poiNameField) throws IOException
    {
        return UnifiedLuceneQueryHelper.getQueryMustMatch(nameQry, poiNameField, this.schemaName);
    }

    /**
     * Defaults to NAME_EXACT. In CN with the SZM language the name query is replaced by an ACRONYM
     * match. When exactly one name is given, an upper-cased AIRPORT_CODE term is ORed in, so "abc"
     * also matches airport code "ABC".
     */
    public Query getExactMatchQuery(Collection<String> nameQrys, Collection<String> langs) throws IOException
    {
        Query query = getExactMatchQuery(nameQrys, "NAME_EXACT");
        if (Region.is(Region.CN) && langs.contains("SZM"))
        {
            query = getExactMatchQuery(nameQrys, "ACRONYM");
            if (nameQrys.size() == 1)
            {
                String nameQry = nameQrys.iterator().next();
                query = QueryUtil.combineQueryTogether(Occur.SHOULD, query,
                        new TermQuery(new Term("AIRPORT_CODE", nameQry.toUpperCase())));
            }

        }
        return query;
    }

    /**
     * Exact name or acronym match, then location narrowing by CN admin area or geohash cells.
     */
    public Query getExactMatchQuery(Collection<String> nameQrys, List<String> filters, GeoAdminArea area,
            Collection<String> langs) throws IOException
    {
        Query extNameQry = getExactMatchQuery(nameQrys, langs);
        return getLocationFilteredQuery(extNameQry, filters, area);
    }

    /**
     * Exact match restricted to NATIONAL/STATE importance, then by admin area in CN only.
     */
    public Query getLandmarkExactMatchQuery(Collection<String> nameQrys, GeoAdminArea area, Collection<String> langs) throws IOException
    {
        Query landmarkQry = getExactMatchQuery(nameQrys, langs);
        landmarkQry = getLandmarkFilteredQuery(landmarkQry);
        return getLocationFilteredQuery(landmarkQry, area);
    }

    /**
     * Exact word-gram match that must also satisfy the extend-radius importance and category
     * condition.
     */
    public Query getExtendRadiusWordGramQuery(Collection<String> nameQrys) throws IOException
    {
        Query extendRadiusQry = getPlaceWordGramExactQuery(nameQrys);
        return getExtendRadiusFilteredQuery(extendRadiusQry);
    }

    /**
     * Exact name (or CN acronym) match kept only within the airport category; no location
     * restriction is applied.
     */
    public Query getExactAirportQuery(Collection<String> nameQrys, Collection<String> langs) throws IOException
    {
        Query nameQry = getExactMatchQuery(nameQrys, langs);

        nameQry = getAirportFilteredQuery(nameQry);

        return nameQry;
    }

    /**
     * In CN every name is also tried as an upper-cased AIRPORT_CODE, on top of the single-name
     * case already covered by getExactMatchQuery. Results must carry AIRPORT importance and, in
     * CN, match the admin area.
     */
    public Query getExactImportantAirportQuery(Collection<String> nameQrys, GeoAdminArea area, Collection<String> langs)
            throws IOException
    {
        Query query = getExactMatchQuery(nameQrys, langs);
        if (Region.is(Region.CN))
        {
            Collection<Query> subQrys = new ArrayList<>(nameQrys.size());
            for (String nameQry : nameQrys)
            {
                subQrys.add(new TermQuery(new Term("AIRPORT_CODE", nameQry.toUpperCase())));
            }
            Query airportCodeQuery = QueryUtil.combineQueryTogether(Occur.SHOULD, subQrys);
            query = QueryUtil.combineQueryTogether(Occur.SHOULD, query, airportCodeQuery);
        }
        query = getImportantAirportFilteredQuery(query);
        query = getLocationFilteredQuery(query, area);
        return query;
    }

    /**
     * Tolerates one edit per token of the exact name but only among AIRPORT-importance POIs.
     */
    public Query getImportantAirportFuzzyQuery(Collection<String> nameQrys) throws IOException
    {
        Query query = getFuzzyMatchQuery(nameQrys, "NAME_EXACT", this.schemaName);
        query = getImportantAirportFilteredQuery(query);
        return query;
    }

    /**
     * Each name yields a query requiring all of its tokens fuzzily; names whose query comes back
     * null are skipped, and any remaining name may match.
     */
    public static Query getFuzzyMatchQuery(Collection<String> nameQrys, String fuzzyField, String schemaName) throws IOException
    {
        List<Query> qrys = new ArrayList<Query>();
        for (String nameQry : nameQrys)
        {
            Query query = getFuzzyMatchQuery(nameQry, fuzzyField, schemaName);
            if (query != null)
            {
                qrys.add(query);
            }
        }
        return QueryUtil.combineQueryTogether(Occur.SHOULD, qrys);
    }

    public static Query getFuzzyMatchQuery(String nameQry, String fuzzyField, String schemaName) throws IOException
    {
        Query query = null;
        List<String> tokens = UnifiedAnalyzerHelper.extractQueryTokens(schemaName, fuzzyField, nameQry);
        List<Query> qrys = new ArrayList<Query>();
        if (tokens != null && !tokens.isEmpty())
        {
            for (String token : tokens)
            {
                // Max one edit with a one-character prefix: the first character must match
                // exactly, so "xakland" would not reach "oakland" but "oaklnd" would.
                qrys.add(new FuzzyQuery(new Term(fuzzyField, token), 1, 1));
            }
        }
        query = QueryUtil.combineQueryTogether(Occur.MUST, qrys);
        return query;
    }

    /**
     * Any token may match, but when the combined query is a BooleanQuery at least (n+1)/2 token
     * clauses are required. Three tokens need 2 and four need 2, while a single token needs 1.
     */
    public static Query getWordgramPartialQuery(String qry, String field, String schemaName) throws IOException
    {
        Query query = null;
        List<String> tokens = UnifiedAnalyzerHelper.extractQueryTokens(schemaName, field, qry);
        List<Query> qrys = new ArrayList<Query>();
        if (tokens != null && !tokens.isEmpty())
        {
            for (String token : tokens)
            {
                qrys.add(new TermQuery(new Term(field, token)));
            }
        }
        query = QueryUtil.combineQueryTogether(Occur.SHOULD, qrys);

        if (query instanceof BooleanQuery)
        {
            BooleanQuery bq = (BooleanQuery)query;
            BooleanClause[] clauses = bq.getClauses();
            if (clauses != null && clauses.length > 0)
            {
                bq.setMinimumNumberShouldMatch((clauses.length + 1 ) / 2);
            }
            return bq;
        }

        return query;
    }

    /**
     * One partial query per name and field pair, null ones dropped, with any pair allowed to
     * match.
     */
    public static Query getWordgramPartialQuery(Collection<String> qrys, Collection<String> wordgramFields, String schemaName)
            throws IOException
    {
        List<Query> queries = new ArrayList<Query>();
        for (String qry : qrys)
        {
            for (String wordgramField : wordgramFields)
            {
                Query query = getWordgramPartialQuery(qry, wordgramField, schemaName);
                if (query != null)
                {
                    queries.add(query);
                }
            }
        }
        return QueryUtil.combineQueryTogether(Occur.SHOULD, queries);
    }

    public Query getWordgramPartialQuery(Collection<String> qrys, Collection<String> langs) throws IOException
    {
        Collection<String> wordgramFields = PoiMultilangHelper.getMultilangFields("NAME_WORDGRAM", langs);
        return getWordgramPartialQuery(qrys, wordgramFields, schemaName);
    }

    /**
     * Trigram match on the raw name with this instance's analyzer; filters must be non-null
     * outside CN because the location step copies them.
     */
    public Query getTrigramQuery(String nameQry, Collection<String> filters, GeoAdminArea area) throws IOException
    {
        Query query = LuceneQueryHelper.createTrigramQuery(nameQry, "NAME_TRIGRAM", this.queryAnalyzer);
        query = getLocationFilteredQuery(query, filters, area);
        return query;
    }

    public Query getCategoryIdSearchQuery(Collection<Integer> categoryIds, Collection<String> filters, GeoAdminArea area)
            throws IOException
    {
        Query query = getCategoryIdSearchQuery(categoryIds);
        query = this.getLocationFilteredQuery(query, filters, area);
        return query;
    }

    /**
     * Category ids are converted to their decimal text, since CATEGORY_ID is matched as a string
     * term.
     */
    public Query getCategoryIdSearchQuery(Collection<Integer> categoryIds) throws IOException
    {
        Collection<String> strCategoryIds = new ArrayList<>();
        for (Integer categoryId : categoryIds)
        {
            strCategoryIds.add(String.valueOf(categoryId));
        }
        return getExactMatchQuery(strCategoryIds, "CATEGORY_ID");
    }

    /**
     * Category id is required; parent POIs get a boost of 2, half the weight used by the name
     * suggest builders. The area, when present, is added as a required clause; otherwise the
     * geohash filters become a cached filter.
     */
    public Query getCategoryIdSuggestQuery(Collection<Integer> categoryIds, Collection<String> filters, GeoAdminArea area)
            throws IOException, ParseException
    {
        Collection<String> strCategoryIds = new ArrayList<>();
        for (Integer categoryId : categoryIds)
        {
            strCategoryIds.add(String.valueOf(categoryId));
        }
        BooleanQuery query = new BooleanQuery();
        query.add(this.getExactMatchQuery(strCategoryIds, "CATEGORY_ID"), Occur.MUST);

        Query importanceQuery = LuceneQueryHelper.createImportanceQuery(Arrays.asList(PoiImportance.ParentPOI),
                "IMPORTANCE");
        importanceQuery.setBoost(2);
        query.add(importanceQuery, Occur.SHOULD);

        if (area != null)
        {
            query.add(this.getAdminAllFieldSuggestQuery(area), Occur.MUST);
        }
        else if (filters != null && !filters.isEmpty())
        {
            return this.getLocationFilteredQuery(query, filters);
        }
        return query;
    }

    /**
     * Takes integers named as categories but matches them against CHAIN_ID.
     */
    public Query getChainIdSearchQuery(Collection<Integer> categoryIds) throws IOException
    {
        Collection<String> strCategoryIds = new ArrayList<>();
        for (Integer categoryId : categoryIds)
        {
            strCategoryIds.add(String.valueOf(categoryId));
        }
        return getExactMatchQuery(strCategoryIds, "CHAIN_ID");
    }

    public Query getChainIdSearchQuery(Collection<Integer> categoryIds, Collection<String> filters, GeoAdminArea area)
            throws IOException
    {
        Query query = getChainIdSearchQuery(categoryIds);
        query = this.getLocationFilteredQuery(query, filters, area);
        return query;
    }

    /**
     * Category match narrowed by location and then by the TOPBRAND importance filter, so both
     * restrictions must hold.
     */
    public Query getNontrivialCategoryIdSearchQuery(Collection<Integer> categoryIds, Collection<String> filters, GeoAdminArea area)
            throws IOException
    {
        Query query = getCategoryIdSearchQuery(categoryIds, filters, area);
        FilteredQuery filteredQuery = new FilteredQuery(query, this.nontrivialFilter);
        return filteredQuery;
    }

    /**
     * Applies only in CN with a non-empty area; the filter is built each call and not cached. In
     * every other case the query is returned unchanged.
     */
    private Query getLocationFilteredQuery(Query query, GeoAdminArea area) throws IOException
    {
        if (Region.is(Region.CN))
        {
            if (area != null && !area.isEmpty())
            {
                QueryWrapperFilter f = new QueryWrapperFilter(this.getAdminMatchQuery(area.getAreas()));
                return new FilteredQuery(query, f);
            }
        }
        return query;
    }

    /**
     * Returns null for a null query. In CN with a non-empty area the structured admin match
     * becomes a cached filter and, if the area has a centre, the query is wrapped to gain
     * centre-distance boosts. Otherwise filters must be non-null, since they are copied into a
     * HashSet key.
     */
    public FilteredQuery getLocationFilteredQuery(Query query, Collection<String> filters, GeoAdminArea area) throws IOException
    {
        if (query == null)
            return null;
        Filter filter = null;
        if (Region.is(Region.CN) && area != null && !area.isEmpty())
        {
            // The lookup happens before the centre wrapping, but the cached filter depends only on
            // the area, so the order does not change the result.
            filter = geoadminCWFMap.get(area);
            if (area.hasCenter())
            {
                // The original query becomes a MUST clause inside the centre query, so matching is
                // unchanged and only scoring gains the distance boosts.
                BooleanQuery centerQry = this.getAdminCenterQuery(area.getCenter());
                centerQry.add(query, Occur.MUST);
                query = centerQry;
            }
            if (filter == null)
            {
                Query adminMatchQuery = this.getAdminMatchQuery(area.getAreas());
                QueryWrapperFilter wrapperFilter = new QueryWrapperFilter(adminMatchQuery);
                filter = new CachingWrapperFilter(wrapperFilter);
                geoadminCWFMap.put(area, (CachingWrapperFilter) filter);
            }
        }
        else
        {
            // A set key makes ["a","b"] and ["b","a","a"] share one cached filter.
            Set<String> filterKey = new HashSet<String>(filters);
            filter = geohashCWFMap.get(filterKey);
            if (filter == null)
            {
                Query locationFilter = LuceneQueryHelper.createPoiGeohashQuery(filters);
                QueryWrapperFilter wrapperFilter = new QueryWrapperFilter(locationFilter);
                filter = new CachingWrapperFilter(wrapperFilter);
                geohashCWFMap.put(filterKey, (CachingWrapperFilter) filter);
            }
        }
        return new FilteredQuery(query, filter);
    }
    
    /**
     * In CN and TW a non-empty area replaces the caller's adminQuery with a structured admin
     * match, plus centre boosts if the area has a centre. Otherwise the supplied adminQuery is
     * used as is. Both queries are required.
     */
    public Query getLocationFilteredQuery(Query query, GeoAdminArea area, Query adminQuery) throws IOException
    {
        if (query == null)
            return null;
        if (Region.is(Region.CN) || Region.is(Region.TW))
        {
            if (area != null && !area.isEmpty())
            {
                adminQuery = this.getAdminMatchQuery(area.getAreas());
                if (area.hasCenter())
                {
                    BooleanQuery centerQry = this.getAdminCenterQuery(area.getCenter());
                    centerQry.add(adminQuery, Occur.MUST);
                    adminQuery = centerQry;
                }
            }
        }
        BooleanQuery wordQuery = new BooleanQuery();
        wordQuery.add(query, Occur.MUST);
        wordQuery.add(adminQuery, Occur.MUST);
        return wordQuery;
    }
    
    /**
     * Returns a plain query, not a filter. In CN a non-empty area is matched by admin names,
     * otherwise the geohash cells are used; other regions always use geohash cells.
     */
    public Query getLocationQuery(Collection<String> filters, GeoAdminArea area) throws IOException
    {
        Query locationFilter = null;
        if (Region.is(Region.CN))
        {
            if (area == null || area.isEmpty())
            {
                locationFilter = LuceneQueryHelper.createPoiGeohashQuery(filters);
            }
            else
            {
                locationFilter = this.getAdminMatchQuery(area.getAreas());
            }
        }
        else
        {
            locationFilter = LuceneQueryHelper.createPoiGeohashQuery(filters);
        }
        return locationFilter;
    }

    /**
     * Passes a null area, so every region takes the geohash branch and filters must be non-null.
     */
    public FilteredQuery getLocationFilteredQuery(Query query, Collection<String> filters) throws IOException
    {
        return getLocationFilteredQuery(query, filters, null);
    }

    public FilteredQuery getImportantAirportFilteredQuery(Query query)
    {
        if (query == null)
            return null;
        return new FilteredQuery(query, this.importantAirportCachingFilter);
    }

    public FilteredQuery getAirportFilteredQuery(Query query)
    {
        if (query == null)
            return null;
        return new FilteredQuery(query, this.airportCachingFilter);
    }

    /**
     * Uses a scored MUST clause rather than a cached filter, so the importance match also
     * contributes to ranking.
     */
    public Query getLandmarkFilteredQuery(Query landmarkQry)
    {
        if (landmarkQry == null)
            return null;
        BooleanQuery query = new BooleanQuery();
        query.add(landmarkQry, Occur.MUST);
        query.add(LuceneQueryHelper.createImportanceQuery(Arrays.asList(PoiImportance.NATIONAL, PoiImportance.STATE),
                        "IMPORTANCE"), Occur.MUST);
        return query;
    }
    
    public FilteredQuery getGlobalLandmarkFilteredQuery(Query landmarkQry)
    {
        if (landmarkQry == null)
            return null;
        return new FilteredQuery(landmarkQry, this.globalLandmarkCachingFilter);
    }

    /**
     * The query must also match at least one of POPULARCATEGORY importance, ParentPOI importance
     * or a configured prominent category.
     */
    public Query getExtendRadiusFilteredQuery(Query query)
    {
        if (query == null)
            return null;
        BooleanQuery extendQry = new BooleanQuery();
        extendQry.add(query, Occur.MUST);
        extendQry.add(createExtendRadiusCategoryFilterQuery(), Occur.MUST);
        return extendQry;
    }

    /**
     * Languages are appended in country order, so a language shared by two supported countries
     * appears twice; unsupported countries contribute nothing.
     */
    public static Collection<String> getLanguages(Collection<String> countries, Collection<String> supportedCountries)
    {
        List<String> langs = new ArrayList<>();
        for (String country : countries)
        {
            if (supportedCountries.contains(country))
            {
                langs.addAll(PoiMultilangHelper.getSearchLanguageByCountry(country));
            }
        }

        return langs;
    }

    /**
     * All-field match on name, city and state, restricted to AIRPORT-importance POIs.
     */
    public Query getImportantAirportAllFieldSuggestQuery(String searchField) throws Exception
    {
        Query allQueryParser = getAirportAllFieldSuggestQuery(searchField);
        return getImportantAirportFilteredQuery(allQueryParser);
    }

    private Query getAirportAllFieldSuggestQuery(String searchField) throws Exception
    {
        Query allQueryParser = null;
        try
        {
            String[] fieldNames = new String[] 
	           		{ "NAME_WORDGRAM_EXACT", "CITY", "STATE" };
            allQueryParser = LuceneQueryHelper.createAllFieldQuery(searchField, fieldNames, this.queryAnalyzer);
        }
        catch (Exception ex)
        {
            // Any failure is rethrown as a plain Exception whose message names the search text.
            throw new Exception("Cannot parse search query: " + searchField);
        }
        return allQueryParser;
    }

    /**
     * With an area, the text is matched on the name and STREET and the admin area is required.
     * Without one, the text goes through last-token-special matching over name and address fields.
     * A multi-term postal code adds a second alternative: the postal code is required plus the
     * remaining text. Any failure becomes a SearchFlowException.
     */
    private Query getBrandAllFieldByPrefixSuggestQuery(String searchField, SearchMode searchMode, GeoAdminArea area,
            Collection<String> langs, boolean isServiceUsage) throws SearchFlowException
    {
        Query allQueryParser = null;
        try
        {
            String nameField = "NAME_WORDGRAM_EXACT";
            // In CN with SZM the acronym field stands in for the name field in every field list
            // below.
            if (Region.is(Region.CN) && langs.contains("SZM"))
            {
                nameField = "ACRONYM";
            }
            String[] fieldNames = new String[]
        		{ nameField, "STREET", "CITY", "POSTALCODE",
                    "DOOR", "STATE", "BUILD_UP" };
            BooleanQuery areaQuery = new BooleanQuery();
            BooleanQuery query = new BooleanQuery();
            BooleanQuery subQuery = new BooleanQuery();

            if (area != null)
            {
                // An empty search text in this branch leaves only the admin-area requirement.
                if(StringUtils.isNotEmpty(searchField)) {
                    areaQuery.add(LuceneQueryHelper.createAllFieldQuery(searchField, new String[]{nameField,"STREET"} , this.queryAnalyzer),Occur.MUST);
                }
                areaQuery.add(this.getAdminAllFieldSuggestQuery(area), Occur.MUST);
                return areaQuery;
            }
            else
            {
                String[] postfixFields = new String[]
                    { "CITY", "POSTALCODE", "DOOR","STATE",
                        "BUILD_UP" };
                // The last word decides which fields get prefix treatment; see
                // getPrefixFieldNamesBasedOnLastToken.
                String[] fieldNameBasedOnLastToken = getPrefixFieldNamesBasedOnLastToken(searchField);
                allQueryParser = LuceneQueryHelper.createAllFieldQueryLastTokenSpecial(searchField, searchMode, fieldNames,
                        fieldNameBasedOnLastToken, this.queryAnalyzer, isServiceUsage);
                subQuery.add(allQueryParser, Occur.SHOULD);
                // With empty text the query built above is discarded and an empty BooleanQuery is
                // returned.
                if(!StringUtils.isNotEmpty(searchField)) {
                    return query;
                }
            }
            
            // Only runs for non-empty text; the postal-code alternative is added beside the plain
            // all-field query, so either can satisfy subQuery.
            if (StringUtils.isNotEmpty(searchField) && AutoSuggestUtils.hasMultiTermPostalCode(searchField))
            {
                BooleanQuery booleanPostalQuery = new BooleanQuery();
                Query f2postalCodeQuery = AutoSuggestUtils.getPostalCodeQuery(searchField, "POSTALCODE");
                booleanPostalQuery.add(f2postalCodeQuery, Occur.MUST);
                String query_sansPostalCode = AutoSuggestUtils.getQuerySansPostalCode(searchField);
                String[] fieldNameBasedOnLastToken = getPrefixFieldNamesBasedOnLastToken(query_sansPostalCode);
                // If the text was only a postal code, nothing is left to match and no postal
                // alternative is added.
                if (query_sansPostalCode != null && StringUtils.isNotEmpty(query_sansPostalCode))
                {
                    Query f2AllQuery = LuceneQueryHelper.createAllFieldQueryLastTokenSpecial(query_sansPostalCode, searchMode,
                            fieldNames, fieldNameBasedOnLastToken, this.queryAnalyzer, isServiceUsage);
                    booleanPostalQuery.add(f2AllQuery, Occur.MUST);
                    subQuery.add(booleanPostalQuery, Occur.SHOULD);
                }
            }
            // Requiring subQuery means at least one of its SHOULD alternatives must match.
            query.add(subQuery, Occur.MUST);
            return query;
        }
        catch (Exception ex)
        {
            throw new SearchFlowException(ex, "Exception occured for searchTerm" + searchField);
        }
    }

    /**
     * For "main st 12345" the last token is numeric, giving POSTALCODE and DOOR, while "main st
     * springfield" gives CITY, STATE and BUILD_UP. A string with no tokens after splitting on
     * spaces gets all five default fields.
     */
    private String[] getPrefixFieldNamesBasedOnLastToken(String query_sansPostalCode)
    {
        String[] tokens = StringUtils.split(query_sansPostalCode, " ");
        String[] fieldName = null;
        String[] defaultFields = new String[]
            { "CITY", "POSTALCODE","DOOR","STATE",
                "BUILD_UP" };
        if (tokens.length < 1)
        {
            return defaultFields;
        }
        else
        {
            String lastToken = tokens[tokens.length-1];
            if (StringUtils.isNumeric(lastToken))
            {
                fieldName = new String[]
                    { "POSTALCODE", "DOOR" };
            }
            else
            {
                fieldName = new String[]
                    { "CITY", "STATE","BUILD_UP" };
            }
        }

        return fieldName;
    }

    /**
     * Returns an empty BooleanQuery for a null area. CN and TW use the same logic: an area without
     * structured parts is matched by its one-line text, tokenised with the Chinese name analyzer.
     * Each token must appear in CITY, STATE or BUILD_UP. A structured area is required through
     * getAdminMatchQuery, and its centre only boosts.
     */
    private Query getAdminAllFieldSuggestQuery(GeoAdminArea area) throws IOException, ParseException
    {
        Query allQueryParser = null;

        BooleanQuery query = new BooleanQuery();
        if (area != null)
        {
            if (Region.is(Region.CN))
            {
                if (area.isEmpty())
                {
                    // Tokens are all required, so a one-line area of two place words needs both to
                    // be found among the admin fields.
                    List<String> cityToken = TokenUtility.getTokens("CITY", area.getAdminOneline(),
                            ChineseEntityAnalyzer.getChineseNameAnalyzer(true, false));
                    for (String token : cityToken)
                    {
                        String[] fieldNames = new String[]
                            { "CITY", "STATE", "BUILD_UP" };
                        allQueryParser = LuceneQueryHelper.createAllFieldQuery(token, fieldNames, this.queryAnalyzer);
                        query.add(allQueryParser, Occur.MUST);
                    }

                }
                else
                {
                    query.add(this.getAdminMatchQuery(area.getAreas()), Occur.MUST);
                    if (area.hasCenter())
                    {
                        query.add(this.getAdminCenterQuery(area.getCenter()), Occur.SHOULD);
                    }
                }
            }
            else if (Region.is(Region.TW))
            {
                if (area.isEmpty())
                {
                    List<String> cityToken = TokenUtility.getTokens("CITY", area.getAdminOneline(),
                            ChineseEntityAnalyzer.getChineseNameAnalyzer(true, false));
                    for (String token : cityToken)
                    {
                        String[] fieldNames = new String[]
                            { "CITY", "STATE", "BUILD_UP" };
                        allQueryParser = LuceneQueryHelper.createAllFieldQuery(token, fieldNames, this.queryAnalyzer);
                        query.add(allQueryParser, Occur.MUST);
                    }
                }
                else
                {
                    query.add(this.getAdminMatchQuery(area.getAreas()), Occur.MUST);
                    if (area.hasCenter())
                    {
                        query.add(this.getAdminCenterQuery(area.getCenter()), Occur.SHOULD);
                    }
                }
            }
            else
            {
                // Other regions match the whole one-line admin text across city, postal code,
                // state and built-up area.
                String[] fieldNames = new String[]
                    { "CITY", "POSTALCODE", "STATE", "BUILD_UP" };
                query.add(LuceneQueryHelper.createAllFieldQuery(area.getAdminOneline(), fieldNames, this.queryAnalyzer), Occur.MUST);
            }
        }
        return query;
    }

    /**
     * Filters here are category ids, required through CATEGORY_ID, while brandQry carries geohash
     * cells used only when no area is given. CN results exclude bus stations.
     */
    public Query getBrandAllFieldByPrefixSuggestQuery(String query, SearchMode searchMode, Collection<String> filters,
            Collection<String> brandQry, GeoAdminArea area, Collection<String> langs, boolean isServiceUsage)
            throws SearchFlowException, IOException
    {
        List<Query> queries = new ArrayList<Query>();
        BooleanQuery finalQuery = new BooleanQuery();
        // The private builder returns its own area-restricted query when an area is given, so the
        // area is handled there and not again here.
        queries.add(getBrandAllFieldByPrefixSuggestQuery(query, searchMode, area, langs, isServiceUsage));
        if (filters != null && filters.size() > 0)
        {
            Query filterQuery = getExactMatchQuery(filters, "CATEGORY_ID");
            queries.add(filterQuery);
        }
        for (Query q : queries)
        {
            finalQuery.add(q, Occur.MUST);
        }
       // filter out bus stations for usage like brand at here
        if (Region.is(Region.CN))
        {
            // Added after the MUST clauses, so it only removes documents and never contributes to
            // scores.
            finalQuery.add(LuceneQueryHelper.createTermQuery(BUS_STATION_CATEGORY, "CATEGORY_ID"), Occur.MUST_NOT);
        }
        if (area == null && brandQry != null && !brandQry.isEmpty())
        {
            return getLocationFilteredQuery(finalQuery, brandQry);
        }
        return finalQuery;
    }
    
    /**
     * Passes a null area, so the text is matched without admin restriction. An empty text adds no
     * clauses, leaving at most the CN bus-station exclusion.
     */
    public Query getBrandAllFieldWithAdminByPrefixSuggestQuery(String query, SearchMode searchMode, Collection<String> langs,
    		boolean isServiceUsage) throws Exception
    {
        List<Query> queries = new ArrayList<Query>();
        if (!StringUtils.isEmpty(query)) {
        	queries.add(getBrandAllFieldByPrefixSuggestQuery(query, searchMode, null, langs, isServiceUsage));
        }
        BooleanQuery finalQuery = new BooleanQuery();
        for (Query q : queries)
        {
            finalQuery.add(q, Occur.MUST);
        }
       // filter out bus stations for usage like brand at here
        if (Region.is(Region.CN))
        {
            finalQuery.add(LuceneQueryHelper.createTermQuery(BUS_STATION_CATEGORY, "CATEGORY_ID"), Occur.MUST_NOT);
        }
        return finalQuery;
    }

    public Query getAirportExactPrefixSuggestQuery(String query, Collection<String> brandQry, GeoAdminArea area,
            Collection<String> langs) throws IOException, ParseException
    {
        Query nameQuery = null;
        // Default is a prefix match on POPULAR_NAME_EXACT. CN with SZM switches by length: 3
        // characters match ACRONYM exactly or AIRPORT_CODE, fewer than 3 match ACRONYM exactly,
        // and more use an ACRONYM prefix.
        nameQuery = LuceneQueryHelper.createExactPrefixQuery(query, "POPULAR_NAME_EXACT", this.queryAnalyzer);
        if (Region.is(Region.CN) && langs.contains("SZM"))
        {
            if (query.length() == 3)
            {
                nameQuery = QueryUtil.combineQueryTogether(Occur.SHOULD,
                        LuceneQueryHelper.createExactQuery(query, "ACRONYM"),
                        LuceneQueryHelper.createExactQuery(query, "AIRPORT_CODE"));
            }
            else if (query.length() < 3)
            {
                nameQuery = LuceneQueryHelper.createExactQuery(query, "ACRONYM");
            }
            else
            {
                nameQuery = LuceneQueryHelper.createExactPrefixQuery(query, "ACRONYM", this.queryAnalyzer);
            }
        }
        if (area != null)
        {
            BooleanQuery areaQuery = new BooleanQuery();
            areaQuery.add(nameQuery, Occur.MUST);
            areaQuery.add(getAdminAllFieldSuggestQuery(area), Occur.MUST);
            nameQuery = areaQuery;
        }
        else if (brandQry != null && !brandQry.isEmpty())
        {
            nameQuery = getLocationFilteredQuery(nameQuery, brandQry);
        }
        // Both cached filters apply, so a result must carry both AIRPORT and NATIONAL importance.
        nameQuery = getGlobalLandmarkFilteredQuery(getImportantAirportFilteredQuery(nameQuery));
        return nameQuery;
    }
    
    /**
     * getGlobalLandmarkSuggestQuery ignores its filters and area, so the location restriction only
     * comes from the geohash or admin narrowing applied here when filters are non-empty.
     */
    public Query getGlobalLandmarkExactPrefixSuggestQuery(String query, Collection<String> filters, GeoAdminArea area) throws IOException
    {
        Query nameQuery = getGlobalLandmarkSuggestQuery(query, filters, area);
        if (filters != null && !filters.isEmpty())
        {
            nameQuery = getLocationFilteredQuery(nameQuery, filters, area);
        }
        return getGlobalLandmarkFilteredQuery(nameQuery);
    }
    
    /**
     * Changes the passed query in place. ALLOW adds one required clause satisfied by any listed
     * country, while DISALLOW adds one MUST_NOT clause per country. Nothing is added outside Cloud
     * mode or when the type or items are missing or empty.
     */
    public void addCountryFilterQuery(BooleanQuery query, ServiceRequest request) throws IOException
    {
        BooleanQuery countryFilterQuery = new BooleanQuery();
        if (request.getSearchMode() == SearchMode.Cloud && request.getCountryFilter() != null
                && request.getCountryFilter().getFilterType() != null && request.getCountryFilter().getFilterItems() != null
                && request.getCountryFilter().getFilterItems().size() > 0)
        {
            if (request.getCountryFilter().getFilterType() == FilterType.ALLOW)
            {

                for (String country : request.getCountryFilter().getFilterItems())
                {
                    countryFilterQuery.add(new TermQuery(new Term("COUNTRY", country)), Occur.SHOULD);
                }
                query.add(countryFilterQuery, Occur.MUST);
            }
            else if (request.getCountryFilter().getFilterType() == FilterType.DISALLOW)
            {
                for (String country : request.getCountryFilter().getFilterItems())
                {
                    query.add(new TermQuery(new Term("COUNTRY", country)), Occur.MUST_NOT);
                }
            }
        }
    }

    /**
     * In CN only the NAME_EXACT prefix is used. Elsewhere the prefix query with an empty term also
     * requires the document to have some term in NAME_WORDGRAM_MULTILANG.
     */
    public Query getGlobalLandmarkSuggestQuery(String query, Collection<String> filters, GeoAdminArea area) throws IOException
    {
        Query nameExactPrefixQuery = LuceneQueryHelper.createExactPrefixQuery(query, "NAME_EXACT", this.queryAnalyzer);
        if (Region.is(Region.CN))
        {
            return nameExactPrefixQuery;
        }
        PrefixQuery wordgramMultilangPrifixQuery = new PrefixQuery(new Term("NAME_WORDGRAM_MULTILANG", ""));
        BooleanQuery combinedQuery = new BooleanQuery();
        combinedQuery.add(nameExactPrefixQuery, Occur.MUST);
        combinedQuery.add(wordgramMultilangPrifixQuery, Occur.MUST);
        return combinedQuery;
    }

    /**
     * Name prefix on POPULAR_NAME_EXACT, or in CN with SZM an exact ACRONYM match for up to 3
     * characters and an ACRONYM prefix beyond that. Landmarks must be NATIONAL or STATE important,
     * and an area is required as a clause, with geohash filtering used otherwise.
     */
    public Query getLandmarkExactPrefixSuggestQuery(String query, Collection<String> brandQry, GeoAdminArea area,
            Collection<String> langs) throws IOException, ParseException
    {
        Query nameExactPrefixQuery = LuceneQueryHelper.createExactPrefixQuery(query, "POPULAR_NAME_EXACT",
                this.queryAnalyzer);
        if (Region.is(Region.CN) && langs.contains("SZM"))
        {
            nameExactPrefixQuery = query.length() <= 3 ? LuceneQueryHelper.createExactQuery(query,
                    "ACRONYM") : LuceneQueryHelper.createExactPrefixQuery(query, "ACRONYM",
                    this.queryAnalyzer);
        }
        BooleanQuery candidateNames = new BooleanQuery();
        candidateNames.add(nameExactPrefixQuery, Occur.MUST);
        Query importanceQuery = LuceneQueryHelper.createImportanceQuery(Arrays.asList(PoiImportance.NATIONAL, PoiImportance.STATE),
                "IMPORTANCE");
        candidateNames.add(importanceQuery, Occur.MUST);

        if (area != null)
        {
            candidateNames.add(this.getAdminAllFieldSuggestQuery(area), Occur.MUST);
        }
        else if (brandQry != null && !brandQry.isEmpty())
        {
            return getLocationFilteredQuery(candidateNames, brandQry);
        }
        return candidateNames;

    }

    /**
     * In CN with SZM, a single name of 3 characters or fewer switches every name to exact ACRONYM
     * match: ["ab","abcd"] matches both exactly. CN without SZM and all of TW use exact-or-prefix
     * NAME_EXACT matching. Both regions boost parent POIs by 5 and exclude bus stations.
     */
    public Query getBrandExactPrefixSuggestQuery(Collection<String> query, Collection<String> brandQry, GeoAdminArea area,
            Collection<String> langs) throws IOException, ParseException
    {
        BooleanQuery candidateNames = new BooleanQuery();
        Query nameQuery = getExactPrefixQuery(query, "NAME_EXACT", queryAnalyzer);

        if (Region.is(Region.CN))
        {

            if (langs.contains("SZM"))
            {
                boolean acronymLength = false;
                for (String nameQry : query)
                {
                    if (nameQry.length() <= 3)
                    {
                        acronymLength = true;
                        break;
                    }
                }
                if (acronymLength)
                {
                    nameQuery = getPlaceAcronymQuery(query);
                }
                else
                {
                    nameQuery = getExactPrefixQuery(query, "ACRONYM", queryAnalyzer);
                }
            }
            else
            {
                nameQuery = getExactPrefixSuggestQuery(query, "NAME_EXACT", queryAnalyzer);
            }
            Query importanceQuery = LuceneQueryHelper.createImportanceQuery(Arrays.asList(PoiImportance.ParentPOI),
                    "IMPORTANCE");
            importanceQuery.setBoost(5);
            candidateNames.add(importanceQuery, Occur.SHOULD);
            candidateNames.add(LuceneQueryHelper.createTermQuery(BUS_STATION_CATEGORY, "CATEGORY_ID"),
                    Occur.MUST_NOT);

        }
        // for Taiwan
        if (Region.is(Region.TW))
        {
            nameQuery = getExactPrefixSuggestQuery(query, "NAME_EXACT", queryAnalyzer);
            Query importanceQuery = LuceneQueryHelper.createImportanceQuery(Arrays.asList(PoiImportance.ParentPOI),
                    "IMPORTANCE");
            importanceQuery.setBoost(5);
            candidateNames.add(importanceQuery, Occur.SHOULD);
            candidateNames.add(LuceneQueryHelper.createTermQuery(BUS_STATION_CATEGORY, "CATEGORY_ID"),
                    Occur.MUST_NOT);
        }

        // The name query is added only after the regional branches, because they replace it.
        candidateNames.add(nameQuery, Occur.MUST);
        if (area != null)
        {
            candidateNames.add(this.getAdminAllFieldSuggestQuery(area), Occur.MUST);
            // In CN and TW an area ends the build. In other regions the geohash filter is still
            // applied on top of the area clause when brandQry is non-empty.
            if (Region.is(Region.CN) || Region.is(Region.TW))
                return candidateNames;
        }
        if (brandQry != null && !brandQry.isEmpty())
        {
            return getLocationFilteredQuery(candidateNames, brandQry);
        }
        return candidateNames;
    }

    /**
     * Each name matches exactly or by prefix, with the exact clause boosted by 2 so full matches
     * outrank prefix-only ones; any name may match.
     */
    public static Query getExactPrefixSuggestQuery(Collection<String> nameQrys, String nameFld, Analyzer analyzer) throws IOException
    {
        BooleanQuery query = new BooleanQuery();
        for (String nameQry : nameQrys)
        {
            BooleanQuery candidateNames = new BooleanQuery();
            Query exactQuery = LuceneQueryHelper.createExactQuery(nameQry, nameFld);
            exactQuery.setBoost(2f);
            candidateNames.add(exactQuery, Occur.SHOULD);
            candidateNames.add(LuceneQueryHelper.createExactPrefixQuery(nameQry, nameFld, analyzer), Occur.SHOULD);
            query.add(candidateNames, Occur.SHOULD);
        }
        return query;
    }

    /**
     * Door, postal code and street tokens are all required, taken from the address's original
     * names, with parent POIs boosted by 2. The address must have door, postal code and street
     * parts.
     */
    public Query getExactMatchSuggestQueryByAddress(GeoCodedAddress address) throws IOException
    {
        BooleanQuery candidateNames = new BooleanQuery();
        candidateNames.add(LuceneQueryHelper.createTermQuery(address.getAddress().getDoor().getOriginalName(),
                "DOOR"), Occur.MUST);
        candidateNames.add(
                LuceneQueryHelper.createTermQuery(address.getAddress().getPostalcode().getOriginalName(),
                        "POSTALCODE"), Occur.MUST);
        candidateNames.add(LuceneQueryHelper.createTermQuery(
                TokenUtility.getTokens("STREET", address.getAddress().getStreet().getOriginalName(), queryAnalyzer),
                "STREET", Occur.MUST), Occur.MUST);

        TermQuery importantQ = new TermQuery(new Term("IMPORTANCE", "ParentPOI"));
        importantQ.setBoost(2);
        candidateNames.add(importantQ, Occur.SHOULD);
        return candidateNames;
    }

    /**
     * Uses this instance's analyzer; any name may match as a prefix.
     */
    public Query getExactPrefixQuery(Collection<String> nameQrys, String nameFld) throws IOException
    {
        BooleanQuery query = new BooleanQuery();
        for (String nameQry : nameQrys)
        {
            query.add(LuceneQueryHelper.createExactPrefixQuery(nameQry, nameFld, queryAnalyzer), Occur.SHOULD);
        }
        return query;
    }

    public static Query getExactPrefixQuery(Collection<String> nameQrys, String nameFld, Analyzer analyzer) throws IOException
    {
        BooleanQuery query = new BooleanQuery();
        for (String nameQry : nameQrys)
        {
            query.add(LuceneQueryHelper.createExactPrefixQuery(nameQry, nameFld, analyzer), Occur.SHOULD);
        }
        return query;
    }

    /**
     * Builds one prefix query per field and lets any field match.
     */
    public static Query getExactPrefixQuery(Collection<String> nameQrys, Collection<String> nameFields,
            Analyzer analyzer) throws IOException
    {
        List<Query> qrys = new ArrayList<Query>();
        for (String nameFld : nameFields)
        {
            qrys.add(getExactPrefixQuery(nameQrys, nameFld, analyzer));
        }
        return QueryUtil.combineQueryTogether(Occur.SHOULD, qrys);
    }

    /**
     * Returns a query of three optional conditions, the third only when a prominent category list
     * is configured; any exception yields null.
     */
    private Query createExtendRadiusCategoryFilterQuery()
    {
        BooleanQuery extendRadiusQry = new BooleanQuery();
        try
        {
            extendRadiusQry.add(new TermQuery(new Term("IMPORTANCE", PoiImportance.POPULARCATEGORY.name())),
                    Occur.SHOULD);
            extendRadiusQry.add(new TermQuery(new Term("IMPORTANCE", PoiImportance.ParentPOI.name())), Occur.SHOULD);
            List<String> categories = PlaceQueryHelper.getExtraProminentCategoryList();
            if (CollectionUtils.isNotEmpty(categories))
            {
                extendRadiusQry.add(getExactMatchQuery(categories, "CATEGORY_ID"), Occur.SHOULD);
            }
            return extendRadiusQry;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Returns a term for the first analyzed token only, or the raw text when the analyzer yields
     * no tokens.
     */
    public Term getTerm(String field, String text) throws IOException
    {
        List<String> tokens = TokenUtility.getTokens(field, text, queryAnalyzer);
        if (tokens != null && !tokens.isEmpty())
        {
            for (String token : tokens)
            {
                return new Term(field, token);
            }
        }
        return new Term(field,text);
    }

    /**
     * One term per analyzed token. When there are none, a fixed-size single-element list holding
     * the raw text is returned, so callers cannot add to it.
     */
    public List<Term> getTermList(String field, String text) throws IOException
    {
        List<Term> terms = new ArrayList<Term>();
        List<String> tokens = TokenUtility.getTokens(field, text, queryAnalyzer);
        if (tokens != null && !tokens.isEmpty())
        {
            for (String token : tokens)
            {
                terms.add(new Term(field, token));
            }
            return terms;
        }
        return Arrays.asList(new Term(field, text));
    }

    /**
     * Converts km to degrees on the Earth's mean radius: 10 km is about 0.0899 degrees. Cells are
     * then gathered at a precision of one tenth of that radius.
     */
    public List<String> getGeohashBlocksByRadius(double lat, double lon, double radius)
    {
        double degreeRadius = DistanceUtils.dist2Degrees(radius, DistanceUtils.EARTH_MEAN_RADIUS_KM);
        List<Cell> cells = GeohashHelper.getPOICircleGeohashCells(lat, lon, degreeRadius, degreeRadius / 10, true);
        List<String> geohashes = new ArrayList<>();
        for (Cell cell : cells)
        {
            geohashes.add(cell.getTokenString());
        }
        return geohashes;
    }

    /**
     * Same conversion, but cell size is bounded by maxLength instead of the radius-derived
     * precision.
     */
    public List<String> getGeohashBlocksByRadius(double lat, double lon, double radius, int maxLength)
    {
        double degreeRadius = DistanceUtils.dist2Degrees(radius, DistanceUtils.EARTH_MEAN_RADIUS_KM);
        List<Cell> cells = GeohashHelper.getCircleGeohashCells(lat, lon, degreeRadius, maxLength);
        List<String> geohashes = new ArrayList<>();
        for (Cell cell : cells)
        {
            geohashes.add(cell.getTokenString());
        }
        return geohashes;
    }

    public Analyzer getQueryAnalyzer()
    {
        return queryAnalyzer;
    }
    
    /**
     * Each tag query becomes one optional clause; unmappable ones are skipped. No usable clause
     * returns an empty BooleanQuery.
     */
    public Query getBrandExactWordSuggestQuery(WordSuggestionResponse wordSuggestionRes, List<String> filters) throws IOException
    {
        List<WordSuggestionResult> wordSuggestResults = wordSuggestionRes.getResults();
        BooleanQuery booleanQueries = new BooleanQuery();
        for (WordSuggestionResult eachResult : wordSuggestResults)
        {
            List<TagQ> tagQList = eachResult.getTagQueries().getTagQs();
            for (TagQ eachTagQ : tagQList)
            {
                Set<Entry<Tag, String>> tagValuesEntryset = eachTagQ.getTagValues().entrySet();
                Query singleQuery = createQueryClause(tagValuesEntryset);
                if (singleQuery != null)
                {
                    booleanQueries.add(singleQuery, Occur.SHOULD);
                }
            }
        }
        
        if (booleanQueries.clauses().size() == 0)
        {
            return booleanQueries;
        }
        
        FilteredQuery booleanQueryWithFilter = null;
        
        // Returns null when no location filter is given.
 		if (filters != null && !filters.isEmpty())
 		{
 			booleanQueryWithFilter = getLocationFilteredQuery(booleanQueries, filters);
 		}
 		
 		return booleanQueryWithFilter;
    }
    
    /**
     * All tag values must match their mapped fields, e.g. {CITY:"x", BRAND:"y"} requires CITY "x"
     * and NAME_WORDGRAM_EXACT "y". One unmapped tag discards the whole clause by returning null.
     */
    private Query createQueryClause(Set<Entry<Tag, String>> tagValuesEntryset) throws IOException
    {
        Iterator<Entry<Tag, String>> iter = tagValuesEntryset.iterator();
        boolean unsupportedTagFound = false;
        BooleanQuery booleanQuery = new BooleanQuery();
        while (iter.hasNext())
        {
            Entry<Tag, String> eachEntry = iter.next();
            String fieldName = getIndexFieldNameForTag(eachEntry.getKey());
            if (fieldName==null)
            {
                unsupportedTagFound = true;
                break;
            }
            booleanQuery.add(getExactMatchQuery(eachEntry.getValue(), fieldName), Occur.MUST);
        }
        
        if (unsupportedTagFound)
        {
            return null;
        }
        return booleanQuery;
    }
    
    
    /**
     * Only CITY and BRAND are mapped; every other tag returns null.
     */
    private String getIndexFieldNameForTag(Tag tag)
    {
        if (mappingFromWordSuggestionTagsToIndexFieldNames.containsKey(tag))
        {
            return mappingFromWordSuggestionTagsToIndexFieldNames.get(tag);
        }
        else
        {
            return null;
        }
    }
}
