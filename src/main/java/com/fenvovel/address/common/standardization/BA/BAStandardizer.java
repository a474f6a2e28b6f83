/*
 * Sets up address standardization for Bosnia and Herzegovina, using the US state, admin, street,
 * unit-name and postal-code standardizers and a knowledge-based door-number standardizer. Any
 * country text maps to that country's ISO3 name, queries pass through unchanged, and the word
 * limit is fixed at 10.
 */
package com.fenvovel.address.common.standardization.BA;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class BAStandardizer extends RegionStandardizer {
	
	/**
	 * Fills the inherited RegionStandardizer fields, and each instance gets separate component
	 * objects.
	 */
	public BAStandardizer() {
		stateStandardizer = new USStateStandardizer();
		adminStandardizer = new USAdminStandardizer();
		streetStandardizer = new USStreetStandardizer();
		unitNameStandardizer = new USUnitNameStandardizer();
		postalStandardizer = new USPostalCodeStandandizer();
		
		doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
	}

	@Override
	public NormalizeName standardizeCountry(String country) {
		// The input string is kept, and the paired code is always the BOSNIA_HERZEGOVINA ISO3
		// name, so "Bosnia" and "BiH" give the same code.
		return new NormalizeName(country, ACCountry.BOSNIA_HERZEGOVINA.getIso3Name());
	}

	@Override
	public int getMaxWordCount() {
		// A fixed limit that does not depend on the query.
		return 10;
	}

	@Override
	public String removeRegionCodeFromQuery(String query) {
		// Returns the very same string, so any region code is kept and a null query comes back as
		// null.
		return query;
	}

}
