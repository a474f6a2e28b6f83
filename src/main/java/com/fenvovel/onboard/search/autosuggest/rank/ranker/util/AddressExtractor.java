/*
 * Turns a suggestion into a GeoCodedAddress. Address suggestions hand back their stored geocoded
 * address, place suggestions get a new one wrapping an Address built from the POI's fields, and
 * every other suggestion type yields null.
 */
package com.fenvovel.onboard.search.autosuggest.rank.ranker.util;

import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;

public class AddressExtractor
{
    public static GeoCodedAddress extractAddress( Suggestion suggestion )
    {
        if ( suggestion.getType() == Suggestion.SuggestionType.ADDRESS )
        {
            return suggestion.getAddress();
        }
        else if ( suggestion.getType() == Suggestion.SuggestionType.PLACE )
        {
            GeoCodedAddress address = new GeoCodedAddress();
            address.setAddress( buildAddress( suggestion.getPlace() ) );
            return address;
        }
        return null;
    }

    /**
     * Copies the POI's location fields one to one into a new Address, using the POI's selected
     * language as the address language, its door number as the door and its build-up value as the
     * locality.
     */
    private static Address buildAddress( POI poi )
    {
        // Right now, only build building address
        Address address = new Address();
        address.setLanguage( poi.getSelectedLang() );
        address.setStreet( poi.getStreet() );
        address.setDoor( poi.getDoorNum() );
        address.setCity( poi.getCity() );
        address.setLocality( poi.getBuildUp() );
        address.setCounty( poi.getCounty() );
        address.setState( poi.getState() );
        address.setPostalcode( poi.getPostalcode() );
        address.setCountry( poi.getCountry() );
        return address;
    }
}
