/*
 * Collects attributes from one source in three string-keyed maps: plain string values, lists of
 * name/value pairs, and Relationship objects. The constructor starts each map empty, so the
 * getters return non-null maps until a setter passes null, and callers fill the maps through the
 * returned references.
 */
package com.fenvovel.onboard.commons.datatypes.richattributes;

import com.fenvovel.entity.service.model.common.NameValue;
import com.fenvovel.entity.service.model.common.vendor.Relationship;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SourceMichellinAttributes {
    /**
     * Keys are plain strings, not enum constants; HashMap allows a null key and null values.
     */
    private Map<String, String> simpleValue;
    private Map<String, List<NameValue>> valueWithLanguage;
    private Map<String, Relationship> relationshipValue;


    public SourceMichellinAttributes() {
        simpleValue = new HashMap<String, String>();
        valueWithLanguage = new HashMap<String, List<NameValue>>();
        relationshipValue = new HashMap<String, Relationship>();
    }

    public Map<String, String> getSimpleValue() {
        return simpleValue;
    }

    public void setSimpleValue(Map<String, String> simpleValue) {
        this.simpleValue = simpleValue;
    }

    public Map<String, List<NameValue>> getValueWithLanguage() {
        return valueWithLanguage;
    }

    public void setValueWithLanguage(Map<String, List<NameValue>> valueWithLanguage) {
        this.valueWithLanguage = valueWithLanguage;
    }

    public Map<String, Relationship> getRelationshipValue() {
        return relationshipValue;
    }

    public void setRelationshipValue(Map<String, Relationship> relationshipValue) {
        this.relationshipValue = relationshipValue;
    }
}
