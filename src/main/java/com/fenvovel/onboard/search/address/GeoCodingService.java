/*
 * Unified geocoding: works out which countries a request should search, runs the inherited search
 * manager once per country, and outside Chinese-habit regions once per standardized street
 * variant, then merges the partial results and runs the merge post-process commands. doSearch
 * picks the path. A supported country goes straight to searchWithCountry. Otherwise the countries
 * come from knowledge, then from the state name, then from the anchor point's neighbours, and are
 * then passed through the request's country filter. The request wrapper is shared state, because
 * the multi-country and multi-street loops overwrite its country and standardized street before
 * each pass. Static helpers expose country lookup, suggestion deduplication and display building
 * to other callers.
 */
package com.fenvovel.onboard.search.address;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.entity.service.model.common.AddressLine;
import com.fenvovel.ioc.container.factory.BeanFactory;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowService;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.CountryHelper;
import com.fenvovel.onboard.search.address.commands.GeoCodingCommandFactory;
import com.fenvovel.onboard.search.address.commands.RequestValidator;
import com.fenvovel.onboard.search.address.commands.ranking.Deduplication;
import com.fenvovel.onboard.search.address.commands.ranking.FilterByCloseLocation;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.onboard.search.metainfo.GeocodingMetaInfoService;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.address.DisplayFilter;
import com.fenvovel.query.knowledge.address.DisplayFormatter;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The geocoding service.
 */
public class GeoCodingService extends SearchFlowService<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> implements AddressGeocodingService {

	/**
	 * The main geocoding search method.
	 * <p>
	 * The procedure of geocoding search: resolve the countries to search, search each of them using the search
	 * manager, and return the response.
	 * 
	 * @param requestWrapper
	 *            request
	 * @return response
	 * @throws SearchFlowException
	 *             search flow exception.
	 */
	@Override
	public ResponseWrapper<GeoCodingResponse> doSearch(RequestWrapper<GeoCodingRequest> requestWrapper) throws SearchFlowException {
		// Records the incoming request text before later steps overwrite its country.
		STimer.verbose("input", requestWrapper.getRequest().toString());

		ResponseWrapper<GeoCodingResponse> responseWrapper = null;
		// Resolve the country list from knowledge, state or nearby countries when current country is empty or not supported.
		if (requestWrapper.getRequest().getAddress().getCountry() == null || requestWrapper.getRequest().getAddress().getCountry().isEmpty()
				|| !AreaAddressSearcherFactory.isSupported(KnowledgeUtil.getInstance().parseACCountry(requestWrapper.getRequest().getAddress().getCountry()))) {
			List<ACCountry> countriesFromKnowledge = requestWrapper.getRequest().getCountriesFromKnowledge();
			List<String> countries = new ArrayList<String>();
			if (CollectionUtils.isNotEmpty(countriesFromKnowledge)) {
				for (ACCountry c : countriesFromKnowledge) {
					if (null != c) {
						// Null knowledge entries are skipped and knowledge countries are added as
						// ISO3 names, while getCountryList yields ISO2 names, so the list can hold
						// either form.
						countries.add(c.getIso3Name());
					}
				}
			}
			// The fallback runs only when knowledge gave nothing, e.g. an empty or all-null
			// knowledge list.
			if (CollectionUtils.isEmpty(countries)) {
				countries = getCountryList(requestWrapper.getRequest().getAddress(), requestWrapper.getRequest().getAnchorpoint());
			}
			// The filtered list decides the branch below: more than one country, none, or exactly
			// one.
			List<String> countryList = StreetRegionConfigHelper.updateCountryListByCountryFilter(countries, requestWrapper.getRequest().getCountryFilter() );

			// Multi countries.
			if (countryList.size() > 1) {
				// Returns at once; searchMultiCountry calls searchWithCountry itself for each
				// country.
				responseWrapper = searchMultiCountry(requestWrapper, countryList);
				STimer.verbose("output", buildResultString(responseWrapper));
				return responseWrapper;
			}
			// Empty country list.
			if (countryList.isEmpty()) {
				// With no candidate country nothing is searched, and callers get a response with
				// an empty, non-null address list.
				responseWrapper = createEmptyResponse();
				STimer.verbose("output", buildResultString(responseWrapper));
				return responseWrapper;
			}
			// Exactly one country is left, so it is written into the request for searchWithCountry
			// and the search manager to use.
			requestWrapper.getRequest().getAddress().setCountry(countryList.get(0));
		}
		responseWrapper = searchWithCountry(requestWrapper);
		STimer.verbose("output", buildResultString(responseWrapper));
		return responseWrapper;
	}

	/**
	 * Builds one "id type: display; " entry per address for trace output, e.g. two addresses give
	 * "id1 T1: D1; id2 T2: D2; ". A null wrapper, a null response or an empty address list gives
	 * an empty string.
	 */
	protected String buildResultString(ResponseWrapper<GeoCodingResponse> resp) {
		if (null != resp && null != resp.getResponse() && !CollectionUtils.isEmpty(resp.getResponse().getAddresses())) {
			StringBuilder sb = new StringBuilder();
			for (GeoCodedAddress added : resp.getResponse().getAddresses()) {
				sb.append(added.getId() + " " + added.getAddressType() + ": " + added.getDisplayString() + "; ");
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * Sets an explicit empty address list so callers such as GeoCodingDetectService, which calls
	 * getAddresses().size(), get zero instead of relying on the response's default.
	 */
	protected ResponseWrapper<GeoCodingResponse> createEmptyResponse() {
		GeoCodingResponse emptyResponse = new GeoCodingResponse();
		emptyResponse.setAddresses(new ArrayList<GeoCodedAddress>());
		ResponseWrapper<GeoCodingResponse> emptyResponseWrapper = new ResponseWrapper<GeoCodingResponse>();
		emptyResponseWrapper.setResponse(emptyResponse);
		return emptyResponseWrapper;
	}

	/**
	 * Searches one country. Outside Chinese-habit regions, if the street text has more than one
	 * standardized form in the region cache, each form is searched separately and the results are
	 * merged; in every other case one search-manager call is made.
	 */
	protected ResponseWrapper<GeoCodingResponse> searchWithCountry(RequestWrapper<GeoCodingRequest> requestWrapper) throws SearchFlowException {
		if (!KnowledgeHelper.isChineseHabitRegion()) {
			Address inputAddress = requestWrapper.getRequest().getAddress();
			String street = inputAddress.getStreet();
			// Null, empty and whitespace-only streets skip standardization.
			if (StringUtils.isNotEmpty(street) && StringUtils.isNotBlank(street)) {
				// Standardized street forms are looked up in the cache for the request's country
				// and locale language.
				List<Street> stdStreetList = StdCacheManager.getRegionCache(
						KnowledgeUtil.getInstance().parseACCountry(inputAddress.getCountry()),
						ACLanguage.parse(requestWrapper.getRequest().getLocaleLangugage())).getStdStreetList(street);
				// Several standardized streets: search each of them and merge the results.
				if (CollectionUtils.isNotEmpty(stdStreetList) && stdStreetList.size() > 1) {
					// A variant whose response or address list is null is left out of the merge.
					List<ResponseWrapper<GeoCodingResponse>> responseWrapperList = new ArrayList<ResponseWrapper<GeoCodingResponse>>();
					for (Street std : stdStreetList) {
						// This overwrites the shared request's standardized street before each
						// search, so after the loop it holds the last variant.
						requestWrapper.getRequest().getStdAddress().setStreet(std);
						ResponseWrapper<GeoCodingResponse> response = getSearchManager().search(requestWrapper);
						if (response != null && response.getResponse() != null && response.getResponse().getAddresses() != null) {
							responseWrapperList.add(response);
						}
					}
					// Passing true sets the request's ignore-input-std-address flag before the
					// merge post-process commands run.
					return mergeResponse(requestWrapper, responseWrapperList, true);
				}
			}
		}
		// Single search: no street text, a Chinese-habit region, or at most one standardized form.
		return getSearchManager().search(requestWrapper);
	}

	/**
	 * Searches each country in turn with the same request object, changing its country each time,
	 * then merges the results that came back. The language context is captured once and set again
	 * before each country, so a change made during one country's search does not carry into the
	 * next.
	 */
	protected ResponseWrapper<GeoCodingResponse> searchMultiCountry(RequestWrapper<GeoCodingRequest> requestWapper, List<String> countryList)
			throws SearchFlowException {
		List<ResponseWrapper<GeoCodingResponse>> responseWrapperList = new ArrayList<ResponseWrapper<GeoCodingResponse>>();
		LanguageContext languageContext = requestWapper.getRequest().getLanguageContext();
		Exception failure = null;
		for (String country : countryList) {
			try {
				// The address is updated in place and set back on the request before each search.
				Address address = requestWapper.getRequest().getAddress();
				address.setCountry(country);
				requestWapper.getRequest().setAddress(address);
				requestWapper.getRequest().setLanguageContext(languageContext);
				ResponseWrapper<GeoCodingResponse> resWrapper = searchWithCountry(requestWapper);
				if (resWrapper != null && resWrapper.getResponse() != null && resWrapper.getResponse().getAddresses() != null) {
					responseWrapperList.add(resWrapper);
				}
			} catch (Exception e) {
				// Any exception drops only that country and the others still run. If none
				// contributes and a search threw, the last exception is rethrown.
				failure = e;
			}
		}
		if (responseWrapperList.isEmpty() && failure != null) {
			if (failure instanceof SearchFlowException) {
				throw (SearchFlowException) failure;
			}
			// searchWithCountry declares only SearchFlowException as a checked exception, so any
			// other caught failure is a runtime exception and this cast holds.
			throw (RuntimeException) failure;
		}
		// Passing false clears the ignore-input-std-address flag, which a per-street merge inside
		// searchWithCountry may have set on this shared request.
		return mergeResponse(requestWapper, responseWrapperList, false);

	}

    /**
     * Trims the state, turning null into empty, and returns the ISO2 names of countries that
     * contain it. If no country matches, it returns the ISO2 names of countries near the anchor
     * point instead.
     */
    public static List<String>  getCountryList(final Address address, final GeoCode anchorPoint) {
        String state = StringUtils.trimToEmpty(address.getState());
        List<String> stateCountryList = new ArrayList<String>();
        for (ACCountry acCountry: CountryHelper.getCountryByState(state)) {
            stateCountryList.add(acCountry.getIso2Name());
        }

        if ( CollectionUtils.isNotEmpty(stateCountryList)) {
        	return stateCountryList;
        } else {
            List<String> nearCountryList = new ArrayList<String>();
            for (ACCountry acCountry : SearcherFactory.getAdminSearcher().getNearByCountries(anchorPoint)) {
                nearCountryList.add(acCountry.getIso2Name());
            }
            return nearCountryList;
        }
    }
	
    public static Collection<State> getStateListNearby(GeoCode geoCode, double radius) {
        return SearcherFactory.getAdminSearcher().getStatesNearBy(geoCode, radius);
    }
    
    /**
     * Joins the address lists in input order and gathers each part's debug info. Unless the intent
     * is STREET_DETECT, it then runs the merge post-process commands on the combined result with a
     * fresh, empty context.
     */
    private static ResponseWrapper<GeoCodingResponse> mergeResponse(RequestWrapper<GeoCodingRequest> requestWapper, List<ResponseWrapper<GeoCodingResponse>> responseList, boolean ignoreInputStdAddress) {
        ResponseWrapper<GeoCodingResponse> responseWrapper = new ResponseWrapper<GeoCodingResponse>();
        requestWapper.getRequest().setIgnoreInputStdAddressFlag(ignoreInputStdAddress);
        List<GeoCodedAddress> mergedResultList = new ArrayList<GeoCodedAddress>();
        List<String> debugs = new ArrayList<String>();
        for (ResponseWrapper<GeoCodingResponse> resp : responseList) {
            debugs.add(resp.getDebugInfo());
            mergedResultList.addAll(resp.getResponse().getAddresses());
        }
        GeoCodingResponse resp = new GeoCodingResponse();
        resp.setAddresses(mergedResultList);
        responseWrapper.setResponse(resp);
        // ArrayList.toString gives a bracketed list, e.g. parts with debug info "x" and "y" give
        // "[x, y]".
        responseWrapper.setDebugInfo(debugs.toString());
        
        ContextWrapper<GeoCodingContext> contextWapper = new ContextWrapper<GeoCodingContext>();
        // The context starts empty, so merge commands see no state from the individual searches.
        contextWapper.setContext(new GeoCodingContext());

        Intent intent = requestWapper.getRequest().getIntent();
        // STREET_DETECT callers get the plain merged list, and the post-process commands are not
        // run.
        if (null != intent && intent.equals(Intent.STREET_DETECT)) {
			return responseWrapper;
		}
        for ( SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> command 
        		 : GeoCodingCommandFactory.getPostprocessCommandsForMerge()) {
            // A failing command is printed and skipped, and the remaining commands still run on
            // the response as it stands.
            try {
                command.execute(requestWapper, contextWapper, responseWrapper);
            } catch (SearchFlowException e) {
                e.printStackTrace();
            }
        }
        return responseWrapper;
    }

	/**
	 * Get the command factory of geocoding service.
	 * 
	 * @return the command factory
	 */
	@Override
	public SearchFlowCommandFactory<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> getSearchFlowCommandFactory() {
		// When the meta-info service reports a configurable service, the factory is fetched by
		// bean name on every call and cast without a check; otherwise the GeoCodingCommandFactory
		// singleton is used.
		SearchFlowCommandFactory<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> commandFactory;
		if (GeocodingMetaInfoService.isConfigurableService()) {
			commandFactory = (SearchFlowCommandFactory<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>) BeanFactory
					.getInstance().getBean("geocodingCommandFactory");
		} else {
			commandFactory = GeoCodingCommandFactory.getInstance();
		}
		return commandFactory;
	}

	public static List<GeoCodedAddress> dedupSuggestionResults(GeoCodingRequest request,
			List<GeoCodedAddress> results) {
		// A null request or address gives an empty list. Otherwise the request's type is set from
		// its address, which changes the caller's request object.
		if (null == request || null == request.getAddress()) {

			return new ArrayList<GeoCodedAddress>();
		}
		request.setType(RequestValidator.getType(request.getAddress()));
		// Close-location filtering runs before cross-engine deduplication. A SearchFlowException
		// from either step discards all results instead of returning partial output.
		try {
			// filter close location
			results = FilterByCloseLocation.removeResultForUnification(request, results);
			// dedup addresses from different engines
			results = Deduplication.dedupSuggestionResults(request, results);
		} catch (SearchFlowException e) {
			e.printStackTrace();
			return new ArrayList<GeoCodedAddress>();
		}
		return results;

	}

	/**
	 * Build display string and address lines string for single address.
	 * 
	 * @param currentAddress the address to fill in
	 * @param address the geocoding request providing locale and display settings
	 * @return the given address
	 */
	public static GeoCodedAddress buildGeoCodedAddressFromSuggestion(GeoCodedAddress currentAddress,
			GeoCodingRequest address) {
		// Sets the display string, then sets address lines only when the request carries an
		// AddressLine. Any exception is printed, and the address is returned with whatever was set
		// before the failure.
		String displayString;
		List<String> addressLines;
		try {

			StdAddress stdAddress = currentAddress.getAddress();
			Locale loc = address.getLocale();
			GeoCodedAddress displayAddress = GeocodingConfigHelper.getDisplayAddress(currentAddress);

			LanguageContext languageContext = address.getLanguageContext();
			// The formatter gets the display-config version of the address together with the
			// original's standardized address and the per-address display filter.
			displayString = DisplayFormatter.getDisplayString(displayAddress,
					loc, GeocodingConfigHelper.getDisplayFilter(currentAddress),
					stdAddress, languageContext);
			currentAddress.setDisplayString(displayString);

			AddressLine addressLine = address.getAddressLine();
			if (addressLine != null) {
				// Address lines use a filter built from the request's hidden elements, not the
				// per-address display filter used above, and they also take the request's location
				// context.
				addressLines = DisplayFormatter.getDisplayString(displayAddress,
						loc, DisplayFilter.buildFilter(address.getAddressHiddenElement()), stdAddress, addressLine,
						address.getLocationContext(), languageContext);
				currentAddress.setAddressLines(addressLines);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentAddress;
	}

    @Override
    public AddressEngine getEngine() {
	    // AddressInfoService reports the same engine; each is the default service of its own
	    // factory.
	    return AddressEngine.UNIFIED;
    }
}
