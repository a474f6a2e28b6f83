/*
 * Serves typed alias knowledge from two caches that a subclass fills: a map from each
 * KnowledgeType to its list of root-alias containers, and a reverse map keyed by normalized alias
 * text plus type name. Each typed list getter forwards to getAlias and each typed root getter
 * forwards to getRoot, so the null and normalization rules live in one place. Lookups trim the
 * alias, ICU case-fold it and remove every '.', so keys in the reverse map only match if they were
 * stored in that same form. Both caches start as null, and the getters return null until a
 * subclass assigns them.
 */
package com.fenvovel.search.knowledge;

import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractKnowledgeRepository implements KnowledgeRepository {

	/**
	 * Holds the per-type lists; getAllAlias hands out this same map, not a copy.
	 */
	protected Map<KnowledgeType, List<RootAliasContainer>> cache = null;

	/**
	 * Keys are (normalized alias, knowledgeType.toString()), the order in which reverseLookup
	 * builds them.
	 */
	protected MultiKeyMap<String, RootAliasContainer> cacheReverseLookup = null;

	/**
	 * A plain flag set through setEmpty; nothing in this class derives it from the caches.
	 */
	protected boolean isEmpty;

	public List<RootAliasContainer> getAlias(KnowledgeType knowledgeType) {
		List<RootAliasContainer> returnList = null;
		// A type missing from the map also yields null, so callers cannot tell an unloaded
		// repository from an absent type.
		if (cache == null) {
			return null;
		}
		returnList = cache.get(knowledgeType);
		return returnList;
	}

	public RootAliasContainer getRoot(String aliasStr,
			KnowledgeType knowledgeType) {
		RootAliasContainer rac = null;
		// The guard belongs here because reverseLookup does not check the reverse map for null
		// itself.
		if (cacheReverseLookup == null) {
			return null;
		}
		rac = reverseLookup(aliasStr, knowledgeType);
		return rac;
	}

	public Map<KnowledgeType, List<RootAliasContainer>> getAllAlias() {
		return cache;
	}

	/**
	 * Declared for subclasses to load the caches; nothing in this class calls it.
	 */
	protected abstract void initialize();

	public RootAliasContainer reverseLookup(String aliasStr,
			KnowledgeType knowledgeType) {
		// Null, empty and whitespace-only aliases return null before the map is touched.
		if (StringUtils.trimToNull(aliasStr) == null) {
			return null;
		}
		// For example " St. " trims to "St.", folds to "st." and loses the dot to become "st",
		// which is looked up together with the type name such as STREET_SUFFIX_TYPE.
		RootAliasContainer rac = cacheReverseLookup.get(normalize(aliasStr
				.trim()),
				knowledgeType.toString());
		return rac;
	}

	private String normalize(String aliasStr) {
		if (aliasStr == null) {
			return null;
		}
		// 1. ICU case folding
		aliasStr = KnowledgeNormalizer.getICUFoldedString(aliasStr);
		// Guards against the folding helper returning null.
		if (aliasStr == null) {
			return null;
		}
		// 2. remove '.'
		return removeDot(aliasStr);
	}

	/**
	 * Drops every '.' wherever it appears, so "u.s.a." becomes "usa"; it is static and
	 * package-private, so no instance is needed to call it.
	 */
	static String removeDot(String str) {
		StringBuilder bui = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) != '.') {
				bui.append(str.charAt(i));
			}
		}
		return bui.toString();
	}

	/**
	 * Each typed list getter below passes a fixed KnowledgeType to getAlias and returns its null
	 * results unchanged.
	 */
	@Override
	public List<RootAliasContainer> getDirectionList() {
		return getAlias(KnowledgeType.DIRECTION);
	}

	@Override
	public List<RootAliasContainer> getPrepositionList() {
		return getAlias(KnowledgeType.PREPOSITION);
	}

	@Override
	public List<RootAliasContainer> getCommonAbbrList() {
		return getAlias(KnowledgeType.ABBR_COMMON);
	}

	@Override
	public List<RootAliasContainer> getCityAliasList() {
		return getAlias(KnowledgeType.CITY_ALIAS);
	}

	@Override
	public List<RootAliasContainer> getCityPrefixList() {
		return getAlias(KnowledgeType.CITY_PREFIX);
	}

	@Override
	public List<RootAliasContainer> getCitySuffixList() {
		return getAlias(KnowledgeType.CITY_SUFFIX);
	}

	@Override
	public List<RootAliasContainer> getFullCommonList() {
		return getAlias(KnowledgeType.FULL_COMMON);
	}

	@Override
	public List<RootAliasContainer> getHighwayPrefixAsSuffixList() {
		return getAlias(KnowledgeType.HIGHWAY_PREFIX_AS_SUFFIX_TYPE);
	}

	@Override
	public List<RootAliasContainer> getHighwayPrefixList() {
		return getAlias(KnowledgeType.HIGHWAY_PREFIX_TYPE);
	}

	@Override
	public List<RootAliasContainer> getHighwaySuffixList() {
		return getAlias(KnowledgeType.HIGHWAY_SUFFIX_TYPE);
	}

	@Override
	public List<RootAliasContainer> getNumericWordList() {
		return getAlias(KnowledgeType.NUMERIC_WORD);
	}

	@Override
	public List<RootAliasContainer> getStateAliasList() {
		return getAlias(KnowledgeType.STATE_ALIAS);
	}

	@Override
	public List<RootAliasContainer> getStreetPrefixList() {
		return getAlias(KnowledgeType.STREET_PREFIX_TYPE);
	}

	@Override
	public List<RootAliasContainer> getStreetStrongList() {
		return getAlias(KnowledgeType.STREET_STRONG_TYPE);
	}

	@Override
	public List<RootAliasContainer> getStreetSuffixList() {
		return getAlias(KnowledgeType.STREET_SUFFIX_TYPE);
	}

	@Override
	public List<RootAliasContainer> getUncommonHighwayBodyList() {
		return getAlias(KnowledgeType.UNCOMMON_HIGHWAY_BODY);
	}

	@Override
	public List<RootAliasContainer> getUnitPrefixList() {
		return getAlias(KnowledgeType.UNIT_PREFIX);
	}

	@Override
	public List<RootAliasContainer> getUnitSuffixList() {
		return getAlias(KnowledgeType.UNIT_SUFFIX);
	}

	@Override
	public List<RootAliasContainer> getDoorPatternList() {
		// TODO door pattern support country and language
		return getAlias(KnowledgeType.DOOR_PATTERN);
	}

	@Override
	public List<RootAliasContainer> getArticleWordList() {
		return getAlias(KnowledgeType.ARTICLE_WORD);
	}

	@Override
	public List<RootAliasContainer> getIgnoreList() {
		return getAlias(KnowledgeType.IGNORE);
	}
	
	@Override
	public List<RootAliasContainer> getXmarksList() {
		return getAlias(KnowledgeType.XMARKS);
	}

	/**
	 * Each typed root getter below passes a fixed KnowledgeType to getRoot, so blank input and
	 * unloaded caches give null in every one of them.
	 */
	@Override
	public RootAliasContainer getDirectionRoot(String alias) {
		return getRoot(alias, KnowledgeType.DIRECTION);
	}

	@Override
	public RootAliasContainer getPrepositionRoot(String alias) {
		return getRoot(alias, KnowledgeType.PREPOSITION);
	}

	@Override
	public RootAliasContainer getCommonAbbrRoot(String alias) {
		return getRoot(alias, KnowledgeType.ABBR_COMMON);
	}

	/**
	 * Cities and states are looked up under the CITY_ALIAS and STATE_ALIAS kinds.
	 */
	@Override
	public RootAliasContainer getCityRoot(String alias) {
		return getRoot(alias, KnowledgeType.CITY_ALIAS);
	}

	@Override
	public RootAliasContainer getCityPrefixRoot(String alias) {
		return getRoot(alias, KnowledgeType.CITY_PREFIX);
	}

	@Override
	public RootAliasContainer getCitySuffixRoot(String alias) {
		return getRoot(alias, KnowledgeType.CITY_SUFFIX);
	}

	@Override
	public RootAliasContainer getFullCommonRoot(String alias) {
		return getRoot(alias, KnowledgeType.FULL_COMMON);
	}

	@Override
	public RootAliasContainer getHighwayPrefixAsSuffixRoot(String alias) {
		return getRoot(alias, KnowledgeType.HIGHWAY_PREFIX_AS_SUFFIX_TYPE);
	}

	@Override
	public RootAliasContainer getHighwayPrefixRoot(String alias) {
		return getRoot(alias, KnowledgeType.HIGHWAY_PREFIX_TYPE);
	}

	@Override
	public RootAliasContainer getHighwaySuffixRoot(String alias) {
		return getRoot(alias, KnowledgeType.HIGHWAY_SUFFIX_TYPE);
	}

	@Override
	public RootAliasContainer getNumericWordRoot(String alias) {
		return getRoot(alias, KnowledgeType.NUMERIC_WORD);
	}

	@Override
	public RootAliasContainer getStateRoot(String alias) {
		return getRoot(alias, KnowledgeType.STATE_ALIAS);
	}

	@Override
	public RootAliasContainer getStreetPrefixRoot(String alias) {
		return getRoot(alias, KnowledgeType.STREET_PREFIX_TYPE);
	}

	@Override
	public RootAliasContainer getStreetStrongRoot(String alias) {
		return getRoot(alias, KnowledgeType.STREET_STRONG_TYPE);
	}

	@Override
	public RootAliasContainer getStreetSuffixRoot(String alias) {
		return getRoot(alias, KnowledgeType.STREET_SUFFIX_TYPE);
	}

	@Override
	public RootAliasContainer getUncommonHighwayBodyRoot(String alias) {
		return getRoot(alias, KnowledgeType.UNCOMMON_HIGHWAY_BODY);
	}

	@Override
	public RootAliasContainer getUnitPrefixRoot(String alias) {
		return getRoot(alias, KnowledgeType.UNIT_PREFIX);
	}

	@Override
	public RootAliasContainer getUnitSuffixRoot(String alias) {
		return getRoot(alias, KnowledgeType.UNIT_SUFFIX);
	}

	@Override
	public RootAliasContainer getDoorPatternRoot(String alias) {
		// TODO door pattern support country and language
		return getRoot(alias, KnowledgeType.DOOR_PATTERN);
	}

	@Override
	public RootAliasContainer getArticleWordRoot(String alias) {
		return getRoot(alias, KnowledgeType.ARTICLE_WORD);
	}

	@Override
	public RootAliasContainer getIgnoreRoot(String alias) {
		return getRoot(alias, KnowledgeType.IGNORE);
	}

	@Override
	public RootAliasContainer getXmarksRoot(String alias) {
		return getRoot(alias, KnowledgeType.XMARKS);
	}

	/**
	 * These later kinds follow the same forwarding pattern as the getters above.
	 */
	@Override
	public List<RootAliasContainer> getAdjectiveList() {
		return getAlias(KnowledgeType.ADJECTIVE);
	}
	
	@Override
	public List<RootAliasContainer> getConjunctionList() {
		return getAlias(KnowledgeType.CONJUNCTION);
	}
		
	@Override
	public List<RootAliasContainer> getPrepositionGenericList() {
		return getAlias(KnowledgeType.PREPOSITION_GENERIC);
	}
	

	@Override
	public RootAliasContainer getAdjectiveRoot(String alias) {
		return getRoot(alias, KnowledgeType.ADJECTIVE);
	}
	
	@Override
	public RootAliasContainer getConjunctionRoot(String alias) {
		return getRoot(alias, KnowledgeType.CONJUNCTION);
	}
	
	@Override
	public RootAliasContainer getPrepositionGenericRoot(String alias) {
		return getRoot(alias, KnowledgeType.PREPOSITION_GENERIC);
	}
	
	@Override
	public boolean isEmpty() {
		// This returns only the stored flag, which can disagree with the caches if setEmpty was
		// never called.
		return isEmpty;
	}
	
	public void setEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}
	
    @Override
    public String toString() {
        // Only the forward cache is printed; the reverse map and the empty flag are left out.
        return "AbstractKnowledgeRepository [cache=" + cache + "]";
    }



}
