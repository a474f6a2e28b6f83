/*
 * Suggests locality names for the one-box word suggestion flow in two stages over the shared
 * WordSuggestionContext: nearby localities from the local admin lookup, then top localities for
 * each context language. A candidate becomes a tagged sentence and a word only if its word is not
 * yet in the context's admin-word set, so the first stage to find a locality decides its ranking
 * type. Every candidate is also recorded in the nearby or top locality list, and the final logging
 * step reports both lists. The local stage always runs; stopPredicting gates only the top stage.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.ranking.RankingType;
import com.fenvovel.onboard.search.wordsuggestion.util.SentenceUtils;

import java.util.List;

public class OneBoxLocalityPrediction extends PredictionCommand
{
    /**
     * Clears the inherited timeoutCheck flag; timeouts are tested through stopPredicting before
     * the top stage instead.
     */
    public OneBoxLocalityPrediction()
    {
        this.timeoutCheck = false;
    }

    /**
     * Any one check returning true skips the command. The superclass and admin-prediction checks
     * are reached only after the admin data, auto-only and single-pattern checks pass.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<WordSuggestionRequest> request, ContextWrapper<WordSuggestionContext> context, ResponseWrapper<WordSuggestionResponse> response)
    {
        WordSuggestionRequest req = request.getRequest();

        if(!context.getContext().hasAdminDictIndexData())
        {
            return true;
        }

        if(req.isWordFromAutoOnly())
        {
            return true;
        }

        if(skipForSinglePatternPrediction(request,context,response))
        {
            return true;
        }

        if(super.isSkipped(request,context,response))
        {
            return true;
        }

        if(skipForAdminPrediction(request,context, response))
        {
            return true;
        }

        return false;
    }

    /**
     * Prediction only fills the context; setResults just logs the collected lists and does not
     * touch the response.
     */
    @Override
    protected void doExecute(RequestWrapper<WordSuggestionRequest> request, ContextWrapper<WordSuggestionContext> context, ResponseWrapper<WordSuggestionResponse> response) throws SearchFlowException
    {
        predict(request, context);

        setResults(request, context);
    }

    private void predict(RequestWrapper<WordSuggestionRequest> request, ContextWrapper<WordSuggestionContext> context)
    {
        // Runs with no timeout or word-count check beforehand, so local localities are always
        // looked up once the command is not skipped.
        addLocalLocality(request,context);

        // For example, if the local stage satisfies hasEnoughWords, or the request has timed out
        // by now, no top-locality lookup is made.
        if(stopPredicting(request, context))
        {
            return;
        }

        addTopLocality(request, context);
    }

    private void setResults(RequestWrapper<WordSuggestionRequest> request, ContextWrapper<WordSuggestionContext> context)
    {
        logDebugInfo(request, context);
    }

    private void addLocalLocality(RequestWrapper<WordSuggestionRequest> request, ContextWrapper<WordSuggestionContext> context)
    {
        WordSuggestionContext ctx = context.getContext();
        // The first lookup passes true and its matches are ranked TOP_ADMIN. The second passes
        // false and is ranked ADMIN, so a locality returned by both keeps TOP_ADMIN because its
        // word is already in the admin-word set.
        List<NameCandidate> localLocalityCandidateList = getLocalAdminNames(request,context, Tag.LOCALITY,true);

        // add suggested locality first, then prefix match
        for(NameCandidate localityCandidate : localLocalityCandidateList)
        {
            // Prevents a second sentence for a word added by an earlier pass.
            if(!ctx.containsAdminWord(localityCandidate.getWord()))
            {
                addCandidate(request,context, localityCandidate,RankingType.TOP_ADMIN);
                ctx.addAdminWord(localityCandidate.getWord());
            }

            // Recorded even for duplicates, so the nearby list may be longer than the number of
            // sentences added.
            ctx.addNearbyLocality(localityCandidate);
        }

        localLocalityCandidateList = getLocalAdminNames(request,context, Tag.LOCALITY,false);

        for(NameCandidate localityCandidate : localLocalityCandidateList)
        {
            if(!ctx.containsAdminWord(localityCandidate.getWord()))
            {
                addCandidate(request,context, localityCandidate,RankingType.ADMIN);
                ctx.addAdminWord(localityCandidate.getWord());
            }

            ctx.addNearbyLocality(localityCandidate);
        }
    }

    private void addTopLocality(RequestWrapper<WordSuggestionRequest> request, ContextWrapper<WordSuggestionContext> context)
    {
        WordSuggestionContext ctx = context.getContext();
        // Languages are tried in context order, and the limit check runs only after a whole
        // language is processed. With a limit of 5, a single language returning 8 new localities
        // adds all 8 before the loop stops.
        for(String lang : ctx.getLangList())
        {
            List<NameCandidate> topLocalityCandidateList = getTopAdminNamesByLanguage(request,context, Tag.LOCALITY,lang);

            for(NameCandidate localityCandidate : topLocalityCandidateList)
            {
                if(!ctx.containsAdminWord(localityCandidate.getWord()))
                {
                    addCandidate(request,context,localityCandidate,RankingType.TOP_ADMIN);
                    ctx.addAdminWord(localityCandidate.getWord());
                }

                // Duplicates still go into the top locality list.
                ctx.addTopLocality(localityCandidate);
            }

            if(ctx.getWordCount() >= request.getRequest().getLimit())
            {
                return;
            }
        }
    }

    // only one sentence per name word
    private void addCandidate(RequestWrapper<WordSuggestionRequest> request,ContextWrapper<WordSuggestionContext> context,NameCandidate candidate,RankingType rankingType)
    {
        // Adds the sentence and the word as a pair; callers check and update the admin-word set
        // around each call.
        WordSuggestionContext ctx = context.getContext();
        ctx.addTaggedSentence(SentenceUtils.buildSentence(candidate,rankingType));
        ctx.addWord(candidate.getWord());
    }

    private boolean stopPredicting(RequestWrapper<WordSuggestionRequest> request,ContextWrapper<WordSuggestionContext> context)
    {
        // Timeout is checked before word sufficiency; either one ends prediction.
        if(request.isTimeout())
        {
            return true;
        }

        if(context.getContext().hasEnoughWords())
        {
            return true;
        }

        return false;
    }

    private void logDebugInfo(RequestWrapper<WordSuggestionRequest> request, ContextWrapper<WordSuggestionContext> context)
    {
        WordSuggestionContext ctx = context.getContext();
        // Logs a count and one indexed name@geohash entry for each nearby and each top locality.
        STimer.verbose("nearby locality count",ctx.getNearbyLocalityList().size());
        for(int i = 0; i < ctx.getNearbyLocalityList().size();i++)
        {
            NameCandidate can = ctx.getNearbyLocalityList().get(i);
            STimer.verbose("locality " + i,can.getNormalizedName() + "@" + can.getGeohash());
        }

        STimer.verbose("top locality count",ctx.getTopLocalityList().size());
        for(int i = 0; i < ctx.getTopLocalityList().size();i++)
        {
            NameCandidate can = ctx.getTopLocalityList().get(i);
            STimer.verbose("top locality " + i,can.getNormalizedName() + "@" + can.getGeohash());
        }
    }
}
