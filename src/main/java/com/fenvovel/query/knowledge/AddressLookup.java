/*
 * Contract for deciding whether an address lookup request succeeds, as true or false.
 */
package com.fenvovel.query.knowledge;

import com.fenvovel.query.knowledge.address.AddressLookupRequest;

public interface AddressLookup
{
    boolean lookup(AddressLookupRequest request);
}
