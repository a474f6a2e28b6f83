/*
 * Geocodes a request after making sure it names a supported country, searching one or several
 * countries through the command pipeline from GeoCodingCommandFactory. When the address country is
 * missing, empty or unsupported, candidate countries come from the request's knowledge list, or
 * else from the address state or the countries near the anchor point. The request's country filter
 * then narrows them. With no candidates the response is empty. With one, it is written into the
 * address and searched. With several, each is searched in turn and their address lists are
 * concatenated and passed through the merge postprocess commands.
 */
package com.fenvovel.onboard.search.address;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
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
import com.fenvovel.onboard.commons.utils.CountryHelper;
import com.fenvovel.onboard.search.address.commands.GeoCodingCommandFactory;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class GeoCodingService extends SearchFlowService<GeoCodingRequest, GeoCodingContext,GeoCodingResponse>{
    @Override
    public ResponseWrapper<GeoCodingResponse> doSearch(RequestWrapper<GeoCodingRequest> requestWrapper) throws SearchFlowException {
        // Short-circuiting runs the null and empty checks before ACCountry.parse, so parse only
        // sees a non-empty string. A supported country skips candidate resolution entirely.
        if (requestWrapper.getRequest().getAddress().getCountry() == null || 
                requestWrapper.getRequest().getAddress().getCountry().isEmpty() || 
                !AddressSearcherFactory.isSupported(ACCountry.parse(requestWrapper.getRequest().getAddress().getCountry()))) {
            // Knowledge countries are turned into ISO3 names, skipping null entries; for example
            // [X, null] yields one name.
            List<ACCountry> countryListFromKnowledge = requestWrapper.getRequest().getCountriesFromKnowledge();
            List<String> countries = new ArrayList<String>();
            if (CollectionUtils.isNotEmpty(countryListFromKnowledge)) {
                for (ACCountry country : countryListFromKnowledge) {
                    if(null != country){
                        countries.add(country.getIso3Name());
                    }
                }
            }
            // The address-based lookup runs only when the knowledge list gives no names, which
            // also covers a list holding only nulls.
            if (CollectionUtils.isEmpty(countries)) {
                countries = getCountryList(requestWrapper.getRequest().getAddress(), requestWrapper.getRequest().getAnchorpoint());
            }
            countries = StreetRegionConfigHelper.updateCountryListByCountryFilter(countries, requestWrapper.getRequest().getCountryFilter());
            // This is decided after filtering: two or more names search each country, zero returns
            // an empty address list without searching, and exactly one falls through.
            if (countries.size() > 1) {
                return searchMultiCountry(requestWrapper, countries);
            }
            else if (countries.isEmpty()) {
                return createEmptyResponse();
            }
            // The single remaining name becomes the address country, so the pipeline searches with
            // it.
            requestWrapper.getRequest().getAddress().setCountry(countries.get(0));
        }
        return searchWithCountry(requestWrapper);
    }
    
    /**
     * Builds a response whose address list is empty rather than null; no status or debug data is
     * set.
     */
    private ResponseWrapper<GeoCodingResponse> createEmptyResponse() {
        GeoCodingResponse response = new GeoCodingResponse();
        response.setAddresses(new ArrayList<GeoCodedAddress>());
        ResponseWrapper<GeoCodingResponse> responseWrapper = new ResponseWrapper<GeoCodingResponse>();
        responseWrapper.setResponse(response);
        return responseWrapper;
    }
    
    private ResponseWrapper<GeoCodingResponse> searchWithCountry(RequestWrapper<GeoCodingRequest> requestWrapper) throws SearchFlowException {
        return getSearchManager().search(requestWrapper);
    }
    
    /**
     * Searches each country in list order on the same request object and merges the responses that
     * succeeded.
     */
    private ResponseWrapper<GeoCodingResponse> searchMultiCountry(RequestWrapper<GeoCodingRequest> requestWrapper, List<String> countries) throws SearchFlowException {
        List<ResponseWrapper<GeoCodingResponse>> responseList = new ArrayList<ResponseWrapper<GeoCodingResponse>>();
        // The language context read before the loop is set back on the request before each
        // country's search, so every search starts from it even if an earlier one replaced it.
        LanguageContext lc = requestWrapper.getRequest().getLanguageContext();
        Exception failure = null;
        for (String country : countries) {
            // A country whose search throws is dropped, as is one whose response has no
            // address list. The remaining countries still contribute. If none contributes and a
            // search threw, the last exception is rethrown.
            try {
                // The request's own address object is changed in place, so after the loop its
                // country is the last name in the list.
                Address address = requestWrapper.getRequest().getAddress();
                address.setCountry(country);
                requestWrapper.getRequest().setAddress(address);
                requestWrapper.getRequest().setLanguageContext(lc);
                ResponseWrapper<GeoCodingResponse> response = searchWithCountry(requestWrapper);
                if (response != null && response.getResponse() != null && response.getResponse().getAddresses() != null) {
                    responseList.add(response);
                }
            } catch(Exception e) {
                failure = e;
            }
        }
        if (responseList.isEmpty() && failure != null) {
            if (failure instanceof SearchFlowException) {
                throw (SearchFlowException) failure;
            }
            // searchWithCountry declares only SearchFlowException, so any other exception caught
            // above is unchecked and the cast holds.
            throw (RuntimeException) failure;
        }
        return mergeResponse(requestWrapper, responseList);
    }
    
    /**
     * Returns candidate countries as ISO2 names. Countries matching the trimmed address state come
     * first, and the countries near the anchor point are used only when none match. A null state
     * is trimmed to an empty string before the lookup.
     */
    public static List<String> getCountryList(Address address, GeoCode anchorpoint) {
        String state = StringUtils.trimToEmpty(address.getState());
        List<String> retList = new ArrayList<String>();
        for (ACCountry country : CountryHelper.getCountryByState(state)) {
            retList.add(country.getIso2Name());
        }
        if (CollectionUtils.isNotEmpty(retList)) return retList;
        
        List<String> acCountryList = new ArrayList<String>();
        for (ACCountry country : SearcherFactory.getAdminSearcher().getNearByCountries(anchorpoint)) {
            acCountryList.add(country.getIso2Name());
        }
        return acCountryList;
    }
    
    /**
     * Delegates to the admin searcher for the states within the given distance of the anchor
     * point.
     */
    public static Collection<State> getStateListNearby(GeoCode anchorpoint, double distance) {
        return SearcherFactory.getAdminSearcher().getStatesNearBy(anchorpoint, distance);
    }
    
    /**
     * Concatenates the address lists of the given responses in order; the merged response carries
     * only addresses, with no status or debug data.
     */
    private static ResponseWrapper<GeoCodingResponse> mergeResponse(RequestWrapper<GeoCodingRequest> requestWrapper, List<ResponseWrapper<GeoCodingResponse>> responseList) {
        ResponseWrapper<GeoCodingResponse> mergedResponseWrapper = new ResponseWrapper<GeoCodingResponse>();

        List<GeoCodedAddress> mergedAddressList = new ArrayList<GeoCodedAddress>();
        
        for (ResponseWrapper<GeoCodingResponse> response : responseList) {
            mergedAddressList.addAll(response.getResponse().getAddresses());
        }
        
        GeoCodingResponse mergedResponse = new GeoCodingResponse();
        mergedResponse.setAddresses(mergedAddressList);
        mergedResponseWrapper.setResponse(mergedResponse);

        // The merge commands run against a fresh, empty GeoCodingContext, not the context of any
        // per-country search.
        ContextWrapper<GeoCodingContext> mergedContext = new ContextWrapper<GeoCodingContext>();
        mergedContext.setContext(new GeoCodingContext());
        
        Intent intent = requestWrapper.getRequest().getIntent();
        // Street-detect requests get the plain concatenation and skip the merge postprocess
        // commands.
        if (null != intent && intent.equals(Intent.STREET_DETECT)){
            return mergedResponseWrapper;
        }

        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> postCommands = GeoCodingCommandFactory.getPostprocessCommandsForMerge();
        
        for (SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> command : postCommands) {
            // A SearchFlowException from one merge command is swallowed, and the next command
            // still runs on the same response.
            try {
                command.execute(requestWrapper, mergedContext, mergedResponseWrapper);
            } catch (SearchFlowException e) {
            }
        }

        return mergedResponseWrapper;
    }

    /**
     * A new factory is returned on each call.
     */
    @Override
    public SearchFlowCommandFactory<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> getSearchFlowCommandFactory() {
        return new GeoCodingCommandFactory();
    }

}
