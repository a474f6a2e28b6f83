/*
 * Enumerates the street component kinds used by the street scorers, each with a label string and a
 * distinct prime number, and holds a standalone generator for scorer tables. Labels repeat across
 * kinds: PT_STRONG and ST_STRONG both read STRONG, and PD_YES and PD_NO both read PD. Only the
 * prime tells kinds apart, and the product of two primes identifies the unordered pair. main
 * writes a default factor table covering every pair of valid prefix/suffix type combinations. It
 * then merges in values kept from an earlier table and writes the merged result.
 */
package com.fenvovel.onboard.search.address.score.street;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * <code>StreetScoreComponent</code> defines all street score components categorized as
 * StreetBodyType, PrefixStreetDirection, SuffixSreetDirection
 */
public enum StreetScoreComponent
    implements
        IScoreComponent
{
    /** street body type combined with prefix street type */
    PT_STRONG("STRONG", 2),
    /**
     * Primes climb 2, 3, 5 and so on, so a product such as PT_WEAK × ST_STRONG = 3 × 13 = 39 is
     * unique across prefix-suffix pairs.
     */
    PT_WEAK("WEAK", 3),
    PT_ROUTE("PTR", 5),
    PT_MISS("MISS", 7),
    PT_DOUBLE("DOUBLE", 11),
    
    ST_STRONG("STRONG", 13),
    ST_WEAK("WEAK", 17),
    ST_ROUTE("STR", 19),
    ST_MISS("MISS", 23),
    ST_DOUBLE("DOUBLE", 29),
    
    PD_YES("PD", 31),PD_NO("PD", 43),
    /** has prefix direction, and the standardized street body also has a prefix direction */
    PD_DOUBLE("PDD", 47),SD_YES("SD", 53),SD_NO("SD", 59);
    
    /**
     * Label used to build string keys such as WEAK_STRONG; it is not unique per constant.
     */
    private final String repStr;
    /**
     * Prime identity behind product-based hash codes and combination keys.
     */
    private final int repPrime;
    
    /**
     * prevents enum instances to be created outside this enum instance range
     */
    private StreetScoreComponent(String repStr, int repPrime)
    {
        this.repStr = repStr;
        this.repPrime = repPrime;
    }
    
    @Override
    public int getRepNumber()
    {
        return repPrime;
    }
    
    @Override
    public String getRepString()
    {
        return repStr;
    }
    
    /**
     * Writes a scorer map entry for every pair of street type components.
     * 
     * @throws IOException
     */
    private static void generateComponentPair(FileWriter writer)
        throws IOException
    {
        // PT_DOUBLE is left out. The set drops repeated keys, because these nine components carry
        // only six distinct labels (STRONG, WEAK, PTR, MISS, STR, DOUBLE), giving 36 lines.
        StreetScoreComponent[] array = new StreetScoreComponent[]
                { PT_STRONG, PT_WEAK, PT_ROUTE, PT_MISS, ST_STRONG, ST_WEAK, ST_ROUTE, ST_MISS, ST_DOUBLE };
        Set<String> set = new HashSet<String>();
        for (StreetScoreComponent one : array)
        {
            for (StreetScoreComponent another : array)
            {
                String key = one.getRepString() + "_" + another.getRepString();
                if (!set.contains(key))
                {
                    set.add(key);
                    String strLeft = "componentScorerMap.put(\"" + key + "\",";
                    // Left-justified to 35 characters so the constructor column lines up.
                    strLeft = String.format("%-35s", strLeft);
                    String strRight = "new StreetTypeScoreFactor(-1, 0.0f, 0.0f, 0.0f, 0.0f, null));";
                    writer.write(strLeft + strRight + "\n");
                }
            }
        }
    }
    
    /**
     * Writes a factor map entry for every pair of street type combinations.
     * 
     * @throws IOException
     */
    private static void generateCombinationTable(FileWriter writer)
        throws IOException
    {
        StreetScoreComponent[] pls =
                new StreetScoreComponent[]
                        { PT_STRONG, PT_WEAK, PT_ROUTE, PT_MISS, PT_DOUBLE };
        StreetScoreComponent[] streets =
                new StreetScoreComponent[]
                        { ST_STRONG, ST_WEAK, ST_ROUTE, ST_MISS, ST_DOUBLE };
        // Thirteen valid prefix-suffix combinations result, so the nested loop writes 13 × 13 =
        // 169 lines. Each line has the query combination first and the candidate second, in
        // HashMap iteration order.
        Map<Integer, List> combinationMap = generateStreetTypeCombinationMap(pls, streets);
        
        for (Map.Entry<Integer, List> entry1 : combinationMap.entrySet())
        {
            for (Map.Entry<Integer, List> entry2 : combinationMap.entrySet())
            {
                // StringUtils.join uses each enum's name, giving for example
                // PT_STRONG,ST_WEAK,PT_MISS,ST_DOUBLE inside the match pair.
                String combinationStr = StringUtils.join(entry1.getValue(), ",") + "," + StringUtils.join(entry2.getValue(), ",");
                String strLeft = "factorMap.put(new StreetComponentMatchPair(" + combinationStr + "),";
                strLeft = String.format("%-76s", strLeft);
                String strRight = "new ComponentScorer(0.0f));";
                writer.write(strLeft + strRight + "\n");
            }
        }
    }
    
    /**
     * Generates all valid combinations of prefix and suffix street types, keyed by the product of
     * their representation numbers.
     */
    private static Map<Integer, List> generateStreetTypeCombinationMap(StreetScoreComponent[] pts,
                                                                              StreetScoreComponent[] sts)
    {
        Map<Integer, List> paris = new HashMap<Integer, List>();
        for (StreetScoreComponent pt : pts)
        {
            for (StreetScoreComponent st : sts)
            {
                // Route prefixes pair only with a route or missing suffix type.
                if (pt == PT_ROUTE)
                {
                    if (st == ST_ROUTE || st == ST_MISS)
                    {
                        List<StreetScoreComponent> combin = new ArrayList<StreetScoreComponent>();
                        combin.add(pt);
                        combin.add(st);
                        paris.put(pt.getRepNumber() * st.getRepNumber(), combin);
                    }
                }
                else
                {
                    // For the other prefixes, route suffixes are excluded, a double prefix needs a
                    // missing suffix, and a double suffix needs a missing prefix. PT_STRONG and
                    // PT_WEAK each keep 3 suffixes, PT_MISS keeps 4 and PT_DOUBLE keeps 1.
                    if (st == ST_ROUTE)
                    {
                        continue;
                    }
                    if (pt == PT_DOUBLE && st != ST_MISS)
                    {
                        continue;
                    }
                    if (st == ST_DOUBLE && pt != PT_MISS)
                    {
                        continue;
                    }
                    List<StreetScoreComponent> combin = new ArrayList<StreetScoreComponent>();
                    combin.add(pt);
                    combin.add(st);
                    // Two combinations collide on this key only if they share both primes, which
                    // the separate prefix and suffix prime sets rule out.
                    paris.put(pt.getRepNumber() * st.getRepNumber(), combin);
                }
            }
        }
        return paris;
    }
    
    private static Map<Integer, List> generateDirectCombinationMap(StreetScoreComponent[] directionsL,
                                                                   StreetScoreComponent[] directionsR)
    {
        Map<Integer, List> paris = new HashMap<Integer, List>();
        for (StreetScoreComponent directionL : directionsL)
        {
            for (StreetScoreComponent directionR : directionsR)
            {
                // A double prefix direction is kept only with SD_NO. With three PD kinds and two
                // SD kinds as input, for instance, 5 combinations remain.
                if (directionL == PD_DOUBLE)
                {
                    if (directionR != SD_NO)
                    {
                        continue;
                    }
                }
                List<StreetScoreComponent> combin = new ArrayList<StreetScoreComponent>();
                combin.add(directionL);
                combin.add(directionR);
                paris.put(directionL.getRepNumber() * directionR.getRepNumber(), combin);
            }
        }
        return paris;
    }
    
    private static void combineWithExistValues(File newFile)
    {
        String existsFileName = "C:\\Temp\\score\\exists.txt";
        String outputFileName = "C:\\Temp\\score\\output.txt";
        Map<String, String> resultMap = readIn(new File(existsFileName));
        Map<String, String> newMap = readIn(newFile);
        for (Map.Entry<String, String> oldPair : resultMap.entrySet())
        {
            // Every key from the existing file must also appear in the freshly generated one;
            // otherwise the merge stops with a RuntimeException before anything is written.
            if (newMap.get(oldPair.getKey()) == null)
            {
                throw new RuntimeException("Unknown pattern found!!!!!!!");
            }
            else
            {
                // The value from the existing file replaces the generated default for the same
                // key.
                newMap.put(oldPair.getKey(), oldPair.getValue());
            }
        }
        
        try
        {
            FileWriter writer = new FileWriter(new File(outputFileName));
            for (Map.Entry<String, String> newPair : newMap.entrySet())
            {
                // Keys are padded to 86 characters; output order follows HashMap iteration, not
                // the order of either input file.
                String key = String.format("%-86s", newPair.getKey());
                writer.write(key + newPair.getValue() + "\n");
            }
            writer.close();
        }
        catch (IOException e)
        {
            // An I/O failure while writing is printed and the method returns normally.
            e.printStackTrace();
        }
    }
    
    private static Map<String, String> readIn(File file)
    {
        Map<String, String> map = new HashMap<String, String>();
        try (FileInputStream fis = new FileInputStream(file))
        {
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String strLine;
            while (null != (strLine = br.readLine()))
            {
                if (StringUtils.isEmpty(strLine))
                    continue;
                // Whitespace before a comma is removed so keys compare equal however they were
                // padded or spaced.
                strLine = strLine.replaceAll("\\s+,", ",");
                // The split is at the last occurrence of new. The key keeps the earlier new
                // StreetComponentMatchPair( text and the value is the scorer constructor. A
                // non-empty line without new makes substring throw.
                int index = strLine.lastIndexOf("new");
                map.put(strLine.substring(0, index).trim(), strLine.substring(index).trim());
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            // Read failures are printed and whatever was parsed so far is returned.
            e.printStackTrace();
        }
        return map;
    }
    
    public static void main(String[] args)
        throws IOException
    {
        File newFile = new File("C:\\Temp\\score\\output1.txt");
        FileWriter writer = new FileWriter(newFile);
        generateCombinationTable(writer);
        // The writer is closed before merging so the new file is fully written when readIn opens
        // it.
        writer.close();
        combineWithExistValues(newFile);
    }
}
