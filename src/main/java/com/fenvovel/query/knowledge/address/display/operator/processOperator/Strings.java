/*
 * Evaluates a quoted literal token by dropping its first and last characters, so 'blank_space'
 * yields blank_space; every other argument is ignored.
 */
package com.fenvovel.query.knowledge.address.display.operator.processOperator;

import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

//'blank_space'
public class Strings {

    private String value;

    public Strings(String value) {
        this.value = value;
    }

    public String[] getValue(DisplayElements displayElements, RichAddress richAddress, StdAddress stdaddress, RegionStdCache regionStdCache, DisplayFormatterTemplate.TemplateType type, List<String> debugLog) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {

        // Strips by position and does not check the quotes; ProcessOperator only sends values that
        // start and end with a quote.
        return new String[]{value.substring(1, value.length() - 1)};
    }
}
