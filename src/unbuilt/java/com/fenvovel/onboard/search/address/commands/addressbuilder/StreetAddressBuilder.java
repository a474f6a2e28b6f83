/*
 * Builds one street result per document and narrows it to a single door when the request names
 * one. With a requested door and stored door numbers, DoorCalculator matches the request's
 * standardized door against the decompressed door data. A match replaces the street location with
 * the door's location and adds the display location, source and parity. With no match, or with
 * unreadable data, the street-level point is kept and those fields stay null.
 */
package com.fenvovel.onboard.search.address.commands.addressbuilder;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.UnPacker;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.door.DoorCalculator;
import com.fenvovel.onboard.search.address.door.DoorMatchResult;

import java.util.List;
import java.util.zip.DataFormatException;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.CompressionTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.util.BytesRef;

public class StreetAddressBuilder extends AbstractAddressBuilder {

    protected StreetAddressBuilder() {
    }



    /**
     * @see AbstractAddressBuilder#addAddress(org.apache.lucene.document.Document, com.fenvovel.onboard.search.address.datatype.GeoCodingContext,
     *      com.fenvovel.onboard.search.address.datatype.GeoCodingRequest, java.lang.String, java.util.List)
     */
    @Override
    protected void addAddress(Document d, GeoCodingContext context, GeoCodingRequest request, String policy, List<GeoCodedAddress> results) {
        RichAddress richAddress = Doc2RichAddressHelper.getRichAddress(d, request.getLocale());
        GeoCode point = UnPacker.unpack_geocode(d);
        GeoCode displayPoint = null;
        Parity doorParity = null;
        String source = null;
        // The presence check uses the raw request address, while the match below uses the door of
        // the standardized address.
        if (StringUtils.isNotBlank(request.getAddress().getDoor())) {
            // a door was requested, so look up the matching door and its locations
        	BytesRef ref = d.getBinaryValue(AddressSchema.STR_STORED_DOORNUM.getField());
        	if(ref != null){
        		try {
        			DoorMatchResult doorMatchResult = DoorCalculator.getMatchedDoor(context.getStdCache(), 
							CompressionTools.decompress(ref), 
							request.getAddressDataSources(), 
							request.getStdAddress().getDoor());
					if (doorMatchResult != null) {
					    // Set before buildGeoCodedAddress, so the standardized display address is
					    // built from the address with the found door.
					    richAddress.setDoor(doorMatchResult.getFound());
					    point = doorMatchResult.getLocation();
					    displayPoint = doorMatchResult.getDisplayLocation();
					    source = doorMatchResult.getSource().toString();
					    doorParity = doorMatchResult.getDoorParity();
					}
				} catch (DataFormatException e) {
					// On a data format error the result is still added, at street level.
					e.printStackTrace();
				}
        	}
        }
        GeoCodedAddress displayAddr = buildGeoCodedAddress(richAddress, point, displayPoint, AddressType.STREET, request, context, policy);
        displayAddr.setDoorParity(doorParity);
        displayAddr.setSource(source);
        // Added even when no door matched, so each document yields exactly one result.
        results.add(displayAddr);
    }

}
