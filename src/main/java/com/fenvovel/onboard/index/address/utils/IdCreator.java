/*
 * Hands out sequential integer ids for cities (optionally paired with a county), roads and street
 * keys, and returns the stored id when the same key comes back. City and road lookups ignore case
 * because keys are lowercased, while the reverse name maps keep the first spelling seen. Each
 * counter starts at a base scaled by the country id: with country 3, roads and streets start at
 * 3000000 and cities at 30000, or at 30000000 when counties are needed. All state lives in one
 * instance, so the ids depend on call order.
 */
package com.fenvovel.onboard.index.address.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class IdCreator {

	public static final int INVALID = -1;

	protected boolean needCounty = false;

	protected Map<String, Integer> cityIdMap = new HashMap<>();
	protected Map<String, Integer> roadIdMap = new HashMap<>();
	private Map<Integer, String> cityNameMap = new HashMap<>();
	private Map<Integer, String> roadNameMap = new HashMap<>();
	private Map<String, Integer> streetIdMap = new HashMap<>();

	// some cases, maybe some city names are empty
	protected boolean couldCityEmpty = false;

	/**
	 * The counters hold the next id to hand out and advance only when a new key is stored.
	 */
	protected int cityId;

	protected int roadId;

	protected int streetId;

	public IdCreator(int countryId, boolean needCounty) {
		this.needCounty = needCounty;
		roadId = 1000000 * countryId;
		streetId = 1000000 * countryId;
		if (needCounty) {
			cityId = 10000000 * countryId;
		} else {
			cityId = 10000 * countryId;
		}
	}

	/**
	 * Returns INVALID for a blank city unless couldCityEmpty is set, and for a blank county when
	 * counties are needed; city "Lyon" with county "Rhone" becomes key "lyon_rhone".
	 */
	public int getCityId(String cityName, String countyName) {
		if (StringUtils.isBlank(cityName) && !couldCityEmpty) {
			return INVALID;
		}
		if (needCounty && StringUtils.isBlank(countyName)) {
			return INVALID;
		}
		StringBuilder builder = new StringBuilder();
		builder.append(cityName);
		if (needCounty) {
			builder.append("_").append(countyName);
		}
		String key = builder.toString().toLowerCase();

		if (cityIdMap.containsKey(key)) {
			return cityIdMap.get(key);
		}

		int id = cityId;
		cityIdMap.put(key, id);
		// The reverse map keeps the combined name in its original case.
		cityNameMap.put(id, builder.toString());
		cityId++;

		return id;
	}

	public int getStreetId(int roadId, int cityId, String zipcode) {
		// The parts are joined with no separator, so road 5, city 7 and zip "100" give the key
		// "57100".
		String key = String.valueOf(roadId) + String.valueOf(cityId) + zipcode;
		if(streetIdMap.containsKey(key)) {
			return streetIdMap.get(key);
		}
		streetIdMap.put(key, streetId);
		return streetId++;
	}

	public String getCityName(int cityId) {
		// Unknown ids give an empty string here, while getRoadName gives null through Map.get.
		return cityNameMap.containsKey(cityId) ? cityNameMap.get(cityId) : "";
	}

	public String getRoadName(int roadId) {
		return roadNameMap.get(roadId);
	}

	public int getRoadId(String roadName) {
		String key = roadName.toLowerCase();
		if (roadIdMap.containsKey(key)) {
			return roadIdMap.get(key);
		}

		roadIdMap.put(key, roadId);
		roadNameMap.put(roadId, roadName);
		return roadId++;
	}

	public static boolean invalidStreet(String street) {
		return StringUtils.isBlank(street);
	}

	public boolean isNeedCounty() {
		return needCounty;
	}
	
	/**
	 * Returns the internal map itself, so later additions show through to callers.
	 */
	public Map<Integer, String> getCityNameMap(){
		return cityNameMap;
	}
	
	public Map<String, Integer> getRoadIdMap(){
		return roadIdMap;
	}
	
	public Map<String, Integer> getCityIdMap(){
		return cityIdMap;
	}

}
