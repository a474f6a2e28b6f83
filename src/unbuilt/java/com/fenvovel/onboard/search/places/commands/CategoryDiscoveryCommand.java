/*
 * Answers category-type place discovery by expanding the requested category IDs into their
 * sub-categories and asking the distribution searcher for counts over the request's geohashes. It
 * then turns the resulting counters into labelled EntityCategory entries on the response.
 * isSkipped limits the command to the CATEGORY discover type. detectUserProfile picks up to size
 * distinct category IDs from the personalization record or, when there is no personalization info,
 * from the user's recent searches.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.Language;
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
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Lists categories near the user with a display name, using the sub-categories of the requested
 * category IDs.
 */
public class CategoryDiscoveryCommand extends DiscoveryCommand {

    @Override
    protected Map<Integer, Integer> retrieveDistribution(PlaceDiscoverRequest request, PlaceDiscoverContext context) throws IOException {
        // The distribution is keyed by sub-category IDs, not by the requested IDs themselves.
        List<Category> categories = getCategories(context.getQueryLangs(), request.getCatIds());
        // Sub-categories are concatenated without de-duplication, so a sub-category shared by two
        // requested categories appears twice in the list sent to the searcher.
        List<Integer> subCategories = new ArrayList<>();
        for (Category c : categories) {
            subCategories.addAll(c.getSubCategories());
        }

        // With no requested IDs, the searcher is given an empty sub-category list.
        return getDistributionSearcher().getCategoryDistr(subCategories, getGeohashList(request, context));
    }

    @Override
    protected boolean buildResponse(PlaceDiscoverRequest request,
                                    PlaceDiscoverContext context,
                                    PlaceDiscoverResponse response,
                                    List<Counter> counters) throws IOException {
        try {
            // Label lookup order is the display languages if any, otherwise the context query
            // languages. English is appended last as a fallback, and the first language that has a
            // label wins.
            List<String> queryLangs = new ArrayList<>();
            // A null request also falls through to the context languages; request is not read
            // again after this check.
            if (request != null && request.getLanguageContext() != null && request.getLanguageContext().getDisplayLanguages() != null && request.getLanguageContext().getDisplayLanguages().size() > 0) {
                queryLangs.addAll(request.getLanguageContext().getDisplayLanguages());
            } else {
                queryLangs.addAll(context.getQueryLangs());
            }
            // English is added even if it is already in the list; a duplicate only costs an extra
            // lookup, since the loop stops at the first match.
            queryLangs.add(Language.ENGLISH.getAbbrName());

            // counters.size() is only an upper bound on capacity, because zero counts and
            // unlabelled categories are skipped.
            List<EntityCategory> entityCategoryList = new ArrayList<>(counters.size());
            for (Counter counter : counters) {
                // Counters after the first zero count are never listed, even if they are nonzero.
                if (counter.getCount() == 0) {
                    break;
                }
                // If the lookup returns no category, get(0) throws, the catch below swallows it,
                // and the response list is never set.
                Category category = getCategories(queryLangs, Arrays.asList(counter.getId())).get(0);
                com.fenvovel.entity.service.model.common.Category cate = new com.fenvovel.entity.service.model.common.Category();
                cate.setId(Integer.toString(category.getCategoryId()));
                for (String lang : queryLangs) {
                    if (category.getCategoryLabel().containsKey(lang)) {
                        // A key mapped to a null or blank label still stops the search, so that
                        // category is then dropped rather than tried in a later language.
                        cate.setName(category.getCategoryLabel().get(lang));
                        break;
                    }
                }
                // Categories with no non-blank label in any lookup language are dropped.
                if (StringUtils.isNotBlank(cate.getName())) {
                    EntityCategory exitCategory = new EntityCategory();
                    exitCategory.setCategory(cate);
                    entityCategoryList.add(exitCategory);
                }
            }
            response.setEntityCategoryList(entityCategoryList);
            return true;
        } catch (Exception ee) {
        }
        // Reached only after an exception; any partially built list is discarded and the caller
        // sees false.
        return false;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceDiscoverRequest> requestWrapper,
                                ContextWrapper<PlaceDiscoverContext> contextWrapper,
                                ResponseWrapper<PlaceDiscoverResponse> responseWrapper) {
        // Runs only for category-type discovery.
        return super.isSkipped(requestWrapper, contextWrapper, responseWrapper) ||
                contextWrapper.getContext().getPlaceDiscoverType() != PlaceDiscoverContext.PlaceDiscoverType.CATEGORY;
    }

    /**
     * Returns distinct IDs from catSet in record or search order, capped at size.
     */
    @Override
    protected List<Integer> detectUserProfile(PlaceDiscoverRequest request, PlaceDiscoverContext context, Set<Integer> catSet, int size) {
        List<Integer> profileCatIds = new ArrayList<>();
        // Personalization info with a null record or null category records returns an empty list;
        // the recent-search fallback runs only when the info itself is null.
        if (context.getPersonalizationInfo() != null) {
            PersonalRecord record = context.getPersonalizationInfo().getPersonalRecord();
            if (record != null && record.getCategoryRecords() != null) {
                for (CategoryPreference cp : record.getCategoryRecords()) {
                    if (catSet.contains(cp.getCategoryId()) && !profileCatIds.contains(cp.getCategoryId())) {
                        profileCatIds.add(cp.getCategoryId());
                        // The cap is checked after adding, so size 0 still yields one ID here,
                        // while the recent-search branch yields none.
                        if (profileCatIds.size() >= size) break;
                    }
                }
            }
        } else {
            try {
                // Any exception, including a failed DAO call, ends collection and returns whatever
                // IDs were gathered before it.
                Collection<EntityRecord> collection = getActionDao().getSearchesByCategoryForRecent(request.getUserId(), new ArrayList<>(catSet), size);
                for (EntityRecord er : collection) {
                    // Categories is a comma-separated ID string, e.g. "12,34" gives 12 and 34. A
                    // non-numeric entry throws and ends collection.
                    String[] catIds = er.getCategories().split(",");
                    for (String catIdStr : catIds) {
                        Integer catId = Integer.valueOf(catIdStr);
                        if (catSet.contains(catId) && !profileCatIds.contains(catId)) {
                            // This break leaves only the inner loop, but every later match breaks
                            // at once, so the cap still holds. For example, with size 2 and
                            // categories "5,6,7", 5 and 6 are kept and 7 is refused.
                            if (profileCatIds.size() >= size) break;
                            profileCatIds.add(catId);
                        }
                    }
                }
            } catch (Exception ee) {
            }
        }
        return profileCatIds;
    }
}
