/*
 * Holds one shared map from a lower-cased name to a set of lower-cased related names, loaded once
 * from a resource when the single enum constant is created. Each resource line is split on "@-@";
 * the first field is the key and every later field joins that key's set, and lines sharing a key
 * merge into one set. selectOfficialName scans the input names in order and returns the first one,
 * in its original casing, that is a key whose set contains another non-blank input name.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

/**
 * This class is the official name selection utility class. From the given searching item names,
 * return the official name if exists.
 *
 */
public enum MultiOfficialNameSelection
{

    /**
     * The only instance; its constructor, and so the file read, runs once when the enum is
     * initialized.
     */
    OfficialNameSelection;

    // the map for the official names group information.
    private Map<String, Set<String>> officialNameMap = new HashMap<String, Set<String>>();

    MultiOfficialNameSelection()
    {
        InputStreamReader in = null;
        try
        {
            String filepath = "search/multi_official_name_selection.txt";
            InputStream stream = SearchResourceLoader
                    .getResourceAsStream(filepath);
            // A missing resource leaves the map empty, so selectOfficialName returns null for
            // every input.
            if (stream == null)
            {
                System.out.println("multi_official_name_selection.txt does not exist.");
                return;
            } else
            {
                in = new InputStreamReader(stream, "utf-8");
                LineIterator lines = new LineIterator(in);
                while (lines.hasNext())
                {
                    // The per-line try lets one bad line be reported while the following lines
                    // still load.
                    try
                    {
                        String ln = lines.nextLine();
                        // Splits on the whole three-character sequence "@-@", and adjacent
                        // separators yield no empty fields. "a@-@b" gives [a, b];
                        // "x-y@-@z" gives [x-y, z].
                        String lnArray[] = StringUtils.splitByWholeSeparator(ln, "@-@");
                        // Lines with fewer than two fields are skipped; an empty line splits to an
                        // empty array and is skipped too.
                        if ((null == lnArray) || (2 > lnArray.length))
                        {
                            continue;
                        }

                        if (!officialNameMap.containsKey(
                                lnArray[0].toLowerCase(Locale.ROOT)))
                        {
                            officialNameMap.put(
                                    lnArray[0].toLowerCase(Locale.ROOT),
                                    new HashSet<String>());
                        }

                        // Every related name is stored lower-cased, and repeats collapse in the
                        // set.
                        for (int order = 1; order < lnArray.length; order++)
                        {
                            officialNameMap.get(lnArray[0]
                                    .toLowerCase(Locale.ROOT))
                                    .add(lnArray[order].toLowerCase(Locale.ROOT));
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public String selectOfficialName(String[] names)
    {
        // general check for invalid input
        if ((null == names) || (2 > names.length) || (null == officialNameMap)
                || (0 == officialNameMap.size()))
        {
            return null;
        }

        // When several names qualify, the earliest in the array wins.
        for (int i = 0; i < names.length; i++)
        {
            if (StringUtils.isBlank(names[i]))
            {
                continue;
            }
            String lowerCaseName = names[i].toLowerCase(Locale.ROOT);
            if (officialNameMap.containsKey(lowerCaseName))
            {
                // check all the rest items of the group to find if anyone is in
                // the input list or not.
                Set<String> groupSet = officialNameMap.get(lowerCaseName);
                for (int j = 0; j < names.length; j++)
                {
                    // A name is never matched against its own position, but the same name given
                    // twice can match if it is listed in its own set.
                    if (j == i)
                    {
                        continue;
                    }
                    if (StringUtils.isBlank(names[j]))
                    {
                        continue;
                    }
                    if (groupSet.contains(names[j].toLowerCase(Locale.ROOT)))
                    {
                        // this is the match.
                        return names[i];
                    }
                }
            }
        }
        // no match.
        return null;
    }

}
