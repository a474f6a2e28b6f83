/*
 * Collects what query understanding found about one query: category and brand confidences, an
 * address tag and airport-code flags. Producers fill it through the add and set methods or the
 * package-visible fields. Consumers read it through getters and predicates such as
 * containsGoodCategory or matchBrandTag. The list getters hand back the live lists, so changes
 * made through them alter this object.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.onboard.commons.datatypes.Address;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class QueryIdentifier {

	/**
	 * Category related fields.
	 */
	List<CategoryConfidence> exactCategoryConf = new LinkedList<CategoryConfidence>();
	List<CategoryConfidence> fuzzyCategoryConf = new LinkedList<CategoryConfidence>();
	List<CategoryConfidence> partialCatConfList = new LinkedList<CategoryConfidence>();

	/**
	 * Both chain maps stay null until set. Only getChainIdConf swaps null for an empty map;
	 * getFuzzyChainIdConf can return null.
	 */
	Map<String, Double> chainIdConf;
	Map<String, Double> fuzzyChainIdConf;
	List<BrandConfidence> partialBrandConfList = new LinkedList<BrandConfidence>();

	boolean containsAirportCode = false;
	Address addressTag;

	private boolean isPrefixAirportCode = false;

	/**
	 * 
	 * @return real fuzzy category list returned by categorizer, not exact
	 *         category list.
	 */
	public List<CategoryConfidence> getFuzzyCategoryConf() {
		return fuzzyCategoryConf;
	}

	public void addFuzzyCategoryConf(CategoryConfidence conf) {
		fuzzyCategoryConf.add(conf);
	}

	public void addFuzzyCategoryConf(
			Collection<CategoryConfidence> categoryConfidence) {
		// Null or empty collections are ignored, here and in the other bulk add methods.
		if (CollectionUtils.isNotEmpty(categoryConfidence)) {
			fuzzyCategoryConf.addAll(categoryConfidence);
		}
	}

	public List<CategoryConfidence> getExactCategoryConf() {
		return exactCategoryConf;
	}

	public void addExactCategoryConf(CategoryConfidence conf) {
		exactCategoryConf.add(conf);
	}

	public void addExactCategoryConf(
			Collection<CategoryConfidence> categoryConfidence) {
		if (CollectionUtils.isNotEmpty(categoryConfidence)) {
			exactCategoryConf.addAll(categoryConfidence);
		}
	}

	public List<CategoryConfidence> getPartialCategoryConfList() {
		return partialCatConfList;
	}

	public void addPartialCategoryConf(CategoryConfidence conf) {
		partialCatConfList.add(conf);
	}

	public void addPartialCategoryConf(Collection<CategoryConfidence> category) {
		if (CollectionUtils.isNotEmpty(category)) {
			partialCatConfList.addAll(category);
		}
	}

	public Map<String, Double> getChainIdConf() {
		// Returns an empty map rather than null so callers can iterate without a null check.
		if (chainIdConf == null) {
			return Collections.emptyMap();
		} else {
			return chainIdConf;
		}
	}

	public void setChainIdConf(Map<String, Double> chainIdConf) {
		this.chainIdConf = chainIdConf;
	}

	public List<BrandConfidence> getPartialBrandConfList() {
		return partialBrandConfList;
	}

	public void addPartialBrandConf(BrandConfidence conf) {
		this.partialBrandConfList.add(conf);
	}

	public void addPartialBrandConf(Collection<BrandConfidence> confList) {
		if (CollectionUtils.isNotEmpty(confList)) {
			partialBrandConfList.addAll(confList);
		}
	}

	/**
	 * True when either chain map is non-null and non-empty.
	 */
	public boolean matchBrandTag() {
		return (matchExactBrandTag() || matchFuzzyBrandTag());
	}

	public boolean matchExactBrandTag() {
		return (chainIdConf != null && !chainIdConf.isEmpty());
	}

	public boolean matchFuzzyBrandTag() {
		return (fuzzyChainIdConf != null && !fuzzyChainIdConf.isEmpty());
	}

	public Address getAddressTag() {
		return addressTag;
	}

	public boolean isAddressTagNotEmpty() {
		// A null tag counts as empty. So does a tag whose street, city, state, county, locality
		// and postal code are all null or empty. Any one filled field makes it non-empty.
		if (addressTag == null
				|| (StringUtils.isEmpty(addressTag.getStreet())
						&& StringUtils.isEmpty(addressTag.getCity())
						&& StringUtils.isEmpty(addressTag.getState())
						&& StringUtils.isEmpty(addressTag.getCounty())
						&& StringUtils.isEmpty(addressTag.getLocality()) && StringUtils
							.isEmpty(addressTag.getPostalcode()))) {
			return false;
		} else {
			return true;
		}
	}

	public void setAddressTag(Address addressTag) {
		this.addressTag = addressTag;
	}

	public Map<String, Double> getFuzzyChainIdConf() {
		return fuzzyChainIdConf;
	}

	public void setFuzzyChainIdConf(Map<String, Double> fuzzyChainIdConf) {
		this.fuzzyChainIdConf = fuzzyChainIdConf;
	}

	/**
	 * True if either the exact or the fuzzy category list has entries. Unlike
	 * containsGoodCategory, it does not check confidence.
	 */
	public boolean mightBeCategorySearch() {
		return (CollectionUtils.isNotEmpty(getExactCategoryConf())
				|| CollectionUtils.isNotEmpty(getFuzzyCategoryConf()));
	}

	public boolean containsStreetOrAdmin() {
		// With no address tag this returns false without consulting AddressTagQueryHelper.
		if (addressTag != null) {
			return AddressTagQueryHelper.hasStreet(addressTag)
					|| AddressTagQueryHelper.hasAdmin(addressTag);
		}
		return false;
	}

	public boolean containsStreet() {
		if (addressTag != null) {
			return AddressTagQueryHelper.hasStreet(addressTag);
		}
		return false;
	}

	/**
	 * If exactCategoryConf is not empty, it means the category is good.
	 * 
	 * If fuzzyCategoryConf contains one category tag with confidence > 0.94,
	 * it means the category is good.
	 * 
	 * Or the category is bad.
	 */
	public boolean containsGoodCategory() {
		// An exact category is enough on its own. Fuzzy ones need a confidence strictly above
		// 0.94, so 0.94 fails and 0.95 passes.
		if (CollectionUtils.isNotEmpty(exactCategoryConf)) {
			return true;
		}
		if (CollectionUtils.isNotEmpty(fuzzyCategoryConf)) {
			for (CategoryConfidence c : fuzzyCategoryConf) {
				if (c.getConfidence() > 0.94D) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean containsAirportCode() {
		return containsAirportCode;
	}

	public void setContainsAirportCode(boolean containsAirportCode) {
		this.containsAirportCode = containsAirportCode;
	}

	public boolean isPrefixAirportCode() {
		return isPrefixAirportCode;
	}

	public void setPrefixAirportCode(boolean isPrefixAirportCode) {
		this.isPrefixAirportCode = isPrefixAirportCode;
	}

}
