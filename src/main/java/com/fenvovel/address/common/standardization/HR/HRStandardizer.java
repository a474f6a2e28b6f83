/*
 * Sets up Croatian address standardization. It uses the Croatian postal-code parser together with
 * the US state, admin, street and unit-name standardizers and a knowledge-based door-number
 * standardizer. The country always resolves to Croatia.
 */
package com.fenvovel.address.common.standardization.HR;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class HRStandardizer extends RegionStandardizer
{
    public HRStandardizer()
    {
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new USAdminStandardizer();
        streetStandardizer = new USStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        // This is the only Croatia-specific component; it accepts codes such as "HR-10000" or
        // "10000".
        postalStandardizer = new HRPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }
    @Override
    public NormalizeName standardizeCountry(String country)
    {
        // Any country text is paired with Croatia's ISO3 name without being checked.
        return new NormalizeName(country, ACCountry.CROATIA.getIso3Name());
    }

    @Override
    public String removeRegionCodeFromQuery(String query)
    {
        // The query is returned exactly as given.
        return query;
    }

    @Override
    public int getMaxWordCount()
    {
        return 10;
    }
}
