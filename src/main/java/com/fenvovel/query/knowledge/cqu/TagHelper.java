/*
 * Merges runs of adjacent tags into single tags under a pluggable MergeCriteria. It also maps
 * detailed tag types onto coarse roles and checks a tag list for repeated or mixed types. The two
 * ready-made criteria differ: one merges only equal types, while the other also absorbs unknown
 * and within-preposition tags into a neighbour.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.query.knowledge.Tag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class TagHelper {

    /**
     * Merges two tags only when their types are equal.
     */
    public static MergeCriteria SAMEROLE_CRITERIA = new MergeCriteria(){
        @Override
        public boolean toMerge(Tag tag1, Tag tag2) {
            return sameRole(tag1, tag2);
        }
    };

    public static MergeCriteria MERGE_WITH_UNKNOUN_CRITERIA = new MergeCriteria(){
        @Override
        public boolean toMerge(Tag tag1, Tag tag2) {
            return toMergeWithUnknown(tag1, tag2);
        }
    };
    private static boolean sameRole(Tag tag1, Tag tag2) {
        return (isUnknown(tag1) && isUnknown(tag2)) || tag1.getType() == tag2.getType();
    }

    /**
     * Merges when the types match, when either tag is UNKNOWN, or when the second tag is
     * WITHINPREPOSITION, so a preposition is appended to the run before it.
     */
    private static boolean toMergeWithUnknown(Tag tag1, Tag tag2) {

        if( sameRole(tag1, tag2) ) {
            return true;
        }

        if (tag1.getType() == Tag.TagType.UNKNOWN || tag2.getType() == Tag.TagType.UNKNOWN) {
            return true;
        } else if (tag2.getType() == Tag.TagType.WITHINPREPOSITION) {
            return true;
        }

        return false;
    }
    private static boolean isUnknown(Tag tag) {
        return Tag.TagType.UNKNOWN == tag.getType();
    }

    public static List<Tag> mergeRoleWithUnknown(List<Tag> tags) {
        return mergeRole(tags, MERGE_WITH_UNKNOUN_CRITERIA);
    }

    public static List<Tag> mergeSameRole(List<Tag> tags) {
        return mergeRole(tags, SAMEROLE_CRITERIA);
    }

    /**
     * The input list is not modified, and null or empty input is returned as is. The first tag of
     * each run, not the most recent one, is compared with each following tag. Every run is emitted
     * as a copy of that first tag, carrying the joined names and the run's type.
     */
    public static List<Tag> mergeRole(final List<Tag> tags, final MergeCriteria criteria) {
        if( CollectionUtils.isEmpty(tags)) {
            return tags;
        }

        Iterator<Tag> itr = tags.iterator();
        List<Tag> mergedTags = new ArrayList<>();

        Tag previousTag = itr.next();
        String mergedTagName = previousTag.getName();
        Tag.TagType mergedTagType = previousTag.getType();

        while (itr.hasNext()) {
            Tag tag = itr.next();

            if (criteria.toMerge(previousTag,tag)) {
                mergedTagName = mergedTagName + " " + tag.getName();
                // An UNKNOWN run takes the type of the first known tag merged into it. For
                // example, unknown "main" followed by STREETTYPE "st" under
                // MERGE_WITH_UNKNOUN_CRITERIA becomes one STREETTYPE tag "main st".
                if (mergedTagType == Tag.TagType.UNKNOWN) {
                    if( previousTag.getType() != Tag.TagType.UNKNOWN ) {
                        mergedTagType = previousTag.getType();
                    } else {
                        mergedTagType = tag.getType();
                    }
                }
            } else {
                Tag newTag = new Tag(previousTag);
                newTag.setType(mergedTagType);
                newTag.setName(mergedTagName);
                mergedTags.add(newTag);

                previousTag = tag;
                mergedTagName = tag.getName();
                mergedTagType = tag.getType();
            }
        }

        // The last run is added after the loop, so a one-tag list returns one copied tag.
        Tag newTag = new Tag(previousTag);
        newTag.setType(mergedTagType);
        newTag.setName(mergedTagName);
        mergedTags.add(newTag);

        return mergedTags;
    }

    /**
     * Admin levels collapse to ADMIN and STREETTYPE to STREET. Other types come back unchanged.
     */
    public static Tag.TagType getMergedTagType(Tag.TagType beforeType) {
        Tag.TagType afterType = beforeType;
        switch(beforeType) {
            case LOCALITY:
            case CITY:
            case TOPCITY:
            case COUNTY:
            case STATE:
            case COUNTRY:
            case POSTALCODE:
                afterType = Tag.TagType.ADMIN;
                break;
            case BRAND:
                afterType = Tag.TagType.BRAND;
                break;
            case DOOR:
                afterType = Tag.TagType.DOOR;
                break;
            case STREET:
            case STREETTYPE:
                afterType = Tag.TagType.STREET;
                break;
            default:
                break;
        }

        return afterType;
    }

    /**
     * True only when at least two tags have type tt.
     */
    public static boolean hasMultipleSameType(List<Tag> tagList, Tag.TagType tt) {
        if (CollectionUtils.isEmpty(tagList)) {
            return false;
        }

        int cnt = 0;
        for (Tag tag : tagList) {
            if ( tag.getType() == tt ) {
                ++cnt;
            }
        }

        return cnt > 1;
    }

    /**
     * True when any tag's type differs from the first tag's type. A one-element list gives false.
     */
    public static boolean hasMultipleType(List<Tag> tagList) {
        if (CollectionUtils.isEmpty(tagList)) {
            return false;
        }

        Iterator<Tag> itr = tagList.iterator();
        Tag.TagType tt = itr.next().getType();
        while (itr.hasNext()) {
            Tag.TagType tt1 = itr.next().getType();
            if ( tt != tt1 ) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Decides whether t2 joins the run started by t1.
     */
    public interface MergeCriteria {
        boolean toMerge(Tag t1, Tag t2);
    }
}
