package com.fenvovel.search.knowledge.country;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**+
 * Base implementation of {@link CountryKnowledgeRepository}.  This class
 * contains all the framework to interact with the store.  The initialization
 * is triggered by the {@link CountryKnowledgeRepositoryFactory} and is implemented
 * by the sub class.
 */
public abstract class AbstractCountryKnowledgeRepository implements
		CountryKnowledgeRepository {

	protected Map<String,String> translatedNameISOmap = new HashMap<String,String>(); 
	protected Map<String,Map<String,String>> ctryLangTransMap = new HashMap<String,Map<String,String>> ();

	/**
	 * Subclasses fill translatedNameISOmap and ctryLangTransMap here; both lookup methods read
	 * only these maps, so they return null until this has run.
	 */
	abstract void initialize() throws IOException;
	
	@Override
	public CountryKnowledgeType getCountry(String country) {

		if (StringUtils.trimToNull(country) == null) {
			return null;
		}

		String lowerCountry = country.toLowerCase().trim();
		// Stored keys went through CountryNameNormalizer.normalize, so the query must pass through
		// the same normalizer to match.
		String iso = translatedNameISOmap.get(CountryNameNormalizer.normalize(lowerCountry));
		if (iso ==null) {
			return null;
		} else {
			return new CountryKnowledgeType(iso);
		}
		
	}

	// pairs of ISO 639-2 bibliographic and terminology language codes
	protected String[][] BT = {
			{"ALB", "SQI"}, {"ARM", "HYE"}, {"BAQ", "EUS"}, {"BUR", "MYA"}, {"CHI","ZHO"}, 
			{"CZE", "CES"}, {"DUT", "NLD"}, {"FRE", "FRA"}, {"GEO", "KAT"}, {"GER", "DEU"}, 
			{"GRE", "ELL"}, {"ICE", "ISL"}, {"MAC", "MKD"}, {"MAO", "MRI"}, {"MAY", "MSA"}, 
			{"PER", "FAS"}, {"RUM", "RON"}, {"SLO", "SLK"}, {"TIB", "BOD"}, {"WEL", "CYM"}
		};

	@Override
	public String getCountryName(String country_iso3, String language_iso3) {
		String countryName = null;
		// Both codes must be non-blank and exactly three characters; anything else returns null
		// without a lookup.
		if (StringUtils.trimToNull(country_iso3) == null ||
				StringUtils.trimToNull(language_iso3) == null ||
				country_iso3.length() != 3 || language_iso3.length() != 3) {
			return null;
		}
		Map<String,String> transMap = ctryLangTransMap.get(country_iso3.toUpperCase());

		if (transMap == null){
			return null;
		}
		countryName = transMap.get(language_iso3.toUpperCase());
		// Falls back to the paired code, so a request for "GER" also finds a name stored under
		// "DEU".
		if(countryName == null) {
			countryName = transMap.get(getAlternateLangISO(language_iso3.toUpperCase()));
		}
		return countryName;
	}

	/**
	 * Returns the other code of the bibliographic/terminology pair, or null if the code has no pair.
	 */
	private String getAlternateLangISO(String iso) {
		// Matching is case-sensitive against the upper-case table, which is why callers upper-case
		// first.
		for (int i =0; i< BT.length ; i++) {
			if(BT[i][0].equals(iso)) {
				return BT[i][1];
			} else if (BT[i][1].equals(iso)) {
				return BT[i][0];
			} 
		}
		
		return null;
	}

	
}
