/*
 * Configures Norway address standardization by filling the inherited component slots with the US
 * state, admin, street, unit-name and postal-code standardizers plus a knowledge-based door-number
 * standardizer. Country text always maps to Norway's ISO3 name, queries pass through unchanged,
 * and the word limit is a fixed 10.
 */
package com.fenvovel.address.common.standardization.NO;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class NOStandardizer extends RegionStandardizer
{

    /**
     * Assigns the inherited fields, so each instance gets its own newly built component
     * standardizers.
     */
    public NOStandardizer()
    {
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new USAdminStandardizer();
        streetStandardizer = new USStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        postalStandardizer = new USPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }

    /**
     * Whatever text comes in, the normalized value is Norway's ISO3 name, with the raw input kept
     * as the first argument.
     */
    @Override
    public NormalizeName standardizeCountry(String country)
    {
        return new NormalizeName(country, ACCountry.NORWAY.getIso3Name());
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
