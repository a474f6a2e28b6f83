package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.onboard.search.onebox.command.strategy.condition.Condition;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.post.FuzzyDoorOverlapWithExactZip;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.post.GeneralBadResult;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.post.HasExactAddrAndCurrentIsNotExact;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.post.HasExactResultAndCurrentIsLowConfidenceTag;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.post.HasExactZipAdminAndCurrentIsWorseZipAdmin;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.post.HasFullAddrAndCurrentIsBadPOI;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.post.HasGoodOneboxCandidateAndCurrentIsSuggestEntity;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.post.HasGoodPOIAndCurrentIsBadPOIStreet;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.post.HasGoodResultAndCurrentIsFarSmallCityLocalityCounty;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.post.HasGoodStreetAndCurrentIsBadCityPOI;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.post.HasGoodStreetAndCurrentIsBadPOIStreet;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.post.HasHighConfidenceAdminAndCurrentIsNotExactPOI;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.post.InvalidResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Remove obvious bad results according to some "strict" rules
 */

public class ResultFilterUtils
{
    /**
     * Removes, in place, every result that meets at least one bad condition. Zero or one result is
     * left untouched, so a lone bad result survives.
     */
    public static void removeBadResults(List<Result> results,Result bestResult)
    {
        if (results.size() <= 1)
        {
            return;
        }
        // Built on each call because GeneralBadResult is bound to this call's bestResult. Each
        // condition gets the whole list and an index, so it can judge a result against the others.
        Condition[] badConditions =
        {
                new InvalidResult<Result>(), new HasFullAddrAndCurrentIsBadPOI<Result>(),
                new HasGoodPOIAndCurrentIsBadPOIStreet<Result>(), new HasExactAddrAndCurrentIsNotExact<Result>(),
                new HasGoodOneboxCandidateAndCurrentIsSuggestEntity<Result>(),new GeneralBadResult<Result>(bestResult),
                new FuzzyDoorOverlapWithExactZip<Result>(), new HasGoodStreetAndCurrentIsBadPOIStreet<Result>(),
                new HasGoodStreetAndCurrentIsBadCityPOI<Result>(), new HasHighConfidenceAdminAndCurrentIsNotExactPOI<Result>(),
                new HasExactZipAdminAndCurrentIsWorseZipAdmin<Result>(), new HasExactResultAndCurrentIsLowConfidenceTag<Result>(),
                new HasGoodResultAndCurrentIsFarSmallCityLocalityCounty<Result>()
        };
        // Survivors go to a separate list so every check sees the original list and indices while
        // it runs.
        List<Result> newResults = new ArrayList<Result>();
        for (int i = 0; i < results.size(); i++)
        {
            if (!ExactPreferredUtils.atLeastOneSatisfied(badConditions, null, null, null, results, i))
            {
                newResults.add(results.get(i));
            }
        }
        // Clearing and refilling keeps the caller's list instance. It may end up empty if every
        // result is bad.
        results.clear();
        results.addAll(newResults);
    }
}
