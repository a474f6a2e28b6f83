/*
 * Holds source attributes in two string-keyed maps, plain values and name/value lists, both
 * created empty by the constructor so callers can add entries through the getters at once.
 */
package com.fenvovel.onboard.commons.datatypes.richattributes;

import com.fenvovel.entity.service.model.common.NameValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SourceWCityAttributes {
    private Map<String, String> simpleValue;
    private Map<String, List<NameValue>> valueWithLanguage;


    public SourceWCityAttributes() {

        simpleValue = new HashMap<String, String>();
        valueWithLanguage = new HashMap<String, List<NameValue>>();

    }

    public Map<String, String> getSimpleValue() {
        return simpleValue;
    }

    /**
     * Swaps in the given map as is; passing null makes later getter calls return null.
     */
    public void setSimpleValue(Map<String, String> simpleValue) {
        this.simpleValue = simpleValue;
    }

    public Map<String, List<NameValue>> getValueWithLanguage() {
        return valueWithLanguage;
    }

    public void setValueWithLanguage(Map<String, List<NameValue>> valueWithLanguage) {
        this.valueWithLanguage = valueWithLanguage;
    }
}
