/*
 * Sets up address standardization for Moldova. It uses the US state, admin, street, unit-name and
 * postal-code standardizers and a knowledge-based door-number standardizer, and it always resolves
 * the country to Moldova.
 */
package com.fenvovel.address.common.standardization.MD;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class MDStandardizer extends RegionStandardizer {

	public MDStandardizer() {
		super();
		// These assignments come after super(), so they override any component standardizers that
		// the base constructor set.
		this.stateStandardizer = new USStateStandardizer();
		this.adminStandardizer = new USAdminStandardizer();
		this.streetStandardizer = new USStreetStandardizer();
		this.unitNameStandardizer = new USUnitNameStandardizer();
		this.postalStandardizer = new USPostalCodeStandandizer();
		this.doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
	}

	@Override
	public NormalizeName standardizeCountry(String original) {
		// Whatever string arrives, null included, the result pairs it with Moldova's ISO3 name.
		return new NormalizeName(original, ACCountry.MOLDOVA.getIso3Name());
	}

	@Override
	public String removeRegionCodeFromQuery(String str) {
		// No region code is removed, so the query comes back unchanged.
		return str;
	}

	@Override
	public int getMaxWordCount() {
		return 10;
	}

}
