/*
 * Decides whether two geocoded addresses count as the same, and offers two related comparisons:
 * which admin levels differ, and whether one address leaves empty an admin level that another
 * fills. sameAddress is the entry point. It accepts a matching record at once, compares only admin
 * original names for city, locality, county and state searches, and otherwise requires admins,
 * streets and postal codes to agree. Most field checks treat a level missing on either side as
 * agreeing. A door distance, read from configuration at class load, limits how far apart two
 * same-door addresses may lie.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Helper class for address related commands
 *
 */
public final class AddressCommandUtil {

    /**
     * Upper bound on the distance between two addresses with the same door. It defaults to
     * Double.MAX_VALUE, which no finite distance exceeds, so the door checks reject nothing unless
     * configuration sets a value.
     */
    private static double DOOR_DISTANCE_VALUE = Double.MAX_VALUE;

    /**
     * Two CITY-type addresses farther apart than this, as measured by GisHelper.distance, count as
     * different outside the CN region.
     */
    private static final double CITY_DISTANCE = 40000D;

    /**
     * Request types for which sameAddress compares admin original names only, skipping the street
     * and postal code checks.
     */
    private static final List<GeoCodingRequest.SearchType> searchTypes = Arrays.asList(
            GeoCodingRequest.SearchType.CITY, GeoCodingRequest.SearchType.LOCALITY,
            GeoCodingRequest.SearchType.COUNTY, GeoCodingRequest.SearchType.STATE);

    static {
        // Reads the config key "door_distance" (the enum name lowercased with the root locale); a
        // value that does not parse as a double keeps the unlimited default.
        try {
            DOOR_DISTANCE_VALUE = Double.parseDouble(GeocodingConfigHelper.getConfigValue(
                    PolicyType.DOOR_DISTANCE.toString().toLowerCase(Locale.ROOT)));
        } catch (NumberFormatException nfe) {
            DOOR_DISTANCE_VALUE = Double.MAX_VALUE;
        }
    }

    /**
     * A matching record returns true. A request of an admin-level type returns the original-name
     * admin comparison alone. Any other request must pass the admin, street and postal checks in
     * turn, and the first failure returns false. A false from sameRecord is not final: two rows
     * with the same id but different doors still go on to the field checks.
     */
    public static boolean sameAddress(GeoCodedAddress address1, GeoCodedAddress address2,
            GeoCodingRequest request) {

        if (sameRecord(address1, address2)) {
            return true;
        }

        if (searchTypes.contains(request.getType())) {
            return sameAdminOriginalName(address1, address2);
        }

        if (!sameAdmin(address1, address2)) {
            return false;
        }

        if (!sameStreet(address1, address2)) {
            return false;
        }

        if (!samePostalCode(address1, address2, request)) {
            return false;
        }

        return true;
    }

    /**
     * True only when the ids match ignoring case and the doors and cross-street ids also match.
     * Doors are compared with null-safe equals, so two null doors agree, and cross-street ids are
     * compared ignoring case with null equal to null. For example, ids "A1" and "a1" with doors 12
     * and 14 give false.
     */
    private static boolean sameRecord(GeoCodedAddress address1, GeoCodedAddress address2) {

        if (address1.getId().equalsIgnoreCase(address2.getId())) {

            if (ObjectUtils.notEqual(address1.getAddress().getDoor(), address2.getAddress().getDoor())) {
                return false;
            }

            if (!StringUtils.equalsIgnoreCase(address1.getAddress().getXstreetId(),
                    address2.getAddress().getXstreetId())) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Compares country, state, county, city and locality, each only when both sides have it, so a
     * missing level never causes a mismatch. The city and locality checks are skipped when
     * configuration ignores that level for address1's country.
     */
    private static boolean sameAdmin(GeoCodedAddress address1, GeoCodedAddress address2) {
        if (address1.getAddress().getCountry() != null && address2.getAddress().getCountry() != null) {

            if (!address1.getAddress().getCountry().equals(address2.getAddress().getCountry())) {

                return false;
            }
        }

        if (address1.getAddress().getState() != null && address2.getAddress().getState() != null) {

            if (!address1.getAddress().getState().equals(address2.getAddress().getState())) {

                return false;
            }
        }

        if (address1.getAddress().getCounty() != null && address2.getAddress().getCounty() != null) {

            if (!address1.getAddress().getCounty().equal(address2.getAddress().getCounty())) {

                return false;
            }
        }

        if (!GeocodingConfigHelper.isDedupIgnored(address1.getAddress().getCountry(), AddressType.CITY)) {
            if (address1.getAddress().getCity() != null && address2.getAddress().getCity() != null) {

                if (!address1.getAddress().getCity().equal(address2.getAddress().getCity())) {
                    return false;
                }
            }
        }

        // When both addresses are CITY type the result is decided here and locality is never
        // compared: outside CN they differ only if their locations are more than CITY_DISTANCE
        // apart.
        if (address1.getAddressType() == address2.getAddressType()
                && AddressType.CITY == address1.getAddressType()) {

            if (!Region.is(Region.CN)
                    && GisHelper.distance(address1.getLocation(), address2.getLocation()) > CITY_DISTANCE) {
                return false;
            }

            return true;

        } else if (!GeocodingConfigHelper.isDedupIgnored(address1.getAddress().getCountry(), AddressType.LOCALITY)) {
            if (address1.getAddress().getLocality() != null && address2.getAddress().getLocality() != null) {

                if (!address1.getAddress().getLocality().equal(address2.getAddress().getLocality())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Street and cross street must both be absent or both present and equal; one present and one
     * null is a mismatch. In factual mode for Canada only equals is used. Otherwise the CN, NA, SA
     * and TW regions also require equal street original names ignoring case, and CN, NA and SA
     * require the same for cross streets.
     */
    private static boolean sameStreet(GeoCodedAddress address1, GeoCodedAddress address2) {
        if (QueryIdentifierHelper.isFactual() && ACCountry.CANADA.equals(address1.getAddress().getCountry())) {
            if (address1.getAddress().getStreet() != null && address2.getAddress().getStreet() != null) {
                if (!address1.getAddress().getStreet().equals(address2.getAddress().getStreet())) {
                    return false;
                }
            } else if ((null == address1.getAddress().getStreet()) ^ (null == address2.getAddress().getStreet())) {
                return false;
            }
        } else {
            if (address1.getAddress().getStreet() != null && address2.getAddress().getStreet() != null) {
                if (!address1.getAddress().getStreet().equals(address2.getAddress().getStreet())
                        || ((Region.is(Region.CN) || Region.is(Region.NA) || Region.is(Region.SA) || Region.is(Region.TW))
                        && !address1.getAddress().getStreet().getOriginalName()
                        .equalsIgnoreCase(address2.getAddress().getStreet().getOriginalName()))) {
                    return false;
                }
            } else if ((null == address1.getAddress().getStreet()) ^ (null == address2.getAddress().getStreet())) {
                return false;
            }
        }

        if (QueryIdentifierHelper.isFactual() && ACCountry.CANADA.equals(address1.getAddress().getCountry())) {
            if (address1.getAddress().getXstreet() != null && address2.getAddress().getXstreet() != null) {
                if (!address1.getAddress().getXstreet().equals(address2.getAddress().getXstreet())) {
                    return false;
                }
            } else if ((null == address1.getAddress().getXstreet()) ^ (null == address2.getAddress().getXstreet())) {
                return false;
            }
        } else {
            if (address1.getAddress().getXstreet() != null && address2.getAddress().getXstreet() != null) {
                if (!address1.getAddress().getXstreet().equals(address2.getAddress().getXstreet())
                        || ((Region.is(Region.CN) || Region.is(Region.NA) || Region.is(Region.SA))
                        && !address1.getAddress().getXstreet().getOriginalName()
                        .equalsIgnoreCase(address2.getAddress().getXstreet().getOriginalName()))) {
                    return false;
                }
            } else if ((null == address1.getAddress().getXstreet()) ^ (null == address2.getAddress().getXstreet())) {
                return false;
            }
        }

        ACCountry country = address1.getAddress().getCountry();

        // For Turkey, two addresses with the same door name ignoring case still differ when their
        // points are more than DOOR_DISTANCE_VALUE apart.
        if (null != country && country.equals(ACCountry.TURKEY)) {
            if (address1.getAddress().getDoor() != null && address2.getAddress().getDoor() != null
                    && address1.getAddress().getDoor().getOriginalName()
                    .equalsIgnoreCase(address2.getAddress().getDoor().getOriginalName())) {
                GeoCode point1 = address1.getLocation();
                GeoCode point2 = address2.getLocation();

                // If either location is missing, both sides switch to display locations so that
                // the two points are of the same kind.
                if (point1 == null || point2 == null) {
                    point1 = address1.getDisplayLocation();
                    point2 = address2.getDisplayLocation();
                }

                if (GisHelper.distance(point1, point2) > DOOR_DISTANCE_VALUE) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * For two STREET-type addresses, postal codes are not compared at all when ZIP dedup is not
     * ignored for address1's country and the intent is not DOORRANGE. In that case an exact
     * ADDRESS match or a non-US country passes, and US pairs go through the Ford city and
     * door-distance rules below. All other pairs agree unless both postal codes are present and
     * differ.
     */
    private static boolean samePostalCode(GeoCodedAddress address1, GeoCodedAddress address2,
            GeoCodingRequest request) {

        if (!GeocodingConfigHelper.isDedupIgnored(address1.getAddress().getCountry(), AddressType.ZIP)
                && request.getIntent() != Intent.DOORRANGE
                && address1.getAddressType() == address2.getAddressType()
                && AddressType.STREET == address1.getAddressType()) {
            if (request.getIntent() == Intent.ADDRESS && request.getMatchType() == OneboxRequest.MatchType.Exact) {
                return true;
            }

            // Uses the rich address country here, not the plain address country checked elsewhere;
            // any non-US street pair passes.
            if (!address1.getRichAddress().getCountry().equals(ACCountry.US)) {
                return true;
            }

            // Fails only in Ford mode when the localities differ. For example, in Ford mode
            // localities "Troy" and "Troy" go on to the door check, while "Troy" and null return
            // false.
            if (!(QueryIdentifierHelper.isFord() && !isSameUSCityName(address1, address2, request))) {
                // Distance matters only when both doors have the same name ignoring case;
                // differing or missing doors pass.
                if (null != address1.getAddress().getDoor() && null != address2.getAddress().getDoor()
                        && address1.getAddress().getDoor().getOriginalName()
                        .equalsIgnoreCase(address2.getAddress().getDoor().getOriginalName())) {
                    if (GisHelper.distance(address1.getLocation(), address2.getLocation()) > DOOR_DISTANCE_VALUE) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        if (address1.getAddress().getPostalcode() != null && address2.getAddress().getPostalcode() != null) {

            if (!address1.getAddress().getPostalcode().equals(address2.getAddress().getPostalcode())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the locality field, not city: two nulls agree, exactly one null disagrees, and
     * otherwise the Admin equal method decides.
     */
    private static boolean isSameUSCityName(GeoCodedAddress address1, GeoCodedAddress address2, GeoCodingRequest request) {
        Admin city1 = address1.getAddress().getLocality();
        Admin city2 = address2.getAddress().getLocality();

        if (null == city1 && null == city2)
            return true;

        if (null != city1 && null != city2) {
            return city1.equal(city2);
        }
        return false;
    }

    /**
     * Works like sameAdmin, but on original names and without any configuration-based skipping.
     * Country is matched by ISO3 name ignoring case, state by exact case, and county, city and
     * locality ignoring case, each only when both sides have the level. CITY-type pairs end with
     * the same distance rule and skip locality.
     */
    private static boolean sameAdminOriginalName(GeoCodedAddress address1, GeoCodedAddress address2) {
        if (address1.getAddress().getCountry() != null && address2.getAddress().getCountry() != null) {

            if (!address1.getAddress().getCountry().getIso3Name()
                    .equalsIgnoreCase(address2.getAddress().getCountry().getIso3Name())) {

                return false;
            }
        }

        if (address1.getAddress().getState() != null && address2.getAddress().getState() != null) {

            if (!address1.getAddress().getState().getOriginalName()
                    .equals(address2.getAddress().getState().getOriginalName())) {

                return false;
            }
        }

        if (address1.getAddress().getCounty() != null && address2.getAddress().getCounty() != null) {

            if (!address1.getAddress().getCounty().getOriginalName()
                    .equalsIgnoreCase(address2.getAddress().getCounty().getOriginalName())) {

                return false;
            }
        }

        if (address1.getAddress().getCity() != null && address2.getAddress().getCity() != null) {

            if (!address1.getAddress().getCity().getOriginalName()
                    .equalsIgnoreCase(address2.getAddress().getCity().getOriginalName())) {

                return false;
            }
        }

        if (address1.getAddressType() == address2.getAddressType()
                && AddressType.CITY == address1.getAddressType()) {

            if (!Region.is(Region.CN)
                    && GisHelper.distance(address1.getLocation(), address2.getLocation()) > CITY_DISTANCE) {
                return false;
            }

            return true;

        } else if (address1.getAddress().getLocality() != null && address2.getAddress().getLocality() != null) {

            if (!address1.getAddress().getLocality().getOriginalName()
                    .equalsIgnoreCase(address2.getAddress().getLocality().getOriginalName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true at the first level where address1's rich value is empty and address2's is not,
     * checking locality, city, county and state in that order. For example, address1 with an empty
     * locality against address2 with a locality gives true even when address2 has no state. If no
     * level is empty in address1 but filled in address2, the result is false.
     */
    public static boolean isBetterZip(GeoCodedAddress address1, GeoCodedAddress address2) {
        RichAddress richAddress1 = address1.getRichAddress();
        RichAddress richAddress2 = address2.getRichAddress();

        if (richAddress1.getLocality().isEmpty() && !richAddress2.getLocality().isEmpty()) {
            return true;
        }

        if (richAddress1.getCity().isEmpty() && !richAddress2.getCity().isEmpty()) {
            return true;
        }

        if (richAddress1.getCounty().isEmpty() && !richAddress2.getCounty().isEmpty()) {
            return true;
        }

        if (richAddress1.getState().isEmpty() && !richAddress2.getState().isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * Lists each level present on both sides with different values, in the order country, state,
     * county, city, locality. Unlike sameAdmin it ignores dedup configuration and distance, and a
     * level missing on either side is never listed, so equal addresses give an empty list.
     */
    public static List<AddressType> getDifferentAdminLevels(GeoCodedAddress address1, GeoCodedAddress address2) {

        List<AddressType> types = new ArrayList<>();

        if (address1.getAddress().getCountry() != null && address2.getAddress().getCountry() != null) {
            if (!address1.getAddress().getCountry().equals(address2.getAddress().getCountry())) {
                types.add(AddressType.COUNTRY);
            }
        }

        if (address1.getAddress().getState() != null && address2.getAddress().getState() != null) {
            if (!address1.getAddress().getState().equals(address2.getAddress().getState())) {
                types.add(AddressType.STATE);
            }
        }

        if (address1.getAddress().getCounty() != null && address2.getAddress().getCounty() != null) {
            if (!address1.getAddress().getCounty().equal(address2.getAddress().getCounty())) {
                types.add(AddressType.COUNTY);
            }
        }

        if (address1.getAddress().getCity() != null && address2.getAddress().getCity() != null) {
            if (!address1.getAddress().getCity().equal(address2.getAddress().getCity())) {
                types.add(AddressType.CITY);
            }
        }

        if (address1.getAddress().getLocality() != null && address2.getAddress().getLocality() != null) {
            if (!address1.getAddress().getLocality().equal(address2.getAddress().getLocality())) {
                types.add(AddressType.LOCALITY);
            }
        }

        return types;
    }


    /**
     * Its lowercased constant name forms the configuration key read for the door distance.
     */
    private enum PolicyType {
        DOOR_DISTANCE
    }
}
