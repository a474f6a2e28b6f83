/*
 * Validates and completes a geocoding request before search, then installs an empty response for
 * later commands to fill. doExecute rejects a missing request or address, normalizes the door
 * number for CN and TW, fills debug data and checks the paging values. It then settles the search
 * type, scope and data sources on the request. The caller's address type is kept when its field is
 * filled; otherwise getType infers the type from which fields are present. getSearchScope then
 * picks where a street search may look, and StreetDetectRequestValidator reuses it.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.NumberUtil;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDebugData;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest.SearchScope;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest.SearchType;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class RequestValidator extends
		SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

	@Override
	protected void doExecute(
			RequestWrapper<GeoCodingRequest> requestWrapper,
			ContextWrapper<GeoCodingContext> contextWrapper,
			ResponseWrapper<GeoCodingResponse> responseWrapper)
			throws SearchFlowException {
		GeoCodingRequest request = requestWrapper.getRequest();
		// This failure and the paging failure both raise SearchFlowException with code
		// INPUT_ERROR, and neither sets a response on the wrapper.
		if (request == null || request.getAddress() == null) {
			throw new SearchFlowException("Please set Request", "INPUT_ERROR");
		} else {
			Address address = request.getAddress();
			if (Region.is(Region.CN) && address.getDoor() !=null){
				address.setDoor(NumberUtil.extractFirstNumber(address.getDoor()));
			}
			
			// Normalize Chinese numerals in the door number.
			if (Region.is(Region.TW) && address.getDoor() !=null){
				address.setDoor(StringHelper.normalizeChineseNumbers(address.getDoor()));
			}
			
			// The response is built here but only published on the wrapper after the paging check
			// passes.
			GeoCodingResponse response = new GeoCodingResponse();
			GeoCodingDebugData debugResponse = (GeoCodingDebugData)response.getDebugResponse();
			if (debugResponse != null) {
				debugResponse.setDebug(contextWrapper.getDebug());
				debugResponse.setAddressReceived(address);
				// The debug copy of the standardized address uses the region cache for the request
				// country and locale language.
				RegionStdCache cache = StdCacheManager.getRegionCache(KnowledgeUtil.getInstance().parseACCountry(
				        request.getAddress().getCountry()),
				        ACLanguage.parse(request.getLocaleLangugage()));
				debugResponse.setStandardizedAddress(address, cache);
			}

			// A negative start index or retrieve number is rejected; zero is accepted.
			if (request.getStartIndex() < 0 || request.getRetrieveNumber() < 0) {
				throw new SearchFlowException("Page info is wrong",
						"INPUT_ERROR");
			} else {
				String type = request.getAddress().getType();
				// A blank type, or UNKNOWN in any case, means the type is inferred from the
				// fields. Any other value is parsed as an AddressType and checked against the
				// address.
				if (StringUtils.isBlank(type) || type.equalsIgnoreCase(SearchType.UNKNOWN.toString())) {
					request.setType(getType(request.getAddress()));
				} else {
					request.setType(getSearchType(address, AddressType.parse(type)));
				}

				// A scope already given by the caller is kept. Otherwise it follows the resolved
				// type, and stays null for non-street types.
				if( null == request.getScope() ) {
					request.setScope(getSearchScope(address, request.getType()));
				}
				
				// When no data source is requested, the default address-range source is added.
				if (request.getAddressDataSources().isEmpty()) {
					request.getAddressDataSources().add(AddressDataSource.HERE_ADDRESS_RANGE);
				}
                // The result list starts empty and non-null.
                response.setAddresses(new ArrayList<GeoCodedAddress>());
				responseWrapper.setResponse(response);
			}
		}
	}

	/** When it's not no admin case, it is admin case. */
	static SearchScope getSearchScope(Address address, SearchType type) {
        // Only STREET and XSTREET get a scope; any other type, including null, returns null. A
        // no-admin street search is full detection: country-wide in KR, near-by elsewhere. With
        // admins present it searches inside them.
        SearchScope scope = null;
        if (SearchType.STREET.equals(type) || SearchType.XSTREET.equals(type)) {
            if (address.isNoAdmin()) {
                // full detect case
                if (Region.is(Region.KR)) {
                    scope = SearchScope.COUNTRY_WIDE;
                } else {
                    scope = SearchScope.NEAR_BY;
                }
            } else {
                // admin detect case
                scope = SearchScope.IN_ADMIN;
            }
        }
        return scope;
    }

    /**
     * Keeps the requested type only when the field it needs is non-empty, and otherwise falls back
     * to getType. Example: type ZIP with an empty postal code but a street set yields STREET.
     * XSTREET needs both street and cross street. These checks use isNotEmpty, so a
     * whitespace-only field keeps the requested type, whereas getType uses isNotBlank.
     */
    private SearchType getSearchType(Address address, AddressType addressType) {
		SearchType searchType = AddressType.getSearchType(addressType);
		switch (searchType) {
			case ZIP:
				if (StringUtils.isNotEmpty(address.getPostalcode())) {
					return searchType;
				}
				break;
			case NEIGHBOURHOOD:
				if (StringUtils.isNotEmpty(address.getNeighbourhood())) {
					return searchType;
				}
				break;
			case LOCALITY:
				if (StringUtils.isNotEmpty(address.getLocality())) {
					return searchType;
				}
				break;
			case CITY:
				if (StringUtils.isNotEmpty(address.getCity())) {
					return searchType;
				}
				break;
			case COUNTY:
				if (StringUtils.isNotEmpty(address.getCounty())) {
					return searchType;
				}
				break;
			case STATE:
				if (StringUtils.isNotEmpty(address.getState())) {
					return searchType;
				}
				break;
			case STREET:
				if (StringUtils.isNotEmpty(address.getStreet())) {
					return searchType;
				}
				break;
			case XSTREET:
				if (StringUtils.isNotEmpty(address.getStreet()) && StringUtils.isNotEmpty(address.getXstreet())) {
					return searchType;
				}
				break;
			// Any type with no field check here is inferred again from the address.
			default:
				break;
		}
		return getType(address);
	}

	/**
	 * Picks the first match in a fixed priority: street (a cross street makes it XSTREET), postal
	 * code, the KR old-address form of locality or city plus door, getLocalityOrCity,
	 * neighbourhood, locality, city, county, state, country. Example: street and postal code both
	 * set gives STREET; only a postal code gives ZIP. A null address or all-blank fields give
	 * UNKNOWN.
	 */
	public static SearchType getType(Address address) {
        if (address != null) {
            if (StringUtils.isNotBlank(address.getStreet())) {
                if (StringUtils.isNotBlank(address.getXstreet())) {
                    return SearchType.XSTREET;
                }
                return SearchType.STREET;
            } else if (StringUtils.isNotBlank(address.getPostalcode())) {
                return SearchType.ZIP;
            } else if (Region.is(Region.KR)
                    && (StringUtils.isNotBlank(address.getLocality()) || StringUtils.isNotBlank(address.getCity()))
                    && StringUtils.isNotBlank(address.getDoor())) {
                return SearchType.KOR_OLD_ADDRESS;
            } else if (StringUtils.isNotBlank(address.getLocalityOrCity())) {
                return SearchType.CITY;
            } else if (StringUtils.isNotBlank(address.getNeighbourhood())) {
                return SearchType.NEIGHBOURHOOD;
            } else if (StringUtils.isNotBlank(address.getLocality())) {
                return SearchType.LOCALITY;
            } else if (StringUtils.isNotBlank(address.getCity())) {
                return SearchType.CITY;
            } else if (StringUtils.isNotBlank(address.getCounty())) {
                return SearchType.COUNTY;
            } else if (StringUtils.isNotBlank(address.getState())) {
                return SearchType.STATE;
            } else if (StringUtils.isNotBlank(address.getCountry())) {
                return SearchType.COUNTRY;
            }
        }
        return SearchType.UNKNOWN;
    }

}
