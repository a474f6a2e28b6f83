/*
 * Satisfied when some result has Exact precision and its tag candidate is a brand with a country
 * or has no address. A veto applies when the current token is only a city or locality plus one of
 * a few important category names, with nothing beyond country tags. isSatisfied delegates to
 * findWholeQueryExact, which scans the results and calls isCategoryInCity on the candidate at
 * currentIndex. The conditionContext and request are never read.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

/**
 * check whether the query has been found exactly, with no other token.
 *
 *
 */
public class FoundWholeQueryExactly implements Condition {
    /**
     * Matched case-insensitively against the name at the same index as a BRAND tag. A brand name
     * outside this list does not count as a category.
     */
    private static final String[] IMPORTANT_CATEGORY_LABELS = new String[] {"hotel", "restaurant", "gas", "supermarket"};

    @Override
    public boolean isSatisfied(ConditionContext conditionContext, RequestWrapper<OneboxRequest> request, List<TagCandidate> tagCandidates,
            List<Result> results, int currentIndex) {
        if (findWholeQueryExact(results, tagCandidates, currentIndex)) {
            return true;
        }
        return false;
    }

    private boolean findWholeQueryExact(List<Result> results, List<TagCandidate> tagCandidates,int currentIndex) {
        // Null or empty results can never satisfy the condition.
        if (results == null || results.isEmpty()) {
            return false;
        }

        for (Result result : results) {
            if (result.getPrecision() == Precision.Exact) {
                // The veto depends only on currentIndex, so it blocks every Exact result alike.
                if ((result.getTagCandidate().isBrandWithCountry()||result.getTagCandidate().isAddressEmpty())&&!isCategoryInCity(tagCandidates,currentIndex)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isCategoryInCity(List<TagCandidate> tagCandidates,int currentIndex){
        boolean findCity=false;
        boolean findCategory=false;
        boolean findOther=false;
        // getTag and getName are read as parallel lists, so name i is the text that carries tag i.
        // currentIndex must be a valid index into tagCandidates.
        TagCandidate tagCandidate=tagCandidates.get(currentIndex);
        for(int i=0;i<tagCandidate.getTag().size();i++){
            String tagName=tagCandidate.getTag().get(i);
            if (TagCandidate.GEOCODER.CITY.name().equalsIgnoreCase(tagName)
                    || TagCandidate.GEOCODER.LOCALITY.name().equalsIgnoreCase(tagName)) {
                findCity=true;
            } else if (TagCandidate.PLACES.BRAND.name().equalsIgnoreCase(tagName)) {//category
                for(String categoryName:IMPORTANT_CATEGORY_LABELS){
                    if(categoryName.equalsIgnoreCase(tagCandidate.getName().get(i))) {
                        findCategory = true;
                    }
                }
            }else{
                // Country tags are neutral. Any other tag ends the scan and vetoes the pattern.
                if(!TagCandidate.GEOCODER.COUNTRY.name().equalsIgnoreCase(tagName)){
                    findOther = true;
                    break;
                }
            }
        }
        // Example: tags [CITY, BRAND] with names [x, "hotel"] returns true, and [CITY, BRAND,
        // COUNTRY] also returns true. [BRAND] alone returns false because no city was found.
        return findCategory&&findCity&&!findOther;
    }
}
