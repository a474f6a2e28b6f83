/*
 * Reads the field named after the input_ prefix from the standardized address, returning it in a
 * one-element array or null when it is blank.
 */
package com.fenvovel.query.knowledge.address.display.operator.processOperator;

import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;
import com.fenvovel.query.knowledge.address.display.StdAddressHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

// input_<field>: value taken from the standardized input address
public class Input {

    private String value;

    public Input(String value) {
        this.value = value;
    }

    public String[] getValue(DisplayElements displayElements, RichAddress richAddress, StdAddress stdaddress, RegionStdCache regionStdCache, DisplayFormatterTemplate.TemplateType type, List<String> debugLog) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if (value == null) {
            return null;
        }

        // The prefix is cut by length without checking it; ProcessOperator only routes values
        // starting with input_ here, and only with a non-null stdaddress.
        String result = StdAddressHelper.getValue(stdaddress, value.substring("input_".length()));

        // Empty or whitespace-only values count as absent, so callers see null rather than a blank
        // entry.
        return StringUtils.isBlank(result) ? null : new String[]{result};
    }
}
