/*
 * Configures address standardization for the Virgin Islands with the US component standardizers
 * and a knowledge-based door standardizer, and trims a US country name from search queries.
 * removeRegionCodeFromQuery tries three case-sensitive patterns in a fixed order and returns text
 * built from the first full match, so only lowercase country words are recognised; anything else
 * comes back as given.
 */
package com.fenvovel.address.common.standardization.VI;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class VIStandardizer extends RegionStandardizer {

	public VIStandardizer() {
		this.stateStandardizer = new USStateStandardizer();
		this.adminStandardizer = new USAdminStandardizer();
		this.streetStandardizer = new USStreetStandardizer();
		this.unitNameStandardizer = new USUnitNameStandardizer();
		this.postalStandardizer = new USPostalCodeStandandizer();
		this.doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
	}

	@Override
	public NormalizeName standardizeCountry(String source) {
		return new NormalizeName(source, ACCountry.VIRGINISLANDS.getIso3Name());
	}

	@Override
	public String removeRegionCodeFromQuery(String query) {
		if (StringUtils.isEmpty(query)) {
			return query;
		}
		// A single run of letters has no separator, digit or space, so none of the patterns below
		// could match it.
		if (StringUtils.isAlpha(query) && query.indexOf(' ') < 0) {
			return query;
		}

		Matcher matcher = null;
		// Country after a space or punctuation at the end: "st thomas usa" gives "st thomas".
		if ((matcher = VIStandardizer.COUNTRY_PATTERN.matcher(query)).matches()) {
			return matcher.group(1);
		}
		// Reached when a postal code runs straight into the country name: "st thomas 00802usa"
		// gives "st thomas 00802".
		if ((matcher = VIStandardizer.COUNTRY_PATTERN2.matcher(query)).matches()) {
			return matcher.group(1);
		}
		// Country between place and postal code: "st thomas usa 00802-1234" gives "st thomas
		// 00802-1234", the country group being dropped and a space rejoining the parts.
		if ((matcher = VIStandardizer.COUNTRY_PATTERN3.matcher(query)).matches()) {
			return matcher.group(1) + " " + matcher.group(3);
		}
		return query;
	}

	// Patterns that locate a US country name in the query so it can be stripped
	private static final Pattern COUNTRY_PATTERN = Pattern
			.compile("(.{2,})[\\s\\p{Punct}](us|u s|usa|united states|the united states)$");
	private static final Pattern COUNTRY_PATTERN2 = Pattern
			.compile("(.+\\d{4,5})[\\s\\p{Punct}]?(us|u s|usa|united states|the united states)");
	private static final Pattern COUNTRY_PATTERN3 = Pattern
			.compile("(.{2,})\\s(us|u s|usa|united states|the united states)[\\s\\p{Punct}]?(\\d{4,5}[\\s-]?\\d+)$");

	@Override
	public int getMaxWordCount() {
		return 5;
	}

}
