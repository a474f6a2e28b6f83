/*
 * Suggests county names for the one-box word suggestion flow by filling the shared
 * WordSuggestionContext in three stages: nearby counties from the local admin lookup, then top
 * counties for each context language, then global counties for each language. A candidate becomes
 * a tagged sentence and a word only when its word is not yet in the context's admin-word set, so
 * the first stage to find a county decides its ranking type. Every candidate, new or not, is also
 * recorded in the nearby, top or faraway county list, and the final logging step reports those
 * lists. Before each stage, predict checks for a timeout and for enough words. The per-language
 * loops also stop once the word count reaches the request limit.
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

import java.util.ArrayList;
import java.util.List;

public class OneBoxCountyPrediction extends PredictionCommand
{
    /**
     * Clears the inherited timeoutCheck flag; this command instead tests request.isTimeout()
     * through stopPredicting before each stage of predict.
     */
    public OneBoxCountyPrediction()
    {
        this.timeoutCheck = false;
    }

    /**
     * Any one check returning true skips the command. They run in order, so super.isSkipped and
     * skipForAdminPrediction are reached only when admin dictionary data exists, the request is
     * not auto-only and skipForSinglePatternPrediction returns false.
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
     * Candidates are gathered into the context first; setResults then only logs the lists built
     * during prediction, and nothing is written to the response here.
     */
    @Override
    protected void doExecute(RequestWrapper<WordSuggestionRequest> request, ContextWrapper<WordSuggestionContext> context, ResponseWrapper<WordSuggestionResponse> response) throws SearchFlowException
    {
        predict(request, context);

        setResults(request, context);
    }

    private void predict(RequestWrapper<WordSuggestionRequest> request, ContextWrapper<WordSuggestionContext> context)
    {
        // Checked before every stage, so a timed-out request or a context that already has enough
        // words skips all later stages; for example, if the local counties satisfy hasEnoughWords,
        // the top and global lookups never run.
        if(stopPredicting(request, context))
        {
            return;
        }

        // Each stage sits inside its own push/pop pair, so its time is traced under its own label.
        STimer.push("local county");
        addLocalCounty(request,context);
        STimer.pop();

        if(stopPredicting(request, context))
        {
            return;
        }

        STimer.push("top county");
        addTopCounty(request,context);
        STimer.pop();

        if(stopPredicting(request, context))
        {
            return;
        }

        STimer.push("global county");
        addGlobalCounty(request,context);
        STimer.pop();
    }

    private void setResults(RequestWrapper<WordSuggestionRequest> request, ContextWrapper<WordSuggestionContext> context)
    {
        logDebugInfo(request, context);
    }

    /**
     * Runs the local lookup twice, first with the flag true and ranking TOP_ADMIN, then with false
     * and ranking ADMIN. Because the first pass fills the admin-word set first, a county returned
     * by both passes keeps TOP_ADMIN.
     */
    private void addLocalCounty(RequestWrapper<WordSuggestionRequest> request, ContextWrapper<WordSuggestionContext> context)
    {
        WordSuggestionContext ctx = context.getContext();
        List<NameCandidate> localCountyCandidateList = getLocalAdminNames(request,context, Tag.COUNTY,true);

        // add suggested county first, then prefix match
        for(NameCandidate countyCandidate : localCountyCandidateList)
        {
            // Skips words already added by an earlier pass or stage, which keeps one sentence per
            // word across all three stages.
            if(!ctx.containsAdminWord(countyCandidate.getWord()))
            {
                addCandidate(request,context, countyCandidate,RankingType.TOP_ADMIN);
                ctx.addAdminWord(countyCandidate.getWord());
            }

            // Recorded even when the word was a duplicate, so the nearby list can hold more
            // entries than were added as sentences.
            ctx.addNearbyCounty(countyCandidate);
        }

        localCountyCandidateList = getLocalAdminNames(request,context, Tag.COUNTY,false);

        for(NameCandidate countyCandidate : localCountyCandidateList)
        {
            if(!ctx.containsAdminWord(countyCandidate.getWord()))
            {
                addCandidate(request,context, countyCandidate,RankingType.ADMIN);
                ctx.addAdminWord(countyCandidate.getWord());
            }

            ctx.addNearbyCounty(countyCandidate);
        }
    }

    private void addTopCounty(RequestWrapper<WordSuggestionRequest> request, ContextWrapper<WordSuggestionContext> context)
    {
        WordSuggestionContext ctx = context.getContext();
        // Languages are tried in context order, and the word count is compared with the request
        // limit after each one. For example, with a limit of 10 and 10 words after the first
        // language, the remaining languages are never queried.
        for(String lang : ctx.getLangList())
        {
            List<NameCandidate> topCountyCandidateList = getTopAdminNamesByLanguage(request,context, Tag.COUNTY,lang);

            List<NameCandidate> topAdminCandidateList = new ArrayList<>();
            for(NameCandidate countyCandidate : topCountyCandidateList)
            {
                if(!ctx.containsAdminWord(countyCandidate.getWord()))
                {
                    topAdminCandidateList.add(countyCandidate);

                    addCandidate(request,context,countyCandidate,RankingType.TOP_ADMIN);
                    ctx.addAdminWord(countyCandidate.getWord());
                }

                // A county skipped as a duplicate here still lands in the top county list, so that
                // list can repeat words already placed by the local stage.
                ctx.addTopCounty(countyCandidate);
            }

            if(ctx.getWordCount() >= request.getRequest().getLimit())
            {
                return;
            }
        }
    }

    private void addGlobalCounty(RequestWrapper<WordSuggestionRequest> request, ContextWrapper<WordSuggestionContext> context)
    {
        WordSuggestionContext ctx = context.getContext();
        // Copies the language list so that appending does not change the context's own list. The
        // appended empty-string entry makes one more global lookup run after all listed languages.
        List<String> preferLangList = new ArrayList<>(ctx.getLangList());
        preferLangList.add("");
        for(String lang : preferLangList)
        {
            List<NameCandidate> globalCountyCandidateList = getGlobalAdminNamesByLanguage(request,context, Tag.COUNTY,lang);

            for(NameCandidate countyCandidate : globalCountyCandidateList)
            {
                if(!ctx.containsAdminWord(countyCandidate.getWord()))
                {
                    // Global matches are ranked GLOBAL_ADMIN, the lowest tier this command
                    // assigns.
                    addCandidate(request,context,countyCandidate,RankingType.GLOBAL_ADMIN);
                    ctx.addAdminWord(countyCandidate.getWord());
                }

                // Every global candidate goes to the faraway list, whether or not its word was
                // new.
                ctx.addFarawayCounty(countyCandidate);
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
        // The sentence and the word are added together; each caller checks the admin-word set
        // before the call and updates it right after.
        WordSuggestionContext ctx = context.getContext();
        ctx.addTaggedSentence(SentenceUtils.buildSentence(candidate,rankingType));
        ctx.addWord(candidate.getWord());
    }

    private boolean stopPredicting(RequestWrapper<WordSuggestionRequest> request,ContextWrapper<WordSuggestionContext> context)
    {
        // Timeout is tested first; either condition ends prediction before the next stage.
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

        // For each of the three lists, logs a count and then one indexed entry per candidate.
        // Nearby and top entries show the normalized name with the geohash, faraway entries only
        // the normalized name.
        STimer.verbose("nearby county count",ctx.getNearbyCountyList().size());
        for(int i = 0; i < ctx.getNearbyCountyList().size();i++)
        {
            NameCandidate can = ctx.getNearbyCountyList().get(i);
            STimer.verbose("county " + i,can.getNormalizedName() + "@" + can.getGeohash());
        }

        STimer.verbose("top county count",ctx.getTopCountyList().size());
        for(int i = 0; i < ctx.getTopCountyList().size();i++)
        {
            NameCandidate can = ctx.getTopCountyList().get(i);
            STimer.verbose("top county " + i,can.getNormalizedName() + "@" + can.getGeohash());
        }

        STimer.verbose("faraway county count",ctx.getFarawayCountyList().size());
        for(int i = 0; i < ctx.getFarawayCountyList().size();i++)
        {
            NameCandidate can = ctx.getFarawayCountyList().get(i);
            STimer.verbose("faraway county " + i,can.getNormalizedName());
        }
    }
}
