/*
 * Pairs an AreaType (region, country or bbox) with a string value and defines equality on both, so
 * instances can serve as keys in hash-based collections.
 */
package com.fenvovel.entity.service.model.common.policy;

import java.util.Objects;

public class EngineArea {

    public static enum AreaType {
        region, country, bbox
    }

    private AreaType areaType;

    private String value;

    public EngineArea(AreaType areaType, String value) {
        this.areaType = areaType;
        this.value = value;
    }

    public AreaType getAreaType() {
        return areaType;
    }

    public void setAreaType(AreaType areaType) {
        this.areaType = areaType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        // Shifts the type's hash left by 8 and adds the value's hash, letting int overflow wrap.
        // Enum hashes vary between JVM runs, so these codes differ from run to run.
        int code = 0;
        if (areaType != null) {
            code = areaType.hashCode() << 8;
        }
        if (value != null) {
            code += value.hashCode();
        }
        return code;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the type by identity, which is enough for enum constants, and compares the
        // value with Objects.equals, so two null values match.
        if (obj == null || !(obj instanceof EngineArea)) {
            return false;
        }
        EngineArea area = (EngineArea) obj;
        return area.getAreaType() == this.areaType && Objects.equals(this.value, area.getValue());
    }
}
