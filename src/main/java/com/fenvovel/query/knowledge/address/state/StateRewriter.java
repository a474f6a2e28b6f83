/*
 * Collects the lowercase aliases of a state query: the query itself, then official abbreviations
 * from StateAbbreviationUtil when a country is given, then names from RichStateNameUtil. A
 * LinkedHashSet keeps that order and drops aliases that are equal after lowercasing.
 */
package com.fenvovel.query.knowledge.address.state;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.search.address.helper.impl.RichStateNameUtil;
import com.fenvovel.search.knowledge.datatype.Name;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class StateRewriter
{
    private static List<String> getRewritedState(String country, String query)
    {
        ACCountry basicCountry = null;
        // The assignment inside the condition sets basicCountry only when country is non-empty;
        // otherwise, or when parsing gives null, the lookup is made without a country.
        if (StringUtils.isNotEmpty(country) && (basicCountry = ACCountry.parseBasicCountry(country)) != null)
        {
            return RichStateNameUtil.getInstance().getQueryNames(basicCountry, query);
        }
        else
        {
            return RichStateNameUtil.getInstance().getQueryNames(query);
        }
    }

    public static Collection<String> getStateAlias(String country, String query)
    {
        Collection<String> result = new LinkedHashSet<String>();
        // query must not be null, since normalize calls toLowerCase on it.
        result.add(normalize(query));
        
        if(StringUtils.isNotEmpty(country))
        {
            // The country string goes through a different parser here than in getRewritedState.
            List<Name> names = StateAbbreviationUtil.getOfficalStateAbbreviationNames(KnowledgeUtil.getInstance().parseACCountry(country), query);
            if (CollectionUtils.isNotEmpty(names))
            {
                for (Name name : names)
                {
                    result.add(normalize(name.getName()));
                }
            }
        }
        
        for (String s : getRewritedState(country, query))
        {
            result.add(normalize(s));
        }
        return result;
    }

    private static String normalize(String input)
    {
        // Locale.ROOT keeps lowercasing independent of the default locale, for example the Turkish
        // dotted and dotless i.
        return input.toLowerCase(Locale.ROOT);
    }
}
