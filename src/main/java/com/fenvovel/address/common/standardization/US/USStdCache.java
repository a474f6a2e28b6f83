/*
 * Adds US-specific street-body extraction on top of the US English standard cache.
 * getRealStreetBody re-standardizes multi-word bodies that carry a suffix street type or a prefix
 * direction. For route numbers, it cuts a short alphanumeric body down to its first digit run.
 */
package com.fenvovel.address.common.standardization.US;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;

import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;

/*
 * There are some special logics for StandardCache
 */

public class USStdCache extends RegionStdCache
{
    public USStdCache()
    {
        super(ACCountry.US, ACLanguage.ENGLISH);
    }
    
    @Override
    public String getRealStreetBody(Street street)
    {
        if (street == null)
        {
            return null;
        }
        
        // A multi-word body with a suffix street type is run through getStdStreet again. If that
        // finds a suffix type with no suffix direction, the inner body is returned directly.
        if (StringUtils.isNotEmpty(street.getSuffixStreetType()) && street.getBody().indexOf(" ") > 0)
        {
            Street suffixStreet = getStdStreet(street.getBody(), street.isRouteNumber());
            if (!suffixStreet.getSuffixStreetType().isEmpty() && suffixStreet.getSuffixDirection().isEmpty())
            {
                return suffixStreet.getBody();
            }
        }
        
        // With a prefix direction, the re-standardized street replaces street for the route-number
        // check and the final return.
        if (StringUtils.isNotEmpty(street.getPrefixDirection()) && street.getBody().indexOf(" ") > 0)
        {
            street = getStdStreet(street.getBody(), street.isRouteNumber());
        }

        if (street.isRouteNumber() && StringHelper.isAlphaNumeric(street.getBody()))
        {
            int umStartIndex = -1;
            int umEndIndex = -1;
            
            // Finds the first run of ASCII digits. umEndIndex is set only when a non-digit follows
            // the run, so a run that ends the body leaves it at -1 and the body is returned whole.
            for (int i = 0; i < street.getBody().length(); i++)
            {
                if (CharUtils.isAsciiNumeric(street.getBody().charAt(i)) == true)
                {
                    if (umStartIndex < 0)
                    {
                        umStartIndex = i;
                    }
                }
                else
                {
                    if (umStartIndex >= 0)
                    {
                        umEndIndex = i;
                        break;
                    }
                }
            }
            
            if (umEndIndex > umStartIndex)
            {
                int umSpan = umEndIndex - umStartIndex;
                int otherSpan = street.getBody().length() - umSpan;
                
                // Keeps only the digits when the other characters number fewer than three and no
                // more than the digits. For example, 95a has span 2 and other 1, so it gives 95;
                // ab12cd has other 4, so it stays whole.
                if (otherSpan < 3 && umSpan >= otherSpan)
                {
                    return street.getBody().substring(umStartIndex, umEndIndex);
                }
            }
        }
        
        return street.getBody();
    }
    
}
