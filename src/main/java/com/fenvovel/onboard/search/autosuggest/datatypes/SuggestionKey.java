/*
 * Builds a text key that tells autosuggest requests apart by joining the request's fields with
 * semicolons in a fixed order. Lists and nested filters are flattened with commas, pipes and
 * underscores, and the query and user id are lowercased, so requests differing only in their
 * letter case share a key. A null request gives an empty key.
 */
package com.fenvovel.onboard.search.autosuggest.datatypes;

import com.fenvovel.entity.service.model.common.policy.AreaFilter;
import com.fenvovel.entity.service.model.common.policy.StateArea;
import com.fenvovel.entity.service.model.v4.PlaceFilter;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.datatypes.PlaceDataSource;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Helper class to generate the key of a query.
 */
public class SuggestionKey
{

	private SuggestionRequest req;

	public SuggestionKey(SuggestionRequest req)
	{
		this.req = req;
	}

	/**
	 * To get the distinguished key for each query
	 * 
	 * @return a String to distinguish differnet query
	 */
	public String getKey()
	{
		if (req == null) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		// components in request
		buffer.append(StringUtils.lowerCase(req.getQuery())).append(";");
		buffer.append(req.getLimit()).append(";");
		buffer.append(req.getUserLat()).append(";");
		buffer.append(req.getUserLon()).append(";");
		buffer.append(req.getLocale() == null ? "" : req.getLocale()
		        .toString()).append(";");
		buffer.append(StringUtils.lowerCase(req.getUserId())).append(";");
		buffer.append(req.getSearchMode() == null ? "" : req.getSearchMode()
		        .toString()).append(";");
		buffer.append(req.isEnablePersonalization()).append(";");
		// isEnableUnification on SuggestionRequest can clear the request's unification flag, so
		// building a key may change that request.
		buffer.append(req.isEnableUnification()).append(";");
		buffer.append(convertPlaceDataSource(req.getPlaceDataSources()))
		        .append(";");
		buffer.append(convertAddressDataSource(req.getAddressDataSources()))
		        .append(";");
		buffer.append(convertAreaFilter(req.getAreaFilter())).append(";");
		buffer.append(convertPlaceFilter(req.getPlaceFilter()));

		return buffer.toString();
	}

	/**
	 * Gives the existence score, a comma, the rank, a comma and then the operator when one is set,
	 * or an empty string when there is no filter.
	 */
	private static String convertPlaceFilter(PlaceFilter placeFilter)
	{
		if (null == placeFilter) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(placeFilter.getExistenceScore()).append(",");
		buffer.append(placeFilter.getPlaceRank()).append(",");
		if (placeFilter.getplaceFilterOperator() != null) {
			buffer.append(placeFilter.getplaceFilterOperator());
		}
		return buffer.toString();
	}

	/**
	 * Gives the filter type, the country areas joined by "|", and the state areas, each followed
	 * by a comma. A trailing comma is always present when the filter is non-null.
	 */
	private static String convertAreaFilter(AreaFilter areaFilter)
	{
		if (areaFilter == null) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();

		buffer.append(areaFilter.getFilterType() == null ? "" : areaFilter
		        .getFilterType().toString()).append(",");
		buffer.append(StringUtils.join(areaFilter.getCountryAreas(), "|"))
		        .append(",");
		buffer.append(convertStateArea(areaFilter.getStateAreas())).append(",");

		return buffer.toString();
	}

	/**
	 * Each non-null entry adds its country and its states joined by "_", each part followed by
	 * "|". For example, country "US" with states [CA, NV] gives "US|CA_NV|". A null or empty list
	 * gives "".
	 */
	private static String convertStateArea(List<StateArea> stateAreas)
	{

		if (CollectionUtils.isEmpty(stateAreas)) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		for (StateArea sa : stateAreas) {
			if (sa != null) {
				buffer.append(sa.getCountry()).append("|");
				buffer.append(StringUtils.join(sa.getStates(), "_")).append(
				        "|");
			}
		}
		return buffer.toString();

	}

	/**
	 * Each non-null source adds its name and a comma, so [A, null, B] gives "A,B,". A null or
	 * empty list gives "".
	 */
	private static String convertPlaceDataSource(List<PlaceDataSource> dss)
	{

		if (CollectionUtils.isEmpty(dss)) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		for (PlaceDataSource ds : dss) {
			if (ds != null) {
				buffer.append(ds.getDataSourceName()).append(",");
			}
		}
		return buffer.toString();
	}

	/**
	 * Same layout as the place sources, but each entry is written with toString() rather than a
	 * name getter.
	 */
	private static String convertAddressDataSource(List<AddressDataSource> dss)
	{

		if (CollectionUtils.isEmpty(dss)) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		for (AddressDataSource ds : dss) {
			if (ds != null) {
				buffer.append(ds.toString()).append(",");
			}
		}
		return buffer.toString();
	}

}
