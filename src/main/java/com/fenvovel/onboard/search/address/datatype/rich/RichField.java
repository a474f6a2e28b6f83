/*
 * Collects the names of one address field. addName files each name by its tags into official,
 * alternative, TN and alias lists, and by language into a map keyed by lower-case ISO 639-2/B
 * code. Lookups, isEmpty and the combined name set read only that map, so names reach them only
 * through addName. Subclasses extend addName and getAllNames with extra tagged lists. toStringItem
 * renders the official, alternative and TN lists as a sorted, pipe-separated string.
 */
package com.fenvovel.onboard.search.address.datatype.rich;

import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.index.address.street.TransName;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;

public class RichField {

    public static String ALIAS_LANGUAGE = "alias";

    protected List<RichName> officialNames = new ArrayList<RichName>();
    protected List<RichName> alternativeNames = new ArrayList<RichName>();
    protected List<RichName> tnNames = new ArrayList<RichName>();
    protected List<RichName> aliasNames = new ArrayList<RichName>();
    /**
     * The key is the lower-case ISO 639-2/B code, or the raw language when no code is found, or
     * the string "null" when the language itself is null.
     */
    protected Map<String, List<RichName>> names = new HashMap<String, List<RichName>>();

    public List<RichName> getOfficialNames() {
        return officialNames;
    }

    public void setOfficialNames(List<RichName> officialNames) {
        this.officialNames = officialNames;
    }

    public List<RichName> getAlternativeNames() {
        return alternativeNames;
    }

    public List<RichName> getAliasNames(){
        return aliasNames;
    }

    public void setAlternativeNames(List<RichName> alternativeNames) {
        this.alternativeNames = alternativeNames;
    }

    public List<RichName> getTnNames() {
        return tnNames;
    }

    public void setTnNames(List<RichName> tnNames) {
        this.tnNames = tnNames;
    }

    public Map<String, List<RichName>> getNames() {
        return names;
    }

    public void setNames(Map<String, List<RichName>> names) {
        this.names = names;
    }

    /**
     * Uses the same key rule as addName so that lookups match stored names. Returns null, not an
     * empty list, when no name has that language.
     */
    public List<RichName> getNames(String language) {
        String lang2b = LanguageCode.getISO6392BLanguageCode(language);
        if(null == lang2b) {
            lang2b = language;
        }
        return names.get(null==lang2b ? "null" : lang2b.toLowerCase(Locale.ROOT));
    }

    public void addName(RichName name) {
        // ALIAS wins over every other tag: such a name goes only to aliasNames and never to the
        // language map, so isEmpty, getNames and getAllNames do not see it.
        if(AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.ALIAS)){
            aliasNames.add(name);
            return;
        }
        // ON takes precedence over AN, so a name tagged with both is only official. TN is checked
        // separately and can be added alongside either.
        if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.ON)) {
            officialNames.add(name);
        } else if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.AN)) {
            alternativeNames.add(name);
        } 
        if (AddressNameAttribute.isTag(name.getAttribute(), AddressNameAttribute.Tag.TN)) {
            tnNames.add(name);
        }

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

    /**
     * True when only ALIAS names were added, or nothing at all, since only the language map is
     * checked.
     */
    public boolean isEmpty() {
        return names.isEmpty();
    }

    /**
     * Collects each stored name and its translated names, and duplicates collapse in the set. The
     * set is new on every call, so subclasses can add to it freely.
     */
    public Set<String> getAllNames() {
        Set<String> all = new HashSet<String>();
        for (Map.Entry<String, List<RichName>> language : names.entrySet()) {
            List<RichName> langNames = language.getValue();
            for (RichName name : langNames) {
                all.add(name.getName());
                if (CollectionUtils.isNotEmpty(name.getTransNames())) {
                    for (TransName tn : name.getTransNames()) {
                        all.add(tn.getName());
                    }
                }
            }
        }
        return all;
    }

    /**
     * The separator is written even when the list before it is empty; for example, alternatives a
     * and no official names give |a.
     */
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
        return buffer.toString();
    }
    
    protected String toNameListString(List<RichName> names) {
        String value = "";
        if (CollectionUtils.isNotEmpty(names)) {
            StringBuffer buffer = new StringBuffer();
            Set<String> sortSet = new TreeSet<String>();
            for (RichName name : names) {
                sortSet.add(name.toStringItem());
            }
            for (String item : sortSet) {
                buffer.append(item).append(";");
            }
            // Drops the trailing separator. The TreeSet has already sorted the items and removed
            // duplicates, so items b, a, b give a;b.
            value = buffer.substring(0, buffer.length() - 1);
        }
        return value;
    }
}
