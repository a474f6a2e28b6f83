/*
 * Returns one cached MinedDataReader per country, building a BinaryMinedDataReader on the first
 * request.
 */
package com.fenvovel.search.knowledge.mining.reader;

import com.fenvovel.address.common.datatype.ACCountry;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MinedDataReaderFactory
{

    private static Map<ACCountry, MinedDataReader> countryReaderMap = new HashMap<ACCountry, MinedDataReader>();
    
    public static MinedDataReader getMinedDataReader(ACCountry country)
    {
        MinedDataReader minedDataReader = countryReaderMap.get(country);
        if (minedDataReader == null)
        {
            try
            {
                minedDataReader = new BinaryMinedDataReader(country);
            }
            catch (IOException e)
            {
                System.out.println("Error retriving mined street data for:" + country);
                e.printStackTrace();
            }
            // A failed build caches null. Because get also returns null for that entry, the next
            // call tries to build again, and the caller receives null in the meantime.
            countryReaderMap.put(country, minedDataReader);
        }
        return minedDataReader;
    }
}
