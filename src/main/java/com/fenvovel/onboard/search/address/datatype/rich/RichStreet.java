package com.fenvovel.onboard.search.address.datatype.rich;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Adds route numbers and a name-to-Street lookup to RichField.
 */
public class RichStreet extends RichField{
    protected List<RichName> routeNumber = new ArrayList<RichName>();
    private Map<RichName, Street> richNameStreetMap = new HashMap<RichName, Street>();

    public List<RichName> getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(List<RichName> routeNumber) {
        this.routeNumber = routeNumber;
    }

    /**
     * Replaces the base version entirely. RN counts only when the name is neither ON nor AN. The
     * language map key is formed as in RichField, so RichField.getNames(String) finds the names.
     */
    @Override
    public void addName(RichName name) {
        if(AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.ALIAS)){
            aliasNames.add(name);
            return;
        }
        if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.ON)) {
            officialNames.add(name);
        } else if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.AN)) {
            alternativeNames.add(name);
        } else if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.RN)) {
            routeNumber.add(name);
        }
        if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.TN)) {
            tnNames.add(name);
        }

        // all name
        String lang2b = LanguageCode.getISO6392BLanguageCode(name.getLanguage());
        if(lang2b == null) {
            lang2b = name.getLanguage();
        }
        String key = null==lang2b ? "null" : lang2b.toLowerCase(Locale.ROOT);
        List<RichName> languageNames = names.get(key);
        if (languageNames == null) {
            languageNames = new ArrayList<RichName>();
            names.put(key, languageNames);
        }
        languageNames.add(name);
    }

    public Map<RichName, Street> getRichNameStreetMap() {
        return richNameStreetMap;
    }

    public void setRichNameStreetMap(Map<RichName, Street> richNameStreetMap) {
        this.richNameStreetMap = richNameStreetMap;
    }

    /**
     * Route numbers are also in the language map, so the set drops the repeats.
     */
    @Override
    public Set<String> getAllNames() {
        Set<String> all = super.getAllNames();
        for(RichName name : routeNumber) {
            all.add(name.getName());
        }
        return all;
    }

    /**
     * Route numbers are added with List.toString, giving "[a, b]" from RichName.toString. They are
     * neither sorted nor turned into toStringItem form like the other parts.
     */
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
            buffer.append("|").append(routeNumber);
        }
        return buffer.toString();
    }
}
