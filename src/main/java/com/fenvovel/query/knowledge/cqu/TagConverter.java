/*
 * Translates in both directions between the query-knowledge tag types and the onboard search Tag
 * enum. It also wraps converted tags into the SearchPattern and TagWithMatchedTerm structures used
 * by the onboard searchers. Composite onboard tags such as ADMIN expand into several knowledge
 * types. Single tags map one to one, and anything without a case becomes UNKNOWN.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.onboard.commons.searchpattern.SearchPattern;
import com.fenvovel.onboard.search.autosuggest.datatypes.TagWithMatchedTerm;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.query.knowledge.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class TagConverter {

    /**
     * Adds one converted tag per input tag, in list order. An empty list gives an empty pattern.
     */
    public static SearchPattern getSearchPattern(List<Tag> tagLst) {
        SearchPattern sp = new SearchPattern();
        for (Tag tag : tagLst) {
            sp.addTag(convertTag(tag));
        }

        return sp;
    }

    /**
     * Knowledge POSTALCODE becomes onboard ZIP. Every type without a case, such as XSTREET,
     * STREETTYPE or TOPCITY, becomes UNKNOWN.
     */
    public static com.fenvovel.onboard.commons.tag.Tag convertTag(Tag tag) {
        switch (tag.getType()) {
        case BRAND:
            return com.fenvovel.onboard.commons.tag.Tag.BRAND;
        case STREET:
            return com.fenvovel.onboard.commons.tag.Tag.STREET;
        case DOOR:
            return com.fenvovel.onboard.commons.tag.Tag.DOOR;
        case CITY:
            return com.fenvovel.onboard.commons.tag.Tag.CITY;
        case LOCALITY:
            return com.fenvovel.onboard.commons.tag.Tag.LOCALITY;
        case NEIGHBOURHOOD:
            return com.fenvovel.onboard.commons.tag.Tag.NEIGHBOURHOOD;
        case COUNTY:
            return com.fenvovel.onboard.commons.tag.Tag.COUNTY;
        case STATE:
            return com.fenvovel.onboard.commons.tag.Tag.STATE;
        case POSTALCODE:
            return com.fenvovel.onboard.commons.tag.Tag.ZIP;
        case COUNTRY:
            return com.fenvovel.onboard.commons.tag.Tag.COUNTRY;
        default:
            return com.fenvovel.onboard.commons.tag.Tag.UNKNOWN;
        }
    }

    /**
     * Reverse mapping, with ZIP going back to POSTALCODE. Onboard values without a case, including
     * composites such as ADMIN, yield UNKNOWN.
     */
    public static Tag.TagType convertToKnowledgeTag(com.fenvovel.onboard.commons.tag.Tag tag) {
        switch (tag) {
        case BRAND:
            return Tag.TagType.BRAND;
        case STREET:
            return Tag.TagType.STREET;
        case DOOR:
            return Tag.TagType.DOOR;
        case CITY:
            return Tag.TagType.CITY;
        case LOCALITY:
            return Tag.TagType.LOCALITY;
        case COUNTY:
            return Tag.TagType.COUNTY;
        case STATE:
            return Tag.TagType.STATE;
        case ZIP:
            return Tag.TagType.POSTALCODE;
        case COUNTRY:
            return Tag.TagType.COUNTRY;
        default:
            return Tag.TagType.UNKNOWN;
        }
    }

    /**
     * A null tag gives an empty list. Composites expand into fixed lists; for example,
     * LOCALITY_CITY gives [LOCALITY, CITY]. For any other tag the list is still empty after the
     * switch and the single-type mapping fills it, so a non-null input always yields at least one
     * type.
     */
    public static List<Tag.TagType> convertToMutipleKnowledgeTags(com.fenvovel.onboard.commons.tag.Tag tag) {
        List<Tag.TagType> tagTypeList = new ArrayList<>();

        if ( tag == null ) {
            return tagTypeList;
        }

        switch (tag) {
        case ADMIN:
            tagTypeList.add(Tag.TagType.POSTALCODE);
            tagTypeList.add(Tag.TagType.LOCALITY);
            tagTypeList.add(Tag.TagType.CITY);
            tagTypeList.add(Tag.TagType.COUNTY);
            tagTypeList.add(Tag.TagType.STATE);
            tagTypeList.add(Tag.TagType.COUNTRY);
            break;
        case DOORSTREETXSTREET:
            tagTypeList.add(Tag.TagType.DOOR);
            tagTypeList.add(Tag.TagType.STREET);
            tagTypeList.add(Tag.TagType.XSTREET);
            break;
        case BRANDDOORSTREETXSTREET:
            tagTypeList.add(Tag.TagType.BRAND);
            tagTypeList.add(Tag.TagType.DOOR);
            tagTypeList.add(Tag.TagType.STREET);
            tagTypeList.add(Tag.TagType.XSTREET);
            break;
        case LOCALITY_CITY:
            tagTypeList.add(Tag.TagType.LOCALITY);
            tagTypeList.add(Tag.TagType.CITY);
            break;
        default:
            break;
        }

        if ( CollectionUtils.isEmpty(tagTypeList) ) {
            tagTypeList.add(convertToKnowledgeTag(tag));
        }

        return tagTypeList;
    }

    /**
     * Collects types from every pattern without duplicates, in first-seen order. Null or empty
     * input gives an empty list. Composites go through convertToKnowledgeTag here, so they appear
     * as UNKNOWN.
     */
    public static List<Tag.TagType> getTagTypeListFromPatternList(List<SearchPattern> spList) {
        List<Tag.TagType> tagTypeList = new ArrayList<>();
        if ( CollectionUtils.isNotEmpty(spList) ) {
            for ( SearchPattern sp : spList ) {
                for ( com.fenvovel.onboard.commons.tag.Tag tag : sp.getTags() ) {
                    Tag.TagType tt = convertToKnowledgeTag(tag);
                    if ( !tagTypeList.contains( tt ) ) {
                        tagTypeList.add(tt);
                    }
                }
            }
        }

        return tagTypeList;
    }

    /**
     * Produces one entry per field tag, in order. Each entry's original term is the tag's name,
     * and its filtered tags hold only the converted type.
     */
    public static List<TagWithMatchedTerm> getUnifiedFieldTaggedTermList(FieldTaggedQuery fieldTaggedQuery) {
        List<FieldTag> fieldTagList = fieldTaggedQuery.getFieldTagList();
        List<TagWithMatchedTerm> unifiedTagList = new ArrayList<>();
        for (FieldTag fTag : fieldTagList) {
            TagWithMatchedTerm tag = new TagWithMatchedTerm();
            tag.setOriginalTerm(fTag.getTag().getName());
            com.fenvovel.onboard.commons.tag.Tag convertedTag = TagConverter.convertTag(fTag.getTag());
            tag.setFilteredTags(Arrays.asList( new com.fenvovel.onboard.commons.tag.Tag[]{convertedTag}));
            unifiedTagList.add(tag);
        }

        return unifiedTagList;
    }

    /**
     * Wraps a single term and onboard tag into a one-element list, with no conversion.
     */
    public static List<TagWithMatchedTerm> getUnifiedFieldTaggedTermList(String term, com.fenvovel.onboard.commons.tag.Tag tag) {
        List<TagWithMatchedTerm> unifiedTagList = new ArrayList<>();
        TagWithMatchedTerm unifiedTag = new TagWithMatchedTerm();
        unifiedTag.setOriginalTerm(term);
        unifiedTag.setFilteredTags(Arrays.asList(new com.fenvovel.onboard.commons.tag.Tag[]{tag}));
        unifiedTagList.add(unifiedTag);

        return unifiedTagList;
    }

}
