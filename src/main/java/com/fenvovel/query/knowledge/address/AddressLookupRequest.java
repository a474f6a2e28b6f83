package com.fenvovel.query.knowledge.address;

import com.fenvovel.query.knowledge.place.PlaceIdentifyRequest;

/**
 * Request of an address lookup: the address text, the ISO3 country and the search center, as a
 * place identification names them.
 */
public class AddressLookupRequest extends PlaceIdentifyRequest {

    public AddressLookupRequest(String query, String country, double lat, double lon) {
        super(query, country, lat, lon);
    }
}
