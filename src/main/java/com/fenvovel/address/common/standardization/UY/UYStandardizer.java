/*
 * Sets up Uruguay address standardization by reusing the US state, admin, street, unit-name and
 * postal standardizers plus a knowledge-based door-number standardizer, all assigned in the
 * constructor to fields inherited from RegionStandardizer. Country text resolves to Uruguay's ISO3
 * name, and queries pass through unchanged.
 */
package com.fenvovel.address.common.standardization.UY;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class UYStandardizer extends RegionStandardizer{
	public UYStandardizer() {

		this.stateStandardizer = new USStateStandardizer();
		this.adminStandardizer = new USAdminStandardizer();
		this.streetStandardizer = new USStreetStandardizer();
		// This standardizer compiles its prefix and suffix unit patterns only in
		// initialize(KnowledgeRepository), so it must be initialized before standardize is called.
		this.unitNameStandardizer = new USUnitNameStandardizer();
		this.postalStandardizer = new USPostalCodeStandandizer();
		this.doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
	}

	@Override
	public NormalizeName standardizeCountry(String country) {
		// The raw country text is kept as given, while the normalized value is always Uruguay's
		// ISO3 name, whatever the input.
		return new NormalizeName(country, ACCountry.URUGUAY.getIso3Name());
	}

	@Override
	public String removeRegionCodeFromQuery(String query) {
		return query;
	}

	@Override
	public int getMaxWordCount() {
		return 10;
	}

}
