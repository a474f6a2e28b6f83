/*
 * Answers lookups of administrative names, such as cities, in a dictionary index. Each query is
 * sent, by QueryScope (local, top or global), to a term generator built from patterns in a
 * meta-info file. initialize loads those patterns, then opens either the preferred or the regular
 * admin dictionary. It scans that dictionary's field names to learn which languages and admin tags
 * exist. Tag-checking lookups such as contains and retrieveOriginalNames return empty results for
 * tags not learned this way. The other dictionary is opened lazily by the searcher getters.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.knowledge.geodict.term.TermComponent;
import com.fenvovel.onboard.search.knowledge.geodict.term.TermGenerator;
import com.fenvovel.onboard.search.knowledge.geodict.term.TermPattern;
import com.fenvovel.onboard.search.knowledge.geodict.term.TermPatternParser;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicSchema;
import com.fenvovel.onboard.search.knowledge.geodict.util.MetaInfoParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AdminDicSearcher extends DicSearcher {
	/**
	 * Holds the admin tags found in field names by parseFields. Until a dictionary has been parsed
	 * it is empty, and contains and retrieveOriginalNames then fail for every tag.
	 */
	private Set<Tag> adminSet;

	public AdminDicSearcher(String adminDirPath) {
		super();
		dirHelper = new DicDirectoryHelper(adminDirPath);
		langSet = new HashSet<String>();
		adminSet = new HashSet<Tag>();
	}
	
	public List<Tag> getAdminTypeList() {
		return new ArrayList<Tag>(adminSet);
	}
	
	/**
	 * Checks the global scope with no language and no geohash.
	 */
	public boolean isCity(String cityName) {
		QueryResult cityResult = 
				contains(QueryScope.GLOBAL, Tag.CITY, cityName, StringUtils.EMPTY, StringUtils.EMPTY, false);
		
		return cityResult.isSuccesful();
	}
	
	public boolean isCityPrefix(String prefix) {
		QueryResult prefixResult = 
				isPrefix(QueryScope.GLOBAL, Tag.CITY, prefix, StringUtils.EMPTY, StringUtils.EMPTY, false);
		
		return prefixResult.isSuccesful();
	}
	
	
	/**
	 * Finds global city names starting with cityName and keeps only those whose normalized name
	 * equals it exactly. For example, a prefix query for "paris" may also return "parish", which
	 * is dropped. Each kept name is expanded to its original entries, and geohashes are collected
	 * from entries whose country matches ignoring case. The set removes duplicate hashes.
	 */
	public List<String> getGeohashes(String cityName, String country) {
		List<QueryResult> results = 
				getNameByPrefix(QueryScope.GLOBAL, Tag.CITY, cityName, StringUtils.EMPTY, StringUtils.EMPTY, false);
		Set<String> hashSet = new HashSet<String>();
		for (QueryResult result : results) {
			if (StringUtils.equals(result.getNormalizedName(), cityName)) {				
				List<QueryResult> nameResults = retrieveOriginalNames(result);
				for (QueryResult adminResult : nameResults) {
					if (StringUtils.equalsIgnoreCase(adminResult.getCountry(), country)) {
						hashSet.addAll(adminResult.getGeohashList());
					}
				}				
			}			
		}
		
		return new ArrayList<String>(hashSet);
	}
	
	@Override
	public List<QueryResult> retrieveOriginalNames(QueryResult result) {	
		List<QueryResult> nameFromHashes = new ArrayList<QueryResult>();
		if ((null == result) || !adminSet.contains(result.getSearcherType())) {
			return nameFromHashes;
		}
		
		TermGenerator generator = getTermGenerator(result.getQueryScope(), result.getSearcherType());
		if (null == generator) {
			return nameFromHashes;
		} 
		
		if (result.getQueryScope().isLocal()) {
			return retrieveLocalNames(result, generator);
		} else if (result.getQueryScope().isTop()) {
			// Top and global lookups use the geohash length from the tag's LOCAL pattern.
			int hashLength = getGeohashLengthForLocalEntity(result.getSearcherType());
			return retrieveTopNames(result, generator, hashLength);
		} else if (result.getQueryScope().isGlobal()) {
			int hashLength = getGeohashLengthForLocalEntity(result.getSearcherType());
			return retrieveGlobalNames(result, generator, hashLength);
		} else {
			return nameFromHashes;
		}				
	}
	
	@Override
	public int getGeohashLengthForLocalEntity(Tag entityType) {
		// Takes the length of the first geohash component in the LOCAL pattern for this tag; the
		// result stays -1 when the pattern is invalid or has no geohash component.
		TermPattern pattern = patternParser.getPattern(QueryScope.LOCAL, entityType);
		int hashLength = -1;
		if (pattern.isValidPattern()) {
			List<TermComponent> componentList = pattern.getComponentList();
			for (TermComponent component : componentList) {
				if (component.isGeohash()) {
					hashLength = component.getLength();
					break;
				}
			} 
		}	
		
		return hashLength;
	}
	
	public QueryResult contains(QueryScope scope, Tag adminTag, String name, String lang, String geohash, boolean rawIndicator) {
		QueryResult result = new QueryResult();
		// An unlearned tag, an UNKNOWN scope or an invalid language gives an unsuccessful empty
		// result without searching.
		if (!adminSet.contains(adminTag) || scope.equals(QueryScope.UNKNOWN) || isInvalidLang(lang)) {
			return result;
		}	
		
		TermGenerator generator = getTermGenerator(scope, adminTag);
		if (null == generator) {
			return result;
		} 
		
		if (scope.isLocal()) {	
			return localExactSearch(name, lang, geohash, adminTag, generator, rawIndicator);
		} else if (scope.isTop()) {					
			return topExactSearch(name, lang, adminTag, generator);
		} else if (scope.isGlobal()) {
			return globalExactSearch(name, adminTag, lang, generator);
		} else {
			return result;
		}
		
	}

	/**
	 * Unlike contains, this method does not check the tag or language itself; it only stops when
	 * no term generator exists for the scope and tag.
	 */
	public QueryResult isPrefix(QueryScope scope, Tag adminTag, String prefix, String lang, String geohash, boolean rawIndicator) {
		QueryResult result = new QueryResult();
		TermGenerator generator = getTermGenerator(scope, adminTag);
		if (null == generator) {
			return result;
		} 
		
		if (scope.isLocal()) {	
			return localPrefixSearch(prefix, adminTag, lang, geohash, generator, rawIndicator);
		} else if (scope.isTop()) {					
			return topPrefixSearch(prefix, adminTag, lang, generator);
		} else if (scope.isGlobal()) {
			return globalPrefixSearch(prefix, adminTag, lang, generator);
		} else {
			return result;
		}
	}
	
	public List<QueryResult> getNameByPrefix(
			QueryScope scope, Tag tag,
			String prefix, String lang, String geohash, boolean rawIndicator) {
		List<QueryResult> results = new ArrayList<QueryResult>();
		// An invalid language or UNKNOWN scope gives an empty list; the tag is not checked against
		// adminSet here.
		if (isInvalidLang(lang) ||
				scope.equals(QueryScope.UNKNOWN) || isInvalidLang(lang)) {
			return results;
		}
		TermGenerator generator = getTermGenerator(scope, tag);
		if (null == generator) {
			return results;
		} 
		
		if (scope.isLocal()) {	
			return getLocalNameByPrefix(prefix, lang, geohash, tag, generator, rawIndicator);
		} else if (scope.isTop()) {					
			return  getTopNameByPrefix(prefix, lang, tag, generator);
		} else if (scope.isGlobal()) {
			return getGlobalNameByPrefix(prefix, lang, tag, generator);
		} else {
			return results;
		}	
	}
	
	/**
	 * Field names are split on '_' and a three-part name carries its language last; for example
	 * "x_city_fra" gives "fra", while a two-part name gives an empty language. StringUtils.split
	 * drops empty parts, so "x__city" counts as two parts.
	 */
	private String getLang(String fieldName) {
		if ("store_name".equalsIgnoreCase(fieldName) ||
				DicSchema.getAdditionalDataField().equalsIgnoreCase(fieldName)) {
			return StringUtils.EMPTY;
		}
		
		String [] elements = StringUtils.split(fieldName, '_');
		if (elements.length == 3) {
			return elements[2];
		} else {
			return StringUtils.EMPTY;
		}
	}
	
	private Tag getType(String fieldName) {
		if ("store_name".equalsIgnoreCase(fieldName) ||
				DicSchema.getAdditionalDataField().equalsIgnoreCase(fieldName)) {
			return Tag.UNKNOWN;
		}
		
		String [] elements = StringUtils.split(fieldName, '_');
		
		// Only two- or three-part names carry a type, taken from the second part.
		if (elements.length != 2 && elements.length != 3) {
			return Tag.UNKNOWN;
		} 
		
		return Tag.fromString(elements[1]);		
	}
	
	/**
	 * Adds each field's language to langSet and each known tag to adminSet. Both sets only grow,
	 * so parsing the preferred and the regular dictionary merges their fields.
	 */
	private void parseFields(MySearcher searcher) {
		if (null == searcher) {
			return;
		}
		
		Set<String> fieldSet = searcher.getFields();
		for (String fieldName : fieldSet) {
			String lang = getLang(fieldName);
			if (!lang.isEmpty()) {
				langSet.add(lang);
			}
			
			Tag tag = getType(fieldName);
			if (!tag.equals(Tag.UNKNOWN)) {
				adminSet.add(tag);
			}
		}
	}
	
	@Override
	protected MySearcher getSearcher() {
		// Opened on first use, and its fields are parsed so that its tags and languages become
		// queryable.
		if (null == searcher) {
			searcher = new MySearcher();		
			searcher.initialize(dirHelper.getAdminDicDirPath());
			parseFields(searcher);			
		}
		
		return searcher;
	}
	
	@Override
	public void initialize() throws Exception {
		String metainfoPath = dirHelper.getMetainfoPath();
		MetaInfoParser.getInstance().initialize(metainfoPath);
		patternParser = new TermPatternParser();
		patternParser.setPatternMap(MetaInfoParser.getInstance().getTermPatternMap());
		// Only one dictionary is opened here; when the preferred one exists, the regular one waits
		// until getSearcher is first called.
		if (dirHelper.hasPreferredAdminDic()) {
			preferredSearcher = new MySearcher();
			preferredSearcher.initialize(dirHelper.getPreferredAdminDicDirPath());
			parseFields(preferredSearcher);
		} else {
			searcher = new MySearcher();
			searcher.initialize(dirHelper.getAdminDicDirPath());
			parseFields(searcher);
		}		
	}

	@Override
	public String getVersion() {
		// The dictionary reports no version, always an empty string.
		return StringUtils.EMPTY;		
	}
	
	@Override
	protected MySearcher getPreferredSearcher() {
		if (null == preferredSearcher) {
			preferredSearcher = new MySearcher();		
			preferredSearcher.initialize(dirHelper.getPreferredAdminDicDirPath());
			parseFields(preferredSearcher);
		}
		
		return preferredSearcher;
	}

	@Override
	public void warmup(GeoCode geocode) {
		if (null == geocode ||
				langSet.isEmpty() || adminSet.isEmpty()) {
			return;
		}
		
		for (Tag tag : adminSet) {
			int hashLength = getGeohashLengthForLocalEntity(tag);
			String geohash = GeohashHelper.getGeohash(geocode.getLatitude(), geocode.getLongitude(), hashLength);
			QueryResult result = isPrefix(QueryScope.LOCAL, tag, StringUtils.EMPTY, "eng", geohash, true);
			if (result.isSuccesful()) {
				return;
			}
			for (String lang : langSet) {
				result = isPrefix(QueryScope.LOCAL, tag, StringUtils.EMPTY, lang, geohash, true);
				if (result.isSuccesful()) {
					return;
				}
			}
		}
	}
}
