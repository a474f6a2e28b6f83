/*
 * Rejects a query's tag pattern in two cases: a tag reappears after a different tag, or an
 * interior admin tag follows a street tag, precedes a door tag, or sits between a door and a
 * street. isValid runs the repetition check first.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.util;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GlobalPatternValidator extends PatternValidator {
	@Override
	public boolean isValid(List<Tag> queryTagPattern) {
        if (discontinuousTags(queryTagPattern)) {
            return false;
        }

        if (adminBetweenDoorAndStreet(queryTagPattern)) {
            return false;
        }
		return true;
	}

    /**
     * XMARK and CONJ are skipped, and repeats of the current tag are allowed. So [STREET, STREET,
     * DOOR] passes, while [STREET, DOOR, STREET] returns true.
     */
    private boolean discontinuousTags(List<Tag> queryTagPattern) {
        Set<Tag> tagCache = new HashSet<Tag>();
        Tag previousTag = null;

        for (Tag tag : queryTagPattern) {
            if (tag.equals(Tag.XMARK) || tag.equals(Tag.CONJ)) {
                continue;
            }

            if (previousTag != null && tagCache.contains(tag)) {
                    if (previousTag.equals(tag)) {
						continue;
                    } else {
                        return true;
                    }
            } else {
                previousTag = tag;
                tagCache.add(tag);
            }
        }

        return false;
    }

    private boolean adminBetweenDoorAndStreet(List<Tag> queryTagPattern) {
        if (queryTagPattern == null || queryTagPattern.isEmpty()) {
            return false;
        } else if (queryTagPattern.size() <= 2) {
            return false;
        }
        // Only interior positions have neighbours on both sides, so admin tags at either end are
        // never flagged. For example, [DOOR, admin, STREET], [STREET, admin, X] and [X, admin,
        // DOOR] all return true.
        for (int i = 1; i < queryTagPattern.size() - 1; i++) {
        	if (!OneboxTagHelper.isExactAdminTag(queryTagPattern.get(i))) {
                continue;
            }
            
            // admin tag between door and street, preceded by street, or followed by door.
            if ((queryTagPattern.get(i - 1) == Tag.DOOR && queryTagPattern.get(i + 1) == Tag.STREET)
                    || queryTagPattern.get(i - 1) == Tag.STREET || queryTagPattern.get(i + 1) == Tag.DOOR) {
                return true;
            }
        }
        return false;
    }
}
