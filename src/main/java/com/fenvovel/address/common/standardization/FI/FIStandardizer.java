/*
 * Region standardizer for Finland that fills the standardizer fields inherited from
 * RegionStandardizer with US state, admin, street, unit-name and postal implementations, plus a
 * knowledge-based door-number standardizer. Country input always maps to Finland's ISO3 name,
 * queries pass through unchanged, and the word cap is a fixed 10.
 */
package com.fenvovel.address.common.standardization.FI;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class FIStandardizer extends RegionStandardizer {

	public FIStandardizer() {
		// The fields are assigned after super() returns, so these choices replace any values the
		// parent constructor sets.
		super();
		// FI uses US admin standardizer for now
		stateStandardizer = new USStateStandardizer();
		adminStandardizer = new USAdminStandardizer();
		streetStandardizer = new USStreetStandardizer();
		unitNameStandardizer = new USUnitNameStandardizer();
		postalStandardizer = new USPostalCodeStandandizer();
		doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
	}

	@Override
	public NormalizeName standardizeCountry(String country) {
		// The input is not checked: any string, even another country's name, is paired with
		// Finland's ISO3 name.
		return new NormalizeName(country, ACCountry.FINLAND.getIso3Name());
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
