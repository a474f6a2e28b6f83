/*
 * Configures address standardization for Serbia by reusing the US state, admin, street, unit name
 * and postal code standardizers, plus a knowledge-based door number standardizer. Every country
 * input resolves to Serbia's ISO3 name, queries pass through unchanged, and the word count limit
 * is fixed.
 */
package com.fenvovel.address.common.standardization.RS;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class RSStandardizer extends RegionStandardizer {

    public RSStandardizer() {

        // The parent constructor runs first, so these assignments replace any components it set;
        // they must be in place before any standardize call uses them.
        super();
        this.stateStandardizer = new USStateStandardizer();
        this.adminStandardizer = new USAdminStandardizer();
        this.streetStandardizer = new USStreetStandardizer();
        this.unitNameStandardizer = new USUnitNameStandardizer();
        this.postalStandardizer = new USPostalCodeStandandizer();
        this.doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }

    /**
     * The input is kept as given and paired with Serbia's ISO3 name, so any spelling, even an
     * unrelated one, resolves to the same country.
     */
    @Override
    public NormalizeName standardizeCountry(String input) {

        return new NormalizeName(input, ACCountry.SERBIA.getIso3Name());
    }

    /**
     * No region code is stripped here; the query comes back unchanged.
     */
    @Override
    public String removeRegionCodeFromQuery(String query) {

        return query;
    }

    /**
     * A fixed limit of 10 that does not depend on the query.
     */
    @Override
    public int getMaxWordCount() {

        return 10;
    }

}
