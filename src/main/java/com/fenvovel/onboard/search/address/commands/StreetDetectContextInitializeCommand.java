/*
 * Sets up the context for a street-detection search. It standardizes the request's street through
 * the region cache for the address country and locale language, and stores a StdAddress on the
 * request. It then builds a search query over the configured street index areas, with a searcher
 * chosen by request type. Finally it initializes the language on a fresh context and publishes
 * that context.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.IndexAreaConfigHelper;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

public class StreetDetectContextInitializeCommand extends ContextInitializeCommand {

	@Override
	protected void doExecute(
			RequestWrapper<GeoCodingRequest> requestWrapper,
			ContextWrapper<GeoCodingContext> contextWrapper,
			ResponseWrapper<GeoCodingResponse> responseWrapper)
					throws SearchFlowException {
		GeoCodingRequest request = requestWrapper.getRequest();
		super.checkLanguageContext(request);
		RegionStdCache cache = StdCacheManager.getRegionCache(KnowledgeUtil.getInstance().parseACCountry(request.getAddress().getCountry()), 
				ACLanguage.parse(request.getLocaleLangugage()));
		// The StdAddress starts from the raw address; its street is then replaced by the cache's
		// standard form.
		StdAddress stdAddress = new StdAddress(request.getAddress());
		stdAddress.setLanguage(ACLanguage.parse(request.getLocaleLangugage()));
		stdAddress.setStreet(cache.getStdStreet(request.getAddress().getStreet()));
		request.setStdAddress(stdAddress);
		
		GeoCodingContext context = new GeoCodingContext();
		AddressSearchQuery addressSearchQuery = new AddressSearchQuery();
	
		addressSearchQuery.addStreetAreas(IndexAreaConfigHelper.getStreetIndexAreas(request));
		// The request type must already be set, as StreetDetectRequestValidator sets it to STREET.
		// That type picks both the query type name and the searcher.
		addressSearchQuery.setType(request.getType().name());
		
		addressSearchQuery.setIndexSearcher(AreaAddressSearcherFactory.getSearcher(request.getType()));
		context.setAddressSearchQuery(addressSearchQuery);
		
		super.initializeLanguage(request, context);
		// The context is published last, after language initialization, so later commands see it
		// complete.
		contextWrapper.setContext(context);
	}
}
