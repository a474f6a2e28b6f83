/*
 * Sets up address standardization for ACCountry.NORTHERN_CYPRUS. Every inherited component slot
 * gets a US standardizer except the door slot, which gets KnowledgeBasedDoorNumberStandardizer.
 * Country text maps to that country's ISO3 name, and queries are not altered.
 */
package com.fenvovel.address.common.standardization.NC;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class NCStandardizer extends RegionStandardizer
{

    public NCStandardizer()
    {
        super();
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new USAdminStandardizer();
        streetStandardizer = new USStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        // Postal codes here are parsed by the US postal standardizer, as in the Mexico and
        // Macedonia setups.
        postalStandardizer = new USPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();

    }

    @Override
    public NormalizeName standardizeCountry(String country)
    {

        // The country argument is only carried along as the raw value and never changes which ISO3
        // name is returned.
        return new NormalizeName(country, ACCountry.NORTHERN_CYPRUS.getIso3Name());
    }

    public String removeRegionCodeFromQuery(String query)
    {
        return query;
    }

    @Override
    public int getMaxWordCount()
    {
        return 10;
    }

}
