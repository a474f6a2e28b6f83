package com.fenvovel.onboard.search.address.datatype.rich;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.index.address.street.RichName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RichStreet extends RichField {

    /**
     * Names tagged RN when they carry neither ON nor AN.
     */
    protected List<RichName> routeNumber;

    /**
     * Starts empty and is filled only through its getter or setter.
     */
    private Map<RichName, Street> richNameStreetMap;

    public RichStreet() {
        super();
        this.routeNumber = new ArrayList<RichName>();
        this.richNameStreetMap = new HashMap<RichName, Street>();
    }

    /**
     * @return the routeNumber
     */
    public List<RichName> getRouteNumber() {
        return routeNumber;
    }

    /**
     * @param routeNumber
     *            the routeNumber to set
     */
    public void setRouteNumber(List<RichName> routeNumber) {
        this.routeNumber = routeNumber;
    }

    /**
     * Adds route numbers to the base logic. RN counts only when the name is neither ON nor AN.
     */
    @Override
    public void addName(RichName name) {
        super.addName(name);
        if (!AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.ON)
                && !AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.AN)
                && AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.RN)) {
            this.routeNumber.add(name);
        }
    }

    /**
     * @return the richNameStreetMap
     */
    public Map<RichName, Street> getRichNameStreetMap() {
        return richNameStreetMap;
    }

    /**
     * @param richNameStreetMap
     *            the richNameStreetMap to set
     */
    public void setRichNameStreetMap(Map<RichName, Street> richNameStreetMap) {
        this.richNameStreetMap = richNameStreetMap;
    }

}
