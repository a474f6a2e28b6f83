/*
 * Extends RichField with a route-number list and a map from each name to a Street. Route numbers
 * are included in the combined name set and in the string form.
 */
package com.fenvovel.onboard.search.address.datatype.rich;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.index.address.street.RichName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class RichStreet extends RichField{
    protected List<RichName> routeNumber = new ArrayList<RichName>();
    /**
     * Filled only through setRichNameStreetMap or by callers editing the returned map; addName
     * does not touch it.
     */
    private Map<RichName, Street> richNameStreetMap = new HashMap<RichName, Street>();

    public List<RichName> getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(List<RichName> routeNumber) {
        this.routeNumber = routeNumber;
    }

    /**
     * Adds route numbers to the base version. RN counts only when the name is neither ALIAS, ON nor
     * AN.
     */
    @Override
    public void addName(RichName name) {
        // Because the base has already filed the name, this keeps a route number from being
        // counted in routeNumber as well as in the official or alternative list. TN names can
        // still join it.
        super.addName(name);
        if (!AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.ALIAS)
                && !AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.ON)
                && !AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.AN)
                && AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.RN)) {
            routeNumber.add(name);
        }
    }

    public Map<RichName, Street> getRichNameStreetMap() {
        return richNameStreetMap;
    }

    public void setRichNameStreetMap(Map<RichName, Street> richNameStreetMap) {
        this.richNameStreetMap = richNameStreetMap;
    }

    @Override
    public Set<String> getAllNames() {
        // Names added through addName are already in the base set, so this loop adds new names
        // only for lists installed by setRouteNumber. The set drops duplicates.
        Set<String> all = super.getAllNames();
        for(RichName name : routeNumber) {
            all.add(name.getName());
        }
        return all;
    }

    @Override
    public String toStringItem() {
        StringBuffer buffer = new StringBuffer();
        if (CollectionUtils.isNotEmpty(officialNames)) {
            buffer.append(toNameListString(officialNames));
        }
        if (CollectionUtils.isNotEmpty(alternativeNames)) {
            buffer.append("|").append(toNameListString(alternativeNames));
        }
        if (CollectionUtils.isNotEmpty(tnNames)) {
            buffer.append("|").append(toNameListString(tnNames));
        }
        if (CollectionUtils.isNotEmpty(routeNumber)) {
            // Unlike the other lists, route numbers are appended with the List's own toString.
            // They are neither sorted nor deduplicated, and they appear in square brackets joined
            // by comma and space.
            buffer.append("|").append(routeNumber);
        }
        return buffer.toString();
    }
}
