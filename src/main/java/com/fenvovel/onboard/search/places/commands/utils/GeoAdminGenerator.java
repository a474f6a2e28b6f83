/*
 * Decides which administrative area a place search request is scoped to and attaches it, with its
 * center point, to the request. Class loading reads the program and quarter from the index meta
 * info service, loads the countries whose admin hierarchy needs remapping, and builds per-country
 * sets of city names treated as state-level areas. getGeoAdminArea picks one of three branches
 * from the request's tag candidate, and setGeoAdminArea is the entry point that stores the result.
 * The shared static sets also back the country and city checks offered to other callers.
 */
package com.fenvovel.onboard.search.places.commands.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.config.PlaceAdminHierarchyMappingConfig;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.utils.PlaceAdminMappingUtil;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class for search GeoAdmin configuration
 */
public class GeoAdminGenerator
{

    /**
     * ISO3 country codes whose admin fields are remapped through PlaceAdminMappingUtil; the empty
     * list is replaced in the static block.
     */
    private static List<String> adminInconsistenceCountry = new ArrayList<String>();

    /**
     * Keyed by ISO3 country code; a city name in a country's set is placed in the state slot of
     * the area instead of the city slot.
     */
    private static Map<String, Set<String>> cityToStateMap = new HashMap<String, Set<String>>();

    private static Collection<String> TUR_CITY_TO_STATE = Arrays.asList("istanbul", "ankara", "eski\u015fehir", "sakarya", "kocaeli", "bursa",
            "bal\u0131kesir", "tekirda\u011f", "izmir", "manisa", "ayd\u0131n", "konya", "antalya", "mu\u011fla", "denizli", "kayseri", "malatya",
            "kahramanmara\u015f", "\u015fanl\u0131urfa", "gaziantep", "adana", "mersin", "hatay", "mardin", "diyarbak\u0131r", "van", "trabzon",
            "erzurum", "samsun", "ordu");

    /**
     * Static initializers run in text order, so program and quarter are set before the static
     * block below uses them.
     */
    private static String program = ServiceFactory.getIndexMetaInfoService().getProgram().toLowerCase();

    private static String quarter = ServiceFactory.getIndexMetaInfoService().getQuarter().toLowerCase();

    private static Collection<String> NOR_CITY_TO_STATE = Arrays.asList("nordland");
    static
    {
        adminInconsistenceCountry = PlaceAdminHierarchyMappingConfig.getInConsistentCountries(program, quarter);

        // keep both the raw and the normalized city names
        Set<String> tur = new HashSet<String>();

        // getGeoAdminArea matches the lowercased raw name while cityStateEquivalent matches the
        // ICU-folded name, so each set needs both forms.
        for (String str : TUR_CITY_TO_STATE)
        {
            tur.add(str);
            tur.add(normalizeTerm(str));
        }

        cityToStateMap.put("TUR", tur);

        // Only the raw name is stored for this country, with no folded variant.
        cityToStateMap.put("NOR", new HashSet<String>(NOR_CITY_TO_STATE));
    }

    public static Map<String, Set<String>> getCityToStateMap()
    {
        return cityToStateMap;
    }

    /**
     * Returns null when there is no tag candidate. The city-as-state branch wins first, e.g.
     * country TUR with city "Izmir" lowercases to "izmir", which is in the set, so the area holds
     * "Izmir" in the state position. Inconsistent countries come next, and the plain state, city
     * and sub-city mapping comes last.
     */
    protected static GeoAdminArea getGeoAdminArea(final PlaceSearchRequest placeSearchRequest)
    {
        GeoAdminArea result = null;
        TagCandidate tagCandidate = placeSearchRequest.getTagCandidate();
        if (tagCandidate == null)
        {
            return result;
        }

        String countryISO3Name = PlaceAdminMappingUtil.getNormalizedCountry(placeSearchRequest);
        if (countryISO3Name != null && cityToStateMap.containsKey(countryISO3Name))
        {
            String cityName = tagCandidate.getCity(" ");
            if (StringUtils.isNotEmpty(cityName) && cityToStateMap.get(countryISO3Name).contains(cityName.toLowerCase(Locale.ROOT)))
            {
                return new GeoAdminArea(countryISO3Name, tagCandidate.getCity(" "), null, null, null, null, null, null);
            }
        }

        if (countryISO3Name != null && adminInconsistenceCountry.contains(countryISO3Name))
        {
            result = getUpdatedGeoAdminArea(countryISO3Name, tagCandidate);
        }
        else
        {
            // Returns null when sub-city, city and state are all empty.
            if (StringUtils.isNotEmpty(tagCandidate.getSubCity(" ")) || StringUtils.isNotEmpty(
                    tagCandidate.getCity(" ")) || StringUtils.isNotEmpty(tagCandidate.getState(" ")))
            {
                result = new GeoAdminArea(countryISO3Name, tagCandidate.getState(" "), null, tagCandidate.getCity(" "),
                        tagCandidate.getSubCity(" "), null, null, null);
            }
        }
        return result;
    }

    /**
     * getter of adminInconsistency country list
     *
     * @return adminInconsistence country list
     */
    public static List<String> getAdminInconsistenceCountry()
    {
        return adminInconsistenceCountry;
    }

    /**
     * get GeoAdminArea for a country with inconsistent admin hierarchy
     *
     * @param countryISO3Name country
     * @param tagCandidate tag
     * @return GeoAdminArea
     */
    private static GeoAdminArea getUpdatedGeoAdminArea(String countryISO3Name, final TagCandidate tagCandidate)
    {
        GeoAdminArea result = null;
        // A null mapping leaves the result null, so no admin area is set.
        Map<String, String> map = PlaceAdminMappingUtil.getAdminFieldMapping(countryISO3Name, tagCandidate);
        if (map != null)
        {
            result = new GeoAdminArea(countryISO3Name, map.get("STATE"), map.get("COUNTY"), map.get("CITY"),
                    map.get("BUILD_UP"), null, null, null);
        }
        return result;
    }

    /**
     * The request is left unchanged when no admin area can be derived.
     */
    public static void setGeoAdminArea(PlaceSearchRequest placeSearchRequest) throws IOException
    {

        GeoCode centerPoint = new GeoCode(placeSearchRequest.getSearchLat(), placeSearchRequest.getSearchLon());
        GeoAdminArea geoAdminArea = getGeoAdminArea(placeSearchRequest);
        if (geoAdminArea != null)
        {
            geoAdminArea.updateCenterLatitude(centerPoint.getLatitude());
            geoAdminArea.updateCenterLongitude(centerPoint.getLongitude());
            placeSearchRequest.setAdmin(geoAdminArea);
        }
    }

    public static boolean isCountryWithAdminInconsistence(ACCountry country)
    {
        // The lookup uses the uppercased ISO3 name, so the configured list must hold uppercase
        // codes to match.
        return adminInconsistenceCountry.contains(country.getIso3Name().toUpperCase(Locale.ROOT));
    }

    /**
     * Returns false for a null country, an empty city name, or a country without a city-to-state
     * set; the name is folded before the lookup.
     */
    public static boolean cityStateEquivalent(ACCountry countryCode, String cityName)
    {
        if (null == countryCode)
        {
            return false;
        }
        if (cityToStateMap.containsKey(countryCode.getIso3Name().toUpperCase(Locale.ROOT)) && StringUtils.isNotEmpty(cityName))
        {
            if (cityToStateMap.get(countryCode.getIso3Name().toUpperCase(Locale.ROOT)).contains(normalizeTerm(cityName)))
            {
                return true;
            }
        }
        return false;
    }

    private static String normalizeTerm(String term)
    {
        return KnowledgeNormalizer.getICUFoldedString(term);
    }

}
