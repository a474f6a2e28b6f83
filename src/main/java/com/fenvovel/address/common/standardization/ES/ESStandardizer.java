/*
 * Region standardizer for Spain that fills the inherited standardizer fields with US state, admin,
 * unit-name and postal implementations, a knowledge-based door-number standardizer and the Spanish
 * street standardizer. Country input always maps to Spain's ISO3 name, queries pass through
 * unchanged, and the word cap is a fixed 10.
 */
package com.fenvovel.address.common.standardization.ES;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class ESStandardizer extends RegionStandardizer {

	public ESStandardizer() {
		super();
		// ES uses US admin standardizer for now
		stateStandardizer = new USStateStandardizer();
		adminStandardizer = new USAdminStandardizer();
		// The street field takes ESStreetStandardizer, which rewrites apostrophe forms before
		// handing the name to US street rules.
		streetStandardizer = new ESStreetStandardizer();
		unitNameStandardizer = new USUnitNameStandardizer();
		postalStandardizer = new USPostalCodeStandandizer();
		doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
	}

	@Override
	public NormalizeName standardizeCountry(String country) {
		// The input is not checked: any string, even another country's name, is paired with
		// Spain's ISO3 name.
		return new NormalizeName(country, ACCountry.SPAIN.getIso3Name());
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
