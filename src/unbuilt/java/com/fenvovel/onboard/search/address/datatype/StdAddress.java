/*
 * Builds a standardized address, either from a raw Address or from a RichAddress that holds
 * several candidate names per component, and passes every chosen value through a RegionStdCache to
 * get its normalized form. For rich input, one name is picked per component. When a previously
 * standardized address is passed in, its values guide a Levenshtein similarity choice. Otherwise
 * tag preferences (ON, AN, RN), the order of the language list and fallbacks to official or
 * alternative names decide. The result also depends on the active Region (CN, EU, ANZ, TW) and on
 * per-country geocoding policies, and the finished object is a plain holder with accessors and a
 * debug print.
 */
package com.fenvovel.onboard.search.address.datatype;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.datatypes.TransLangCode;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.index.address.street.TransName;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichCity;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;
import com.fenvovel.onboard.search.address.datatype.rich.RichStreet;
import com.fenvovel.onboard.search.address.datatype.rich.RichZip;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;
import com.fenvovel.onboard.search.address.helper.PYNHelper;
import com.fenvovel.query.knowledge.address.state.StateTypeIdentifier;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

public class StdAddress {

    private String id;

    /**
     * Filled by the rich constructor, the copy constructor or the setter; the Address constructor
     * leaves it null.
     */
    private String xstreetid;

    private Door door;

    private Street street;

    private Street xstreet;

    private Admin city;
    
    private Admin locality;
	
    /**
     * Neither building constructor assigns this; it is set only through the setter or copied by
     * the copy constructor.
     */
    private Admin subLocality;

    private Admin county;

    /**
     * Held as a NormalizeName rather than an Admin, because a state recognized by
     * StateTypeIdentifier is built directly from the input text plus the lowercased canonical name
     * instead of coming from the cache.
     */
    private NormalizeName state;

    private ACCountry country;

    private PostalCode postalcode;

    private ACLanguage language;
    
    private String type;
    
    /**
     * set when the chosen city name carries the PA tag
     */
    private boolean isPA = false;
   
    /**
     * Shared by every instance. getDistance returns a similarity in 0..1 where 1 means identical,
     * computed as 1 minus edit distance over the longer length; for example "main st" against
     * "main str" gives 1 - 1/8 = 0.875.
     */
    private static StringDistance sd = new LevensteinDistance();
    
    /**
     * Separator placed between the RN and ON names when getCNRgcName merges them, giving "RN/ON".
     */
    private static String CN_RGC_CONJUCTION = "/";
	
	/**
	 * Leaves every field null; the rich constructor creates one when no previous address is
	 * supplied, so its getters all return null.
	 */
	public  StdAddress() {
		
	}

	/**
	 * A null addr leaves every field null. Each blank component is skipped, and non-blank text is
	 * trimmed before it goes to the cache.
	 */
	public StdAddress(Address addr, RegionStdCache regionCache) {

		if (addr != null) {
			id = addr.getId();
            ACCountry addrCountry = ACCountry.parse(addr.getCountry());

            country = addrCountry;
			language = ACLanguage.parse(addr.getLanguage());
			if (StringUtils.isNotBlank(addr.getDoor()))
				door = regionCache.getStdDoorNumber(addr.getDoor().trim());
			if (StringUtils.isNotBlank(addr.getStreet()))
				street = regionCache.getStdStreet(addr.getStreet().trim(), true);
			if(StringUtils.isNotBlank(addr.getXstreet()))
				xstreet = regionCache.getStdStreet(addr.getXstreet().trim(), true);
			if (StringUtils.isNotBlank(addr.getLocality()))
				locality = regionCache.getStdAdmin(addr.getLocality().trim());
			if (StringUtils.isNotBlank(addr.getCity()))
				city = regionCache.getStdAdmin(addr.getCity().trim());
			if (StringUtils.isNotBlank(addr.getCounty()))
				county = regionCache.getStdAdmin(addr.getCounty().trim());
			// A state the identifier recognizes for this country keeps the raw input as its
			// original name and the lowercased canonical name as its normalized form. Otherwise
			// the cache standardizes the trimmed text. The identifier receives the untrimmed
			// value.
			if (StringUtils.isNotBlank(addr.getState())) {
				State stateByName = StateTypeIdentifier.getNormalizeState(addrCountry, addr.getState());
				if (stateByName != null) {
					state = new NormalizeName(addr.getState(), StringUtils.lowerCase(stateByName.getName()));
				} else {
					state = regionCache.getStdSate(addr.getState().trim());
				}
			}
			if (StringUtils.isNotBlank(addr.getPostalcode()))
				postalcode = regionCache.getStdPostalCode(addr.getPostalcode().trim());

			// Runs after the separate locality and city steps, so a non-blank combined value
			// overwrites both fields with the same standardized admin.
			if (StringUtils.isNotBlank(addr.getLocalityOrCity())) {
				locality = regionCache.getStdAdmin(addr.getLocalityOrCity().trim());
				city = regionCache.getStdAdmin(addr.getLocalityOrCity().trim());
			}

            // Type is copied only when non-blank, so a blank input type leaves the field null.
            if (StringUtils.isNotBlank(addr.getType())) {
                type = addr.getType();
            }
		}

	}


    /**
     * Chooses one name per component from the rich candidates and standardizes it. oldStdAddr,
     * when present, supplies the values that similarity scoring compares against. addrType only
     * changes how city, locality and county are picked.
     */
    public StdAddress(RichAddress richAddress, StdAddress oldStdAddr, List<ACLanguage> languages, List<AddressDataSource> dataSources, AddressType addrType) {

        if(richAddress != null) {

            // The cache is keyed by country and the first language. The language field is set only
            // when a language list is given.
            RegionStdCache regionCache = null;
            if(CollectionUtils.isNotEmpty(languages)) {

                regionCache = StdCacheManager.getRegionCache(richAddress.getCountry(), languages.get(0));
                this.language = languages.get(0);
            } else {
                regionCache = StdCacheManager.getRegionCache(richAddress.getCountry(), null);
            }

            // Replacing a missing previous address with an empty one lets every later getter call
            // on it return null instead of failing.
            if( oldStdAddr == null ) {
                oldStdAddr = new StdAddress();
            }

            // Country must be assigned before the street selection below, because getCNRgcName
            // reads this.country when the language list is empty.
            country = richAddress.getCountry();
            id = richAddress.getId();
            xstreetid = richAddress.getXstreetId();
            type = richAddress.getType();

            RichName simName = null;
            if (StringUtils.isNotBlank(richAddress.getDoor())) {
                door = regionCache.getStdDoorNumber(richAddress.getDoor().trim());
            }

            // The rich address's Rt value is passed as the door number, which getRgcName uses to
            // decide whether RN names rank first.
            simName = getStreetSimilarName(richAddress.getStreet(), oldStdAddr.getStreet(), regionCache, richAddress.getRt(), languages);

            if (simName != null) {
                street = getStandardStreet(regionCache, simName, oldStdAddr.getStreet());
            }

            // The cross street is chosen the same way as the street, but it is compared against
            // the previous cross street rather than the previous street.
            simName = getStreetSimilarName(richAddress.getXstreet(), oldStdAddr.getXstreet(), regionCache, richAddress.getRt(), languages);

            if (simName != null) {
                xstreet = getStandardStreet(regionCache, simName, oldStdAddr.getXstreet());
            }

            ACCountry acCountry = richAddress.getCountry();

            RichName simCityName = null, simLocalityName = null, simCountyName = null;
            // A ZIP address type, or a non-CN region whose city policy for the country is Best,
            // uses similarity against the previous admin values. Any other case uses getAdminName,
            // which trusts the first language and only scores names from later languages.
            if (addrType == AddressType.ZIP
                    || (!Region.is(Region.CN)
                    && GeocodingConfigHelper.CityCandidatePolicy.Best == GeocodingConfigHelper.cityCandidatePolicyByCountry(acCountry.getIso2Name()))) {
                simCityName = getAdminSimilarName(acCountry, richAddress.getCity(), oldStdAddr.getCity(), languages);
                simLocalityName = getAdminSimilarName(acCountry, richAddress.getLocality(), oldStdAddr.getLocality(), languages);
                simCountyName = getAdminSimilarName(acCountry, richAddress.getCounty(), oldStdAddr.getCounty(), languages);
            } else {
                simCityName = getAdminName(acCountry, richAddress.getCity(), languages, oldStdAddr.getCity());
                simLocalityName = getAdminName(acCountry, richAddress.getLocality(), languages, oldStdAddr.getLocality());
                simCountyName = getAdminName(acCountry, richAddress.getCounty(), languages, oldStdAddr.getCounty());
            }

            // Each chosen admin name is standardized through the cache and carries its translation
            // names (CN only).
            if (simLocalityName != null) {
                locality = getStandardAdmin(regionCache, simLocalityName);
            }

            if (simCityName != null) {
                city = getStandardAdmin(regionCache, simCityName);
                // isPA reflects the attribute of the chosen city name and stays false when no city
                // name was chosen.
                this.isPA =  AddressNameAttribute.isTag(simCityName.getAttribute(), AddressNameAttribute.Tag.PA);
            }

            if (simCountyName != null) {
                county = getStandardAdmin(regionCache, simCountyName);
            }

            // The state name is chosen with a preference for abbreviations, then normalized the
            // same way as in the Address constructor, and the chosen name's translations are
            // attached.
            simName = getStateName(richAddress.getState(), languages);
            if (simName != null) {
                State stateByName = StateTypeIdentifier.getNormalizeState(richAddress.getCountry(), simName.getName());
                if (stateByName != null) {
                    state = new NormalizeName(simName.getName(), StringUtils.lowerCase(stateByName.getName()));
                } else {
                    state = regionCache.getStdSate(simName.getName());
                }
	            state.setTranslateName(getTranslateName(simName)); 
            }

            String postalCode = getPostalCode(richAddress.getPostalCode(), oldStdAddr, dataSources);

            // The postal code is always run through the cache, including when getPostalCode found
            // no zip data.
            postalcode = regionCache.getStdPostalCode(postalCode);
            
        }

    }

    /**
     * Passes a null address type, so only the city policy for the country can route admins to
     * similarity scoring.
     */
    public StdAddress(RichAddress richAddress, StdAddress oldStdAddr, List<ACLanguage> languages, List<AddressDataSource> dataSources) {

        this(richAddress, oldStdAddr, languages, dataSources, null);
    }

	/**
	 * Returns a zone-level name for a city when the country's zone policy names one of the KD, KA
	 * or VK_9 tags. Any other policy, or an empty list for the chosen tag, gives null, and callers
	 * then fall back to regular names.
	 */
	private RichName getZoneCityName(ACCountry acCountry, RichCity city, List<ACLanguage> languages) {
        if (city == null) {
            return null;
        }

        RichName zoneName = null;

        List<RichName> zoneNames = null;
        AddressNameAttribute.Tag policyTag = GeocodingConfigHelper.getZoneTypePolicyByCountry(acCountry);
        if (policyTag == AddressNameAttribute.Tag.KD) {
            zoneNames = city.getKdNames();
        } else if (policyTag == AddressNameAttribute.Tag.KA) {
            zoneNames = city.getKaNames();
        } else if (policyTag == AddressNameAttribute.Tag.VK_9) {
            zoneNames = city.get9Names();
        }

        if (CollectionUtils.isEmpty(zoneNames)) {
            return null;
        }

        // The zone list is non-empty here, which getAdminDisplayName needs because it takes the
        // first element after sorting.
        zoneName = getAdminDisplayName(zoneNames);

        return zoneName;
    }

    /**
     * Picks an admin name in priority order: a zone name for cities, then names from the language
     * list, then official names, then alternative names, then any name at all. curAdmin's original
     * name is used only to score names from the second language onward.
     */
    private RichName getAdminName(ACCountry acCountry, RichField adminField, List<ACLanguage> languages, Admin curAdmin) {
        String curAdminName = curAdmin == null ? null : curAdmin.getOriginalName();

        if (adminField == null) {
            return null;
        }

        // States reach this method with a null country, so only cities with a known country try
        // zone names.
        if (adminField instanceof RichCity && acCountry != null) {
            RichName zoneName = getZoneCityName(acCountry, (RichCity) adminField, languages);
            if (null != zoneName) {
                return zoneName;
            }
        }

        List<RichName> similarNames = new ArrayList<RichName>();
        // The first language with names returns at once, ordered ON, then AN, then the rest. A
        // later language also returns at once when there is no current name; otherwise its names
        // are collected for scoring. Example: languages [chi, eng], current "beijing", chi has no
        // names, eng has [Beijing, Peking]; the eng names are collected and Beijing scores 1.0.
        for (int i = 0; i < languages.size(); i++) {
            List<RichName> dispNames = adminField.getNames(languages.get(i).getLanguage());
            if (CollectionUtils.isNotEmpty(dispNames)) {
                if (i == 0 || StringUtils.isBlank(curAdminName)) {
                    return getAdminDisplayName(dispNames);
                } else {
                    similarNames.addAll(dispNames);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(similarNames)) {
            return getSimilarName(curAdminName, similarNames);
        }

        // This fallback is reached only when no listed language had names. The last branch takes
        // the first name of whichever collection the names map iterates first.
        if (adminField.getOfficialNames().size() > 0) {
            return adminField.getOfficialNames().get(0);
        } else if (adminField.getAlternativeNames().size() > 0) {
            return adminField.getAlternativeNames().get(0);
        } else if (adminField.getNames().size() > 0) {
            Collection<RichName> names = adminField.getNames().values().iterator().next();
            if (CollectionUtils.isNotEmpty(names))
                return names.iterator().next();
        }

        return null;
    }

    /**
     * Picks a street name without a reference value. The first language in the list that has names
     * wins, and its names are ranked by tag; if none has names, official, alternative and then any
     * names are used.
     */
    private RichName getRgcName(RichField rgcField, String doorNumber, List<ACLanguage> languages) {
        if (rgcField == null) {
            return null;
        }

        // Only a purely numeric door value of 0 or 1 turns on RN-first ordering. A non-numeric or
        // blank value keeps ON-first.
        boolean isRn = false;
        if (StringUtils.isNotBlank(doorNumber) && StringUtils.isNumeric(doorNumber)
                && Integer.parseInt(doorNumber) < 2) {
            isRn = true;
        }

        for (ACLanguage language : languages) {
            List<RichName> dispNames = rgcField.getNames(language.getLanguage());
            if (CollectionUtils.isNotEmpty(dispNames)) {
                return getStreetDisplayName(dispNames, isRn);
            }
        }

        if (rgcField.getOfficialNames().size() > 0) {
            return rgcField.getOfficialNames().get(0);
        } else if (rgcField.getAlternativeNames().size() > 0) {
            return rgcField.getAlternativeNames().get(0);
        } else if (rgcField.getNames().size() > 0) {
            Collection<RichName> names = rgcField.getNames().values().iterator().next();
            if (CollectionUtils.isNotEmpty(names))
                return names.iterator().next();
        }

        return null;
    }
    /**
     * CN street choice: merges the first ON-tagged and first RN-tagged names of one language. When
     * neither tag is present, it falls back to getRgcName.
     */
    private RichName getCNRgcName(RichField rgcField, String doorNumber, List<ACLanguage> languages) {

        if (rgcField == null) {
            return null;
        }

        ACLanguage language = null;

        // Uses the first requested language, or the country's first language when none was
        // requested. This relies on this.country being set already.
        if (CollectionUtils.isNotEmpty(languages)) {
            language = languages.get(0);
        } else {
            language = country.getLanguages().get(0);
        }

        List<RichName> dispNames = rgcField.getNames(language.getLanguage());
        // With no names in that language the method returns null directly; the getRgcName fallback
        // at the end is not tried.
        if (!CollectionUtils.isNotEmpty(dispNames)) {
            return null;
        }

        RichName onName = null;
        RichName rnName = null;
        // Only the first name carrying each tag is kept. A name tagged ON is never also considered
        // as the RN candidate, because of the continue.
        for (RichName name : dispNames) {

            if (name.isTag(AddressNameAttribute.Tag.ON) && null == onName) {
                onName = new RichName(name);
                continue;
            }

            if (name.isTag(AddressNameAttribute.Tag.RN) && null == rnName) {
                rnName = new RichName(name);
            }
        }

        if (null != onName) {
            if (null != rnName) {
                // For example, an RN name "G4" and an ON name "Main Road" produce "G4/Main Road".
                onName.setName(rnName.getName() + CN_RGC_CONJUCTION + onName.getName());
            }
            return onName;

        } else if (null != rnName) {
            return rnName;
        }

        // Reached only when names exist in the language but none is tagged ON or RN.
        return getRgcName(rgcField, doorNumber, languages);
    }

    /**
     * Sorts the given list in place with ON names first, then AN names, then all others, and
     * returns the head. Collections.sort is stable, so names of equal rank keep their incoming
     * order. Callers must pass a non-empty list.
     */
    private RichName getAdminDisplayName(List<RichName> names) {

        class ComaratorONANRN implements Comparator<RichName> {

            @Override
            public int compare(RichName o1, RichName o2) {
                if (AddressNameAttribute.isTag(o1.getAttribute(), AddressNameAttribute.Tag.ON)) {
                    if (AddressNameAttribute.isTag(o2.getAttribute(), AddressNameAttribute.Tag.ON)) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else {
                    if (AddressNameAttribute.isTag(o2.getAttribute(), AddressNameAttribute.Tag.ON)) {
                        return 1;
                    } else {
                        if (AddressNameAttribute.isTag(o1.getAttribute(), AddressNameAttribute.Tag.AN)) {
                            if (AddressNameAttribute.isTag(o2.getAttribute(), AddressNameAttribute.Tag.AN)) {
                                return 0;
                            } else {
                                return -1;
                            }
                        } else {
                            if (AddressNameAttribute.isTag(o2.getAttribute(), AddressNameAttribute.Tag.AN)) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    }
                }
            }
        }

        Collections.sort(names, new ComaratorONANRN());

        return names.get(0);
    }

    /**
     * Ranks street names by tag and returns the head of the list, sorted in place. ON, RN, rest is
     * used in the ANZ, CN and TW regions, or when isRn is false. Otherwise RN, ON, rest is used.
     */
    private RichName getStreetDisplayName(List<RichName> names, final Boolean isRn) {
        if (Region.is(Region.ANZ) || Region.is(Region.CN) || Region.is(Region.TW) || !isRn) {
            class ComaratorONRNAN implements Comparator<RichName> {

                @Override
                public int compare(RichName o1, RichName o2) {
                    if (AddressNameAttribute.isTag(o1.getAttribute(), AddressNameAttribute.Tag.ON)) {
                        if (AddressNameAttribute.isTag(o2.getAttribute(), AddressNameAttribute.Tag.ON)) {
                            return 0;
                        } else {
                            return -1;
                        }
                    } else {
                        if (AddressNameAttribute.isTag(o2.getAttribute(), AddressNameAttribute.Tag.ON)) {
                            return 1;
                        } else {
                            if (AddressNameAttribute.isTag(o1.getAttribute(), AddressNameAttribute.Tag.RN)) {
                                if (AddressNameAttribute.isTag(o2.getAttribute(), AddressNameAttribute.Tag.RN)) {
                                    return 0;
                                } else {
                                    return -1;
                                }
                            } else {
                                if (AddressNameAttribute.isTag(o2.getAttribute(), AddressNameAttribute.Tag.RN)) {
                                    return 1;
                                } else {
                                    return 0;
                                }
                            }
                        }
                    }
                }
            }

            Collections.sort(names, new ComaratorONRNAN());
        } else {
            // Reached only outside ANZ, CN and TW when the door number is 0 or 1, which puts route
            // numbers ahead of official names.
            class ComaratorRNONAN implements Comparator<RichName> {

                @Override
                public int compare(RichName o1, RichName o2) {
                    if (AddressNameAttribute.isTag(o1.getAttribute(), AddressNameAttribute.Tag.RN)) {
                        if (AddressNameAttribute.isTag(o2.getAttribute(), AddressNameAttribute.Tag.RN)) {
                            return 0;
                        } else {
                            return -1;
                        }
                    } else {
                        if (AddressNameAttribute.isTag(o2.getAttribute(), AddressNameAttribute.Tag.RN)) {
                            return 1;
                        } else {
                            if (AddressNameAttribute.isTag(o1.getAttribute(), AddressNameAttribute.Tag.ON)) {
                                if (AddressNameAttribute.isTag(o2.getAttribute(), AddressNameAttribute.Tag.ON)) {
                                    return 0;
                                } else {
                                    return -1;
                                }
                            } else {
                                if (AddressNameAttribute.isTag(o2.getAttribute(), AddressNameAttribute.Tag.ON)) {
                                    return 1;
                                } else {
                                    return 0;
                                }
                            }
                        }
                    }
                }
            }

            Collections.sort(names, new ComaratorRNONAN());
        }

        return names.get(0);
    }

    private boolean checkAbbr(final String name) {

        // In the EU region, a name made only of upper case characters is treated as an abbreviation
        if (!Region.is(Region.EU)) {
            return false;
        }

        // For example "NSW" passes and "Nsw" fails. Digits and spaces are not upper case, so "A1"
        // fails too.
        for (int i = 0; i < name.length(); i++) {
            if (!Character.isUpperCase(name.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Prefers an abbreviation for the state. It uses explicit abbreviations first, and when there
     * are none, synonyms that checkAbbr accepts (EU only). Without a usable abbreviation it falls
     * back to getAdminName.
     */
    private RichName getStateName(RichState state, List<ACLanguage> languages) {

        if (state == null) {
            return null;
        }

        List<RichName> abbrNames = new ArrayList<RichName>();

        abbrNames.addAll(state.getAbbr());

        if (abbrNames.isEmpty()) {
            for (RichName syno : state.getSyno()) {
                if (checkAbbr(syno.getName())) {
                    abbrNames.add(syno);
                }
            }
        }

        // only the first language is considered
        for (ACLanguage language : languages) {

            // An abbreviation is returned only when at least one of them carries the ISO 639-2B
            // code of the language.
            if (abbrNames.size() > 0) {
                List<RichName> dispNames = new ArrayList<RichName>();
                for (RichName name : abbrNames) {
                    String iso6392BLanguageCode = LanguageCode.getISO6392BLanguageCode(language.getLanguage());
                    if (name.getLanguage().equalsIgnoreCase(iso6392BLanguageCode)) {
                        dispNames.add(name);
                    }
                }

                if (!CollectionUtils.isEmpty(dispNames)) {
                    // The language match only decides whether this step runs; the shortest name is
                    // taken from all collected abbreviations.
                    RichName shortestAbbrName = getShortestAbbrName(abbrNames);
                    if (null != shortestAbbrName) {
                        return shortestAbbrName;
                    }
                }
            }

            // The loop body always returns on its first pass, so only the first language is ever
            // tested.
            return getAdminName(null, state, languages, null);
        }

        // Reached only when the language list has no entries; the shortest abbreviation is then
        // used without any language check.
        if (abbrNames.size() > 0) {
            RichName shortestAbbrName = getShortestAbbrName(abbrNames);
            if (null != shortestAbbrName) {
                return shortestAbbrName;
            }
        }

        return getAdminName(null, state, languages, null);
    }

    /**
     * Returns the abbreviation with the fewest characters, and the earlier one on a tie; for
     * example ["Calif.", "CA", "Cal"] gives "CA". An empty or null list gives null.
     */
    private RichName getShortestAbbrName(List<RichName> abbrNames) {

        if (CollectionUtils.isEmpty(abbrNames)) {
            return null;
        }

        RichName result = abbrNames.get(0);
        for (int i = 1; i < abbrNames.size(); i++) {
            if (abbrNames.get(i).getName().length() < result.getName().length()) {
                result = abbrNames.get(i);
            }
        }

        return result;
    }

    /**
     * A zone name is tried only when there is no previous admin value; with a previous value the
     * choice always goes through similarity scoring.
     */
    private RichName getAdminSimilarName(ACCountry country, RichField adminField, NormalizeName stdAdmin, List<ACLanguage> languages) {
        if (country != null && stdAdmin == null && adminField instanceof RichCity) {
            RichName zoneName = getZoneCityName(country, (RichCity) adminField, languages);
            if (null != zoneName) {
                return zoneName;
            }
        }

        // Without a previous admin, a blank comparison value is passed, which sends the other
        // overload straight to getAdminName.
        return stdAdmin == null ? getAdminSimilarName(country, adminField, "", languages) : getAdminSimilarName(country, adminField, stdAdmin.getOriginalName(), languages);
    }

    private RichName getAdminSimilarName(ACCountry country, RichField adminField, String adminValue, List<ACLanguage> languages) {

        if (adminField == null) {
            return null;
        }

        if (StringUtils.isBlank(adminValue)) {

            return getAdminName(country, adminField, languages, null);
        }

        // With a comparison value, candidates come from getNameByLanguages only; if it finds none,
        // the result is null and official or alternative names are not consulted.
        List<RichName> dispNames = getNameByLanguages(adminField, languages);


        if (CollectionUtils.isEmpty(dispNames)) {
            return null;
        }

        return getSimilarName(adminValue, dispNames);
    }

    /**
     * Returns the candidate most similar to cmpStr, checking both its own name and its
     * translations and comparing everything in lower case. An empty candidate list gives null.
     */
    private RichName getSimilarName(String cmpStr, List<RichName> dispNames) {

        RichName maxDist = null;
        // Starting below zero makes sure the first candidate is kept even when its similarity is
        // 0.
        float maxScore = -1;

        for (RichName name : dispNames) {
            float curDist = sd.getDistance(name.getName().toLowerCase(), cmpStr.toLowerCase());
            // An exact match (similarity 1) ends the search at once, so a later candidate cannot
            // replace it.
            if (Float.compare(curDist, 1) == 0) {
                return name;
            }

            // The comparison is strict, so on equal scores the earlier candidate stays chosen.
            if (Float.compare(curDist, maxScore) > 0) {
                maxScore = curDist;
                maxDist = name;
            }

            if (CollectionUtils.isNotEmpty(name.getTransNames())) {
                for (TransName transName : name.getTransNames()) {
                    String fullName = transName.getName();
                    // Translations coded PYN are converted with PYNHelper.getSZM before scoring;
                    // other translations are compared as they are.
                    if (transName.getTransLanCode() == TransLangCode.PYN.ordinal()) {
                        fullName = PYNHelper.getSZM(fullName);
                    }
                    float transDist = sd.getDistance(fullName.toLowerCase(), cmpStr.toLowerCase());
                    if (Float.compare(transDist, 1) == 0) {
                        return name;
                    }

                    // A translation's score is credited to the name that owns it, so the returned
                    // value is always one of the candidate names.
                    if (transDist > maxScore) {
                        maxScore = transDist;
                        maxDist = name;
                    }
                }
            }
        }

        return maxDist;
    }
    
    /**
     * Collects candidate names by language. If the first language has names, only those are
     * returned. If it has none, the names of all remaining distinct languages are merged. Example:
     * [eng, fre, ger] where eng has none, fre has 1 and ger has 2 returns 3 names.
     */
    private List<RichName> getNameByLanguages(RichField adminField, List<ACLanguage> languages) {
        List<RichName> dispNames = new ArrayList<RichName>();
        List<ACLanguage> handled = new ArrayList<ACLanguage>();
        boolean continuePre = true;
        for(int i = 0; i < languages.size(); i++) {
            ACLanguage language = languages.get(i);
            // A language repeated later in the list is skipped, so its names are not added twice.
            if (handled.contains(language)) {
                continue;
            }
            handled.add(language);
            
            // When no ISO 639-2B code is known for the language, its own code is used as the
            // lookup key.
            String language2BCode = LanguageCode.getISO6392BLanguageCode(language.getLanguage());
            if (null == language2BCode) {
                language2BCode = language.getLanguage();
            }
            
            List<RichName> curLanDispNames = adminField.getNames(language2BCode);
            if (CollectionUtils.isNotEmpty(curLanDispNames)) {
                dispNames.addAll(curLanDispNames);
            }
            
            // Once the first language has come up empty, continuePre stays false, so the loop no
            // longer stops early and goes through the rest of the list.
            if (i == 0 && CollectionUtils.isEmpty(curLanDispNames)) {
                continuePre = false;
            }
            
            if (continuePre && CollectionUtils.isNotEmpty(dispNames)) {
                break;
            }
        }
        
        return dispNames;
    }

    /**
     * Picks the street candidate that best matches the previous standardized street. With no
     * previous street, it picks by tag and region instead.
     */
    private RichName getStreetSimilarName(RichField adminField, Street stdAdmin, RegionStdCache regionCache, String doorNumber, List<ACLanguage> languages) {
    	
    	String adminValue = "";
    	if (null != stdAdmin) {
    		adminValue = stdAdmin.getOriginalName();
    	}

        if (adminField == null) {
            return null;
        }

        // No reference value: CN uses the merged RN/ON choice, and other regions use the language
        // and tag ranking.
        if (StringUtils.isBlank(adminValue)) {

            if (Region.is(Region.CN)) {
                return getCNRgcName(adminField, doorNumber, languages);
            } else {
                return getRgcName(adminField, doorNumber, languages);
            }
        }

        float maxScore = -1;
        RichName maxDist = null;

        List<RichName> dispNames = getNameByLanguages(adminField, languages);

        if (CollectionUtils.isEmpty(dispNames)) {
            return null;
        }
        
        // The previous street's compare string is the reference for scoring each candidate's
        // standardized form.
        String cmpStdString = stdAdmin.toCompareString().toLowerCase();

        for (RichName name : dispNames) {
            // Each candidate is standardized with the previous street's route-number flag, and the
            // result is stored in the rich street's name map. This cast means a non-blank
            // reference requires adminField to be a RichStreet.
            Street curStdStreet = regionCache.getStdStreet(name.getName(), stdAdmin.isRouteNumber());
            ((RichStreet) adminField).getRichNameStreetMap().put(name, curStdStreet);

            float disName = sd.getDistance(curStdStreet.toCompareString(), cmpStdString);
            float disOrgName = sd.getDistance(curStdStreet.getOriginalName().toLowerCase(), stdAdmin.getOriginalName().toLowerCase());

            // The better of two similarities counts: standardized compare strings, and lowercased
            // original names. For example 0.8 and 0.9 give 0.9.
            float curDist = Math.max(disName, disOrgName);

            // In China, raise the score of names whose standardized form ends with the compared street
            if (Region.is(Region.CN) && curStdStreet.toCompareString().endsWith(cmpStdString)) {
                // Averages the score with 1, halving the gap to a perfect match; for example 0.6
                // becomes 0.8. Only a score that is already 1 stays 1.
                curDist = (curDist + 1) / 2;
            }

            if (Float.compare(curDist, 1) == 0) {
                return name;
            }

            if (Float.compare(curDist, maxScore) > 0) {
                maxScore = curDist;
                maxDist = name;
            }

            if (CollectionUtils.isNotEmpty(name.getTransNames())) {
                for (TransName transName : name.getTransNames()) {
                    String fullName = transName.getName();
                    if (transName.getTransLanCode() == TransLangCode.PYN.ordinal()) {
                        fullName = PYNHelper.getSZM(fullName);
                    }

                    // Translations are scored against the previous street's raw original name, not
                    // against its standardized compare string.
                    float transDis = sd.getDistance(fullName.toLowerCase(), adminValue.toLowerCase());
                    if (Float.compare(transDis, 1) == 0) {
                        return name;
                    }

                    if (transDis > maxScore) {
                        maxScore = transDis;
                        maxDist = name;
                    }
                }
            }

        }

        return maxDist;
    }

    /**
     * Chooses the zip to standardize. By default it is the first listed zip. When the data sources
     * enable HERE rich zip lists and a current zip exists, the candidate most similar to the
     * current zip wins. A null richZip returns an empty value.
     */
    private String getPostalCode(RichZip richZip, StdAddress curAddress, List<AddressDataSource> dataSources) {
        if (richZip == null) {
            return "";
        }

        String firstZip = "";
        if (CollectionUtils.isNotEmpty(richZip.getZips())) {
            firstZip = richZip.getZips().get(0);
        }

        String curZip = curAddress.getPostalcode() == null ? "" : curAddress.getPostalcode().getOriginalName();

        List<String> checkZips = new ArrayList<String>();

        // Rich zip candidates are added only for the data sources listed, and a null source list
        // adds none.
        if (null != dataSources) {
            if (dataSources.contains(AddressDataSource.HERE_RICH_ZIPCODE) && CollectionUtils.isNotEmpty(richZip.getRichZips())) {
                checkZips.addAll(richZip.getRichZips());
            }

            if (dataSources.contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT) && CollectionUtils.isNotEmpty(richZip.getRichZipLats())) {
                checkZips.addAll(richZip.getRichZipLats());
            }
        }

        if (CollectionUtils.isNotEmpty(checkZips)) {
            List<String> tmpCheckZips = new ArrayList<String>();
            tmpCheckZips.addAll(checkZips);

            // The first listed zip is appended so it competes with the rich candidates. Without a
            // current zip, the rich candidates are ignored and the first zip is returned.
            if (StringUtils.isNotBlank(curZip)) {
                tmpCheckZips.add(firstZip);

                StringDistance sd = new LevensteinDistance();
                String resultZip = new String();
                // Because the best score starts at 0 and the test is strict, a candidate must have
                // a similarity above zero to be chosen; an exact match returns at once.
                float maxDis = 0;

                for (String checkZip : tmpCheckZips) {
                    float curDis = sd.getDistance(checkZip.toLowerCase(), curZip.toLowerCase());
                    if (Float.compare(curDis, 1) == 0) {
                        resultZip = checkZip;
                        return resultZip;
                    }

                    if (Float.compare(curDis, maxDis) > 0.0) {
                        resultZip = checkZip;
                        maxDis = curDis;
                    }
                }

                return resultZip;
            }
        }

        return firstZip;
    }

    /**
     * Uses the previous street's route-number flag, or true when there is no previous street,
     * matching the flag used while scoring candidates.
     */
    private Street getStandardStreet(RegionStdCache regionCache, RichName simName, Street curStd) {
        Street stdStreet = regionCache.getStdStreet(simName.getName(), curStd == null ? true : curStd.isRouteNumber());
        stdStreet.setTranslateName(getTranslateName(simName)); 
        return stdStreet;
    }

    private Admin getStandardAdmin(RegionStdCache regionCache, RichName simName) {
        Admin stdAdmin = regionCache.getStdAdmin(simName.getName());
        stdAdmin.setTranslateName(getTranslateName(simName));  

        return stdAdmin;
    }
    
    /**
     * Translation names are gathered only in the CN region; elsewhere the list is always empty.
     */
    private List<String> getTranslateName(RichName simName) {
    	List<String> names = new ArrayList<String>();
    	if (Region.is(Region.CN) && CollectionUtils.isNotEmpty(simName.getTransNames())) {
           for (TransName name : simName.getTransNames()) {
        	  names.add(name.getName());
           }  
    	}
    	return  names;  	
    }

	/**
	 * Copies each field's reference through the getters. isPA is not carried over, so the copy
	 * starts with false.
	 */
	public StdAddress(StdAddress added) {
		id = added.getId();
		xstreetid = added.getXstreetId();
		
		door = added.getDoor();
		street = added.getStreet();
		xstreet = added.getXstreet();
		city = added.getCity();
		state = added.getState();
		country = added.getCountry();
        postalcode = added.getPostalcode();
		language = added.getLanguage();

		locality = added.getLocality();
		county = added.getCounty();
		subLocality = added.getSubLocality();
        type = added.getType();
	}


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getXstreetId() {
		return xstreetid;
	}

	public void setXstreetId(String xstreetid) {
		this.xstreetid = xstreetid;
	}

	public Door getDoor() {
		return this.door;
	}

	public void setDoor(Door door) {
		this.door = door;
	}

	public Street getStreet() {
		return this.street;
	}

	public void setStreet(Street street) {
		this.street = street;
	}
	
	public Street getXstreet() {
		return this.xstreet;
	}

	public void setXstreet(Street xstreet) {
		this.xstreet = xstreet;
	}

	public Admin getCity() {
		return this.city;
	}

	public void setCity(Admin city) {
		this.city = city;
	}

	public NormalizeName getState() {
		return this.state;
	}

	public void setState(NormalizeName state) {
		this.state = state;
	}

	public ACCountry getCountry() {
		return this.country;
	}

	public void setCountry(ACCountry country) {
		this.country = country;
	}

	public PostalCode getPostalcode() {
		return this.postalcode;
	}

	public void setPostalcode(PostalCode postalcode) {
		this.postalcode = postalcode;
	}

	public ACLanguage getLanguage() {
		return this.language;
	}

	public void setLanguage(ACLanguage language) {
		this.language = language;
	}

	public Admin getLocality() {
		return locality;
	}

	public void setLocality(Admin locality) {
		this.locality = locality;
	}

	public Admin getSubLocality() {
		return subLocality;
	}

	public void setSubLocality(Admin subLocality) {
		this.subLocality = subLocality;
	}

	public Admin getCounty() {
		return county;
	}

	public void setCounty(Admin county) {
		this.county = county;
	}

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

	/**
	 * Builds a one-line debug string of door, street, city, locality, sublocality, county, state,
	 * country and postal code, in that order, writing "null" for missing parts. id, cross street,
	 * language, type and isPA are left out.
	 */
	public String printAddress() {
		StringBuffer sb = new StringBuffer();
		sb.append("Door:");
		if (door != null) {
			sb.append(door.toString());
		} else {
			sb.append("null");
		}
		sb.append(";Street:");
		if (street != null) {
			sb.append(street.toString());
		} else {
			sb.append("null");
		}
		sb.append(";City:");
		if (city != null) {
			sb.append(city.toString());
		} else {
			sb.append("null");
		}
		sb.append(";Locality:");
		if (locality != null) {
			sb.append(locality.toString());
		} else {
			sb.append("null");
		}
		sb.append(";SubLocality:");
		if (subLocality != null) {
			sb.append(subLocality.toString());
		} else {
			sb.append("null");
		}
		sb.append(";County:");
		if (county != null) {
			sb.append(county.toString());
		} else {
			sb.append("null");
		}
		sb.append(";State:");
		if (state != null) {
			sb.append(state.toString());
		} else {
			sb.append("null");
		}
		sb.append(";Country:");
		if (country != null) {
			sb.append(country.toString());
		} else {
			sb.append("null");
		}
		sb.append(";Postalcode:");
		if (postalcode != null) {
			sb.append(postalcode.toString());
		} else {
			sb.append("null");
		}

		String printStr = sb.toString();

		return printStr;
	}


    public boolean isPA() {
        return isPA;
    }

    public void setPA(boolean PA) {
        isPA = PA;
    }
}
