/*
 * Answers two kinds of question about a single search term: whether any of its candidate tags has
 * a type, or whether its assigned tag has one. The contains methods scan every TagConfidence in
 * the term's list, while the isAssigned methods look only at the assigned tag and return false
 * when none is set.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.address.multifield.TagConfidence;

import java.util.Arrays;
import java.util.List;

public class UnifiedSearchTermHelper {

    public static boolean containsType(UnifiedSearchTerm term, TagType type) {
        for (TagConfidence tagConfidence : term.getTagConfidenceList()) {
            if (tagConfidence.getTagType() == type) {
                return true;
            }
        }

        return false;
    }

    /**
     * True as soon as any candidate tag is WITHINPREPOSITION or DIRECTION, the two types in
     * ambiguousTypeList.
     */
    public static boolean containsAmbiguousType(UnifiedSearchTerm term) {
        for (TagConfidence tagConfidence : term.getTagConfidenceList()) {
            if (ambiguousTypeList.contains(tagConfidence.getTagType())) {
                return true;
            }
        }

        return false;
    }

    public static boolean isAssignedType(UnifiedSearchTerm term, TagType type) {
        return term.getAssignedTag() != null && term.getAssignedTag().getTagType() == type;
    }

    public static boolean isAssignedBrand(UnifiedSearchTerm term) {
        return term.getAssignedTag() != null && term.getAssignedTag().getTagType() == TagType.BRAND;
    }

    public static boolean isAssignedStreet(UnifiedSearchTerm term) {
        // STREETTYPE counts as a street here as well as STREET.
        return term.getAssignedTag() != null
                && (term.getAssignedTag().getTagType() == TagType.STREET || term.getAssignedTag().getTagType() == TagType.STREETTYPE);
    }

    public static boolean isAssignedDoor(UnifiedSearchTerm term) {
        return term.getAssignedTag() != null && term.getAssignedTag().getTagType() == TagType.DOOR;
    }

    private static List<TagType> ambiguousTypeList = Arrays.asList(TagType.WITHINPREPOSITION, TagType.DIRECTION);
}
