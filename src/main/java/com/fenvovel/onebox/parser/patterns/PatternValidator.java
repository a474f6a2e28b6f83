/*
 * Decides whether a tag sequence is an acceptable parse. contains guards against null, then
 * validPattern maps each tag to an EntitySchema, merges equal neighbours and runs four rejection
 * checks in a fixed order, adding a POI-street-admin ordering check when NASequence is expected.
 * The checks share the SchemaUtils singleton to group schemas as POI, STREET or ADMIN. Two list
 * builders feed them: one keeps CONJ for the neighbour checks, the other drops it for the ordering
 * check.
 */
package com.fenvovel.onebox.parser.patterns;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.config.ModelSetting;
import com.fenvovel.onebox.parser.datatypes.EntitySchema;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks whether a sequence of tags forms a valid output pattern.
 */
public class PatternValidator {

    private static PatternValidator instance = new PatternValidator();

    private Set<Tag> brandRelated;

    public static PatternValidator getInstance() {
        return instance;
    }

    private PatternValidator() {
        brandRelated = new HashSet<>();
        brandRelated.add(Tag.BRAND);
        brandRelated.add(Tag.CONJ);
    }

    /**
     * An empty tag array is rejected too, because invalidPreposition treats an empty list as
     * invalid.
     */
    public boolean contains(ModelSetting.PrimaryPattern expectedPattern, String[] desiredTags) {
        if (expectedPattern == null || desiredTags == null) {
            return false;
        }
        return validPattern(expectedPattern, desiredTags);
    }

    private boolean validPattern(ModelSetting.PrimaryPattern expectedPattern, String[] desiredTags) {
        List<EntitySchema> pattern = getPatternWithConj(desiredTags);
        // This check must come first: getPatternWithConj can leave a null at index 0, and
        // rejecting it here keeps the later checks from calling equals on it.
        if (discontinuousTags(pattern)) {
            return false;
        } else if (invalidPreposition(pattern)) {
            return false;
        } else if (poiInMiddle(pattern)) {
            return false;
        } else if (doorWithoutStreet(pattern)) {
            return false;
        } else if (expectedPattern.equals(ModelSetting.PrimaryPattern.NASequence)) {
            if (!validNASequence(desiredTags)) {
                return false;
            }
        }
        return true;
    }

    // POI, street and admin parts must appear in this order
    private boolean validNASequence(String[] desiredTags) {
        // Maps POI to 0, STREET to 1 and ADMIN to 2 and fails on any decrease: a brand, a street,
        // then an admin schema gives 0, 1, 2 and passes, while an admin schema before a street
        // gives 2 then 1 and fails. getTagType always returns one of the three, so currType never
        // stays -1.
        int prevType = -1;
        // getPattern keeps nulls after the first element, and getTagType classes a null as ADMIN.
        for (EntitySchema schema : getPattern(desiredTags)) {
            SchemaUtils.TagType type = SchemaUtils.getInstance().getTagType(schema);
            int currType = -1;
            if (type.equals(SchemaUtils.TagType.POI)) {
                currType = 0;
            } else if (type.equals(SchemaUtils.TagType.STREET)) {
                currType = 1;
            } else if (type.equals(SchemaUtils.TagType.ADMIN)) {
                currType = 2;
            }
            if (prevType > currType) {
                return false;
            } else {
                prevType = currType;
            }
        }
        return true;
    }


    private boolean doorWithoutStreet(List<EntitySchema> pattern) {
        boolean containsDoor = false;
        boolean containsStreet = false;
        for (EntitySchema schema : pattern) {
            // Position is not checked: a DOOR_NUMBER anywhere passes as long as some STREET
            // appears, before or after it.
            if (schema.equals(EntitySchema.DOOR_NUMBER)) {
                containsDoor = true;
            } else if (schema.equals(EntitySchema.STREET)) {
                containsStreet = true;
            }
        }
        if (containsDoor && !containsStreet) {
            return true;
        }
        return false;
    }

    /**
     * Flags a schema that reappears after a different one, e.g. STREET, BRAND_NAME, STREET. XMARK
     * is skipped, so STREET, XMARK, STREET counts as one run, but CONJ is not, so BRAND_NAME,
     * CONJ, BRAND_NAME is flagged.
     */
    private boolean discontinuousTags(List<EntitySchema> pattern) {
        Set<EntitySchema> all = new HashSet<>();
        EntitySchema lastTag = null;
        for (EntitySchema schema : pattern) {
            if (schema == null) {
                return true;
            }
            if (schema.equals(EntitySchema.XMARK)) {
                continue;
            }
            if (lastTag == null) {
                lastTag = schema;
                all.add(schema);
            } else if (all.contains(schema)) {
                if (lastTag.equals(schema)) {
                    continue;
                } else {
                    return true;
                }
            } else {
                lastTag = schema;
                all.add(schema);
            }
        }
        return false;
    }

    private boolean poiInMiddle(List<EntitySchema> pattern) {
        List<SchemaUtils.TagType> all = new ArrayList<>();
        for (EntitySchema schema : pattern) {
            if (schema.equals(EntitySchema.CONJ)) {
                continue;
            }
            SchemaUtils.TagType t = SchemaUtils.getInstance().getTagType(schema);
            if (all.isEmpty()) {
                all.add(t);
                continue;
            }
            if (t.equals(all.get(all.size() - 1))) {
                continue;
            }
            all.add(t);
        }
        // Only the second group is tested, and only when there are at least three groups: STREET,
        // BRAND_NAME, then an admin schema gives STREET, POI, ADMIN and is rejected.
        if (all.size() <= 2) {
            return false;
        }
        if (all.get(1).equals(SchemaUtils.TagType.POI)) {
            return true;
        }
        return false;
    }

    private boolean invalidPreposition(List<EntitySchema> pattern) {
        if (pattern.size() <= 0) {
            return true;
        }

        EntitySchema prevSchema = pattern.get(0);
        if (prevSchema.equals(EntitySchema.XMARK)) {
            return true;
        } else if (prevSchema.equals(EntitySchema.CONJ)) {
            return true;
        }
        for (int i = 1; i < pattern.size(); i++) {
            EntitySchema currSchema = pattern.get(i);
            // XMARK needs a following element and STREET on both sides, so STREET2 after it fails.
            if (currSchema.equals(EntitySchema.XMARK)) {
                if (i + 1 >= pattern.size()) {
                    return true;
                }
                EntitySchema nextTag = pattern.get(i + 1);
                if (!prevSchema.equals(EntitySchema.STREET) || !nextTag.equals(EntitySchema.STREET)) {
                    return true;
                }
            } else if (currSchema.equals(EntitySchema.CONJ)) {
                if (i + 1 >= pattern.size()) {
                    return true;
                }
                EntitySchema nextSchema = pattern.get(i + 1);
                // Allowed joins are POI before STREET or ADMIN, and STREET before ADMIN; the two
                // empty branches accept these, and anything else is invalid.
                SchemaUtils.TagType firstTag = SchemaUtils.getInstance().getTagType(prevSchema);
                SchemaUtils.TagType afterCONJTag = SchemaUtils.getInstance().getTagType(nextSchema);
                if (firstTag.equals(SchemaUtils.TagType.POI) && (afterCONJTag.equals(SchemaUtils.TagType.STREET) || afterCONJTag.equals(SchemaUtils.TagType.ADMIN))) {
                } else if (firstTag.equals(SchemaUtils.TagType.STREET) && afterCONJTag.equals(SchemaUtils.TagType.ADMIN)) {
                } else {
                    return true;
                }
            }
            prevSchema = currSchema;
        }
        return false;
    }

    /**
     * Keeps every null and drops every CONJ; because CONJ is never added, STREET, CONJ, STREET
     * collapses to a single STREET.
     */
    private static List<EntitySchema> getPattern(String[] tagPattern) {
        List<EntitySchema> data = new ArrayList<>();
        for (String tag : tagPattern) {
            EntitySchema schema = OneboxTagHelper.tag2Schema(tag);
            if (data.isEmpty() || schema == null || !schema.equals(data.get(data.size() - 1))) {
                if (schema == EntitySchema.CONJ) {
                    continue;
                }
                data.add(schema);
            }
        }
        return data;
    }

    /**
     * The first tag is always added, even when tag2Schema returns null; later nulls are dropped
     * and equal neighbours merged, so STREET, STREET, CONJ, STREET becomes STREET, CONJ, STREET.
     */
    private static List<EntitySchema> getPatternWithConj(String[] tagPattern) {
        List<EntitySchema> data = new ArrayList<>();
        for (String tag : tagPattern) {
            EntitySchema schema = OneboxTagHelper.tag2Schema(tag);
            if (data.isEmpty() || schema != null && !schema.equals(data.get(data.size() - 1))) {
                data.add(schema);
            }
        }
        return data;
    }

}
