package com.fenvovel.query.knowledge.address;

import com.fenvovel.query.knowledge.AddressLookup;

import java.util.List;

/**
 * Onboard address lookup: an address is found when the onboard admin tagger reads at least one
 * tagging of it.
 */
public class OnboardAddressLookup implements AddressLookup {

    @Override
    public boolean lookup(AddressLookupRequest request) {
        AddressIdentifyRequest identifyRequest = new AddressIdentifyRequest(request.getQuery(),
                request.getCountry(), request.getLat(), request.getLon());
        AddressIdentifyResponse response = new OnboardAdminTagger().identify(identifyRequest);
        List<AddressQueryResult> results = response == null ? null : response.getResults();
        return results != null && !results.isEmpty();
    }
}
