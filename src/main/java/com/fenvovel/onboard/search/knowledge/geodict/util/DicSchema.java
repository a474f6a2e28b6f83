/*
 * Builds and parses the names of dictionary index fields. The scope builders join a lower-cased
 * "global", "local" or "top" prefix, the tag text and an optional language with "_". The
 * top-entity builders leave out the scope prefix and accept only tags in TOP_ENTITY_TYPE.
 * getLanguage reads the language back out of a three-part name. Every method is static, and the
 * only shared state is that set, which is filled once when the class loads.
 */
package com.fenvovel.onboard.search.knowledge.geodict.util;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.searchers.DicSearcher;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Builds index field names of the form <scope>_<tag>[_<language>], all lower case, joined by
 * DELIMITER.
 */
public class DicSchema {

    /**
     * These two describe the <scope>_<tag>_<language> shape that getLanguage expects: three parts
     * after splitting, with the language at index 2.
     */
    private static final int WORD_COUNT = 3;
    private static final int LANG_INDEX =2;
    /**
     * The builders write these prefixes and isValidField accepts them. getGlobalAdminFieldName and
     * getLocalAdminFieldName spell out "global", "local" and "_" literally, so they do not follow
     * a change made here.
     */
    public static final String GLOBAL_FIELD_PREFIX = "global";
    public static final String LOCAL_FIELD_PREFIX="local";
    public static final String  TOP_FIELD_PREFIX = "top";
    public static final String DELIMITER = "_";

    /**
     * These names have no scope prefix, so getLanguage returns "" for them.
     */
    public static final String STORE_FIELD = "store_name";
    public static final String ADDITIONAL_STORE_FIELD = "additional_data";
    /**
     * Membership here decides isTopEntity; getFieldNameForTopEntity throws for any tag outside
     * this set.
     */
    public static final Set<Tag> TOP_ENTITY_TYPE = new HashSet<>();

    static {
        // The set holds six tags. HashSet lookup relies on Tag's equals and hashCode.
        TOP_ENTITY_TYPE.add(Tag.LANDMARK);
        TOP_ENTITY_TYPE.add(Tag.AIRPORT);
        TOP_ENTITY_TYPE.add(Tag.TOP_BRAND);
        TOP_ENTITY_TYPE.add(Tag.TOP_CITY);
        TOP_ENTITY_TYPE.add(Tag.TOP_COUNTY);
        TOP_ENTITY_TYPE.add(Tag.TOP_LOCALITY);
    }

    public static String getLocalPrefix() {
        return LOCAL_FIELD_PREFIX;
    }

    public static String getGlobalPrefix() {
        return GLOBAL_FIELD_PREFIX;
    }

    public static String getStoreField() {
        return STORE_FIELD;
    }

    public static String getAdditionalDataField() {
        return ADDITIONAL_STORE_FIELD;
    }

    /**
     * Uses tag.encode() while the prefix-specific builders use tag.toString(). language must not
     * be null; an empty language drops the suffix. For example, LOCAL, tag "x", "EN" gives
     * "local_x_en".
     */
    public static String getFieldName(DicSearcher.QueryScope scope, Tag tag, String language) {
        StringBuilder builder = new StringBuilder();
        // Locale.ROOT keeps the lower-casing the same on every default locale, so a Turkish
        // locale, for example, does not change "I" to a dotless i.
        builder.append(scope.name().toLowerCase(Locale.ROOT)).append(DELIMITER);
        builder.append(tag.encode().toLowerCase(Locale.ROOT));
        // A null language throws NullPointerException here, unlike the scope builders, which use
        // StringUtils.isEmpty.
        if(!language.isEmpty()) {
            builder.append(DELIMITER).append(language.toLowerCase(Locale.ROOT));
        }
        return builder.toString();

    }


    /**
     * A null tag gives "". A null or empty language gives "global_<tag>" with no language part.
     */
    public static String getGlobalFieldName(Tag tag, String language) {
        StringBuilder builder = new StringBuilder();
        // The method returns before any prefix is added, so a null tag gives "" and not "global_".
        if(tag == null) {
            return builder.toString();
        }
        builder.append(GLOBAL_FIELD_PREFIX).append(DELIMITER).append(tag.toString().toLowerCase(Locale.ROOT));
        if(!StringUtils.isEmpty(language)) {
            builder.append(DELIMITER).append(language.toLowerCase(Locale.ROOT));
        }
        return builder.toString();
    }

    /**
     * Unlike the two-argument form, a null tag throws NullPointerException here.
     */
    public static String getGlobalFieldName(Tag tag) {
        StringBuilder builder = new StringBuilder();
        builder.append(GLOBAL_FIELD_PREFIX).append(DELIMITER);
        builder.append(tag.toString().toLowerCase(Locale.ROOT));
        return builder.toString();
    }

    /**
     * The local form of getGlobalFieldName(tag, language). For example, tag "x" with "DE" gives
     * "local_x_de", and tag "x" with null gives "local_x".
     */
    public static String getLocalFieldName(Tag tag, String language) {
        StringBuilder builder = new StringBuilder();
        if(tag == null) {
            return builder.toString();
        }
        builder.append(LOCAL_FIELD_PREFIX).append(DELIMITER).append(tag.toString().toLowerCase(Locale.ROOT));
        if(!StringUtils.isEmpty(language)) {
            builder.append(DELIMITER).append(language.toLowerCase(Locale.ROOT));
        }
        return builder.toString();
    }

    /**
     * For example, tag "x" with "FR" gives "top_x_fr", and a null tag gives "".
     */
    public static String getTopFieldName(Tag tag, String language) {
        StringBuilder builder = new StringBuilder();
        if(tag == null) {
            return builder.toString();
        }
        builder.append(TOP_FIELD_PREFIX).append(DELIMITER).append(tag.toString().toLowerCase(Locale.ROOT));
        if(!StringUtils.isEmpty(language)) {
            builder.append(DELIMITER).append(language.toLowerCase(Locale.ROOT));
        }
        return builder.toString();
    }

    /**
     * Unlike getLocalFieldName(Tag) and getGlobalFieldName(Tag), a null tag returns "" here
     * instead of throwing.
     */
    public static String getTopFieldName(Tag tag) {
        StringBuilder builder  = new StringBuilder();
        if(tag == null) {
            return builder.toString();
        }
        builder.append(TOP_FIELD_PREFIX).append(DELIMITER).append(tag.toString().toLowerCase(Locale.ROOT));
        return builder.toString();
    }

    /**
     * A null tag throws NullPointerException at the toString call.
     */
    public static String getLocalFieldName(Tag tag) {
        StringBuilder  builder = new StringBuilder();
        builder.append(LOCAL_FIELD_PREFIX).append(DELIMITER);
        builder.append(tag.toString().toLowerCase(Locale.ROOT));
        return builder.toString();
    }

    /**
     * A null tag returns false, because HashSet allows a lookup of null.
     */
    public static boolean isTopEntity(Tag tag) {
        return TOP_ENTITY_TYPE.contains(tag);
    }

    /**
     * No scope prefix: the result is "<tag>_<language>".
     */
    public static String getTopEntityFieldName(Tag tag, String language) {
        // Both arguments must be non-null. For example, tag "x" with "FR" gives "x_fr".
        StringBuilder builder = new StringBuilder();
        builder.append(tag.toString().toLowerCase(Locale.ROOT)).append(DELIMITER);
        builder.append(language.toLowerCase(Locale.ROOT));
        return builder.toString();
    }

    public static String getTopEntityFieldName(Tag tag) {
        // The tag text comes from encode(), while the two-argument form uses toString().
        return tag.encode().toLowerCase(Locale.ROOT);
    }

    public static String getFieldNameForTopEntity(Tag tag, String language) {
        // A null tag fails this check, so it gets IllegalArgumentException and not
        // NullPointerException.
        if(!isTopEntity(tag)) {
            throw new IllegalArgumentException("not top entity type");
        }
        return getTopEntityFieldName(tag, language);
    }

    public static String getFieldNameForTopEntity(Tag tag) {
        if(!isTopEntity(tag)) {
            throw new IllegalArgumentException("not top entity type");
        }
        return getTopEntityFieldName(tag);
    }

    /**
     * A null tag throws NullPointerException.
     */
    public static String getGlobalAdminFieldName(Tag tag) {
        StringBuilder builder = new StringBuilder();
        builder.append("global").append("_");
        builder.append(tag.toString().toLowerCase(Locale.ROOT));
        return builder.toString();
    }
    /**
     * name is appended as given, not lower-cased.
     */
    public static String getLocalAdminFieldName(Tag tag, String name) {
        // For example, tag "x" with "Paris" gives "local_x_Paris".
        StringBuilder builder = new StringBuilder();
        builder.append("local").append("_");
        builder.append(tag.toString().toLowerCase(Locale.ROOT)).append("_");
        builder.append(name);
        return builder.toString();
    }

    public static String getLocalNameField(String language) {
        StringBuilder builder = new StringBuilder();
        builder.append(LOCAL_FIELD_PREFIX).append(DELIMITER);
        return builder.toString();
    }

    /**
     * Only three-part names carry a language: "local_x_en" gives "en", while "global_x" gives "".
     * StringUtils.split merges adjacent delimiters, and a tag text containing "_" raises the
     * count, which yields "".
     */
    public static String getLanguage(String fieldName) {
        // The prefix check runs before splitting, so a name such as "additional_data_en" returns
        // "" even though it has three parts.
        if(StringUtils.isEmpty(fieldName) || !isValidField(fieldName)) {
            return "";
        }
        String[] WORDS = StringUtils.split(fieldName,DELIMITER);
        if(WORDS.length == WORD_COUNT) {
            return WORDS[LANG_INDEX];
        }
        return "";
    }

    private static boolean isValidField(String fieldName) {
        // The check looks at the raw prefix and needs no delimiter after it, so "topaz_x_en"
        // passes and getLanguage returns "en" for it.
        if(!StringUtils.startsWith(fieldName,LOCAL_FIELD_PREFIX) &&
           !StringUtils.startsWith(fieldName,TOP_FIELD_PREFIX) &&
           !StringUtils.startsWith(fieldName,GLOBAL_FIELD_PREFIX)) {
            return false;
        }
        return true;
    }
}
