/*
 * Mutable bean describing one configured attribute by parent type, type and subtype, together with
 * a bmpid and a list of name/value descriptions; every field is set through the constructor and
 * can be replaced later through setters.
 */
package com.fenvovel.onboard.commons.datatypes.richattributes;

import com.fenvovel.entity.service.model.common.NameValue;

import java.util.List;

public class MichelinConfigAttribute {
    private String parenttype;
    private String type;
    private String subtype;

    /**
     * The list is kept as passed, not copied, so changes the caller makes to it show through the
     * getter.
     */
    private List<NameValue> descriptions;
    private String bmpid;

    /**
     * No argument is checked, so any field may start out null.
     */
    public MichelinConfigAttribute(String parenttype, String type, String subtype, List<NameValue> descriptions, String bmpid) {
        this.parenttype = parenttype;
        this.type = type;
        this.subtype = subtype;
        this.descriptions = descriptions;
        this.bmpid = bmpid;
    }

    public String getParenttype() {
        return parenttype;
    }

    public void setParenttype(String parenttype) {
        this.parenttype = parenttype;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }


    public String getBmpid() {
        return bmpid;
    }

    public void setBmpid(String bmpid) {
        this.bmpid = bmpid;
    }

    public List<NameValue> getDescriptions() {
        return descriptions;
    }

    public void setDescriptions(List<NameValue> descriptions) {
        this.descriptions = descriptions;
    }
}
