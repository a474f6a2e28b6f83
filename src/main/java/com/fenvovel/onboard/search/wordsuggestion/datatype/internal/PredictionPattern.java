/*
 * An ordered list of tags giving the expected sequence of fields, such as CITY then STREET.
 * Patterns are built from tags, parsed from "+"-joined text by fromString, and printed back in
 * that form by toString. Equality and hashCode depend only on the tag list, so the tagIndex cursor
 * plays no part. The static constants are ordinary mutable instances, so addTag, removeTag or
 * deleteTag on one changes it for every user.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

import com.fenvovel.onboard.commons.tag.Tag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class PredictionPattern {

	public static final PredictionPattern BRAND;
	static {
		BRAND = new PredictionPattern();
		BRAND.addTag(Tag.BRAND);
	}

	public static final PredictionPattern STREET;
	static {
		STREET = new PredictionPattern();
		STREET.addTag(Tag.STREET);
	}

	public static final PredictionPattern CITY_STREET;
	static {
		CITY_STREET = new PredictionPattern();
		CITY_STREET.addTag(Tag.CITY);
		CITY_STREET.addTag(Tag.STREET);
	}

	public static final PredictionPattern STREET_CITY;
	static {
		STREET_CITY = new PredictionPattern();
		STREET_CITY.addTag(Tag.STREET);
		STREET_CITY.addTag(Tag.CITY);
	}
	
	public static final PredictionPattern CITY;
	static {
		CITY = new PredictionPattern();
		CITY.addTag(Tag.CITY);
	}
	
	public static final PredictionPattern CITY_COUNTRY;
	static {
		CITY_COUNTRY = new PredictionPattern();
		CITY_COUNTRY.addTag(Tag.CITY);
		CITY_COUNTRY.addTag(Tag.COUNTRY);
	}

	public static final PredictionPattern DOOR_STREET_CITY;
	static {
		DOOR_STREET_CITY = new PredictionPattern();
		DOOR_STREET_CITY.addTag(Tag.DOOR);
		DOOR_STREET_CITY.addTag(Tag.STREET);
		DOOR_STREET_CITY.addTag(Tag.CITY);
	}

	public static final PredictionPattern BRAND_CITY;
	static {
		BRAND_CITY = new PredictionPattern();
		BRAND_CITY.addTag(Tag.BRAND);
		BRAND_CITY.addTag(Tag.CITY);
	}

	public static final PredictionPattern CITY_BRAND;
	static {
		CITY_BRAND = new PredictionPattern();
		CITY_BRAND.addTag(Tag.CITY);
		CITY_BRAND.addTag(Tag.BRAND);
	}

	public static final PredictionPattern STREET_DOOR_CITY;
	static {
		STREET_DOOR_CITY = new PredictionPattern();
		STREET_DOOR_CITY.addTag(Tag.STREET);
		STREET_DOOR_CITY.addTag(Tag.DOOR);
		STREET_DOOR_CITY.addTag(Tag.CITY);
	}

	public static final PredictionPattern COUNTY_COUNTRY;
	static {
		COUNTY_COUNTRY = new PredictionPattern();
		COUNTY_COUNTRY.addTag(Tag.COUNTY);
		COUNTY_COUNTRY.addTag(Tag.COUNTRY);
	}

	public static final PredictionPattern LOCALITY_COUNTRY;
	static {
		LOCALITY_COUNTRY = new PredictionPattern();
		LOCALITY_COUNTRY.addTag(Tag.LOCALITY);
		LOCALITY_COUNTRY.addTag(Tag.COUNTRY);
	}

	/**
	 * StringUtils.split drops empty tokens, so "CITY++STREET" yields two tokens and an empty
	 * string yields an empty pattern; any token that maps to null or Tag.UNKNOWN makes the whole
	 * result null.
	 */
	public static PredictionPattern fromString(String patternString) {
		PredictionPattern pattern = new PredictionPattern();
		String[] tagStrings = StringUtils.split(patternString, "+");
		for (String str : tagStrings) {
			Tag tag = Tag.fromString(str);
			if (tag == null || tag.equals(Tag.UNKNOWN)) {
				return null;
			}
			pattern.addTag(tag);
		}
		return pattern;
	}

	private List<Tag> tagList;
	/**
	 * Package-visible cursor: reset sets it to zero, and hasNext and isLastTag() read it.
	 */
	int tagIndex;

	public PredictionPattern() {
		tagList = new ArrayList<Tag>();
	}

	/**
	 * Copies the tags into a new list, so edits to the copy leave the source intact; the cursor
	 * starts at zero.
	 */
	public PredictionPattern(PredictionPattern inputPattern) {
		tagList = new ArrayList<Tag>(inputPattern.getTags().size());
		for (Tag tag : inputPattern.getTags()) {
			tagList.add(tag);
		}
	}

	public static PredictionPattern buildPattern(List<Tag> tags) {
		PredictionPattern pattern = new PredictionPattern();
		for (Tag tag : tags) {
			pattern.addTag(tag);
		}
		return pattern;
	}

	/**
	 * Arguments that are not Tag instances, including null elements, are skipped; a null array
	 * gives an empty pattern.
	 */
	public static PredictionPattern buildPattern(Object... obj) {
		PredictionPattern pattern = new PredictionPattern();
		if (null == obj) {
			return pattern;
		}
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof Tag) {
				pattern.addTag((Tag) obj[i]);
			}
		}
		return pattern;
	}

	/**
	 * The contains check also guards the empty list; for STREET+CITY, CITY gives true and STREET
	 * gives false.
	 */
	public boolean isLastTag(Tag tag) {
		if (tagList.contains(tag)) {
			return tagList.get(tagList.size() - 1).equals(tag);
		}
		return false;
	}

	public boolean contains(Tag tag) {
		return tagList.contains(tag);
	}

	/**
	 * List.remove(Object) drops only the first occurrence: CITY+STREET+CITY minus CITY leaves
	 * STREET+CITY. deleteTag below behaves the same, apart from ignoring null.
	 */
	public void removeTag(Tag tag) {
		if (tagList.contains(tag)) {
			tagList.remove(tag);
		}
	}

	public List<Tag> getTags() {
		return tagList;
	}

	/**
	 * If a tag appears duplicated times in pattern, it will be reported as
	 * invalid
	 */
	public boolean isValid() {
		// An empty pattern is invalid too, not only one with a repeated tag.
		if (tagList.isEmpty()) {
			return false;
		}

		Set<Tag> set = new HashSet<Tag>();

		for (Tag tag : tagList) {
			if (set.contains(tag)) {
				return false;
			}
			set.add(tag);
		}

		return true;
	}

	public boolean startsWith(Tag tag) {
		if (null == tag || tagList.isEmpty()) {
			return false;
		}
		return tagList.get(0).equals(tag);
	}

	public boolean endsWith(Tag tag) {
		if (null == tag || tagList.isEmpty()) {
			return false;
		}
		return tagList.get(tagList.size() - 1).equals(tag);
	}

	public void deleteTag(Tag tag) {
		if (null == tag) {
			return;
		}
		tagList.remove(tag);
	}

	/**
	 * Out-of-range indexes return Tag.UNKNOWN rather than throwing.
	 */
	public Tag getTag(int index) {
		if (tagList.isEmpty() || index < 0 || index >= tagList.size()) {
			return Tag.UNKNOWN;
		}
		return tagList.get(index);
	}

	public int getTagCount() {
		return tagList.size();
	}

	public int size() {
		return tagList.size();
	}

	public boolean isEmpty() {
		return tagList.isEmpty();
	}

	/**
	 * Every tag is followed by "|", so the key ends with "|", unlike the "+"-joined toString.
	 */
	public String getKey() {
		StringBuilder builder = new StringBuilder();
		for (Tag tag : tagList) {
			builder.append(tag).append("|");
		}
		return builder.toString();
	}

	public void reset() {
		tagIndex = 0;
	}

	public void addTag(Tag tag) {
		tagList.add(tag);
	}

	public boolean hasNext() {
		if (tagIndex < tagList.size()) {
			return true;
		}
		return false;
	}

	public boolean isLastTag() {
		// True when the cursor sits on the final index; an empty list never matches because 0 + 1
		// is not 0.
		if (tagIndex + 1 == tagList.size()) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Built from the same field equals compares, so equal patterns hash alike.
		result = prime * result + ((tagList == null) ? 0 : tagList.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PredictionPattern other = (PredictionPattern) obj;
		if (tagList == null) {
			if (other.tagList != null) {
				return false;
			}
		} else if (!tagList.equals(other.tagList)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < tagList.size(); i++) {
			if (i != 0) {
				builder.append("+");
			}
			builder.append(tagList.get(i).toString());
		}
		return builder.toString();
	}

	/**
	 * Keeps the first pattern for each distinct toString text and preserves input order.
	 */
	public static List<PredictionPattern> dedupPatternList(List<PredictionPattern> patterns) {
		List<PredictionPattern> ret = new ArrayList<>();
		Set<String> set = new HashSet<>();
		for (PredictionPattern pattern : patterns) {
			if (!set.contains(pattern.toString())) {
				set.add(pattern.toString());
				ret.add(pattern);
			}
		}
		return ret;
	}

	/**
	 * With COUNTRY present, returns a copy without its first COUNTRY, so CITY_COUNTRY yields CITY
	 * and the constant is untouched; otherwise returns the same instance, not a copy.
	 */
	public static PredictionPattern removeCountry(PredictionPattern pattern) {
		if (pattern.contains(Tag.COUNTRY)) {
			PredictionPattern ret = new PredictionPattern(pattern);
			ret.removeTag(Tag.COUNTRY);
			return ret;
		}
		return pattern;
	}

	/**
	 * Each occurrence of source expands into all target tags in order: STREET+CITY with CITY
	 * replaced by LOCALITY and COUNTY gives STREET+LOCALITY+COUNTY. The result is always a new
	 * pattern.
	 */
	public static PredictionPattern substituteTag(PredictionPattern sourcePattern, Tag source, Tag[] target) {
		PredictionPattern ret = new PredictionPattern();
		for (Tag tag : sourcePattern.getTags()) {
			if (source.equals(tag)) {
				for (Tag tagTmp : target) {
					ret.addTag(tagTmp);
				}
			} else {
				ret.addTag(tag);
			}
		}
		return ret;
	}

	/**
	 * One-for-one replacement of every occurrence, always into a new pattern.
	 */
	public static PredictionPattern substituteTag(PredictionPattern sourcePattern, Tag source, Tag target) {
		PredictionPattern ret = new PredictionPattern();
		for (Tag tag : sourcePattern.getTags()) {
			if (source.equals(tag)) {
				ret.addTag(target);
			} else {
				ret.addTag(tag);
			}
		}
		return ret;
	}

}
