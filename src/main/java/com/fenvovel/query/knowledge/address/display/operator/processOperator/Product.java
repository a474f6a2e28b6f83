/*
 * Reports the product the query runs for as a one-element array holding ford, denali or other,
 * decided only by QueryIdentifierHelper; every parameter is ignored.
 */
package com.fenvovel.query.knowledge.address.display.operator.processOperator;

import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class Product {

    public String[] getValue(DisplayElements displayElements, RichAddress richAddress, StdAddress stdaddress, RegionStdCache regionStdCache, DisplayFormatterTemplate.TemplateType type, List<String> debugLog) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {

        String result = "other";

        // ford is checked first, so it wins when both checks are true; other remains when neither
        // is.
        if (QueryIdentifierHelper.isFord()) {
            result = "ford";
        } else if (QueryIdentifierHelper.isDenali()) {
            result = "denali";
        }

        return new String[]{result};
    }
}
