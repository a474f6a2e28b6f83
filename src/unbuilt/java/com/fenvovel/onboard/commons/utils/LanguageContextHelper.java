/*
 * Builds a LanguageContext, the ordered primary, secondary and display language lists for a
 * search, from the request locale, the search term and the countries around an anchor point. The
 * CN region, and the TW region in the tag-based entry point, get a single fixed language.
 * Elsewhere the countries come from the parsed query or its tags, or else from nearby countries
 * found by the admin searcher. Their official and transliteration languages then feed the private
 * generateLanguageContext. That method fills search and display lists through setSearchLanguages
 * and setDisplayLanguages, using scripts detected in the query. Each public entry point records
 * its result inside an STimer push, put and pop.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.search.knowledge.util.CharsetDetectorKnowledge;
import com.fenvovel.search.knowledge.util.CharsetEnum;
import com.fenvovel.search.knowledge.util.CharsetKnowledge;
import com.fenvovel.search.knowledge.util.TransliterationUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class is the used to generate the language context
 *
 */
public class LanguageContextHelper {

	/**
	 * Language code for English, used as the fallback entry in both the search and the display
	 * lists.
	 */
	private static final String ENG = ACLanguage.ENGLISH.getLanguage();
	
	/**
	 * Generate LanguageContext base on the anchor point
	 */
	public static LanguageContext generateLanguageContext(GeoCode anchor, 
			Locale locale, String searchTerm, TagCandidate tags) {
		// The put and pop below must always follow this push so that the timing scope closes, with
		// the result stored under the same key.
		STimer.push(LanguageContext.class.getSimpleName());
		LanguageContext result = null;
		if (Region.getCurrentRegion() == Region.CN) {
			result = generateLanguageContextForCN(locale);
		} else if (Region.getCurrentRegion() == Region.TW) {
			result = generateLanguageContextForTW(locale);
		} else {
			// Countries are resolved first, because both the official and the transliteration
			// languages are looked up per country.
			List<String> searchableCountryies = getSearchableCountryies(anchor, tags);
			List<String> officialLanguages = getOfficialLanguages(searchableCountryies, anchor, locale, tags);
			List<String> transliteratedLanguages = getTransliteratedLanguages(searchableCountryies);
			result = generateLanguageContext(locale, searchTerm, officialLanguages, transliteratedLanguages);
		}
		STimer.put(LanguageContext.class.getSimpleName(), result);
		STimer.pop();
		return result;
	}

    /**
	 * Generate LanguageContext base on searchTerm
	 * @param locale
	 * @param searchTerm
	 * @return
	 */
	public static LanguageContext generateLanguageContext(Locale locale, String searchTerm) {
		STimer.push(LanguageContext.class.getSimpleName());
		LanguageContext result = null;
		// Here searchTerm itself is fed to both language lookups, and null is passed as the term
		// to the builder, so no script detection on the query takes place.
		List<String> officialLanguages =new ArrayList<>(OfficialLanguageUtil.getOfficialLanguages(searchTerm));
		List<String> transliteratedLanguages = new ArrayList<>(TransliterationUtil.getSupportedTLLang(searchTerm));
		result = generateLanguageContext(locale, null, officialLanguages, transliteratedLanguages);
		STimer.put(LanguageContext.class.getSimpleName(), result);
		STimer.pop();
		return result;
	}
	/**
	 * Generate LanguageContext from the request information and the location context( anchor)
	 * @param anchor
	 * @param locale
	 * @param searchTerm
	 * @param parsedPath 
	 * @param isStreet
	 * @return
	 */
	public static LanguageContext generateLanguageContext(GeoCode anchor, Locale locale, String searchTerm,
			ParsedPath parsedPath, boolean isStreet) {

		STimer.push(LanguageContext.class.getSimpleName());
		LanguageContext result = null;
	
		if (Region.getCurrentRegion() == Region.CN) {
			result = generateLanguageContextForCN(locale);
		} else {
			// Unlike the tag-based overload, this one has no TW branch, and parsedPath must not be
			// null because getCountries reads its token list without a check.
			List<String> searchableCountryies = getSearchableCountryies(anchor, parsedPath);
			List<String> officialLanguages = getOfficialLanguages(searchableCountryies, anchor, locale, parsedPath );
			List<String> transliteratedLanguages = getTransliteratedLanguages(searchableCountryies);
			result = generateLanguageContext(locale, searchTerm, officialLanguages,
					transliteratedLanguages);
		}
		
		STimer.put(LanguageContext.class.getSimpleName(), result);
		STimer.pop();
		return result;
	}
	/**
	 * Get the official language base on the region and the geocode 
	 * @param searchableCountries
	 * @param anchor
	 * @param locale
	 * @param parsedPath 
	 * @return
	 */
	private static List<String> getOfficialLanguages(List<String> searchableCountries, 
			GeoCode anchor, Locale locale, ParsedPath parsedPath ) {
		// A HashSet removes languages shared by several countries, but the order of the returned
		// list is not kept.
		Set<String> result = new HashSet<>();
		for (String country : searchableCountries) {
			// Only for Canada in the NA region are street regions consulted, so that regional
			// official languages apply; if no region is found, the country-level languages are
			// used.
			if (Region.getCurrentRegion() == Region.NA 
					&& country.equalsIgnoreCase(ACCountry.CANADA.getIso3Name())) {
				List<StreetRegion> regions = getStreetRegions(anchor, locale, parsedPath, country);
				if (CollectionUtils.isNotEmpty(regions)) {
					for (StreetRegion region : regions) {
						result.addAll(OfficialLanguageUtil.getOfficialLanguages(
								ACCountry.parse(region.getCountry()).getIso3Name(), region.getRegion()));
					}
				} else {
					result.addAll(OfficialLanguageUtil.getOfficialLanguages(country));
				}
			} else {
				result.addAll(OfficialLanguageUtil.getOfficialLanguages(country));
			}
		}
		return new ArrayList<>(result);
	}

	/**
	 * Get the streetRegions base on the GeoCode
	 * @param anchor
	 * @param locale
	 * @param parsedPath 
	 * @param country
	 * @return
	 */
	private static List<StreetRegion> getStreetRegions(GeoCode anchor, Locale locale, ParsedPath parsedPath,
                                                       String country) {
		Address address = new Address();
		address.setCountry(country);
		// Later tokens with the same tag overwrite earlier ones, and tags other than these five
		// are ignored.
		if(parsedPath != null && CollectionUtils.isNotEmpty(parsedPath.getParsedTokenList())){
		for(ParsedToken token: parsedPath.getParsedTokenList()){
			if(token.getTag() == Tag.STATE){
				address.setState(token.getToken());
			}else if(token.getTag() == Tag.CITY){
				address.setCity(token.getToken());
			}else if(token.getTag() == Tag.LOCALITY){
				address.setLocality(token.getToken());
			}else if(token.getTag() == Tag.LOCALITY_CITY){
				address.setLocalityOrCity(token.getToken());
			}else if(token.getTag() == Tag.ZIP){
				address.setPostalcode(token.getToken());
			}
		}
		}
		GeoCodingRequest geoCodingRequest = new GeoCodingRequest( address);
		geoCodingRequest.setAnchorpoint(anchor);
		geoCodingRequest.setLocale(locale);
		geoCodingRequest.setType(GeoCodingRequest.SearchType.STREET);
		List<StreetRegion> regions = StreetRegionConfigHelper.getStreetRegions(geoCodingRequest);
		return regions;
	}


	/**
	 * get the searchable countries base on GeoCodex
	 * @param anchor
	 * @param parsedPath 
	 * @return
	 */
	private static List<String> getSearchableCountryies(GeoCode anchor, ParsedPath parsedPath) {
		List<String> countries = new ArrayList<>();
		// A country named in the query wins over the countries from knowledge; if neither gives
		// any, the countries near the anchor are used, and the list may end up empty.
		List<ACCountry> acCountries = getCountries(parsedPath);// CountryFromKnowledge
		if (CollectionUtils.isNotEmpty(acCountries)) {
			for (ACCountry acCountry : acCountries) {
				countries.add(acCountry.getIso3Name());
			}
		} else {
			Collection<ACCountry> nearbyCountries = SearcherFactory.getAdminSearcher()
					.getNearByCountries(anchor);
			if (CollectionUtils.isNotEmpty(nearbyCountries)) {
				for (ACCountry acCountry : nearbyCountries) {
					countries.add(acCountry.getIso3Name());
				}
			}
		}
		return countries;
	}
	
	/**
	 * get ACCountries from ParsedPath
	 * @param parsedPath
	 * @return
	 */
	private static List<ACCountry> getCountries(ParsedPath parsedPath) {
		if (parsedPath.getParsedTokenList() == null) {
			return null;
		}
		// The first COUNTRY token that parses to a known country wins, and its raw token is
		// preferred over its normalized form.
		for (ParsedToken s : parsedPath.getParsedTokenList()) {
			if (s.getTag() == Tag.COUNTRY) {
				ACCountry acCountry = ACCountry.parse(s.getToken() == null ? s.getNormalizedToken()
								: s.getToken());
				if (acCountry != null) {
					return Arrays.asList(acCountry);
				}
			}
		}
		// Reached when no tagged country parses; the value may be null or empty, which the caller
		// treats as no country.
		return parsedPath.getCountryFromKnowledge();
	}
	
	/**
	 * Generate LanguageContext for CN region
	 * @param locale
	 * @return
	 */
	public static LanguageContext generateLanguageContextForCN(Locale locale) {
		String language = ACLanguage.CHINESE.getLanguage();
        // Only an English locale switches to English; a null or other locale gives Chinese.
        if (locale != null && Locale.ENGLISH.getLanguage().equals(locale.getLanguage())) {
            language = ACLanguage.ENGLISH.getLanguage();
        }        
        
		LanguageContext result = new LanguageContext();
		result.setPrimaryLanguages(Arrays.asList(language));
		result.setDisplayLanguages(Arrays.asList(language));
    	return result;
	}
	
	/**
	 * Generate LanguageContext for TW region
	 * @param locale
	 * @return
	 */
	public static LanguageContext generateLanguageContextForTW(Locale locale) {
		String language = ACLanguage.CHOLON.getLanguage();
        // Only an English locale switches to English; a null or other locale keeps the CHOLON
        // language.
        if (locale != null && Locale.ENGLISH.getLanguage().equals(locale.getLanguage())) {
            language = ACLanguage.ENGLISH.getLanguage();
        }        
        
		LanguageContext result = new LanguageContext();
		result.setPrimaryLanguages(Arrays.asList(language));
		result.setDisplayLanguages(Arrays.asList(language));
    	return result;
	}
	
	/**
	 * Get searchable country base on the GeoCode and the tagCandidate
	 * @param anchor
	 * @param tags
	 * @return
	 */
	private static List<String> getSearchableCountryies(GeoCode anchor, TagCandidate tags) {
		List<String> countries = new ArrayList<>();
		// A non-empty tag country takes precedence over the knowledge countries. If that country
		// cannot be parsed, the knowledge countries are skipped too, and the nearby-country
		// fallback applies.
		if ( tags != null) {
			if (StringUtils.isNotEmpty(tags.getCountry())) {
				ACCountry acCountry = ACCountry.parse(tags.getCountry());
				if ( acCountry != null) {
					countries.add(acCountry.getIso3Name());
				}
			} else if (CollectionUtils.isNotEmpty(tags.getCountriesFromKnowledge())) {
				for (ACCountry acCountry : tags.getCountriesFromKnowledge()) {
					countries.add(acCountry.getIso3Name());
				}
			}
		}
		
		if (CollectionUtils.isEmpty(countries)) {
			Collection<ACCountry> nearbyCountries = SearcherFactory.getAdminSearcher()
					.getNearByCountries(anchor);
			if (CollectionUtils.isNotEmpty(nearbyCountries)) {
				for (ACCountry acCountry : nearbyCountries) {
					countries.add(acCountry.getIso3Name());
				}
			}
		}
		return countries;
	}


	/**
	 * Get the official language base on the region and the geocode (Tag candidate)
	 * @param searchableCountries
	 * @param anchor
	 * @param locale
	 * @param tags
	 * @return
	 */
	private static List<String> getOfficialLanguages(List<String> searchableCountries, 
			GeoCode anchor, Locale locale, TagCandidate tags) {
		// Unlike the ParsedPath variant, this keeps a list with contains checks, so languages stay
		// in first-seen order without duplicates.
		List<String> result = new ArrayList<>();
		for (String country : searchableCountries) {
			if (Region.getCurrentRegion() == Region.NA 
					&& country.equalsIgnoreCase(ACCountry.CANADA.getIso3Name())) {
				List<StreetRegion> regions = getStreetRegions(anchor, locale, tags, country);
				if (CollectionUtils.isNotEmpty(regions)) {
					for (StreetRegion region : regions) {
						List<String> officialLanguages = OfficialLanguageUtil.getOfficialLanguages(ACCountry.parse(region.getCountry()).getIso3Name(), region.getRegion());
						for (String official : officialLanguages) {
							if (!result.contains(official)) {
								result.add(official);
							}
						}
					}
				} else {
					List<String> officialLanguages = OfficialLanguageUtil.getOfficialLanguages(country);
					for (String official : officialLanguages) {
						if (!result.contains(official)) {
							result.add(official);
						}
					}
				}
			} else {
				List<String> officialLanguages = OfficialLanguageUtil.getOfficialLanguages(country);
				for (String official : officialLanguages) {
					if (!result.contains(official)) {
						result.add(official);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Get transliterated Languages base on the ListOfCountries
	 * @param searchableCountries
	 * @return
	 */
	private static List<String> getTransliteratedLanguages(List<String> searchableCountries) {
		// A set merges languages shared between countries, so the returned order is not fixed.
		Set<String> result = new HashSet<>();
		for (String country : searchableCountries) {
			Set<String> languages = TransliterationUtil.getSupportedTLLang(country);
			if (CollectionUtils.isNotEmpty(languages)) {
				result.addAll(languages);
			}
		}
		return new ArrayList<>(result);
	}
	
	/**
	 * get the streerRegions
	 * @param anchor
	 * @param locale
	 * @param tags
	 * @param country
	 * @return
	 */
	private static List<StreetRegion> getStreetRegions(GeoCode anchor, Locale locale, TagCandidate tags, String country) {
		Address address = new Address();
		address.setCountry(country);
		// Without tags only the country is set, so street regions are resolved from the anchor,
		// locale and country alone.
		if ( tags != null) {
			address.setState(tags.getState(" "));
	    	address.setCity(tags.getCity(" "));
	    	address.setLocality(tags.getSubCity(" "));
	    	address.setLocalityOrCity(tags.getLocalityOrCity(" "));
	    	address.setPostalcode(tags.getZip(" "));
		}		
    	GeoCodingRequest geoCodingRequest = new GeoCodingRequest(address);
    	geoCodingRequest.setAnchorpoint(anchor);
    	geoCodingRequest.setLocale(locale);
    	geoCodingRequest.setType(GeoCodingRequest.SearchType.STREET);
    	return StreetRegionConfigHelper.getStreetRegions(geoCodingRequest);
	}

	/**
	 * generate LanguageContext base on the 
	 * @param locale
	 * @param searchTerm
	 * @param officialLanguages
	 * @param transliteratedLanguages
	 * @return
	 */
	private static LanguageContext generateLanguageContext(Locale locale, String searchTerm,
			List<String> officialLanguages, List<String> transliteratedLanguages) {
		// The empty lists are attached before being filled, because the setters below read them
		// back through the getters and add to them in place.
		LanguageContext result = new LanguageContext();
        List<String> primaryLanguages = new ArrayList<>();
        List<String> secondaryLanguages = new ArrayList<>();
        List<String> displayLanguages = new ArrayList<>();           
        result.setPrimaryLanguages(primaryLanguages);
        result.setSecondaryLanguages(secondaryLanguages);
        result.setDisplayLanguages(displayLanguages);
        
        String locateLanguage = null;
        // An empty locale language leaves locateLanguage null, which both setters treat as having
        // no user language.
        if (locale != null && StringUtils.isNotEmpty(locale.getLanguage())) {
        	locateLanguage = ACLanguage.parse(locale.getLanguage()).getLanguage();
        }

        // Search and display lists are filled independently from the same inputs, so their order
        // does not matter.
        List<String> nonLatinLanguageFromQuery = getNonLatinLanguageFromQuery(searchTerm);
        
        setSearchLanguages(result, locateLanguage, officialLanguages, transliteratedLanguages, nonLatinLanguageFromQuery);
        setDisplayLanguages(result, locateLanguage, officialLanguages, transliteratedLanguages, nonLatinLanguageFromQuery);
    	return result;
	}



	/**
	 * Set SearchLanguages
	 * @param languageContext
	 * @param locateLanguage
	 * @param officialLanguages
	 * @param transliteratedLanguages
	 * @param nonLatinLanguageFromQuery
	 */
	private static void setSearchLanguages(LanguageContext languageContext, String locateLanguage, 
			List<String> officialLanguages,  List<String> transliteratedLanguages, List<String> nonLatinLanguageFromQuery) {
		List<String> primaryLanguages = languageContext.getPrimaryLanguages();
        List<String> secondaryLanguages = languageContext.getSecondaryLanguages();

        // With no user language, everything goes to primary and secondary stays empty; officials
        // [fr] and transliterations [T] give primary [fr, T].
        if (StringUtils.isEmpty(locateLanguage)) {        	
        	primaryLanguages.addAll(officialLanguages);
        	primaryLanguages.addAll(transliteratedLanguages);
        } else {
        	primaryLanguages.addAll(officialLanguages);
        	// If the user's language is official, English (if not already primary) and the
        	// transliterations become secondary only.
        	if (officialLanguages.contains(locateLanguage)) {
        		if (!primaryLanguages.contains(ENG) && !secondaryLanguages.contains(ENG)) {
        			secondaryLanguages.add(ENG);
        		}
        		secondaryLanguages.addAll(transliteratedLanguages);
        	} else {
        		// Do not need transliteration
                if (CollectionUtils.isEmpty(transliteratedLanguages)) {
                	// The user's language is kept only as a secondary language, followed by
                	// English unless English is already official.
                	secondaryLanguages.add(locateLanguage);
                	if (!primaryLanguages.contains(ENG) && !secondaryLanguages.contains(ENG)) {
                		secondaryLanguages.add(ENG);
            		}
                } else {
                	// Need transliteration                	
                	if (nonLatinLanguageFromQuery.contains(ACLanguage.RUSSIAN.getLanguage())
                			|| nonLatinLanguageFromQuery.contains(ACLanguage.GREEK.getLanguage())) {
                		// Removing then re-adding moves the detected languages to the end of
                		// primary without duplicates. Example: locale de, officials [ru],
                		// transliterations [T], Cyrillic query: primary becomes [ru], secondary
                		// becomes [T, English].
                		primaryLanguages.removeAll(nonLatinLanguageFromQuery);
                    	primaryLanguages.addAll(nonLatinLanguageFromQuery);
                    	secondaryLanguages.addAll(transliteratedLanguages);
                    	if (!primaryLanguages.contains(ENG) && !secondaryLanguages.contains(ENG)) {
                    		secondaryLanguages.add(ENG);
                		}
                	} else {                		
                		// With the same inputs but a Latin-script query, primary becomes [ru, T,
                		// English] and secondary stays empty.
                		primaryLanguages.addAll(transliteratedLanguages);                       
                		if (!primaryLanguages.contains(ENG)) {
                			primaryLanguages.add(ENG);	
                		}                		
                	}                	
                }   
        	}
        }
	}
	/**
	 *  Set DisplayLanguages
	 * @param languageContext
	 * @param locateLanguage
	 * @param officialLanguages
	 * @param transliteratedLanguages
	 * @param nonLatinLanguageFromQuery
	 */
	private static void setDisplayLanguages(LanguageContext languageContext, 
			String locateLanguage, List<String> officialLanguages, List<String> transliteratedLanguages, 
			List<String> nonLatinLanguageFromQuery) {		
		List<String> displayLanguages = languageContext.getDisplayLanguages();
		if (CollectionUtils.isEmpty(transliteratedLanguages)) {            
		    // don't need transliteration
			if (StringUtils.isNotEmpty(locateLanguage)) {
	            // The user's language comes first, then any official languages not yet listed,
	            // then English last.
	            displayLanguages.add(locateLanguage);		
            }
			for (String s : officialLanguages) {
				if (!displayLanguages.contains(s)) {
					displayLanguages.add(s);
				}
	        }
	    	if (!displayLanguages.contains(ENG)) {
	    		displayLanguages.add(ENG);
			}
        } else {
        	// need transliteration
        	if (StringUtils.isEmpty(locateLanguage)) {
        		// With no user language but transliteration available, only the official languages
        		// are shown, with no English.
        		displayLanguages.addAll(officialLanguages);
        	} else {
        		if (!officialLanguages.contains(locateLanguage)
        				&& CollectionUtils.isNotEmpty(nonLatinLanguageFromQuery)) {
        			// When the query shows a non-Latin script and the user's language is not
        			// official, the detected languages lead, followed by the user's language and
        			// then the officials.
        			displayLanguages.addAll(nonLatinLanguageFromQuery);
		            if (!displayLanguages.contains(locateLanguage)) {
		            	displayLanguages.add(locateLanguage);
            		}
        			for (String s : officialLanguages) {
        				if (!displayLanguages.contains(s)) {
        					displayLanguages.add(s);
        				}
                    }
		    	} else {
		    		displayLanguages.add(locateLanguage);
		    		// In the MEA and AF regions, or for an English user, transliterations follow
		    		// the user's language directly; otherwise they are appended after English.
		    		if (Region.getCurrentRegion() == Region.MEA
		    				|| Region.getCurrentRegion() == Region.AF
		    				|| ACLanguage.ENGLISH.getLanguage().equalsIgnoreCase(locateLanguage)) {
			    		displayLanguages.addAll(transliteratedLanguages);
	            	}
		    		for (String s : officialLanguages) {
        				if (!displayLanguages.contains(s)) {
        					displayLanguages.add(s);
        				}
                    }
	    	        if (!displayLanguages.contains(ENG)) {
	    	    		displayLanguages.add(ENG);
        			}
	    	        for (String s : transliteratedLanguages) {
        				if (!displayLanguages.contains(s)) {
        					displayLanguages.add(s);
        				}
                    }
		    	}
        	}
		}

		// Applied last so that it reorders whichever branch filled the list.
		putNonLatinLanguageToEnd(displayLanguages, locateLanguage);
	}
	/**
	 * Get NonLatinLanguage from the searchTerm
	 * @param searchTerm
	 * @return
	 */
	private static List<String> getNonLatinLanguageFromQuery(String searchTerm) {
		List<String> result = new ArrayList<>();
		if (StringUtils.isEmpty(searchTerm)) {
			return result;
		}
		try {
			// Each detected Cyrillic, Greek or Arabic charset adds the matching language; other
			// charsets add nothing.
			List<CharsetKnowledge> cks = CharsetDetectorKnowledge.getCharset(searchTerm);
			for (CharsetKnowledge ck : cks) {
				if (ck.getCharsetEnum() == CharsetEnum.CYRILLIC) {
					result.add(ACLanguage.RUSSIAN.getLanguage());
				} else if (ck.getCharsetEnum() == CharsetEnum.GREEK) {
					result.add(ACLanguage.GREEK.getLanguage());
				} else if (ck.getCharsetEnum() == CharsetEnum.ARABIC) {
					result.add(ACLanguage.ARABIC.getLanguage());
				} 
			}
		} catch (IOException e) {
			
		}
    	// An IOException ends detection and returns whatever was found up to that point, possibly
    	// nothing.
    	return result;
	}
	
	
	private static void putNonLatinLanguageToEnd(List<String> displayLanguages, String locateLanguage) {
		// Reordering applies only when the user's language is in Latin script, such as German. For
		// a Russian user the non-Latin languages keep their place.
		if (StringUtils.isNotEmpty(locateLanguage)
        		&& !isNonLatinLanguage(locateLanguage)) {
        	List<String> nonLatinLanguages = new ArrayList<>();
			for (int i = 0; i < displayLanguages.size(); i++) {
				// A stable partition: for locale de, [ru, de, el, en] becomes [de, en, ru, el].
				if (isNonLatinLanguage(displayLanguages.get(i))) {
					nonLatinLanguages.add(displayLanguages.get(i));
					// The index is stepped back after removal because the following elements shift
					// left, so none is skipped.
					displayLanguages.remove(i--);
				}
			}
			if (CollectionUtils.isNotEmpty(nonLatinLanguages)) {
				displayLanguages.addAll(nonLatinLanguages);	       			
			}
        }
	}
	
	/**
	 * is Non Latin Language
	 * @param locale
	 * @return
	 */
	private static boolean isNonLatinLanguage(String locale) {	    
	    // A code that ACLanguage cannot parse counts as Latin.
	    ACLanguage language = ACLanguage.parse(locale);
	    if (language == null) {
	    	return false;
	    }
	    
	    return ACLanguage.RUSSIAN.equals(language)
	            || ACLanguage.BELARUSIAN.equals(language)
	            || ACLanguage.UKRAINIAN.equals(language)
	            || ACLanguage.GREEK.equals(language)
	            || ACLanguage.ARABIC.equals(language);
	}

}
