/*
 * Turns one city index document into a GeoCodedAddress and appends it to the caller's list.
 * addCommonAttr fills the admin fields first. The point is unpacked from the packed binary
 * "latlon" field. The address type, priority and, in the CN region, mask value are then read from
 * other stored fields of the same document.
 */
package com.fenvovel.onboard.search.address.commands.addressbuilder;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.index.address.utils.Packer;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.MaskValue;

import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.document.Document;

public class CityAddressBuilder extends AbstractAddressBuilder {

    protected CityAddressBuilder() {
    }

    @Override
    protected void addAddress(final Document doc, final GeoCodingContext requestContext, final GeoCodingRequest request,
                              final List<GeoCodedAddress> addrs) {
        Address address = new Address();
        addCommonAttr(doc, address, request);
        // Every document passed here must carry a binary "latlon" field, because its bytes are
        // read without a null check and decoded into the point.
        GeoCode geocode = Packer.unpack_geocode(doc.getBinaryValue("latlon").bytes);
        // A "top" value of "Y", in any case, takes precedence over the stored "type", so such a
        // city is always tagged TOP_CITY; otherwise the type string is parsed.
        AddressType addressType = "Y".equalsIgnoreCase(doc.get("top")) ? AddressType.TOP_CITY : AddressType.parse(doc.get("type"));
        GeoCodedAddress geocodedAddress = buildGeoCodedAddress(address,
                geocode,
                addressType,
                request.getLocaleLangugage(),
                doc);
        // Priority is optional. A missing field leaves the priority as built, and
        // NumberUtils.toInt turns a non-numeric string into 0, e.g. "abc" -> 0.
        String priority = doc.get("priority");
        if (priority != null) {
            geocodedAddress.setPriority(NumberUtils.toInt(priority));
        }
        // The mask field is read and set on the address only when the running region is CN;
        // elsewhere the address keeps the mask it was built with.
        MaskValue maskValue = MaskValue.NORMAL;
        if (Region.is(Region.CN)) {
            maskValue = MaskValue.parse(doc.get("mask_value"));
            geocodedAddress.setMaskValue(maskValue);
        }
        addrs.add(geocodedAddress);
    }

}
