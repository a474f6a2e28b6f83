/*
 * Produces local brand suggestions from two sources: personalized POIs taken from tagged queries,
 * and places matched by a name query and limited by location. The name query comes from a cascade:
 * numeric exact match, field-tagged predictions, brand predictions, a short word match, then a
 * prefix match. Long queries first count matching documents; when few enough match, those POIs are
 * loaded and filtered by distance. Otherwise the name query is ANDed with widening geo queries
 * until enough results exist. Personalized suggestions go first, and every suggestion is stamped
 * with matched fields and tagged terms from the raw query.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.datatypes.UniqueDocId;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.ParserSource;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.PoiMultilangHelper;
import com.fenvovel.onboard.search.autosuggest.commands.search.AbstractSuggestionSearchCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.places.config.PlaceRadiusConfig;
import com.fenvovel.onboard.search.places.utils.PoiUtils;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractPlaceSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionCommandPolicyHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.UnifiedSuggestionUtil;
import com.fenvovel.onboard.search.unifiedautosuggest.config.PlaceSuggestionRecallSizeConfig;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.querypredict.FieldTaggedPredictHelper;
import com.fenvovel.query.knowledge.cqu.SearchQueryNormalizer;
import com.fenvovel.query.knowledge.cqu.TagConverter;
import com.fenvovel.query.knowledge.diacritic.DiacriticsHelper;
import com.fenvovel.query.knowledge.querypredictor.PredictQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TimeLimitingCollector;
import org.apache.lucene.search.spans.SpanPositionRangeQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;

public class LocalPlaceSuggestionCommand extends AbstractPlaceSuggestionCommand
{

    /**
     * Converts the POIs of each personalized tagged query into BRAND-tagged P13N suggestions. The
     * limit is checked only after a whole tagged query is added, so the list can exceed it.
     * Example: limit 5, the first query adds 4 and the second adds 3, giving 7 before the loop
     * stops.
     */
    protected void generateP13NSuggestions(SuggestionRequest request, SuggestionContext context, List<Suggestion> suggestions)
    {
        for (TaggedQuery taggedQuery : context.getTaggedQueryList())
        {
            if (taggedQuery.isP13NPoi())
            {
                List<POI> p13nPoiList = PoiUtils.getPoiList(taggedQuery, request.getLocale(), request.getLimit());
                for (POI poi : p13nPoiList)
                {
                    Suggestion suggestion =
                            AbstractSuggestionSearchCommand.convertSuggestion(poi, request, getTaskType());
                    suggestion.setTag(com.fenvovel.onboard.commons.tag.Tag.BRAND);
                    suggestion.setParserSource(ParserSource.P13N);
                    suggestion.setPersonalized(true);
                    suggestions.add(suggestion);
                }
            }
            if (suggestions.size() >= request.getLimit())
            {
                break;
            }
        }
    }

    /**
     * Personalization follows only the request flag.
     */
    protected boolean isP13NEnabled(RequestWrapper<SuggestionRequest> requestWrapper)
    {
        return requestWrapper.getRequest().isEnablePersonalization();
    }

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        SuggestionCandidates result = new SuggestionCandidates();
        try
        {
            List<Suggestion> localSuggestions = new ArrayList<>();
            List<Suggestion> p13nSuggestions = new ArrayList<>();

            // Personalized suggestions are kept in a separate list so they can be placed ahead of
            // the local ones later.
            if (isP13NEnabled(requestWrapper))
            {
                generateP13NSuggestions(request, context, p13nSuggestions);
            }

            Query nameQuery = getNameQuery(request, context);

            // A null name query yields a group holding only the personalized suggestions, if any.
            if (nameQuery != null)
            {
                List<UniqueDocId> docs = null;

                // For queries no longer than the policy's divergent length, docs stays null and
                // the adaptive geo path below is used.
                if (request.getQuery().length() > placeCommandPolicy.getDivergentQueryLength(request, context))
                {
                    // Asking for one more than the cap (11) lets a full result show that more than
                    // 10 documents match.
                    docs = collectAllDocIds(nameQuery, request, MAX_DOC_COLLECT_NUM + 1);
                }
                // Example: 8 matching ids are loaded directly; 11 means the name query is too
                // broad, so it falls to the geo-restricted adaptive search.
                if (docs != null && docs.size() <= MAX_DOC_COLLECT_NUM)
                {
                    STimer.push("Retrieval of " + docs.size() + " docs");
                    List<POI> collectedPoiList =
                            poiSearcher.retrievePoisById(docs, request.getLanguageContext());
                    STimer.pop();

                    // The loaded POIs are narrowed by the user location and NEARBY_MAX_RADIUS
                    // before conversion.
                    List<POI> poiList = getLocalPOIList(collectedPoiList, request.getUserLocation(), PlaceRadiusConfig.NEARBY_MAX_RADIUS);

                    if (!CollectionUtils.isEmpty(poiList))
                    {
                        for (POI poi : poiList)
                        {
                            Suggestion suggestion = AbstractSuggestionSearchCommand.convertSuggestion(poi, request,
                                    getTaskType());
                            localSuggestions.add(suggestion);
                        }
                    }
                }
                else
                {
                    runAdaptiveQuery(nameQuery, getAdaptiveQuery(request, context), request, context, localSuggestions);
                }
            }

            if (!p13nSuggestions.isEmpty())
            {
                // Inserting at index 0 puts the personalized suggestions first, in their own
                // order.
                localSuggestions.addAll(0, p13nSuggestions);
            }

            // This covers the personalized suggestions too, and overwrites the matched field list
            // set in runAdaptiveQuery.
            for (Suggestion localSuggestion : localSuggestions)
            {
                localSuggestion.setMatchedFieldList(getMatchedFieldList());
                localSuggestion.setUnifiedFieldTaggedTermList(
                        TagConverter.getUnifiedFieldTaggedTermList(request.getQuery(), Tag.BRAND));
            }

            SuggestionGroup group = new SuggestionGroup(localSuggestions, getTaskType());
            result.addGroup(group);
            return result;
        }
        catch (TimeLimitingCollector.TimeExceededException e)
        {
            STimer.push(getTaskType() + " query timed out!");
            STimer.pop();
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure is wrapped with its own message.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    /**
     * Chooses the geo tiers by untrimmed query length: up to 2 characters uses only the first
     * tier, 3 to 4 uses every tier, and 5 or more adds the nearby query last. Example: "star" (4)
     * gets all tiers without the nearby query. The first tier must exist for short queries.
     */
    protected List<Query> getAdaptiveQuery(SuggestionRequest request, SuggestionContext context)
    {
        List<Query> radicalQueryList = new ArrayList<>();
        if (request.getQuery().length() <= 2)
        {
            radicalQueryList.add(
                    context.getPlaceSuggestionGeoQuery().getTierredPlaceGeoQuery().get(0));
        }
        else
        {
            radicalQueryList.addAll(context.getPlaceSuggestionGeoQuery().getTierredPlaceGeoQuery());
            if (request.getQuery().length() >= 5)
            {
                radicalQueryList.add(context.getPlaceSuggestionGeoQuery().getPlaceNearbyGeoQuery());
            }
        }

        return radicalQueryList;
    }

    /**
     * Tries each geo query in order, ANDed with the name query, appending only suggestions not
     * already present by equals. It stops once hasGoodEnoughResult holds, so wider later tiers run
     * only while results are short.
     */
    protected void runAdaptiveQuery(Query nameQuery, List<Query> geoQueryList, SuggestionRequest request,
            SuggestionContext context, List<Suggestion> localSuggestions)
            throws Exception
    {

        for (Query geoQuery : geoQueryList)
        {
            BooleanQuery adaptiveQuery = new BooleanQuery();
            adaptiveQuery.add(geoQuery, BooleanClause.Occur.MUST);
            adaptiveQuery.add(nameQuery, BooleanClause.Occur.MUST);
            List<Suggestion> adaptiveSuggestionList = collectPreferredSuggestionList(adaptiveQuery, request, context);
            for (Suggestion adaptiveSuggestion : adaptiveSuggestionList)
            {
                if (!localSuggestions.contains(adaptiveSuggestion))
                {
                    localSuggestions.add(adaptiveSuggestion);
                    // Only newly added suggestions get the matched field list here; duplicates
                    // keep their earlier state.
                    adaptiveSuggestion.setMatchedFieldList(getMatchedFieldList());
                }
            }
            if (hasGoodEnoughResult(localSuggestions, context))
            {
                break;
            }
        }
    }

    /**
     * Counts this command's suggestions plus places already in the context's result count, against
     * the policy's enough-result count.
     */
    protected boolean hasGoodEnoughResult(List<Suggestion> newSuggestion, SuggestionContext context)
    {
        return newSuggestion.size() + SuggestionCommandPolicyHelper.getResultCount(context, Component.PLACES)
                >= placeCommandPolicy.getEnoughResultCount();
    }

    /**
     * The first branch that applies wins. An all-digit-or-space query becomes an exact NAME_EXACT
     * match on the trimmed text. Next come field-tagged brand predictions, then brand predict
     * queries, each as word-gram matches. Last, a trimmed query of at most two characters becomes
     * a word match and anything longer a prefix match.
     */
    protected Query getNameQuery(SuggestionRequest request, SuggestionContext context) throws IOException
    {
        if (StringUtils.isNumericSpace(request.getQuery()))
        {
            return PlaceSuggestionQueryHelper.getBrandExactQuery(
                    Arrays.asList(new String[] { request.getQuery().trim() }), "NAME_EXACT");
        }

        List<FieldTaggedQuery> predictFiledTaggedQuery = getPredictFieldTaggedQuery(request, context);
        if (CollectionUtils.isNotEmpty(predictFiledTaggedQuery))
        {
            List<String> predictQueryList = new ArrayList<>();
            for (FieldTaggedQuery fieldTaggedQuery : predictFiledTaggedQuery)
            {
                // Only the first field tag of each grouped query contributes its predicted
                // queries.
                if (    CollectionUtils.isNotEmpty(fieldTaggedQuery.getFieldTagList()) &&
                        fieldTaggedQuery.getFieldTagList().get(0).getTag().getPredictResult() != null)
                {
                    predictQueryList.addAll(
                            fieldTaggedQuery.getFieldTagList().get(0).getTag().getPredictResult().getPredictedQuery());
                }
            }

            // When no grouped query carried a predict result, the cascade falls through to the
            // brand predict queries.
            if (CollectionUtils.isNotEmpty(predictQueryList))
            {
                return getWordNameMatch(predictQueryList, request.getLocale());
            }
        }

        List<PredictQuery> predictQueryList = context.getSuggestionPredictQuery().getBrandPredictQuery();

        if (CollectionUtils.isNotEmpty(predictQueryList))
        {
            List<String> queryList = new ArrayList<>();
            for (PredictQuery query : predictQueryList)
            {
                queryList.add(query.getQuery());
            }
            return getWordNameMatch(queryList, request.getLocale());
        }

        if (request.getQuery().trim().length() <= 2)
        {
            return getWordNameMatch(Arrays.asList(new String[] { request.getQuery().trim() }), request.getLocale());
        }
        return getPrefixNameQuery(request, context);
    }

    private List<FieldTaggedQuery> getPredictFieldTaggedQuery(SuggestionRequest request, SuggestionContext context)
    {
        return FieldTaggedPredictHelper
                .getGroupedSimpleFieldTaggedPredictQuery(FieldTaggedPredictHelper.getSimpleFieldTaggedPredictQuery(
                        context.getFieldTaggedPredictResult(), com.fenvovel.query.knowledge.Tag.TagType.BRAND));
    }

    protected Query createTermQuery(Collection<String> nameCollection, String field)
            throws IOException
    {
        // An empty collection yields a BooleanQuery with no clauses.
        BooleanQuery collectionNameQuery = new BooleanQuery();
        for (String nameStr : nameCollection)
        {
            collectionNameQuery.add(new TermQuery(new Term(field, nameStr)), BooleanClause.Occur.SHOULD);
        }
        return collectionNameQuery;
    }

    /**
     * Tokenizes the name with the schema analyzer for the given field. A single token of up to
     * three characters becomes a span query that must sit at the first position. Otherwise every
     * token is required, and on NAME_WORDGRAM fields the first token also gets an optional
     * first-position span that raises names starting with it. Null or no tokens give an empty
     * BooleanQuery.
     */
    public static Query getWordNameMatch(String nameStr, String matchField, String schema)
            throws IOException
    {
        List<String> tokens = UnifiedAnalyzerHelper.extractQueryTokens(schema, matchField, nameStr);
        BooleanQuery nameMatchQuery = new BooleanQuery();
        if (tokens != null && !tokens.isEmpty())
        {
            if (tokens.size() == 1 && tokens.get(0).length() <= 3)
            {
                return new SpanPositionRangeQuery(new SpanTermQuery(new Term(matchField, tokens.get(0))), 0, 1);
            }

            for (int i = 0; i < tokens.size(); i++)
            {
                String nameTerm = tokens.get(i);
                nameMatchQuery.add(new TermQuery(new Term(matchField, nameTerm)), BooleanClause.Occur.MUST);
                // Example: if the analyzer yields "pizza" and "hut", both are MUST terms, plus a
                // SHOULD span for "pizza" at position 0.
                if (i == 0 && matchField.startsWith("NAME_WORDGRAM"))
                {
                    Query firstSpanQuery = new SpanPositionRangeQuery(
                            new SpanTermQuery(new Term(matchField, nameTerm)), 0, 1);
                    nameMatchQuery.add(firstSpanQuery, BooleanClause.Occur.SHOULD);
                }
            }
        }
        return nameMatchQuery;
    }

    /**
     * Picks the match field from the locale and ORs one word match per name. Pattern languages use
     * the language-specific variant of NAME_WORDGRAM from PoiMultilangHelper. Other locales and a
     * null locale use NAME_WORDGRAM_EXACT.
     */
    public static Query getWordNameMatch(List<String> nameList, Locale locale)
            throws IOException
    {
        BooleanQuery nameQuery = new BooleanQuery();
        String field;
        String multiLangFiled;
        if (null != locale)
        {
            if (UnifiedSuggestionUtil.isPatternLanguage(locale))
            {
                field = "NAME_WORDGRAM";
                multiLangFiled = PoiMultilangHelper.getFieldByLanguage(field,
                        ACLanguage.parse(locale.getLanguage()).getLanguage().toUpperCase());
            }
            else
            {
                field = "NAME_WORDGRAM";
                multiLangFiled = field + "_" + "EXACT";
            }
        }
        else
        {
            field = "NAME_WORDGRAM";
            multiLangFiled = field + "_" + "EXACT";
        }

        // Each name is an optional clause, so a place matching any one name is a hit.
        for (String name : nameList)
        {
            nameQuery.add(
                    getWordNameMatch(name, multiLangFiled, SchemaPlaceQueryBuilder.getInstance().getPoiSchema()),
                    BooleanClause.Occur.SHOULD);
        }
        return nameQuery;
    }

    protected Query getPrefixNameQuery(SuggestionRequest request, SuggestionContext context) throws IOException
    {
        return PlaceSuggestionQueryHelper.getBrandPrefixQuery(getNormalizedTermList(request, context),
                "NAME_EXACT");
    }

    /**
     * Combines the normalized place-name forms of the lowercased query with the context's query
     * expansions of at least three characters. The LinkedHashSet drops duplicates and keeps
     * first-insertion order.
     */
    public static Collection<String> getNormalizedTermList(SuggestionRequest request, SuggestionContext context)
    {
        LinkedHashSet<String> nameCollection = new LinkedHashSet<>();
        nameCollection.addAll(SearchQueryNormalizer
                .getNormalizedPlaceNameList(request.getQuery().toLowerCase(Locale.ROOT)));
        if (CollectionUtils.isNotEmpty(context.getQueryExpansionSetForPlacesSearch()))
        {
            for (String queryExpansion : context.getQueryExpansionSetForPlacesSearch())
            {
                if (queryExpansion.length() >= 3)
                {
                    nameCollection.add(queryExpansion);
                }
            }
        }
        return nameCollection;
    }

    /**
     * Returns the name and its reverse diacritic mapping, with the mapping added only when it
     * differs, so the list has one or two entries.
     */
    public static List<String> getNormalizedTermList(String nameStr)
    {
        List<String> nameTermList = new ArrayList<>();
        nameTermList.add(nameStr);
        String diacriticsStr = DiacriticsHelper.getInstance().reverseMapping(nameStr);

        if (!nameTermList.contains(diacriticsStr))
        {
            nameTermList.add(diacriticsStr);
        }

        return nameTermList;
    }

    protected Query getBoostQuery(SuggestionRequest request,
            SuggestionContext context) throws IOException, ParseException
    {
        return PlaceSuggestionQueryHelper.PLACE_BOOST_QUERY;
    }

    @Override
    protected TaskType getTaskType()
    {
        return TaskType.BRAND_LOCAL;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType()
    {
        return SuggestionScopeType.LOCAL;
    }

    @Override
    protected boolean shouldSkipCache()
    {
        return true;
    }

    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context)
    {
        return PlaceSuggestionRecallSizeConfig.getPlaceRecallSize(request.getSearchMode());
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws IOException, QueryBuildFaildException, ParseException
    {
        return null;
    }

    /**
     * Only onboard mode can skip, and only when five or more places are already counted; other
     * modes always search.
     */
    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        if (request.isOnboardMode())
        {
            int placesCount = context.getResultCount(Component.PLACES);
            if (placesCount >= 5)
            {
                return true;
            }
            return false;
        }
        return false;
    }


    /**
     * Onboard requests retrieve at most 10 documents, others at most 50.
     */
    protected int getMaxRetrieveDocCount(SuggestionRequest request)
    {
        if (request.isOnboardMode())
        {
            return MAX_DOC_COLLECT_NUM;
        }
        else
        {
            return MAX_DOC_COLLECT_NUM_CLOUD;
        }

    }

    /**
     * This cap also sets the 11-document probe in generateSuggestions.
     */
    private static int MAX_DOC_COLLECT_NUM = 10;

    private static int MAX_DOC_COLLECT_NUM_CLOUD = 50;

    /**
     * Build geo query.
     */
    protected Query getGeoQuery(SuggestionRequest request, SuggestionContext context) throws IOException,
            ParseException
    {
        // The admin area takes precedence, then the context's local geo query, then a geohash
        // query around the user's coordinates built from the radius config.
        Query geoQuery = null;
        if (context.getAdminArea() != null)
        {
            geoQuery = PlaceSuggestionQueryHelper.getAdminAllFieldSuggestQuery(context.getAdminArea());
        }
        else if (context.getLocalPlaceGeoQuery() != null)
        {
            geoQuery = context.getLocalPlaceGeoQuery();
        }
        else
        {
            geoQuery = PlaceGeoQueryHelper.getSmartGeoHashQuery(request.getUserLat(), request.getUserLon(),
                    PlaceRadiusConfig.DENSE_FIRST_TIER_RADIUS, PlaceRadiusConfig.NEARBY_MAX_RADIUS,
                    PlaceRadiusConfig.getSuggestDistanceRangeArray());
        }

        return geoQuery;
    }
}
