/*
 * Standardizes user text through the address region caches: each method picks an ACLanguage and
 * ACCountry, fetches the matching RegionStdCache from StdCacheManager, and returns standardized
 * street full names or an admin body. The request forms take language and country from the request
 * locale, falling back to the first primary language and the location context's country.
 */
package com.fenvovel.onboard.search.autosuggest;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;

public class QueryUtil {
	private QueryUtil() {}

	/**
	 * Get unit standardized query
	 */
	public static String getNormalizedQuery(SuggestionRequest suggestionRequest){
		// The fallbacks apply only when the locale value is null, not when it is empty, and the
		// language fallback needs at least one primary language.
		String languageCode = suggestionRequest.getLocale().getLanguage() != null ? suggestionRequest.getLocale().getLanguage() : suggestionRequest.getLanguageContext().getPrimaryLanguages().get(0);
		String countryCode = suggestionRequest.getLocale().getCountry() != null ? suggestionRequest.getLocale().getCountry() : suggestionRequest.getLocationContext().getCountry();
		String query;
		ACLanguage acLang = ACLanguage.parse(languageCode);
		RegionStdCache cache = StdCacheManager.getRegionCache(ACCountry.parse(countryCode), acLang);
		// Only this single query is lowercased before standardization; the cross streets below are
		// not.
		query = cache.getStdStreet(suggestionRequest.getQuery().toLowerCase()).generateFullName();
		return query;
	}

	/**
	 * Get unit standardized query
	 */
	public static String[] getNormalizedQuery(SuggestionRequest suggestionRequest,SuggestionContext context){
		String languageCode = suggestionRequest.getLocale().getLanguage() != null ? suggestionRequest.getLocale().getLanguage() : suggestionRequest.getLanguageContext().getPrimaryLanguages().get(0);
		String countryCode = suggestionRequest.getLocale().getCountry() != null ? suggestionRequest.getLocale().getCountry() : suggestionRequest.getLocationContext().getCountry();
        ACLanguage acLang = ACLanguage.parse(languageCode);
        RegionStdCache cache = StdCacheManager.getRegionCache(ACCountry.parse(countryCode), acLang);
        String[] results = context.getCrossStreets();
        // Each cross street is replaced in place by its standardized full name, and that same
        // array is returned.
        for (int i = 0; i < results.length; i++)
			results[i] = cache.getStdStreet(results[i]).generateFullName();
		return results;
	}

	/**
	 * Get standardized admin name
	 */
	public static String getNormalizedAdmin(String s, String lang, String country){
		// Null or empty names are returned unchanged without consulting any cache.
		if(s == null || s.isEmpty())
			return s;
		String query;
		ACLanguage acLang = ACLanguage.parse(lang);
        RegionStdCache cache = StdCacheManager.getRegionCache(ACCountry.parse(country), acLang);
		// Returns only the body of the standardized admin name.
		query = cache.getStdAdmin(s).getBody();
		return query;
	}
}
