/*
 * Keeps one instance per product key, each holding two lookups read from the resource
 * "search/<region>/<key>.names". In that file, lines starting with a digit are category ids and
 * all other lines are name suffixes. Loading only happens when the strict-admin feature is on;
 * otherwise both lookups stay empty. getRevisedNames strips the longest matching suffix from
 * Chinese-language names in the CN and TW regions. isSpecialCategory checks membership in the
 * category ids.
 */
package com.fenvovel.onboard.index.places.poi;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.index.incremental.CreateIncrementalIndex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PoiNameReviser
{
    /**
     * The empty defaults apply when the feature is off or the resource cannot be opened: no name
     * is revised and no category is special.
     */
    private Set<String> suffixSet = Collections.emptySet();

    private Set<Integer> categorySet = Collections.emptySet();

    private static Map<GlobalNaming.ProductKey, PoiNameReviser> instances = Collections.synchronizedMap(new EnumMap<GlobalNaming.ProductKey, PoiNameReviser>(GlobalNaming.ProductKey.class));

    private PoiNameReviser(GlobalNaming.ProductKey key)
    {
        if (FeatureManager.isStrictAdmin())
        {
            // longest suffixes first
            suffixSet = new TreeSet<String>(new Comparator<String>()
            {
                @Override
                public int compare(String o1, String o2)
                {
                    // Sorts longer strings first and breaks ties by reverse lexical order, so it
                    // returns 0 only for equal strings. For suffixes "AB" and "B" and the name
                    // "XAB", "AB" is tried first and gives "X", not "XA".
                    return o1.length() != o2.length() ? o2.length() - o1.length() : o2.compareTo(o1);
                }
            });
            categorySet = new TreeSet<Integer>();
            // A missing resource gives a null stream, and the InputStreamReader constructor then
            // throws NullPointerException. The catch below absorbs it, and both sets stay empty.
            try (BufferedReader br =
                        new BufferedReader(new InputStreamReader(CreateIncrementalIndex.class.getClassLoader().getResourceAsStream("search/"
                                + Region.getCurrentRegion() + "/" + key.name() + ".names"))))
            {

                // Reading stops at the first empty line, so any entries after it are ignored.
                for (String line = br.readLine(); line != null && !line.isEmpty(); line = br.readLine())
                {
                    // Only the first character is tested, but the whole line is parsed. A line
                    // like "12a" throws NumberFormatException, which ends loading with just the
                    // entries read before it.
                    if (Character.isDigit(line.charAt(0)))
                    {
                        categorySet.add(Integer.valueOf(line));
                    }
                    else
                    {
                        suffixSet.add(line);
                    }
                }
                br.close();
            }
            catch (Exception ignore)
            {
                /*
                 * suppress exception; 
                 */
            }
        }
    }

    /**
     * Checks twice around a class-wide lock, so at most one instance is built per key. The region
     * and feature flag are read on the first call for each key and never again.
     */
    public static PoiNameReviser getInstance(GlobalNaming.ProductKey key)
    {
        if (!instances.containsKey(key))
        {
            synchronized (PoiNameReviser.class)
            {
                if (!instances.containsKey(key))
                {
                    instances.put(key, new PoiNameReviser(key));
                }
            }
        }

        return instances.get(key);
    }

    public Collection<String> getRevisedNames(String lang, String name)
    {
        if (lang != null && name != null && !name.isEmpty())
        {
            // && binds tighter than ||, so this means (CN and "CHI") or (TW and "CHT"), with the
            // language compared case-insensitively.
            if (Region.is(Region.CN) && lang.equalsIgnoreCase("CHI") || Region.is(Region.TW) && lang.equalsIgnoreCase("CHT"))
            {
                // Only names ending in one of the six characters listed below are considered; any
                // other name gets the empty list.
                switch (name.charAt(name.length() - 1))
                {
                    case '\u533a':
                    case '\u5340':
                    case '\u56ed':
                    case '\u5712':
                    case '\u9928':
                    case '\u9986':
                        for (String suffix : this.suffixSet)
                        {
                            if (name.endsWith(suffix))
                            {
                                // The first suffix in longest-first order wins. A name equal to
                                // the suffix gives a single empty string.
                                return Arrays.asList(name.substring(0, name.length() - suffix.length()));
                            }
                        }
                        // No suffix matched, so control falls through to the empty result.
                        break;
                }
            }
        }

        return Collections.emptyList();
    }

    public boolean isSpecialCategory(int category)
    {
        return this.categorySet.contains(Integer.valueOf(category));
    }
}
