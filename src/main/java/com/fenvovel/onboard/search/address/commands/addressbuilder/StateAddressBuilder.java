/*
 * Address builder for state documents whose addAddress has an empty body, so a state hit adds no
 * entry and the list passed in is left exactly as it was.
 */
package com.fenvovel.onboard.search.address.commands.addressbuilder;

import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;

import java.util.List;

import org.apache.lucene.document.Document;

public class StateAddressBuilder extends AbstractAddressBuilder {

    protected StateAddressBuilder () {
    }

    @Override
    protected void addAddress(final Document doc, final GeoCodingContext requestContext, final GeoCodingRequest request,
            final List<GeoCodedAddress> addrs) {
    }

}
