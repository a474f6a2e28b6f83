/*
 * State names, extending RichField with abbreviation and synonym lists. addName first runs the
 * base grouping, then appends the name to abbr when it carries ABBR and to syno when it carries
 * SYNO. The two checks are independent, so one name can land in both lists. setAbbr replaces the
 * abbr list, and later additions go into the caller's list; syno has no setter.
 */
package com.fenvovel.onboard.search.address.datatype.rich;

import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.index.address.street.RichName;

import java.util.ArrayList;
import java.util.List;

public class RichState extends RichField {
    private List<RichName> abbr = new ArrayList<RichName>();
    private List<RichName> syno = new ArrayList<RichName>();

    public List<RichName> getAbbr() {
        return abbr;
    }

    public List<RichName> getSyno() {
        return syno;
    }

    public void setAbbr(List<RichName> abbr) {
        this.abbr = abbr;
    }

    @Override
    public void addName(RichName name) {
        super.addName(name);
        
        if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.ABBR) ) {
            this.abbr.add(name);
        }
        
        if(AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.SYNO)) {
            this.syno.add(name);
        }
    }
}
