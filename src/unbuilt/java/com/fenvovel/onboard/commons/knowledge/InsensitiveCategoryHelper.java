/*
 * Resolves category ids once, at class load, by asking the category searcher for the first English
 * category matching an alias term. It falls back to a fixed default when the lookup fails or finds
 * nothing.
 */
package com.fenvovel.onboard.commons.knowledge;

import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class InsensitiveCategoryHelper {
	
	/**
	 * Static initializers run in textual order, so these three fields are set before the static
	 * block below.
	 */
	public static final Collection<Integer > PARKING_CATEGORY = getParkingCategoryId();
	
	public static final Collection<Integer > GAS_CATEGORY = getGasCategoryId();
	
    public static final int REST_AREA_CATEGORY;

    public static int AIRPORT_CATEGORY = getAirportCategoryId();

    public static int UNIVERSITY_CATEGORY;
    
    public static int HAMLET_CATEGORY;

    static {
        REST_AREA_CATEGORY = getRestAreaCategoryId();
        UNIVERSITY_CATEGORY = getUniversityCategoryId();
        HAMLET_CATEGORY = getHamletCategoryId();
    }
    
    private static int getAirportCategoryId(){
		// The lookup always returns a one-element list, so next() cannot run past the end.
		return getCategoryIdByLabel("airport", 588).iterator().next();
	}
	
    private static Collection<Integer > getGasCategoryId(){
        return getCategoryIdByLabel("gas", 811);
    }

	private static Collection<Integer > getParkingCategoryId(){
		return getCategoryIdByLabel("parking", 600);
	}
	
	private static int getRestAreaCategoryId(){
		return getCategoryIdByLabel("rest area", 776).iterator().next();
	}
	
	private static int getUniversityCategoryId() {
		// A missing "college" category leaves this field at -1.
		return getCategoryIdByLabel("college", -1).iterator().next();
	}

	private static int getHamletCategoryId() {
		return getCategoryIdByLabel("hamlet", -1).iterator().next();
	}

	/**
	 * Only the first match is used. Any exception from the searcher is swallowed and treated like
	 * no match. For example, if "airport" finds nothing, the result is [588].
	 */
	public static Collection<Integer> getCategoryIdByLabel(String label, int defValue) {
		List<Category> ret = null;
		try {
			ret = SearcherFactory.getCategorySearcher().getCategoryByAliasTerm(label,
					Arrays.asList("ENG"));
		} catch (Exception e) {
		}
		if (CollectionUtils.isNotEmpty(ret)) {
			return Arrays.asList(ret.get(0).getCategoryId());
		} else {
			return Arrays.asList(defValue);
		}
	}
}
