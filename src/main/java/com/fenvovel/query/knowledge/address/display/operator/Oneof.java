/*
 * Checks whether any value of a keyed field is in a fixed set of alternatives, ignoring case.
 */
package com.fenvovel.query.knowledge.address.display.operator;

import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Oneof extends Operator {
    private String key;
    private String value;

    /**
     * The value is kept as written, including its enclosing delimiters, and it is parsed again on
     * each evaluation.
     */
    public Oneof(String key, String value) {
        this.key = key.trim();
        this.value = value.trim();
    }

    @Override
    public Boolean getBooleanValue(DisplayElements displayElements, RichAddress address, StdAddress calAddress, RegionStdCache std, DisplayFormatterTemplate.TemplateType templateType, List<String> regionNames) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if (displayElements == null) {
            return false;
        }

        String[] keyValue = getValue(this.key, displayElements, address, calAddress, std, templateType, regionNames);

        // Drops the first and last characters and splits the rest on "|", so "(Main|Oak)" gives
        // the set {"main", "oak"}. Lowercasing here uses the default locale, while Match and
        // StartWith use Locale.ROOT.
        String[] split = this.value.substring(1, value.length() - 1).split("\\|");
        Set<String> result = new HashSet<>();
        for (String item :
                split) {
            result.add(item.toLowerCase());
        }

        if (keyValue == null && result == null) {
            return true;
        }
        // Missing values, or a null first value, give false. Otherwise, any value whose lowercase
        // form is in the set gives true.
        if (keyValue != null && keyValue[0] != null) {
            for (String item :
                    keyValue) {
                if (result.contains(item.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "(" + this.key + " oneOf " + this.value + ")";
    }
}
