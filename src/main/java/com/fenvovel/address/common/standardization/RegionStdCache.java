/*
 * Thin facade over a single Standardizer, looked up from StandardizerManager for one country and
 * language when the cache is built. Every method forwards to it, and a few supply a default
 * argument first. StdCacheManager creates these objects and hands them to callers.
 */
package com.fenvovel.address.common.standardization;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.datatype.address.UnitName;
import com.fenvovel.address.common.standardization.factory.Standardizer;
import com.fenvovel.address.common.standardization.factory.StandardizerManager;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;

import java.util.List;

public class RegionStdCache {
	/**
	 * Fixed in the constructor and never reassigned, so every call on this cache goes to the same
	 * standardizer.
	 */
	private Standardizer standardizer = null;

	/**
	 * Protected so that instances come from StdCacheManager, which keys them by country and
	 * language.
	 */
	protected RegionStdCache(ACCountry country, ACLanguage lang) {
		standardizer = StandardizerManager.getInstance().getStandardizer(
				country, lang);
	}

	public Standardizer getStandardizer() {
		return standardizer;
	}

	public Admin getStdAdmin(String input) {
		return standardizer.standardizeAdmin(input);
	}

	public Street getStdStreet(String input, boolean partialMatch) {
		return standardizer.standardizeStreet(input, partialMatch);
	}

	/**
	 * Always passes false, the second argument that standardizeAllBodyStreet takes.
	 */
	public Street getAllBodyStdStreet(String input) {
		return standardizer.standardizeAllBodyStreet(input, false);
	}

	public List<Street> getStdStreetList(String input) {
		return standardizer.standardizeStreetList(input);
	}

	/**
	 * Shorthand for the two-argument form with partialMatch set to true.
	 */
	public Street getStdStreet(String input) {
		return getStdStreet(input, true);
	}

	public NormalizeName getStdSate(String input) {
		return standardizer.standardizeState(input);
	}

	public PostalCode getStdPostalCode(String input) {
		return standardizer.standardizePostalCode(input);
	}

	public Door getStdDoorNumber(String input) {
		return standardizer.standardizeDoorNumber(input);
	}

	/**
	 * A null pattern falls back to the single-argument lookup instead of passing null to the
	 * standardizer.
	 */
	public Door getStdDoorNumber(String input, DoorNumberPattern dp) {
		if (dp == null)
			return getStdDoorNumber(input);
		return standardizer.standardizeDoorNumber(input, dp);
	}

	public List<MatchedDoorNumber> getFuzzyMatchedDoorPatterns(String input) {
		return standardizer.getFuzzyMatchedDoorPatterns(input);
	}

	public UnitName getStdUnitName(String input) {
		return standardizer.standardizeUnitName(input);
	}

	public String getCommonWordReplacedBody(String input) {
		return standardizer.getCommonWordReplacedBody(input);
	}

	public String getCleanBody(String input) {
		return standardizer.getCleanBody(input);
	}

	public String getRealStreetBody(Street street) {
		return standardizer.getRealStreetBody(street);
	}

	public String removePrefixArticleWords(String streetBody) {
		return standardizer.removePrefixArticleWords(streetBody);
	}
}
