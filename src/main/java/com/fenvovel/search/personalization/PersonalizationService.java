/*
 * Loads a user's personalization profile through the injected retriever and narrows it to the
 * current request. For a request, the profile's category, brand and entity preferences are
 * filtered first by query prefix and then by whether a matching place lies near the user's
 * location, replacing each list in the record with the records that pass. Address and street
 * entity preferences are then refreshed from the address info service, taking the service's
 * spelling for matching fields and its location. Every step changes the returned
 * PersonalizationInfo in place; a retriever failure yields null, and a failed address lookup
 * leaves the preference as it was.
 */
package com.fenvovel.search.personalization;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.config.GeocodingConfig;
import com.fenvovel.onboard.search.address.datatype.AddressInfoRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.places.config.PlaceRadiusConfig;
import com.fenvovel.onboard.search.places.utils.CategoryUtils;
import com.fenvovel.onboard.search.places.utils.ChainUtils;
import com.fenvovel.onboard.search.places.utils.PoiUtils;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;
import com.fenvovel.onboard.search.wordsuggestion.util.GeocodingUtils;
import com.fenvovel.search.personalization.data.P13NRequest;
import com.fenvovel.search.personalization.data.PersonalRecord;
import com.fenvovel.search.personalization.data.PersonalizationInfo;
import com.fenvovel.search.personalization.data.preference.BrandPreference;
import com.fenvovel.search.personalization.data.preference.CategoryPreference;
import com.fenvovel.search.personalization.data.preference.EntityPreference;
import com.fenvovel.search.personalization.utils.P13NUtils;
import com.fenvovel.search.user.insight.service.UserProfileRetriverService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class PersonalizationService {
	
	/**
	 * May be null; then getPersonalizationInfo returns null for every user.
	 */
	private UserProfileRetriverService retriver = null;

	public PersonalizationService(UserProfileRetriverService retriver) {
		this.retriver = retriver;
	}

	/**
	 * Any exception from the retriever is swallowed, so a failed lookup and a missing profile both
	 * return null.
	 */
	public PersonalizationInfo getPersonalizationInfo(String userId) {
		PersonalizationInfo info = null;
		try {
			if (retriver != null) {
				info = retriver.retriveUserProfile(userId);
				setUserId(info, userId);
			}
		} catch (Exception ex) {

		}

		return info;
	}

	/**
	 * Entity refresh runs after filtering, so only the entity preferences that survive trigger
	 * address lookups; updateEntity accepts a null info.
	 */
	public PersonalizationInfo getPersonalizationInfo(P13NRequest p13nRequest) {
		String userId = p13nRequest.getUserId();		
		PersonalizationInfo info = getPersonalizationInfo(userId);

		if (info != null) {
			processP13NInfo(info, p13nRequest);
		}
		
		updateEntity(info);
		
		return info;
	}

	/**
	 * Only entity records of type P13N_ADDRESS or P13N_STREET are refreshed, each with its own
	 * address service call.
	 */
	private void updateEntity(PersonalizationInfo info) {
		if (info != null && info.getPersonalRecord() != null) {
			PersonalRecord record = info.getPersonalRecord();
			if (CollectionUtils.isNotEmpty(record.getEntityRecords())) {
				for (EntityPreference preference : record.getEntityRecords()) {
					if (needUpdateEntity(preference)) {
						updateEntity(preference);
					}
				}
			}
		}
	}

	private boolean needUpdateEntity(EntityPreference preference) {
		if (preference != null && preference.getEntityType() != null) {
			Tag entityType = preference.getEntityType();
			return Tag.P13N_ADDRESS.equals(entityType) || Tag.P13N_STREET.equals(entityType);
		}
		
		return false;
	}

	/**
	 * The entity id is the lookup key; an empty id skips the call, and a SearchFlowException
	 * leaves the preference unchanged.
	 */
	private void updateEntity(EntityPreference preference) {
		if (preference == null || StringUtils.isEmpty(preference.getEntityId())) {
			return;
		}
		
		AddressInfoRequest request = new AddressInfoRequest(preference.getEntityId());
		RequestWrapper<AddressInfoRequest> reqWrapper = new RequestWrapper<AddressInfoRequest>();
		reqWrapper.setRequest(request);
		ResponseWrapper<GeoCodingResponse> respWrapper = null;
		try {
			respWrapper = ServiceFactory
					.getAddressInfoService().search(reqWrapper);
		} catch (SearchFlowException e) {
		}
		
		if (respWrapper != null && respWrapper.getResponse() != null) {
			updateEntity(preference, respWrapper.getResponse());
		}
	}

	/**
	 * Only the first returned address is used. A text field is overwritten only when the service's
	 * original name equals the stored one ignoring case, so its effect is to adopt the service's
	 * spelling: stored 'main st' becomes 'Main St' if the service returns that, while a different
	 * name is kept. The location is replaced whenever the service supplies one.
	 */
	private void updateEntity(EntityPreference preference, GeoCodingResponse response) {
		if (CollectionUtils.isEmpty(response.getAddresses())) {
			return;
		}
		GeoCodedAddress addressInfo = response.getAddresses().get(0);
		if (addressInfo == null || addressInfo.getAddress() == null) {
			return;
		}
		
		StdAddress address = addressInfo.getAddress();
		Street stree = address.getStreet();
		if (stree != null) {
			String originalStreetName = stree.getOriginalName();
			if (nameMatch(preference.getStreet(), originalStreetName)) {
				preference.setStreet(originalStreetName);
			}
		}
		
		Door door = address.getDoor();
		if (door != null) {
			String originalDoorName = door.getOriginalName();
			if (nameMatch(originalDoorName, preference.getHouseNumber())) {
				preference.setHouseNumber(originalDoorName);
			}
		}
		
		updateAdmin(preference, address);
		
		GeoCode location = addressInfo.getLocation();
		if (location != null) {
			preference.setLocation(new GeoPoint(location.getLatitude(), location.getLongitude()));
		}
	}

	/**
	 * Locality, city and county are each compared with the preference's city field, so the last of
	 * them that matches sets its spelling. The country becomes the upper-cased ISO2 or ISO3 code
	 * when the stored country equals either ignoring case, e.g. 'us' becomes 'US'.
	 */
	private void updateAdmin(EntityPreference preference, StdAddress address) {
		updateAdmin(preference, address.getLocality());
		updateAdmin(preference, address.getCity());
		updateAdmin(preference, address.getCounty());
		
		PostalCode postalCode = address.getPostalcode();
		if (postalCode != null) {
			String originalPostalName = postalCode.getOriginalName();
			if (nameMatch(originalPostalName, preference.getPostalcode())) {
				preference.setPostalcode(originalPostalName);
			}
		}
		
		NormalizeName stateName = address.getState();
		if (stateName != null) {
			String originalStateName = stateName.getOriginalName();
			if (nameMatch(originalStateName, preference.getState())) {
				preference.setState(originalStateName);
			}
		}
		
		ACCountry country = address.getCountry();
		if (country != null) {
			if (nameMatch(country.getIso2Name(), preference.getCountry())) {
				preference.setCountry(country.getIso2Name().toUpperCase());
			}
			
			if (nameMatch(country.getIso3Name(), preference.getCountry())) {
				preference.setCountry(country.getIso3Name().toUpperCase());
			}
		}
	}

	/**
	 * True only when both strings are non-empty and equal ignoring case; null or empty on either
	 * side never matches.
	 */
	private boolean nameMatch(String string1, String string2) {
		return StringUtils.isNotEmpty(string1) && StringUtils.isNotEmpty(string2) 
				&& StringUtils.equalsIgnoreCase(string1, string2);
	}

	/**
	 * Does nothing when the stored city is empty, so an empty city is never filled in from the
	 * address.
	 */
	private void updateAdmin(EntityPreference preference, Admin admin) {
		if (admin != null && StringUtils.isNotEmpty(preference.getCity())) {
			String originalAdminName = admin.getOriginalName();
			if (nameMatch(originalAdminName, preference.getCity())) {
				preference.setCity(originalAdminName);
			}
		}
	}

	/**
	 * Query filtering runs before location filtering, so the location checks run only on records
	 * that passed the query; an empty query or a missing or invalid user location skips its step.
	 */
	private void processP13NInfo(PersonalizationInfo info, P13NRequest p13nRequest) {
		if (StringUtils.isNotEmpty(p13nRequest.getQuery())) {
			filterP13NRecordByQuery(info, p13nRequest);
		}

		if ((p13nRequest.getUserLocation() != null) && (p13nRequest.getUserLocation().isValid())) {
			filterP13NRecordsByLocation(info, p13nRequest);
		}
	}

	private void filterP13NRecordByQuery(PersonalizationInfo info,
			P13NRequest p13nRequest) {
		PersonalRecord personalRecord = info.getPersonalRecord();
		if (personalRecord == null) {
			return;
		}
		
		filterCategoryPreferenceByQuery(personalRecord, p13nRequest.getQuery());
		filterBrandPreferenceByQuery(personalRecord, p13nRequest.getQuery());
		filterEntityPreferenceByQuery(personalRecord, p13nRequest);
	}
	
	/**
	 * Matching is left to P13NUtils.matchEntityPreference; the list is replaced, not edited, and
	 * ends up empty when nothing matches.
	 */
	private void filterEntityPreferenceByQuery(PersonalRecord personalRecord, P13NRequest p13nRequest) {
		List<EntityPreference> entityRecords = personalRecord.getEntityRecords();
		if (CollectionUtils.isEmpty(entityRecords)) {
			return;
		}
		
		List<EntityPreference> filterRecords = new ArrayList<EntityPreference>();
		for (EntityPreference preference : entityRecords) {
			if (P13NUtils.matchEntityPreference(preference, p13nRequest.getQuery())) {
				filterRecords.add(preference);
			}
		}
		
		personalRecord.setEntityRecords(filterRecords);
	}

	/**
	 * Keeps brands whose name starts with the query ignoring case: query 'caf' keeps 'Cafe Blue'
	 * but drops 'Blue Cafe'; a null name never matches.
	 */
	private void filterBrandPreferenceByQuery(PersonalRecord personalRecord, String query) {
		List<BrandPreference> brandRecords = personalRecord.getBrandRecords();
		if (CollectionUtils.isEmpty(brandRecords)) {
			return;
		}
		
		List<BrandPreference> filterRecords = new ArrayList<BrandPreference>();
		for (BrandPreference brandRecord : brandRecords) {
			if (StringUtils.startsWithIgnoreCase(brandRecord.getBrandName(), query)) {
				filterRecords.add(brandRecord);
			}
		}
		
		personalRecord.setBrandRecords(filterRecords);
	}

	/**
	 * Same prefix rule as for brands, applied to category names.
	 */
	private void filterCategoryPreferenceByQuery(PersonalRecord personalRecord, String query) {
		List<CategoryPreference> categoryRecords = personalRecord.getCategoryRecords();
		if (CollectionUtils.isEmpty(categoryRecords)) {
			return;
		}
		
		List<CategoryPreference> filterRecords = new ArrayList<CategoryPreference>();
		for (CategoryPreference categoryRecord : categoryRecords) {
			if (StringUtils.startsWithIgnoreCase(categoryRecord.getCategoryName(), query)) {
				filterRecords.add(categoryRecord);
			}
		}
		
		personalRecord.setCategoryRecords(filterRecords);
	}
	
	private void filterP13NRecordsByLocation(PersonalizationInfo info, P13NRequest p13nRequest) {
		PersonalRecord personalRecord = info.getPersonalRecord();
		if (personalRecord == null) {
			return;
		}
		
		filterCategoryByLocation(personalRecord, p13nRequest);
		filterBrandPreferenceByLocation(personalRecord, p13nRequest);
		filterEntityPreferenceByLocation(personalRecord, p13nRequest);
	}

	/**
	 * Each entity is turned into a tagged query, and records for which none can be built are
	 * dropped. POI entities are checked with PoiUtils.hasPoi and all other types with
	 * GeocodingUtils.hasEntity, each within the radius chosen for the entity type.
	 */
	private void filterEntityPreferenceByLocation(PersonalRecord personalRecord, P13NRequest p13nRequest) {
		if (CollectionUtils.isEmpty(personalRecord.getEntityRecords())) {
			return;
		}
		
		List<EntityPreference> filterRecords = new ArrayList<EntityPreference>();
		for (EntityPreference record : personalRecord.getEntityRecords()) {
			double radius = getEntityRadius(record, p13nRequest);
			TaggedQuery query = TaggedQueryHelper.buildEntityQuery(record);
			if (query != null) {
				
				if (isPoi(record)) {
					if (PoiUtils.hasPoi(query, p13nRequest.getUserLocation(), radius)) {
						filterRecords.add(record);
					}
				} else {
					if (GeocodingUtils.hasEntity(query, p13nRequest.getUserLocation(), radius)) {
						filterRecords.add(record);
					}
				}
				
			}
		}
		
		personalRecord.setEntityRecords(filterRecords);
	}

	private boolean isPoi(EntityPreference record) {
		if (record != null && record.getEntityType() != null) {
			return Tag.P13N_POI.equals(record.getEntityType());
		}
		
		return false;
	}

	/**
	 * Brand and POI types use the POI radius; any other type uses the request radius, falling back
	 * to the geocoding nearby radius in km when the request radius is zero or negative. Expects a
	 * non-null entity type.
	 */
	private double getEntityRadius(EntityPreference record, P13NRequest p13nRequest) {
		Tag entityType = record.getEntityType();
		if (entityType.equals(Tag.BRAND) || entityType.equals(Tag.P13N_BRAND) ||
				entityType.equals(Tag.POI) || entityType.equals(Tag.P13N_POI)) {
			return getPoiRadius(p13nRequest);
		}
		
		double radius = p13nRequest.getRadius();
		if (radius <= 0) {
			radius = GeocodingConfig.getNearbyRadiusInKM();
		}
		
		return radius;
	}

	/**
	 * The POI radius is computed once for the whole list; records with an empty brand name, or
	 * with no chain of that name near the user, are left out.
	 */
	private void filterBrandPreferenceByLocation(PersonalRecord personalRecord,
			P13NRequest p13nRequest) {
		if (CollectionUtils.isEmpty(personalRecord.getBrandRecords())) {
			return;
		}
		
		double poiRadius = getPoiRadius(p13nRequest);

		List<BrandPreference> filterRecords = new ArrayList<BrandPreference>();
		for (BrandPreference record : personalRecord.getBrandRecords()) {
			String brandName = record.getBrandName();
			if (StringUtils.isEmpty(brandName)) {
				continue;
			}
			if (ChainUtils.hasChainNameNearby(brandName, p13nRequest.getUserLocation(), poiRadius)) {
				filterRecords.add(record);
			}
		}
		
		personalRecord.setBrandRecords(filterRecords);
	}

	/**
	 * Mirrors the brand filter, using CategoryUtils.hasCategoryNearby on each non-empty category
	 * name.
	 */
	private void filterCategoryByLocation(PersonalRecord personalRecord,
			P13NRequest p13nRequest) {
		if (CollectionUtils.isEmpty(personalRecord.getCategoryRecords())) {
			return;
		}

		double poiRadius = getPoiRadius(p13nRequest);

		List<CategoryPreference> filterRecords = new ArrayList<CategoryPreference>();
		for (CategoryPreference record : personalRecord.getCategoryRecords()) {
			String categoryName = record.getCategoryName();
			if (StringUtils.isEmpty(categoryName)) {
				continue;
			}
			if (CategoryUtils.hasCategoryNearby(categoryName, p13nRequest.getUserLocation(), poiRadius)) {
				filterRecords.add(record);
			}
		}
		
		personalRecord.setCategoryRecords(filterRecords);
	}

	/**
	 * A request radius of 0 or less means unset and is replaced by
	 * PlaceRadiusConfig.NEARBY_MAX_RADIUS; e.g. -1 yields that constant, while 2.5 is used as is.
	 */
	private double getPoiRadius(P13NRequest p13nRequest) {
		double radius = p13nRequest.getRadius();
		if (radius <= 0) {
			radius = PlaceRadiusConfig.NEARBY_MAX_RADIUS;
		}
		return radius;
	}

	/**
	 * Keeps a user id the profile already has; only an empty one is replaced by the requested id.
	 */
	private void setUserId(PersonalizationInfo info, String userId) {
		if (info != null && StringUtils.isEmpty(info.getUserId())) {
			info.setUserId(userId);
		}
	}

}
