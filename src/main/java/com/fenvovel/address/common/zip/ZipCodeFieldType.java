/*
 * Maps the upper-cased field names used in the pattern config to constants, letting the config
 * handler choose which ZipCodePatternBean setter receives a value.
 */
package com.fenvovel.address.common.zip;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum ZipCodeFieldType {

    BODY("BODY"), 
    SUB("SUB"), 
    PREFIX_STRING("PREFIXSTRING"), 
    LENGTH("LENGTH"), 
    SPACE_INDEX("SPACEINDEX"),
    OTHER_BODY("OTHERBODY");
    
    
    private String aliasName;
    
    /**
     * Filled once by the static block from all constants and keyed by alias; aliases drop the
     * underscore, e.g. "PREFIXSTRING" for PREFIX_STRING.
     */
    private static Map<String, ZipCodeFieldType> fieldTypeMap = new HashMap<>();
    
    static {
        for (ZipCodeFieldType fieldType : ZipCodeFieldType.values()) {
            fieldTypeMap.put(fieldType.getAliasName(), fieldType);
        }
    }
    
    
    ZipCodeFieldType(String aliasName){
        this.aliasName = aliasName;
    }
    
    public static ZipCodeFieldType getFieldTypeFromSource(String aliasName) {
        // Upper-cases with the root locale. An unknown alias returns null.
        return fieldTypeMap.get(aliasName.toUpperCase(Locale.ROOT));
    }

    private String getAliasName(){
        return this.aliasName;
    }
}
