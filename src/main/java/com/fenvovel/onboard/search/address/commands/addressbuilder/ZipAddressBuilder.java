/*
 * Turns a postal-code index document into one ZIP-typed GeoCodedAddress. addCommonAttr copies the
 * shared admin fields, the point is unpacked from the binary "latlon" field, and the result is
 * appended to the caller's list.
 */
package com.fenvovel.onboard.search.address.commands.addressbuilder;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.index.address.utils.Packer;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;

import java.util.List;

import org.apache.lucene.document.Document;

public class ZipAddressBuilder extends AbstractAddressBuilder {

    protected ZipAddressBuilder () {
    }

    @Override
    protected void addAddress(final Document doc, final GeoCodingContext requestContext, final GeoCodingRequest request,
            final List<GeoCodedAddress> addrs) {
        Address address = new Address();
        addCommonAttr(doc, address, request);
        // The document must carry "latlon"; without it the bytes lookup fails before anything is
        // added to the list.
        GeoCode geocode = Packer.unpack_geocode(doc.getBinaryValue("latlon").bytes);
        addrs.add(buildGeoCodedAddress(address, geocode, AddressType.ZIP, request.getLocaleLangugage()));
    }

}
