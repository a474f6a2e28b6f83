package com.fenvovel.search.knowledge.V1;

/**
 * Its 23 constants match the first 23 of KnowledgeType in the same order, so ordinals 0 to 22 name
 * the same type in both.
 */
public enum KnowledgeTypeV1 {
	//When new knowledge type is added, it should be appended to the last to keep backward compatibility
	PREPOSITION, IGNORE,DIRECTION, ABBR_COMMON, CITY_ALIAS, CITY_PREFIX, CITY_SUFFIX, FULL_COMMON, HIGHWAY_PREFIX_AS_SUFFIX_TYPE,
	HIGHWAY_PREFIX_TYPE, HIGHWAY_SUFFIX_TYPE, NUMERIC_WORD, STATE_ALIAS, STREET_PREFIX_TYPE, STREET_STRONG_TYPE,
	STREET_SUFFIX_TYPE, UNCOMMON_HIGHWAY_BODY, UNIT_PREFIX, UNIT_SUFFIX, ARTICLE_WORD, DOOR_PATTERN, XMARKS, CATEGORY_ALIAS
}
