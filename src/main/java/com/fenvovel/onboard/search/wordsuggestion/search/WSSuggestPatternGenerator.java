/*
 * Builds the ordered list of two-tag suggestion patterns. With isBasicOnly true, only street-city,
 * city-street and street-top-city come back. Otherwise there are ten patterns: brand, category
 * name, top brand or street paired with city in both orders, plus brand and street each followed
 * by top city.
 */
package com.fenvovel.onboard.search.wordsuggestion.search;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSSuggestPattern;

import java.util.ArrayList;
import java.util.List;

/**
 * Generate all the possible compound tag patterns for predefined tags
 * 
 *
 */
public class WSSuggestPatternGenerator {

	/**
	 * Each call builds a new list and new pattern objects, so changes a caller makes do not reach
	 * later calls.
	 */
	public List<WSSuggestPattern> getCompoundPatternList(boolean isBasicOnly) {
		List<WSSuggestPattern> suggestPatternList = new ArrayList<WSSuggestPattern>();
		//brand city
		if (!isBasicOnly) {
			WSSuggestPattern pattern = new WSSuggestPattern();
			pattern.addTag(Tag.BRAND);
			pattern.addTag(Tag.CITY);
			suggestPatternList.add(pattern);
		}
		//category name city
		if (!isBasicOnly) { 
			WSSuggestPattern pattern = new WSSuggestPattern();
			pattern.addTag(Tag.CATEGORYNAME);
			pattern.addTag(Tag.CITY);
			suggestPatternList.add(pattern);
		}
		//top brand city
		if (!isBasicOnly) {
			WSSuggestPattern pattern = new WSSuggestPattern();
			pattern.addTag(Tag.TOP_BRAND);
			pattern.addTag(Tag.CITY);
			suggestPatternList.add(pattern);
		}
		//street city
		WSSuggestPattern pattern = new WSSuggestPattern();
		pattern.addTag(Tag.STREET);
		pattern.addTag(Tag.CITY);
		suggestPatternList.add(pattern);
		
		//city brand
		if (!isBasicOnly) {
			pattern = new WSSuggestPattern();
			pattern.addTag(Tag.CITY);
			pattern.addTag(Tag.BRAND);
			suggestPatternList.add(pattern);
		}
		//city category name
		if (!isBasicOnly) {
			pattern = new WSSuggestPattern();
			pattern.addTag(Tag.CITY);
			pattern.addTag(Tag.CATEGORYNAME);
			suggestPatternList.add(pattern);
		}
		//city top brand
		if (!isBasicOnly) {
			pattern = new WSSuggestPattern();
			pattern.addTag(Tag.CITY);
			pattern.addTag(Tag.TOP_BRAND);
			suggestPatternList.add(pattern);
		}
		//city street
		pattern = new WSSuggestPattern();
		pattern.addTag(Tag.CITY);
		pattern.addTag(Tag.STREET);
		suggestPatternList.add(pattern);
		
		//brand top city
		if (!isBasicOnly) {
			pattern = new WSSuggestPattern();
			pattern.addTag(Tag.BRAND);
			pattern.addTag(Tag.TOP_CITY);
			suggestPatternList.add(pattern);
		}
		//street top city
		pattern = new WSSuggestPattern();
		pattern.addTag(Tag.STREET);
		pattern.addTag(Tag.TOP_CITY);
		suggestPatternList.add(pattern);
		
		return suggestPatternList;
	}
	
}
