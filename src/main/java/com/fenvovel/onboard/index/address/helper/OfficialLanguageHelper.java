/*
 * Picks the language for a country's addresses from an official-language list looked up by the
 * country's ISO3 name. Each code in that list is parsed into an ACLanguage. When none parse, the
 * country's own language list is used instead. The state-aware overload first checks for Puerto
 * Rico under the US (Spanish) and Quebec under Canada (French), matching states by their
 * standardized root rather than by raw text. Every public method returns null for a null country.
 */
package com.fenvovel.onboard.index.address.helper;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.factory.StandardizerManager;
import com.fenvovel.onboard.commons.utils.OfficialLanguageUtil;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class OfficialLanguageHelper
{

    public static ACLanguage getOfficialLanguage(ACCountry country)
    {
        if (country != null)
        {
            List<String> languages = new ArrayList<>(OfficialLanguageUtil.getOfficialLanguages(country.getIso3Name()));
            // When several official languages are listed, the first parseable one wins.
            for (String lc : languages)
            {
                ACLanguage lan = ACLanguage.parse(lc);
                if (null != lan)
                    return lan;
            }
            // set default language that first from country's language list.
            return country.getLanguages().get(0);
        }
        return null;
    }

    public static Collection<ACLanguage> getOfficialLanguages(ACCountry country)
    {
        if (country != null)
        {
            List<ACLanguage> languageList = new ArrayList<>();

            // Keeps the official list's order and skips codes that parse to null, so a two-code
            // list where only the second parses yields just that one language.
            for (String lc : OfficialLanguageUtil.getOfficialLanguages(country.getIso3Name()))
            {
                ACLanguage lan = ACLanguage.parse(lc);
                if (null != lan)
                    languageList.add(lan);
            }

            // The country's full language list is returned only when nothing parsed; if some codes
            // parse, only those are returned.
            if (CollectionUtils.isEmpty(languageList))
            {
                return country.getLanguages();
            }

            return languageList;
        }
        return null;
    }

    public static ACLanguage getOfficialLanguage(ACCountry country, String state)
    {
        if (country == null)
            return null;

        if (StringUtils.isNotEmpty(state))
        {
            // Only the US and Canada have state overrides; any other country, or an empty state,
            // falls through to the country-level rule below.
            if (country.equals(ACCountry.US))
            {
                if (isSameState(country, state, "PR"))
                    return ACLanguage.SPANISH;
            }
            else if (country.equals(ACCountry.CANADA))
            {
                if (isSameState(ACCountry.CANADA, state, "QC"))
                    return ACLanguage.FRENCH;
            }
        }

        return getOfficialLanguage(country);
    }

    private static boolean isSameState(ACCountry country, String inState, String checkLongName)
    {
        // The input state and the reference code are both resolved through the standardizer for
        // the country and its first language, so a full state name and its short code can reach
        // the same root. A null from either lookup counts as no match.
        RootAliasContainer states = StandardizerManager.getInstance().
                getStandardizer(country, country.getLanguages().get(0)).getKnowledgeRepository()
                .getStateRoot(inState);

        RootAliasContainer pr_status = StandardizerManager.getInstance().
                getStandardizer(country, country.getLanguages().get(0)).getKnowledgeRepository()
                .getStateRoot(checkLongName);

        return (null != states && null != pr_status && states.getRoot().equals(pr_status.getRoot()));
    }

}
