/*
 * Decides whether a pattern of tag names is an acceptable parse shape. getPatternWithConj first
 * turns the names into an EntitySchema list, dropping unknown names and merging adjacent repeats.
 * validPattern then rejects the pattern when any rule fails: a schema reappears after another one
 * came between, an XMARK or CONJ is misplaced, a POI-type entry sits inside the sequence in
 * Onboard search mode, or a door number has no street outside the KR region. The single shared
 * instance holds no per-call state.
 */
package com.fenvovel.onebox.parser.patterns;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.config.ModelSetting;
import com.fenvovel.onebox.parser.datatypes.EntitySchema;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PatternValidator {
    private static PatternValidator instance = new PatternValidator();

    public static PatternValidator getInstance() {
        return instance;
    }

    private PatternValidator() {

    }

    private Set<Tag> brandRelated = new HashSet<>();

    {
        brandRelated.add(Tag.BRAND);
        brandRelated.add(Tag.CONJ);
    }

    /**
     * The result depends only on pattern; patterns is checked for null and otherwise not read.
     */
    public boolean contains(ModelSetting.PrimaryPattern patterns, String[] pattern) {
        if (patterns == null || pattern == null) {
            return false;
        }

        return validPattern(pattern);
    }

    private boolean validPattern(String[] arr) {
        List<EntitySchema> list = getPatternWithConj(arr);

        if (discontinuousTags(list))
            return false;

        if (invalidPreposition(list))
            return false;

        if (SearchRuntime.getSearchMode() == SearchMode.Onboard) {
            if (poiInMiddle(list))
                return false;
        }

        if (doorWithoutStreet(list) && !Region.is(Region.KR)) {
            return false;
        }

        return true;
    }

    private boolean doorWithoutStreet(List<EntitySchema> list) {
        boolean door = false;
        boolean street = false;

        for (EntitySchema ds : list) {
            if (ds.equals(EntitySchema.DOOR_NUMBER)) {
                door = true;
                continue;
            }

            if (ds.equals(EntitySchema.STREET)) {
                street = true;
            }
        }

        return door && !street;
    }

    private boolean discontinuousTags(List<EntitySchema> list) {
        Set<EntitySchema> tags = new HashSet<>();
        EntitySchema last = null;
        // XMARK entries are ignored, and last moves only when a new schema appears. STREET, XMARK,
        // STREET passes because the second STREET equals last. STREET, CITY, STREET fails because
        // STREET returns after CITY.
        for (EntitySchema ds : list) {
            if (ds.equals(EntitySchema.XMARK)) {
                continue;
            }

            if (last != null && tags.contains(ds)) {
                if (!last.equals(ds)) {
                    return true;
                }
            } else {
                last = ds;
                tags.add(ds);
            }
        }

        return false;
    }

    private boolean poiInMiddle(List<EntitySchema> list) {
        int size = 0;
        int poiIdx = -1;
        // CONJ and COUNTRY entries are not counted in size, but poiIdx keeps the full-list index
        // of the last POI-type entry. For three counted entries with a POI at index 1, 1 > 0 and 1
        // < 2, so the pattern is rejected; a POI at either end passes.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(EntitySchema.CONJ) || list.get(i) == EntitySchema.COUNTRY) {
                continue;
            }

            if (SchemaUtils.TagType.POI == SchemaUtils.getInstance().getTagType(list.get(i))) {
                poiIdx = i;
            }

            size++;
        }

        if (poiIdx > 0 && poiIdx < size - 1)
            return true;
        return false;
    }

    private boolean invalidPreposition(List<EntitySchema> list) {
        // An empty pattern is rejected here, including one whose names all failed to map.
        if (list.isEmpty()) {
            return true;
        }

        EntitySchema first = list.get(0);
        if (first.equals(EntitySchema.XMARK) || first.equals(EntitySchema.CONJ)) {
            return true;
        }

        // prev is the entry just before cur.
        EntitySchema prev = first;
        for (int i = 1; i < list.size(); i++) {
            EntitySchema cur = list.get(i);
            // An XMARK must sit between two STREET entries and cannot come last.
            if (cur.equals(EntitySchema.XMARK)) {
                if (i + 1 >= list.size()) {
                    return true;
                }
                EntitySchema next = list.get(i + 1);
                if (prev.equals(EntitySchema.STREET) && next.equals(EntitySchema.STREET)) {
                    // After this, prev is XMARK until the next entry replaces it.
                    prev = cur;
                } else {
                    return true;
                }
            } else if (cur.equals(EntitySchema.CONJ)) {
                if (i + 1 >= list.size()) {
                    return true;
                }

                EntitySchema next = list.get(i + 1);
                SchemaUtils.TagType tcur = SchemaUtils.getInstance().getTagType(prev);
                SchemaUtils.TagType nton = SchemaUtils.getInstance().getTagType(next);
                // A CONJ is allowed only between a POI-type entry and a following STREET- or
                // ADMIN-type one, or between a STREET-type entry and a following ADMIN-type one.
                // It cannot come last, and the types come from SchemaUtils.
                if ((tcur.equals(SchemaUtils.TagType.POI)
                        && (nton.equals(SchemaUtils.TagType.STREET) || nton.equals(SchemaUtils.TagType.ADMIN)))
                    || (tcur.equals(SchemaUtils.TagType.STREET) && nton.equals(SchemaUtils.TagType.ADMIN))) {
                    prev = cur;
                } else {
                    return true;
                }
            } else {
                prev = cur;
            }
        }

        return false;
    }

    private static List<EntitySchema> getPatternWithConj(String[] arr) {
        List<EntitySchema> list = new ArrayList<>();
        // For example, the names STREET, XSTREET, CITY become [STREET, CITY]: XSTREET maps to
        // STREET, and the adjacent duplicate is merged.
        for (String str : arr) {
            EntitySchema ds = OneboxTagHelper.tag2Schema(str);
            if (list.isEmpty()) {
                if (ds != null) {
                    list.add(ds);
                }
            } else {
                // Unknown tag names map to null and are skipped.
                if ((ds != null && !ds.equals(list.get(list.size() - 1)))) {
                    list.add(ds);
                }
            }
        }

        return list;
    }
}
