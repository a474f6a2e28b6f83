/*
 * For exact-match requests, this command turns each returned address into an area-level result
 * when the request country's configuration allows that level. Locality takes priority over city,
 * and city over county. An address that gets a level keeps only that level and the coarser ones,
 * loses its street, cross street, door and postal code, and has its type rewritten. Addresses with
 * no allowed level present are left unchanged.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;

import java.util.List;

/**
 * AddressTypeConverter change the address type to city/county/locality if exact city/county/locality matched
 */
public class AddressTypeConverter extends
		SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

	@Override
	protected boolean isSkipped(RequestWrapper<GeoCodingRequest> reqWrapper, ContextWrapper<GeoCodingContext> contextWrapper,
			ResponseWrapper<GeoCodingResponse> respWrapper) {
		// The command runs only for Exact match requests that have at least one address, so
		// doExecute can read the response without null checks.
		return reqWrapper.getRequest().getMatchType() != OneboxRequest.MatchType.Exact
				|| respWrapper.getResponse() == null
				|| respWrapper.getResponse().getAddresses() == null
				|| respWrapper.getResponse().getAddresses().size() < 1;
	}

	@Override
	protected void doExecute(RequestWrapper<GeoCodingRequest> reqWrapper, ContextWrapper<GeoCodingContext> contextWrapper,
			ResponseWrapper<GeoCodingResponse> respWrapper) throws SearchFlowException {

		List<GeoCodedAddress> addresses = respWrapper.getResponse().getAddresses();
		// The allowed levels depend on the request's standardized country, and the contains checks
		// below test them against AddressSchema type constants.
		List<AddressSchema> vdeCityQueryTypes = GeocodingConfigHelper
				.getVDECityQueryTypes(reqWrapper.getRequest().getStdAddress().getCountry());

		for (GeoCodedAddress geoCodedAddress : addresses) {
			AddressType addressType = AddressType.UNKNOWN;
			// For example, an address with both locality and city set, where both types are
			// allowed, becomes LOCALITY and keeps its city value.
			if (null != geoCodedAddress.getAddress().getLocality()
					&& vdeCityQueryTypes.contains(AddressSchema.STR_TYPE_LOCALITY)) {
				addressType = AddressType.LOCALITY;
			} else if (null != geoCodedAddress.getAddress().getCity()
					&& vdeCityQueryTypes.contains(AddressSchema.STR_TYPE_CITY)) {
				addressType = AddressType.CITY;
				// Finer levels below the chosen one are cleared: CITY drops the locality, and
				// COUNTY drops both locality and city.
				geoCodedAddress.getAddress().setLocality(null);
			} else if (null != geoCodedAddress.getAddress().getCounty()
					&& vdeCityQueryTypes.contains(AddressSchema.STR_TYPE_COUNTY)) {
				addressType = AddressType.COUNTY;
				geoCodedAddress.getAddress().setLocality(null);
				geoCodedAddress.getAddress().setCity(null);
			}

			// UNKNOWN means no allowed level was found, so such an address keeps its street-level
			// detail and its original type.
			if (!addressType.equals(AddressType.UNKNOWN)) {
				geoCodedAddress.setAddressType(addressType);
				geoCodedAddress.getAddress().setStreet(null);
				geoCodedAddress.getAddress().setXstreet(null);
				geoCodedAddress.getAddress().setDoor(null);
				geoCodedAddress.getAddress().setPostalcode(null);
				geoCodedAddress.getAddress().setType(addressType.toString());
			}
		}
	}

}
