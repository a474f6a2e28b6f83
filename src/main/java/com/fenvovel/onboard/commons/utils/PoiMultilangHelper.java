/*
 * Resolves which language codes apply to a country or a country subdivision, and turns those codes
 * into language-suffixed field names. A static table keyed by uppercase three-letter country
 * codes, or by "COUNTRY@SUB" keys, is checked first. If the table has no entry, the lookup falls
 * back to LanguageConfigHelper and then to the official language of the current Region. The String
 * entry points parse the code into an ACCountry through KnowledgeUtil before that lookup, and the
 * subdivision variants try the composite key before falling back to the country. The collection
 * methods merge per-country results into one ordered set, and getMultilangFields maps a language
 * set onto field names.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.onboard.commons.datatypes.Language;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class PoiMultilangHelper {

	/**
	 * Keys are uppercase ISO3 country codes or composite "COUNTRY@SUB" keys. Values are
	 * LinkedHashSets, so callers see languages in the listed order; for example, CAN yields ENG
	 * then FRE. Lookups call get with an uppercased key, so a key added here must be uppercase or
	 * it will never match.
	 */
	static Map<String,Collection<String>> officialLangMap = new HashMap<>();

	static {
		// The table is filled once at class initialisation. A later put for a key that is already
		// present replaces the earlier set.
		officialLangMap.put("USA",new LinkedHashSet<String>(Arrays.asList("ENG")));
		officialLangMap.put("VIR",new LinkedHashSet<String>(Arrays.asList("ENG")));
		// This is the only composite key in the table. It is reached through the CountryState
		// lookups when the country is USA and the subdivision name is PR, in any case.
		officialLangMap.put("USA@PR",new LinkedHashSet<String>(Arrays.asList("ENG","SPA")));
		officialLangMap.put("PRI",new LinkedHashSet<String>(Arrays.asList("ENG","SPA")));
		officialLangMap.put("CAN",new LinkedHashSet<String>(Arrays.asList("ENG","FRE")));
		officialLangMap.put("DEU",new LinkedHashSet<String>(Arrays.asList("GER")));
		officialLangMap.put("ITA",new LinkedHashSet<String>(Arrays.asList("ITA")));
		officialLangMap.put("MEX",new LinkedHashSet<String>(Arrays.asList("SPA")));
		officialLangMap.put("GBR",new LinkedHashSet<String>(Arrays.asList("ENG")));
		officialLangMap.put("FRA",new LinkedHashSet<String>(Arrays.asList("FRE")));
		officialLangMap.put("CHN",new LinkedHashSet<String>(Arrays.asList("CHI","ENG")));
		officialLangMap.put("BEL",new LinkedHashSet<String>(Arrays.asList("DUT","FRE","GER")));
		officialLangMap.put("NLD",new LinkedHashSet<String>(Arrays.asList("DUT")));
		officialLangMap.put("ESP",new LinkedHashSet<String>(Arrays.asList("SPA","CAT")));
		officialLangMap.put("PRT",new LinkedHashSet<String>(Arrays.asList("POR")));
		officialLangMap.put("DNK",new LinkedHashSet<String>(Arrays.asList("DAN","GER")));
		officialLangMap.put("POL",new LinkedHashSet<String>(Arrays.asList("POL")));
		officialLangMap.put("AUT",new LinkedHashSet<String>(Arrays.asList("GER")));
		officialLangMap.put("CHE",new LinkedHashSet<String>(Arrays.asList("GER","FRE","ITA")));
		officialLangMap.put("LIE",new LinkedHashSet<String>(Arrays.asList("GER")));
		officialLangMap.put("LUX",new LinkedHashSet<String>(Arrays.asList("GER","FRE")));
		officialLangMap.put("IRL",new LinkedHashSet<String>(Arrays.asList("ENG","GLE")));
		officialLangMap.put("MCO",new LinkedHashSet<String>(Arrays.asList("FRE","ITA")));
		officialLangMap.put("SMR",new LinkedHashSet<String>(Arrays.asList("ITA")));
		officialLangMap.put("VAT",new LinkedHashSet<String>(Arrays.asList("ITA")));
		officialLangMap.put("CHN",new LinkedHashSet<String>(Arrays.asList("CHI","ENG")));
		officialLangMap.put("NOR",new LinkedHashSet<String>(Arrays.asList("NOR")));
		officialLangMap.put("SWE",new LinkedHashSet<String>(Arrays.asList("SWE","FIN")));
		officialLangMap.put("FIN",new LinkedHashSet<String>(Arrays.asList("FIN","SWE")));
		officialLangMap.put("GRC",new LinkedHashSet<String>(Arrays.asList("GRE","GRX")));
		officialLangMap.put("TUR",new LinkedHashSet<String>(Arrays.asList("TUR","RUS")));
		officialLangMap.put("ROU",new LinkedHashSet<String>(Arrays.asList("RUM")));
		officialLangMap.put("RUS",new LinkedHashSet<String>(Arrays.asList("RUS","RUX")));
		officialLangMap.put("CZE",new LinkedHashSet<String>(Arrays.asList("CZE")));
		officialLangMap.put("MNE",new LinkedHashSet<String>(Arrays.asList("MNE")));
		officialLangMap.put("GIB",new LinkedHashSet<String>(Arrays.asList("ENG")));
		officialLangMap.put("MLT",new LinkedHashSet<String>(Arrays.asList("MLT")));
		officialLangMap.put("IMN",new LinkedHashSet<String>(Arrays.asList("ENG")));
		officialLangMap.put("ISL",new LinkedHashSet<String>(Arrays.asList("ICE")));
		officialLangMap.put("AND",new LinkedHashSet<String>(Arrays.asList("CAT")));
		officialLangMap.put("BLR",new LinkedHashSet<String>(Arrays.asList("BEL","RUS","BEX")));
		officialLangMap.put("BRA",new LinkedHashSet<String>(Arrays.asList("POR")));
		officialLangMap.put("ARG",new LinkedHashSet<String>(Arrays.asList("SPA")));
		officialLangMap.put("CHL",new LinkedHashSet<String>(Arrays.asList("SPA")));
		officialLangMap.put("URY",new LinkedHashSet<String>(Arrays.asList("SPA")));
		officialLangMap.put("COL",new LinkedHashSet<String>(Arrays.asList("SPA")));
		officialLangMap.put("VEN",new LinkedHashSet<String>(Arrays.asList("SPA")));
		officialLangMap.put("PER",new LinkedHashSet<String>(Arrays.asList("SPA")));
		officialLangMap.put("PRY",new LinkedHashSet<String>(Arrays.asList("SPA","GRN")));
		officialLangMap.put("PAN",new LinkedHashSet<String>(Arrays.asList("SPA")));
		officialLangMap.put("GUF",new LinkedHashSet<String>(Arrays.asList("FRE")));
		officialLangMap.put("GLP",new LinkedHashSet<String>(Arrays.asList("FRE")));
		officialLangMap.put("MTQ",new LinkedHashSet<String>(Arrays.asList("FRE")));
		officialLangMap.put("AUS",new LinkedHashSet<String>(Arrays.asList("ENG")));
		officialLangMap.put("NZL",new LinkedHashSet<String>(Arrays.asList("ENG")));
		officialLangMap.put("HUN",new LinkedHashSet<String>(Arrays.asList("HUN")));
		officialLangMap.put("SVK", new LinkedHashSet<String>(Arrays.asList("SLO","SLK")));
		officialLangMap.put("HRV", new LinkedHashSet<String>(Arrays.asList("SCR")));
		officialLangMap.put("BGR", new LinkedHashSet<String>(Arrays.asList("BUL","BUX")));

		officialLangMap.put("SVN",new LinkedHashSet<String>(Arrays.asList("SLV")));
		officialLangMap.put("SRB",new LinkedHashSet<String>(Arrays.asList("SRB","SCX")));
		officialLangMap.put("LTU",new LinkedHashSet<String>(Arrays.asList("LIT")));
		officialLangMap.put("LVA",new LinkedHashSet<String>(Arrays.asList("LAV")));
		officialLangMap.put("EST",new LinkedHashSet<String>(Arrays.asList("EST")));
		officialLangMap.put("ALB",new LinkedHashSet<String>(Arrays.asList("ALB")));
		officialLangMap.put("MKD",new LinkedHashSet<String>(Arrays.asList("MKD","MAX")));
		officialLangMap.put("MDA",new LinkedHashSet<String>(Arrays.asList("MOL","MOX")));
		officialLangMap.put("UKR",new LinkedHashSet<String>(Arrays.asList("UKR","UKX","RUX")));
		officialLangMap.put("BIH",new LinkedHashSet<String>(Arrays.asList("BOS","HRV","SRB","SCX","BOX")));
		officialLangMap.put("CYP",new LinkedHashSet<String>(Arrays.asList("GRE","TUR","GRX")));


		officialLangMap.put("GEO",new LinkedHashSet<String>(Arrays.asList("KAT")));

		officialLangMap.put("CUN",new LinkedHashSet<String>(Arrays.asList("GRE","TUR","GRX")));
		officialLangMap.put("BSB",new LinkedHashSet<String>(Arrays.asList("GRE","TUR","GRX")));
		officialLangMap.put("NCY",new LinkedHashSet<String>(Arrays.asList("GRE","TUR","GRX")));
		
		//// Add Kazakhstan languages
        officialLangMap.put("KAZ",new LinkedHashSet<String>(Arrays.asList("KAZ", "RUS", "KAT")));

		//// Add MEA languages
		officialLangMap.put("EGY",new LinkedHashSet<String>(Arrays.asList("ARA","ARE")));
		officialLangMap.put("ZAF",new LinkedHashSet<String>(Arrays.asList("ENG")));
		officialLangMap.put("BWA",new LinkedHashSet<String>(Arrays.asList("ENG")));
		officialLangMap.put("NAM",new LinkedHashSet<String>(Arrays.asList("ENG")));
		officialLangMap.put("LSO",new LinkedHashSet<String>(Arrays.asList("ENG")));
		officialLangMap.put("SWZ",new LinkedHashSet<String>(Arrays.asList("ENG")));

		officialLangMap.put("BHR",new LinkedHashSet<String>(Arrays.asList("ARA","ARE")));
		officialLangMap.put("JOR",new LinkedHashSet<String>(Arrays.asList("ARA","ARE")));
		officialLangMap.put("OMN",new LinkedHashSet<String>(Arrays.asList("ARA","ARE")));
		officialLangMap.put("KWT",new LinkedHashSet<String>(Arrays.asList("ARA","ARE")));
		officialLangMap.put("LBN",new LinkedHashSet<String>(Arrays.asList("ARA","FRE","ARE")));
		officialLangMap.put("QAT",new LinkedHashSet<String>(Arrays.asList("ARA","ARE")));
		officialLangMap.put("SAU",new LinkedHashSet<String>(Arrays.asList("ARA","ARE")));
		officialLangMap.put("ARE",new LinkedHashSet<String>(Arrays.asList("ARA","ARE")));

		officialLangMap.put("ISR",new LinkedHashSet<String>(Arrays.asList("ARA","RUS","HEB","ARE","RUX","HEX","ENG")));

		officialLangMap.put("SGP",new LinkedHashSet<String>(Arrays.asList("ENG")));
		officialLangMap.put("PHL",new LinkedHashSet<String>(Arrays.asList("ENG")));


	}


	/**
	 *
	 * @param abbr_country3 official country 3 abbr name
	 */
	public static Collection<String> getOfficialLanguageByCountry(String abbr_country3){
		// Takes the same string-parsing path as getSearchLanguageByCountry, so a code absent from
		// the table still yields a config-based or region-default list.
		return getSearchLanguageByCountry(abbr_country3);
	}

	/**
	 * The table takes precedence over LanguageConfigHelper: for CAN the result is ENG, FRE from
	 * the table, and the config helper is not consulted.
	 */
	public static Collection<String> getSearchLanguageByCountry(ACCountry country){
		if (country==null){
			// A null country, such as a null returned by the parse in the String overload, yields
			// a one-element list holding the abbreviated official language of the current region.
			return Arrays.asList(Language.getRegionOfficialLanguage(Region.getCurrentRegion()).getAbbrName());
		}
		// Locale.ROOT keeps the uppercasing independent of the default locale, so "ita" becomes
		// "ITA" even under a Turkish locale, where i would otherwise map to a dotted capital.
		String abbrCountry3 = country.getIso3Name().toUpperCase(Locale.ROOT);
		Collection<String> languages= officialLangMap.get(abbrCountry3);
		// isEmpty treats both a missing key and an empty set as a miss, so the config helper is
		// consulted in either case.
		if (CollectionUtils.isEmpty(languages)){
			languages = LanguageConfigHelper.getSearchedLanguage(country);
		}
		// Reached only when the config helper also returns null or an empty collection, which
		// leaves a one-element region default as the last resort for a non-null country.
		if (CollectionUtils.isEmpty(languages)) {
			languages = Arrays.asList(Language.getRegionOfficialLanguage(Region.getCurrentRegion()).getAbbrName());
		}
		return languages;
	}

	public static Collection<String> getSearchLanguageByCountry(String abbr_country3){
		// The table key is taken from the parsed ACCountry's ISO3 name, not from the raw input
		// string.
		return getSearchLanguageByCountry(KnowledgeUtil.getInstance().parseACCountry(abbr_country3));
	}

	/**
	 *
	 * @param abbr_country3 official country 3 abbr name
	 * @param subName e.g. state name
	 */
	public static Collection<String> getOfficialLanguageByCountryState(String abbr_country3,String subName){
		// Concatenation happens before uppercasing. So ("usa","pr") becomes "USA@PR" and returns
		// ENG, SPA, while ("USA","Texas") builds "USA@TEXAS", misses, and falls back to the
		// country lookup, which gives ENG. A null subName becomes the text "null" and simply
		// misses.
		String key = (abbr_country3+"@"+subName).toUpperCase(Locale.ROOT);
		Collection<String> langs=officialLangMap.get(key);
		// Only null counts as a miss here, unlike the isEmpty checks in the country lookup.
		if (langs!=null){
			return langs;
		}
		return getSearchLanguageByCountry(abbr_country3);
	}

	public static Collection<String> getSearchLanguageByCountryState(String abbr_country3,String subName){
		// Uses the same composite-key lookup and country fallback as
		// getOfficialLanguageByCountryState.
		String key = (abbr_country3+"@"+subName).toUpperCase(Locale.ROOT);
		Collection<String> langs=officialLangMap.get(key);
		if (langs!=null){
			return langs;
		}
		return getSearchLanguageByCountry(abbr_country3);
	}

	/**
	 * Check whether the language is official language in the country.
	 * @param abbr_country3 the official country 3 name
	 */
	public static boolean isOfficialLanguage(String language , String abbr_country3){
		// Matching is exact String equality on the resolved codes, so the caller must pass the
		// code in the table's form. For CAN, "FRE" gives true while "fre" gives false.
		return getOfficialLanguageByCountry(abbr_country3).contains(language);
	}

	public static String getFieldByLanguage(String field , String language){
		// For example, ("name", "ENG") gives "name_ENG". Neither part is trimmed or
		// case-normalised.
		return field+"_"+language;
	}

	public static Collection<String> getMultilangFields(String field , Collection<String> languages){
		// A HashSet removes duplicate languages but does not keep input order. A null languages
		// collection makes the loop throw a NullPointerException.
		Collection<String> fields = new HashSet<>();
		for (String language : languages) {
			fields.add(getFieldByLanguage(field,language));
		}

		// Unless FeatureManager reports strict language mode, the catch-all field is added too.
		// Then ("name", [ENG, SPA]) yields name_ENG, name_SPA and name_MULTILANG; in strict mode
		// it yields only the first two.
		if(!FeatureManager.isStrictLanguage()) {
			fields.add(getFieldByLanguage(field,"MULTILANG"));
		}
		return fields;
	}

	/**
	 * Get official languages from the list of ACCountry.
	 */
	public static Collection<String> getLanguages(Collection<ACCountry> countries){
		// Null and empty input both fall back to the current region's official language instead of
		// returning an empty collection.
		if (countries==null || countries.isEmpty()){
			return Arrays.asList(Language.getRegionOfficialLanguage(Region.getCurrentRegion()).getAbbrName());
		}
		// A LinkedHashSet keeps first-seen order while merging. [CAN, FRA] gives ENG, FRE, and the
		// FRE from FRA is dropped as a duplicate.
		Set<String> languages = new LinkedHashSet<>();
		for (ACCountry country : countries) {
			languages.addAll(getSearchLanguageByCountry(country));
		}
		return languages;
	}

	public static Collection<String> getLanguagesByCountryState(Collection<State> states){
		// Null and empty input fall back to the region default, the same as in getLanguages.
		if (states == null || states.isEmpty()){
			return Arrays.asList(Language.getRegionOfficialLanguage(Region.getCurrentRegion()).getAbbrName());
		}
		// Results are merged in first-seen order, so the languages of earlier states come first.
		Set<String> languages = new LinkedHashSet<>();
		for (State state : states) {
			// Each State is looked up by its country's ISO3 name plus its own name as the
			// composite key, so a state named PR under USA gets ENG, SPA. A state whose
			// getCountry() returns null throws a NullPointerException here.
			languages.addAll(getSearchLanguageByCountryState(state.getCountry().getIso3Name(), state.getName()));
		}
		return languages;
	}
}
