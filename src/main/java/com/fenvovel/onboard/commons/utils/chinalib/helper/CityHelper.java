/*
 * Reduces a city name to its core by removing a known city suffix and a trailing parenthesized
 * letter group. getBodyFromCity first asks ChinaDistrictHelper for a district and returns its
 * name. Otherwise, in the KR region, it tries the repository's state root. Failing that, it strips
 * the suffixes the static block loaded from the repository's city suffix list.
 */
package com.fenvovel.onboard.commons.utils.chinalib.helper;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.utils.chinalib.district.District;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.wltea.analyzer.dictionary.Dictionary;
import org.wltea.analyzer.dictionary.IKLanguage;

public class CityHelper
{
    // longest suffixes first, so the longest match is tried before shorter ones
    private static final Set<String> CITY_SUFFIX = new TreeSet<String>(new Comparator<String>()
    {

        @Override
        public int compare (String o1, String o2)
        {
            if (o1.length() == o2.length())
            {
                return o1.compareTo(o2);
            }
            else
            {
                return o2.length() - o1.length();
            }
        }
    });

    private static final char WHITE_SPACE = ' ';
    private static final char HYPHEN = '-';

    private static final Pattern pattern = Pattern.compile(".+\\d+(\\(\\p{Alpha}+\\))$");

    /**
     * Static initializers run in textual order, so this field must stay above the static block
     * that reads it.
     */
    private static final KnowledgeRepository repository = KnowledgeRepositoryFactory
                                                            .getKnowledgeRepository(Region.getCurrentRegion().getCountryList().get(0).getIso3Name());

    static
    {
        for (RootAliasContainer cityAliasContainer : repository.getCitySuffixList())
        {
            for (Alias alias : cityAliasContainer.getAliasList())
            {
                CITY_SUFFIX.add(alias.getAliasName());
            }
        }
    }

    public static String getBodyFromCity (String city)
    {
        District district = ChinaDistrictHelper.getByFullName(city);
        if (district == null)
        {
            if (Region.is(Region.KR))
            {
                RootAliasContainer alias = repository.getStateRoot(city);
                if (null != alias)
                {
                    return alias.getRoot();
                }
            }

            // position of the last word separator
            int index = city.lastIndexOf(WHITE_SPACE);
            // A result of 0 or -1 means there is no usable space, so the last hyphen is used
            // instead.
            if (index <= 0)
            {
                index = city.lastIndexOf(HYPHEN);
            }

            // strip the city suffix, skipped for China when the Chinese dictionary is unavailable
            if (!Region.is(Region.CN) || Dictionary.isAvailable(IKLanguage.CHI))
            {
                if (index > 0 && CITY_SUFFIX.contains(city.substring(index + 1)))
                {
                    city = city.substring(0, index);
                }
                else
                {
                    // Because the set iterates longest first and the loop does not break, the
                    // longest matching suffix is cut first. Any shorter suffix that still ends the
                    // shortened name is cut too.
                    for (String suffix : CITY_SUFFIX)
                    {
                        if (city.endsWith(suffix))
                        {
                            city = city.substring(0, city.length() - suffix.length());
                        }
                    }
                }
            }
            // remove abbr name (NY)
            city = city.trim();
            // The name must end with digits followed by parenthesized letters. For example, "Route
            // 66(NY)" has group 1 "(NY)" deleted, leaving "Route 66".
            Matcher matcher = pattern.matcher(city);
            if (matcher.matches())
            {
                city = (new StringBuilder(city)).delete(matcher.start(1), matcher.end(1)).toString();
            }
            return city.trim();
        }
        else
        {
            return district.getName();
        }
    }
}
