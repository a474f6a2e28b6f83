/*
 * Builds geocoded results for administrative-area documents such as cities, counties and states,
 * rather than for street documents. The framework's addAddress unpacks the request into the public
 * overload. That overload builds a simplified rich address in the display languages, reads the
 * default coordinate and indexed type, and may promote a city to TOP_CITY. It then builds a
 * minimal StdAddress from the first official names and appends exactly one result carrying
 * priority and, in the CN region, a mask value. buildOneResult returns null.
 */
package com.fenvovel.onboard.search.address.commands.addressbuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.MaskValue;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.document.Document;

public class VdeAddressBuilder extends AbstractAddressBuilder {
    /**
     * A non-top Turkish city whose stored priority is at or above this value is promoted to
     * TOP_CITY when QueryIdentifierHelper.isFord() is true.
     */
    public static final int TOP_ADMIN_POPULATION = 100000;
    private double costs1;
    private double costs2;
    private double costs3;
    private double costs4;

    protected VdeAddressBuilder() {
    }

    @Override
    protected void addAddress(Document doc, GeoCodingContext context, GeoCodingRequest request,
                              String source, List<GeoCodedAddress> matches) {
        // This delegates so the overload can also be called directly with a standardized address,
        // locale, data sources and display languages. The source string is passed through
        // unchanged.
        addAddress(doc, request.getStdAddress(), request.getLocale(), request.getAddressDataSources(),
                source, matches, context.getDisplayLanguages());
    }

    @Override
    public GeoCodedAddress buildOneResult(Document doc, RichAddress richAddress, String source,
                                          StdAddress stdAddress, RegionStdCache stdCache,
                                          Locale locale, ServiceRequest request) {
        // This builder yields no single result through this path, so callers receive null.
        return null;
    }

    public void addAddress(Document doc, StdAddress stdAddress, Locale locale,
                           List<AddressDataSource> preferredAddressDataSource,
                           String source, List<GeoCodedAddress> matches,
                           List<ACLanguage> displayLanguages) {
        RichAddress richAddress = Doc2RichAddressHelper.getSimplifiedRichAddress(doc, displayLanguages);
        GeoCode defaultLatLon = UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc);
        AddressType addressType = AddressType.parse(doc.get(AddressSchema.STR_INDEXED_TYPE.getField()));
        if (AddressType.CITY == addressType) {
            // A city counts as top when its stored top flag equals "Y", ignoring case.
            boolean isTopCity = "Y".equalsIgnoreCase(doc.get(AddressSchema.STR_STORED_TOP.getField()));
            // Parsing the stored priority throws on missing or non-numeric text, and any exception
            // leaves isTopCity as read from the flag. For example, a non-top Turkish city with
            // priority "150000" becomes TOP_CITY, while one with "500" stays CITY.
            try {
                if (!isTopCity && QueryIdentifierHelper.isFord() &&
                        ACCountry.TURKEY.equals(richAddress.getCountry()) &&
                        (Integer.parseInt(doc.get(AddressSchema.STR_STORED_PRIORITY.getField()))
                                >= TOP_ADMIN_POPULATION)) {
                    isTopCity = true;
                }
            } catch (Exception e) {
            }
            addressType = isTopCity ? AddressType.TOP_CITY : addressType;
        }

        GeoCodedAddress geoCodedAddress = buildGeoCodedAddress(richAddress, buildStdAddress(richAddress),
                defaultLatLon, addressType, source);

        // Priority is copied only when stored. NumberUtils.toInt turns non-numeric text into 0.
        String priority = doc.get(AddressSchema.STR_STORED_PRIORITY.getField());
        if (priority != null) {
            geoCodedAddress.setPriority(NumberUtils.toInt(priority));
        }
        // The mask value is parsed from the document only when the running region is CN.
        if (Region.is(Region.CN)) {
            geoCodedAddress.setMaskValue(MaskValue.parse(doc.get(AddressSchema.STR_STORED_MASK_VALUE.getField())));
        }
        // Unlike the street builder, every document is appended whether or not it has coordinates.
        matches.add(geoCodedAddress);
    }

    /**
     * Keeps only the id, country, type and the first official name of each admin level present.
     * Each Admin repeats that name in its first two fields and uses empty strings for the rest.
     */
    private StdAddress buildStdAddress(RichAddress richAddress) {
        StdAddress address = new StdAddress();
        address.setId(richAddress.getId());
        if (richAddress.getLocality() != null && CollectionUtils.isNotEmpty(richAddress.getLocality().getOfficialNames())) {
            RichName name = richAddress.getLocality().getOfficialNames().get(0);
            String val = name.getName();
            address.setLocality(new Admin(val, val, "", "", ""));
            address.setLanguage(ACLanguage.parse(name.getLanguage()));
        }
        if (richAddress.getCity() != null && CollectionUtils.isNotEmpty(richAddress.getCity().getOfficialNames())) {
            RichName name = richAddress.getCity().getOfficialNames().get(0);
            String val = name.getName();
            address.setCity(new Admin(val, val, "", "", ""));
            // When both locality and city have names, the city's language overwrites the
            // locality's language set above.
            address.setLanguage(ACLanguage.parse(name.getLanguage()));
        }
        if (richAddress.getCounty() != null && CollectionUtils.isNotEmpty(richAddress.getCounty().getOfficialNames())) {
            String val = richAddress.getCounty().getOfficialNames().get(0).getName();
            address.setCounty(new Admin(val, val, "", "", ""));
        }
        if (richAddress.getState() != null && CollectionUtils.isNotEmpty(richAddress.getState().getOfficialNames())) {
            String val = richAddress.getState().getOfficialNames().get(0).getName();
            address.setState(new Admin(val, val, "", "", ""));
        }
        address.setCountry(richAddress.getCountry());
        address.setType(richAddress.getType());
        return address;
    }
}
