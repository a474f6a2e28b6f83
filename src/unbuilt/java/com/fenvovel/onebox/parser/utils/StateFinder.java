/*
 * Works out which states a parsed query refers to. getStates reads state, country, city, zip and
 * locality values from the path's tokens, and falls back to known or context countries. It then
 * uses the first source available: an explicit state, admin lookups by city or locality, a postal
 * code lookup, or the request's location. The private find and findByZip query the admin searcher
 * once per country, and removeInvalid drops states without a country.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class StateFinder {

	/**
	 * get a list of states specified by the contextual information and parser result.
	 * @param lang used for standardization.
	 */
	public static List<State> getStates(ParsedPath path, ParserRequest request, ParserContext context, ACLanguage lang) {
        Set<ACCountry> cs = new HashSet<>();
        String state = null;
        String city = null;
        String locality = null;
        String zip = null;
        // For each tag the normalized token wins over the raw one. A later token with the same tag
        // replaces an earlier value; only countries accumulate.
        for (ParsedToken t : path.getParsedTokenList()) {
            if (Tag.STATE.equals(t.getTag())) {
                state = ((t.getNormalizedToken() == null) ? t.getToken() : t.getNormalizedToken());
            } else if (Tag.COUNTRY.equals(t.getTag())) {
                String c = ((t.getNormalizedToken() == null) ? t.getToken() : t.getNormalizedToken());
                if (c != null) {
                    try {
                    	// A country value that ACCountry.parse rejects is printed and skipped.
                    	cs.add(ACCountry.parse(c));
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                }
            } else if (Tag.CITY.equals(t.getTag())) {
                city = ((t.getNormalizedToken() == null) ? t.getToken() : t.getNormalizedToken());
            } else if (Tag.ZIP.equals(t.getTag())) {
            	zip = ((t.getNormalizedToken() == null) ? t.getToken() : t.getNormalizedToken());
            } else if (Tag.LOCALITY.equals(t.getTag())) {
                locality = ((t.getNormalizedToken() == null) ? t.getToken() : t.getNormalizedToken());
            }
        }
        
        // With no country in the tokens, countries come from the path's knowledge if that is
        // non-empty, else from the context.
        if (cs == null || cs.isEmpty()) {
        	cs = (path.getCountryFromKnowledge() != null) && !path.getCountryFromKnowledge().isEmpty() ? new HashSet<>(path.getCountryFromKnowledge()) :
        		new HashSet<>(context.getCountries());
        }

        // An explicit state is paired with every candidate country, with no lookup and no
        // removeInvalid pass; two countries give two states of the same name.
        if (state != null) {
            List<State> ret = new ArrayList<>();
            for (ACCountry c : cs) {
            	ret.add(new State(c, state));
            }

            return ret;
        } else {
        	if (city != null || locality != null) {
        		// An empty or null city/locality result falls through to the zip lookup.
        		final List<State> result = removeInvalid(find(city, locality, cs, lang));
        		if (result != null && !result.isEmpty()) {
        			return result;
        		}
        	}
        	
            if (zip != null) {
                return removeInvalid(findByZip(zip, cs, lang));
            }

            // When a city or locality was given but nothing matched and there is no zip, the
            // result is an empty list rather than location-based states. The zip and location
            // branches return null when their lookup finds nothing, because removeInvalid maps an
            // empty list to null.
            if (city == null && locality == null) {
                return removeInvalid(getStatesByLoc(request));
            } else {
            	return new ArrayList<>();
            }
        }
    }

    /**
     * A location context with both country and state wins; otherwise the states come from the
     * admin searcher for the request's lat/lon.
     */
    private static List<State> getStatesByLoc(ParserRequest request) {
    	List<State> states;

    	final LocationContext locContext = request.getLocationContext();
    	if (locContext != null && locContext.getAcCountry() != null && locContext.getState() != null) {
    		final State state = new State(locContext.getAcCountry(), locContext.getState().getOriginalName());
    		states = new ArrayList<>();
    		states.add(state);
    	} else {
            GeoCode geoCode = new GeoCode(request.getLat(), request.getLon());
            states = SearcherFactory.getAdminSearcher().getStates(geoCode);
    	}

    	return states;
    }

    /**
     * Returns null, not an empty list, for null or empty input, and keeps only states that have a
     * country.
     */
    private static List<State> removeInvalid(final List<State> states) {
    	if (CollectionUtils.isEmpty(states)) {
    		return null;
    	}
    	
    	final List<State> ret = new ArrayList<>();
    	for (State s : states) {
    		if (s.getCountry() != null) {
    			ret.add(s);
    		}
    	}

    	return ret;
    }

    /**
     * Standardizes city and locality with the region cache for this country and language. It then
     * queries by both names when both are non-null, else by whichever one is non-null. A null
     * country or language, or both names null after standardization, gives null.
     */
    private static List<State> find(final String city, final String locality, final String country, final ACLanguage lang) {
    	if (country == null || lang == null) {
    		return null;
    	}

    	final ACCountry acCountry = ACCountry.parse(country);
        final RegionStdCache rc = StdCacheManager.getRegionCache(acCountry, lang);
        String localityTemp = locality;
        String cityTemp = city;
        if (cityTemp != null) {
            cityTemp = rc.getStdAdmin(cityTemp).getBody();
        }
        if (localityTemp != null) {
            localityTemp = rc.getStdAdmin(localityTemp).getBody();
        }

        if (cityTemp != null && localityTemp != null) {
            return getStates(SearcherFactory.getAdminSearcher().getStatesByLocalityAndCity(localityTemp, cityTemp, acCountry), acCountry);
        } else if (cityTemp != null) {
            return getStates(SearcherFactory.getAdminSearcher().getStatesByCity(cityTemp, acCountry), acCountry);
        } else if (localityTemp != null) {
            return getStates(SearcherFactory.getAdminSearcher().getStatesByLocality(localityTemp, acCountry), acCountry);
        }

        return null;
	}

	private static List<State> getStates(final Collection<String> ss, ACCountry country) {
        if (ss == null){
        	return null;
        }
        
    	List<State> ret = new ArrayList<>();
    	for (String s : ss) {
    		ret.add(new State(country, s));
    	}

    	return ret;
	}
    
    /**
     * Each country is passed to the string overload by its ISO3 name and parsed back there. A
     * country with no match gets a State with a null name when its exact-state field is not
     * enabled in AdminConfigurationHelper. Results are merged through a HashSet, so their order is
     * not kept.
     */
    private static List<State> find(final String city, final String locality, final Set<ACCountry> countries, final ACLanguage lang) {
    	Set<State> ret = new HashSet<>();
    	if (countries == null) {
    		return new ArrayList<>(ret);
    	}
    	
    	for (ACCountry c : countries) {
    		final List<State> ss = find(city, locality, c.getIso3Name(), lang);
    		if (ss != null && !ss.isEmpty()) {
    			ret.addAll(ss);
    		} else {
            	if (!AdminConfigurationHelper.isEnable(c, AddressSchema.STR_INDEXED_STATE_EXACT.getField())) {
            		final List<State> states = new ArrayList<>();
            		states.add(new State(c, null));

            		ret.addAll(states);
            	}            		
    		}
    	}
    	
    	return new ArrayList<>(ret);
    }

	/**
	 * For each country, a non-blank postal-code result gives a named state; otherwise a State with
	 * a null name is added when that country's exact-state field is not enabled.
	 */
	private static List<State> findByZip(String zip, Set<ACCountry> cs, ACLanguage lang) {
		List<State> ret = new ArrayList<>();

		for (ACCountry c : cs) {
			String state = SearcherFactory.getAdminSearcher()
					.getStateByPostalCode(zip, c);
			if ((state != null) && (StringUtils.isNotBlank(state))) {
				ret.add(new State(c, state));
			} else if (!AdminConfigurationHelper.isEnable(c,
					AddressSchema.STR_INDEXED_STATE_EXACT.getField())) {
				ret.add(new State(c, null));
			}
		}

		return ret;
	}
}
