/*
 * Resolves rich_ tokens against the rich address, returning null whenever that address is null.
 */
package com.fenvovel.query.knowledge.address.display.operator.processOperator;

import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;
import com.fenvovel.query.knowledge.address.display.RichAddressHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

// rich_rt
public class Rich {

    private String value;

    public Rich(String value) {
        this.value = value;
    }

    public String[] getValue(DisplayElements displayElements, RichAddress richAddress, StdAddress stdaddress, RegionStdCache regionStdCache, DisplayFormatterTemplate.TemplateType type, List<String> debugLog) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {

        String[] result = null;

        // rich_rt, matched in any case, reads the value directly into a one-element array holding
        // whatever getRt returns.
        if (value.equalsIgnoreCase("rich_rt") && null != richAddress) {
            result = new String[]{richAddress.getRt()};
        } else if (richAddress != null) {
            // Each debugLog entry is tried in list order as the third helper argument. If none
            // gives a non-empty array, result is that of the last call, which may be null or
            // empty.
            if (CollectionUtils.isNotEmpty(debugLog)) {
                // first non-empty value wins
                for (String poiid : debugLog) {
                    result = RichAddressHelper.getValue(value.substring("rich_".length()), richAddress, poiid);
                    if (result != null && result.length > 0) {
                        break;
                    }
                }
            } else {
                // With no entries, the two-argument lookup is made once.
                result = RichAddressHelper.getValue(value.substring("rich_".length()), richAddress);
            }
        }

        return result;
    }
}
