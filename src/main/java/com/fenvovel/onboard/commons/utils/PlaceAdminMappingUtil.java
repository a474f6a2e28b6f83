/*
 * Builds administrative-area data for place search: one method turns a tag candidate's county,
 * city, sub-city and state values into a map keyed by field name, renaming keys through a mapping
 * config keyed by provider, quarter and country. The other picks one ISO3 country code for a
 * request. Both are static and share no state.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.config.PlaceAdminHierarchyMappingConfig;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class PlaceAdminMappingUtil
{
    
    public static Map<String, String> getAdminFieldMapping(String country, TagCandidate tagCandidate)
    {
        // Provider and quarter are read from the index meta info service on every call and
        // lower-cased, because together with the country they form the config lookup key.
        String provider = ServiceFactory.getIndexMetaInfoService().getProgram().toLowerCase();
        String quarter = ServiceFactory.getIndexMetaInfoService().getQuarter().toLowerCase();
        Map<String, String> actualAdminValueMap = new HashMap<>();
        if(tagCandidate != null)
        {
            actualAdminValueMap.put("COUNTY", tagCandidate.getCounty(" "));
            actualAdminValueMap.put("CITY", tagCandidate.getCity(" "));
            actualAdminValueMap.put("BUILD_UP", tagCandidate.getSubCity(" "));
            actualAdminValueMap.put("STATE", tagCandidate.getState(" "));

        }
        
        // The loop runs over a copy of the key set because it adds mapped keys to the same map.
        // With a null candidate the map is empty, so the loop body never runs.
        for (String fieldName : new ArrayList<>(actualAdminValueMap.keySet()))
        {
            if (StringUtils.isNotEmpty(actualAdminValueMap.get(fieldName)))
            {
                // Only fields named in the candidate's tag are remapped; the others stay under
                // their generic key.
                if (tagCandidate.getTag().contains(fieldName))
                {
                    // fetch actual field from config
                    String mappedField = PlaceAdminHierarchyMappingConfig
                            .retrieveMapping(provider, quarter, country.toLowerCase(), fieldName);
                    if (StringUtils.isNotEmpty(mappedField))
                    {
                        // The value is moved to the mapped key. For example, CITY="Springfield"
                        // with a config mapping CITY to LOCALITY ends with LOCALITY="Springfield".
                        // CITY stays in the map as a key whose value is null.
                        actualAdminValueMap.put(mappedField, actualAdminValueMap.get(fieldName));
                        actualAdminValueMap.put(fieldName, null);
                    }
                }
            }
        }
        return actualAdminValueMap;
    }

    public static String getNormalizedCountry(PlaceSearchRequest req)
    {
        String country = "";
        ACCountry acCountry = null;
        
        TagCandidate tagCandidate = req.getTagCandidate();
        
        // country from tag candidate
        if(tagCandidate != null && StringUtils.isNotEmpty(tagCandidate.getCountry()))
        {
            acCountry = KnowledgeUtil.getInstance().parseACCountry(tagCandidate.getCountry());
        }
        // country from geocoded addresses, only if they all agree
        else
        {
            List<GeoCodedAddress> geoCodedAddressList = req.getAddressListFromGeocoder();
            if (CollectionUtils.isNotEmpty(geoCodedAddressList))
            {
                LinkedHashSet<ACCountry> countrySet = new LinkedHashSet<>();
                for (GeoCodedAddress geoCodedAddress : geoCodedAddressList)
                {
                    ACCountry cnty = geoCodedAddress.getAddress().getCountry();
                    countrySet.add(cnty);
                }

                // A set of size one means every geocoded address has the same country. Two or more
                // distinct countries leave the country undetermined.
                if (countrySet.size() == 1)
                {
                    acCountry = countrySet.iterator().next();
                }
            }
        }
        
        if (acCountry != null)
        {
            country = acCountry.getIso3Name().toUpperCase(Locale.ROOT);
        }

        // Returns the upper-case ISO3 name, or an empty string when no country could be
        // determined.
        return country;
    }
}
