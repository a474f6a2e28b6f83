/*
 * Finds which chains (brands) are most present for the requested categories around the request
 * area, and turns the top ones into the response brand list. retrieveDistribution gathers the
 * sub-chain IDs of each requested category and asks the distribution searcher for per-chain counts
 * over the request geohashes. buildResponse then converts the top counters passed in by
 * DiscoveryCommand into EntityBrand entries, named in the first query language. detectUserProfile
 * picks chains from that top set that the user favours, from stored personalization data when the
 * context has it and otherwise from the action DAO.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.entity.service.model.v4.Brand;
import com.fenvovel.entity.service.model.v4.EntityBrand;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.places.PlaceDiscoverContext;
import com.fenvovel.onboard.search.places.PlaceDiscoverRequest;
import com.fenvovel.onboard.search.places.PlaceDiscoverResponse;
import com.fenvovel.search.personalization.data.PersonalRecord;
import com.fenvovel.search.personalization.data.preference.BrandPreference;
import com.fenvovel.search.user.insight.data.db.model.EntityRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChainDiscoveryCommand extends DiscoveryCommand {

    @Override
    protected Map<Integer, Integer> retrieveDistribution(PlaceDiscoverRequest input, PlaceDiscoverContext context) throws IOException {
        // Sub-chains of every category are pooled into one list, so a chain shared by two
        // categories appears twice in it.
        List<Integer> chains = new ArrayList<>();
        List<Category> categories = getCategories(context.getQueryLangs(), input.getCatIds());
        for (Category category : categories) {
            chains.addAll(category.getSubChains());
        }
        return getDistributionSearcher().getChainDistr(chains, getGeohashList(input, context));
    }

    @Override
    protected boolean buildResponse(PlaceDiscoverContext context, PlaceDiscoverResponse response,
            List<Counter> topMostCounters) throws IOException {

        try {
            List<EntityBrand> brandList = new ArrayList<>(topMostCounters.size());
            for (Counter counter : topMostCounters) {
                // stop at the first counter without docs
                int docNum = counter.getCount();
                if(docNum==0) break;
                Brand brand = new Brand();
                int chainId = counter.getId();
                brand.setBrandId(Integer.toString(chainId));
                // The name is the first tag returned for the chain in the first of the query
                // languages; an empty tag list or an empty language set throws, and the catch
                // below turns that into a false result.
                String brandName  = getChainSearcher().getTagByChainID(chainId, context.getQueryLangs().iterator().next()).get(0);
                brand.setBrandName(brandName);
                EntityBrand entityBrand = new EntityBrand();
                entityBrand.setBrand(brand);
                brandList.add(entityBrand);
            }
            // The list is set only after every counter has been converted, so a failure part way
            // through leaves the response's brand list untouched.
            response.setEntityBrandList(brandList);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceDiscoverRequest> request, ContextWrapper<PlaceDiscoverContext> context, ResponseWrapper<PlaceDiscoverResponse> response) {
        if (super.isSkipped(request, context, response)) return true;

        PlaceDiscoverContext discoverContext = context.getContext();

        if (discoverContext.getPlaceDiscoverType() != PlaceDiscoverContext.PlaceDiscoverType.CHAIN) {
            return true;
        }

        return false;
    }

    @Override
    protected List<Integer> detectUserProfile(PlaceDiscoverRequest input, PlaceDiscoverContext context, Set<Integer> topMostIds, final int topMostSize) {
        // Example: with topMostIds {5, 9, 12}, topMostSize 2 and stored brand preferences 9, 3, 5,
        // 12 in that order, the loop keeps 9, drops 3, keeps 5 and returns [9, 5] at the size
        // limit.
        List<Integer> result = new ArrayList<>();
        if(context.getPersonalizationInfo()!=null) {
            PersonalRecord personalizationInfo=context.getPersonalizationInfo().getPersonalRecord();
            // When personalization info exists but has no personal record or no brand records,
            // neither branch fills the list, and an empty result is returned without querying the
            // DAO.
            if(personalizationInfo!=null&&personalizationInfo.getBrandRecords()!=null){
                for (BrandPreference brandRecord : personalizationInfo.getBrandRecords()) {
                    // Brand IDs are stored as strings; a non-numeric one makes Integer.valueOf
                    // throw, and nothing in this branch catches it.
                    Integer brandId = Integer.valueOf(brandRecord.getBrandId());
                    if(topMostIds.contains(brandId)) {
                        result.add(brandId);
                        if(result.size() >= topMostSize)
                            return result;
                    }

                }
                return result;
            }

        }
        else {
            try {

                //get user profile by dao
                String userId = input.getUserId();
                // The top-most IDs and the size limit are passed to the DAO rather than filtered
                // here; any exception is swallowed, and the IDs added before it are returned.
                List<EntityRecord> records = getActionDao().getSearchesByBrandForRecent(userId, new ArrayList<>(topMostIds), topMostSize);

                for(EntityRecord record: records) {
                    result.add(Integer.valueOf(record.getEntityBrandId()));
                }

            } catch (Exception e) {

            }

        }
        return result;
    }

}
