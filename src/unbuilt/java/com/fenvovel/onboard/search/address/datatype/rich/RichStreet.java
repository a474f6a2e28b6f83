package com.fenvovel.onboard.search.address.datatype.rich;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.search.commons.util.LanguageCode;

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
     * Replaces the base logic without calling it. The language key is formed as in RichField, so
     * RichField.getNames(String) finds the names.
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

        String lang = LanguageCode.getISO6392BLanguageCode(name.getLanguage());
        if (null == lang) {
            lang = name.getLanguage();
        }
        if (null == lang) {
            lang = "null";
        }
        lang = lang.toLowerCase();

        List<RichName> thisTimeNames = this.names.get(lang);
        if (null == thisTimeNames) {
            thisTimeNames = new ArrayList<RichName>();
            this.names.put(lang, thisTimeNames);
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
