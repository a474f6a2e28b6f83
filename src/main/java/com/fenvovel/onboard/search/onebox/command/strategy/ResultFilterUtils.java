/*
 * Drops results from a list, in place, when they meet any of a fixed set of "bad result"
 * conditions. Each result is judged against the whole list through
 * ExactPreferredUtils.atLeastOneSatisfied. One condition, GeneralBadResult, is built around the
 * best result passed in by the caller.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.onboard.search.onebox.TagCandidate;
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
    public static void removeBadResults(List<Result> results,Result bestResult)
    {
        // A list of zero or one results is returned untouched, so a sole result is never removed
        // even if a condition would flag it; the list itself must not be null.
        if (results.size() <= 1)
        {
            return;
        }
        // The conditions are built anew on each call because GeneralBadResult is tied to this
        // call's bestResult.
        Condition[] badConditions =
        {
                new InvalidResult<TagCandidate>(), new HasFullAddrAndCurrentIsBadPOI<TagCandidate>(),
                new HasGoodPOIAndCurrentIsBadPOIStreet<TagCandidate>(), new HasExactAddrAndCurrentIsNotExact<TagCandidate>(),
                new HasGoodOneboxCandidateAndCurrentIsSuggestEntity<TagCandidate>(),new GeneralBadResult<TagCandidate>(bestResult),
                new FuzzyDoorOverlapWithExactZip<TagCandidate>(), new HasGoodStreetAndCurrentIsBadPOIStreet<TagCandidate>(),
                new HasGoodStreetAndCurrentIsBadCityPOI<TagCandidate>(), new HasHighConfidenceAdminAndCurrentIsNotExactPOI<TagCandidate>(),
                new HasExactZipAdminAndCurrentIsWorseZipAdmin<TagCandidate>(), new HasExactResultAndCurrentIsLowConfidenceTag<TagCandidate>(),
                new HasGoodResultAndCurrentIsFarSmallCityLocalityCounty<TagCandidate>()
        };
        List<Result> newResults = new ArrayList<Result>();
        // Every result is tested by its index against the unchanged input list, and survivors are
        // collected separately. Removals made during this pass therefore never shift the indexes
        // or change what later checks see.
        for (int i = 0; i < results.size(); i++)
        {
            if (!ExactPreferredUtils.atLeastOneSatisfied(badConditions, null, null, null, results, i))
            {
                newResults.add(results.get(i));
            }
        }
        // Replacing the contents rather than returning a new list lets the caller's own list
        // reference see the filtered results, with their original order kept.
        results.clear();
        results.addAll(newResults);
    }
}
