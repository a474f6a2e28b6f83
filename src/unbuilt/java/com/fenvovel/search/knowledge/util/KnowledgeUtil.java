/*
 * Eager singleton holding country, region and language knowledge loaded from two properties files
 * when the class loads. knowledgeImport.properties fills countryMap, regionCountryMap,
 * countryLangMap, langCountryMap and prop. streetDrop.properties fills droppedLangMap. The public
 * getters read these maps, and most normalize codes to exactly three uppercase chars.
 * loadMiscResource resolves data files for the other knowledge classes through root properties
 * held in prop.
 */
package com.fenvovel.search.knowledge.util;

import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.search.knowledge.datatype.StreetDropType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class KnowledgeUtil {
	private static String[] regions = null;
	/**
	 * It is created during class initialization, so both properties files are read the first time
	 * any static member is used.
	 */
	private static KnowledgeUtil instance = new KnowledgeUtil();
	private Map<String, String> countryMap = new HashMap<String, String>();
	private Map<String, Set<String>> countryLangMap = new HashMap<String, Set<String>>();
	private Map<String, Set<String>> langCountryMap = new HashMap<String, Set<String>>();
	private Map<String, Set<String>> regionCountryMap = new HashMap<String, Set<String>>();
	private Map<String, StreetDropType> droppedLangMap = new HashMap<String, StreetDropType>();

	public static KnowledgeUtil getInstance() {
		return instance;
	}
	
	/**
	 * Keeps the knowledgeImport.properties contents for later lookups such as MULTI_LANGUAGE,
	 * <country>_lang and the root paths used by loadMiscResource.
	 */
	Properties prop;

	private KnowledgeUtil() {
		loadCountryMap();
		loadDroppedCountries();
	}

	private void loadDroppedCountries() {
		// This local Properties object shadows the field, so the field prop keeps only
		// knowledgeImport.properties.
		Properties prop = new Properties();
		InputStream input = null;

		try {
			input = SearchResourceLoader
					.getResourceAsStream("misc/knowledge-core/others/streetDrop.properties");
			// load a properties file
			prop.load(input);
			loadDropTypeMap("drop.lang.frequently", StreetDropType.FREQUENTLY,
					prop);
			loadDropTypeMap("drop.lang.rarely", StreetDropType.RARELY, prop);
			loadDropTypeMap("drop.lang.never", StreetDropType.NEVER, prop);
		} catch (Exception e) {
			System.out.println("Could not load properties file.");
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	private void loadDropTypeMap(String propertyName,
			StreetDropType streetDropType, Properties properties) {
		// Codes are stored exactly as written, while getStreetDropType looks them up uppercased,
		// so entries must be uppercase. A language listed under two properties keeps the type from
		// the later call.
		String[] languages = properties.getProperty(propertyName).split(",");
		for (int i = 0; i < languages.length; i++) {
			droppedLangMap.put(languages[i], streetDropType);
		}
	}

	private void loadCountryMap() {
		prop = new Properties();
		InputStream input = null;

		try {

			input = SearchResourceLoader
					.getResourceAsStream("misc/knowledge-core/others/knowledgeImport.properties");

			// load a properties file
			prop.load(input);

			// REGIONS and each region named in it must be present: a missing one throws
			// NullPointerException, which this method does not catch, so it escapes the
			// constructor.
			regions = prop.getProperty("REGIONS").split(",");

			for (int i = 0; i < regions.length; i++) {
				Set<String> countrySet = new HashSet<String>();
				regionCountryMap.put(regions[i], countrySet);
				// The region value is split on either ':' or ','. Tokens are not trimmed, so
				// spaces become part of the codes.
				String[] str = prop.getProperty(regions[i]).split(":|,");

				for (int j = 0; j < str.length; j++) {
					countrySet.add(str[j]);
					// A country listed under two regions appears in both region sets, but
					// countryMap keeps only the region processed last.
					countryMap.put(str[j], regions[i]);
				}
			}

			Set<String> countries = countryMap.keySet();

			for (String country : countries) {
				// Example: with DEU_lang=GER,ENG, countryLangMap maps DEU to [GER, ENG] in that
				// order, and langCountryMap gains DEU under both GER and ENG.
				String langProp = prop.getProperty(country + "_lang");

				if (StringUtils.trimToNull(langProp) == null) {
					continue;
				}
				
				String[] languages = langProp.split(",");
				Set<String> languageSet = countryLangMap.get(country);

				if (languageSet == null) {
					languageSet = new LinkedHashSet<String>();
				}

				for (int i = 0; i < languages.length; i++) {
					languageSet.add(languages[i]);
					addLanguageCountry(languages[i], country);
				}

				countryLangMap.put(country, languageSet);
			}
		} catch (IOException ex) {
			System.out
					.println("Could not load properties file. Chech path in PropertiesUtil.java");
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	public StreetDropType getStreetDropType(String country, String language) {
		// Blank codes and codes not exactly three chars long give NO_INFO. Unlisted codes also
		// give NO_INFO, so the result is never null.
		if (StringUtils.trimToNull(language) == null || language.length() != 3) {
			return StreetDropType.NO_INFO;
		}

		StreetDropType streetDropType = droppedLangMap
				.get(language.toUpperCase());
		if (streetDropType == null) {
			return StreetDropType.NO_INFO;
		}

		return streetDropType;
	}

	private void addLanguageCountry(String language, String country) {
		Set<String> countries = langCountryMap.get(language);

		if (countries == null) {
			countries = new HashSet<String>();
		}

		countries.add(country);

		langCountryMap.put(language, countries);
	}

	/**
	 * An invalid code gives an empty set, but a valid three-char code with no entry gives null.
	 */
	public Set<String> getCountryByLanguage(String language) {
		
		if (StringUtils.trimToNull(language) == null || language.length() != 3) {
			return new HashSet<String>();
		}
		
		return langCountryMap.get(language.toUpperCase());
	}

	/**
	 * An invalid code gives an empty set, but a valid three-char code with no entry gives null.
	 */
	public Set<String> getLanguageByCountry(String country) {
		if (StringUtils.trimToNull(country) == null || country.length() != 3) {
			return new HashSet<String>();
		}
		
		return countryLangMap.get(country.toUpperCase());
	}

	/**
	 * Return region for a given country.
	 */
	public String getRegionByCountry(String country) {
		// The code is uppercased but not trimmed before lookup, so surrounding spaces cause a
		// miss.
		if (country == null || country.trim().isEmpty()) {
			return null;
		}

		return countryMap.get(country.toUpperCase());
	}

	
	public boolean isCountrySupported(String country) {
		// getValidISO3Code trims and uppercases the code, or returns null for anything not three
		// chars long.
		country = getValidISO3Code(country);
		
		if(country == null){
			return false;
		}
		
		return countryMap == null ? false : countryMap.containsKey(country.toUpperCase());
	}

	/**
	 * Return all the supported countries as a set.
	 */
	public Set<String> getSupportedCountries() {
		// This returns the live key view of countryMap.
		return countryMap == null ? null : countryMap.keySet();
	}

	
	public Set<String> getSupportedCountries(String region) {
		// The region must match the key's case exactly; an unknown region gives null.
		return this.regionCountryMap.get(region);
	}

	/**
	 * Unlike getSupportedCountries(String), the region match here ignores case. Because countryMap
	 * keeps one region per country, a country listed under two regions is returned only for the
	 * last one.
	 */
	public List<String> getCountriesByRegion(String region) {
		List<String> returnList = new LinkedList<String>();
		for(Map.Entry<String, String> entry : countryMap.entrySet()){
			if(entry.getValue().equalsIgnoreCase(region)){
				returnList.add(entry.getKey());
			}
		}
		
		return returnList;
	}
	
	/**
	 * Return the supported regions as a list.
	 */
	public List<String> getSupportedRegions() {
		// The list is backed by the regions array read from REGIONS.
		return Arrays.asList(regions);
	}

	public boolean isMultiLanguageSupported(String country){
		if(StringUtils.trimToNull(country) != null && country.trim().length() == 3){
			country = country.toUpperCase();
		}else {
			return false;
		}

		// MULTI_LANGUAGE is a comma list matched exactly against the uppercased code.
		String[] arr = prop.getProperty("MULTI_LANGUAGE").split(",");
		for(int i=0;i<arr.length;i++){
			if(arr[i].equals(country)){
				return true;		
			}
		}

		return false;
	}

	public boolean isCountryLanguageSupported(String country, String language){
		if(StringUtils.trimToNull(country) != null && country.trim().length() == 3 && StringUtils.trimToNull(language) != null && language.trim().length() == 3){
			country = country.toUpperCase().trim();
			language = language.toUpperCase().trim();
		}else {
			return false;
		}

		if(isCountrySupported(country) == false){
			return false;
		}

		// This reads the raw <country>_lang property rather than countryLangMap, comparing each
		// comma-separated entry with the uppercased language.
		String langProp = prop.getProperty(country+"_lang");
		if (langProp == null) {
			return false;
		}
		String[] arr = langProp.split(",");
		for(int i=0;i<arr.length;i++){
			if(arr[i].equals(language)){
				return true;		
			}
		}
		return false;
	}

	public Set<String> getSupportedTransliterationLanguage(String country){
		if(isMultiLanguageSupported(country) == false){
			return new HashSet<String>();
		}else if (StringUtils.trimToNull(country) != null && country.length() == 3){
			country = country.toUpperCase();
		}else {
			return new HashSet<String>();
		}

		// For multi-language countries, the property keyed by the bare country code lists the
		// transliteration languages, separated by commas.
		String[] arr = prop.getProperty(country).split(",");
		Set<String> set = new HashSet<String>();
		for(int i=0;i<arr.length;i++){
			set.add(arr[i]);
		}

		return set;
	}

	public Set<String> getSupportedLanguages(){
		// This returns the live key view of langCountryMap, holding every language named in any
		// <country>_lang property.
		return langCountryMap.keySet();
	}

	public boolean isLanguageSupported(String language){
		language = getValidISO3Code(language);
		
		if(language == null){
			return false;
		}
		
		return langCountryMap.keySet().contains(language.toUpperCase());
	}
	
	public Set<String> getSupportedLanguages(String country){
		country = getValidISO3Code(country);
		
		if(country == null){
			return new HashSet<String>();
		}
		
		// A valid three-char code with no entry gives null rather than an empty set.
		return countryLangMap.get(country.toUpperCase());
	}
	
	public String getProperty(String key){
		return prop.getProperty(key);
	}

	/**
	 * Load a resource whose root path is stored in the given property.
	 */
	public InputStream loadMiscResource(String rootProperty, String fileName) {
		// The root value is joined directly to fileName, so a root property value needs its
		// trailing separator. For example, OTHERS_ROOT with "stateNames.ser" loads the root path
		// followed by that name.
		return SearchResourceLoader.getResourceAsStream(getInstance()
				.getProperty(rootProperty) + fileName);
	}
	
	public String getValidISO3Code(String code){
		// Example: " deu " becomes "DEU", while "de" or "deut" gives null.
		if(StringUtils.trimToNull(code) != null && code.trim().length() == 3){
			return code.trim().toUpperCase();
		}
		
		return null;
	}

}
