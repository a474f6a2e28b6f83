/*
 * Builds Lucene queries for address autosuggest from the typed text, searching several
 * street-index fields at once with per-field weights taken from a GeocoderMultifieldSearchPattern.
 * getNameQuery tokenizes the query with tokenizeQuery and turns each token into a
 * DisjunctionMaxQuery across the pattern's fields. Completed tokens use exact matching through
 * createTokenQuery, and a token still being typed uses prefix matching through
 * createPrefixTokenQuery. getDoorRangeQuery separately turns digit runs in the query into
 * door-number terms. isSkipSearch decides whether the search runs at all, and the pattern's tag
 * list is set on every suggestion the parent class returns.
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
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.searchers.StreetSearcher;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractAddressSuggestionCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;

public abstract class GeocoderAddressMultifieldSuggestionCommand extends AbstractAddressSuggestionCommand {

    /**
     * Supplies the searched fields, their weights and the tags reported on results; it is the only
     * per-instance state.
     */
    private GeocoderMultifieldSearchPattern pattern;

    public GeocoderAddressMultifieldSuggestionCommand(GeocoderMultifieldSearchPattern pattern) {
        this.pattern = pattern;
    }

    /**
     * Each DisjunctionMaxQuery is a MUST clause, so every token must hit at least one pattern
     * field, and with tie-breaker 0 a token scores only by its best field. An empty token list
     * yields an empty BooleanQuery.
     */
    protected Query getNameQuery(SuggestionRequest request, SuggestionContext context) throws IOException {
        List<String> tokens = tokenizeQuery(request, context);
        BooleanQuery nameQuery = new BooleanQuery();
        if (CollectionUtils.isNotEmpty(tokens)) {
            boolean lastTokenFinished = isLastTokenFinished(request.getQuery());
            // Example: "main st" with no trailing space gives lastIdx 0, so "main" is exact and
            // "st" a prefix; "main st " gives lastIdx 1 and both are exact; a lone unfinished "ma"
            // gives -1, skipping the loop and leaving only the prefix clause.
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


    protected List<String> tokenizeQuery(SuggestionRequest request, SuggestionContext context) throws IOException {
        // The same tokens drive query building and the two-token check in isSkipSearch, so a
        // change of analyzer affects both.
        return TokenUtility.getTokens("query", request.getQuery(), new StandardAnalyzer(Version.LUCENE_45));
    }

    protected Query createTokenQuery(String query, String field, float boost) throws IOException {
        BooleanQuery booleanQuery = new BooleanQuery();
        Query queryMatch = UnifiedLuceneQueryHelper.getQueryMatch(query, field, AddressSchema.getStreetSchemaName(), BooleanClause.Occur.MUST);
        queryMatch.setBoost(boost);
        booleanQuery.add(queryMatch, BooleanClause.Occur.MUST);
        return booleanQuery;
    }

    protected Query createPrefixTokenQuery(String query, String field, float boost) throws IOException {
        BooleanQuery booleanQuery = new BooleanQuery();
        // Unlike createTokenQuery, where the weight goes on the inner match, here the boost is set
        // on the wrapper around the prefix query.
        Query exactPrefixQuery = LuceneQueryHelper.createExactPrefixQuery(query, field, UnifiedAnalyzerHelper.getQueryAnalyzer(AddressSchema.getStreetSchemaName()));
        booleanQuery.add(exactPrefixQuery, BooleanClause.Occur.SHOULD);
        booleanQuery.setBoost(boost);
        return booleanQuery;
    }

    protected boolean isLastTokenFinished(String query) {
        // Only a trailing space counts as finishing the last token; any other ending leaves it
        // matched as a prefix.
        return query.endsWith(" ");
    }

    /**
     * Returns null when the query holds no digits, or as soon as getDoorRange returns null for any
     * candidate, dropping terms already added. Otherwise each door term becomes an optional clause
     * on the door-number field, so matching any one suffices, and the whole query carries boost 5.
     */
    protected Query getDoorRangeQuery(SuggestionRequest request) {
        List<String> doorsCandidates = getAllDoorNumberCandidates(request.getQuery());
        if (!doorsCandidates.isEmpty()) {
            BooleanQuery query = new BooleanQuery();
            for (String doorCandidate : doorsCandidates) {
                String[] doorRange = StreetSearcher.getDoorRange(doorCandidate);
                if (doorRange == null) {
                    return null;
                }
                for (String s : doorRange) {
                    Term term = new Term(AddressSchema.STR_INDEXED_DOORNUM.getField(), s);
                    TermQuery termQuery = new TermQuery(term);
                    query.setBoost(5.0f);
                    query.add(termQuery, BooleanClause.Occur.SHOULD);
                }
            }
            return query;
        } else {
            return null;
        }
    }

    protected List<String> getAllDoorNumberCandidates(String query) {
        List<String> doors = new ArrayList<>();
        // Java's \d matches only 0-9, so each maximal digit run becomes one candidate in order of
        // appearance: "12a-34 main" yields [12, 34].
        Pattern compile = Pattern.compile("\\d+");
        Matcher matcher = compile.matcher(query);
        while (matcher.find()) {
            String match = matcher.group();
            doors.add(match);
        }
        return doors;
    }

    protected String getFirstQueryTermNumeric(String query) {
        // The lazy .*? stops before the first digit and (\d+) takes that whole run, so "apt 12b"
        // gives "12". With no digits the pattern fails to match, the query comes back unchanged,
        // and the first-character check returns null, as for "main".
        String door = query.replaceFirst(".*?(\\d+).*", "$1");
        if (StringUtils.isNotBlank(door) && Character.isDigit(door.charAt(0))) {
            return door;
        } else {
            return null;
        }
    }

    @Override
    protected List<Suggestion> convertToSuggestionsFromDocsIds(StreetRegion streetRegion, SuggestionRequest request, List<Integer> docIds) throws Exception {
        List<Suggestion> suggestions = super.convertToSuggestionsFromDocsIds(streetRegion, request, docIds);
        for (Suggestion suggestion : suggestions) {
            // Replaces whatever matched fields the parent set with this pattern's tags.
            suggestion.setMatchedFieldList(pattern.getTagList());
        }
        return suggestions;
    }

    @Override
    protected List<Tag> getMatchedFieldList() {
        return pattern.getTagList();
    }

    /**
     * Skips when the context already holds a group of this command's task type for its component,
     * when tokenizing fails, or when the query has fewer than two tokens, so a one-word query like
     * "main" never runs this search.
     */
    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> request, ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response) {
        SuggestionRequest _request = request.getRequest();
        SuggestionContext _context = context.getContext();
        List<SuggestionCandidates> candidatesList = _context.getSuggestionCandidates(getComponent());
        for(SuggestionCandidates candidates : candidatesList) {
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
        if(tokens.size() < 2){
            return true;
        }
        return false;
    }

}
