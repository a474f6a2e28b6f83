/*
 * Wires up the US component standardizers and handles country-level text. Every country value
 * normalizes to the US ISO3 name, and removeRegionCodeFromQuery strips a US country word from a
 * query, keeping any postal code that follows it.
 */
package com.fenvovel.address.common.standardization.US;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class USStandardizer extends RegionStandardizer
{
    private static final Pattern COUNTRY_PATTERN = Pattern.compile("(.{2,})[\\s\\p{Punct}](us|u s|usa|united states|the united states)$");
    private static final Pattern COUNTRY_PATTERN2 = Pattern.compile("(.+\\d{4,5})[\\s\\p{Punct}]?(us|u s|usa|united states|the united states)");
    private static final Pattern COUNTRY_PATTERN3 = Pattern.compile("(.{2,})\\s(us|u s|usa|united states|the united states)[\\s\\p{Punct}]?(\\d{4,5}[\\s-]?\\d+)$");

    /**
     * Fills the inherited component slots. Door numbers go through
     * KnowledgeBasedDoorNumberStandardizer, not USDoorNumberStandardizer.
     */
    public USStandardizer()
    {
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new USAdminStandardizer();
        streetStandardizer = new USStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        postalStandardizer = new USPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }
    
    @Override
    public NormalizeName standardizeCountry(String value)
    {
        // The input is kept only as the raw text. The normalized value is always the US ISO3 name,
        // whatever the input says.
        return new NormalizeName(value, ACCountry.US.getIso3Name());
    }
    
    @Override
    public String removeRegionCodeFromQuery(String queryString)
    {
        if (StringUtils.isEmpty(queryString))
        {
            return queryString;
        }
        
        // A single alphabetic word, such as usa on its own, is returned unchanged rather than
        // stripped to nothing.
        if (StringUtils.isAlpha(queryString) && queryString.indexOf(' ') < 0)
        {
            return queryString;
        }
        
        Matcher matcher = null;
        
        // The patterns are lowercase and case-sensitive, and are tried in order against the whole
        // string. For example, 123 main st, usa gives 123 main st, with its comma kept.
        if ((matcher = COUNTRY_PATTERN.matcher(queryString)).matches())
        {
            return matcher.group(1);
        }
        
        // Catches a country word glued to a 4 to 5 digit code, as in springfield 12345usa.
        // COUNTRY_PATTERN misses that case because no separator precedes the country word.
        if ((matcher = COUNTRY_PATTERN2.matcher(queryString)).matches())
        {
            return matcher.group(1);
        }
        
        if ((matcher = COUNTRY_PATTERN3.matcher(queryString)).matches())
        {
            // Handles the country before the code: austin tx usa 78701 becomes austin tx 78701.
            return matcher.group(1) + " " + matcher.group(3);
        }
        
        return queryString;
    }
    
    @Override
    public int getMaxWordCount()
    {
        return 5;
    }
}
