/*
 * Rewrites one display field by applying a regular-expression replacement to its current value.
 */
package com.fenvovel.query.knowledge.address.display.rule.impl;

import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.display.DisplayElementsHelper;
import com.fenvovel.query.knowledge.address.display.rule.DisplayRule;

import java.util.List;

public class ReplaceRule implements DisplayRule {
    private String regex;
    private String replacement;
    private String field;

    public ReplaceRule(String regex, String replacement, String field) {
        this.regex = regex;
        this.replacement = replacement;
        this.field = field;
    }

    @Override
    public void applyRule(DisplayElements elements,
                          StdAddress unReducibleSAddress, RichAddress rAddress,
                          List<String> languageList) throws Exception {
        // A null value is left alone, while an empty string still goes through replaceAll.
        String target = DisplayElementsHelper.getValue(elements, field);
        if (target != null) {
            // replaceAll replaces every match and treats $ and backslash in the replacement
            // specially; for example, pattern \s+ with replacement " " turns "Main   St" into
            // "Main St".
            DisplayElementsHelper.setValue(elements, field, target.replaceAll(
                    regex, replacement));
        }
    }
}
