/*
 * Sets up Hungarian address standardization. It fills every inherited component field with a US
 * standardizer for state, admin, street, unit name and postal code, and a knowledge-based
 * door-number standardizer. Only the country name is specific to Hungary.
 */
package com.fenvovel.address.common.standardization.HU;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class HUStandardizer extends RegionStandardizer
{
    public HUStandardizer()
    {
        // Each component is a new instance owned by this region standardizer.
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new USAdminStandardizer();
        streetStandardizer = new USStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        postalStandardizer = new USPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }

    @Override
    public NormalizeName standardizeCountry(String country)
    {
        // The input country text is paired with Hungary's ISO3 name whatever it says.
        return new NormalizeName(country, ACCountry.HUNGARY.getIso3Name());
    }

    @Override
    public String removeRegionCodeFromQuery(String query)
    {
        // The query comes back unchanged, with no region code stripped.
        return query;
    }

    @Override
    public int getMaxWordCount()
    {
        return 10;
    }
}
