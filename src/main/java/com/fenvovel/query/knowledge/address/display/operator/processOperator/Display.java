/*
 * Resolves display_ tokens against the display elements, either as one field or as several fields
 * joined by '+'.
 */
package com.fenvovel.query.knowledge.address.display.operator.processOperator;

import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;
import com.fenvovel.query.knowledge.address.display.DisplayElementsHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

// display_city "New York"
// display_stateName+display_countryName  "New York+US"
public class Display {

    private String value;

    public Display(String value) {
        this.value = value;
    }

    public String[] getValue(DisplayElements displayElements, RichAddress richAddress, StdAddress stdaddress, RegionStdCache regionStdCache, DisplayFormatterTemplate.TemplateType type, List<String> debugLog) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Object result = null;
        if (value == null) {
            return null;
        }
        // Unquoted text with a '+' is a composite. Each part must carry the display_ prefix,
        // because its first eight characters are cut off without a check.
        if (!value.startsWith("'") && value.contains("+")) {
            String[] values = value.split("\\+");
            StringBuffer rst = new StringBuffer();
            for (String key : values) {
                // Each part is prefixed with '+', and the leading one is dropped below. One joined
                // string is built even when some parts are blank, so this branch never returns
                // null.
                rst.append("+").append(DisplayElementsHelper.getValue(displayElements, key.substring("display_".length())));
            }
            result = new String[]{rst.substring(1)};
        } else {
            // The single-field branch needs the helper to return a String, as the cast shows, and
            // maps a blank value to null.
            result = DisplayElementsHelper.getValue(displayElements, value.substring("display_".length()));
            result = StringUtils.isBlank((String) result) ? null : new String[]{(String) result};
        }
        return (String[]) result;
    }
}
