/*
 * Turns a multibox suggestion request into a cursor of name candidates for street, cross-street
 * and brand tags. register() binds this class to those tags under the autosuggestion source.
 * prefixSearch() then resets state, stores the request and queries the suggestion service through
 * search(). It keeps only candidates whose normalized name matches the tag's query text and puts
 * them in candidateList, which callers walk with hasNext() and next() using candidateIndex as the
 * shared cursor. Exact search always reports no result.
 */
package com.fenvovel.onboard.search.wordsuggestion.search;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.tag.TagQ;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.MatchType;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.MultiBoxQuery;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WordMatchResult;
import com.fenvovel.onboard.search.wordsuggestion.util.AutoSuggestionUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;

class AutoSuggestionSearcher extends NameSearcher {
    /**
     * Filtered results of the last prefixSearch; reset clears it, so results never carry over from
     * one search to the next.
     */
    private List<NameCandidate> candidateList;
    /**
     * Cursor into candidateList that next() advances; hasNext() compares it with the list size.
     */
    int candidateIndex = 0;

    @Override
    protected void reset() {
        super.reset();
        candidateList.clear();
        candidateIndex = 0;
    }

    public AutoSuggestionSearcher() {
        this(Tag.UNKNOWN);
    }

    public AutoSuggestionSearcher(Tag tag) {
        super(tag);
        candidateList = new ArrayList<NameCandidate>();
    }

    /**
     * Each factory passes the requested tag to the new searcher, so getQuery later picks the
     * section of the multibox query that matches that tag.
     */
    public static void register() {
        NameSearcher.registerFactory(Tag.STREET, NameSource.AUTOSUGGESTION, new Factory() {
            @Override
            public NameSearcher getInstance(Tag tag, NameSource nameSource) {
                return new AutoSuggestionSearcher(tag);
            }
        });

        NameSearcher.registerFactory(Tag.XSTREET, NameSource.AUTOSUGGESTION, new Factory() {
            @Override
            public NameSearcher getInstance(Tag tag, NameSource nameSource) {
                return new AutoSuggestionSearcher(tag);
            }
        });

        NameSearcher.registerFactory(Tag.BRAND, NameSource.AUTOSUGGESTION, new Factory() {
            @Override
            public NameSearcher getInstance(Tag tag, NameSource nameSource) {
                return new AutoSuggestionSearcher(tag);
            }
        });
    }


    @Override
    public boolean prefixSearch(NameSearcherRequest request) {
        reset();
        // setArguments must succeed first, because getQuery and search both read searcherRequest.
        if (!setArguments(request)) return false;
        setPrefixSearch();

        TagQ queryTagQuery = AutoSuggestionUtils.buildTagQuery(request.getMultiBoxQuery(), tag);
        List<NameCandidate> finalCandidates = null;
        try {
            // A SearchFlowException from the suggestion call is swallowed and leaves
            // finalCandidates null, so a failed call is handled the same as an empty response and
            // returns false below.
            finalCandidates = search(queryTagQuery, request.getAnchorPoint(), request.getLocale(), searcherRequest.getNameCandidates(), searcherRequest.getLimit());
        } catch (SearchFlowException e) {
        }

        if (finalCandidates == null || finalCandidates.isEmpty()) return false;

        List<NameCandidate> filtedCandidates = new ArrayList<>();
        for (NameCandidate candidate : finalCandidates) {
            // Matches the tag's query text against the candidate's normalized name. MISMATCH
            // entries are dropped; the rest have the matched word, its prefix and the match type
            // written onto the candidate object itself.
            WordMatchResult resultInCandidate = Util.getMatchedWord(getQuery(), candidate.getNormalizedName());
            if (resultInCandidate.getType().equals(MatchType.MISMATCH)) continue;
            candidate.setWord(resultInCandidate.getWord());
            candidate.setWordPrefix(resultInCandidate.getWordPrefix());
            candidate.setMatchType(resultInCandidate.getType());
            filtedCandidates.add(candidate);
        }
        candidateList.addAll(filtedCandidates);
        candidateIndex = 0;
        // Reports success even when every candidate was filtered out; in that case hasNext() is
        // false straight away.
        successful = true;
        return successful;
    }

    @Override
    public boolean exactSearch(NameSearcherRequest request) {
        return false;
    }

    @Override
    public boolean hasNext() {
        if (candidateList.isEmpty()) return false;
        return candidateIndex < candidateList.size();
    }

    @Override
    public NameCandidate next() {
        // No bounds check: calling this after hasNext() returns false throws
        // IndexOutOfBoundsException.
        return candidateList.get(candidateIndex++);
    }

    @Override
    public boolean retrieveName(NameCandidate candidate) {
        // Performs no lookup and reports success for any candidate.
        return true;
    }

    @Override
    public List<NameCandidate> retrieveNames(NameCandidate candidate) {
        List<NameCandidate> list = new ArrayList<NameCandidate>();
        // Returns a one-element list holding a new NameCandidate built from the given one, not the
        // caller's instance.
        list.add(new NameCandidate(candidate));
        return list;
    }

    /**
     * Returns an empty string when the request has no multibox query or the tag is not BRAND,
     * STREET or XSTREET; BRAND reads the place section of the query.
     */
    private String getQuery() {
        MultiBoxQuery queries = searcherRequest.getMultiBoxQuery();
        if (null == queries) return "";

        if (tag.equals(Tag.BRAND)) {
            return Util.joinSentenceForQuery(queries.getPlaceQuery());
        } else if (tag.equals(Tag.STREET)) {
            return Util.joinSentenceForQuery(queries.getStreetQuery());
        } else if (tag.equals(Tag.XSTREET)) {
            return Util.joinSentenceForQuery(queries.getXstreetQuery());
        } else {
            return "";
        }
    }

    private List<NameCandidate> getCandidates(MultiboxSuggestionResponse suggestionsResp) {
        List<NameCandidate> nameCandidateList = new ArrayList<>();
        // Validated word candidates come first and converted suggestions follow, and prefixSearch
        // filters and serves them in that order.
        if (CollectionUtils.isNotEmpty(suggestionsResp.getValidatedWordCandidateList())) {
            nameCandidateList.addAll(suggestionsResp.getValidatedWordCandidateList());
        }
        if (CollectionUtils.isNotEmpty(suggestionsResp.getSuggestion())) {
            List<NameCandidate> suggestionList = AutoSuggestionUtils.convertCandidates(suggestionsResp.getSuggestion(), tag);
            if(CollectionUtils.isNotEmpty(suggestionList))
                nameCandidateList.addAll(suggestionList);
        }
        return nameCandidateList;
    }

    public List<NameCandidate> search(TagQ tagQuery, GeoPoint anchorPoint, Locale locale, List<NameCandidate> nameCandidates, int limit) throws SearchFlowException {
        MultiboxSuggestionRequest suggestionsRequest = AutoSuggestionUtils.createAutoSuggestionMultiboxRequest(tagQuery, searcherRequest);
        RequestWrapper<MultiboxSuggestionRequest> requestWrapper = new RequestWrapper<MultiboxSuggestionRequest>();
        // A timeout is passed on only when the request marks it as valid; otherwise no maximum
        // timeout is set on the wrapper.
        if (searcherRequest.isValidTimeout()) {
            requestWrapper.setMaxTimeout(searcherRequest.getTimeout());
        }
        requestWrapper.setRequest(suggestionsRequest);
        ResponseWrapper<MultiboxSuggestionResponse> responseWrapper = AutoSuggestionUtils.suggest(requestWrapper);
        // A null wrapper or null response yields an empty list, not null, so prefixSearch sees
        // null only when an exception was swallowed.
        if (null != responseWrapper) {
            if (responseWrapper.getResponse() != null)
                return getCandidates(responseWrapper.getResponse());
        }
        return new ArrayList<>();
    }

}
