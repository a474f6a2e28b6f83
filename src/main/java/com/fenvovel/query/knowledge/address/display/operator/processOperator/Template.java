/*
 * Returns the name of the given template type as a one-element string array, the same result shape
 * that Strings.getValue gives for quoted literals.
 */
package com.fenvovel.query.knowledge.address.display.operator.processOperator;

import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Holds no state, so one instance can serve any number of calls.
 */
public class Template {

    /**
     * Matches the parameters and declared exceptions of Strings.getValue, though this body throws
     * none of the declared checked exceptions.
     */
    public String[] getValue(DisplayElements displayElements, RichAddress richAddress, StdAddress
            stdaddress, RegionStdCache regionStdCache, DisplayFormatterTemplate.TemplateType type, List<String> debugLog) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // Yields the template type's enum constant name, so type must be non-null. All other
        // arguments are ignored.
        return new String[]{type.name()};
    }

}
