/*
 * Groups the names of one address component in two ways as they are added. First by attribute tag,
 * into official (ON), alternative (AN) and TN lists. Second by language, into a map keyed by the
 * lowercased result of LanguageCode.getISO6392BLanguageCode, or by the raw language when that
 * returns null. getNames(String) converts its argument the same way before the lookup. isEmpty
 * looks only at the language map, which gets every added name, while the tag-list setters leave
 * the map alone.
 */
package com.fenvovel.onboard.search.address.datatype.rich;

import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RichField {

    protected List<RichName> officialNames;
    protected List<RichName> alternativeNames;
    protected List<RichName> tnNames;
    /**
     * Every added name lands in exactly one list here, whatever its tags, so this map is the
     * complete record of what addName received.
     */
    protected Map<String, List<RichName>> names;

    public RichField() {
        officialNames = new ArrayList<RichName>();
        alternativeNames = new ArrayList<RichName>();
        tnNames = new ArrayList<RichName>();
        names = new HashMap<String, List<RichName>>();
    }

    /**
     * @return the officialNames
     */
    public List<RichName> getOfficialNames() {
        return officialNames;
    }

    /**
     * @param officialNames
     *            the officialNames to set
     */
    public void setOfficialNames(List<RichName> officialNames) {
        this.officialNames = officialNames;
    }

    /**
     * @return the alternativeNames
     */
    public List<RichName> getAlternativeNames() {
        return alternativeNames;
    }

    /**
     * @param alternativeNames
     *            the alternativeNames to set
     */
    public void setAlternativeNames(List<RichName> alternativeNames) {
        this.alternativeNames = alternativeNames;
    }

    /**
     * @return the tnNames
     */
    public List<RichName> getTnNames() {
        return tnNames;
    }

    /**
     * @param tnNames
     *            the tnNames to set
     */
    public void setTnNames(List<RichName> tnNames) {
        this.tnNames = tnNames;
    }

    /**
     * @return the names
     */
    public Map<String, List<RichName>> getNames() {
        return names;
    }

    public List<RichName> getNames(String language) {
        String langKey = LanguageCode.getISO6392BLanguageCode(language);
        if (null == langKey) {
            langKey = language;
        }
        // Returns null, not an empty list, when no name was added under that key. If both the
        // conversion and language are null, toLowerCase throws here, unlike addName, which falls
        // back to "null".
        return names.get(langKey.toLowerCase());
    }

    public void addName(RichName name) {
        // ON and AN are exclusive: a name carrying both goes only to officialNames. The TN check
        // below is independent of them.
        if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.ON)) {
            this.officialNames.add(name);
        } else if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.AN)) {
            this.alternativeNames.add(name);
        }

        if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.TN)) {
            this.tnNames.add(name);
        }

        // The key falls back from the converted code, to the raw language, to the literal "null".
        // It is then lowercased, so raw codes differing only in case share one list.
        String lang = LanguageCode.getISO6392BLanguageCode(name.getLanguage());
        if (null == lang) {
            lang = name.getLanguage();
        }
        if (null == lang) {
            lang = "null";
        }
        lang = lang.toLowerCase();

        List<RichName> thisTimeNames = this.names.get(lang);
        // Each language's list is created on first use, so the map holds no empty lists unless one
        // is put in from outside.
        if (null == thisTimeNames) {
            thisTimeNames = new ArrayList<RichName>();
            this.names.put(lang, thisTimeNames);
        }
        thisTimeNames.add(name);
    }

    public boolean isEmpty() {
        // True only when no name has been added, since addName always puts the name into this map.
        if (this.names.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }
}
