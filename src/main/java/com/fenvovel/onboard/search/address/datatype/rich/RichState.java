/*
 * Extends RichField with abbreviation and synonym lists filled from the ABBR and SYNO tags. It
 * also offers bulk adders that append straight to each list.
 */
package com.fenvovel.onboard.search.address.datatype.rich;

import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.index.address.street.RichName;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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
        // Base filing runs first. ABBR and SYNO are checked independently, so a name can land in
        // both lists, and ALIAS names reach them as well.
        super.addName(name);
        if(AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.ABBR)) {
            abbr.add(name);
        }
        if(AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.SYNO)) {
            syno.add(name);
        }
    }
    
    /**
     * The bulk adders skip null input and bypass addName, so names added this way never enter the
     * language map. isEmpty, getNames and the base part of getAllNames miss them, though
     * getAllNames still reads abbr and syno directly.
     */
    public void addOfficalNames(List<RichName> officalNames){
        if(officalNames != null){
            officialNames.addAll(officalNames);
        }
    }
    
    public void addAlternativeNames(List<RichName> alternativeNames){
        if(alternativeNames != null){
            this.alternativeNames.addAll(alternativeNames);
        }
    }
    
    public void addTnNames(List<RichName> tnNames){
        if(tnNames != null){
            this.tnNames.addAll(tnNames);
        }
    }
    
    public void addAliasNames(List<RichName> aliasNames){
        if(aliasNames != null){
            this.aliasNames.addAll(aliasNames);
        }
    }
    
    public void addAbbrNames(List<RichName> abbrNames){
        if(abbrNames != null){
            abbr.addAll(abbrNames);
        }
    }
    
    public void addSynoNames(List<RichName> synoNames){
        if(synoNames != null){
            syno.addAll(synoNames);
        }
    }
    
    @Override
    public Set<String> getAllNames() {
        // Adds only plain names from abbr and syno, not translated names.
        Set<String> all = super.getAllNames();
        for(RichName name : abbr) {
            all.add(name.getName());
        }
        for(RichName name : syno) {
            all.add(name.getName());
        }
        return all;
    }
}
