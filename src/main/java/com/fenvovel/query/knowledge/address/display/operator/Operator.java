/*
 * Defines the common contract for condition operators. Each one evaluates to a Boolean against
 * display elements, a rich address, a standardized address, a RegionStdCache, a template type and
 * region names. The class also supplies the shared key lookup that subclasses use to fetch the
 * values they compare.
 */
package com.fenvovel.query.knowledge.address.display.operator;

import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;
import com.fenvovel.query.knowledge.address.display.operator.processOperator.ProcessOperator;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

abstract public class Operator {

    abstract public Boolean getBooleanValue(DisplayElements displayElements,
                                            RichAddress address,
                                            StdAddress calAddress,
                                            RegionStdCache std,
                                            DisplayFormatterTemplate.TemplateType templateType, List<String> regionNames) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;

    @Override
    public String toString() {
        return "Operator{}";
    }

    /**
     * Resolves a key to its values by delegating to a new ProcessOperator on each call. Any
     * Throwable, errors included, is caught, its stack trace is printed, and null is returned.
     * Callers therefore see a failed lookup the same way as a missing value.
     */
    public String[] getValue(String key,
                             DisplayElements displayElements,
                             RichAddress address,
                             StdAddress calAddress,
                             RegionStdCache std,
                             DisplayFormatterTemplate.TemplateType templateType, List<String> regionNames)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {

        try {
            return new ProcessOperator().getValue(key, displayElements, address, calAddress, std, templateType, regionNames);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return null;
    }
}
