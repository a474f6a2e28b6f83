/*
 * Mutable bean pairing a bmpid and bmpname with a list of name/value descriptions, all set by the
 * constructor and replaceable through setters.
 */
package com.fenvovel.onboard.commons.datatypes.richattributes;

import com.fenvovel.entity.service.model.common.NameValue;

import java.util.List;

public class MichelinConfigBmpDescription {
    private String bmpid;
    private String bmpname;
    private List<NameValue> descriptions;

    /**
     * Arguments are stored as given without null checks, and the descriptions list is shared with
     * the caller rather than copied.
     */
    public MichelinConfigBmpDescription(String bmpid, String bmpname, List<NameValue> descriptions) {
        this.bmpid = bmpid;
        this.bmpname = bmpname;
        this.descriptions = descriptions;
    }

    public String getBmpid() {
        return bmpid;
    }

    public void setBmpid(String bmpid) {
        this.bmpid = bmpid;
    }

    public String getBmpname() {
        return bmpname;
    }

    public void setBmpname(String bmpname) {
        this.bmpname = bmpname;
    }

    public List<NameValue> getDescriptions() {
        return descriptions;
    }

    public void setDescriptions(List<NameValue> descriptions) {
        this.descriptions = descriptions;
    }
}
