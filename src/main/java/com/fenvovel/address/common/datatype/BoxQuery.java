/*
 * Pairs a query string with the set of address attributes tagged on it. Both are fixed at
 * construction, and the set is kept as the same object that was passed in.
 */
package com.fenvovel.address.common.datatype;

import java.util.Set;

public class BoxQuery{
    private final String value;
    private final Set<AddressAttribute> attributeSet;
    public BoxQuery(String value, Set<AddressAttribute> attributeSet){
        this.value = value;
        this.attributeSet = attributeSet;
    }
    
    public String getValue(){
        return this.value;
    }

    public Set<AddressAttribute> getAttributeSet(){
        return this.attributeSet;
    }

    /**
     * True only for exactly one attribute, so an empty set gives false; a null set throws here.
     */
    public boolean isSingleAttribute(){
        return attributeSet.size() == 1;
    }
}
