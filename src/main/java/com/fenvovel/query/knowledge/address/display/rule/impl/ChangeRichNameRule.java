/*
 * Fills the target display field with a rich-address value looked up under a fixed key, trying
 * languages in the caller's order.
 */
package com.fenvovel.query.knowledge.address.display.rule.impl;

import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.display.DisplayElementsHelper;
import com.fenvovel.query.knowledge.address.display.RichAddressHelper;
import com.fenvovel.query.knowledge.address.display.rule.RichAddressRelatedRule;

import java.util.List;

public class ChangeRichNameRule extends RichAddressRelatedRule {
    /**
     * Key passed to RichAddressHelper.getValue; it is separate from the display field name that
     * gets written.
     */
    private String richNameKey = null;

    public ChangeRichNameRule(String field, String richNameKey) {
        super(field);
        this.richNameKey = richNameKey;
    }

    @Override
    public void doApplyRule(DisplayElements de, StdAddress unReducibleSAddress, RichAddress rAddress,
                            List<String> languageList) throws Exception {
        // The first language whose lookup yields a non-empty array wins, and its first element is
        // written; if no language yields anything, the field keeps its current value.
        for (String language : languageList) {
            String[] values = RichAddressHelper.getValue(richNameKey, rAddress, language);
            if (values != null && values.length > 0) {
                DisplayElementsHelper.setValue(de, field, values[0]);
                break;
            }
        }
    }
}
