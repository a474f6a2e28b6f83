/*
 * Chooses one language for a country, or for a state within it. The country form parses the first
 * entry OfficialLanguageUtil lists for the ISO3 name. The state form returns Spanish for Puerto
 * Rico in the US and French for Quebec in Canada, and otherwise falls back to the country form.
 * States are compared by the roots the country's standardizer knowledge repository gives them, not
 * by raw text.
 */
package com.fenvovel.onboard.index.address.helper;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.StandardizerFactory;
import com.fenvovel.onboard.commons.utils.OfficialLanguageUtil;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class OfficialLanguageHelper{

    /**
     * 根据国家获取该国家一种语言（官方语言）
     *
     * @param country
     * @return
     */
    public static ACLanguage getOfficialLanguage(ACCountry country) {
        if (country != null) {
            List<String> officialLanguages = new ArrayList(OfficialLanguageUtil.getOfficialLanguages(country.getIso3Name()));
            if (CollectionUtils.isNotEmpty(officialLanguages)) {
                return ACLanguage.parse(officialLanguages.get(0));
            }
            country.getLanguages().get(0);
        }
        // Reached when country is null or no official language is listed.
        return null;
    }

    /**
     * 根据国家获取该国家的一种语言（官方语言）
     *
     * @param country
     * @param state
     * @return
     */
    public static ACLanguage getOfficialLanguage(ACCountry country, String state) {
        if (country == null) {
            return null;
        }
        if (!StringUtils.isEmpty(state)) {
            if (country.equals(ACCountry.US)) {
                // A state given as a full name matches "PR" only if both resolve to the same state
                // root.
                if (isSameState(country, state, "PR")) {
                    return ACLanguage.SPANISH;
                }
                return getOfficialLanguage(country);
            } else if (country.equals(ACCountry.CANADA)) {
                if (isSameState(ACCountry.CANADA, state, "QC")) {
                    return ACLanguage.FRENCH;
                } else {
                    return getOfficialLanguage(country);
                }
            }
        }
        return getOfficialLanguage(country);
    }

    private static boolean isSameState(ACCountry country, String state, String state2) {
        // Both lookups use the standardizer for the country's first language.
        RootAliasContainer stateRoot = StandardizerFactory.getInstance()
                .getStandardizer(country, (ACLanguage) country.getLanguages().get(0))
                .getKnowledgeRepository().getStateRoot(state);
        RootAliasContainer stateRoot2 = StandardizerFactory.getInstance()
                .getStandardizer(country, (ACLanguage) country.getLanguages().get(0))
                .getKnowledgeRepository().getStateRoot(state2);
        // An unknown name on either side gives false.
        if (null != stateRoot && null != stateRoot2 && stateRoot.getRoot().equals(stateRoot2.getRoot())) {
            return true;
        }
        return false;
    }

}
