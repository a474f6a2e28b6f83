/*
 * Handles chain discovery by counting chains near the request and turning the counts into a brand
 * list. The inherited flow skips it unless the discover type is CHAIN. retrieveDistribution
 * collects the subchains of the requested categories and asks the distribution searcher for counts
 * over the request geohashes. buildResponse maps the ranked counters to named brands.
 * detectUserProfile picks the user's preferred brands from the top ones, using personalization
 * data when present and otherwise recent searches.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.Language;
import com.fenvovel.entity.service.model.v4.Brand;
import com.fenvovel.entity.service.model.v4.EntityBrand;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.datatypes.Chain;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.places.PlaceDiscoverContext;
import com.fenvovel.onboard.search.places.PlaceDiscoverRequest;
import com.fenvovel.onboard.search.places.PlaceDiscoverResponse;
import com.fenvovel.search.personalization.data.preference.BrandPreference;
import com.fenvovel.search.user.insight.data.db.model.EntityRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ChainDiscoveryCommand extends DiscoveryCommand
{

    @Override
    protected Map<Integer, Integer> retrieveDistribution(PlaceDiscoverRequest request, PlaceDiscoverContext context)
            throws IOException
    {
        // Subchains are appended in category order, so a chain shared by two categories appears
        // twice in the list.
        List<String> chains = new ArrayList<>();
        for (Category cat : this.getCategories(context.getQueryLangs(), request.getCatIds()))
        {
            chains.addAll(cat.getSubChains());
        }
        return getDistributionSearcher().getChainDistr(chains, getGeohashList(request, context));
    }

    @Override
    protected boolean buildResponse(PlaceDiscoverRequest request, PlaceDiscoverContext context,
            PlaceDiscoverResponse response, List<Counter> counters) throws IOException
    {
        try
        {
            // Language priority is display languages when present, otherwise the query languages,
            // with English always appended last as a fallback.
            List<String> languages = new ArrayList<>();
            if (request == null || request.getLanguageContext() == null || request.getLanguageContext().getDisplayLanguages() == null
                    || request.getLanguageContext().getDisplayLanguages().size() <= 0)
            {
                languages.addAll(context.getQueryLangs());
            }
            else
            {
                languages.addAll(request.getLanguageContext().getDisplayLanguages());
            }
            languages.add(Language.ENGLISH.getAbbrName());
            List<EntityBrand> brands = new ArrayList<>(counters.size());
            for (Counter counter : counters)
            {
                // if there's 0 count, the counters should be a ranked list
                if (counter.getCount() == 0)
                {
                    break;
                }
                // Counter ids with no chain record are skipped.
                Chain chain = this.getChainSearcher().getChainByID(String.valueOf(counter.getId()));
                if (chain == null)
                {
                    continue;
                }
                Brand brand = new Brand();
                brand.setBrandId(Integer.toString(counter.getId()));
                // The first language in priority order that has a brand code wins. For example,
                // with languages [fre, eng] and a chain with only an eng entry, the English name
                // is used.
                for (String lang : languages)
                {
                    if (chain.getBrandCodeByLangs().containsKey(lang))
                    {
                        brand.setBrandName(chain.getBrandCodeByLangs().get(lang));
                        break;
                    }
                }
                // Brands with no name in any listed language are left out of the response.
                if (StringUtils.isNotBlank(brand.getBrandName()))
                {
                    EntityBrand entityBrand = new EntityBrand();
                    entityBrand.setBrand(brand);
                    brands.add(entityBrand);
                }
            }
            response.setEntityBrandList(brands);
            return true;
        }
        catch (Exception ignore)
        {
            // Any exception while building returns false and leaves the response's brand list
            // unset, because it is set only after the loop.
            return false;
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceDiscoverRequest> requestWrapper,
            ContextWrapper<PlaceDiscoverContext> contextWrapper,
            ResponseWrapper<PlaceDiscoverResponse> responseWrapper)
    {
        return super.isSkipped(requestWrapper, contextWrapper, responseWrapper) || contextWrapper.getContext()
                .getPlaceDiscoverType() != PlaceDiscoverContext.PlaceDiscoverType.CHAIN;
    }

    @Override
    protected List<Integer> detectUserProfile(PlaceDiscoverRequest request, PlaceDiscoverContext context,
            Set<Integer> topBrandIds, int num)
    {
        List<Integer> ret = new ArrayList<>();
        // prefer the personalization info when present, otherwise fall back to recent brand searches
        if (context.getPersonalizationInfo() != null)
        {
            if (context.getPersonalizationInfo().getPersonalRecord() != null
                    && context.getPersonalizationInfo().getPersonalRecord().getBrandRecords() != null)
            {
                for (BrandPreference brand : context.getPersonalizationInfo().getPersonalRecord().getBrandRecords())
                {
                    // A non-numeric brand id throws NumberFormatException out of this method,
                    // since this branch has no catch.
                    Integer brandId = Integer.valueOf(brand.getBrandId());
                    // Keeps only brands in topBrandIds, each once, in record order, stopping at
                    // num. For example, num 2 with records [5,7,5,9] and top ids {5,9} gives
                    // [5,9].
                    if (topBrandIds.contains(brandId) && !ret.contains(brandId))
                    {
                        ret.add(brandId);
                        if (ret.size() >= num)
                        {
                            break;
                        }
                    }
                }
            }
            // When personalization info exists, this result is returned even if empty, and recent
            // searches are not consulted.
            return ret;
        }
        else
        {
            try
            {
                // Passes the top brand ids and num to the DAO. The returned ids are only
                // de-duplicated here, not checked against topBrandIds again.
                List<EntityRecord> entityList = getActionDao()
                        .getSearchesByBrandForRecent(request.getUserId(), new ArrayList<>(topBrandIds), num);
                for (EntityRecord entity : entityList)
                {
                    int brandId = Integer.valueOf(entity.getEntityBrandId());
                    if (!ret.contains(brandId))
                    {
                        ret.add(brandId);
                        if (ret.size() >= num)
                        {
                            break;
                        }
                    }
                }
                return ret;
            }
            catch (Exception ignored)
            {
            }
        }
        return ret;
    }
}
