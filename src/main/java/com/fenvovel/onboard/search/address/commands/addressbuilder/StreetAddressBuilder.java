/*
 * Turns a street-level index document into a GeoCodedAddress, moving its coordinates to a specific
 * door when the query carries a door number. Both entry points follow the same path. They build
 * the rich address from the document, unpack the default lat/lon and the address points and door
 * ranges, and resolve the street name id through getStreetNameId. DoorCalculatorV2 then picks a
 * door, whose location, display location, source and parity replace the defaults. Finally each
 * picks STREET or KOR_OLD_ADDRESS, builds the result with the inherited buildGeoCodedAddress, and
 * formats the address lines and display string.
 */
package com.fenvovel.onboard.search.address.commands.addressbuilder;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.door.DoorCalculatorV2;
import com.fenvovel.onboard.search.address.door.DoorMatchResult;
import com.fenvovel.query.knowledge.address.DisplayFilter;
import com.fenvovel.query.knowledge.address.DisplayFormatter;

import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;

public class StreetAddressBuilder extends AbstractAddressBuilder {
    protected StreetAddressBuilder() {
    }

    @Override
    public GeoCodedAddress buildOneResult(Document doc, RichAddress richAddress, String source,
                                          StdAddress stdAddress, RegionStdCache stdCache,
                                          Locale locale, ServiceRequest request) {
        // When the caller passes no rich address, it is rebuilt from the document with the
        // requested locale. The method later mutates this object by setting the matched door on
        // it.
        if (null == richAddress) {
            richAddress = Doc2RichAddressHelper.getRichAddress(doc, locale);
        }
        // The document's default coordinate is kept unless a door match supplies its own. source2,
        // dispLoc and doorParity stay null without a match, so the result then carries a null
        // source and parity.
        GeoCode location = UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc);
        String source2 = null;
        GeoCode dispLoc = null;
        Parity doorParity = null;
        List addressACSList =
                UnPackerFactory.getUnPacker().unpackAddressPointsAndDoorRange(doc, stdCache);
        // Door matching runs only when the standardized query has a non-blank original door name
        // and the document unpacked at least one address point or door range. Otherwise the
        // street-level default location is used.
        if (null != stdAddress.getDoor() && StringUtils.isNotBlank(stdAddress.getDoor().getOriginalName()) &&
                CollectionUtils.isNotEmpty(addressACSList)) {
            // The id is null when no similar street name is found, and it is passed on to the door
            // calculator as is.
            String streetNameId = getStreetNameId(stdAddress, richAddress, stdCache, 
                    ACLanguage.parse(request.getLanguageContext().getDisplayLanguages()));

            DoorMatchResult doorMatchResult = DoorCalculatorV2.getMatchedDoor(stdCache, addressACSList,
                    request.getAddressDataSources(), 
                    stdAddress.getDoor(),
                    streetNameId, 
                    locale);
            // A null result means no candidate door matched, so every default set above is kept.
            if (doorMatchResult != null) {
                richAddress.setDoor(doorMatchResult.getFound());
                location = doorMatchResult.getLocation();
                dispLoc = doorMatchResult.getDisplayLocation();
                source2 = doorMatchResult.getSource().toString();
                doorParity = doorMatchResult.getDoorParity();
            }
        }
        // KOR_OLD_ADDRESS needs a sub-locality in the query plus both a door and a sub-locality on
        // the rich address. For example, a query with a sub-locality but no door match stays
        // STREET.
        AddressType addressType = AddressType.STREET;
        if (null != stdAddress.getSubLocality() && richAddress.getDoor() != null &&
                richAddress.getSubLocality() != null) {
            addressType = AddressType.KOR_OLD_ADDRESS;
        }
        // The display language context is built from the locale, the source, the request and the
        // document's country ISO3 name. This requires richAddress.getCountry() to be non-null.
        List displayLangs = LanguageContextHelper.generateDisplayLanguageContext(locale, source, request,
                richAddress.getCountry().getIso3Name()).getDisplayLanguages();
        List<ACLanguage> languages = null;
        if (CollectionUtils.isNotEmpty(displayLangs)) {
            languages = ACLanguage.parse(displayLangs);
        }
        // This falls back to the locale and country when the context yields no parsed language.
        if (CollectionUtils.isEmpty(languages)) {
            languages = getAcLanguages(locale, richAddress.getCountry());
        }
        // The simplified standardized address is derived from the rich address, the query, the
        // chosen languages and the data sources, and is passed in together with the chosen
        // coordinates and type.
        GeoCodedAddress geoCodedAddress = buildGeoCodedAddress(richAddress,
                StdAddress.buildSimlified(richAddress, stdAddress, languages, addressType,
                        request.getAddressDataSources()), location, dispLoc, addressType, "ADDRESS_EXACT");
        geoCodedAddress.setDoorParity(doorParity);
        geoCodedAddress.setSource(source2);        
        // Address lines apply the request's hidden-element filter and address-line setting. The
        // display string below uses no filter and is formatted against the query's StdAddress.
        geoCodedAddress.setAddressLines(DisplayFormatter.getDisplayString(geoCodedAddress, locale,
                DisplayFilter.buildFilter(request.getAddressHiddenElement()),
                null, request.getAddressLine(), request.getLocationContext(), request.getLanguageContext()));
        geoCodedAddress.setDisplayString(DisplayFormatter.getDisplayString(geoCodedAddress, locale,
                null, stdAddress, request == null ? null : request.getLanguageContext()));
        return geoCodedAddress;
    }

    /**
     * Builds one candidate and appends it to matches only when it qualifies. Context display
     * languages take precedence over the request locale for the rich address.
     */
    @Override
    protected void addAddress(Document doc, GeoCodingContext context, GeoCodingRequest request,
                              String source, List<GeoCodedAddress> matches) {
        RichAddress richAddress = null;
        if (CollectionUtils.isNotEmpty(context.getDisplayLanguages())) {
            richAddress = Doc2RichAddressHelper.getRichAddressByDisplay(doc, context.getDisplayLanguages());
        } else {
            richAddress = Doc2RichAddressHelper.getRichAddress(doc, request.getLocale());
        }
        GeoCode location = UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc);
        String source2 = null;
        GeoCode dispLoc = null;
        Parity doorParity = null;
        doc.getBinaryValue(AddressSchema.STR_STORED_DOORNUM.getField());
        List addressACSList = UnPackerFactory.getUnPacker().unpackAddressPointsAndDoorRange(doc, 
                context.getStdCache());
        // This trigger checks the raw request door string instead of the standardized door, and
        // also enters on an empty, non-null list. The matcher is still given the standardized
        // door.
        if (StringUtils.isNotBlank(request.getAddress().getDoor()) && addressACSList != null) {
            String streetNameId = getStreetNameId(request.getStdAddress(), richAddress, context.getStdCache(),
                    context.getDisplayLanguages());

            DoorMatchResult matchedDoor = DoorCalculatorV2.getMatchedDoor(context.getStdCache(), addressACSList, 
                    request.getAddressDataSources(),
                    request.getStdAddress().getDoor(), streetNameId, request.getLocale());
            if (matchedDoor != null) {
                richAddress.setDoor(matchedDoor.getFound());
                location = matchedDoor.getLocation();
                dispLoc = matchedDoor.getDisplayLocation();
                source2 = matchedDoor.getSource().toString();
                doorParity = matchedDoor.getDoorParity();
            }
        }
        AddressType type = AddressType.STREET;
        // A Korean old address is produced only when the request's search type asks for it and the
        // rich address ends up with both a door and a sub-locality.
        if (request.getType().equals(GeoCodingRequest.SearchType.KOR_OLD_ADDRESS) &&
                richAddress.getDoor() != null && richAddress.getSubLocality() != null) {
            type = AddressType.KOR_OLD_ADDRESS;
        }
        GeoCodedAddress address = buildGeoCodedAddress(richAddress, location, dispLoc, type, request, context, source);
        address.setDoorParity(doorParity);
        address.setSource(source2);
        address.setAddressLines(DisplayFormatter.getDisplayString(address, request.getLocale(),
                DisplayFilter.buildFilter(request.getAddressHiddenElement()),
                null, request.getAddressLine(), request.getLocationContext(), request.getLanguageContext()));
        // By operator precedence this reads as (STREET and it has a location or display location)
        // or KOR_OLD_ADDRESS. A STREET result with neither coordinate is dropped, for example when
        // no door matched and the document had no default lat/lon.
        if (AddressType.STREET.equals(type) && (address.getDisplayLocation() != null || 
                address.getLocation() != null) || AddressType.KOR_OLD_ADDRESS.equals(type)) {
            matches.add(address);
        }
    }

    /**
     * Looks up the indexed street name most similar to the query's street, using the rich
     * address's street and rt in the given languages. Returns that name's id as a decimal string,
     * or null when nothing is similar.
     */
    private String getStreetNameId(StdAddress stdAddress, RichAddress richAddress, 
            RegionStdCache stdCache,
            List<ACLanguage> displayLanguages) {
        RichName richName = stdAddress.getStreetSimilarName(richAddress.getStreet(), stdAddress.getStreet(),
                stdCache,
                richAddress.getRt(), displayLanguages);
        if (richName != null) {
            return String.valueOf(richName.getId());
        }
        return null;
    }
}
