/*
 * Rewrites a street's last word into a fuzzy street type taken from a per-language table in the
 * geocoding config, and returns a new Street built from the input.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class VDEUtil
{
    
    /**
     * get VE fuzzy street for special language
     * 
     * @param language
     * @param street
     * @return Street
     */
    public static Street getFuzzyStreet(ACLanguage language, Street street)
    {
    
        if (language == null || street == null)
        {
            return null;
        }
        
        // The table maps each language to a word-to-type map. A language without an entry makes
        // the method return null.
        Map<ACLanguage, Map<String, String>> mStdStreetTypes = GeocodingConfigHelper.getFuzzyStreetTypes();
        Street rStreet = new Street(street);
        Map<String, String> streetTypes = mStdStreetTypes.get(language);
        if (streetTypes == null)
        {
            return null;
        }
        // split drops runs of whitespace, so the rebuilt body uses single spaces. An empty body
        // gives an empty array, so the loop is skipped and the street comes back with an empty
        // body.
        String[] fields = StringUtils.split(rStreet.getBody());
        if (fields == null)
        {
            return null;
        }
        StringBuffer resultName = new StringBuffer();
        String fuzyStreetType = null;
        for (int i = 0; i < fields.length; i++)
        {
            if (i == fields.length - 1)
            {
                // Only the last word is looked up, and a word with no entry makes the whole result
                // null. For example, with St mapped to Street, "Main St" becomes "Main Street",
                // but "Main Road" gives null if Road is unmapped.
                fuzyStreetType = streetTypes.get(fields[fields.length - 1]);
                if (!streetTypes.containsKey(fields[fields.length - 1]))
                {
                    return null;
                }
                resultName.append(fuzyStreetType).append(" ");
            }
            else
            {
                resultName.append(fields[i]).append(" ");
            }
        }
        rStreet.setBody(StringUtils.trim(resultName.toString()));
        
        return rStreet;
    }
    
}
