package com.fenvovel.search.knowledge.country;

/**+
 * interface to provide country knowledge
 * 
 * 1) getCountry function returns the ISO3 code of the country whose normalized name matches
 * the given name. Use this function to detect country region in the query.
 * 
 * 2) getCountryName function returns the name of the country in the given ISO3 language.
 * 
 */
public interface CountryKnowledgeRepository {

	/**+
	 * This function returns the ISO-3 code of the country with the provided name, or null if none matches.
	 * 
	 * @param country
	 * @return
	 */
	public CountryKnowledgeType getCountry(String country);
	
	/**+
	 * This function returns the name of the country in target language, or null if it is not known.
	 *  
	 *  	ISO3 for generic language given:
	 *  	English=ENG(QAG), French=FRE, Italian=ITA, German=GER, Russian=RUS, Chinese=CHI, Japanese=JPN, Spanish=SPA, Korean=KOR, Brazilian=POR(QQB)
	 * 
	 * @param country_iso3
	 * @param language_iso3
	 * @return
	 */
	public String getCountryName(String country_iso3, String language_iso3);
}
