/*
 * Reports the condition as met when an aggregated result has Exact precision and its candidate is
 * a brand with country or has an empty address, unless the candidate at resultIndex looks like an
 * important category inside a city. isSatisfied hands all the work to findWholeQueryExact. That
 * method scans the aggregated results and calls isCategoryInCity on the current candidate for each
 * qualifying exact result. No state is kept between calls apart from the constant label array.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

/**
 * When we found additional exact match not from the current best path, we can't return them as exact.
 * UNLESS the current candidate is an important category within a city.
 *
 */
public class FoundWholeQueryExactly<E extends TagCandidate> implements Condition<E> {


    /**
     * Compared case-insensitively against the name piece that sits at the same position as a BRAND
     * tag; only these labels make a candidate an important category.
     */
    private static final String[] IMPORTANT_CATEGORY_LABELS = new String[]{
        "hotel", "restaurant", "gas", "supermarket"
    };

    @Override
    public boolean isSatisfied(ConditionContext context,
                               RequestWrapper<OneboxRequest> requestWrapper,
                               List<E> targetTagCandidates,
                               List<Result> aggregatedResult,
                               int resultIndex) {
        if (findWholeQueryExact(aggregatedResult, targetTagCandidates, resultIndex)) {
            return true;
        }
        return false;
    }

    //whether some exact result matches the whole query while the current candidate is not a category in a city
    private boolean findWholeQueryExact(List<Result> aggregatedResult, List<E> tagCandidates, int resultIndex) {

        // With no aggregated results there is no exact match to compare against, so the condition
        // is not met.
        if (aggregatedResult == null || aggregatedResult.isEmpty()) {
            return false;
        }

        for (Result result : aggregatedResult) {

            if (!Precision.Exact.equals(result.getPrecision())) {
                continue;
            }

            // isCategoryInCity reads only the current candidate, so its answer is the same for
            // every exact result and the first qualifying one decides the outcome.
            if (result.getTagCandidate().isBrandWithCountry() || result.getTagCandidate().isAddressEmpty()) {
                if(!isCategoryInCity(tagCandidates, resultIndex)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks the tags of the candidate at resultIndex and returns true only when it sees a CITY or
     * LOCALITY tag, a BRAND tag whose name is an important label, and no tag other than CITY,
     * LOCALITY, BRAND or COUNTRY. Example: tags [BRAND, CITY] with names ["Hotel", "gilroy"] gives
     * true, while a third tag of any other kind stops the walk and gives false.
     */
    private boolean isCategoryInCity(List<E> tagCandidates, int resultIndex) {

        boolean currentHasCity = false;
        boolean currentHasImportantCategory = false;
        boolean othersExist = false;



        // resultIndex must be a valid position in tagCandidates, otherwise get throws.
        TagCandidate firstTagCandidate = tagCandidates.get(resultIndex);

        for (int i = 0; i < firstTagCandidate.getTag().size(); i++) {
            String tagPiece = firstTagCandidate.getTag().get(i);

            if (TagCandidate.GEOCODER.CITY.name().equalsIgnoreCase(tagPiece)) {
                currentHasCity = true;
                continue;
            }

            if (TagCandidate.GEOCODER.LOCALITY.name().equalsIgnoreCase(tagPiece)) {
                currentHasCity = true;
                continue;
            }

            if (TagCandidate.PLACES.BRAND.name().equalsIgnoreCase(tagPiece)) {
                boolean containImportantCategory = false;
                for (String category : IMPORTANT_CATEGORY_LABELS) {
                    // Expects getName() to be index-aligned with getTag() and at least as long,
                    // since name i is read for tag i.
                    if (category.equalsIgnoreCase(firstTagCandidate.getName().get(i))) {
                        containImportantCategory = true;
                        break;
                    }
                }
                if (containImportantCategory) {
                    currentHasImportantCategory = true;
                }
                continue;
            }
            if (TagCandidate.GEOCODER.COUNTRY.name().equalsIgnoreCase(tagPiece)) {
                // use country as brand, then don't treat as other exist
                continue;
            }

            // One unrecognised tag is enough to make the result false, so the walk ends here.
            othersExist = true;
            break;
        }
        return currentHasImportantCategory && currentHasCity && !othersExist;
    }


}
