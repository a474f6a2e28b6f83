/*
 * Routes a place search to one concrete command. Polygon searches always go to a new
 * UnifiedCategorySearchCommand. Otherwise the context's expanded category ids and chain ids are
 * compared with the gas and parking configuration held by the MetaSearchCommander. Pure gas
 * requests go to its gas command, pure parking requests to its parking command, and everything
 * else to the unified category command. Requests filtered by address skip the whole step.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 
 *  This class is used as meta search for place search.
 *  business logics to choose which searching command to be implemented is here.
 *
 */
public class PlaceMetaSearchCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
 {
	/**
	 * Holds the configured gas category, gas brand and parking category ids, and the gas and
	 * parking commands. It is set only by the constructor.
	 */
	MetaSearchCommander metaSearchCommander;
	
	public PlaceMetaSearchCommand(MetaSearchCommander metaSearchCommander) 
	{
		this.metaSearchCommander = metaSearchCommander;
	}
	
	@Override
	protected void doExecute(RequestWrapper<PlaceSearchRequest> request, 
			ContextWrapper<PlaceSearchContext> context, 
			ResponseWrapper<PlaceSearchResponse> response)throws SearchFlowException 
	{
		PlaceSearchContext contextObj = context.getContext();

		Set<Integer> requestCategoryIds = contextObj.getExpendedCatIds();
		
		UnifiedCategorySearchCommand unifiedCatSearchCommand = new UnifiedCategorySearchCommand();
        if (request.getRequest().isPolygonSearch()) {
            unifiedCatSearchCommand.execute(request, context, response);
            return;
        }
		
		// Gas is tested before parking, so a request whose category ids all appear in both
		// configured lists goes to the gas command.
		if (isGasSearch(requestCategoryIds) || isGasBrandSearch(contextObj)) 
        {
		    metaSearchCommander.getGasSearchCommand().execute(request, context, response);
		} 
        else if (isParkingSearch(requestCategoryIds)) 
        {
            metaSearchCommander.getParkingSearchCommand().execute(request, context, response);
	    }
        else 
        {
            unifiedCatSearchCommand.execute(request, context, response);
		}
	}

	/**
	 * Merges numeric ids from the context's chain ids and from the keys of the query identifier's
	 * chain id configuration. It returns true only if at least one id was found, the gas brand
	 * configuration is non-empty, and every id is in it. Example: chain ids {"12", "abc"} with
	 * configured brands {12, 34} give {12} and true, while adding "56" gives false.
	 */
	private boolean isGasBrandSearch(PlaceSearchContext placeSearchContext){
        Set<Integer> requestBrandIds = new HashSet<Integer>();
        if (CollectionUtils.isNotEmpty(placeSearchContext.getChainIds())) {
            requestBrandIds = convertToIntegerAddAll(placeSearchContext.getChainIds(), requestBrandIds);
        }
        //from queryIdentifier
        if (placeSearchContext.getQueryIdentifier() != null && MapUtils.isNotEmpty(placeSearchContext.getQueryIdentifier().getChainIdConf())) {
            requestBrandIds = convertToIntegerAddAll(placeSearchContext.getQueryIdentifier().getChainIdConf().keySet(), requestBrandIds);
        }

        if (CollectionUtils.isNotEmpty(requestBrandIds))
        {
            Collection<Integer> brandIds = metaSearchCommander.getGasBrandIds();
            if (CollectionUtils.isNotEmpty(brandIds)) 
            {
                for (Integer brandId : requestBrandIds) 
                {
                    if (!brandIds.contains(brandId)) 
                    {
                        return false;
                    }
                }
                return true;
            }
        }
	    return false;
	}

    /**
     * Adds each parsable string to the given set and returns that same set, or a new set when null
     * is passed. Strings that Integer.parseInt rejects, such as "abc" or " 12", are dropped
     * without error.
     */
    private Set<Integer> convertToIntegerAddAll(Set<String> brandIdstr, Set<Integer> requestBrandIds)
    {
        if (CollectionUtils.isNotEmpty(brandIdstr))
        {
            if (requestBrandIds == null) {
                requestBrandIds = new HashSet<Integer>();
            }
            for (String strBrandId : brandIdstr) {
                try
                {
                    int brandId = Integer.parseInt(strBrandId);
                    requestBrandIds.add(brandId);
                }
                catch (Exception e)
                {
                    continue;
                }
            }
        }
        return requestBrandIds;
    }
	
	/**
	 * Logs the configured and requested ids through STimer. It returns true only when both are
	 * non-empty and every requested id is configured. Requested {5, 7} against {5, 7, 9} is true,
	 * {5, 8} is false, and an empty request is false.
	 */
	private boolean isGasSearch(Collection<Integer> requestCategoryIds){
		Collection<Integer> gasCatIds = metaSearchCommander.getGasCategoryIds();
		STimer.info("ConfigGasCategories", StringUtils.join(gasCatIds, ","));
		if (CollectionUtils.isNotEmpty(requestCategoryIds) && CollectionUtils.isNotEmpty(gasCatIds)) 
		{
			STimer.info("RequestGasCategories", StringUtils.join(requestCategoryIds, ","));
			for (Integer catId : requestCategoryIds) {
				if (!gasCatIds.contains(catId)) 
				{
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Applies the same all-ids-configured test as isGasSearch, this time against the parking
	 * category configuration.
	 */
	private boolean isParkingSearch(Collection<Integer> requestCategoryIds) {
	    Collection<Integer> parkingCatIds = metaSearchCommander.getParkingCategoryIds();
	    STimer.info("ConfigParkingCategories", StringUtils.join(parkingCatIds, ","));
	    if (CollectionUtils.isNotEmpty(requestCategoryIds) && CollectionUtils.isNotEmpty(parkingCatIds)) {
	        STimer.info("RequestParkingCategories", StringUtils.join(requestCategoryIds, ","));
	        for (Integer catId : requestCategoryIds) {
	            if (!parkingCatIds.contains(catId))  {
	                return false;
	            }
	        }
	        return true;
	    }
	    return false;
	}
	
	@Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper))
        {
            return true;
        }
        //don't supported Search to set address feature
        if (requestWrapper.getRequest().isFilteredByAddress()) {
            return true;
        }
        return false;
    }


	

}
