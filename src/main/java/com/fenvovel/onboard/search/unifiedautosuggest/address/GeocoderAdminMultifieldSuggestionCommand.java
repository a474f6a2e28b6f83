/*
 * Builds Lucene queries for administrative-area autosuggest, searching the fields named by a
 * GeocoderMultifieldSearchPattern with their weights. getNameQuery requires every token to match
 * some field, exactly for finished tokens and by prefix for the one being typed. getPrefixQuery
 * instead treats every token as an optional prefix and, for the two city patterns, requires each
 * match to also satisfy a city type query. The pattern instance also decides the knowledge
 * suggestion type and the reported tags, and isSkipSearch decides whether any search runs.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractAdminSuggestionCommand;
import com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestionType;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;

public abstract class GeocoderAdminMultifieldSuggestionCommand extends AbstractAdminSuggestionCommand {

    /**
     * Chooses the fields and weights, the reported tags, the knowledge suggestion type and whether
     * a city type filter applies; it is compared by identity against the predefined patterns.
     */
    private GeocoderMultifieldSearchPattern pattern;

    public GeocoderAdminMultifieldSuggestionCommand(GeocoderMultifieldSearchPattern pattern) {
        this.pattern = pattern;
    }

    /**
     * Each token is a MUST DisjunctionMaxQuery over the pattern fields with tie-breaker 0, exact
     * for finished tokens and prefix for an unfinished last one; for example "san fr" gives exact
     * "san" plus prefix "fr".
     */
    protected Query getNameQuery(SuggestionRequest request, SuggestionContext context) throws IOException {
        List<String> tokens = tokenizeQuery(request, context);
        BooleanQuery nameQuery = new BooleanQuery();
        if (CollectionUtils.isNotEmpty(tokens)) {
            boolean lastTokenFinished = isLastTokenFinished(request.getQuery());
            int lastIdx = lastTokenFinished ? tokens.size() - 1 : tokens.size() - 2;

            //build exact match query for all tokens except the last token if last token is not finished
            for (int i = 0; i <= lastIdx; i++) {
                DisjunctionMaxQuery disjunctionMaxQuery = new DisjunctionMaxQuery(0);
                for (GeocoderMultifieldSearchPattern.GeocoderSearchField searchField : pattern.getFieldList()) {
                    disjunctionMaxQuery.add(createTokenQuery(tokens.get(i), searchField.getField(), searchField.getWeight()));
                }
                nameQuery.add(disjunctionMaxQuery, BooleanClause.Occur.MUST);
            }

            //build prefix match query for last token
            if (!lastTokenFinished) {
                DisjunctionMaxQuery disjunctionMaxQuery = new DisjunctionMaxQuery(0);
                for (GeocoderMultifieldSearchPattern.GeocoderSearchField searchField : pattern.getFieldList()) {
                    disjunctionMaxQuery.add(createPrefixTokenQuery(tokens.get(tokens.size() - 1), searchField.getField(), searchField.getWeight()));
                }
                nameQuery.add(disjunctionMaxQuery, BooleanClause.Occur.MUST);
            }
        }
        return nameQuery;
    }

    /**
     * Unlike getNameQuery, every token, finished or not, is a prefix clause and each is only
     * SHOULD, so a document needs to match just one token, and matching more tokens raises its
     * score.
     */
    protected Query getPrefixQuery(SuggestionRequest request, SuggestionContext context) throws IOException {
        List<String> tokens = tokenizeQuery(request, context);

        BooleanQuery booleanQuery = new BooleanQuery();

        // admin type query, only set for the city patterns
        Query adminTypeQuery = getAdminTypeQuery(request);

        if (CollectionUtils.isNotEmpty(tokens)) {
            for (int i = 0; i <= tokens.size() - 1; i++) {
                DisjunctionMaxQuery disjunctionMaxQuery = new DisjunctionMaxQuery(0);
                for (GeocoderMultifieldSearchPattern.GeocoderSearchField searchField : pattern.getFieldList()) {
                    disjunctionMaxQuery.add(createPrefixTokenWithTypeQuery(tokens.get(i), searchField.getField(), searchField.getWeight(), adminTypeQuery));
                }
                booleanQuery.add(disjunctionMaxQuery, BooleanClause.Occur.SHOULD);
            }
        }
        return booleanQuery;
    }

    /**
     * Both the prefix match and the type query are required, so for city patterns a document must
     * pass the city type query as well as match the prefix; the field weight is applied to the
     * combined clause.
     */
    protected Query createPrefixTokenWithTypeQuery(String query, String field, float boost, Query typeQuery) throws IOException {
        BooleanQuery booleanQuery = new BooleanQuery();
        Query exactPrefixQuery = LuceneQueryHelper.createExactPrefixQuery(query, field, UnifiedAnalyzerHelper.getQueryAnalyzer(AddressSchema.getStreetSchemaName()));
        booleanQuery.add(exactPrefixQuery, BooleanClause.Occur.MUST);
        booleanQuery.add(typeQuery, BooleanClause.Occur.MUST);
        booleanQuery.setBoost(boost);
        return booleanQuery;
    }

    protected Query getAdminTypeQuery(SuggestionRequest request) {
        Query query = null;
        // Identity comparison: only the two predefined city constants get the type query, not
        // another instance built with the same fields.
        if (pattern == GeocoderMultifieldSearchPattern.CITY_STATE_PATTERN
                || pattern == GeocoderMultifieldSearchPattern.CITY_ZIP_PATTERN) {
            query = GeocoderSuggestionQueryHelper.buildCityTypeQuery();
        }
        return query;
    }

    @Override
    protected KnowledgeSuggestionType getKnowledgeSuggestionType() {
        // CITY_STATE_PATTERN maps to CITY_STATE, CITY_ZIP_PATTERN to NEARBY_CITY_ZIP, and every
        // other pattern falls back to GLOBAL_ADMIN.
        if (pattern == GeocoderMultifieldSearchPattern.CITY_STATE_PATTERN) {
            return KnowledgeSuggestionType.CITY_STATE;
        } else if (pattern == GeocoderMultifieldSearchPattern.CITY_ZIP_PATTERN) {
            return KnowledgeSuggestionType.NEARBY_CITY_ZIP;
        } else {
            return KnowledgeSuggestionType.GLOBAL_ADMIN;
        }
    }

    protected List<String> tokenizeQuery(SuggestionRequest request, SuggestionContext context) throws IOException {
        return TokenUtility.getTokens("query", request.getQuery(), new StandardAnalyzer(Version.LUCENE_45));
    }

    /**
     * The weight is set on the inner match, which is required inside the wrapper.
     */
    protected Query createTokenQuery(String query, String field, float boost) throws IOException {
        BooleanQuery booleanQuery = new BooleanQuery();
        Query queryMatch = UnifiedLuceneQueryHelper.getQueryMatch(query, field, AddressSchema.getStreetSchemaName(), BooleanClause.Occur.MUST);
        queryMatch.setBoost(boost);
        booleanQuery.add(queryMatch, BooleanClause.Occur.MUST);
        return booleanQuery;
    }

    protected Query createPrefixTokenQuery(String query, String field, float boost) throws IOException {
        BooleanQuery booleanQuery = new BooleanQuery();
        // Built with the street schema's query analyzer; the weight goes on the wrapper.
        Query exactPrefixQuery = LuceneQueryHelper.createExactPrefixQuery(query, field, UnifiedAnalyzerHelper.getQueryAnalyzer(AddressSchema.getStreetSchemaName()));
        booleanQuery.add(exactPrefixQuery, BooleanClause.Occur.SHOULD);

        booleanQuery.setBoost(boost);
        return booleanQuery;
    }

    protected boolean isLastTokenFinished(String query) {
        // Only a trailing space marks the last token as complete for getNameQuery; getPrefixQuery
        // ignores this check.
        return query.endsWith(" ");
    }

    @Override
    protected List<Tag> getMatchedFieldList() {
        return pattern.getTagList();
    }

    /**
     * Skips when this component already has a group of this task type in the context, when
     * tokenizing throws, or when fewer than two tokens result; for example "boston" alone is
     * skipped and "boston ma" proceeds.
     */
    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> request, ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response) {
        SuggestionRequest _request = request.getRequest();
        SuggestionContext _context = context.getContext();
        List<SuggestionCandidates> candidatesList = _context.getSuggestionCandidates(getComponent());
        for (SuggestionCandidates candidates : candidatesList) {
            List<SuggestionGroup> groups = candidates.getGroups();
            for (SuggestionGroup group : groups) {
                if (getTaskType().equals(group.getType())) {
                    return true;
                }
            }
        }
        List<String> tokens;
        try {
            tokens = tokenizeQuery(_request, _context);
        } catch (IOException e) {
            return true;
        }
        if (tokens.size() < 2) {
            return true;
        }
        return false;
    }
}
