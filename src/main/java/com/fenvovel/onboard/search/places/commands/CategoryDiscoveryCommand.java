/*
 * Suggests categories for place discovery. retrieveDistribution expands the requested category ids
 * into their sub-category ids and counts them over the request's geohash area. buildResponse then
 * turns the resulting counters into labelled entity categories in the single query language.
 * isSkipped limits the command to CATEGORY discovery. detectUserProfile picks candidate category
 * ids the user favours, from personalization preferences when present or from recent category
 * searches otherwise.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.entity.service.model.v4.EntityCategory;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.places.PlaceDiscoverContext;
import com.fenvovel.onboard.search.places.PlaceDiscoverRequest;
import com.fenvovel.onboard.search.places.PlaceDiscoverResponse;
import com.fenvovel.search.personalization.data.PersonalRecord;
import com.fenvovel.search.personalization.data.preference.CategoryPreference;
import com.fenvovel.search.user.insight.data.db.model.EntityRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This Command process category discovery of user, it will show suggestion
 * after categories specified by request
 */
public class CategoryDiscoveryCommand extends DiscoveryCommand {

    @Override
    protected Map<Integer, Integer> retrieveDistribution(PlaceDiscoverRequest request, PlaceDiscoverContext context) throws IOException {
        // Only sub-categories of each requested category are counted, so a requested parent with
        // sub-categories [12, 15] contributes 12 and 15, not its own id.
        List<Integer> subCatIds = new ArrayList<>();
        for (Category cat : getCategories(context.getQueryLangs(), request.getCatIds())) {
            subCatIds.addAll(cat.getSubCategories());
        }
        return getDistributionSearcher().getCategoryDistr(subCatIds, getGeohashList(request, context));
    }

    @Override
    protected boolean buildResponse(PlaceDiscoverContext context, PlaceDiscoverResponse response, List<Counter>
            counterList) throws IOException {
        // Labels below are read for one language only; the assert fires only with assertions
        // enabled, otherwise the first language from the set's iterator is used.
        assert context.getQueryLangs().size() == 1;

        try {
            String language = context.getQueryLangs().iterator().next();

            List<EntityCategory> categories = new ArrayList<>(counterList.size());
            for (Counter counter : counterList) {
                // Stops at the first zero count, so any counters after it are left out even if
                // they are nonzero.
                if (counter.getCount() == 0) {
                    break;
                }
                // Looks up one id at a time and takes the first match; an empty lookup result
                // throws here and is caught below.
                Category cat = getCategories(context.getQueryLangs(), Arrays.asList(counter.getId())).get(0);
                EntityCategory entityCategory = new EntityCategory();

                entityCategory.setCategory(new com.fenvovel.entity.service.model.common.Category(Integer.toString
                        (cat.getCategoryId()), cat.getCategoryLabel().get(language)));
                categories.add(entityCategory);
            }

            response.setEntityCategoryList(categories);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceDiscoverRequest> requestWrapper,
                                ContextWrapper<PlaceDiscoverContext> contextWrapper,
                                ResponseWrapper<PlaceDiscoverResponse> responseWrapper) {
        // Skipped when the parent skips it, or when the discovery type is anything other than
        // CATEGORY.
        return super.isSkipped(requestWrapper, contextWrapper, responseWrapper)
                || contextWrapper.getContext().getPlaceDiscoverType() != PlaceDiscoverContext.PlaceDiscoverType.CATEGORY;
    }

    @Override
    protected List<Integer> detectUserProfile(PlaceDiscoverRequest request, PlaceDiscoverContext context,
                                              Set<Integer> targetCids, int candidateNum) {
        List<Integer> result = new ArrayList<>();
        // When personalization info exists the recent-search fallback is not used, even if the
        // record or its category list is null; that case yields an empty list.
        if (context.getPersonalizationInfo() != null) {
            PersonalRecord personalRecord = context.getPersonalizationInfo().getPersonalRecord();
            if (personalRecord != null && personalRecord.getCategoryRecords() != null) {
                for (CategoryPreference pref : personalRecord.getCategoryRecords()) {
                    // Keeps preference order and stops once candidateNum matching ids have been
                    // collected.
                    if (targetCids.contains(pref.getCategoryId())) {
                        result.add(pref.getCategoryId());
                        if (result.size() >= candidateNum) {
                            break;
                        }
                    }
                }
            }
        } else {
            // no personalization info: fall back to the user's recent category searches
            try {
                // The candidate cap is passed to the DAO rather than enforced here. Each record's
                // categories value goes through Integer.valueOf, and any failure from the call or
                // the conversion is swallowed, keeping whatever ids were added before it.
                for (EntityRecord record : getActionDao().getSearchesByCategoryForRecent(request.getUserId(), new
                        ArrayList<Integer>(targetCids), candidateNum)) {
                    result.add(Integer.valueOf(record.getCategories()));
                }
            } catch (Exception ignore) {

            }
        }
        return result;
    }

}
