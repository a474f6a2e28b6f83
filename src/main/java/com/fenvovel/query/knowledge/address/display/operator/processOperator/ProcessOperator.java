/*
 * Routes one template token to the operator class that evaluates it. The checks run in a fixed
 * order, and the first match's array is returned, or null when none matches. The order settles
 * overlaps: a CAPITAL_OF token needs a rich address, and any unquoted token containing '+' goes to
 * Display before the literal and prefix checks. display_ and input_ tokens are handled only when
 * their source object is non-null; otherwise they fall through to later checks. Every operator
 * gets the same arguments.
 */
package com.fenvovel.query.knowledge.address.display.operator.processOperator;

import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class ProcessOperator {

    /**
     * value must be non-null, as its methods are called directly; "product" and "templateType"
     * match ignoring case.
     */
    public String[] getValue(String value, DisplayElements displayElements, RichAddress richAddress, StdAddress
            stdAddress, RegionStdCache regionStdCache, DisplayFormatterTemplate.TemplateType type, List<String> debugLog)
    throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {

        if (value.contains("CAPITAL_OF") && richAddress != null) {
            return new Capital(value).getValue(displayElements, richAddress, stdAddress, regionStdCache, type, debugLog);
        } else if (value.equalsIgnoreCase("product")) {
            return new Product().getValue(displayElements, richAddress, stdAddress, regionStdCache, type, debugLog);
        } else if (value.equalsIgnoreCase("templateType")) {
            return new Template().getValue(displayElements, richAddress, stdAddress, regionStdCache, type, debugLog);
        } else if ((!value.startsWith("'") && value.contains("+")) || (value.startsWith("display_") && displayElements != null)) {
            return new Display(value).getValue(displayElements, richAddress, stdAddress, regionStdCache, type, debugLog);
        } else if (value.startsWith("'") && value.endsWith("'")) {
            return new Strings(value).getValue(displayElements, richAddress, stdAddress, regionStdCache, type, debugLog);
        } else if (value.startsWith("input_") && stdAddress != null) {
            return new Input(value).getValue(displayElements, richAddress, stdAddress, regionStdCache, type, debugLog);
        } else if (value.startsWith("rich_")) {
            return new Rich(value).getValue(displayElements, richAddress, stdAddress, regionStdCache, type, debugLog);
        }

        // Also reached by a display_ token with null display elements, or an input_ token with a
        // null stdAddress.
        return null;
    }
}
