/*
 * Sets up address standardization for Ireland. The constructor fills the component slots inherited
 * from RegionStandardizer, and the overrides pin the country to Ireland, pass queries through
 * unchanged and report a word limit of 10.
 */
package com.fenvovel.address.common.standardization.IE;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

/**
 * IEStandardizer, standardize all the attributes for address in Ireland.
 *
 */
public class IEStandardizer extends RegionStandardizer {

    /**
     * Every component slot gets a fresh instance here, so each IEStandardizer owns its own
     * component objects rather than sharing them with other regions.
     */
    public IEStandardizer() {
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new USAdminStandardizer();
        streetStandardizer = new USStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        postalStandardizer = new USPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }

    @Override
    public NormalizeName standardizeCountry(String country) {
        // The input is kept only as the raw text. The normalized value is always Ireland's ISO3
        // name, so "Eire" and "Italy" both come back with that same value.
        return new NormalizeName(country, ACCountry.IRELAND.getIso3Name());
    }

    @Override
    public String removeRegionCodeFromQuery(String query) {
        // No region code is stripped, so the caller gets back the very same query string.
        return query;
    }

    @Override
    public int getMaxWordCount() {
        return 10;
    }

}
