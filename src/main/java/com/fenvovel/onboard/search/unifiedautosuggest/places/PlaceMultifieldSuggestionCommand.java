/*
 * Base for place suggestion commands that match a multi-token query across the weighted fields of
 * a PlaceMultifieldSearchPattern. getNameQuery splits the query into tokens with category
 * recognition and builds one required DisjunctionMaxQuery per token, treating an unfinished last
 * token as a prefix. isSkipSearch stops the search when a group of this task type already exists
 * or the query has fewer than two analyzer tokens. Each returned suggestion is tagged with the
 * pattern's tag list.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryTokenUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryTokenUnderstanding;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractPlaceSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.places.PlaceMultifieldSearchPattern.PlaceSearchField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.spans.SpanPositionRangeQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.util.Version;

public abstract class PlaceMultifieldSuggestionCommand extends AbstractPlaceSuggestionCommand {


    /**
     * Returned by getRecallSize as the number of results to recall.
     */
    private static int PLACE_MULTIFIELD_RECALL_SIZE = 5;

    /**
     * Queries with fewer analyzer tokens than this are skipped in isSkipSearch.
     */
    private static int MIN_TOKEN_NUM = 2;

    /*
     * Default search pattern
     */
    private PlaceMultifieldSearchPattern pattern;

    /*
     * Default name field
     */
    private PlaceSearchField defaultNameField;

    public PlaceMultifieldSuggestionCommand(PlaceMultifieldSearchPattern pattern) {
        this.pattern = pattern;

        // The name field is looked up once; getNameQuery compares fields with equals, which
        // PlaceSearchField does not override, so only a field object taken from the pattern itself
        // can match.
        defaultNameField = getNameField(pattern);
    }

    protected Query getNameQuery(SuggestionRequest request, SuggestionContext context) throws IOException {
        List<QueryTokenUnderstanding> tokenList = tokenizeQuery(request, context);


        boolean isLastTokenFinished = isLastTokenFinished(request.getQuery());

        /*
         * All tokens but an unfinished last one are matched exactly; an unfinished last token is matched as a
         * prefix.
         */
        boolean hasLastTokenPrefix = false;
        // Example: "pizza ne" with two tokens gives endIndex 0, so "pizza" is matched exactly and
        // "ne" as a prefix; "pizza new " gives endIndex 1 and all tokens are exact.
        int endIndex = 0;
        if (!isLastTokenFinished) {
            hasLastTokenPrefix = true;
            endIndex = tokenList.size() - 2;
        } else {
            endIndex = tokenList.size() - 1;
        }

        BooleanQuery inquiryQuery = new BooleanQuery();


        for (int i = 0; i <= endIndex; i++) {
            // A tie multiplier of 0 makes each token score only its best-matching field, so adding
            // fields does not add up scores.
            DisjunctionMaxQuery maxQuery = new DisjunctionMaxQuery(0.0f);
            if (tokenList.get(i).isCategory()) {
                // A category token can match either the name text or any of its category ids.
                maxQuery.add(createNameCategoryTokenQuery(tokenList.get(i), defaultNameField.getField(),
                        defaultNameField.getWeight()));

                // WORKAROUND for name-category mixed search
                if (tokenList.get(i).getToken().indexOf(" ") != -1) {
                    // A category token with a space in it is matched only through the
                    // name-or-category clause, and the plain field clauses are skipped.
                    inquiryQuery.add(maxQuery, Occur.MUST);
                    continue;
                }
            }


            for (PlaceSearchField field : pattern.getFieldList()) {

                // For a single-word category token the name field is already covered by the
                // category clause above.
                if (tokenList.get(i).isCategory() && field.equals(defaultNameField)) {
                    continue;
                }

                maxQuery.add(createTokenQuery(tokenList.get(i), field.getField(), field.getWeight()));
            }

            // Every token must match in at least one field, because each per-token clause is MUST.
            inquiryQuery.add(maxQuery, Occur.MUST);
        }

        // Handle last token
        if (!isLastTokenFinished && hasLastTokenPrefix) {
            DisjunctionMaxQuery maxQuery = new DisjunctionMaxQuery(0.0f);

            // Example: with PLACE_MULTIFIELD_PATTERN and a last token "n", the first listed field,
            // NAME_WORDGRAM_EXACT, is dropped, so one letter is prefix-matched only against city,
            // street and the other fields.
            List<PlaceSearchField> noFistNameFields = pattern.getFieldList();
            // if the last token is 1 letters (skip the first name field).
            if (pattern.getFieldList().size() > 1 && tokenList.get(tokenList.size() - 1).getToken().length() <= 1) {
                noFistNameFields = pattern.getFieldList().subList(1, pattern.getFieldList().size());
            }


            QueryTokenUnderstanding understanding = tokenList.get(tokenList.size() - 1);

            if (understanding.isCategory()) {
                maxQuery.add(createNameCategoryTokenQuery(understanding, defaultNameField.getField(),
                        defaultNameField.getWeight()));

                // WORKAROUND for name-category mixed search
                if (understanding.getToken().indexOf(" ") != -1) {
                    inquiryQuery.add(maxQuery, Occur.MUST);
                    // Returning early is the same as falling through, because this is the last
                    // clause added.
                    return inquiryQuery;
                }
            }

            for (PlaceSearchField field : noFistNameFields) {
                if (understanding.isCategory() && field.equals(defaultNameField)) {
                    continue;
                }

                // Prefix matching lets a partly typed word match any value of the field that
                // begins with it.
                maxQuery.add(createPrefixTokenQuery(understanding.getToken(), field.getField(),
                        field.getWeight()));
            }

            inquiryQuery.add(maxQuery, Occur.MUST);
        }

        return inquiryQuery;
    }

    /**
     * Returns the first field whose name starts with NAME_WORDGRAM, in list order, or else
     * DEFAULT_NAME_FIELD.
     */
    protected static PlaceSearchField getNameField(PlaceMultifieldSearchPattern pattern) {
        for (PlaceSearchField field : pattern.getFieldList()) {
            if (field.getField().startsWith("NAME_WORDGRAM")) {
                return field;
            }
        }

        return PlaceSearchField.DEFAULT_NAME_FIELD;
    }

    /**
     * The exact match is required and boosted by the field weight. For name fields an optional
     * span clause adds score when the raw token appears as a term in the first two positions,
     * since the span must end by position 2.
     */
    protected Query createTokenQuery(QueryTokenUnderstanding token, String fieldName, float weight) throws IOException {
        BooleanQuery query = new BooleanQuery();

        Query matchQuery = SchemaPlaceQueryBuilder.getInstance().getExactMatchQuery(token.getToken(), fieldName);
        matchQuery.setBoost(weight);
        query.add(matchQuery, Occur.MUST);

        if (fieldName.startsWith("NAME_WORDGRAM")) {
            query.add(
                    new SpanPositionRangeQuery(
                            new SpanTermQuery(new Term(fieldName, token.getToken())),
                            0,
                            2
                    ),
                    Occur.SHOULD
            );
        }

        return query;
    }

    /**
     * Both clauses are SHOULD, so a document qualifies through the name text or through any
     * category id, and no boost is applied here.
     */
    protected Query createNameCategoryTokenQuery(QueryTokenUnderstanding token, String fieldName, float weight)
            throws IOException {
        BooleanQuery query = new BooleanQuery();

        query.add(SchemaPlaceQueryBuilder.getInstance().getExactMatchQuery(token.getToken(), fieldName),
                Occur.SHOULD);

        // Category ids are turned into strings to match the CATEGORY_ID field through
        // getExactMatchQuery.
        List<String> idsList = new ArrayList<String>();
        for (Integer id : token.getCategoryIdList()) {
            idsList.add(String.valueOf(id));
        }
        query.add(SchemaPlaceQueryBuilder.getInstance().getExactMatchQuery(idsList,
                "CATEGORY_ID"), Occur.SHOULD);

        return query;
    }

    /**
     * Same construction as the QueryTokenUnderstanding variant, but takes a raw token string.
     */
    protected Query createTokenQuery(String token, String fieldName, float weight) throws IOException {
        BooleanQuery query = new BooleanQuery();

        Query matchQuery = SchemaPlaceQueryBuilder.getInstance().getExactMatchQuery(token, fieldName);
        matchQuery.setBoost(weight);
        query.add(matchQuery, Occur.MUST);

        if (fieldName.startsWith("NAME_WORDGRAM")) {
            query.add(
                    new SpanPositionRangeQuery(
                            new SpanTermQuery(new Term(fieldName, token)),
                            0,
                            2
                    ),
                    Occur.SHOULD
            );
        }

        return query;
    }

    protected Query createPrefixTokenQuery(String token, String fieldName, float weight) throws IOException {
        // The token is wrapped in a one-element list for getExactPrefixQuery, and the result is
        // boosted by the field weight.
        Query query = SchemaPlaceQueryBuilder.getInstance().getExactPrefixQuery(Arrays.asList(token), fieldName);
        query.setBoost(weight);

        return query;
    }

    protected List<String> simpleTokenizeQuery(SuggestionRequest request, SuggestionContext context) throws IOException {
        // Used only to count tokens in isSkipSearch; the query tokens themselves come from
        // tokenizeQuery.
        return TokenUtility.getTokens("query", request.getQuery(), new StandardAnalyzer(Version.LUCENE_45));
    }

    protected List<QueryTokenUnderstanding> tokenizeQuery(SuggestionRequest request, SuggestionContext context)
            throws IOException {
        return CategoryTokenUnderstander.recognizeCategoryToken(request.getQuery(), context.getLanguages());
    }

    protected boolean isLastTokenFinished(String query) {
        // Example: "pizza " counts as finished, while "pizza" leaves "pizza" to be matched as a
        // prefix.
        return query.endsWith(" ");
    }

    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context) {
        return PLACE_MULTIFIELD_RECALL_SIZE;
    }

    @Override
    protected boolean shouldSkipCache() {
        return false;
    }


    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();


        /*
         * if a group of this task type already exists, skip the search
         */
        List<SuggestionCandidates> suggestionList = context.getSuggestionCandidates(getComponent());
        // Any earlier group in this component whose type equals getTaskType makes a second search
        // redundant.
        for (SuggestionCandidates sc : suggestionList) {
            for (SuggestionGroup g : sc.getGroups()) {
                if (getTaskType().equals(g.getType())) {
                    return true;
                }
            }
        }


        List<String> tokens = null;
        try {
            tokens = simpleTokenizeQuery(request, context);
        } catch (IOException e) {
            // A failure while tokenizing is treated as a reason to skip the search, not as an
            // error.
            return true;
        }

        // Example: the single token "pizza" is fewer than 2, so the search is skipped.
        if (tokens.size() < MIN_TOKEN_NUM) {
            return true;
        }

        return false;
    }

    @Override
    protected List<Suggestion> convertToSuggestionsFromDocsIds(SuggestionRequest request, Collection<Document> docIds)
            throws IOException {
        List<Suggestion> suggestionList = super.convertToSuggestionsFromDocsIds(request, docIds);

        for (Suggestion suggestion : suggestionList) {
            // Every suggestion gets the same tag list instance from the pattern.
            suggestion.setMatchedFieldList(pattern.getTagList());
        }


        return suggestionList;
    }

    @Override
    protected List<Tag> getMatchedFieldList() {
        return pattern.getTagList();
    }

}
