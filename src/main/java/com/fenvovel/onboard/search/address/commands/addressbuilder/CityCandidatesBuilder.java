/*
 * Builds city-level candidates from a city document. addCommonAttr, overridden here, always fills
 * city, state and country first. With no cross street in the request, the city's own packed point
 * becomes a single CITY address. With a cross street, the city's compressed cross-street table is
 * unpacked, each intersecting street is fetched by ID from the street index, and an address is
 * added at the first intersection whose name matches the requested cross street.
 */
package com.fenvovel.onboard.search.address.commands.addressbuilder;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.utils.Doc2GeocodedAddressHelper;
import com.fenvovel.onboard.index.address.utils.Packer;
import com.fenvovel.onboard.index.address.xstreet.XStreet;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.lucene.document.CompressionTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.util.BytesRef;

public class CityCandidatesBuilder extends AbstractAddressBuilder {

    protected CityCandidatesBuilder() {
    }

    @Override
    protected void addAddress(final Document doc, final GeoCodingContext requestContext, final GeoCodingRequest request,
                              final List<GeoCodedAddress> addrs) {

        Address address = new Address();
        addCommonAttr(doc, address, request);
        // Decoded before the branch, but only the no-cross-street path uses this point.
        GeoCode geocode = Packer.unpack_geocode(doc.getBinaryValue("latlon").bytes);
        // The raw request's cross street selects the path; once one is given, nothing is added
        // unless a matching intersection is found.
        if (StringUtils.isNotBlank(request.getAddress().getXstreet())) {
            try {
                BytesRef ref = doc.getBinaryValue("xstreet");
                // A city without an "xstreet" field adds nothing on this path.
                if (ref != null) {
                    byte[] compressedXBytes = ref.bytes;
                    // The stored field is compressed with Lucene's CompressionTools; any failure
                    // from here on is printed by the catch below, and the document then
                    // contributes nothing.
                    byte[] xBytes = CompressionTools.decompress(compressedXBytes);
                    XStreet xstreet = Packer.unpack_xstreet(xBytes);
                    Street requestXStreet = request.getStdAddress().getXstreet();
                    // Each entry maps an intersecting street ID to a set of point strings; an
                    // entry with a null or empty set has no location and is skipped.
                    for (Map.Entry<Integer, Set<String>> entry : xstreet.getXpoints().entrySet()) {
                        if (entry.getValue() == null || entry.getValue().size() < 1) {
                            continue;
                        }

                        // Street lookups are scoped to the country and state that addCommonAttr
                        // put on this city's address.
                        StreetRegion streetRegion = new StreetRegion(address.getCountry(), address.getState());
                        Document streetDocument = AddressSearcherFactory
                                .getStreetSearcher().getDocumentByStreetID(streetRegion, entry.getKey());

                        if (streetDocument == null) {
                            // A street ID missing from the street index is printed and skipped
                            // rather than ending the loop.
                            System.out.println("can't find the intersected id of " + entry.getKey()
                                      + " in street of " + doc.get("id"));
                            continue;
                        }

                        // The street name is read in the searched language, with the requested
                        // cross street text passed alongside; a null or empty result skips the
                        // entry.
                        String intersectStreetName =
                                Doc2GeocodedAddressHelper.getStreetName(streetDocument,
                                        null,
                                        requestContext.getSearchedLanguage(),
                                        request.getAddress().getXstreet());
                        if (intersectStreetName == null || intersectStreetName.isEmpty()) {
                            continue;
                        }

                        Street intersectStreet = requestContext.getStdCache().getStdStreet(intersectStreetName);

                        // Both tests must pass: the core street bodies, as the standardization
                        // cache reduces them, are equal ignoring case, and the requested cross
                        // street's text is contained in the intersecting street's text.
                        if (requestContext.getStdCache().getRealStreetBody(intersectStreet)
                                .equalsIgnoreCase(
                                    requestContext.getStdCache().getRealStreetBody(requestXStreet)) && intersectStreet
                                .toString().contains(requestXStreet.toString())) {
                            // The first point in the set's iteration order becomes the location;
                            // the break keeps at most one candidate per city document.
                            addrs.add(buildGeoCodedAddress(address,
                                    new GeoCode(entry.getValue().iterator().next()),
                                    AddressType.CITY,
                                    request.getLocaleLangugage()));
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without a cross street, the city's own point is used.
            addrs.add(buildGeoCodedAddress(address, geocode, AddressType.CITY, request.getLocaleLangugage()));
        }
    }

    /**
     * Replaces the shared attributes. The city name is localized for the request's country and
     * fully capitalized, e.g. "NEW YORK" -> "New York". The state takes its short form, and the
     * country comes from the request rather than from the document.
     */
    @Override
    protected void addCommonAttr(final Document doc, final Address address,
                                 final GeoCodingRequest request) {
        address.setCity(WordUtils
                .capitalizeFully(Doc2GeocodedAddressHelper
                        .getCityName(doc, request
                                .getLocaleLangugage(),request.getStdAddress().getCountry())));
        address.setState(Doc2GeocodedAddressHelper.getShortStateName(doc, request
                .getLocaleLangugage()));
        address.setCountry(request.getAddress().getCountry());
    }

}
