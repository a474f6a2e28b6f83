/*
 * Holds the prediction output for one suggestion request: geo dictionary candidate lists for
 * brand, street and city, and high-frequency term lists keyed by field name. Every field starts as
 * an empty list or map, so getters return non-null values until a setter is given null, which the
 * street map setter can receive from HighFreqTermPredictor.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.querypredict;

import com.fenvovel.query.knowledge.querypredictor.PredictQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class SuggestionPredictQuery {
	private List<PredictQuery> brandPredictQuery = new ArrayList<PredictQuery>();
	private List<PredictQuery> streetPredictQuery = new ArrayList<PredictQuery>();
	private List<PredictQuery> cityPredictQuery = new ArrayList<PredictQuery>();
	/**
	 * Keyed by the index field name the terms came from, such as a per-language NAME_WORDGRAM_
	 * field, with terms in the dictionary's sorted key order.
	 */
	private Map<String, List<String>> highFreqBrandPredictQueryMap = new HashMap<String, List<String>>();
	private Map<String, List<String>> highFreqStreetPredictQueryMap = new HashMap<String, List<String>>();
	private Map<String, List<String>> highFreqCityPredictQueryMap = new HashMap<String, List<String>>();

	public List<PredictQuery> getBrandPredictQuery() {
		return this.brandPredictQuery;
	}

	public void setBrandPredictQuery(List<PredictQuery> brandPredictQuery) {
		this.brandPredictQuery = brandPredictQuery;
	}

	public List<PredictQuery> getStreetPredictQuery() {
		return this.streetPredictQuery;
	}

	public void setStreetPredictQuery(List<PredictQuery> streetPredictQuery) {
		this.streetPredictQuery = streetPredictQuery;
	}

	public List<PredictQuery> getCityPredictQuery() {
		return this.cityPredictQuery;
	}

	public void setCityPredictQuery(List<PredictQuery> cityPredictQuery) {
		this.cityPredictQuery = cityPredictQuery;
	}

	/**
	 * City is skipped only when no city candidate was predicted but a brand or street one was;
	 * brand [x] with street and city empty gives true, while all three empty gives false.
	 */
	public boolean shouldSkipCity() {
		if (CollectionUtils.isEmpty(getCityPredictQuery())) {
			if ((CollectionUtils.isNotEmpty(getBrandPredictQuery()))
					|| (CollectionUtils.isNotEmpty(getStreetPredictQuery()))) {
				return true;
			}
		}
		return false;
	}

	public Map<String, List<String>> getHighFreqBrandPredictQueryMap() {
		return this.highFreqBrandPredictQueryMap;
	}

	public void setHighFreqBrandPredictQueryMap(Map<String, List<String>> highFreqBrandPredictQuery) {
		this.highFreqBrandPredictQueryMap = highFreqBrandPredictQuery;
	}

	public Map<String, List<String>> getHighFreqStreetPredictQueryMap() {
		return this.highFreqStreetPredictQueryMap;
	}

	public void setHighFreqStreetPredictQueryMap(Map<String, List<String>> highFreqStreetPredictQuery) {
		this.highFreqStreetPredictQueryMap = highFreqStreetPredictQuery;
	}

	public Map<String, List<String>> getHighFreqCityPredictQueryMap() {
		return this.highFreqCityPredictQueryMap;
	}

	public void setHighFreqCityPredictQueryMap(Map<String, List<String>> highFreqCityPredictQuery) {
		this.highFreqCityPredictQueryMap = highFreqCityPredictQuery;
	}

}
