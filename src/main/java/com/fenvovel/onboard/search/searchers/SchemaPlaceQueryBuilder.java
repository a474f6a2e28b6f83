/*
 * Builds Lucene queries against the point-of-interest index of the current region, for both full
 * search and autosuggest. The query kinds cover names (exact, prefix, wordgram, acronym, fuzzy,
 * trigram and metaphone), categories, chains, brands, airports and landmarks. A typical method
 * first builds a text-match query, then narrows it by type, and last narrows it by location.
 * Narrowing by type uses the cached airport, landmark or chain filters, or an importance clause.
 * Narrowing by location uses either an administrative-area match or a set of geohash blocks, with
 * the admin area usually taking precedence over the geohash list. One shared instance holds the
 * schema name and query analyzer chosen from the region when the class loads. Region checks for
 * CN, KR and TW switch fields, acronym handling and bus-station exclusion throughout. Two static,
 * synchronized weak-keyed maps reuse location filters across calls and threads.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.entity.service.model.common.policy.FilterType;
import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.tag.TagQ;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.onboard.commons.utils.AutoSuggestUtils;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.PoiMultilangHelper;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.autosuggest.commands.search.AbstractSuggestionSearchCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;
import com.fenvovel.onboard.search.places.commands.utils.PlaceQueryCacheHelper;
import com.fenvovel.onboard.search.places.config.PlaceHardFilteringConfig;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryTokenUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.PlaceQueryHelper;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResult;
import com.fenvovel.query.knowledge.KnowledgeConfig;
import com.fenvovel.query.knowledge.address.state.StateRewriter;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.commons.geohash.CommonGeoHashUtils;
import com.fenvovel.search.commons.types.Program;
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
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spans.SpanPositionRangeQuery;
import org.apache.lucene.search.spans.SpanTermQuery;

public class SchemaPlaceQueryBuilder
{
    /**
     * Airport category id turned into a string so it can be used directly as a CATEGORY_ID term;
     * getPlaceBoostQuery uses it as one of its alternatives.
     */
    private static String AIRPORT_CATEGORY = String.valueOf(InsensitiveCategoryHelper.AIRPORT_CATEGORY);
    /**
     * Bus station category id as a string. Many CN, TW and KR name and brand queries below add it
     * as a MUST_NOT clause, which removes bus stops from their results.
     */
    private static final String BUS_STATION_CATEGORY = String.valueOf(CategoryTokenUnderstander
            .getBusStationCategoryId());

    /**
     * These four cached filters are copied from PlaceQueryCacheHelper in the constructor. The
     * matching get...FilteredQuery methods wrap a query in one of them, so matches are limited
     * without the filter adding to the score.
     */
    CachingWrapperFilter airportCachingFilter;
    CachingWrapperFilter importantAirportCachingFilter;
    CachingWrapperFilter globalLandmarkCachingFilter;
    CachingWrapperFilter nontrivialFilter;

    // filter cache for user location
    private final static Map<Set<String>, CachingWrapperFilter> geohashCWFMap =
            Collections.synchronizedMap(new WeakHashMap<Set<String>, CachingWrapperFilter>());
    /**
     * Holds one caching filter per administrative area, found through equals on the GeoAdminArea
     * key. Both this map and the geohash map above use weak keys, so an entry can be dropped once
     * nothing else holds its key. The synchronized wrapper serializes each single get or put. A
     * get followed by a put is not atomic, so two threads may both build a filter for the same
     * key, and the later put replaces the earlier one.
     */
    private final static Map<GeoAdminArea, CachingWrapperFilter> geoadminCWFMap =
            Collections.synchronizedMap(new WeakHashMap<GeoAdminArea, CachingWrapperFilter>());
    /**
     * Schema name derived from the region, for example region KR gives "poi.kr". Every
     * UnifiedLuceneQueryHelper call passes it so that text is analysed the way that schema's index
     * was.
     */
    private String schemaName;

    /**
     * Built eagerly when the class loads, so Region.getCurrentRegion() must already answer at that
     * moment. The schema name and analyzer set in the constructor are not reassigned anywhere in
     * this class.
     */
    private static final SchemaPlaceQueryBuilder instance = new SchemaPlaceQueryBuilder();

    /**
     * Shared analyzer used by all query parsers
     */
    private Analyzer queryAnalyzer = null;

    // Mapping word suggestion tag name with place index field name
    private static Map<Tag, String> mappingFromWordSuggestionTagsToIndexFieldNames =
            new HashMap<Tag, String>();
    /**
     * Only CITY and BRAND are mapped. getIndexFieldNameForTag returns null for any other tag, and
     * createQueryClause then drops the whole tag group that contains it.
     */
    static
    {
        mappingFromWordSuggestionTagsToIndexFieldNames.put(Tag.CITY, "CITY");
        mappingFromWordSuggestionTagsToIndexFieldNames.put(Tag.BRAND,
                "NAME_WORDGRAM_EXACT");
    }

    /**
     * Returns the one shared builder; all callers get the same schema, analyzer and filter caches.
     */
    public static SchemaPlaceQueryBuilder getInstance()
    {
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain a builder.
     */
    private SchemaPlaceQueryBuilder()
    {
        this.schemaName = "poi." + Region.getCurrentRegion().name().toLowerCase(Locale.ROOT);
        // Query analyzer for the same schema. It is handed to the LuceneQueryHelper and
        // TokenUtility calls below so that query tokens line up with the indexed tokens.
        this.queryAnalyzer = UnifiedAnalyzerHelper.getQueryAnalyzer(schemaName);

        airportCachingFilter =
                PlaceQueryCacheHelper.AIRPORT_CACHE_FILTER;
        globalLandmarkCachingFilter =
                PlaceQueryCacheHelper.NATIONAL_LANDMARK_CACHE_FILTER;
        importantAirportCachingFilter =
                PlaceQueryCacheHelper.IMPORTANT_AIRPORT_CACHE_FILTER;
        nontrivialFilter = PlaceQueryCacheHelper.CHAIN_FILTER;
    }

    public String getPoiSchema()
    {
        return this.schemaName;
    }

    /**
     * Brand tags must match exactly in BRANDTAG. The result is then narrowed by admin area or
     * geohash set through getLocationFilteredQuery.
     */
    public Query getBrandTagQuery(Collection<String> brandTag, List<String> geoHash, GeoAdminArea adminArea)
            throws IOException
    {
        return getLocationFilteredQuery(getExactMatchQuery(brandTag, "BRANDTAG"), geoHash, adminArea);
    }

    public Query getChainIdQuery(Collection<String> chainId, List<String> geoHash, GeoAdminArea adminArea)
            throws IOException
    {
        return getLocationFilteredQuery(getExactMatchQuery(chainId, "CHAIN_ID"), geoHash, adminArea);
    }

    /**
     * Chain-only suggest; it is the street variant called with a null street, so no street clause
     * is added.
     */
    public Query getChainSuggestQuery(Collection<String> chainId, List<String> geoHash, GeoAdminArea adminArea,
            ServiceRequest request) throws IOException, ParseException
    {
        return getChainStreetSuggestQuery(chainId, null, geoHash, adminArea, request);
    }

    /**
     * The chain id is a MUST clause and the street, when not blank, is a MUST prefix clause. In KR
     * the street is split by the analyzer, and because getExactPrefixQuery joins values with
     * SHOULD, any one token may prefix-match. Elsewhere the whole street string is a single prefix
     * value.
     */
    public Query getChainStreetSuggestQuery(Collection<String> chainId, String street, List<String> geoHash,
            GeoAdminArea adminArea, ServiceRequest request) throws IOException, ParseException
    {
        BooleanQuery query = new BooleanQuery();
        query.add(getExactMatchQuery(chainId, "CHAIN_ID"), BooleanClause.Occur.MUST);
        if (StringUtils.isNotBlank(street))
        {
            List<String> streetTokens = new ArrayList<String>();
            if (Region.is(Region.KR))
            {
                streetTokens.addAll(TokenUtility.getTokens("STREET", street, queryAnalyzer));
            }
            else
            {
                streetTokens.add(street);
            }
            query.add(getExactPrefixQuery(streetTokens, "STREET"), BooleanClause.Occur.MUST);
        }
        // The country allow or deny list is applied only in Cloud search mode; see
        // addCountryFilterQuery.
        addCountryFilterQuery(query, request);
        // Location precedence: an admin area is added as a MUST clause. Only when there is no
        // admin area does a non-empty geohash list wrap the query in a cached geohash filter. With
        // neither, the query has no location limit.
        if (adminArea != null)
        {
            query.add(getAdminAllFieldSuggestQuery(adminArea, new String[0], true), BooleanClause.Occur.MUST);
        }
        else if (geoHash != null && !geoHash.isEmpty())
        {
            return getLocationFilteredQuery(query, geoHash);
        }
        return query;
    }

    /**
     * Single-text convenience form: the text becomes a one-element list, and the query is then
     * filtered by admin area or geohash.
     */
    public Query getPlaceWordGramQuery(String text, Collection<String> languages,
            List<String> geoHash, GeoAdminArea adminArea) throws IOException
    {
        return getPlaceWordGramQuery(Arrays.asList(text), languages, geoHash, adminArea);
    }

    /**
     * The three alternatives are combined with SHOULD, so national importance, state importance or
     * the airport category is each enough on its own. That makes the result usable as a boost
     * clause.
     */
    public Query getPlaceBoostQuery() throws IOException {
        return QueryUtil.combineQueryTogether(
                BooleanClause.Occur.SHOULD,
                LuceneQueryHelper.createImportanceQuery(
                        Arrays.asList(PoiImportance.NATIONAL, PoiImportance.STATE), "IMPORTANCE"
                ), getExactMatchQuery(AIRPORT_CATEGORY, "CATEGORY_ID")
        );
    }

    public Query getPlaceWordGramQuery(final Collection<String> text,
            final Collection<String> languages)
            throws IOException
    {
        return getPlaceWordGramQuery(text, languages, false);
    }

    /**
     * isIgnoreBus only matters in CN, where it keeps bus stations in the results; the non-CN
     * branch never excludes them.
     */
    public Query getPlaceWordGramQuery(final Collection<String> text,
            final Collection<String> languages,
            boolean isIgnoreBus)
            throws IOException
    {
        if(Region.is(Region.CN))
        {
            // Passing true disables coord, so a document's score does not depend on how many
            // optional clauses it matched.
            BooleanQuery wordgramQuery = new BooleanQuery(true);

            // The name match below is constant-score, so every text hit scores the same. This
            // ParentPOI clause, boosted 4, is therefore what orders parent POIs above the rest.
            Query importanceQuery = new ConstantScoreQuery(LuceneQueryHelper
                    .createImportanceQuery(Arrays.asList(PoiImportance.ParentPOI), "IMPORTANCE"));
            importanceQuery.setBoost(4.0F);

            wordgramQuery.add(importanceQuery, BooleanClause.Occur.SHOULD);


            // Every text value must match within the multilanguage NAME_WORDGRAM fields chosen for
            // the request languages.
            Collection<String> fields = PoiMultilangHelper.getMultilangFields("NAME_WORDGRAM", languages);

            wordgramQuery.add(
                    new ConstantScoreQuery(
                            UnifiedLuceneQueryHelper.getQueryMustMatch(text, fields, this.schemaName)),
                            BooleanClause.Occur.MUST);

            if (!isIgnoreBus) {
                wordgramQuery.add(LuceneQueryHelper.createTermQuery(BUS_STATION_CATEGORY, "CATEGORY_ID"),
                        BooleanClause.Occur.MUST_NOT);
            }

            return wordgramQuery;
        }
        else
        {
            // Outside CN there is one query per field and text value, all joined by SHOULD. A
            // match in any language field for any value is enough.
            List<Query> wordgramQueries = new ArrayList<Query>();

            Collection<String> fields =
                PoiMultilangHelper.getMultilangFields(
                "NAME_WORDGRAM",
                languages);

            for (String field : fields) {
                for (String eachValue : text) {
                    // Tokens are extracted with the schema of the builder returned by POISearcher,
                    // and are used only to count and read the single-token case.
                    List<String> terms = UnifiedAnalyzerHelper.extractQueryTokens(
                            POISearcher.getSchemaPlaceQueryBuilder().getPoiSchema(),
                            field,
                            eachValue);

                    // When a value analyses to exactly one token and the config flag is on, the
                    // token must sit at position 0 or 1 of the field. The span end of 2 is
                    // exclusive, and a term span is one position long. For example, with space
                    // tokenization "cafe" matches "Cafe Roma" and "Roma Cafe" but not "Old Roma
                    // Cafe".
                    if (terms != null && terms.size() == 1 && PlaceQueryHelper.hasSingleTokenRecallPosConstrain()) {
                        wordgramQueries.add(new SpanPositionRangeQuery(new SpanTermQuery(new Term(field, terms.get(0))),
                                0, 2));
                    } else {
                        Query query = UnifiedLuceneQueryHelper.getQueryMustMatch(eachValue, field, this.schemaName);

                        if (query != null) {
                            wordgramQueries.add(query);
                        }
                    }
                }
            }

            // With no usable clause an empty BooleanQuery is returned, which matches no document.
            if (wordgramQueries.size() > 0)
            {
                return QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, wordgramQueries);
            }
            else
            {
                return new BooleanQuery();
            }
        }
    }

    /**
     * Must-match on the exact wordgram field only, with no language expansion and no location
     * filter.
     */
    public Query getPlaceWordGramExactQuery(Collection<String> text)
            throws IOException
    {
        Collection<String> fields = Arrays.asList("NAME_WORDGRAM_EXACT");
        return UnifiedLuceneQueryHelper.getQueryMustMatch(text, fields, this.schemaName);
    }

    /**
     * Punctuation or other parts removed by AcronymHelper.strip are taken off each text first, and
     * what remains must match ACRONYM exactly.
     */
    public Query getPlaceAcronymQuery(Collection<String> text)
            throws IOException
    {
        return getExactMatchQuery(AcronymHelper.strip(text), "ACRONYM");
    }

    public Query getPlaceAcronymWordGramQuery(Collection<String> text)
            throws IOException
    {
        return getExactMatchQuery(AcronymHelper.strip(text), "ACRONYM_WORDGRAM");
    }

    /**
     * The stripped text must prefix-match ACRONYM or ACRONYM_WORDGRAM. Parent POIs get a SHOULD
     * boost of 5, and in CN bus stations are excluded.
     */
    public Query getPlaceAcronymPrefixQuery(Collection<String> text) throws IOException
    {
        BooleanQuery acronymPrefix = new BooleanQuery();

        // boost parent POIs
        Query queryPoiImp = LuceneQueryHelper.createImportanceQuery(
                Arrays.asList(PoiImportance.ParentPOI), "IMPORTANCE");
        queryPoiImp.setBoost(5.0F);

        acronymPrefix.add(queryPoiImp, Occur.SHOULD);

        Query exactPrefixQuery = getExactPrefixQuery(AcronymHelper.strip(text),
                Arrays.asList("ACRONYM", "ACRONYM_WORDGRAM"),
                queryAnalyzer);

        acronymPrefix.add(exactPrefixQuery, Occur.MUST);

        if (Region.is(Region.CN))
        {
            acronymPrefix.add(LuceneQueryHelper.createTermQuery(BUS_STATION_CATEGORY, "CATEGORY_ID"),
                    Occur.MUST_NOT);
        }

        return acronymPrefix;
    }

    /**
     * The keyword prefix query has the same shape as the acronym prefix query, but it matches
     * NAME_EXACT on the raw text and never excludes bus stations.
     */
    public Query getPlaceKeywordPrefixQuery(Collection<String> text) throws IOException
    {
        BooleanQuery keywordPrefix = new BooleanQuery();

        // boost parent POIs
        Query queryPoiImp = LuceneQueryHelper.createImportanceQuery(
                Arrays.asList(PoiImportance.ParentPOI), "IMPORTANCE");
        queryPoiImp.setBoost(5.0F);

        keywordPrefix.add(queryPoiImp, Occur.SHOULD);

        Query exactPrefixQuery = getExactPrefixQuery(
                text,
                Arrays.asList("NAME_EXACT"),
                queryAnalyzer);

        keywordPrefix.add(exactPrefixQuery, Occur.MUST);

        return keywordPrefix;
    }

    /**
     * Builds the wordgram query with bus stations excluded in CN (isIgnoreBus false), then narrows
     * it by location.
     */
    public Query getPlaceWordGramQuery(final Collection<String> text,
                                       final Collection<String> languages,
                                       final List<String> geoHash,
                                       final GeoAdminArea adminArea) throws IOException
    {
        Query placeWordGramQuery = getPlaceWordGramQuery(text, languages);
        return getLocationFilteredQuery(placeWordGramQuery, geoHash, adminArea);
    }

    /**
     * The exact-or-wordgram name match is limited to airports by the cached airport filter. It is
     * then limited to the admin area when one is given and not empty.
     */
    public Query getAirportWordgramQuery(Collection<String> text, Collection<String> languages,
                                         GeoAdminArea area) throws IOException
    {
        Query query = getAirportFilteredQuery(
                addExactWordgramQuery(text, languages));

        return getLocationFilteredQuery(query, area);
    }

    /**
     * This variant passes an extra query to the three-argument getLocationFilteredQuery. That
     * query becomes a required clause unless a non-empty admin area replaces it.
     */
    public Query getAirportWordgramQuery(final Collection<String> text,
                                         final Collection<String> languages,
                                         final GeoAdminArea area,
                                         final Query query)
            throws IOException
    {
        Query airportFilteredQuery = getAirportFilteredQuery(
                addExactWordgramQuery(text, languages));

        return getLocationFilteredQuery(airportFilteredQuery, area, query);
    }

    public Query getAirportCodeQuery(Collection<String> text) throws IOException
    {
        return getExactMatchQuery(text, "AIRPORT_CODE");
    }

    /**
     * Must-match across the multilanguage NAME_WORDGRAM fields. getLandmarkFilteredQuery then
     * requires national or state importance, and last the admin-area filter applies.
     */
    public Query getLandmarkWordgramQuery(Collection<String> text, Collection<String> languages,
                                          GeoAdminArea area) throws IOException
    {
        Collection<String> fields =
                PoiMultilangHelper.getMultilangFields("NAME_WORDGRAM", languages);

        Query expectedQuery = getLandmarkFilteredQuery(
                UnifiedLuceneQueryHelper.getQueryMustMatch(
                        text, new ArrayList<String>(fields),
                        this.schemaName)
        );

        return getLocationFilteredQuery(expectedQuery, area);
    }

    public Query getLandmarkWordgramQuery(final Collection<String> text,
                                          final Collection<String> languages,
                                          final GeoAdminArea area,
                                          final Query query)
            throws IOException
    {
        Collection<String> fields =
                PoiMultilangHelper.getMultilangFields("NAME_WORDGRAM", languages);

        return getLocationFilteredQuery(getLandmarkFilteredQuery(UnifiedLuceneQueryHelper.getQueryMustMatch(
                text, new ArrayList<String>(fields),
                this.schemaName)), area, query);
    }

    /**
     * The exact wordgram field is always added outside CN. In CN it is added only when the
     * languages include CHI; for example, CN with only ["ENG"] searches the multilanguage wordgram
     * fields alone.
     */
    public Query addExactWordgramQuery(final Collection<String> text, final Collection<String> languages)
            throws IOException
    {
        ArrayList<String> fields =
                new ArrayList(PoiMultilangHelper.getMultilangFields("NAME_WORDGRAM", languages));

        if(!(Region.is(Region.CN)) || languages.contains("CHI"))
        {
            fields.add("NAME_WORDGRAM_EXACT");
        }

        return UnifiedLuceneQueryHelper.getQueryMustMatch(text, fields, this.schemaName);
    }

    /**
     * Phonetic match on the METAPHONE field, narrowed by admin area or geohash set.
     */
    public Query getMetaphoneMatchQuery(Collection<String> text, List<String> geoHash, GeoAdminArea adminArea) throws IOException
    {
        Collection<String> fields = Arrays.asList("METAPHONE");
        Query metaphoneQuery = UnifiedLuceneQueryHelper.getQueryMustMatch(text, fields, this.schemaName);

        return getLocationFilteredQuery(metaphoneQuery, geoHash, adminArea);
    }

    /**
     * The admin array holds seven slots: COUNTRY, STATE, COUNTY, CITY and BUILD_UP in that order,
     * then two street values. An empty string marks an unknown slot, and the assert only runs when
     * assertions are enabled.
     */
    public Query getAdminMatchQuery(String[] admin) throws IOException
    {
        assert admin != null && admin.length == 7;

        String fields[] = {
            "COUNTRY",
            "STATE",
            "COUNTY",
            "CITY",
            "BUILD_UP"
        };

        List<Query> queries = new ArrayList<Query>();

        for (int i = 0; i < fields.length; ++i)
        {
            // Empty slots add nothing. The country slot is also skipped unless
            // QueryIdentifierHelper says a country filter is needed.
            if (admin[i].isEmpty() || (i == 0 && !QueryIdentifierHelper.needsCountryFilter()))
            {
                continue;
            }

            // In KR a county holding a space after its first character is split. For example "A B"
            // yields two COUNTY queries, and since all parts are joined with MUST below, both
            // words must match.
            if (i == 2 && Region.is(Region.KR)
                    && admin[i].indexOf(' ') > 0)
            {
                String[] subs = StringUtils.split(admin[i], ' ');

                for (String sub : subs)
                {
                    queries.add(UnifiedLuceneQueryHelper.getQueryShouldMatch(sub, fields[i], this.schemaName));
                }
            }
            else if(fields[i].equals("STATE")) {
                BooleanQuery stateQryGrp = new BooleanQuery();

                // Every alias the rewriter returns for this country and state becomes a SHOULD
                // clause, so a document matching any one alias satisfies the state part.
                Collection<String> locationSet = StateRewriter.getStateAlias(admin[0], admin[i]); // admin[0] = country

                for(String state: locationSet)
                {
                    stateQryGrp.add(UnifiedLuceneQueryHelper.getQueryShouldMatch(state, fields[i], this.schemaName),
                            BooleanClause.Occur.SHOULD);
                }

                queries.add(stateQryGrp);
            }
            else
            {
                queries.add(UnifiedLuceneQueryHelper.getQueryShouldMatch(admin[i], fields[i], this.schemaName));
            }
        }

        // Slots 5 and 6 are collected as street values, skipping empty ones.
        List<String> streets = new ArrayList<String>(2);
        for (int i = fields.length; i < admin.length; ++i)
        {
            if (admin[i].isEmpty())
            {
                continue;
            }

            streets.add(admin[i]);
        }

        if (!streets.isEmpty())
        {
            // CN matches streets by prefix, while other regions require a full must-match on
            // STREET.
            if (Region.is(Region.CN))
            {
                queries.add(UnifiedLuceneQueryHelper.getQueryPrefixMatch(streets, Arrays.asList("STREET"), this.schemaName));
            }
            else
            {
                queries.add(UnifiedLuceneQueryHelper.getQueryMustMatch(streets, Arrays.asList("STREET"), this.schemaName));
            }
        }
        // Every collected admin part is required. If every slot was empty, the list passed here is
        // empty and the result is whatever combineQueryTogether gives for that.
        return QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, queries);
    }

    /**
     * compose massive geohash query with boost based on distance to the admin center,
     * nearer geo hash will receive a higher boost
     */
    public BooleanQuery getAdminCenterQuery(GeoCode center) throws IOException
    {
        BooleanQuery query = new BooleanQuery();
        // Boosts by distance to the center. The precision-6 center cell gets 5 and its neighbours
        // get 4. The radius blocks for 2.4, 5.0 and 10.0 get 3, 2 and 1 (dis.length - i). All
        // clauses are SHOULD, so a document in several of these block sets collects each matched
        // boost, and nearer documents tend to gather more.
        double[] dis = {2.4, 5.0, 10.0};

        // center block exactly match
        Query centerQuery = LuceneQueryHelper
                .createPoiGeohashQuery(Arrays.asList(
                        CommonGeoHashUtils.getGeoHash(center.getLatitude(),
                                center.getLongitude(), 6)));
        centerQuery.setBoost(dis.length + 2);
        query.add(centerQuery, BooleanClause.Occur.SHOULD);

        // adjacent blocks
        Query adjacentQuery = LuceneQueryHelper
                .createPoiGeohashQuery(CommonGeoHashUtils.getAdjacentGeoHash(center
                        .getLatitude(), center.getLongitude(), 6));
        adjacentQuery.setBoost(dis.length + 1);
        query.add(adjacentQuery, BooleanClause.Occur.SHOULD);

        for (int i = 0; i < dis.length; i++)
        {
            Query blocksQ = LuceneQueryHelper
                    .createPoiGeohashQuery(
                            GeohashHelper.getGeohashBlocksByRadius(
                                    center.getLatitude(),
                                    center.getLongitude(), dis[i]));
            blocksQ.setBoost(dis.length - i);
            query.add(blocksQ, BooleanClause.Occur.SHOULD);
        }
        return query;
    }

    /**
     * exact match in whole schema
     */
    public Query getExactMatchQuery(final Collection<String> text,
                                    final String field)
            throws IOException
    {
        return UnifiedLuceneQueryHelper.getQueryMustMatch(
                text, Arrays.asList(field), this.schemaName);
    }

    /**
     * Single-value form: the text must match the given field as analysed for this schema.
     */
    public Query getExactMatchQuery(final String text, final String field)
            throws IOException
    {
        return UnifiedLuceneQueryHelper.getQueryMustMatch(text, field, this.schemaName);
    }

    /**
     * Builds the name exact-match query: NAME_EXACT, optionally joined by NAME_EXACT_CUST, unless
     * an acronym language is requested.
     */
    public Query getExactMatchQuery(Collection<String> text,
                                    Collection<String> languages) throws IOException
    {
    	Query query = getExactMatchQuery(text, "NAME_EXACT");

        // When customer exact names are enabled, NAME_EXACT and NAME_EXACT_CUST are both SHOULD,
        // so a match in either field is enough.
        if (KnowledgeConfig.enableCustNameExact())
        {
            BooleanQuery newQuery = new BooleanQuery();
            newQuery.add(query, Occur.SHOULD);
            newQuery.add(getExactMatchQuery(text, "NAME_EXACT_CUST"), Occur.SHOULD);
            query = newQuery;
        }

        // acronym languages match on the acronym field instead
        if ((Region.is(Region.CN)  && languages.contains("SZM"))
                || ( Region.is(Region.KR)
                    && (languages.contains("CONSONANT") || languages.contains("SZM"))))
        {
            // This replaces the name query entirely, including the NAME_EXACT_CUST alternative.
            // With exactly one text the upper-cased text is also accepted as an airport code, for
            // example "abc" becomes AIRPORT_CODE:ABC. With two or more texts no airport code
            // clause is added.
            query = getExactMatchQuery(text, "ACRONYM");
            if (text.size() == 1)
            {
                query = QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD,
                        query, new TermQuery(new Term("AIRPORT_CODE",
                                text.iterator().next().toUpperCase(Locale.ROOT))));
            }
        }

    	return query;
    }


    /**
     * exact match in whole schema, with filter on region
     */
    public Query getExactMatchQuery(final Collection<String> text,
                                    final List<String> geoHash,
                                    final GeoAdminArea adminAreas,
                                    final Collection<String> languages)
            throws IOException
    {
        // Exact name match, then narrowed by admin area or geohash set.
        Query exactMatchQuery = getExactMatchQuery(text, languages);
        return getLocationFilteredQuery(exactMatchQuery, geoHash, adminAreas);
    }

    /**
     * The exact name match must also have national or state importance, and is then limited to the
     * admin area if one is given.
     */
    public Query getLandmarkExactMatchQuery(final Collection<String> text,
                                                final GeoAdminArea adminAreas,
                                                final Collection<String> languages)
            throws IOException
    {
        Query exactMatchQuery = getLandmarkFilteredQuery(
                getExactMatchQuery(text, languages)
        );

        return getLocationFilteredQuery(exactMatchQuery, adminAreas);
    }

    /**
     * Same as above, but also takes the caller's location query; that query is dropped when a
     * non-empty admin area is given.
     */
    public Query getLandmarkExactMatchQuery(final Collection<String> text,
                                            final GeoAdminArea adminAreas,
                                            final Collection<String> languages,
                                            final Query query) throws IOException
    {
        Query exactMatchQuery = getLandmarkFilteredQuery(
                getExactMatchQuery(text, languages)
        );
        return getLocationFilteredQuery(exactMatchQuery, adminAreas, query);
    }

    /**
     * The exact wordgram match must also fall into a popular category, be a parent POI or have one
     * of the extra prominent category ids.
     */
    public Query getExtendRadiusWordGramQuery(final Collection<String> text)
            throws IOException {
        Query wordgramQuery = getPlaceWordGramExactQuery(text);
        return getExtendRadiusFilteredQuery(wordgramQuery);
    }

    /**
     * Exact name match limited to airports by the cached airport filter.
     */
    public Query getExactAirportQuery(Collection<String> text, Collection<String> languages) throws IOException
    {
        Query exactMatchQuery = getExactMatchQuery(text, languages);
        return getAirportFilteredQuery(exactMatchQuery);
    }

    public Query getExactImportantAirportQuery(Collection<String> text,
                                               GeoAdminArea adminArea,
                                               Collection<String> languages) throws IOException
    {
        // Exact name match that also accepts upper-cased airport codes, limited to important
        // airports and then to the admin area.
        Query exactMatchQuery = getExactMatchQuery(text, languages);

        List<Query> airportCodeQryGrp = new ArrayList<Query>(text.size());
        for (String eachTxt : text) {
            airportCodeQryGrp.add(new TermQuery(new Term("AIRPORT_CODE",
                    eachTxt.toUpperCase(Locale.ROOT))));

            // Each pass re-wraps the query with the code group built so far. For texts a and b the
            // result is ((exact OR A) OR (A OR B)), so every text's code is accepted.
            exactMatchQuery =
                    QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD,
                            exactMatchQuery,
                            QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, airportCodeQryGrp));
        }

        return getLocationFilteredQuery(getImportantAirportFilteredQuery(exactMatchQuery),
                adminArea);
    }

    /**
     * Fuzzy NAME_EXACT match limited to important airports.
     */
    public Query getImportantAirportFuzzyQuery(Collection<String> text) throws IOException
    {
        return getImportantAirportFilteredQuery(getFuzzyMatchQuery(text, "NAME_EXACT",
                this.schemaName));
    }

    /**
     * fuzzy match on every token, with a maximum edit distance of 1 and
     * a one-character prefix that has to match exactly
     */
    public static Query getFuzzyMatchQuery(Collection<String> text, String field, String schema) throws IOException
    {
        // Each text produces one query in which all of its tokens are fuzzy-required, and the
        // per-text queries are joined by SHOULD, so any one text can match.
        List<Query> list = new ArrayList<Query>();

        for(String eachTxt : text)
        {
            Query query = getFuzzyMatchQuery(eachTxt, field, schema);
            if(query != null)
            {
                list.add(query);
            }
        }

        return QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, list);
    }

    public static Query getFuzzyMatchQuery(final String text, final String field, final String schema) throws IOException
    {
        List<String> terms = UnifiedAnalyzerHelper.extractQueryTokens(
                schema,
                field,
                text);
        List<Query> list = new ArrayList<Query>();

        if(terms != null && !terms.isEmpty())
        {
            for (String term : terms) {
                // Terms are joined with MUST below, so a text such as "stabucks cofee" needs both
                // tokens to be found within the edit limit. A text with no tokens gives an empty
                // list.
                list.add(new FuzzyQuery(new Term(field, term), 1, 1));
            }
        }

        return QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, list);
    }

    /**
     * partial match on tokens: at least half of the longer tokens must match,
     * single alphanumeric characters are optional when longer tokens exist
     */
    public static Query getWordgramPartialQuery(final String text, final String field, final String schema) throws IOException
    {
        // Single alphanumeric characters go to the short group, and everything else goes to the
        // long group.
        List<String> terms = UnifiedAnalyzerHelper.extractQueryTokens(
                schema,
                field,
                text);
        List<Query> longWordQryGrp = new ArrayList<Query>();
        List<Query> shortWordQryGrp = new ArrayList<Query>();

        if(terms != null && !terms.isEmpty())
        {
            for (String term : terms) {
                TermQuery query = new TermQuery(new Term(field, term));

                if (term.length() == 1 && StringUtils.isAlphanumeric(term)) {
                    shortWordQryGrp.add(query);
                } else {
                    longWordQryGrp.add(query);
                }
            }
        }

        BooleanQuery partialQuery = new BooleanQuery();
        if(CollectionUtils.isNotEmpty(longWordQryGrp))
        {
            Query longWordQuery = QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, longWordQryGrp);
            // Only a BooleanQuery can carry a minimum-should-match. Any other form returned by
            // combineQueryTogether is required as it stands.
            if (longWordQuery instanceof BooleanQuery)
            {
                BooleanQuery longWordBooleanQuery = (BooleanQuery) longWordQuery;
                BooleanClause[] longWordClauseArray = longWordBooleanQuery.getClauses();

                if(longWordClauseArray != null && longWordClauseArray.length > 0) {
                    // (n + 1) / 2 rounds up, so 1 long token needs 1 match, 3 tokens need 2, and 4
                    // tokens need 2.
                    longWordBooleanQuery.setMinimumNumberShouldMatch((longWordClauseArray.length + 1) / 2);
                }

                partialQuery.add(longWordBooleanQuery, BooleanClause.Occur.MUST);
            } else {
                partialQuery.add(longWordQuery, BooleanClause.Occur.MUST);
            }
        }

        if (CollectionUtils.isNotEmpty(shortWordQryGrp)) {
            // With no long tokens, every short token becomes required. For example, "a b" requires
            // both a and b, while "a park" requires park and keeps a as an optional boost.
            if (!(partialQuery.getClauses().length > 0)) {
                return QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, shortWordQryGrp);
            }

            partialQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, shortWordQryGrp), BooleanClause.Occur.SHOULD);
        }

        return partialQuery;
    }

    /**
     * Returns true only for a single ASCII letter in either case. Digits, longer tokens and
     * non-Latin letters all give false, and fieldName is not read.
     */
    protected static boolean isCommonToken(String token, String fieldName)
    {
        if(token.length() == 1)
        {
            char c = token.charAt(0);
            c = Character.toLowerCase(c);
            if(c >= 'a' && c <= 'z')
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the cross product of texts and fields, all joined by SHOULD, so a partial match of
     * any text in any field is enough.
     */
    public static Query getWordgramPartialQuery(final Collection<String> text, final Collection<String> fields, final String schema)
            throws IOException
    {
        List<Query> list = new ArrayList<Query>();

        for(String eachTxt : text)
        {
            for (String field : fields) {
                Query query = getWordgramPartialQuery(eachTxt, field, schema);

                if(query != null)
                {
                    list.add(query);
                }
            }
        }

        return QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, list);
    }

    /**
     * Expands the base NAME_WORDGRAM name into the fields for the requested languages before
     * building the partial query.
     */
    public Query getWordgramPartialQuery(
            final Collection<String> text,
            final Collection<String> languages)
            throws IOException
    {
        Collection<String> fields =
                PoiMultilangHelper.getMultilangFields(
                        "NAME_WORDGRAM",
                        languages);

        return getWordgramPartialQuery(text, fields, this.schemaName);
    }

    /**
     * Trigram match on NAME_TRIGRAM, narrowed by admin area or geohash set.
     */
    public Query getTrigramQuery(String text, Collection<String> geoHash, GeoAdminArea adminArea) throws IOException
    {
        Query trigramQuery = LuceneQueryHelper.createTrigramQuery(text, "NAME_TRIGRAM",
                this.queryAnalyzer);
        return getLocationFilteredQuery(trigramQuery, geoHash, adminArea);
    }

    public Query getCategoryIdSearchQuery(Collection<Integer> categoryIds,
                                          Collection<String> geoHash,
                                          GeoAdminArea adminArea)
            throws IOException
    {
        return getLocationFilteredQuery(getCategoryIdSearchQuery(categoryIds), geoHash, adminArea);
    }

    /**
     * Integer ids become strings because CATEGORY_ID is matched as text. For example, [12, 40]
     * must-matches "12" or "40", as far as getQueryMustMatch joins values that way.
     */
    public Query getCategoryIdSearchQuery(Collection<Integer> categoryIds) throws IOException
    {
        Collection<String> categoryIdsStr = new ArrayList<String>();
        for(Integer categoryId: categoryIds)
        {
            categoryIdsStr.add(String.valueOf(categoryId));
        }
        return getExactMatchQuery(categoryIdsStr, "CATEGORY_ID");
    }

    /**
     * Category match with a SHOULD boost of 2 for parent POIs. Location precedence is the same as
     * in getChainStreetSuggestQuery: an admin area is required when present, otherwise a non-empty
     * geohash list becomes a cached filter.
     */
    public Query getCategoryIdSuggestQuery(Collection<Integer> categoryIds, Collection<String> geoHash,
                                           GeoAdminArea adminArea) throws IOException, ParseException {
        Collection<String> categoryIdsStr = new ArrayList<String>();
        for (Integer categoryId : categoryIds) {
            categoryIdsStr.add(String.valueOf(categoryId));
        }
        BooleanQuery fallbackQuery = new BooleanQuery();
        fallbackQuery.add(getExactMatchQuery(categoryIdsStr, "CATEGORY_ID"), BooleanClause.Occur.MUST);

        // boost parent POIs
        Query queryPoiImp = LuceneQueryHelper.createImportanceQuery(
                Arrays.asList(PoiImportance.ParentPOI), "IMPORTANCE");
        queryPoiImp.setBoost(2.0F);
        fallbackQuery.add(queryPoiImp, BooleanClause.Occur.SHOULD);

        if(adminArea != null)
        {
            fallbackQuery.add(getAdminAllFieldSuggestQuery(adminArea, new String[0], true), BooleanClause.Occur.MUST);
        } else if (geoHash != null && !geoHash.isEmpty())
        {
            return getLocationFilteredQuery(fallbackQuery, geoHash);
        }

        return fallbackQuery;
    }

    /**
     * The category id and the street prefix are both required. KR splits the street into analyzer
     * tokens, and any one token may prefix-match.
     */
    public Query getCategoryIdStreetSuggestQuery(Collection<Integer> categoryIds, String street,
            Collection<String> geoHash, GeoAdminArea adminArea) throws IOException, ParseException
    {
        Collection<String> categoryIdsStr = new ArrayList<String>();
        for(Integer categoryId: categoryIds)
        {
            categoryIdsStr.add(String.valueOf(categoryId));
        }
        BooleanQuery categoryIdMarketQuery = new BooleanQuery();
        categoryIdMarketQuery.add(getExactMatchQuery(categoryIdsStr, "CATEGORY_ID"),
                BooleanClause.Occur.MUST);

        List<String> streetTokens = new ArrayList<String>();
        if (Region.is(Region.KR))
        {
            streetTokens.addAll(TokenUtility.getTokens("STREET", street, queryAnalyzer));
        }
        else
        {
            streetTokens.add(street);
        }
        categoryIdMarketQuery.add(getExactPrefixQuery(streetTokens, "STREET"),
                BooleanClause.Occur.MUST);

        // boost parent POIs
        Query queryPoiImp = LuceneQueryHelper.createImportanceQuery(
                Arrays.asList(PoiImportance.ParentPOI), "IMPORTANCE");
        queryPoiImp.setBoost(2.0F);
        categoryIdMarketQuery.add(queryPoiImp, BooleanClause.Occur.SHOULD);

        if(adminArea != null)
        {
            categoryIdMarketQuery.add(getAdminAllFieldSuggestQuery(adminArea, new String[0], true),
                    BooleanClause.Occur.MUST);
        }
        else if (geoHash != null && !geoHash.isEmpty())
        {
            return getLocationFilteredQuery(categoryIdMarketQuery, geoHash);
        }

        return categoryIdMarketQuery;
    }

    /**
     * Copies the ids into a new list before the exact CHAIN_ID match.
     */
    public Query getChainIdSearchQuery(Collection<String> chainIds) throws IOException
    {
        Collection<String> chainList = new ArrayList<String>();
        for(String chainId: chainIds)
        {
            chainList.add(chainId);
        }
        return getExactMatchQuery(chainList, "CHAIN_ID");
    }

    public Query getChainIdSearchQuery(Collection<String> chainIds, Collection<String> geoHash, GeoAdminArea adminArea)
            throws IOException
    {
        return getLocationFilteredQuery(getChainIdSearchQuery(chainIds), geoHash, adminArea);
    }

    /**
     * The category query, already narrowed by location, is further limited by the cached filter
     * taken from PlaceQueryCacheHelper.CHAIN_FILTER.
     */
    public Query getNontrivialCategoryIdSearchQuery(Collection<Integer> categoryIds, Collection<String> geoHash,
            GeoAdminArea adminArea) throws IOException
    {
        return new FilteredQuery(getCategoryIdSearchQuery(categoryIds, geoHash, adminArea), nontrivialFilter);
    }

    /**
     * Admin-only filter without caching. A null or empty area returns the query unchanged.
     * QueryWrapperFilter only limits matches and does not add the admin score.
     */
    public Query getLocationFilteredQuery(Query query, GeoAdminArea adminArea) throws IOException
    {
        if(adminArea == null || adminArea.isEmpty())
        {
            return query;
        }

        Query adminMatchQuery = getAdminMatchQuery(adminArea.getAreas());
        QueryWrapperFilter filter = new QueryWrapperFilter(adminMatchQuery);

        return new FilteredQuery(query, filter);
    }

    /**
     * Returns null for a null query. Otherwise the query is wrapped in exactly one location
     * filter: an admin filter when strict admin mode is on and the area is non-empty, else a
     * geohash filter.
     */
    public FilteredQuery getLocationFilteredQuery(Query query, Collection<String> geoHash, GeoAdminArea adminArea)
            throws IOException
    {
        if(query == null)
        {
            return null;
        }

        Filter filter = null;

        if(FeatureManager.isStrictAdmin() && adminArea != null && !adminArea.isEmpty())
        {
            filter = geoadminCWFMap.get(adminArea);

            //compose massive geohash query with boost based on distance to the admin center range
            if (adminArea.hasCenter()) {
                // The filter itself does not score, so proximity to the admin center is added by
                // making the original query a MUST clause inside the center-boost query.
                BooleanQuery boostQuery =
                        getAdminCenterQuery(adminArea.getCenter());
                boostQuery.add(query, BooleanClause.Occur.MUST);
                query = boostQuery;
            }

            // The first call for an area builds the admin match and caches it. Later calls with an
            // equal GeoAdminArea reuse the cached filter.
            if(filter == null)
            {
                Query adminMatchQuery = getAdminMatchQuery(adminArea.getAreas());

                QueryWrapperFilter queryFilter = new QueryWrapperFilter(adminMatchQuery);

                CachingWrapperFilter cachingFilter = new CachingWrapperFilter(queryFilter);
                geoadminCWFMap.put(adminArea, cachingFilter);

                filter = cachingFilter;
            }
        }
        else
        {
            // A set key ignores order and duplicates, so ["b","a","a"] and ["a","b"] share one
            // cached filter.
            Set<String> geoHashSet = new HashSet<String>(geoHash);

            filter = geohashCWFMap.get(geoHashSet);

            if(filter == null)
            {
                Query geoQuery = LuceneQueryHelper.createPoiGeohashQuery(geoHash);
                QueryWrapperFilter queryFilter = new QueryWrapperFilter(geoQuery);

                // Caching depends on configuration. When it is off, a fresh uncached filter is
                // built on every call and nothing is stored.
                if (PlaceHardFilteringConfig.enableGeoHashFilterCache()) {
                    CachingWrapperFilter cachingFilter = new CachingWrapperFilter(queryFilter);
                    geohashCWFMap.put(geoHashSet, cachingFilter);

                    filter = cachingFilter;
                } else {
                    filter = queryFilter;
                }
            }
        }

        return new FilteredQuery(query, filter);
    }

    /**
     * Returns null for a null query. Both parts are MUST clauses of a BooleanQuery, so unlike the
     * filter variants the location part also adds to the score.
     */
    public Query getLocationFilteredQuery(Query query, GeoAdminArea adminArea, Query filterQuery) throws IOException
    {
        if (query == null) {
            return null;
        }
        
        // A non-empty admin area replaces the caller's filterQuery with the admin match,
        // optionally boosted by center distance.
        if(adminArea != null && !adminArea.isEmpty())
        {
            filterQuery = getAdminMatchQuery(adminArea.getAreas());
            // compose massive geohash query with boost based on distance to the admin center range
            if(adminArea.hasCenter()) {
                BooleanQuery boostQuery =
                        getAdminCenterQuery(adminArea.getCenter());
                boostQuery.add(filterQuery, BooleanClause.Occur.MUST);
                filterQuery = boostQuery;
            }
        }

        BooleanQuery locationQuery = new BooleanQuery();
        locationQuery.add(query, Occur.MUST);

        // With no admin area and a null filterQuery, the result is just the query wrapped as a
        // single MUST clause.
        if (filterQuery != null) {
            locationQuery.add(filterQuery, BooleanClause.Occur.MUST);
        }

        return locationQuery;
    }


    /**
     * Returns a plain query rather than a filter. The admin match is used only in CN; every other
     * region, even with an admin area, gets the geohash query.
     */
    public Query getLocationQuery(Collection<String> geoHash, GeoAdminArea adminArea) throws IOException
    {
        Query resultQuery = null;

        if(Region.is(Region.CN) && adminArea != null && !adminArea.isEmpty() )
        {
            resultQuery = getAdminMatchQuery(adminArea.getAreas());
        }
        else
        {
            resultQuery = LuceneQueryHelper.createPoiGeohashQuery(geoHash);
        }

        return resultQuery;
    }

    /**
     * Geohash-only filter that always caches, regardless of PlaceHardFilteringConfig, keyed by the
     * same set as the three-argument form.
     */
    public FilteredQuery getLocationFilteredQuery(Query query, Collection<String> geoHash) throws IOException
    {
        Set<String> geoHashSet = new HashSet<String>(geoHash);

        Filter filter = geohashCWFMap.get(geoHashSet);

        if(filter == null)
        {
            Query geoQuery = LuceneQueryHelper.createPoiGeohashQuery(geoHash);
            QueryWrapperFilter queryFilter = new QueryWrapperFilter(geoQuery);

            CachingWrapperFilter cachingFilter = new CachingWrapperFilter(queryFilter);
            geohashCWFMap.put(geoHashSet, cachingFilter);

            filter = cachingFilter;
        }

        return new FilteredQuery(query, filter);
    }

    /**
     * Passes null through; otherwise the query is limited by the cached important-airport filter.
     */
    public FilteredQuery getImportantAirportFilteredQuery(Query query)
    {
        if(query == null)
        {
            return null;
        }

        return new FilteredQuery(query, importantAirportCachingFilter);
    }

    /**
     * Passes null through; otherwise the query is limited by the cached airport filter.
     */
    public FilteredQuery getAirportFilteredQuery(Query query)
    {
        if(query == null)
        {
            return null;
        }

        return new FilteredQuery(query, airportCachingFilter);
    }

    /**
     * Unlike the airport filters, importance is a MUST clause here, so national or state
     * importance is required and also scores.
     */
    public Query getLandmarkFilteredQuery(Query query)
    {
        if(query == null)
        {
            return null;
        }

        BooleanQuery filteredQuery = new BooleanQuery();

        filteredQuery.add(query, BooleanClause.Occur.MUST);

        Query importantQuery = LuceneQueryHelper.createImportanceQuery(
                Arrays.asList(PoiImportance.NATIONAL, PoiImportance.STATE), "IMPORTANCE");
        filteredQuery.add(importantQuery, BooleanClause.Occur.MUST);

        return filteredQuery;
    }

    /**
     * Passes null through; otherwise the query is limited by the cached national-landmark filter.
     */
    public FilteredQuery getGlobalLandmarkFilteredQuery(Query query)
    {
        if(query == null)
        {
            return null;
        }

        return new FilteredQuery(query, globalLandmarkCachingFilter);
    }

    /**
     * Passes null through; otherwise the query is required together with the extend-radius
     * category clause.
     */
    public Query getExtendRadiusFilteredQuery(Query query)
    {
        if (query == null)
        {
            return null;
        }

        BooleanQuery filteredQuery = new BooleanQuery();

        filteredQuery.add(query, BooleanClause.Occur.MUST);

        Query extendRadiusCategoryFilterQuery = createExtendRadiusCategoryFilterQuery();
        filteredQuery.add(extendRadiusCategoryFilterQuery, BooleanClause.Occur.MUST);

        return filteredQuery;
    }

    /**
     * Collects search languages only for countries in the supported set, in the order the
     * countries arrive. Duplicates across countries are kept, and an empty result means no country
     * was supported.
     */
    public static Collection<String> getLanguages(final Collection<String> countries, final Collection<String> supportedCountries)
    {
        List<String> lanuages = new ArrayList<String>();
        for (String country : countries) {
            // test if current region has this country
            if (supportedCountries.contains(country))
            {
                lanuages.addAll(PoiMultilangHelper.getSearchLanguageByCountry(country));
            }
        }

        return lanuages;
    }

    /**
     * All-field airport suggest limited to important airports.
     */
    public Query getImportantAirportAllFieldSuggestQuery(String term) throws Exception
    {
        return getImportantAirportFilteredQuery(getAirportAllFieldSuggestQuery(term));
    }

    private Query getAirportAllFieldSuggestQuery(String term) throws Exception
    {
        try {
            // Searches the term across NAME_WORDGRAM_EXACT, CITY and STATE. Any failure is
            // rethrown with a message naming the term.
            return LuceneQueryHelper.createAllFieldQuery(term, new String[]
                                {"NAME_WORDGRAM_EXACT", "CITY",
                                "STATE"}, queryAnalyzer, true);
        } catch (Exception e) {
            throw new Exception("Cannot parse search query: "+ term);
        }


    }

    /**
     * Builds the brand suggest query for the public overload. It returns either the term within
     * name and street plus the admin area, or an all-field match whose last token is treated
     * specially.
     */
    private Query getBrandAllFieldByPrefixSuggestQuery(String term, SearchMode searchMode,
            GeoAdminArea adminArea, Collection<String> languages, boolean isForASRTest) throws SearchFlowException {
        try
        {
            String nameExactField = "NAME_WORDGRAM_EXACT";
            // Acronym input (SZM in CN, CONSONANT in KR) is matched against ACRONYM in place of
            // the exact wordgram name.
            if ((Region.is(Region.CN) && languages.contains("SZM"))
                ||(Region.is(Region.KR) && languages.contains("CONSONANT")) )
            {
                nameExactField = "ACRONYM";
            }

            BooleanQuery query = new BooleanQuery();
            BooleanQuery nameExactQuery = new BooleanQuery();
            BooleanQuery nameExactAllFieldQuery = new BooleanQuery();

            // With an admin area the term only needs to match name or street, and the admin area
            // is a separate required clause. A blank term leaves the admin clause alone.
            if (adminArea != null)
            {
                if (StringUtils.isNotEmpty(term))
                {
                    query.add(LuceneQueryHelper
                            .createAllFieldQuery(
                                    term,
                                    new String[] { nameExactField,
                                            "STREET" },
                                    queryAnalyzer, true),
                            BooleanClause.Occur.MUST);
                }
                query.add(getAdminAllFieldSuggestQuery(adminArea, new String[0], true), BooleanClause.Occur.MUST);
                return query;
            } else {
                ArrayList<String> fields = new ArrayList<String>(
                        Arrays.asList(nameExactField,
                            "STREET", "CITY",
                            "STATE", "BUILD_UP"));

                ArrayList<String> priorities = new ArrayList<String>(Arrays.asList(
                            "POSTALCODE", "DOOR"));
                List<String> secrets = new ArrayList<String>(fields);

                // POSTALCODE and DOOR are searched only when the term has an alphanumeric token.
                if (StringFuncs.hasAlphanumericToken(term))
                {
                    secrets.addAll(priorities);
                }

                // The last token picks the fields used for its prefix match; see
                // getPrefixFieldNamesBasedOnLastToken.
                String[] highFields = getPrefixFieldNamesBasedOnLastToken(term);

                nameExactAllFieldQuery.add(LuceneQueryHelper.createAllFieldQueryLastTokenSpecial(
                        term,
                        searchMode,
                        secrets.toArray(new String[] {}),
                        highFields,
                        queryAnalyzer, isForASRTest), BooleanClause.Occur.SHOULD);

                // A blank term returns the empty outer query, which matches no document, and the
                // clause built just above is not used.
                if (!StringUtils.isNotEmpty(term))
                {
                    return query;
                }

                // For a term with a multi-part postal code there is an extra SHOULD alternative.
                // It requires the postal code in POSTALCODE and the rest of the term across the
                // same fields, so the split reading can also match.
                if (AutoSuggestUtils.hasMultiTermPostalCode(term))
                {
                    BooleanQuery postalCodeQuery = new BooleanQuery();
                    postalCodeQuery.add(AutoSuggestUtils.getPostalCodeQuery(term, "POSTALCODE"),
                            BooleanClause.Occur.MUST);

                    String queryWithoutPostal = AutoSuggestUtils.getQuerySansPostalCode(term);
                    String[] highFields2 = getPrefixFieldNamesBasedOnLastToken(queryWithoutPostal);

                    if (queryWithoutPostal != null && StringUtils.isNotEmpty(queryWithoutPostal))
                    {
                        postalCodeQuery.add(LuceneQueryHelper.createAllFieldQueryLastTokenSpecial(
                                        queryWithoutPostal, searchMode, secrets.toArray(new String[] {})
                                ,highFields2
                                ,queryAnalyzer,
                                isForASRTest)
                                ,BooleanClause.Occur.MUST);
                        nameExactAllFieldQuery.add(postalCodeQuery, BooleanClause.Occur.SHOULD);
                    }
                }

                nameExactQuery.add(nameExactAllFieldQuery, BooleanClause.Occur.MUST);

                return nameExactQuery;
            }
        }
        catch(Exception e)
        {
            // Any failure while building is wrapped so callers only handle SearchFlowException.
            throw new SearchFlowException(e, "Exception occured for searchTerm" + term);
        }
    }

    /**
     * Chooses the prefix fields from the last token. For example, "main st 12" ends in a number
     * and gives POSTALCODE and DOOR, while "12 main st" gives CITY, STATE and BUILD_UP.
     */
    private String[] getPrefixFieldNamesBasedOnLastToken(String term)
    {
        String[] args = StringUtils.split(term, " ");

        final String[] highFields = {
                "CITY", "POSTALCODE",
                "DOOR", "STATE",
                "BUILD_UP"};

        // The full list of five fields is returned only when splitting yields no token, such as
        // for a term of only spaces.
        if (args.length < 1)
        {
            return highFields;
        }

        String[] highFieldsFilteredPerLastToken = {};
        if (StringUtils.isNumeric(args[args.length - 1]))
        {
            highFieldsFilteredPerLastToken = new String[]{"POSTALCODE", "DOOR"};
        } else
        {
            highFieldsFilteredPerLastToken = new String[]{"CITY", "STATE", "BUILD_UP"};
        }

        return highFieldsFilteredPerLastToken;

    }

    /**
     * A null admin area returns an empty BooleanQuery. An empty searchFields array, as every
     * caller here passes except getWordPrefixWithAdminQuery, selects the default admin fields.
     */
    public Query getAdminAllFieldSuggestQuery(final GeoAdminArea adminArea, final String[] searchFields, final boolean isASRTest)
            throws IOException, ParseException {
        BooleanQuery query = new BooleanQuery();

        if(adminArea != null) {
            BooleanQuery adminShouldQuery = query;
            Query allFieldQuery;

            if (FeatureManager.isStrictLanguage()) {
                if (adminArea.isEmpty()) {
                    // In strict-language mode an area with no structured parts falls back to its
                    // one-line text, tokenized by the Chinese name analyzer.
                    List<String> tokens = TokenUtility.getTokens("CITY",
                            adminArea.getAdminOneline(),
                            ChineseEntityAnalyzer.getChineseNameAnalyzer(true, false));

                    for (String token: tokens) {
                        allFieldQuery =
                            LuceneQueryHelper.createAllFieldQuery(token,
                                searchFields.length != 0 ? searchFields : new String[]{
                                    "CITY",
                                    "STATE",
                                    "BUILD_UP"},
                                queryAnalyzer, isASRTest);

                        // Every token is a MUST clause, so each token must appear in one of the
                        // fields. For example, "X市 Y区" split into two tokens requires both.
                        adminShouldQuery.add(allFieldQuery, BooleanClause.Occur.MUST);
                    }
                } else {
                    // A structured area requires the seven-slot admin match; its center, when
                    // known, adds only a SHOULD proximity boost.
                    query.add(getAdminMatchQuery(adminArea.getAreas()), BooleanClause.Occur.MUST);

                    //compose massive geohash query with boost based on distance to the admin center range
                    if(adminArea.hasCenter()) {
                        query.add(getAdminCenterQuery(adminArea.getCenter()), BooleanClause.Occur.SHOULD);
                    }
                }
            } else {
                // Outside strict mode the whole one-line text is one all-field query over the
                // wider default set, which includes POSTALCODE and COUNTY.
                allFieldQuery =
                        LuceneQueryHelper.createAllFieldQuery(adminArea.getAdminOneline(),
                                searchFields.length != 0 ? searchFields : new String[]{"CITY",
                                    "POSTALCODE", "STATE", "BUILD_UP",
                                    "COUNTY"}, queryAnalyzer, isASRTest);

                query.add(allFieldQuery, BooleanClause.Occur.MUST);
            }
        }

        return query;
    }

    /**
     * Combines the private brand query with an optional exact category match, both required. In CN
     * bus stations are excluded.
     */
    public Query getBrandAllFieldByPrefixSuggestQuery(final String query,
            final SearchMode searchMode, final Collection<String> categoryIds,
            final Collection<String> geoHash, final GeoAdminArea adminArea, final Collection<String> languages,
            final boolean isASRTest)
            throws SearchFlowException, IOException
    {
        List<Query> queryList = new ArrayList<Query>();
        BooleanQuery booleanQuery = new BooleanQuery();
        queryList.add(getBrandAllFieldByPrefixSuggestQuery(query, searchMode, adminArea,
                languages, isASRTest));

        if(categoryIds != null && categoryIds.size() > 0)
        {
            queryList.add(getExactMatchQuery(categoryIds, "CATEGORY_ID"));
        }

        for(Query each : queryList)
        {
            booleanQuery.add(each, BooleanClause.Occur.MUST);
        }

        if (Region.is(Region.CN))
        {
            booleanQuery.add(LuceneQueryHelper.createTermQuery(BUS_STATION_CATEGORY, "CATEGORY_ID"), BooleanClause.Occur.MUST_NOT);
        }

        //applying geo filter only when no admin area is given
        if (adminArea == null && geoHash != null && !geoHash.isEmpty())
        {
            // The geohash filter is used only without an admin area, because the admin area was
            // already required inside the brand query.
            return getLocationFilteredQuery(booleanQuery, geoHash);
        }
        else
        {
            return booleanQuery;
        }
    }

    /**
     * A null admin area is passed, so the brand part always takes the all-field branch.
     */
    public Query getBrandAllFieldWithAdminByPrefixSuggestQuery(final String query,
                                                  final SearchMode searchMode,
                                                  final Collection<String> languages,
                                                  final boolean isASRTest)
            throws Exception
    {
        List<Query> queryList = new ArrayList<Query>();
        BooleanQuery booleanQuery = new BooleanQuery();

        // A null or empty query adds no required clause. The result then holds at most the CN
        // bus-station exclusion, and a BooleanQuery with only prohibited clauses, or none at all,
        // matches nothing.
        if(query != null && !StringUtils.isEmpty(query))
        {
            queryList.add(getBrandAllFieldByPrefixSuggestQuery(query, searchMode, null,
                    languages, isASRTest));
        }

        for(Query each : queryList)
        {
            booleanQuery.add(each, BooleanClause.Occur.MUST);
        }

        if (Region.is(Region.CN))
        {
            booleanQuery.add(LuceneQueryHelper.createTermQuery(BUS_STATION_CATEGORY, "CATEGORY_ID"), BooleanClause.Occur.MUST_NOT);
        }

        return booleanQuery;
    }

    public Query getAirportExactPrefixSuggestQuery(final String query,
                                                   final Collection<String> geoHash,
                                                   final GeoAdminArea adminArea,
                                                   final Collection<String> languages)
            throws IOException, ParseException
    {
        // The default is an exact-prefix match on the popular name; acronym input replaces it
        // below.
        Query exactPrefixSuggestQuery = null;
        Query exactPrefixQuery =
            LuceneQueryHelper.createExactPrefixQuery(query, "POPULAR_NAME_EXACT",
                    this.queryAnalyzer);

        if (((Region.is(Region.CN)  && languages.contains("SZM"))
                || ( Region.is(Region.KR) && languages.contains("CONSONANT")))) {
            // Acronym input of length 3 matches ACRONYM exactly or AIRPORT_CODE upper-cased; for
            // example "abc" also tries ABC. Shorter input is an exact ACRONYM match, and longer
            // input is an ACRONYM prefix match.
            if (query.length() <= 3) {
                if (query.length() == 3) {
                    BooleanQuery airportCodeQuery = new BooleanQuery();

                    TermQuery airportCodePrefixQuery = new TermQuery(
                            new Term("AIRPORT_CODE", query.toUpperCase(Locale.ROOT)));
                    airportCodeQuery.add(LuceneQueryHelper.createExactQuery(query, "ACRONYM"),
                            Occur.SHOULD);

                    airportCodeQuery.add(airportCodePrefixQuery, Occur.SHOULD);
                    exactPrefixQuery = airportCodeQuery;
                } else {
                    exactPrefixQuery = LuceneQueryHelper.createExactQuery(query, "ACRONYM");
                }
            } else {
                exactPrefixQuery =
                    LuceneQueryHelper.createExactPrefixQuery(query, "ACRONYM", this.queryAnalyzer);
            }
        }

        //adminArea is high priority than geohash
        if(adminArea != null)
        {
            // The admin area is a required clause here, so the geohash list is ignored whenever an
            // area is given.
            BooleanQuery exactQueryWithAdmin = new BooleanQuery();
            exactQueryWithAdmin.add(exactPrefixQuery, Occur.MUST);
            exactQueryWithAdmin.add(getAdminAllFieldSuggestQuery(adminArea, new String[0], true), Occur.MUST);
            exactPrefixSuggestQuery = exactQueryWithAdmin;
        } else if (geoHash != null && !geoHash.isEmpty())
        {
            exactPrefixSuggestQuery = getLocationFilteredQuery(exactPrefixQuery, geoHash);
        } else
        {
            exactPrefixSuggestQuery = exactPrefixQuery;
        }

        // The important-airport filter and the global-landmark filter both apply, so a result must
        // pass both.
        return getGlobalLandmarkFilteredQuery(
                getImportantAirportFilteredQuery(
                exactPrefixSuggestQuery));
    }

    /**
     * When a geohash list is given, the three-argument location filter is applied. It may pick the
     * admin filter in strict admin mode, and the result is then limited to national landmarks.
     */
    public Query getGlobalLandmarkExactPrefixSuggestQuery(final String query,
                                                          final Collection<String> geoHash,
                                                          final GeoAdminArea adminArea)
        throws IOException
    {
        Query exactPrefixSuggestQuery = getGlobalLandmarkSuggestQuery(query, geoHash, adminArea);

        if (geoHash != null && !geoHash.isEmpty())
        {
            exactPrefixSuggestQuery =
                    getLocationFilteredQuery(exactPrefixSuggestQuery, geoHash, adminArea);
        }

        return getGlobalLandmarkFilteredQuery(exactPrefixSuggestQuery);
    }

    /**
     * Only Cloud mode with a filter type and at least one item changes the query. ALLOW adds one
     * required group in which any listed country matches, for example COUNTRY:A or COUNTRY:B.
     * DISALLOW adds one MUST_NOT clause per country, so listed countries are removed.
     */
    public void addCountryFilterQuery(BooleanQuery query, ServiceRequest request) throws IOException {
        BooleanQuery countryFilterQuery = new BooleanQuery();
        if (request.getSearchMode() == SearchMode.Cloud && request.getCountryFilter() != null) {
            if (request.getCountryFilter().getFilterType() != null && request.getCountryFilter().getFilterItems() != null && request.getCountryFilter().getFilterItems().size() > 0) {
                if (request.getCountryFilter().getFilterType() == FilterType.ALLOW) {
                    for (String allowCountry : request.getCountryFilter().getFilterItems()) {
                        countryFilterQuery.add(new TermQuery(new Term("COUNTRY", allowCountry)), Occur.SHOULD);
                    }
                    query.add(countryFilterQuery, Occur.MUST);
                } else if (request.getCountryFilter().getFilterType() == FilterType.DISALLOW) {
                    for (String allowCountry : request.getCountryFilter().getFilterItems()) {
                        query.add(new TermQuery(new Term("COUNTRY", allowCountry)), Occur.MUST_NOT);
                    }
                }
            }
        }
    }

    /**
     * geoHash and adminArea are not read here. CN returns the NAME_EXACT prefix match alone.
     */
    public Query getGlobalLandmarkSuggestQuery(final String query,
                                                          final Collection<String> geoHash,
                                                          final GeoAdminArea adminArea)
        throws IOException
    {
        Query exactPrefixSuggestQuery =
                LuceneQueryHelper.createExactPrefixQuery(
                        query,
                        "NAME_EXACT",
                        this.queryAnalyzer);

        if(Region.is(Region.CN))
        {
            return exactPrefixSuggestQuery;
        }
        else
        {
            // An empty prefix matches every document that has any term in NAME_WORDGRAM_MULTILANG,
            // so outside CN only documents with multilanguage names qualify.
            PrefixQuery lankmarkQuery = new PrefixQuery(new Term("NAME_WORDGRAM_MULTILANG", ""));

            BooleanQuery allQuery = new BooleanQuery();
            allQuery.add(exactPrefixSuggestQuery, BooleanClause.Occur.MUST);
            allQuery.add(lankmarkQuery, Occur.MUST);

            return allQuery;
        }
    }

    /**
     * The popular-name prefix match or acronym match is required together with national or state
     * importance. The admin area takes precedence over the geohash list.
     */
    public Query getLandmarkExactPrefixSuggestQuery(final String query,
                                                   final Collection<String> geoHash,
                                                   final GeoAdminArea adminArea,
                                                   final Collection<String> languages)
            throws IOException, ParseException
    {
        BooleanQuery landmarkQuery = new BooleanQuery();
        Query exactPrefixQuery =
                LuceneQueryHelper.createExactPrefixQuery(query, "POPULAR_NAME_EXACT", this.queryAnalyzer);


        if ((Region.is(Region.CN)  && languages.contains("SZM"))
                || ( Region.is(Region.KR) && languages.contains("CONSONANT"))) {
            // Acronym input of up to three characters must match ACRONYM exactly; longer acronym
            // input is a prefix match.
            if (query.length() <= 3) {
                exactPrefixQuery = LuceneQueryHelper.createExactQuery(query, "ACRONYM");
            } else {
                exactPrefixQuery = LuceneQueryHelper.createExactPrefixQuery(query, "ACRONYM", this.queryAnalyzer);
            }
        }

        landmarkQuery.add(exactPrefixQuery, BooleanClause.Occur.MUST);

        Query includeImportancesQuery = LuceneQueryHelper.createImportanceQuery(
                Arrays.asList(PoiImportance.NATIONAL,PoiImportance.STATE), "IMPORTANCE");

        landmarkQuery.add(includeImportancesQuery, BooleanClause.Occur.MUST);

        //adminArea is high priority than geohash
        if(adminArea != null)
        {
            landmarkQuery.add(getAdminAllFieldSuggestQuery(adminArea, new String[0], true),
                    BooleanClause.Occur.MUST);
        } else if (geoHash != null && !geoHash.isEmpty())
        {
            // Only without an admin area does a non-empty geohash list wrap the landmark query in
            // a cached filter.
            return getLocationFilteredQuery(landmarkQuery, geoHash);
        }

        return landmarkQuery;
    }

    public Query getAdminLandmarkPrefixSuggestQuery(final String query,
                                                   final Collection<String> geoHash,
                                                   final GeoAdminArea adminArea,
                                                   final Collection<String> languages)
            throws IOException, ParseException
    {
        BooleanQuery landmarkQuery = new BooleanQuery();
        if(query.length() == 2 && !languages.contains("ENG")) {
            // Admin landmark: only match first two character for Chinese
            // e.g. "三合" => "三合里"，"三河" not => "三河里"
            landmarkQuery.add(new SpanPositionRangeQuery(
                    new SpanTermQuery(new Term("NAME_WORDGRAM_CHI", query)),
                    0, 1),
                    Occur.MUST);
        } else {
            // Otherwise each value gets an exact popular-name match boosted 2 together with a
            // prefix match.
            landmarkQuery.add(
                    getExactPrefixSuggestQuery(Arrays.asList(query), "POPULAR_NAME_EXACT",
                            this.queryAnalyzer),
                    Occur.MUST);
        }

        Query includeImportancesQuery = LuceneQueryHelper.createImportanceQuery(
                Arrays.asList(PoiImportance.NATIONAL,PoiImportance.STATE), "IMPORTANCE");

        landmarkQuery.add(includeImportancesQuery, Occur.MUST);

        if (adminArea != null) {
            landmarkQuery.add(getAdminAllFieldSuggestQuery(adminArea, new String[0], true), Occur.MUST);
        }

        return landmarkQuery;
    }

    /**
     * Same as the admin landmark suggest without the two-character special case. The popular-name
     * exact-or-prefix match always applies.
     */
    public Query getAdminLandmarkSpecialPrefixSuggestQuery(final String query,
                                                    final Collection<String> geoHash,
                                                    final GeoAdminArea adminArea,
                                                    final Collection<String> languages)
            throws IOException, ParseException
    {
        BooleanQuery landmarkQuery = new BooleanQuery();
        landmarkQuery.add(
                getExactPrefixSuggestQuery(Arrays.asList(query), "POPULAR_NAME_EXACT",
                        this.queryAnalyzer),
                Occur.MUST);

        Query includeImportancesQuery = LuceneQueryHelper.createImportanceQuery(
                Arrays.asList(
                        PoiImportance.NATIONAL,
                        PoiImportance.STATE
                ), "IMPORTANCE");

        landmarkQuery.add(includeImportancesQuery, Occur.MUST);

        if (adminArea != null) {
            landmarkQuery.add(getAdminAllFieldSuggestQuery(adminArea, new String[0], true),
                    Occur.MUST);
        }

        return landmarkQuery;
    }

    /**
     * Only CN requests without ENG or SZM build clauses here. A short-name field, when set, adds
     * an exact-or-prefix alternative next to the NAME_EXACT prefix match.
     */
    public Query getBrandSpecialExactPrefixSuggestQuery(final Collection<String> query,
                                                        final Collection<String> geoHash,
                                                        final GeoAdminArea adminArea,
                                                        final Collection<String> languages,
                                                        final String nameShortField)
            throws IOException, ParseException
    {
        BooleanQuery landmarkBrandQuery = new BooleanQuery();
        String nameExactField = "NAME_EXACT";

        if (Region.is(Region.CN) && (!languages.contains("ENG")) && (!languages.contains("SZM")))
        {
            BooleanQuery brandNameQuery = new BooleanQuery();

            if (StringUtils.isNotBlank(nameShortField))
            {
                brandNameQuery.add(getExactPrefixSuggestQuery(query, nameShortField, this.queryAnalyzer), Occur.SHOULD);
            }

            Query exactPrefixQuery = getExactPrefixQuery(query, nameExactField, this.queryAnalyzer);
            brandNameQuery.add(exactPrefixQuery, Occur.SHOULD);

            landmarkBrandQuery.add(brandNameQuery, Occur.MUST);

            Query importanceQuery = LuceneQueryHelper.createImportanceQuery(
                    Arrays.asList(PoiImportance.ParentPOI), "IMPORTANCE");
            // The SHOULD boost of 5 lets parent POIs outrank other matches once the required name
            // part has matched.
            importanceQuery.setBoost(5.0F);// Importance comes top priority than string match
            landmarkBrandQuery.add(importanceQuery, Occur.SHOULD);

            landmarkBrandQuery.add(LuceneQueryHelper
                    .createTermQuery(BUS_STATION_CATEGORY, "CATEGORY_ID"), BooleanClause.Occur.MUST_NOT);

            if (adminArea != null)
            {
                landmarkBrandQuery.add(getAdminAllFieldSuggestQuery(adminArea, new String[0], true), Occur.MUST);
            }
            else if (geoHash != null && !geoHash.isEmpty())
            {
                return getLocationFilteredQuery(landmarkBrandQuery, geoHash);
            }
        }
        else if (geoHash != null && !geoHash.isEmpty())
        {
            return getLocationFilteredQuery(landmarkBrandQuery, geoHash);
        }

        return landmarkBrandQuery;
    }

    /**
     * The name match varies by region and language; the short-name alternative, the location
     * handling and the final required name group are shared.
     */
    public Query getBrandExactPrefixSuggestQuery(final Collection<String> query,
                                                 final Collection<String> geoHash,
                                                 final GeoAdminArea adminArea,
                                                 final Collection<String> languages,
                                                 final String nameShortField)
            throws IOException, ParseException
    {
        BooleanQuery landmarkBrandQuery = new BooleanQuery();
        BooleanQuery brandNameQuery = new BooleanQuery();

        if (StringUtils.isNotBlank(nameShortField))
        {
            brandNameQuery.add(getExactPrefixSuggestQuery(query, nameShortField, this.queryAnalyzer), Occur.SHOULD);
        }

        Query exactPrefixQuery = getExactPrefixQuery(query, "NAME_EXACT", this.queryAnalyzer);

        if (Region.is(Region.CN))
        {
            if (languages.contains("SZM")) {
                boolean isBrandShortName = false;
                for (String shortBrand : query) {
                    // A single value shorter than three characters, such as "ab", switches to an
                    // exact acronym match. Longer values use an acronym prefix match with a
                    // TOPBRAND boost of 3.
                    if (shortBrand.length() < 3) {
                        isBrandShortName = true;
                        break;
                    }
                }
                if (isBrandShortName) {
                    exactPrefixQuery = getPlaceAcronymQuery(query);
                } else {
                    exactPrefixQuery = getExactPrefixQuery(query, "ACRONYM", this.queryAnalyzer);
                    Query importanceQuery = LuceneQueryHelper.createImportanceQuery(
                            Arrays.asList(PoiImportance.TOPBRAND), "IMPORTANCE");
                    importanceQuery.setBoost(3.0F);// Importance comes top priority than string match
                    landmarkBrandQuery.add(importanceQuery, Occur.SHOULD);
                }
            } else {
                exactPrefixQuery = getExactPrefixSuggestQuery(query, "NAME_EXACT", this.queryAnalyzer);
                for (String item : query) {
                    // A two-character value without ENG must be the first token of
                    // NAME_WORDGRAM_CHI (span 0 to 1). When several values qualify, the last one
                    // replaces the others.
                    if (item.length() == 2 && !languages.contains("ENG")) {
                        exactPrefixQuery = new SpanPositionRangeQuery(
                            new SpanTermQuery(new Term("NAME_WORDGRAM_CHI", item)),
                            0, 1);
                    }
                }
            }
            Query importanceQuery = LuceneQueryHelper.createImportanceQuery(
                    Arrays.asList(PoiImportance.ParentPOI), "IMPORTANCE");
            importanceQuery.setBoost(5.0F);// Importance comes top priority than string match
            landmarkBrandQuery.add(importanceQuery, Occur.SHOULD);

            landmarkBrandQuery.add(LuceneQueryHelper
                    .createTermQuery(BUS_STATION_CATEGORY, "CATEGORY_ID"), BooleanClause.Occur.MUST_NOT);
        }

        // TW replaces the name match with the exact-or-prefix NAME_EXACT form, boosts parent POIs
        // and excludes bus stations.
        if (Region.is(Region.TW))
        {
            exactPrefixQuery = getExactPrefixSuggestQuery(query, "NAME_EXACT", this.queryAnalyzer);
            Query importanceQuery = LuceneQueryHelper.createImportanceQuery(
                    Arrays.asList(PoiImportance.ParentPOI), "IMPORTANCE");
            importanceQuery.setBoost(5.0F);// Importance comes top priority than string match
            landmarkBrandQuery.add(importanceQuery, Occur.SHOULD);

            landmarkBrandQuery.add(LuceneQueryHelper
                    .createTermQuery(BUS_STATION_CATEGORY, "CATEGORY_ID"), BooleanClause.Occur.MUST_NOT);
        }

        if (Region.is(Region.KR))
        {
            if (languages.contains("CONSONANT"))
            {
                boolean isAcronym = false;
                for (String shortBrand : query) {
                    // In KR acronym input of up to three characters matches ACRONYM exactly, one
                    // more character than the CN cut-off above.
                    if (shortBrand.length() <= 3) {
                        isAcronym = true;
                        break;
                    }
                }
                if (isAcronym) {
                    exactPrefixQuery = getPlaceAcronymQuery(query);
                } else {
                    exactPrefixQuery = getExactPrefixQuery(query, "ACRONYM", this.queryAnalyzer);
                }
            }
            else
            {
                exactPrefixQuery = getExactPrefixSuggestQuery(query, "NAME_EXACT", this.queryAnalyzer);
            }

            Query importanceQuery = LuceneQueryHelper.createImportanceQuery(
                    Arrays.asList(PoiImportance.ParentPOI), "IMPORTANCE");
            importanceQuery.setBoost(5.0F);// Importance comes top priority than string match
            landmarkBrandQuery.add(importanceQuery, Occur.SHOULD);

            landmarkBrandQuery.add(LuceneQueryHelper
                    .createTermQuery(BUS_STATION_CATEGORY, "CATEGORY_ID"), BooleanClause.Occur.MUST_NOT);
        }

        brandNameQuery.add(exactPrefixQuery, Occur.SHOULD);

        landmarkBrandQuery.add(brandNameQuery, Occur.MUST);

        // With an admin area CN and TW return at once. Other regions continue, and with a geohash
        // list they get both the admin clause and the geohash filter.
        if (adminArea != null)
        {
            landmarkBrandQuery.add(getAdminAllFieldSuggestQuery(adminArea, new String[0], true), Occur.MUST);
            if (Region.is(Region.CN))
            {
                return landmarkBrandQuery;
            }
            if (Region.is(Region.TW))
            {
                return landmarkBrandQuery;
            }
        }
        if (geoHash != null && !geoHash.isEmpty())
        {
            return getLocationFilteredQuery(landmarkBrandQuery, geoHash);
        }

        return landmarkBrandQuery;
    }

    /**
     * Brand name match that can also match on street. Parent POIs are boosted and bus stations
     * excluded in every region.
     */
    public Query getBrandStreetExactPrefixSuggestQuery(final Collection<String> query,
                                                       final Collection<String> geoHash,
                                                       final GeoAdminArea adminArea,
                                                       final Collection<String> languages,
                                                       final String street)
            throws IOException, ParseException
    {
        BooleanQuery landmarkBrandQuery = new BooleanQuery();
        BooleanQuery brandNameQuery = new BooleanQuery();

        if (StringUtils.isNotBlank(street))
        {
            brandNameQuery.add(getExactPrefixQuery(query, new String[]{street, "STREET"}, this.queryAnalyzer), Occur.SHOULD);
        }

        // For each value the prefix must match NAME_EXACT or STREET, and every value is required.
        Query exactPrefixQuery = getExactPrefixQuery(query, new String[]{"NAME_EXACT", "STREET"}, this.queryAnalyzer);

        // CONSONANT input switches to acronym matching using the same three-character rule as KR
        // above.
        if (languages.contains("CONSONANT"))
        {
            boolean isAcronym = false;
            for (String shortBrand : query) {
                if (shortBrand.length() <= 3) {
                    isAcronym = true;
                    break;
                }
            }
            if (isAcronym) {
                exactPrefixQuery = getPlaceAcronymQuery(query);
            } else {
                exactPrefixQuery = getExactPrefixQuery(query, "ACRONYM", this.queryAnalyzer);
            }
        }

        Query importanceQuery = LuceneQueryHelper.createImportanceQuery(
                Arrays.asList(PoiImportance.ParentPOI), "IMPORTANCE");
        importanceQuery.setBoost(5.0F);// Importance comes top priority than string match
        landmarkBrandQuery.add(importanceQuery, Occur.SHOULD);

        landmarkBrandQuery.add(LuceneQueryHelper
                .createTermQuery(BUS_STATION_CATEGORY, "CATEGORY_ID"), BooleanClause.Occur.MUST_NOT);

        brandNameQuery.add(exactPrefixQuery, Occur.SHOULD);

        landmarkBrandQuery.add(brandNameQuery, Occur.MUST);

        if (adminArea != null)
        {
            landmarkBrandQuery.add(getAdminAllFieldSuggestQuery(adminArea, new String[0], true), Occur.MUST);
            return landmarkBrandQuery;
        }
        else if (geoHash != null && !geoHash.isEmpty())
        {
            return getLocationFilteredQuery(landmarkBrandQuery, geoHash);
        }

        return landmarkBrandQuery;
    }

    /**
     * Like the brand prefix suggest, but the default name match is exact only, with no prefix.
     */
    public Query getExactBrandQuery(final Collection<String> query,
                                    final Collection<String> geoHash,
                                    final GeoAdminArea adminArea,
                                    final Collection<String> languages,
                                    final String nameShortField)
            throws IOException, ParseException
    {
        BooleanQuery landmarkBrandQuery = new BooleanQuery();
        BooleanQuery brandNameQuery = new BooleanQuery();

        if (StringUtils.isNotBlank(nameShortField))
        {
            brandNameQuery.add(getExactPrefixSuggestQuery(query, nameShortField, this.queryAnalyzer), Occur.SHOULD);
        }

        Query exactQuery = getExactSuggestQuery(query, "NAME_EXACT");

        // Acronym input in either language becomes an exact acronym match with a TOPBRAND boost of
        // 3, on top of the parent-POI boost of 5 added below.
        if (languages.contains("SZM") || languages.contains("CONSONANT"))
        {
            exactQuery = getPlaceAcronymQuery(query);
            Query importanceQuery = LuceneQueryHelper.createImportanceQuery(
                    Arrays.asList(PoiImportance.TOPBRAND), "IMPORTANCE");
            importanceQuery.setBoost(3.0F);// Importance comes top priority than string match
            landmarkBrandQuery.add(importanceQuery, Occur.SHOULD);
        }

        Query importanceQuery = LuceneQueryHelper.createImportanceQuery(
                Arrays.asList(PoiImportance.ParentPOI), "IMPORTANCE");
        importanceQuery.setBoost(5.0F);// Importance comes top priority than string match
        landmarkBrandQuery.add(importanceQuery, Occur.SHOULD);

        landmarkBrandQuery.add(LuceneQueryHelper
                .createTermQuery(BUS_STATION_CATEGORY, "CATEGORY_ID"), BooleanClause.Occur.MUST_NOT);

        brandNameQuery.add(exactQuery, Occur.SHOULD);

        landmarkBrandQuery.add(brandNameQuery, Occur.MUST);

        if (adminArea != null)
        {
            landmarkBrandQuery.add(getAdminAllFieldSuggestQuery(adminArea, new String[0], true), Occur.MUST);
            return landmarkBrandQuery;
        }
        else if (geoHash != null && !geoHash.isEmpty())
        {
            return getLocationFilteredQuery(landmarkBrandQuery, geoHash);
        }

        return landmarkBrandQuery;
    }

    /**
     * The admin brand query is required to match the name and the admin area when one is given,
     * with the parent-POI boost and bus-station exclusion. The geohash list is not read.
     */
    public Query getAdminBrandPrefixSuggestQuery(final String query,
                                                 final Collection<String> geoHash,
                                                 final GeoAdminArea adminArea,
                                                 final Collection<String> languages,
                                                 final String nameShortField)
            throws IOException, ParseException
    {
        BooleanQuery landmarkQuery = new BooleanQuery();
        BooleanQuery nameNameQuery = new BooleanQuery();
        // Same two-character rule as the admin landmark suggest: the token must be first in
        // NAME_WORDGRAM_CHI.
        if(query.length() == 2 && !languages.contains("ENG")) {
            // Admin brand: only match first two character for Chinese
            // e.g. "三合" => "三合里"，"三河" not => "三河里"
            landmarkQuery.add(new SpanPositionRangeQuery(
                            new SpanTermQuery(new Term("NAME_WORDGRAM_CHI", query)),
                            0, 1),
                    Occur.MUST);
        } else {
            if (StringUtils.isNotBlank(nameShortField))
            {
                nameNameQuery.add(getExactPrefixSuggestQuery(Arrays.asList(query), nameShortField, this.queryAnalyzer), Occur.SHOULD);
            }

            nameNameQuery.add(getExactPrefixSuggestQuery(Arrays.asList(query), "NAME_EXACT", this.queryAnalyzer), Occur.SHOULD);

            landmarkQuery.add(nameNameQuery, Occur.MUST);

        }

        Query importanceQuery = LuceneQueryHelper.createImportanceQuery(
                Arrays.asList(PoiImportance.ParentPOI), "IMPORTANCE");
        importanceQuery.setBoost(5.0F);// Importance comes top priority than string match
        landmarkQuery.add(importanceQuery, Occur.SHOULD);

        landmarkQuery.add(LuceneQueryHelper
                .createTermQuery(BUS_STATION_CATEGORY, "CATEGORY_ID"), BooleanClause.Occur.MUST_NOT);


        if (adminArea != null) {
            landmarkQuery.add(getAdminAllFieldSuggestQuery(adminArea, new String[0], true), Occur.MUST);
        }

        return landmarkQuery;
    }

    /**
     * Same as the method above without the two-character special case.
     */
    public Query getAdminBrandSpecialPrefixSuggestQuery(final String query,
                                                         final Collection<String> geoHash,
                                                         final GeoAdminArea adminArea,
                                                         final Collection<String> languages,
                                                         final String nameShortField)
            throws IOException, ParseException
    {
        BooleanQuery landmarkQuery = new BooleanQuery();
        BooleanQuery nameNameQuery = new BooleanQuery();

        if (StringUtils.isNotBlank(nameShortField))
        {
            nameNameQuery.add(getExactPrefixSuggestQuery(Arrays.asList(query), nameShortField, this.queryAnalyzer), Occur.SHOULD);
        }

        nameNameQuery.add(getExactPrefixSuggestQuery(Arrays.asList(query), "NAME_EXACT", this.queryAnalyzer), Occur.SHOULD);
        landmarkQuery.add(nameNameQuery, Occur.MUST);

        Query importanceQuery = LuceneQueryHelper.createImportanceQuery(
                Arrays.asList(PoiImportance.ParentPOI), "IMPORTANCE");
        importanceQuery.setBoost(5.0F);// Importance comes top priority than string match
        landmarkQuery.add(importanceQuery, Occur.SHOULD);

        landmarkQuery.add(LuceneQueryHelper
                .createTermQuery(BUS_STATION_CATEGORY, "CATEGORY_ID"), BooleanClause.Occur.MUST_NOT);


        if (adminArea != null) {
            landmarkQuery.add(getAdminAllFieldSuggestQuery(adminArea, new String[0], true), Occur.MUST);
        }

        return landmarkQuery;
    }

    /**
     * Each value contributes an exact match boosted 2 and a prefix match, and the values are
     * joined by SHOULD. An exact hit therefore outscores a prefix-only hit, and any value can
     * match.
     */
    public static Query getExactPrefixSuggestQuery(final Collection<String> text, final String field,
            final Analyzer analyzer) throws IOException
    {
        BooleanQuery query = new BooleanQuery();
        for (String eachVal : text)
        {
            BooleanQuery compoundQuery = new BooleanQuery();
            // exact matches get a higher boost than prefix matches
            Query exactQuery = LuceneQueryHelper.createExactQuery(eachVal, field);
            exactQuery.setBoost(2.0F);
            compoundQuery.add(exactQuery, Occur.SHOULD);
            compoundQuery.add(LuceneQueryHelper.createExactPrefixQuery(eachVal, field, analyzer), Occur.SHOULD);
            query.add(compoundQuery, Occur.SHOULD);
        }

        return query;
    }

    /**
     * Exact match per value joined by SHOULD; an empty collection gives an empty query that
     * matches nothing.
     */
    public static Query getExactSuggestQuery(final Collection<String> text, final String field)
            throws IOException
    {
        BooleanQuery query = new BooleanQuery();
        for (String eachVal : text)
        {
            query.add(LuceneQueryHelper.createExactQuery(eachVal, field), Occur.SHOULD);
        }

        return query;
    }

    /**
     * Requires the address's door, postal code and street tokens; parent POIs get a SHOULD boost
     * of 2. The address must have all three parts.
     */
    public Query getExactMatchSuggestQueryByAddress(final GeoCodedAddress geoCodedAddress)
        throws IOException
    {
        BooleanQuery booleanQuery = new BooleanQuery();
        booleanQuery.add(LuceneQueryHelper.createTermQuery(geoCodedAddress.getAddress().getDoor().getOriginalName(),
            "DOOR"), Occur.MUST);
        booleanQuery.add(LuceneQueryHelper.createTermQuery(geoCodedAddress.getAddress().getPostalcode().getOriginalName(),
            "POSTALCODE"), Occur.MUST);
        booleanQuery.add(LuceneQueryHelper.createTermQuery(TokenUtility.getTokens("STREET",
                geoCodedAddress.getAddress().getStreet().getOriginalName(), this.queryAnalyzer),
            "STREET", Occur.MUST), Occur.MUST);

        Query query = new TermQuery(new Term("IMPORTANCE", PoiImportance.ParentPOI.name()));

        query.setBoost(2.0F);
        booleanQuery.add(query, Occur.SHOULD);

        return booleanQuery;
    }

    /**
     * Instance form using the shared analyzer; a prefix match of any one value is enough.
     */
    public Query getExactPrefixQuery(Collection<String> text, final String field) throws IOException
    {
        BooleanQuery query = new BooleanQuery();
        for(String eachVal : text)
        {
            query.add(LuceneQueryHelper.createExactPrefixQuery(eachVal, field, this.queryAnalyzer), Occur.SHOULD);
        }

        return query;
    }

    public static Query getExactPrefixQuery(final Collection<String> text, final String field,
            final Analyzer analyzer) throws IOException
    {
        BooleanQuery query = new BooleanQuery();
        for(String eachVal : text)
        {
            query.add(LuceneQueryHelper.createExactPrefixQuery(eachVal, field, analyzer), Occur.SHOULD);
        }

        return query;
    }

    /**
     * One per-field query for each field, joined by SHOULD, so a match in any field suffices.
     */
    public static Query getExactPrefixQuery(final Collection<String> text, final Collection<String> fields,
            final Analyzer analyzer) throws IOException
    {
        List<Query> list = new ArrayList<Query>();
        for (String field : fields)
        {
            list.add(getExactPrefixQuery(text, field, analyzer));
        }

        return QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, list);
    }

    /**
     * Values are required and fields are alternatives. For example, ["star","bucks"] over
     * NAME_EXACT and STREET needs star to prefix-match one of the two fields and bucks to
     * prefix-match one of them too.
     */
    public static Query getExactPrefixQuery(final Collection<String> text, final String[] fields,
            final Analyzer analyzer) throws IOException
    {
        BooleanQuery query = new BooleanQuery();

        for (String eachVal : text)
        {
            BooleanQuery tmpQueryF = new BooleanQuery();
            for (int i = 0; i < fields.length; i++)
            {
                tmpQueryF.add(
                    LuceneQueryHelper.createExactPrefixQuery(eachVal, fields[i], analyzer),
                    Occur.SHOULD);
            }
            query.add(tmpQueryF, Occur.MUST);
        }

        return query;
    }

    /**
     * Accepts popular-category or parent-POI importance, or any extra prominent category id from
     * configuration. An empty category list just leaves out the third alternative.
     */
    public Query createExtendRadiusCategoryFilterQuery() {
        BooleanQuery extendRadiusCategoryQuery = new BooleanQuery();

        try {
            extendRadiusCategoryQuery.add(
                    new TermQuery(
                            new Term("IMPORTANCE", PoiImportance.POPULARCATEGORY.name())),
                    Occur.SHOULD);
            extendRadiusCategoryQuery.add(
                    new TermQuery(
                            new Term("IMPORTANCE", PoiImportance.ParentPOI.name())),
                    Occur.SHOULD);

            List<String> extraProminentCategories = PlaceQueryHelper.getExtraProminentCategoryList();

            if (CollectionUtils.isNotEmpty(extraProminentCategories)) {
                extendRadiusCategoryQuery
                        .add(getExactMatchQuery(extraProminentCategories, "CATEGORY_ID"), BooleanClause.Occur.SHOULD);
            }

            return extendRadiusCategoryQuery;

        } catch (Exception e) {
            // Failures are rethrown unchecked so callers need no checked-exception handling.
            throw new IllegalStateException("Cannot build extend radius category query", e);
        }
    }

    /**
     * Returns a term for the first analyzed token only. When analysis yields nothing, the raw
     * query text is used unchanged.
     */
    public Term getTerm(String field, String query) throws IOException
    {
        List<String> tokens = TokenUtility.getTokens(field, query, this.queryAnalyzer);

        if(tokens != null && !tokens.isEmpty())
        {
            for(String term : tokens)
            {
                return new Term(field, term);
            }
        }

        return new Term(field, query);
    }

    /**
     * One term per analyzed token; when analysis yields nothing, a single term with the raw text
     * is returned.
     */
    public List<Term> getTermList(String field, String query) throws IOException
    {
        List<String> tokens = TokenUtility.getTokens(field, query, this.queryAnalyzer);
        List<Term> terms = new ArrayList<Term>();

        if(tokens != null && !tokens.isEmpty())
        {
            for(String token : tokens)
            {
                terms.add(new Term(field, token));
            }

            return terms;
        }

        return Arrays.asList(new Term(field, query));
    }

    public Analyzer getQueryAnalyzer()
    {
        return queryAnalyzer;
    }

    /**
     * Exact match word suggestion query. Only suggestion result with all the
     * index fields defined in
     * mappingFromWordSuggestionTagsToIndexFieldNames will be retrieved as for
     * clause in query
     */
    public Query getBrandExactWordSuggestQuery(WordSuggestionResponse wordSuggestion, List<String> geoHash)
            throws IOException {

        // Each tag group whose tags all have index fields becomes one SHOULD clause, and every tag
        // value inside a group is required.
        List<WordSuggestionResult> wordSuggestionResults = wordSuggestion.getResults();
        BooleanQuery query = new BooleanQuery();

        for (WordSuggestionResult r : wordSuggestionResults) {
            for (TagQ tagQ : r.getTagQueries().getTagQs()) {
                Set<Entry<Tag, String>> tagVals = tagQ.getTagValues().entrySet();
                Query clauseQuery = createQueryClause(tagVals);
                if (clauseQuery != null)
                    query.add(clauseQuery, BooleanClause.Occur.SHOULD);
            }
        }

        // With no usable group the empty query is returned as it is.
        if (query.clauses().size() == 0)
            return query;

        FilteredQuery wordSuggesionQuery = null;
        if (geoHash != null && !geoHash.isEmpty()) {
            wordSuggesionQuery = getLocationFilteredQuery(query, geoHash);

        }
        return wordSuggesionQuery;
    }

    /**
     * Builds one tag group. For example, {CITY:x, BRAND:y} gives CITY:x AND NAME_WORDGRAM_EXACT:y.
     * If any tag has no mapping, the loop stops and null is returned, so the whole group is
     * dropped.
     */
    private Query createQueryClause(Set<Entry<Tag, String>> tagVals) throws IOException {
        Iterator<Entry<Tag, String>> iterator = tagVals.iterator();
        String indexFieldName = null;
        boolean tagNotPresent = false;
        BooleanQuery query = new BooleanQuery();
        while (iterator.hasNext()) {
            Entry<Tag, String> next = iterator.next();
            indexFieldName = getIndexFieldNameForTag(next.getKey());
            if (indexFieldName == null) {
                tagNotPresent = true;
                break;
            }
            query.add(getExactMatchQuery(next.getValue(), indexFieldName), BooleanClause.Occur.MUST);
        }
        if (tagNotPresent)
            return null;
        return query;
    }

    private String getIndexFieldNameForTag(Tag key) {
        if (mappingFromWordSuggestionTagsToIndexFieldNames.containsKey(key))
            return mappingFromWordSuggestionTagsToIndexFieldNames.get(key);
        return null;
    }

    /**
     * Every language field must match the analysed query, either as a loose phrase of all tokens
     * or as a loose phrase of the leading tokens with the last token as a prefix.
     */
    public Query getWordPrefixWithoutAdminQuery(final String query,
                                                final List<String> geoHash,
                                                final Collection<String> languages,
                                                final boolean isASRTest) throws IOException
    {
        BooleanQuery wordPrefixQuery = new BooleanQuery();
        ArrayList<String> fields =
                new ArrayList<String>(PoiMultilangHelper.getMultilangFields("NAME_WORDGRAM", languages));

        // An empty field list or an empty query returns an empty query that matches nothing.
        if (null == fields || fields.size() < 1 || null == query || query.length() < 1) {
            return wordPrefixQuery;
        }

        for (String field : fields) {
            List<String> querytokens = TokenUtility.getTokens(field, query, this.queryAnalyzer);
            if (CollectionUtils.isEmpty(querytokens)) {
                continue;
            }
            // The last token is kept apart because it may be incomplete while the user is still
            // typing.
            String lastTerm = querytokens.get(querytokens.size() - 1);

            if (null != lastTerm && lastTerm.length() > 0) {
                BooleanQuery fieldQuery = new BooleanQuery();

                PhraseQuery phraseQueryAll = new PhraseQuery();
                PhraseQuery phraseQueryPrecedingTerms = new PhraseQuery();
                BooleanQuery booleanQueryFollowingTerm = new BooleanQuery();

                // A slop of 15 lets the tokens appear apart or out of order within that many
                // position moves.
                phraseQueryAll.setSlop(15);
                phraseQueryPrecedingTerms.setSlop(15);

                for (int i = 0; i < querytokens.size() - 1; i++) {
                    phraseQueryAll.add(new Term(field, querytokens.get(i)));
                    phraseQueryPrecedingTerms.add(new Term(field, querytokens.get(i)));
                }

                // For example, with tokens [main, str] the query is "main str"~15 OR ("main"~15
                // AND str*), so "Main Street" matches through the prefix alternative.
                phraseQueryAll.add(new Term(field, lastTerm));
                PrefixQuery prefixQueryLastTerm = new PrefixQuery(new Term(field, lastTerm));

                booleanQueryFollowingTerm.add(phraseQueryPrecedingTerms, BooleanClause.Occur.MUST);
                booleanQueryFollowingTerm.add(prefixQueryLastTerm, BooleanClause.Occur.MUST);

                fieldQuery.add(phraseQueryAll, BooleanClause.Occur.SHOULD);
                fieldQuery.add(booleanQueryFollowingTerm, BooleanClause.Occur.SHOULD);
                // Every field clause is MUST, so a document must match in all language fields that
                // produced tokens.
                wordPrefixQuery.add(fieldQuery, BooleanClause.Occur.MUST);
            }
        }

        // No token in any field gives an empty query that matches nothing.
        if (wordPrefixQuery.clauses().isEmpty()) {
            return wordPrefixQuery;
        }

        // The geohash query is a required scoring clause here, not a filter.
        if (null != geoHash && geoHash.size() > 0) {
            wordPrefixQuery.add(LuceneQueryHelper.createPoiGeohashQuery(geoHash), BooleanClause.Occur.MUST);
        }

        // ASR test mode splits the result into two alternatives: airports from the cached airport
        // filter, or landmarks with national or state importance.
        if(isASRTest) {
            Query filteredAirportQuery = getAirportFilteredQuery(wordPrefixQuery);
            Query filteredLandmarkQuery = getLandmarkFilteredQuery(wordPrefixQuery);

            wordPrefixQuery = new BooleanQuery();
            wordPrefixQuery.add(filteredAirportQuery, BooleanClause.Occur.SHOULD);
            wordPrefixQuery.add(filteredLandmarkQuery, BooleanClause.Occur.SHOULD);
        }

        return wordPrefixQuery;
    }

    /**
     * The word-prefix query has no geohash limit, and the admin suggest query is searched over the
     * same name wordgram fields.
     */
    public BooleanQuery getWordPrefixWithAdminQuery(final String query,
                                                    final Collection<String> languages,
                                                    final GeoAdminArea adminArea,
                                                    final boolean isASRTest) throws IOException, ParseException
    {
        BooleanQuery wordPrefixWithAdminQuery = new BooleanQuery();
        ArrayList<String> fields = new ArrayList<String>(PoiMultilangHelper.getMultilangFields("NAME_WORDGRAM", languages));

        if (null == fields || fields.size() < 1) {
            return wordPrefixWithAdminQuery;
        }

        wordPrefixWithAdminQuery.add(getWordPrefixWithoutAdminQuery(query, null, languages, isASRTest), BooleanClause.Occur.MUST);
        wordPrefixWithAdminQuery.add(getAdminAllFieldSuggestQuery(adminArea, fields.toArray(new String[fields.size()]), true), BooleanClause.Occur.MUST);
        return wordPrefixWithAdminQuery;
    }

    public List<String> getTokensWithoutAdmin(final SuggestionContext suggestionContext)
            throws IOException
    {
        List<String> res = new ArrayList<String>();
        String tmpQStr;
        // The query with admin words removed is used only when an admin area was found and the
        // runtime program is not the one excluded here.
        if (null != suggestionContext.getAdminArea() && !suggestionContext.getAdminArea().isEmpty() && !SearchRuntime.getProgram().equals(Program.FORD)) {
            tmpQStr = suggestionContext.getQueryAfterRemoveAdmin();
        } else {
            tmpQStr = suggestionContext.getOriginalQuery();
        }

        // Only the first requested language selects the wordgram field whose analyzer tokenizes
        // the query.
        String field = PoiMultilangHelper.getFieldByLanguage("NAME_WORDGRAM", suggestionContext.getLanguages().toArray()[0].toString());
        if (null == field || field.length() < 1 || null == tmpQStr || tmpQStr.length() < 1) {
            return res;
        }
        res = TokenUtility.getTokens(field, tmpQStr, this.queryAnalyzer);
        return res;
    }

    /**
     * Returns null when the context has no street-and-POI split. Otherwise the query requires the
     * street prefix plus location, and the POI name exact or as a prefix.
     */
    public Query generateStreetPOIQuery(final SuggestionContext context, final double lat, final double lon) throws Exception {
        BooleanQuery query = new BooleanQuery();
        SuggestionContext.StreetPOI streetPOI = context.getStreetPoi();
        if (null == streetPOI || streetPOI.isEmpty()) {
            return null;
        }

        BooleanQuery streetCondition = new BooleanQuery();
        streetCondition.add(
                new PrefixQuery(new Term("STREET", streetPOI.getStreetPOIStreet())),
                BooleanClause.Occur.MUST);

        // An admin area, when present, bounds the street part; otherwise a geohash query spans
        // from the first to the last distance in the shared range array.
        if (null != context.getAdminArea() && !context.getAdminArea().isEmpty()) {
            streetCondition.add(
                    getAdminMatchQuery(context.getAdminArea().getAreas()),
                    BooleanClause.Occur.MUST);
        } else {
            double[] distances = AbstractSuggestionSearchCommand.distanceRangeArray;
            streetCondition.add(PlaceGeoQueryHelper.getSmartGeoHashQuery(lat, lon,
                    distances[0], distances[distances.length - 1], distances
            ), BooleanClause.Occur.MUST);
        }
        query.add(streetCondition, BooleanClause.Occur.MUST);

        // The exact NAME_EXACT term and the prefix query are alternatives, so an exact POI name
        // matches both clauses and scores higher.
        BooleanQuery poiNameCondition = new BooleanQuery();
        TermQuery tmpT = new TermQuery(new Term("NAME_EXACT", streetPOI.getStreetPOIPoi()));
        PrefixQuery tmpP = new PrefixQuery(new Term("NAME_EXACT", streetPOI.getStreetPOIPoi()));
        poiNameCondition.add(tmpT, BooleanClause.Occur.SHOULD);
        poiNameCondition.add(tmpP, BooleanClause.Occur.SHOULD);
        query.add(poiNameCondition, BooleanClause.Occur.MUST);
        return query;
    }
}
