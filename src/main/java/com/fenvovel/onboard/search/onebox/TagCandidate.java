/*
 * Holds one parsed reading of a search query as two parallel lists, tags (the kind of each part,
 * such as STREET, CITY or BRAND) and names (the text of each part), matched up by index. addTags
 * appends to tags, names, originalNames and subTagTypes together. Nearly every accessor and
 * predicate goes through getNames, which collects the names whose tag matches case-insensitively,
 * and then joins them or tests for emptiness. Candidates can be written to and read from
 * "TAG=name;" strings, turned into a map, and compared with each other by tag sequence,
 * subsequence of text, or superset of values. Code that replaces tags or names through the setters
 * must keep both lists the same length, or index lookups fail.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.QueryFilter;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.onebox.unifiedautosuggest.Features;
import com.fenvovel.onebox.parser.datatypes.KnowledgeContext;
import com.fenvovel.onebox.parser.datatypes.ScoreLog;
import com.fenvovel.search.commons.parser.TokenType;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TagCandidate {

	/**
	 * Tags for the "what" side of a query. isBrandEmpty and isBrandWithCountry test all three
	 * values, so a candidate holding only CATEGORYID still counts as having a brand.
	 */
	public enum PLACES {
		BRAND,CATEGORYID,BRANDID
	}

	/**
	 * Declaration order matters: getWhere and getAdmin iterate values() in this order, so their
	 * output runs from DOOR down to COUNTRY whatever order the tags were added in.
	 */
	public enum GEOCODER {
		DOOR,STREET,XMARK,XSTREET,SUBLOCALITY,
		LOCALITY,NEIGHBOURHOOD,
		LOCALITY_CITY,CITY,
		COUNTY,STATE,ZIP,
		COUNTRY
	}

	/**
	 * Coordinate tags read by getLat, getLon and isLatLonEmpty, and accepted by fromString.
	 */
	public enum RGC {
		LAT,LON
	}

	public enum LEVEL {
		EXACT,NOFUZZY,ALL
	}

	public enum ConjType {
		IN, NEAR, EMPTY
	}

	/**
	 * Used by toStringNew and fromStringNew, giving text such as "STREET=Main St;CITY=Boston;".
	 * Neither side escapes these characters, so a name containing ';' or '=' does not read back as
	 * the same pair.
	 */
	public static final char PAIR_SEPERATOR = ';';
	public static final char NAME_TAG_SEPERATOR = '=';

	private ConjType conjType = ConjType.EMPTY;
	private LEVEL level = LEVEL.ALL;
	// list of tag, ex: STREET, LOCALITY, etc.
	private List<String> tags = new ArrayList<String>();
	// list of value, e.g. Ave, Colorado Avenue
	private List<String> names = new ArrayList<String>();
	/**
	 * Filled only by addTags, with the same value as names. setName does not touch it, so after
	 * setName the two lists can differ.
	 */
	private List<String> originalNames = new ArrayList<String>();

	/**
	 * addTags appends one entry for each tag, UNKNOWN when no type is given. addSubTagType appends
	 * without adding a tag, so index alignment with tags holds only when addTags is the sole
	 * writer.
	 */
	private List<TokenType> subTagTypes = new ArrayList<TokenType>();

	private boolean hasCategory = false;

	private boolean isMergedWithWholeBrand = false;
	
	private double score;

	/**
	 * Tested by isSuggestionCandidate with a case-sensitive substring check for "autosuggest".
	 */
	private String source = "";

	/**
	 * Fallback used by getPreferredCountry only when no COUNTRY tag was parsed.
	 */
	private List<ACCountry> countriesFromKnowledge = new ArrayList<ACCountry>();

	private boolean allExactMatch = false;

	private Features featuresFromSuggest = null;
	private KnowledgeContext knowledgeContext =  new KnowledgeContext() ;
	private List<QueryFilter> queryFilter = new ArrayList<QueryFilter>();
	private ScoreLog scoreLog = new ScoreLog();

	public TagCandidate() {

	}

	/**
	 * Shallow copy: the lists and helper objects are the same instances as in tc, so adding tags
	 * to the copy also changes tc. level is not copied and stays at ALL.
	 */
	public TagCandidate(TagCandidate tc) {
		this.conjType = tc.conjType;
		this.tags = tc.tags;
		this.names = tc.names;
		this.originalNames = tc.originalNames;
		this.subTagTypes = tc.subTagTypes;
		this.hasCategory = tc.hasCategory;
		this.isMergedWithWholeBrand = tc.isMergedWithWholeBrand;
		this.score = tc.score;
		this.source = tc.source;
		this.countriesFromKnowledge = tc.countriesFromKnowledge;
		this.allExactMatch = tc.allExactMatch;
		this.featuresFromSuggest = tc.featuresFromSuggest;
		this.knowledgeContext = tc.knowledgeContext;
		this.queryFilter = tc.queryFilter;
		this.scoreLog = tc.scoreLog;
	}

	public List<ACCountry> getCountriesFromKnowledge() {
		return countriesFromKnowledge;
	}

	public void setCountriesFromKnowledge(List<ACCountry> countriesFromKnowledge) {
		this.countriesFromKnowledge = countriesFromKnowledge;
	}

	/**
	 * Exact, case-sensitive match, unlike getNames and the other tag lookups, which ignore case.
	 */
	public boolean hasTag(String tag) {
		return tags.contains(tag);
	}

	public List<TokenType> getSubTagTypes() {
		return subTagTypes;
	}

	public void addSubTagType(TokenType type) {
		this.subTagTypes.add(type);
	}

	public boolean hasSubTagType(TokenType t) {
		return subTagTypes.contains(t);
	}

	/**
	 * A null or empty argument returns false.
	 */
	public boolean hasAnySubTagType(TokenType... types) {
		if (types != null) {
			for (TokenType t : types) {
				if (subTagTypes.contains(t))
					return true;
			}
		}
		return false;
	}

	public boolean isHasCategory() {
		return hasCategory;
	}

	public void setHasCategory(boolean hasCategory) {
		this.hasCategory = hasCategory;
	}

	public void setMergedWithWholeBrand(boolean isMergedWithWholeBrand) {
		this.isMergedWithWholeBrand = isMergedWithWholeBrand;
	}

	public boolean isMergedWithWholeBrand() {
		return isMergedWithWholeBrand;
	}

	public List<String> getTag() {
		return tags;
	}

	/**
	 * Replaces the list reference without checking it against names. getNames and toStringNew
	 * assume names has an entry at every tag index.
	 */
	public void setTag(List<String> tag) {
		this.tags = tag;
	}

	public List<String> getName() {
		return names;
	}

	public void setName(List<String> name) {
		this.names = name;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * Walks tags by index and picks names.get(i) wherever the tag matches ignoring case, keeping
	 * insertion order. For example, tags [STREET, CITY, street] with names [A, B, C] give
	 * getNames("STREET") = [A, C]. Returns an empty list, never null, when nothing matches.
	 */
	List<String> getNames(String tag) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < tags.size(); i++) {
			if (StringUtils.equalsIgnoreCase(tag, tags.get(i))) {
				result.add(names.get(i));
			}
		}
		return result;
	}

	/**
	 * This getter and the ones below it join every name of one tag kind. The result is "" when the
	 * tag is absent and "A<sep>B" when the tag occurs twice.
	 */
	public String getBrand(String separator) {
		return StringUtils.join(getNames(PLACES.BRAND.name()), separator);
	}
	
	public String getCategoryID(String separator) {
		return StringUtils.join(getNames(PLACES.CATEGORYID.name()), separator);
	}

	public String getBrandID(String separator) {
		return StringUtils.join(getNames(PLACES.BRANDID.name()), separator);
	}

	public String getDoor(String separator) {
		return StringUtils.join(getNames(GEOCODER.DOOR.name()), separator);
	}

	public String getStreet(String separator) {
		return StringUtils.join(getNames(GEOCODER.STREET.name()), separator);
	}

	public String getXStreet(String separator) {
		return StringUtils.join(getNames(GEOCODER.XSTREET.name()), separator);
	}

	public String getCounty(String separator) {
		return StringUtils.join(getNames(GEOCODER.COUNTY.name()), separator);
	}

	/**
	 * Returns null when there is no COUNTRY tag, whereas getCountry returns "" in that case.
	 */
	public String getFirstCountry() {
		List<String> countries = this.getNames(GEOCODER.COUNTRY.name());
		return countries.size() > 0 ? countries.get(0) : null;
	}

	public String getCity(String separator) {
		return StringUtils.join(getNames(GEOCODER.CITY.name()), separator);
	}

	public String getSubCity(String separator) {
		return StringUtils.join(getNames(GEOCODER.LOCALITY.name()), separator);
	}

	public String getNeighbourhood(String separator)
	{
		return StringUtils.join(getNames(GEOCODER.NEIGHBOURHOOD.name()),separator);
	}

	public String getLocalityOrCity(String separator) {
		return StringUtils.join(getNames(GEOCODER.LOCALITY_CITY.name()),
				separator);
	}

	public String getSubLocality(String separator) {
		return StringUtils
				.join(getNames(GEOCODER.SUBLOCALITY.name()), separator);
	}

	public String getZip (String separator)
	{
		return StringUtils.join(getNames(GEOCODER.ZIP.name()), separator);
	}

	public String getState (String separator)
	{
		return StringUtils.join(getNames(GEOCODER.STATE.name()), separator);
	}

	/**
	 * The no-argument overloads join with a single space.
	 */
	public String getXStreet() {
		return StringUtils.join(getNames(GEOCODER.XSTREET.name()), ' ');
	}

	public String getXMark() {
		return StringUtils.join(getNames(GEOCODER.XMARK.name()), ' ');
	}

	public String getLat() {
		return StringUtils.join(getNames(RGC.LAT.name()), ' ');
	}

	public String getLon() {
		return StringUtils.join(getNames(RGC.LON.name()), ' ');
	}

	public ConjType getConjType() {
		return conjType;
	}

	public void setConjType(ConjType conjType) {
		this.conjType = conjType;
	}

	/**
	 * A parsed COUNTRY tag wins and only its first value is parsed. Otherwise the first
	 * knowledge-derived country is used, and null is returned when both are empty.
	 */
	public ACCountry getPreferredCountry() {
		List<String> countries = this.getNames(GEOCODER.COUNTRY.name());
		if (countries.size() > 0) {
			return ACCountry.parse(countries.get(0));
		}

		return countriesFromKnowledge.size() > 0 ? countriesFromKnowledge
				.get(0) : null;
	}

	/**
	 * Returns the name of the first CONJ tag, compared ignoring case, or null when there is none.
	 */
	public String getFirstConj() {
		for (int i = 0; i < tags.size(); i++) {
			String tag = tags.get(i);
			if (StringUtils.equalsIgnoreCase(Tag.CONJ.name(), tag)) {
				return names.get(i);
			}
		}
		return null;
	}

	/**
	 * Only GEOCODER tags count: a candidate with only BRAND or LAT/LON tags is still
	 * address-empty. Each enum value costs one full scan of tags.
	 */
	public boolean isAddressEmpty () {
		for (TagCandidate.GEOCODER geocoder : TagCandidate.GEOCODER.values() ) {
			if (!this.getNames(geocoder.name()).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public boolean isXStreetEmpty() {
		return this.getNames(GEOCODER.XSTREET.name()).isEmpty();
	}

	/**
	 * check whether this tag candidate has parsed locality, city, county, locality_city, state, zip, or country
	 */
	public boolean isAdminEmpty() {
		// An empty tag list returns true. isAdminTag calls equalsIgnoreCase on the tag itself, so
		// this relies on no null tag being stored, which addTags ensures.
		for (String tag : tags) {
			if (isAdminTag(tag)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The seven administrative kinds, matched ignoring case. getAdmin repeats the same set as enum
	 * comparisons.
	 */
	private boolean isAdminTag (String tag) {
		return tag.equalsIgnoreCase(GEOCODER.LOCALITY.name())
				|| tag.equalsIgnoreCase(GEOCODER.CITY.name())
				|| tag.equalsIgnoreCase(GEOCODER.COUNTY.name())
				|| tag.equalsIgnoreCase(GEOCODER.LOCALITY_CITY.name())
				|| tag.equalsIgnoreCase(GEOCODER.STATE.name())
				|| tag.equalsIgnoreCase(GEOCODER.ZIP.name())
				|| tag.equalsIgnoreCase(GEOCODER.COUNTRY.name());
	}

	/**
	 * only have parsed locality, city, county, locality_city, state, zip, or country but without others brand, categoryID, brandID, door, street, xstreet, subLocality
	 */
	public boolean isPureAdmin() {
		// Vacuously true for a candidate with no tags, so an empty candidate is pure admin, pure
		// brand and admin-empty all at once.
		for (String tag : tags) {
			if (!isAdminTag(tag)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * only have brand, optionally with country
	 */
	public boolean isPureBrand () {
		// Only BRAND and COUNTRY may appear, so CATEGORYID or BRANDID make this false even though
		// isBrandEmpty treats them as brand.
		for (String tag : tags) {
			if (!tag.equalsIgnoreCase(GEOCODER.COUNTRY.name()) //not country
					&& !tag.equalsIgnoreCase(PLACES.BRAND.name())) { // not brand
				return false;
			}
		}
		return true;
	}

	public boolean isBrandEmpty() {
		for (PLACES place : PLACES.values()) {
			if (!this.getNames(place.name()).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * if the query only have 2 parsed tags: street and country
	 */
	public boolean isStreetWithCountry (){
		// Any tag other than COUNTRY or STREET, such as CONJ, ends the check with false. Repeated
		// STREET or COUNTRY tags are allowed.
		boolean hasStreet = false;
		boolean hasCountry = false;
		for(String tag: tags){
			if(GEOCODER.COUNTRY.name().equalsIgnoreCase(tag)){
				hasCountry = true;
			} else if(GEOCODER.STREET.name().equalsIgnoreCase(tag)){
				hasStreet = true;
			} else {
				return false;
			}
		}
		return hasStreet && hasCountry;
	}

	/**
	 * if the query only have 1 parsed tag: street
	 */
	public boolean isStreetOnly () {
		// An empty tag list gives false, because hasStreet never becomes true.
		boolean hasStreet = false;
		for(String tag: tags){
			if(GEOCODER.STREET.name().equalsIgnoreCase(tag)){
				hasStreet = true;
			} else {
				return false;
			}
		}
		return hasStreet;
	}

	/**
	 * only have brand and country and no more supported fields
	 */
	public boolean isBrandWithCountry () {
		boolean hasBrand = false;
		boolean noMoreAddress = true;
		// A non-empty COUNTRY is required before anything else is checked.
		boolean hasCountryName = StringUtils.isNotEmpty(getCountry());
		if(!hasCountryName) return false;
		//have brand
		for (PLACES place : PLACES.values()) {
			// Any of BRAND, CATEGORYID or BRANDID counts as a brand here.
			if (!this.getNames(place.name()).isEmpty()) {
				hasBrand = true;
				break;
			}
		}

		//have other geocode but country
		for (TagCandidate.GEOCODER geocoder : TagCandidate.GEOCODER.values() ) {
			// Only GEOCODER kinds other than COUNTRY disqualify, so extra non-geocoder tags such
			// as CONJ or LAT do not change the result.
			if (!geocoder.equals(TagCandidate.GEOCODER.COUNTRY) &&
					!this.getNames(geocoder.name()).isEmpty()) {
				noMoreAddress = false;
				break;
			}
		}
		return hasBrand && noMoreAddress;
	}

	public boolean isLatLonEmpty ()
	{
		for (TagCandidate.RGC rgc : TagCandidate.RGC.values())
		{
			if (!this.getNames(rgc.name()).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * only have country, nothing else
	 */
	public boolean isCountryOnly () {
		// Checks only the city, zip, locality, state, county and locality_city kinds plus a
		// non-empty country. Street, door, sublocality, neighbourhood and PLACES tags are not
		// checked, so "BRAND=x;COUNTRY=US" also returns true.
		return isCityEmpty() && isZIPEmpty() && isLocalityEmpty() && isStateEmpty() &&
				StringUtils.isEmpty(getCounty(" ")) && StringUtils.isEmpty(getLocalityOrCity(" ")) && StringUtils.isNotEmpty(getCountry());
	}

	public boolean isStreetEmpty() {
		return this.getNames(GEOCODER.STREET.name()).isEmpty();
	}

	public boolean isCountyEmpty() {
		return this.getNames(GEOCODER.COUNTY.name()).isEmpty();
	}

	public boolean isDoorEmpty () {
		return this.getNames(GEOCODER.DOOR.name()).isEmpty();
	}

	public boolean isDoorStreetEmpty() {
		return this.getNames(GEOCODER.STREET.name()).isEmpty()
				&& this.getNames(GEOCODER.DOOR.name()).isEmpty();
	}

	public boolean isCityEmpty() {
		return this.getNames(GEOCODER.CITY.name()).isEmpty();
	}

	public boolean isZIPEmpty() {
		return this.getNames(GEOCODER.ZIP.name()).isEmpty();
	}

	public boolean isLocalityEmpty() {
		return this.getNames(GEOCODER.LOCALITY.name()).isEmpty();
	}

	public boolean isStateEmpty() {
		return this.getNames(GEOCODER.STATE.name()).isEmpty();
	}
	
	/**
	 * Returns BRAND names only; CATEGORYID and BRANDID are left out.
	 */
	public String getWhat(String separator) {
		return this.getBrand(separator);
	}

	/**
	 * Appends every GEOCODER name followed by the separator, in enum order. StringUtils.trim
	 * removes only whitespace, so with separator ", " the values STREET=Main and CITY=Boston give
	 * "Main, Boston," with the trailing comma kept.
	 */
	public String getWhere(String separator) {
		StringBuffer result = new StringBuffer();

		for(GEOCODER geo : GEOCODER.values()){
			if(!this.getNames(geo.name()).isEmpty()){
				for(String name : this.getNames(geo.name())){
					result.append(name).append(separator);					
				}
			}
		}

		return StringUtils.trim(result.toString());
	}

	/**
	 * Same layout as getWhere, limited to the seven admin kinds. Each kind's names are joined and
	 * then followed by one more separator.
	 */
	public String getAdmin(String separator) {
		StringBuffer result = new StringBuffer();

		for(GEOCODER geo : GEOCODER.values()){
			if(geo == GEOCODER.LOCALITY ||
					geo == GEOCODER.CITY ||
					geo == GEOCODER.COUNTY ||
					geo == GEOCODER.LOCALITY_CITY ||
					geo == GEOCODER.STATE ||
					geo == GEOCODER.ZIP ||
					geo == GEOCODER.COUNTRY){
				List<String> names = this.getNames(geo.name());
				if(!names.isEmpty()){
					result.append(StringUtils.join(names, separator)).append(separator);
				}
			}
		}

		return StringUtils.trim(result.toString());
	}

	/**
	 * Keeps insertion order and the trailing ';'; for example "STREET=Main St;CITY=Boston;". Only
	 * surrounding whitespace is trimmed.
	 */
	public String toStringNew () {
		StringBuffer buff = new StringBuffer();
		for (int i = 0 ; i < tags.size() ; ++i) {
			buff.append(tags.get(i)).append(NAME_TAG_SEPERATOR).append(names.get(i)).append(PAIR_SEPERATOR);
		}
		return buff.toString().trim();
	}

	@Deprecated
	@Override
	public String toString() {
		// Writes name before tag, for example "Main St_STREET Boston_CITY".
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < tags.size(); i++) {
			buff.append(names.get(i)).append("_").append(tags.get(i))
					.append(" ");
		}
		return buff.toString().trim();
	}

	/**
	 * Includes every tag except BRAND, so CATEGORYID, CONJ or LAT pairs also appear, in insertion
	 * order.
	 */
	public String getWhereInMultiboxSyntax() {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < tags.size(); i++) {
			if (!StringUtils.equalsIgnoreCase(tags.get(i), PLACES.BRAND.name())) {
				buff.append(tags.get(i)).append('=')
						.append(names.get(i)).append(PAIR_SEPERATOR);
			}
		}
		return buff.toString().trim();
	}

	public String getWhatInMultiboxSyntax() {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < tags.size(); i++) {
			if (StringUtils.equalsIgnoreCase(tags.get(i), PLACES.BRAND.name())) {
				buff.append(tags.get(i)).append('=')
						.append(names.get(i)).append(PAIR_SEPERATOR);
			}
		}
		return buff.toString().trim();
	}

	@Deprecated
	public static TagCandidate fromString(String txt) {
		// txt must not be null: StringUtils.split returns null for null input and the loop would
		// then fail.
		TagCandidate tc = new TagCandidate();
		String[] pairs = StringUtils.split(txt, PAIR_SEPERATOR);
		for (String pair : pairs) {
			// StringUtils.split drops empty tokens, so "STREET=" or "=x" leave one field and the
			// pair is skipped.
			String[] fields = StringUtils.split(pair, NAME_TAG_SEPERATOR);
			if (CollectionUtils.size(fields) == 2) {
				// Tags are URL-decoded except in the CN region, while names are always decoded, so
				// '+' in a name becomes a space. The pair is kept only if isSupportedTag accepts
				// the tag, and originalNames and subTagTypes stay empty.
				String tag = Region.getCurrentRegion() == Region.CN ? fields[0] : URLDecoder.decode(fields[0]);
				String name = fields[1];
				if (isSupportedTag(tag)) {
					tc.tags.add(tag);
					tc.names.add(URLDecoder.decode(name));
				}
			}
		}

		return tc;
	}


	public static TagCandidate fromStringNew (String txt) {
		TagCandidate tc = new TagCandidate();
		String[] pairs = StringUtils.split(txt, PAIR_SEPERATOR);
		for (String pair : pairs) {
			// splitPreserveAllTokens keeps empty sides: "STREET=" is added with an empty name,
			// while "a=b=c" gives three fields and is skipped. No decoding and no tag filtering
			// happen, and addTags is bypassed, so blank values and empty originalNames and
			// subTagTypes are possible. Output of toStringNew reads back as the same pairs.
			String[] fields = StringUtils.splitPreserveAllTokens(pair,NAME_TAG_SEPERATOR);
			if (CollectionUtils.size(fields) == 2) {
				String tag = fields[0];
				String name = fields[1];
				tc.tags.add(tag);
				tc.names.add(name);
			}
		}

		return tc;
	}
	/**
	 * Enum names must match exactly, including case; only ENTITY_ID is accepted regardless of
	 * case.
	 */
	private static boolean isSupportedTag(String tag) {
		for (GEOCODER t : GEOCODER.values()) {
			if (t.name().equals(tag)) {
				return true;
			}
		}

		for (PLACES t : PLACES.values()) {
			if (t.name().equals(tag)) {
				return true;
			}
		}

		for (RGC t : RGC.values()) {
			if (t.name().equals(tag)) {
				return true;
			}
		}

		if (tag.equalsIgnoreCase("ENTITY_ID")) {
			return true;
		}
		// other not supported tag
		return false;
	}

	public Map<String, String> toMap() throws SearchFlowException {
		Map<String, String> result = new HashMap<String, String>();
		// The size check guards the index loop. When a tag repeats, the later name overwrites the
		// earlier one: [CITY, CITY] with [A, B] gives {CITY=B}. Keys keep their original case.
		if (tags.size() != names.size())
			throw new SearchFlowException("Tag candidate not well formed!",
					null);
		for (int i = 0; i < tags.size(); ++i) {
			result.put(tags.get(i), names.get(i));
		}
		return result;
	}

	public void addTags(String name, String tag) {
		addTags(name, tag, TokenType.UNKNOWN);
	}

	/**
	 * Note the argument order: name first, then tag. A null, empty or whitespace-only tag or name
	 * is ignored silently, and the untrimmed value is stored.
	 */
	public void addTags(String name, String tag, TokenType type) {
		if (tag == null || name == null)
			return;

		if (!StringUtils.isNotEmpty(tag.trim())
				|| !StringUtils.isNotEmpty(name.trim()))
			return;

		
		// All four lists grow together here, which keeps them index-aligned.
		this.names.add(name);
		this.tags.add(tag);
		this.originalNames.add(name);

		subTagTypes.add(type);
	}

	/**
	 * Returns "" when there is no COUNTRY tag; several countries are joined by a space.
	 */
	public String getCountry() {
		return StringUtils.join(getNames(GEOCODER.COUNTRY.name()), ' ');
	}

	public String getAdminTagString() {
		StringBuilder adminTagString = new StringBuilder();

		// contains and indexOf match case-sensitively and use only the first LOCALITY, CITY and
		// STATE, in that fixed order, giving for example "Boston_CITY MA_STATE".
		if(tags.contains(GEOCODER.LOCALITY.name())) { 
			adminTagString.append(names.get(tags.indexOf(GEOCODER.LOCALITY.name()))).append('_').append(GEOCODER.LOCALITY.name()).append(' ');
		}
		if(tags.contains(GEOCODER.CITY.name())) { 
			adminTagString.append(names.get(tags.indexOf(GEOCODER.CITY.name()))).append('_').append(GEOCODER.CITY.name()).append(' ');
		}
		if(tags.contains(GEOCODER.STATE.name())) { 
			adminTagString.append(names.get(tags.indexOf(GEOCODER.STATE.name()))).append('_').append(GEOCODER.STATE.name()).append(' ');
		}

		return adminTagString.toString().trim();

	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((names == null) ? 0 : names.hashCode());
		result = prime * result + ((tags == null) ? 0 : tags.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TagCandidate other = (TagCandidate) obj;
		if (names == null) {
			if (other.names != null)
				return false;
		} else if (!names.equals(other.names))
			return false;
		if (tags == null) {
			if (other.tags != null)
				return false;
		} else if (!tags.equals(other.tags))
			return false;
		return true;
	}

	public boolean isSuggestionCandidate() {
		// StringUtils.contains returns false for a null source.
		return StringUtils.contains(source, "autosuggest");
	}

	/**
	 * return true if destination's values of all tags are included in candidate 
	 * and candidate is the superset of destination.
	 * 
	 * Notes: COUNTRY is not included to compare
	 */
	public boolean isSuperSetAndValuesMatch(TagCandidate destination) {
		try {
			// toMap collapses repeated tags to their last value. Only the exact key COUNTRY is
			// removed, so a lower-case "country" tag is still compared.
			Map<String, String> source = this.toMap();
			Map<String, String> des = destination.toMap();
			source.remove(Tag.COUNTRY.name());
			des.remove(Tag.COUNTRY.name());

			// Size shortcut: after COUNTRY is dropped, this side must have at least as many
			// distinct tags as destination.
			if (source.size() < des.size()) {
				return false;
			}

			// Keys must match exactly, while values are compared ignoring case. For example,
			// {STREET=Main, CITY=Boston, COUNTRY=US} covers destination {CITY=boston}.
			for (Map.Entry<String, String> set : des.entrySet()) {
				if (!source.containsKey(set.getKey())
						|| !StringUtils.equalsIgnoreCase(source.get(set.getKey()), 
								set.getValue())) {
					return false;
				}
			}
		} catch (SearchFlowException e) {
			// A malformed candidate on either side counts as no match.
			return false;
		}

		return true;
	}

	public boolean isAllExactMatch() {
		return allExactMatch;
	}

	public void setAllExactMatch(boolean allExactMatch) {
		this.allExactMatch = allExactMatch;
	}

	public Features getFeaturesFromSuggest() {
		return featuresFromSuggest;
	}

	public void setFeaturesFromSuggest(Features featuresFromSuggest) {
		this.featuresFromSuggest = featuresFromSuggest;
	}

	public void setKnowledgeContext(KnowledgeContext knowledgeContext) {
		this.knowledgeContext = knowledgeContext;
	}

	public KnowledgeContext getKnowledgeContext() {
		return knowledgeContext;
	}

	public List<QueryFilter> getQueryFilter() {
		return queryFilter;
	}

	public void setQueryFilter(List<QueryFilter> queryFilter) {
		this.queryFilter = queryFilter;
	}

	public ScoreLog getScoreLog() {
		return scoreLog;
	}

	public void setScoreLog(ScoreLog scoreLog) {
		this.scoreLog = scoreLog;
	}

	/**
	 * compare the tags and names to see
	 * whether they have same or partial same tags and names
	 */
	public boolean compareTag(TagCandidate other) {
		// Tag lists must be equal ignoring case, apart from one extra trailing COUNTRY on either
		// side.
		if (!compareTags(other.getTag(), this.getTag())) {
			return false;
		}

		// compare names
		String who = this.toStringNew().toLowerCase(Locale.ROOT).trim();
		String whose = other.toStringNew().toLowerCase(Locale.ROOT).trim();
		return (presenceInSequence(who, whose) || presenceInSequence(whose, who));
	}

	/**
	 * compare the tags of two tag candidates.
	 * the order and values need be same,
	 * but one of them may have one extra trailing COUNTRY tag
	 */
	private static boolean compareTags(List<String> first, List<String> second) {
		//all are same and in same sequence
		if (first.toString().equalsIgnoreCase(second.toString())) {
			return true;
		}

		//if have one more tags in last
		if (first.size() == second.size() + 1) {
			// The first list has exactly one more tag: its last tag must be COUNTRY and the rest
			// must equal the second list as text, ignoring case. For example, [STREET, CITY,
			// COUNTRY] against [STREET, CITY] gives true.
			List<String> firstSubList = first.subList(0, second.size());
			// only have country
			if ((first.get(first.size() - 1)).equalsIgnoreCase(Tag.COUNTRY.name())
					&& firstSubList.toString().equalsIgnoreCase(second.toString())) {
				return true;
			}
			//less than one tags in last
		} else if (first.size() == second.size() - 1) {
			// Mirror case, where the second list carries the extra trailing COUNTRY.
			List<String> secondSubList = second.subList(0, first.size());
			//only have country
			if ((second.get(second.size() - 1)).equalsIgnoreCase(Tag.COUNTRY.name())
					&& secondSubList.toString().equalsIgnoreCase(first.toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * check subsequence string presents in the sequence string
	 */
	public static boolean presenceInSequence(String subsequence, String sequence) {
		// Lower-cases with the default locale. Null arguments throw, and an empty subsequence
		// always matches.
		subsequence = subsequence.toLowerCase();
		sequence = sequence.toLowerCase();

		if (subsequence.length() > sequence.length()) {
			return false;
		}

		int i = 0, j = 0;
		// Greedy two-pointer scan: j always moves forward and i moves only on a match, so it runs
		// in linear time. "abc" is found in "axbyc", but "acb" is not.
		while (i < subsequence.length() && j < sequence.length()) {
			if (subsequence.charAt(i) == sequence.charAt(j)) {
				i++;
				j++;
			} else {
				j++;
			}
		}
		return i == subsequence.length();
	}

	public List<String> getOriginalNames() {
		return originalNames;
	}

	public void setOriginalNames(List<String> originalNames) {
		this.originalNames = originalNames;
	}

	/**
	 * Only stored and returned here; the default is ALL.
	 */
	public LEVEL getSearchLevel() {
		return level;
	}

	public void setSearchLevel(LEVEL level) {
		this.level = level;
	}

}
