/*
 * Configures Puerto Rico address standardization by filling the inherited component slots with the
 * US state, admin, street, unit-name and postal-code standardizers plus a knowledge-based
 * door-number standardizer. Country text always maps to Puerto Rico's ISO3 name, queries pass
 * through unchanged, and the word limit is a fixed 10.
 */
package com.fenvovel.address.common.standardization.PR;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

import java.util.regex.Pattern;

public class PRStandardizer extends RegionStandardizer
{

    private static final Pattern COUNTRY_PATTERN = Pattern.compile("(.{2,})[\\s\\p{Punct}](mx|mex|mexico|m\u00e9xico)$");

    /**
     * Assigns the inherited fields, so each instance gets its own newly built component
     * standardizers, the same set the other US-based regions use.
     */
    public PRStandardizer()
    {
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new USAdminStandardizer();
        streetStandardizer = new USStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        postalStandardizer = new USPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }

    /**
     * Whatever text comes in, the normalized value is Puerto Rico's ISO3 name, with the raw input
     * kept as the first argument.
     */
    @Override
    public NormalizeName standardizeCountry(String country)
    {
        return new NormalizeName(country, ACCountry.PUERTORICO.getIso3Name());
    }

    /**
     * No region code is stripped; the same query string is returned.
     */
    @Override
    public String removeRegionCodeFromQuery(final String query)
    {
        return query;
    }

    @Override
    public int getMaxWordCount()
    {
        return 10;
    }

}
