/*
 * Static predicates and small helpers for ranking onebox search results, reading each Result's
 * geocoder and place responses plus the tag sequence of its TagCandidate. removeBadResults is the
 * only method that changes its input: it filters a Result list in place, relying on isPOI and
 * isFullAddress. The other methods classify a result or candidate by pattern (admin, state,
 * street, city-brand, category), precision, distance or importance thresholds, so callers can
 * combine them into ordering rules. Most result checks look only at the first geocoded address,
 * and return false or true as a default when the response or its list is null or empty.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ExactPreferredUtils
{
    /**
     * Order matters. Once a full-address result has been kept, every later POI result whose
     * precision is not better than Medium is dropped. POIs before that address, and all non-POI
     * results, are kept. For example, given [full address, POI at Medium, street], the output is
     * [full address, street]. The list is rewritten through clear and addAll, so callers holding
     * the same list see the change.
     */
    public static void removeBadResults( List<Result> resultList)
    {
        List<Result> newResultList = new ArrayList<Result>();
        boolean hasFoundAddress = false;
        for ( Result result : resultList )
        {
            // Not POI
            if ( !hasFoundAddress || !isPOI( result )
                    // or POI with better than medium precision
                    || !Precision.Medium.betterOrEquals( result.getPrecision() ) )
            {
                if ( isFullAddress( result ) )
                    hasFoundAddress = true;
                newResultList.add( result );
            }

        }
        resultList.clear();
        resultList.addAll( newResultList );
    }

    /**
     * A result counts as a POI only when its place response holds at least one POI, not merely
     * when a place query ran.
     */
    public static boolean isPOI( Result result )
    {
        if ( result.getPlaceResponseWrapper() != null
                && result.getPlaceResponseWrapper().getResponse() != null
                && ((PlaceSearchResponse) result.getPlaceResponseWrapper().getResponse()).getPois() != null
                && !((PlaceSearchResponse) result.getPlaceResponseWrapper().getResponse()).getPois().isEmpty() )
            return true;
        return false;
    }

    public static boolean isPOI( TagCandidate tc )
    {
        return !tc.isBrandEmpty();
    }


    /**
     * Null-safe. It needs both a brand and an admin part on the candidate.
     */
    public static boolean isPOIAdmin( TagCandidate tc )
    {
        if(tc == null)
        {
            return false;
        }
        return !tc.isBrandEmpty() && !tc.isAdminEmpty();
    }


    /**
     * Needs a non-empty geocoder answer, and then tags for door, street and city (LOCALITY also
     * counts as city) with no brand tag. A door-street-city-brand candidate is therefore not a
     * full address.
     */
    public static boolean isFullAddress( Result result )
    {
        if ( result.getGeocoderResponseWrapper() != null
                && result.getGeocoderResponseWrapper().getResponse() != null
                && ((GeoCodingResponse) result.getGeocoderResponseWrapper().getResponse()).getAddresses() != null
                && !((GeoCodingResponse) result.getGeocoderResponseWrapper().getResponse()).getAddresses().isEmpty() )
        {
            TagCandidate tc = result.getTagCandidate();
            boolean hasDoor = false, hasStreet = false, hasCity = false, hasBrand = false;
            List<String> tags = tc.getTag();
            for ( String tag : tags )
            {
                if ( tag.equals( TagCandidate.GEOCODER.DOOR.name() ) )
                    hasDoor = true;
                else if ( tag.equals( TagCandidate.GEOCODER.STREET.name() ) )
                    hasStreet = true;
                else if ( tag.equals( TagCandidate.GEOCODER.CITY.name() ) || tag.equals( TagCandidate.GEOCODER.LOCALITY.name() ) )
                    hasCity = true;
                else if ( tag.equals( TagCandidate.PLACES.BRAND.name() ) )
                    hasBrand = true;
            }
            return hasDoor && hasStreet && hasCity && !hasBrand;
        }
        return false;
    }


    /**
     * The candidate gate passes for a brand with country, or for a brand whose name has exactly
     * one token. Precision must then be at least Medium, and distance at least Medium unless some
     * returned POI has an airport code. So a distant airport can still qualify.
     */
    public static boolean singleTokenGoodPOI( Result result )
    {
        Precision pre = result.getPrecision();
        Distance dis = result.getDistance();
        TagCandidate tc = result.getTagCandidate();
        // Neither brand with country nor single-token brand
        if ( !tc.isBrandWithCountry() && ( tc.isBrandEmpty() || tc.getName() == null || tc.getName().size() != 1 ) )
            return false;
        if ( pre.betterOrEquals( Precision.Medium ) && ( dis.betterOrEquals( Distance.Medium ) || containsAirport( result ) ) )
            return true;
        return false;
    }


    public static boolean containsAirport( Result result )
    {

        // False when there is no place response or its POI list is null or empty. Otherwise any
        // POI with a non-empty airport code makes it true.
        if ( result.getPlaceResponseWrapper() == null || result.getPlaceResponseWrapper().getResponse() == null
                || CollectionUtils.isEmpty( ((PlaceSearchResponse) result.getPlaceResponseWrapper().getResponse()).getPois() ) )
        {
            return false;
        }
        for ( POI poi : ((PlaceSearchResponse) result.getPlaceResponseWrapper().getResponse()).getPois() )
        {
            if ( StringUtils.isNotEmpty( poi.getAirportCode() ) )
            {
                return true;
            }
        }
        return false;

    }


    /**
     * Null-safe on the result and every level below it. Only the first address's type is checked
     * against the eight admin-like types, ZIP and the salvage variants included.
     */
    public static boolean isAdmin( Result result )
    {
        if ( result == null || result.getGeocoderResponseWrapper() == null
                || result.getGeocoderResponseWrapper().getResponse() == null
                || ((GeoCodingResponse) result.getGeocoderResponseWrapper().getResponse()).getAddresses() == null
                || ((GeoCodingResponse) result.getGeocoderResponseWrapper().getResponse()).getAddresses().isEmpty())
        {
            return false;
        }

        GeoCodedAddress gca = ((GeoCodingResponse) result.getGeocoderResponseWrapper().getResponse()).getAddresses().get(0);
        AddressType ad = gca.getAddressType();
        if ( AddressType.CITY.equals( ad ) || AddressType.TOP_CITY.equals( ad )
                || AddressType.LOCALITY.equals( ad ) || AddressType.STATE.equals( ad )
                || AddressType.COUNTY.equals( ad ) || AddressType.SALVAGE_CITY.equals( ad )
                || AddressType.ZIP.equals( ad ) || AddressType.SALVAGE_LOCALITY.equals( ad ) )

            return true;

        return false;
    }

    public static boolean containsAdminResult( List<Result> rList )
    {
        for ( Result r : rList )
        {
            if ( isAdmin( r ) )
                return true;
        }
        return false;
    }


    /**
     * Prefixes the argument with "P-". For example, "abc" gives "P-abc".
     */
    public static String getPoiId( String queryPre2 )
    {
        return "P-" + queryPre2;
    }


    /**
     * Same candidate gate and thresholds as the Result overload, but without the airport
     * exception, so distance must be at least Medium.
     */
    public static boolean singleTokenGoodPOI( Precision pre, TagCandidate tc, Distance dis )
    {
        // Neither brand with country nor single-token brand
        if ( !tc.isBrandWithCountry() && ( tc.isBrandEmpty() || tc.getName() == null || tc.getName().size() != 1 ) )
            return false;
        if ( pre.betterOrEquals( Precision.Medium ) && dis.betterOrEquals( Distance.Medium ) )
            return true;
        return false;
    }

    /**
     * Only Medium is promoted, to MediumExact. Every other precision, including null-free lower
     * ones, is returned unchanged.
     */
    public static Precision increasePrecision( Precision pre )
    {
        if ( pre.equals( Precision.Medium ) )
            return Precision.MediumExact;
        return pre;
    }

    public static boolean isExactImportantAdmin( Result result )
    {
        // Precision is compared by identity with Exact, and importance must be at least Important.
        return isAdmin( result ) && result.getPrecision() == Precision.Exact && result.getImportance().betterOrEquals( Importance.Important );
    }

    public static boolean isState( Result result )
    {
        if ( result == null || result.getGeocoderResponseWrapper() == null
                || result.getGeocoderResponseWrapper().getResponse() == null
                || ((GeoCodingResponse) result.getGeocoderResponseWrapper().getResponse()).getAddresses() == null
                || ((GeoCodingResponse) result.getGeocoderResponseWrapper().getResponse()).getAddresses().isEmpty() )
            return false;
        GeoCodedAddress gca = ((GeoCodingResponse) result.getGeocoderResponseWrapper().getResponse()).getAddresses().get( 0 );
        AddressType ad = gca.getAddressType();
        // Only STATE counts here. CITY and the other admin types return false.
        if ( AddressType.STATE.equals( ad ) )
            return true;
        return false;
    }

    public static boolean isBrandStreetPath( TagCandidate candidate )
    {
        // Parts are joined with spaces. The result is true for a brand plus a street with no door.
        String brand = candidate.getBrand( " " );
        String street = candidate.getStreet( " " );
        String door = candidate.getDoor( " " );
        return ( !StringUtils.isEmpty( brand ) && !StringUtils.isEmpty( street ) && StringUtils.isEmpty( door ) );
    }

    public static boolean isBadStreetPath( TagCandidate candidate )
    {
        // In the CN region no street is treated as bad.
        if ( Region.getCurrentRegion() == Region.CN )
            return false;
        String street = candidate.getStreet( " " );
        if ( StringUtils.isEmpty( street ) )
            return false;
        // Bad means one word shorter than six characters. For example, "Main" is bad (1 word, 4
        // characters), while "Main St" is not (2 words).
        String[] streets = street.split( " " );
        return streets.length < 2 && streets[0].length() < 6;
    }

    public static boolean hasMediumExactBrand( List<Result> resultList )
    {
        if ( resultList == null || resultList.isEmpty() )
            return false;
        for ( Result result : resultList )
        {
            // Results with a null precision are skipped rather than failing the check.
            if ( result.getPrecision() != null && result.getPrecision().betterOrEquals( Precision.MediumExact )
                    && !result.getTagCandidate().isBrandEmpty() )
                return true;
        }
        return false;
    }

    public static boolean isStreetPath( TagCandidate candidate )
    {
        String street = candidate.getStreet( " " );
        String door = candidate.getDoor( " " );
        return ( !StringUtils.isEmpty( street ) && StringUtils.isEmpty( door ) );
    }

    public static boolean isCityPOIPattern( TagCandidate candidate )
    {
        List<String> tags = candidate.getTag();
        // Tag order is exact: CITY then BRAND, optionally followed by COUNTRY. BRAND then CITY
        // does not match.
        return ( tags.size() == 2 && tags.get( 0 ).equals( Tag.CITY.name() ) && tags.get( 1 ).equals( Tag.BRAND.name() ) )
                || ( tags.size() == 3 && tags.get( 0 ).equals( Tag.CITY.name() ) && tags.get( 1 ).equals( Tag.BRAND.name() ) && tags.get( 2 )
                .equals( Tag.COUNTRY.name() ) );
    }

    /**
     * Returns true by default when there is no geocoder answer, so only a present but weak city
     * match can reject the result.
     */
    public static boolean isCityExact( Result result )
    {
        if ( result.getGeocoderResponseWrapper() == null )
            return true;
        if ( result.getGeocoderResponseWrapper().getResponse() == null )
        {
            return true;
        }
        List<GeoCodedAddress> addrs = ((GeoCodingResponse) result.getGeocoderResponseWrapper().getResponse()).getAddresses();
        if ( CollectionUtils.isEmpty( addrs ) )
            return true;
        GeoCodedAddress address = addrs.get( 0 );
        // City-type answers must be Exact under getPrecision(null).
        if ( address.getAddressType() == AddressType.CITY // city match must be exact
                || address.getAddressType() == AddressType.SALVAGE_CITY || address.getAddressType() == AddressType.TOP_CITY )
        {
            return address.getPrecision( null ) == Precision.Exact;
        }
        // A street answer needs a CITY score of at least 1.0 when that score is present. Without a
        // CITY score it passes.
        if ( address.getAddressType() == AddressType.STREET )
        {
            if ( address.getScore().getScoreMap().containsKey( AddressAttribute.CITY ) )
            {
                return address.getScore().getScoreMap().get( AddressAttribute.CITY ).getFloatScore() >= 1.0;
            }
        }
        return true;
    }

    public static boolean isStreetOnly( TagCandidate candidate )
    {
        return candidate.isStreetWithCountry() || candidate.isStreetOnly();
    }

    public static boolean isStreetDoorPattern( TagCandidate candidate )
    {
        // Street and door present with no brand, so a brand-street-door candidate is excluded.
        return !candidate.isStreetEmpty() && !candidate.isDoorEmpty() && candidate.isBrandEmpty();
    }

    public static boolean isCityStreetPattern( TagCandidate candidate )
    {
        List<String> tags = candidate.getTag();
        // Accepts CITY,STREET followed by nothing, by COUNTRY, by DOOR, or by DOOR,COUNTRY, always
        // in that order.
        return ( tags.size() == 2 && tags.get( 0 ).equals( Tag.CITY.name() ) && tags.get( 1 ).equals( Tag.STREET.name() ) )
                || ( tags.size() == 3 && tags.get( 0 ).equals( Tag.CITY.name() ) && tags.get( 1 ).equals( Tag.STREET.name() ) && tags.get( 2 )
                .equals( Tag.COUNTRY.name() ) )
                || ( tags.size() == 3 && tags.get( 0 ).equals( Tag.CITY.name() ) && tags.get( 1 ).equals( Tag.STREET.name() ) && tags.get( 2 )
                .equals( Tag.DOOR.name() ) )
                || ( tags.size() == 4 && tags.get( 0 ).equals( Tag.CITY.name() ) && tags.get( 1 ).equals( Tag.STREET.name() ) && tags.get( 2 )
                .equals( Tag.DOOR.name() ) && tags.get( 3 ).equals( Tag.COUNTRY.name() ) );
    }

    public static boolean isBetterAddressResult( Result result, Precision target )
    {
        if ( result.getGeocoderResponseWrapper() == null )
            return false;
        if ( result.getGeocoderResponseWrapper().getResponse() == null )
            return false;
        // Compares the first address's precision, from getPrecision(null), against the target with
        // betterOrEquals.
        return ((GeoCodingResponse) result.getGeocoderResponseWrapper().getResponse()).getAddresses().get( 0 ).getPrecision( null ).betterOrEquals(
                target );
    }

    public static boolean isCategoryPath( TagCandidate tc )
    {
        boolean hasCategory = tc.isHasCategory();
        // A door or a street is enough to rule out the category path.
        boolean hasStDoor = StringUtils.isEmpty( tc.getDoor( " " ) ) && StringUtils.isEmpty( tc.getStreet( " " ) ) ? false : true;
        return !hasStDoor && hasCategory;
    }

    public static boolean isSingleAdminCandidate( String input, TagCandidate tc )
    {
        List<String> tags = tc.getTag();
        if(tags == null)
        {
            return false;
        }
        // Matches a single exact-admin tag, or an exact-admin tag followed by COUNTRY as the
        // second and last tag.
        if ( tags.size() == 1 )
        {
            Tag tag1 = Tag.valueOf( tags.get( 0 ) );
            if ( tag1 != null && OneboxTagHelper.isExactAdminTag( tag1 ) )
            {
                return true;
            }
        }

        if ( tags.size() == 2 )
        {
            Tag tag1 = Tag.valueOf( tags.get( 0 ) );
            Tag tag2 = Tag.valueOf( tags.get( 1 ) );

            if ( tag1 != null && OneboxTagHelper.isExactAdminTag( tag1 ) && Tag.COUNTRY.equals( tag2 ) )
            {
                return true;
            }
        }

        return false;
    }

    public static boolean foundSingleAdminCandidate( String input, List<TagCandidate> tcList, int checkAllowance )
    {
        // Checks the first checkAllowance + 1 candidates, capped by the list size. For example, an
        // allowance of 2 checks indexes 0 to 2, and a negative allowance checks none and returns
        // false.
        for (int i = 0; i < checkAllowance + 1 && i < tcList.size(); i++)
        {
            if(isSingleAdminCandidate( input, tcList.get( i ) ))
            {
                return true;
            }
        }
        return false;
    }
}
