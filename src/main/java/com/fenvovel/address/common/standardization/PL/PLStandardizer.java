/*
 * Configures Poland address standardization with the US state, admin, street and unit-name
 * standardizers, a knowledge-based door-number standardizer, and a Polish postal-code standardizer
 * in place of the US one. Country text always maps to Poland's ISO3 name, queries pass through
 * unchanged, and the word limit is a fixed 10.
 */
package com.fenvovel.address.common.standardization.PL;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class PLStandardizer extends RegionStandardizer
{

    /**
     * Only the postal slot differs from the other regions, so Polish two-plus-three-digit codes
     * get split into prefix and suffix.
     */
    public PLStandardizer()
    {
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new USAdminStandardizer();
        streetStandardizer = new USStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        postalStandardizer = new PLPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }

    /**
     * Any input maps to Poland's ISO3 name; the raw text is kept as the first argument.
     */
    @Override
    public NormalizeName standardizeCountry(String country)
    {
        return new NormalizeName(country, ACCountry.POLAND.getIso3Name());
    }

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
