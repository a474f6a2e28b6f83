/*
 * Reads brand tags from a text resource into a map from brand code to alias set, and can invert
 * such a map into one from term to brand code. The region-specific file
 * search/brandtags_<REGION>.txt is tried first, then search/brandtags.txt. Each non-comment line
 * is split on ':' into a brand code and a ';'-separated list of tag entries. The format of those
 * entries depends on whether the region is CN.
 */
package com.fenvovel.onboard.index.places.chainlabel;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.preprocess.AutoSuggestSpecialCharacterPreprocessor;
import com.fenvovel.onboard.commons.analyzers.preprocess.SpecialCharactersPreprocessor;
import com.fenvovel.onboard.commons.utils.PropertiesLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class CoSEBrandTag
{
    public static Map<String, Set<ChainAlias>> readBrandTagsFromCoSEFile() throws IOException
    {
        Map<String, Set<ChainAlias>> brandTags = new HashMap<String, Set<ChainAlias>>();
        
        ClassLoader cl = ChainLabelIndexer.class.getClassLoader();
        InputStream ins = PropertiesLoader.getInputStreamFrom(cl, "search/brandtags_"
                + Region.getCurrentRegion().name() + ".txt");
        if (ins == null)
        {
            ins = PropertiesLoader.getInputStreamFrom(cl, "search/brandtags.txt");
        }
        
        try
        {
            LineIterator liter = IOUtils.lineIterator(ins, "UTF-8");
            String line;
            String[] items;
            while (liter.hasNext())
            {
                line = liter.nextLine();
                Set<ChainAlias> tags = new HashSet<ChainAlias>();
                // Lines starting with "#" are skipped. Every other line needs a ':' after the
                // brand code, since items[1] is read.
                items = line.split(":");
                if (!StringUtils.startsWith(line, "#"))
                {
                    if (Region.is(Region.CN))
                    {
                        // CN entries take the form term|LANG; for example, "X:Foo|chi;Bar|eng"
                        // gives the aliases (Foo, CHI) and (Bar, ENG). An entry without '|' fails
                        // on btAlias[1].
                        String[] brandWithTagArr = items[1].split(";");
                        for (String btItem : brandWithTagArr)
                        {
                            String[] btAlias = btItem.split("\\|");
                            tags.add(new ChainAlias(btAlias[0], btAlias[1], false));
                        }
                    }
                    else
                    {
                        String[] brandWithTagArr = items[1].split(";");
                        for (String btItem : brandWithTagArr)
                        {
                            // In other regions only the text before any '=' is kept and tagged
                            // ENG; for example, "Foo=bar" gives (Foo, ENG).
                            String[] btAlias = btItem.split("=");
                            tags.add(new ChainAlias(btAlias[0], "ENG", false));
                        }
                    }
                    // Outside CN, the special-character variants of every tag are added as ENG
                    // aliases, and so is the preprocessed brand code. The variants are collected
                    // first because tags cannot be changed while it is being iterated.
                    if(!Region.is(Region.CN))
                    {
                        Set<String> spBrandNames = new HashSet<String>();
                        for(ChainAlias ca : tags)
                        {
                            spBrandNames.addAll(new AutoSuggestSpecialCharacterPreprocessor().preprocess(ca.term));
                        }
                        for(String sp : spBrandNames)
                        {
                            tags.add(new ChainAlias(sp, "ENG", false));
                        }
                        String spBrandCode = new SpecialCharactersPreprocessor().preprocess(items[0]).iterator().next();
                        if(spBrandCode != null)
                        {
                            tags.add(new ChainAlias(spBrandCode, "ENG", false));
                        }
                    }
                    // A later line with the same brand code replaces the tags of the earlier one.
                    brandTags.put(items[0], tags);
                }
            }
        }
        catch (IOException e)
        {
            System.out.println("failed to read /brandtags.txt");
            throw e;
        }
        finally
        {
            IOUtils.closeQuietly(ins);
        }
        System.out.println("Size of brandtags=" + brandTags.size());
        
        return brandTags;
    }
    
    /**
     * Maps every tag term to its brand code. A term listed under several brands keeps whichever
     * brand the HashMap iteration visits last, so which brand wins is not fixed.
     */
    public static Map<String,String> createBrandTagsInvertedMap(Map<String, Set<ChainAlias>> brandTags)
    {
        Map<String, String> individualTags = new HashMap<String, String>();
        for (Map.Entry<String, Set<ChainAlias>> e : brandTags.entrySet())
        {
            String brandcode = e.getKey();
            for (ChainAlias label : e.getValue())
            {
                individualTags.put(label.term, brandcode);
            }
        }
        System.out.println("Size of individualTags=" + individualTags.size());
        
        return individualTags;
    }
}
