/*
 * Accepts a tag list unless some tag reappears after a different tag has come between. Consecutive
 * repeats are allowed, and XMARK entries are skipped entirely.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.util;

import com.fenvovel.onboard.commons.tag.Tag;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GlobalPatternValidator extends PatternValidator {

    @Override
    public boolean isValid(List<Tag> tags) {

        if (discontinuousTags(tags)) {
            return false;
        }

        return true;
    }

    /**
     * Tracks the tags already seen and the last non-XMARK tag. [A, A, B] passes, [A, B, A] fails,
     * and [A, XMARK, A] passes because XMARK leaves last at A. An empty list passes.
     */
    private boolean discontinuousTags(List<Tag> tags) {
        Set<Tag> tagSet = new HashSet<>();
        Tag last = null;
        for (Tag itm : tags) {
            if (itm.equals(Tag.XMARK)) {
                continue;
            }
            if (last != null && tagSet.contains(itm)) {
                if (last.equals(itm)) {
                    continue;
                }
                return true;
            }
            last = itm;
            tagSet.add(itm);
        }
        return false;
    }
}
