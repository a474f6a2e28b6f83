/*
 * Chooses a display name for the city, locality or county field from the rich address. For each
 * language in order, it takes the first name carrying the highest-priority tag that matches, falls
 * back to an official name in that language, and writes the first non-empty result. Any other
 * field name leaves the display elements unchanged.
 */
package com.fenvovel.query.knowledge.address.display.rule.impl;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.display.DisplayElementsHelper;
import com.fenvovel.query.knowledge.address.display.rule.RichAddressRelatedRule;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class PriorityRule extends RichAddressRelatedRule {
    private List<AddressNameAttribute.Tag> priority;

    public PriorityRule(String field, List<AddressNameAttribute.Tag> priority) {
        super(field);
        this.priority = priority;
    }

    @Override
    public void doApplyRule(DisplayElements de, StdAddress unReducibleSAddress, RichAddress rAddress,
                            List<String> languageList) throws Exception {
        // Unlike the base class, only the rich address's own country counts here; if it is null
        // the rule stops even when a country was found from another source.
        if (rAddress == null) {
            return;
        }

        ACCountry country = rAddress.getCountry();

        if (country == null) {
            return;
        }

        RichField rf = null;

        if (field.equalsIgnoreCase("city")) {
            rf = rAddress.getCity();
        } else if (field.equalsIgnoreCase("locality")) {
            rf = rAddress.getLocality();
        } else if (field.equalsIgnoreCase("county")) {
            rf = rAddress.getCounty();
        }

        if (rf != null) {

            // isNotEmpty lets a whitespace-only name through; the first language that produces any
            // non-empty name wins, and later languages are not consulted.
            for (String language : languageList) {
                String displayName = getDisplayName(rf, language);

                if (StringUtils.isNotEmpty(displayName)) {
                    DisplayElementsHelper.setValue(de, field, displayName);
                    break;
                }
            }
        }
    }

    private String getDisplayName(RichField rf, String language) {
        List<RichName> rlist = null;

        // Example: with priority [A, B], if the language has no A-tagged names but two B-tagged
        // ones, the first B name is returned; official names are used only when no tag matches.
        for (AddressNameAttribute.Tag p : priority) {
            rlist = getName(rf, p, language);
            if (CollectionUtils.isNotEmpty(rlist)) {
                return rlist.get(0).getName();
            }
        }
        return getName(rf.getOfficialNames(), language);
    }

    private List<RichName> getName(RichField rf, AddressNameAttribute.Tag t, String language) {
        if (rf == null) {
            return null;
        }

        // Returns null when the field has no names in this language, otherwise the tagged subset,
        // which may be empty.
        List<RichName> rlist = rf.getNames(language);

        if (CollectionUtils.isEmpty(rlist)) {
            return null;
        }

        List<RichName> result = new ArrayList<RichName>();
        for (RichName rn : rlist) {
            if (rn.isTag(t)) {
                result.add(rn);
            }
        }
        return result;
    }

    private String getName(List<RichName> rlist, String language) {
        if (CollectionUtils.isNotEmpty(rlist)) {
            for (RichName rn : rlist) {
                // Official names are matched on language ignoring case, and the first match is
                // returned.
                if (rn.getLanguage().equalsIgnoreCase(language)) {
                    return rn.getName();
                }
            }
        }
        return null;
    }
}
