/*
 * Static helpers that turn query text into standardized street and admin forms through a
 * RegionStdCache chosen by country and language. The cache is picked either from a
 * SuggestionRequest, where the locale is tried first and then the language and location contexts,
 * or from explicit language and country strings. Depending on the method, a missing cache or an
 * unmatched street yields either null or the input unchanged.
 */
package com.fenvovel.onboard.search.autosuggest;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class QueryUtil
{

    private QueryUtil()
    {
    }    
    
    /**
     * Returns null when there is no cache or the street does not standardize. The query is
     * lower-cased with the root locale before the lookup.
     */
    public static String getStdStreetQuery(SuggestionRequest suggestionRequest, String originalQuery)
    {
        RegionStdCache regionstdcache = QueryUtil.getStdCache(suggestionRequest);
        if (null == regionstdcache)
        {
            return null;
        }
        Street stdStreet = regionstdcache.getStdStreet(originalQuery.toLowerCase(Locale.ROOT));
        return null == stdStreet ? null : stdStreet.generateFullName();
    }
    
    /**
     * Uses the request's own query rather than an argument, and returns the cleaned body of the
     * standardized street, or null.
     */
    public static String getStdStreetBodyQuery(SuggestionRequest suggestionRequest)
    {
        RegionStdCache regionstdcache = QueryUtil.getStdCache(suggestionRequest);
        if (null == regionstdcache)
        {
            return null;
        }

        Street stdStreet = regionstdcache.getStdStreet(suggestionRequest.getQuery().toLowerCase(Locale.ROOT));
        if (null == stdStreet)
        {
            return null;
        }
        return regionstdcache.getCleanBody(stdStreet.getBody());
    }
    
    /**
     * Returns {street, xstreet} in that order. Returns null when either part is null or no cache
     * exists. A blank part maps to "", and a part that cannot be standardized is kept as given.
     */
    public static String[] getStdCrossStreetQuery(SuggestionRequest suggestionRequest, SuggestionContext suggestionContext)
    {
        String street = suggestionContext.getCrossStreetQueryData().getStreet();
        String xstreet = suggestionContext.getCrossStreetQueryData().getXstreet();
        if (street != null && xstreet != null)
        {
            String[] fields = {street,xstreet};
            // The cache is looked up only once both parts are known to be non-null.
            RegionStdCache regionstdcache = QueryUtil.getStdCache(suggestionRequest);
            if (null == regionstdcache)
            {
                return null;
            }
            
            String[] strings = new String[fields.length];
            for (int i = 0; i < fields.length; i++)
            {
                if (StringUtils.isBlank(fields[i]))
                {
                    strings[i] = "";
                }
                else
                {
                    // Unlike getStdStreetQuery, each part is looked up without lower-casing.
                    Street stdStreet = regionstdcache.getStdStreet(fields[i]);
                    strings[i] = null == stdStreet ? fields[i] : stdStreet.generateFullName();
                }
            }
            return strings;
        }
        return null;
    }
    
    public static String getStdStreetCommonWordReplaceBodyQuery(String streetFullName, String language, String country)
    {
        // The input comes back unchanged when it is blank, when there is no cache, or when nothing
        // matches. Otherwise the body is cleaned first and common words are replaced after that.
        if(StringUtils.isNotBlank(streetFullName))
        {
            RegionStdCache regionstdcache = QueryUtil.getStdCache(language, country);
            if (null == regionstdcache)
            {
                return streetFullName;
            }
            Street stdStreet = regionstdcache.getStdStreet(streetFullName);
            if (null == stdStreet)
            {
                return streetFullName;
            }
            return regionstdcache.getCommonWordReplacedBody(regionstdcache.getCleanBody(stdStreet.getBody()));
        }
        return streetFullName;
    }

    public static String getStdStreetBodyQuery(String streetFullName, String language, String country)
    {
        if(StringUtils.isNotBlank(streetFullName))
        {
            RegionStdCache regionstdcache = QueryUtil.getStdCache(language, country);
            if (null == regionstdcache)
            {
                return streetFullName;
            }
            return regionstdcache.getRealStreetBody(regionstdcache.getStdStreet(streetFullName));
        }
        return streetFullName;
    }

    public static String getStdStreetQuery(String streetNormalizedName, String language, String country)
    {
        // Uses the two-argument getStdStreet with the flag set to true, and falls back to the
        // given name when it is blank, when there is no cache, or when nothing matches.
        RegionStdCache regionstdcache = StringUtils.isNotBlank(streetNormalizedName) ? QueryUtil.getStdCache(language, country) : null;
        Street stdStreet = null != regionstdcache ? regionstdcache.getStdStreet(streetNormalizedName, true) : null;
        return null != stdStreet
                ? stdStreet.generateFullName()
                : streetNormalizedName;
    }

    public static String getStdAdminBodyQuery(String adminNormalizedName, String language, String country)
    {
        // A blank name, or a missing cache, returns the input; otherwise the body of the
        // standardized admin is returned.
        RegionStdCache regionstdcache = StringUtils.isNotBlank(adminNormalizedName) ? QueryUtil.getStdCache(language, country) : null;
        return null != regionstdcache
                ? regionstdcache.getStdAdmin(adminNormalizedName).getBody()
                : adminNormalizedName;
    }

    private static RegionStdCache getStdCache(String language, String country){
        // The country is parsed through KnowledgeUtil here, whereas the normalized-query helpers
        // below use ACCountry.parse.
        ACLanguage lang = ACLanguage.parse(language);
        return StdCacheManager
                .getRegionCache(KnowledgeUtil.getInstance().parseACCountry(country), lang);
    }

    private static String getLanguage(SuggestionRequest suggestionRequest)
    {
        // Language order: the locale's language, then the first primary language, then the first
        // secondary language, otherwise null. A locale whose language is empty still wins and
        // yields "".
        Locale locale = suggestionRequest.getLocale();
        if (null != locale)
        {
            return locale.getLanguage();
        }
        
        LanguageContext languageContext = suggestionRequest.getLanguageContext();
        if (null != languageContext)
        {
            if (CollectionUtils.isNotEmpty(languageContext.getPrimaryLanguages()))
            {
                return languageContext.getPrimaryLanguages().get(0);
            }

            if (CollectionUtils.isNotEmpty(languageContext.getSecondaryLanguages()))
            {
                return languageContext.getSecondaryLanguages().get(0);
            }
        }
        
        return null;
    }
    
    private static ACCountry getCountry(SuggestionRequest suggestionRequest)
    {
        // A non-null locale is always used for the country, even when its country field is empty;
        // only without a locale does the location context's parsed country apply.
        Locale locale = suggestionRequest.getLocale();
        if (null != locale)
        {
            return KnowledgeUtil.getInstance().parseACCountry(locale.getCountry());
        }
        
        LocationContext locationContext = suggestionRequest.getLocationContext();
        if (null != locationContext)
        {
            return locationContext.getAcCountry();
        }
        
        return null;
    }
    
    public static RegionStdCache getStdCache(SuggestionRequest suggestionRequest)
    {
        // Either helper can yield null, and that value is passed to parse and getRegionCache as it
        // is.
        ACLanguage lang = ACLanguage.parse(getLanguage(suggestionRequest));
        return StdCacheManager.getRegionCache(QueryUtil.getCountry(suggestionRequest), lang);
    }
    

	/**
	 * Locale values win. The first primary language and the location-context country are used
	 * only when the locale is null or gives an empty value, and an empty primary-language list would then throw.
	 */
	private static RegionStdCache getNormalizedQueryCache(SuggestionRequest suggestionRequest){
		Locale locale = suggestionRequest.getLocale();
		String languageCode = null != locale && StringUtils.isNotEmpty(locale.getLanguage()) ? locale.getLanguage() : suggestionRequest.getLanguageContext().getPrimaryLanguages().get(0);
		String countryCode = null != locale && StringUtils.isNotEmpty(locale.getCountry()) ? locale.getCountry() : suggestionRequest.getLocationContext().getCountry();
		ACLanguage acLang = ACLanguage.parse(languageCode);
		return StdCacheManager.getRegionCache(ACCountry.parse(countryCode), acLang);
	}

	/**
	 * Get unit standardized query
	 */
	public static String getNormalizedQuery(SuggestionRequest suggestionRequest){
		// Returns null when there is no cache or no match; it never falls back to the raw query.
		String query;
		RegionStdCache cache = getNormalizedQueryCache(suggestionRequest);
		Street stdStreet = null == cache ? null : cache.getStdStreet(suggestionRequest.getQuery().toLowerCase(Locale.ROOT));
		query = null == stdStreet ? null : stdStreet.generateFullName();
		return query;
	}

	/**
	 * Get unit standardized query
	 */
	public static String[] getNormalizedQuery(SuggestionRequest suggestionRequest,SuggestionContext context){
        // The context's cross-street array is overwritten in place, and that same array is
        // returned.
        RegionStdCache cache = getNormalizedQueryCache(suggestionRequest);
        String[] results = context.getCrossStreets();
        for (int i = 0; i < results.length; i++)
			results[i] = cache.getStdStreet(results[i]).generateFullName();
		return results;
	}

	/**
	 * Get standardized admin name
	 */
	public static String getNormalizedAdmin(String s, String lang, String country){
		// Null or empty input, and a missing cache, each return the input unchanged.
		if(s == null || s.isEmpty())
			return s;
		String query;
		ACLanguage acLang = ACLanguage.parse(lang);
        RegionStdCache cache = StdCacheManager.getRegionCache(ACCountry.parse(country), acLang);
		if (null == cache)
			return s;
		query = cache.getStdAdmin(s).getBody();
		return query;
	}
}
