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
     * Replaces the base logic without calling it. The language key here is the name's raw
     * language, with case kept and no conversion, and a null language goes under a null map key.
     */
    @Override
    public void addName(RichName name) {
        if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.ON)) {
            this.officialNames.add(name);
        } else if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.AN)) {
            this.alternativeNames.add(name);
        } else if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.RN)) {
            this.routeNumber.add(name);
        }

        if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.TN)) {
            this.tnNames.add(name);
        }

        List<RichName> thisTimeNames = this.names.get(name.getLanguage());
        if (null == thisTimeNames) {
            thisTimeNames = new ArrayList<RichName>();
            this.names.put(name.getLanguage(), thisTimeNames);
        }
        thisTimeNames.add(name);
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
