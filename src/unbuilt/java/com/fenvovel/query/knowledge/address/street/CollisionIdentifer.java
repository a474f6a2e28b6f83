/*
 * Loads a per-country set of street-type words that also occur as administrative area names, and
 * answers whether a given word is in it. The static block reads a tab-separated resource chosen by
 * the current region. It lowercases and trims the second column and groups it under the country
 * parsed from the first. isStreetTypeCollisonWithAdmin lowercases its argument and checks that
 * set. Read failures are only printed, so the map holds whatever lines were loaded before them.
 */
package com.fenvovel.query.knowledge.address.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public final class CollisionIdentifer
{
    /**
     * Filled only by the static block; a country with no lines in the resource has no entry at
     * all, not an empty set.
     */
    private static Map<ACCountry, Set<String>> COLLISTION_MAPPER = new HashMap<ACCountry, Set<String>>();
    
    static
    {
        InputStreamReader reader = null;
        try
        {
            // The region appears twice in the path, so region X gives
            // search/X/X_streettype_admin_collision.txt; a missing resource leaves the map empty
            // and every lookup false.
            InputStream streetTypeStream = SearchResourceLoader
                    .getResourceAsStream("search/" + Region.getCurrentRegion() + "/" + Region.getCurrentRegion()
                            + "_streettype_admin_collision.txt");
            
            if (streetTypeStream == null)
            {
                System.out.println("Please check if current region has the street type collision config file....");
            }
            else
            {
                reader = new InputStreamReader(streetTypeStream, "utf-8");
                LineIterator streetTypeIter = new LineIterator(reader);
                while (streetTypeIter.hasNext())
                {
                    try
                    {
                        String record = streetTypeIter.nextLine();
                        if (StringUtils.isEmpty(record))
                        {
                            continue;
                        }
                        // Adjacent tabs collapse into one separator; a line with a single field
                        // makes values[1] throw, and the inner catch skips just that line while
                        // reading continues.
                        String[] values = StringUtils.split(record, "\t");
                        ACCountry country = ACCountry.parse(values[0]);
                        String colliedName = StringUtils.lowerCase(StringUtils.trim(values[1]));
                        
                        Set<String> colliedNames = COLLISTION_MAPPER.get(country);
                        if (CollectionUtils.isEmpty(colliedNames))
                        {
                            colliedNames = new HashSet<String>();
                            COLLISTION_MAPPER.put(country, colliedNames);
                        }
                        colliedNames.add(colliedName);
                        
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing the reader also releases the resource stream it wraps, whether the loop
            // ended normally or by an exception.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
    }
    
    /**
     * A null streetType lowercases to null, which no stored name equals because stored names come
     * from split fields, so the answer is false.
     */
    public static boolean isStreetTypeCollisonWithAdmin(ACCountry country, String streetType)
    {
        if (COLLISTION_MAPPER.get(country) == null)
        {
            return false;
        }
        return COLLISTION_MAPPER.get(country).contains(StringUtils.lowerCase(streetType));
    }
    
}
