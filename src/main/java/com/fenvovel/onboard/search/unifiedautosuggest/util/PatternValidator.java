/*
 * Abstract check that decides whether a list of tags forms an acceptable pattern.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.util;

import com.fenvovel.onboard.commons.tag.Tag;

import java.util.List;

public abstract class PatternValidator {

    public abstract boolean isValid(List<Tag> tags);
}
