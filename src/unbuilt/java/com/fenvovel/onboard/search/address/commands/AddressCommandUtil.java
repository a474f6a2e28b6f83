/*
 * Decides whether two geocoded addresses count as the same street or city, comparing country,
 * state, county, city, locality, street, cross street and postal code from the top down. A level
 * rejects the pair only when both values are non-null and differ, so a missing value on either
 * side never blocks a match. The CN region adds stricter name checks and drops the distance limit
 * for cities. The request's intent and match type decide how street results are compared.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.onebox.OneboxRequest;

public final  class AddressCommandUtil
{
    /**
     * Distance above which two city results count as different outside the CN region; it is
     * compared with the value GisHelper.distance returns.
     */
    private static final double CITY_DISTANCE = 40000;
    
    
    public static boolean sameStreet( GeoCodedAddress address1, GeoCodedAddress address2,GeoCodingRequest request)
    {
        if (address1.getAddress().getCountry() != null && address2.getAddress().getCountry() != null && !address1.getAddress().getCountry().equals(address2.getAddress().getCountry()))
            return false;

        if (address1.getAddress().getState() != null && address2.getAddress().getState() != null && !address1.getAddress().getState().equals(address2.getAddress().getState()))
            return false;

        // County, city and locality are compared with their own equal method rather than equals.
        if (address1.getAddress().getCounty() != null && address2.getAddress().getCounty() != null && !address1.getAddress().getCounty().equal(address2.getAddress().getCounty()))
            return false;

        if (address1.getAddress().getCity() != null && address2.getAddress().getCity() != null && !address1.getAddress().getCity().equal(address2.getAddress().getCity())) {
            return false;
        }
        
        // A pair of city results is decided here, before locality, streets or postal code are
        // looked at. Outside CN a distance of 50000 exceeds the limit and gives false, while 30000
        // gives true; in CN any distance gives true.
        if (address1.getAddressType() == address2.getAddressType() && AddressType.CITY == address1.getAddressType()) {
            if (!Region.is(Region.CN) && GisHelper.distance(address1.getLocation(), address2.getLocation()) > CITY_DISTANCE)
                return false;
            else
                return true;
        } else {
            // Locality is compared only when the pair is not two city results.
            if (address1.getAddress().getLocality() != null && address2.getAddress().getLocality() != null && !address1.getAddress().getLocality().equal(address2.getAddress().getLocality()))
                return false;
        }

        // Streets are checked only when both are present; equal streets then go on to the CN
        // original-name check.
        if (address1.getAddress().getStreet() != null && address2.getAddress().getStreet() != null) {
            if (!address1.getAddress().getStreet().equals(address2.getAddress().getStreet())) {
                return false;
            } else {
                // In the CN region the original (local) names must match as well
                if (Region.is(Region.CN)) {
                    if (!address1.getAddress().getStreet().getOriginalName().equals(address2.getAddress().getStreet().getOriginalName()))
                        return false;
                }
            }
        }

        // The cross street follows the same rule as the street, including the CN original-name
        // check.
        if (address1.getAddress().getXstreet() != null && address2.getAddress().getXstreet() != null) {
            if (!address1.getAddress().getXstreet().equals(address2.getAddress().getXstreet())) {
                return false;
            } else {
                if (Region.is(Region.CN)) {
                    if (!address1.getAddress().getXstreet().getOriginalName().equals(address2.getAddress().getXstreet().getOriginalName()))
                        return false;
                }
            }
        }
        
        // Outside the DOORRANGE intent, a pair of street results is decided inside this block and
        // its postal codes are never compared.
        if(request.getIntent() != Intent.DOORRANGE){
            if (address1.getAddressType() == address2.getAddressType() && AddressType.STREET == address1.getAddressType()) {
                // An exact ADDRESS match accepts the pair once the checks above have passed.
                if (request.getIntent() == Intent.ADDRESS && request.getMatchType() == OneboxRequest.MatchType.Exact) {
                    return true;
                }
                // Streets outside the US are accepted here; the rich address and its country must
                // be non-null.
                if (!address1.getRichAddress().getCountry().equals(ACCountry.US)) {
                    return true;
                }
                // For US streets, the first name in each of four city name lists is compared, with
                // an empty list read as an empty string. Example: if both cities have empty ka
                // lists, those compare equal as "" and "".
                String city1kaNamesName = address1.getRichAddress().getCity().getKaNames().isEmpty() ? ""
                    : ((RichName) address1.getRichAddress().getCity().getKaNames().get(0)).getName();
                String city2kaNamesName = address2.getRichAddress().getCity().getKaNames().isEmpty() ? ""
                    : ((RichName) address2.getRichAddress().getCity().getKaNames().get(0)).getName();
    
                String city1kdNamesName = address1.getRichAddress().getCity().getKdNames().isEmpty() ? ""
                    : ((RichName) address1.getRichAddress().getCity().getKdNames().get(0)).getName();
                String city2kdNamesName = address2.getRichAddress().getCity().getKdNames().isEmpty() ? ""
                    : ((RichName) address2.getRichAddress().getCity().getKdNames().get(0)).getName();
    
                String city1paNamesName = address1.getRichAddress().getCity().getPaNames().isEmpty() ? ""
                    : ((RichName) address1.getRichAddress().getCity().getPaNames().get(0)).getName();
                String city2paNamesName = address2.getRichAddress().getCity().getPaNames().isEmpty() ? ""
                    : ((RichName) address2.getRichAddress().getCity().getPaNames().get(0)).getName();
    
                String city1_9NamesName = address1.getRichAddress().getCity().get9Names().isEmpty() ? ""
                    : ((RichName) address1.getRichAddress().getCity().get9Names().get(0)).getName();
                String city2_9NamesName = address2.getRichAddress().getCity().get9Names().isEmpty() ? ""
                    : ((RichName) address2.getRichAddress().getCity().get9Names().get(0)).getName();
    
                // All four pairs must match; one differing name rejects the pair.
                if (city1kaNamesName.equals(city2kaNamesName) && city1kdNamesName.equals(city2kdNamesName)
                    && city1paNamesName.equals(city2paNamesName) && city1_9NamesName.equals(city2_9NamesName)) {
                    return true;
                } else {
                    return false;
                }
            } 
        }
        
        // Reached only by DOORRANGE requests, by mixed address types, or by two results that are
        // neither cities nor streets; for these the postal code is the last level checked.
        if (address1.getAddress().getPostalcode() != null && address2.getAddress().getPostalcode() != null && !address1.getAddress().getPostalcode().equals(address2.getAddress().getPostalcode()))
            return false;

        return true;
    }
}
