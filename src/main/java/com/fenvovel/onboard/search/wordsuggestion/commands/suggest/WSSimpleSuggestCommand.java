/*
 * Runs one prefix search for a single tag and records the best-scoring distinct names in the
 * context. The skip rules combine WSBaseCommand's check with a per-intent filter on the tag.
 * doExecute first calls prepare, which picks a searcher, fills the reused searcher request for
 * this tag's box and clears last run's state. suggest then keeps the top term of each name in
 * score order until timeout or limit. Finally setResult stores the words and candidates under the
 * tag's name. The fields carry state from prepare to setResult, so two runs must not use one
 * instance at the same time.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSMultiBoxQuery;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSPatternCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSQuery;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTermCandidate;
import com.fenvovel.onboard.search.wordsuggestion.ranking.WSScore;
import com.fenvovel.onboard.search.wordsuggestion.search.WSSearcher;
import com.fenvovel.onboard.search.wordsuggestion.search.WSSearcherRequest;
import com.fenvovel.onboard.search.wordsuggestion.util.WSTermUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WSSimpleSuggestCommand extends WSBaseCommand
{
    private Tag tag;
    private Intent intent;
    /**
     * Null after the one-argument constructor; prepare replaces it on every run.
     */
    private WSSearcher searcher;
    private WSSearcherRequest searcherRequest;

    /**
     * Names kept in this run; it drops repeats and also gives the count that is checked against
     * the limit.
     */
    private Set<String> wordSet;

    private List<WSPatternCandidate> patternCandidateList;

    /**
     * The intent starts as WS_DEFAULT, and prepare overwrites it with the request's intent.
     */
    public WSSimpleSuggestCommand(Tag tag)
    {
        this(tag, Intent.WS_DEFAULT, null, new WSSearcherRequest(),
                new HashSet<String>(),
                new ArrayList<WSPatternCandidate>());
    }

    public WSSimpleSuggestCommand(Tag tag, Intent intent, WSSearcher searcher,
            WSSearcherRequest searcherRequest, Set<String> wordSet,
            List<WSPatternCandidate> patternCandidateList)
    {
        this.tag = tag;
        this.intent = intent;
        this.searcher = searcher;
        this.searcherRequest = searcherRequest;
        this.wordSet = wordSet;
        this.patternCandidateList = patternCandidateList;
    }

    /**
     * WS_DEFAULT runs every tag except XSTREET. STREET and INTERSECTION run only STREET, ADMIN
     * runs only CITY and TOP_CITY, and PLACE runs only BRAND, AIRPORT and LANDMARK. Any other
     * intent runs. TOP_BRAND with PLACE intent, for example, is skipped.
     */
    private boolean isSkipped(Intent intent)
    {
        if (intent == Intent.WS_DEFAULT)
            return tag == Tag.XSTREET;

        if (intent == Intent.STREET || intent == Intent.INTERSECTION)
            return tag != Tag.STREET;

        if (intent == Intent.ADMIN)
            return tag != Tag.CITY && tag != Tag.TOP_CITY;

        if (intent == Intent.PLACE)
            return tag != Tag.BRAND && tag != Tag.AIRPORT && tag != Tag.LANDMARK;

        return false;
    }

    @Override
    protected boolean isSkipped(
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            ResponseWrapper<WordSuggestionResponse> responseWrapper)
    {
        Intent intent = requestWrapper.getRequest().getIntent();
        // The base check comes first, so a multi-box query with WS_DEFAULT intent is skipped
        // before the tag filter is reached.
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper))
            return true;

        if (isSkipped(intent))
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

        // prepare must come first: the searcher stays null until it runs, and the reused set and
        // list would still hold the previous run's results.
        prepare(request, context);

        suggest();

        setResult(context);
    }

    private void suggest()
    {
        List<WSTermCandidate> list = searcher.prefixSearch(searcherRequest);

        // merge words withe same names
        Map<String, List<WSTermCandidate>> groupMap = WSTermUtil
                .getWordMap(WSTermUtil.mergeTermCandidateByName(list));

        // score by name
        List<WSScore> scoreList = WSTermUtil
                .getScoreList(groupMap, getPatternTag());

        for (WSScore score : scoreList)
        {
            String name = score.getKey();
            // The word set was emptied in prepare, so this drops only names repeated within this
            // run; names found by other tag steps are not checked here.
            if (wordSet.contains(name))
                continue;

            addTermCandidate(score, groupMap.get(name), wordSet,
                    patternCandidateList);

            // Checked after each added name: with limit 5, the loop stops once the fifth distinct
            // name is kept.
            if (stopSuggesting())
                break;
        }
    }

    private void prepare(WordSuggestionRequest request,
            WordSuggestionContext context)
    {
        this.searcher = WSSearcher
                .getSearcher(getPatternTag(), getAnchorPoint(request, context));
        // The intent must be set before getQuery below, because the STREET case uses it to choose
        // between the street box and the cross-street box.
        this.intent = request.getIntent();

        WSQuery query = context.getQuery();

        searcherRequest.setQuery(getQuery(query));
        searcherRequest.setLimit(request.getLimit());
        searcherRequest.setLangList(context.getLangList());
        searcherRequest.setGeoHashList(getGeoHashList(context));
        searcherRequest.setTimer(context.getTimer());

        // The same set and list serve every run, so without clearing them, words from an earlier
        // request would carry over and block names.
        wordSet.clear();
        patternCandidateList.clear();
    }

    private void setResult(WordSuggestionContext context)
    {
        // Only non-empty results are stored, under tag.toString(), which WSCompoundSuggestCommand
        // also uses when it looks up word sets.
        if (!wordSet.isEmpty())
            context.addWordSet(getPatternKey(), wordSet);

        if (!patternCandidateList.isEmpty())
            context.addPatternCandidateList(getPatternKey(),
                    patternCandidateList);
    }

    private String getOneBoxQuery(WSQuery query)
    {
        return query.getOneBoxQuery().getNormalizedQuery();
    }

    private String getMultiBoxQuery(WSQuery query)
    {
        WSMultiBoxQuery multiQuery = query.getMultiBoxQuery();

        // CITY and TOP_CITY read the admin box, and the place-type tags read the place box. STREET
        // reads the cross-street box for INTERSECTION and the street box otherwise. Any other tag
        // gets an empty query.
        switch (tag)
        {
        case CITY:
        case TOP_CITY:
            return multiQuery.getAdmin().getNormalizedQuery();
        case STREET:
            if (intent == Intent.STREET)
                return multiQuery.getStreet().getNormalizedQuery();
            if (intent == Intent.INTERSECTION)
                return multiQuery.getXStreet().getNormalizedQuery();
            return multiQuery.getStreet().getNormalizedQuery();
        case LANDMARK:
        case BRAND:
        case AIRPORT:
        case TOP_BRAND:
        case CATEGORYNAME:
            return multiQuery.getPlace().getNormalizedQuery();
        default:
            return "";
        }
    }

    private String getQuery(WSQuery query)
    {
        // For a one-box query, the whole normalized text is sent, whatever the tag.
        if (query.isOneBoxQuery())
            return getOneBoxQuery(query);

        return getMultiBoxQuery(query);
    }

    private List<String> getGeoHashList(WordSuggestionContext context)
    {
        // A valid admin center is present after WSChangeAnchorPointCommand has run, and geohashes
        // are then taken around it; otherwise the context's own list is used.
        if (context.getAdminCenter().isValid())
            return context.getGeoHashList(context.getAdminCenter());

        return context.getGeoHashList();
    }

    private GeoPoint getAnchorPoint(WordSuggestionRequest request,
            WordSuggestionContext context)
    {
        GeoPoint point = null;
        if (context.getAdminCenter().isValid())
            point = context.getAdminCenter();
        else
            point = request.getAnchorPoint();

        return point;
    }

    private boolean stopSuggesting()
    {
        // The timer is the context's timer, set in prepare, and the limit is the request's limit.
        return searcherRequest.getTimer().isTimeOut()
                || wordSet.size() >= searcherRequest.getLimit();
    }

    private void addTermCandidate(WSScore score,
            List<WSTermCandidate> candidate, Set<String> wordSet,
            List<WSPatternCandidate> patternCandidateList)
    {
        // An empty group adds no candidate and counts no word.
        if (candidate.isEmpty())
            return;

        WSPatternCandidate patternCandidate = new WSPatternCandidate();
        // Only the first term of the group is kept, with the score the score list gave its name.
        patternCandidate.addTermCandidate(candidate.get(0));
        patternCandidate.setScore(score.getScore());

        wordSet.add(score.getKey());
        patternCandidateList.add(patternCandidate);
    }

    private Tag getPatternTag()
    {
        return tag;
    }

    private String getPatternKey()
    {
        return tag.toString();
    }

}
