/*
 * Resolves a stored address entity into a full geocoding response; isSkipped stops the command
 * when the request or its entity is missing. For reverse-geocode entities, doExecute sends the
 * entity's search location and an inferred request type to the RGC service and wraps the single
 * address it returns. For other entities it builds a detail-intent geocoding request from the
 * entity's address, calls the geocoding service and narrows the results with filterByPolicy. When
 * the entity carries an original input, each remaining address then receives that input, display
 * strings, optional address lines and an encoded entity id.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.entity.service.model.common.AddressLine;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.entityid.AddressEntityIdCoderFacade;
import com.fenvovel.onboard.commons.entityid.Entity;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.search.address.datatype.AddressInfoRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest.RequestType;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.query.knowledge.address.DisplayFilter;
import com.fenvovel.query.knowledge.address.DisplayFormatter;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class AddressInfoSearchCommand
        extends
        SearchFlowCommand<AddressInfoRequest, GeoCodingContext, GeoCodingResponse>
{
	@Override
	protected boolean isSkipped(
	        RequestWrapper<AddressInfoRequest> requestWrapper,
	        ContextWrapper<GeoCodingContext> context,
	        ResponseWrapper<GeoCodingResponse> responseWrapper)
	{
		if (requestWrapper.getRequest() == null
		        || requestWrapper.getRequest().getEntity() == null)
			return true;
		return false;
	}
	@Override
	protected void doExecute(RequestWrapper<AddressInfoRequest> wrapper,
	        ContextWrapper<GeoCodingContext> context,
	        ResponseWrapper<GeoCodingResponse> responseWrapper)
	        throws SearchFlowException
	{

		AddressInfoRequest addressInfoRequest = wrapper.getRequest();

		Entity entity = wrapper.getRequest().getEntity();

		if (entity.isRGC())
		{
			RGCRequest rgcRequest = new RGCRequest(addressInfoRequest);
			rgcRequest.setAddressDataSources(wrapper.getRequest()
			        .getAddressDataSources());
			rgcRequest.setLocale(wrapper.getRequest().getLocale());
			rgcRequest.setSearchLat(entity.getSearchLocation().getLatitude());
			rgcRequest.setSearchLon(entity.getSearchLocation().getLongitude());
			Address originalInput = entity.getAddress();
			// The type is inferred from the entity's address by the field rules in getRequestType.
			RGCRequest.RequestType type = getRequestType(originalInput);
			rgcRequest.setRequestType(type);
			RequestWrapper<RGCRequest> rgcSearcherWrapper = new RequestWrapper<RGCRequest>(
			        wrapper, rgcRequest);
			ResponseWrapper<RGCResponse> rgcResponseWrapper = ServiceFactory
			        .getRGCService().search(rgcSearcherWrapper);
			// A new response is always set. When RGC returns no address, this code adds no
			// addresses and sets no total.
			GeoCodingResponse response = new GeoCodingResponse();
			List<GeoCodedAddress> geoCodedAddress = new ArrayList<GeoCodedAddress>();
			if (rgcResponseWrapper.getResponse().getAddress() != null)
			{
				geoCodedAddress.add(rgcResponseWrapper.getResponse()
				        .getAddress());
				response.setAddresses(geoCodedAddress);
				response.setTotalNumber(1);
			}
			responseWrapper.setResponse(response);
		} else
		{
			GeoCodingRequest geoCodingRequest = new GeoCodingRequest(
			        addressInfoRequest, entity.getAddress());
			geoCodingRequest.setAddressDataSources(wrapper.getRequest()
			        .getAddressDataSources());
			geoCodingRequest.setLocale(wrapper.getRequest().getLocale());
			geoCodingRequest.setNumber(wrapper.getRequest().getNumber());
			geoCodingRequest
			        .setStartIndex(wrapper.getRequest().getStartIndex());
			geoCodingRequest.setAnchorpoint(entity.getGeoCode());
			geoCodingRequest.setIntent(Intent.DETAIL);
			geoCodingRequest.setTemplateType(entity.getTemplateType());
			// A language context is generated only when the address names a country; otherwise
			// none is set here.
			if (null != geoCodingRequest.getAddress()
			        && StringUtils.isNotBlank(geoCodingRequest.getAddress()
			                .getCountry()))
			{
				ACCountry country = KnowledgeUtil.getInstance()
				        .parseACCountry(
				                geoCodingRequest.getAddress().getCountry());
				geoCodingRequest.setLanguageContext(LanguageContextHelper
				        .generateLanguageContext(geoCodingRequest.getLocale(),
				                country.getIso3Name()));
			}
			RequestWrapper<GeoCodingRequest> geocodingWrapper = new RequestWrapper<GeoCodingRequest>(
			        wrapper, geoCodingRequest);
			GeoCodingResponse response = ServiceFactory.getGeocodingService()
			        .search(geocodingWrapper).getResponse();
			// Policy filtering can cut the list to one address before the response is set and
			// before the enrichment below runs on it.
			response.setAddresses(filterByPolicy(response.getAddresses()));
			responseWrapper.setResponse(response);
			Address originalInput = entity.getOriginalInput() == null ? null
			        : entity.getOriginalInput();
			// Enrichment runs only for entities with an original input; without one, the filtered
			// addresses are returned as the service produced them.
			if (originalInput != null)
			{
				List<GeoCodedAddress> geocodedAddresses = responseWrapper
				        .getResponse().getAddresses();
				if (CollectionUtils.isNotEmpty(geocodedAddresses))
				{
					for (GeoCodedAddress geocodedAddress : geocodedAddresses)
					{
						geocodedAddress.setInput(originalInput);
						// The cache uses the address's country and the first language listed for
						// that country, not the request locale.
						RegionStdCache stdCache = StdCacheManager.getRegionCache(
						        geocodedAddress.getAddress().getCountry(),
						        (ACLanguage) geocodedAddress.getAddress().getCountry()
						                .getLanguages().get(0));
						// The original input is standardized with that cache and passed to both
						// display calls together with the geocoded address.
						StdAddress stdAddress = new StdAddress(originalInput,
						        stdCache);
						String displayString = DisplayFormatter
						        .getDisplayString(
						                geocodedAddress,
						                geoCodingRequest.getLocale(),
						                GeocodingConfigHelper
						                        .getDisplayFilter(geocodedAddress),
						                stdAddress,
						                geoCodingRequest.getLanguageContext());
						geocodedAddress.setDisplayString(displayString);
						AddressLine addressLine = geoCodingRequest
						        .getAddressLine();
						// Address lines are built only when the request carries an address line,
						// using a filter built from the request's hidden elements and its location
						// context.
						if (addressLine != null)
						{
							DisplayFilter filter = DisplayFilter
							        .buildFilter(geoCodingRequest
							                .getAddressHiddenElement());
							LocationContext locationContext = geoCodingRequest
							        .getLocationContext();
							geocodedAddress
							        .setAddressLines(DisplayFormatter
							        .getDisplayString(geocodedAddress,
							                geoCodingRequest.getLocale(), filter,
							                stdAddress, addressLine,
							                locationContext,
							                geoCodingRequest.getLanguageContext()));
						}
						// An encoding failure is only printed: the address keeps whatever entity
						// id it had, and the loop moves on to the next address.
						try
                        {
							geocodedAddress.setEntityId(AddressEntityIdCoderFacade.getInstance().encode(geocodedAddress));
                        } catch (IOException e)
                        {
	                            e.printStackTrace();
                        }
					}
				}

			}

		}
	}

	/**
	 * Picks one address by policy precedence: the first ADDRESS_EXACT, else the first
	 * ADDRESS_PART_EXACT, else the first ADDRESS_BODY_EXACT, ignoring case. For example,
	 * [BODY_EXACT a, PART_EXACT b] returns a new list [b]. If none of these appear, the original
	 * list is returned unchanged, and null or empty input is returned as is.
	 */
	private List<GeoCodedAddress> filterByPolicy(List<GeoCodedAddress> addresses)
	{
		if (CollectionUtils.isEmpty(addresses))
			return addresses;
		List<GeoCodedAddress> rtn = new ArrayList<GeoCodedAddress>();
		for (GeoCodedAddress address : addresses)
		{
			if (address.getPolicy().equalsIgnoreCase("ADDRESS_EXACT"))
			{
				rtn.add(address);
				return rtn;
			}
		}
		for (GeoCodedAddress address : addresses)
		{
			if (address.getPolicy().equalsIgnoreCase("ADDRESS_PART_EXACT"))
			{
				rtn.add(address);
				return rtn;
			}
		}
		for (GeoCodedAddress address : addresses)
		{
			if (address.getPolicy().equalsIgnoreCase("ADDRESS_BODY_EXACT"))
			{
				rtn.add(address);
				return rtn;
			}
		}
		return addresses;
	}

	/**
	 * An explicit type that matches a schema field name, ignoring case, decides the result. An
	 * unknown or empty type falls through to the first non-blank field in the order street, city,
	 * postal code, state. So a blank street with city and postal code both set gives CITY, and all
	 * fields blank gives STREET.
	 */
	private RequestType getRequestType(Address originalInput)
	{
		if (StringUtils.isNotEmpty(originalInput.getType()))
		{
			if (AddressSchema.STR_TYPE_STREET.getField().equalsIgnoreCase(
			        originalInput.getType()))
			{
				return RequestType.STREET;
			} else if (AddressSchema.STR_TYPE_CITY.getField()
			        .equalsIgnoreCase(originalInput.getType()))
			{
				return RequestType.CITY;
			} else if (AddressSchema.STR_TYPE_STATE.getField()
			        .equalsIgnoreCase(originalInput.getType()))
			{
				return RequestType.STATE;
			} else if (AddressSchema.STR_TYPE_POSTALCODE.getField()
			        .equalsIgnoreCase(originalInput.getType()))
			{
				return RequestType.ZIP;
			}
		}

		if (StringUtils.isNotBlank(originalInput.getStreet()))
		{
			return RequestType.STREET;
		} else if (StringUtils.isNotBlank(originalInput.getCity()))
		{
			return RequestType.CITY;
		} else if (StringUtils.isNotBlank(originalInput.getPostalcode()))
		{
			return RequestType.ZIP;
		} else if (StringUtils.isNotBlank(originalInput.getState()))
		{
			return RequestType.STATE;
		}
		return RequestType.STREET;
	}
}
