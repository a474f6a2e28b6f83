/*
 * Sets up Greek address standardization. It uses the Greek postal-code parser together with the US
 * state, admin, street and unit-name standardizers and a knowledge-based door-number standardizer.
 * The country name always resolves to Greece.
 */
package com.fenvovel.address.common.standardization.GR;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class GRStandardizer extends RegionStandardizer
{
    public GRStandardizer()
    {
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new USAdminStandardizer();
        streetStandardizer = new USStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        // This is the only Greek-specific component; it splits codes like "10431" into "104" and
        // "31".
        postalStandardizer = new GRPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }

    @Override
    public NormalizeName standardizeCountry(String country)
    {
        // The given country text is kept as is and paired with Greece's ISO3 name.
        return new NormalizeName(country, ACCountry.GREECE.getIso3Name());
    }

    @Override
    public String removeRegionCodeFromQuery(String query)
    {
        // No region code is removed from the query.
        return query;
    }

    @Override
    public int getMaxWordCount()
    {
        return 10;
    }
}
