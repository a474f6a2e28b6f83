/*
 * Configures address standardization for South Africa by reusing the US state, admin, street,
 * unit-name and postal standardizers together with the knowledge-based door-number standardizer,
 * set on inherited fields in the constructor. Country names resolve to one fixed code, queries are
 * returned untouched, and the word-count limit is ten.
 */
package com.fenvovel.address.common.standardization.ZA;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class ZAStandardizer extends RegionStandardizer {

	public ZAStandardizer() {
		this.stateStandardizer = new USStateStandardizer();
		this.adminStandardizer = new USAdminStandardizer();
		this.streetStandardizer = new USStreetStandardizer();
		this.unitNameStandardizer = new USUnitNameStandardizer();
		this.postalStandardizer = new USPostalCodeStandandizer();
		this.doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
	}

	@Override
	public NormalizeName standardizeCountry(String source) {
		// Whatever the source says, the result pairs it with South Africa's ISO3 name, so unknown
		// spellings still map here.
		return new NormalizeName(source, ACCountry.SOUTH_AFRICA.getIso3Name());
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
