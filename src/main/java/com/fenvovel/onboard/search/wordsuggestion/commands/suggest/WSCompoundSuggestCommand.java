/*
 * Suggests multi-word completions for a one-box, default-intent query by matching runs of tokens
 * against tag patterns. WSSuggestPatternGenerator supplies the patterns, and the choice depends on
 * whether the query has a door number or zip. For each pattern, every token list from the query is
 * tried: all tokens but the last must match exactly, and the last is prefix-searched. Each
 * distinct prefix-match name then becomes a candidate appended to the context's list for that
 * pattern key. Its name is also added to the context's word set for the last tag.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest;

import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSPatternCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSQuery;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSSuggestPattern;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTermCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTokenList;
import com.fenvovel.onboard.search.wordsuggestion.ranking.WSScore;
import com.fenvovel.onboard.search.wordsuggestion.search.WSSearcher;
import com.fenvovel.onboard.search.wordsuggestion.search.WSSearcherRequest;
import com.fenvovel.onboard.search.wordsuggestion.search.WSSuggestPatternGenerator;
import com.fenvovel.onboard.search.wordsuggestion.util.WSTermUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WSCompoundSuggestCommand
        extends
        SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>
{
    @Override
    protected boolean isSkipped(
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            ResponseWrapper<WordSuggestionResponse> responseWrapper)
    {
        WordSuggestionRequest request = requestWrapper.getRequest();
        WordSuggestionContext context = contextWrapper.getContext();
        WSQuery query = context.getQuery();

        // Earlier steps may already have filled the request, so with limit 10 and a word count of
        // 10 this step is skipped. Empty queries, multi-box queries and any intent other than
        // WS_DEFAULT are skipped too.
        if (query.isEmptyQuery() || query.isMultiBoxQuery()
                || context.getWordCount() >= request.getLimit()
                || request.getIntent() != Intent.WS_DEFAULT)
            return true;
        return false;
    }

    @Override
    protected void doExecute(
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            ResponseWrapper<WordSuggestionResponse> responseWrapper)
            throws SearchFlowException
    {
        WordSuggestionRequest request = requestWrapper.getRequest();
        WordSuggestionContext context = contextWrapper.getContext();
        WSQuery query = context.getQuery();

        WSSuggestPatternGenerator patternGenerator = new WSSuggestPatternGenerator();
        List<WSSuggestPattern> patternList = patternGenerator
                .getCompoundPatternList(query.hasDoorOrZipInQuery());

        // Timeout and limit are checked only between patterns, so a single pattern can add more
        // candidates than the limit still allows.
        for (WSSuggestPattern pattern : patternList)
        {
            // Time out or limit reached, break now
            if (context.isTimeOut()
                    || context.getWordCount() >= request.getLimit())
                break;

            suggestPattern(pattern, request, context);
        }
    }

    private void suggestPattern(WSSuggestPattern pattern,
            WordSuggestionRequest request, WordSuggestionContext context)
    {
        // construct query according to pattern
        WSQuery query = context.getQuery();

        // Each returned token list is tried separately against the pattern, and every result is
        // collected.
        List<WSTokenList> tokenList = query.getTokenList(pattern.getTagCount());

        // Results are appended to the list the context returns for this pattern key; nothing else
        // writes them back to the context.
        List<WSPatternCandidate> candidateList = context
                .getPatternCandidateList(pattern.getKey());

        for (WSTokenList tkList : tokenList)
        {
            List<WSPatternCandidate> result = suggestByToken(tkList, pattern,
                    request, context);

            candidateList.addAll(result);
        }
    }

    private List<WSPatternCandidate> suggestByToken(WSTokenList tokenList,
            WSSuggestPattern pattern, WordSuggestionRequest request,
            WordSuggestionContext context)
    {
        // Pattern and token list are iterators reused across attempts, so both are rewound first;
        // without this, a second token list would start partway through the pattern.
        pattern.reset();
        tokenList.reset();

        WSPatternCandidate pattenCandidate = new WSPatternCandidate();

        boolean success = true;

        // exactly search for all words but last
        while (pattern.hasNext() && tokenList.hasNext() && !pattern
                .isLastTag())
        {
            WSTermCandidate termCandidate = exactSuggest(tokenList.next(),
                    pattern.next(), request, context);

            if (null == termCandidate)
            {
                success = false;
                break;
            } else
            {
                pattenCandidate.addTermCandidate(termCandidate);
            }
        }

        // prefix search for last word
        if (success)
        {
            // After the loop, the next tag is the pattern's last one.
            Tag tag = pattern.next();

            // merge words withe same names
            List<WSTermCandidate> termCandidates = prefixSuggest(
                    tokenList.next(), tag, request, context);

            // The word set is looked up under tag.toString(), the same key WSSimpleSuggestCommand
            // uses when it stores its words.
            return mergeResult(pattenCandidate, termCandidates, tag,
                    context.getWordSet(tag.toString()));
        }

        return new ArrayList<WSPatternCandidate>();
    }

    /**
     * Groups the prefix matches by name and scores each name for the tag. It returns one candidate
     * per name, in score-list order, each made of the exact-match prefix plus that name's first
     * term. Unlike WSSimpleSuggestCommand, this method does not skip names already in the word
     * set.
     */
    private List<WSPatternCandidate> mergeResult(
            WSPatternCandidate patternCandidate,
            List<WSTermCandidate> termCandidatesList, Tag tag,
            Set<String> wordSet)
    {
        List<WSPatternCandidate> result = new ArrayList<WSPatternCandidate>();

        // merge words withe same names, eg: car wash and car-wash
        Map<String, List<WSTermCandidate>> groupMap = WSTermUtil
                .getWordMap(WSTermUtil
                        .mergeTermCandidateByName(termCandidatesList));

        // score by name
        List<WSScore> scoreList = WSTermUtil.getScoreList(groupMap, tag);

        for (WSScore score : scoreList)
        {
            String name = score.getKey();
            List<WSTermCandidate> list = groupMap.get(name);

            if (!list.isEmpty())
            {
                // only need the top one in each word. eg: apple and apple's
                WSPatternCandidate candidate = new WSPatternCandidate(
                        patternCandidate);
                candidate.addTermCandidate(list.get(0));
                result.add(candidate);

                wordSet.add(name);
            }
        }
        return result;
    }

    /**
     * The searcher request is built from the query text, the context's geohash list, languages and
     * timer, and the request's anchor point.
     */
    private WSSearcherRequest generateRequest(String query, Tag tag,
            WordSuggestionRequest request, WordSuggestionContext context)
    {
        WSSearcherRequest searcherRequest = new WSSearcherRequest();
        searcherRequest.setQuery(query);
        searcherRequest.setGeoHashList(context.getGeoHashList());
        searcherRequest.setLangList(context.getLangList());
        searcherRequest.setPoint(request.getAnchorPoint());
        searcherRequest.setTimer(context.getTimer());
        return searcherRequest;
    }

    /**
     * The searcher is chosen by tag and anchor point, and returns one candidate or null; a null
     * stops the pattern attempt in suggestByToken.
     */
    private WSTermCandidate exactSuggest(String query, Tag tag,
            WordSuggestionRequest request, WordSuggestionContext context)
    {
        WSSearcher searcher = WSSearcher
                .getSearcher(tag, request.getAnchorPoint());
        return searcher.exactSearch(generateRequest(query, tag, request,
                context));
    }

    /**
     * Returns every match for the last, possibly unfinished, word; mergeResult then narrows these
     * to one per name.
     */
    private List<WSTermCandidate> prefixSuggest(String query, Tag tag,
            WordSuggestionRequest request, WordSuggestionContext context)
    {
        WSSearcher searcher = WSSearcher
                .getSearcher(tag, request.getAnchorPoint());
        return searcher.prefixSearch(generateRequest(query, tag, request,
                context));
    }

}
