package com.fenvovel.search.knowledge.country;

/**+
 * Country knowledge holding the ISO3 code of a country.
 *
 *
 */
public class CountryKnowledgeType {
	
	/**
	 * Kept exactly as given; the constructor neither validates nor changes case.
	 */
	private String iso3_code;
	
	public CountryKnowledgeType(String iso3_code) {
		this.iso3_code = iso3_code;
	}

	/**
	 * Returns the ISO 3166-1 country code
	 * 
	 * @return
	 */
	public String getIso3_code() {
		return iso3_code;
	}

	public void setIso3_code(String iso3_code) {
		this.iso3_code = iso3_code;
	}

	@Override
	public String toString() {
		return "CountryKnowledgeType [iso3_code=" + iso3_code + "]";
	}

	

}
