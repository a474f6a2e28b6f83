/*
 * Builds an XML config that lists, for each country and each of its A1-level areas, which data
 * files mention that area. main scans the files FileHelper lists for args[0] with names ending in
 * _rd.txd or _pt.txd. It reads each file's AD; records of level A1 and fills a nested map:
 * country, then upper-cased area name, then extension, then files. A second pass turns that map
 * into XML lines and writes them to Creator_test.xml in directory args[1]. Elements follow HashMap
 * iteration order, so the output is not sorted.
 */
package com.fenvovel.onboard.index.address.creator;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.helper.FileHelper;
import com.fenvovel.address.common.io.LineReader;
import com.fenvovel.address.common.io.LineWriter;
import com.fenvovel.onboard.index.address.admin.ADRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

public class CreatorConfigFileCreator
{
    public static void main(String[] args)
    {
        String[] extns = { "rd", "pt" };
        // Despite its name, the outer key is the country; below it sit the upper-cased A1 name and
        // the extension ("rd" or "pt"), and each HashSet holds a file once per area and extension.
        Map<ACCountry, Map<String, Map<String, Set<File>>>> stateToCountryAndFiles = new HashMap<>();

        for (String extn : extns)// for PT and RD, ADs all in there
        {
            for (File file : FileHelper.listFiles(args[0], "_" + extn + ".txd", true))
            {
                LineReader reader = new LineReader(file);
                // Holds the area names already recorded for the current file, so a file is added
                // once per area even when several A1 records carry that name.
                Set<String> addedCountries = new HashSet<>();
                while (reader.hasNext())
                {
                    String line = reader.nextLine();
                    // Only lines starting with AD; reach ADRecord; every other line is skipped.
                    if (line.startsWith("AD;") == false)
                    {
                        continue;
                    }
                    ADRecord ad = new ADRecord(line);
                    if (ad.level.equalsIgnoreCase("A1") == false)
                    {
                        continue;
                    }
                    ACCountry country = ad.country;
                    Map<String, Map<String, Set<File>>> countryToFile = stateToCountryAndFiles.get(country);
                    if (countryToFile == null)
                    {
                        countryToFile = new HashMap<>();
                        stateToCountryAndFiles.put(country, countryToFile);
                    }

                    String state = ad.getPrimaryName().getOrigName();
                    // Upper-casing with Locale.ROOT merges names that differ only in case,
                    // whatever the JVM's default locale is.
                    state = state.toUpperCase(Locale.ROOT);
                    if (addedCountries.contains(state) == false)
                    {
                        addedCountries.add(state);
                        Map<String, Set<File>> typeToFiles = countryToFile.get(state);
                        if (typeToFiles == null)
                        {
                            typeToFiles = new HashMap<>();
                            countryToFile.put(state, typeToFiles);
                        }
                        Set<File> extnFiles = typeToFiles.get(extn);
                        if (extnFiles == null)
                        {
                            extnFiles = new HashSet<>();
                            typeToFiles.put(extn, extnFiles);
                        }
                        extnFiles.add(file);
                    }
                }
            }
        }

        List<String> lines = new ArrayList<>();
        lines.add("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        lines.add("<Creator>");
        for (Map.Entry<ACCountry, Map<String, Map<String, Set<File>>>> entry : stateToCountryAndFiles.entrySet())
        {
            lines.add("<Country" + " county=" + "\"" + "false" + "\" dataset=\"" + "NT" + "\" name=\""
                + entry.getKey().getIso2Name() + "\">");
            // Restarts at 1 for each country, so State index values number the areas within one
            // country in map iteration order.
            int index = 1;
            Map<String, Map<String, Set<File>>> stateToFile = entry.getValue();
            for (Map.Entry<String, Map<String, Set<File>>> stateEntry : stateToFile.entrySet())
            {
                // The area name goes through escapeXml, so a name such as A&B is written as
                // A&amp;B.
                lines.add("<State create=\"true\" index=\"" + index++ + "\" name=\"" + StringEscapeUtils.escapeXml(stateEntry.getKey()) + "\">");
                for (Map.Entry<String, Set<File>> typeEntry : stateEntry.getValue().entrySet())
                {
                    Set<File> files = typeEntry.getValue();
                    for (File file : files)
                    {
                        // Files from the rd pass become File elements, and files from the pt pass
                        // become PF elements.
                        String tage = typeEntry.getKey().equalsIgnoreCase("rd") ? "File" : "PF";
                        lines.add("<" + tage + " value=\"" + file.getName() + "\"/>");
                    }
                }
                lines.add("</State>");
            }
            lines.add("</Country>");
        }
        lines.add("</Creator>");
        // args[1] is the output directory; main needs both args[0] and args[1], or indexing args
        // throws ArrayIndexOutOfBoundsException.
        LineWriter.write(new File(args[1], "Creator_test.xml"), lines);
    }
}
