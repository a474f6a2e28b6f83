/*
 * Small list utilities over TagConfidence: filtering by type or by the admin flag, lookup by type,
 * and in-place sorting by descending confidence. The normalizer and the bigram enhancement rely on
 * that sort to put the strongest tag first.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.multifield.TagConfidence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class TagConfidenceHelper {
    /**
     * Puts higher confidence first. Equal confidences compare as 0, and because Collections.sort
     * is stable they keep their existing order.
     */
    private static Comparator<TagConfidence> tagConfComparator = new Comparator<TagConfidence> () {

        @Override
        public int compare(TagConfidence o1, TagConfidence o2) {
            if (o2.getTagConf() > o1.getTagConf())
                return 1;
            else if (o2.getTagConf() < o1.getTagConf())
                return -1;
            else
                return 0;
        }

    };
    
    /**
     * Works on a copy, so the caller's list is untouched, and removes only the first entry of the
     * given type.
     */
    public static List<TagConfidence> getRemovedTypeList(List<TagConfidence> tagConfList, Tag.TagType tagType) {
        List<TagConfidence> newList = new ArrayList<>(tagConfList);
        Iterator<TagConfidence> iterator = newList.iterator();
        while ( iterator.hasNext() ) {
            TagConfidence tagConf = iterator.next();
            if (tagConf.getTagType().equals(tagType)) {
                iterator.remove();
                break;
            }
        }
        return newList;
    }

    /**
     * Keeps admin-type entries in their original order. An empty input gives an empty list.
     */
    public static List<TagConfidence> getAdminTagConfList(List<TagConfidence> tagConfList) {
        List<TagConfidence> newTagConfList = new ArrayList<>();
        for ( TagConfidence tagConf : tagConfList ) {
            if ( tagConf.getTagType().isAdmin()) {
                newTagConfList.add(tagConf);
            }
        }

        return newTagConfList;
    }

    /**
     * Returns the first entry of the given type, or null when there is none.
     */
    public static TagConfidence getTagConfidence(List<TagConfidence> tagConfidenceList, Tag.TagType tagType) {
        for (TagConfidence tagConf : tagConfidenceList) {
            if (tagConf.getTagType() == tagType)
                return tagConf;
        }

        return null;
    }

    public static boolean containsTagType(List<TagConfidence> tagConfidenceList, Tag.TagType tagType) {
        for (TagConfidence tagConf : tagConfidenceList) {
            if (tagConf.getTagType() == tagType)
                return true;
        }

        return false;
    }

    public static void sortTagConfList(List<TagConfidence> tagConfList) {
        Collections.sort(tagConfList, tagConfComparator);
    }

}
