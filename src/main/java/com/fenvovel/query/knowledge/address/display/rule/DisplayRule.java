/*
 * Defines the one operation every display rule shares: change a DisplayElements instance in place,
 * given the unreducible standard address, the rich address and an ordered language list.
 */
package com.fenvovel.query.knowledge.address.display.rule;

import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;

import java.util.List;

public interface DisplayRule {
    /**
     * the general interface for apply rule for an DisplayElements instance
     */
    public void applyRule(DisplayElements de, StdAddress unReducibleSAddress, RichAddress rAddress,
                          List<String> languageList) throws Exception;
}
