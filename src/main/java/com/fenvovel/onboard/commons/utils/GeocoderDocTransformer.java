/*
 * Turns a stored Lucene address document into a RichAddress or its separate parts, and unpacks the
 * compressed door-number field into address points and door ranges. It extends
 * Doc2RichAddressHelper and reuses that class's field readers. Its own getRichAddress hides the
 * parent's version and leaves top unset, so the result depends on which class name the caller
 * uses. Each single-part getter builds its language list from the document's country with no
 * locale. Both door-number methods decompress the stored binary field and unpack it using the
 * region cache for the country. They then flatten either groups 0 to 2 or groups 3 to 6.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.index.address.street.door.DoorRange;
import com.fenvovel.onboard.index.address.utils.DoorRangeCollections;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichCity;
import com.fenvovel.onboard.search.address.datatype.rich.RichCounty;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;
import com.fenvovel.onboard.search.address.datatype.rich.RichStreet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.DataFormatException;

import org.apache.lucene.document.CompressionTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.util.BytesRef;

public class GeocoderDocTransformer extends Doc2RichAddressHelper {
    public static RichAddress getRichAddress(Document doc) {
        return getRichAddress(doc, null);
    }

    /**
     * Fills the same fields as the parent's version except top. The locale, when given, adds its
     * language to the list of languages the country searches.
     */
    public static RichAddress getRichAddress(Document doc, Locale locale) {
        ACCountry city_country = getCountry(doc);
        List<String> languages = getLanguages(city_country, locale);

        RichAddress richAddress = new RichAddress();
        // set id
        richAddress.setId(getId(doc));

        // set city
        richAddress.setCity(getCity(doc, languages));

        // set county
        richAddress.setCounty(getCounty(doc, languages));

        // set locality
        richAddress.setLocality(getLocality(doc, languages));

        // set state
        richAddress.setState(getState(doc, languages));

        // set country
        richAddress.setCountry(city_country);

        // set postal code
        richAddress.setPostalCode(getPostalCode(doc));

        // set street
        richAddress.setStreet(getStreet(doc, languages));

        //set address type
        richAddress.setType(getType(doc));

        return richAddress;
    }

    /**
     * Decoding of the stored geocode is left entirely to UnPacker.
     */
    public static GeoCode getGeocode(Document doc) {
        return UnPacker.unpack_geocode(doc);
    }

    /**
     * The language list comes only from the document's country, because no locale is available
     * here. The same holds for the getters below.
     */
    public static RichState getState(Document doc) {
        List<String> languages = getLanguages(getCountry(doc), null);
        return getState(doc, languages);
    }

    public static RichCounty getCounty(Document doc) {
        List<String> languages = getLanguages(getCountry(doc), null);
        return getCounty(doc, languages);
    }

    public static RichCity getCity(Document doc) {
        List<String> languages = getLanguages(getCountry(doc), null);
        return getCity(doc, languages);
    }

    public static RichField getLocality(Document doc) {
        List<String> languages = getLanguages(getCountry(doc), null);
        return getLocality(doc, languages);
    }

    public static RichStreet getStreet(Document doc) {
        List<String> languages = getLanguages(getCountry(doc), null);
        return getStreet(doc, languages);
    }

    public static List<DoorRange> getAddressPointList(Document doc) {
        ACCountry country = getCountry(doc);
        // The region cache is chosen by country and by the first entry of the country's searched
        // languages. get(0) throws if that list is empty. The list is built from a HashSet, so
        // "first" follows set iteration order.
        DoorRangeCollections doorRangeCollections = getDoorRangeCollections(doc,
                                                                            StdCacheManager.getRegionCache(country,
                                                                                                           ACLanguage.parse(getLanguages(country,
                                                                                                                                         null)
                                                                                                                                    .get(0))));
        List<DoorRange> doorRangeList = new ArrayList<>();

        // groups 0..2 hold address points
        for (int i = 0; i < 3; i++) {
            // getPointsAndRanges is indexed by group. Each group is a map whose values are lists
            // of DoorRange, and those lists are concatenated in the map's iteration order.
            for (List<DoorRange> doorRanges : doorRangeCollections.getPointsAndRanges().get(i).values()) {
                doorRangeList.addAll(doorRanges);
            }
        }

        return doorRangeList;
    }

    public static List<DoorRange> getDoorRangeList(Document doc) {
        ACCountry country = getCountry(doc);
        DoorRangeCollections doorRangeCollections = getDoorRangeCollections(doc,
                                                                            StdCacheManager.getRegionCache(country,
                                                                                                           ACLanguage.parse(getLanguages(country,
                                                                                                                                         null)
                                                                                                                                    .get(0))));
        List<DoorRange> doorRangeList = new ArrayList<>();

        // groups 3..6 hold door ranges
        for (int i = 3; i < 7; i++) {
            // Same flattening as getAddressPointList, over the other four groups.
            for (List<DoorRange> doorRanges : doorRangeCollections.getPointsAndRanges().get(i).values()) {
                doorRangeList.addAll(doorRanges);
            }
        }

        return doorRangeList;
    }

    /**
     * Alias of getType, reading the indexed type field.
     */
    public static String getIndexType(Document doc) {
        return getType(doc);
    }

    private static DoorRangeCollections getDoorRangeCollections(Document doc, RegionStdCache regionStdCache) {
        List doorRangePackageList;
        BytesRef doornums = doc.getBinaryValue(AddressSchema.STR_STORED_DOORNUM.getField());
        // If decompression throws DataFormatException, the stack trace is printed and this empty
        // array goes to unpack_doornum instead of failing the call.
        byte[] uncompressed_doornum = new byte[0];
        try {
            uncompressed_doornum = CompressionTools.decompress(doornums);
        } catch (DataFormatException e) {
            e.printStackTrace();
        }
        // Raw List. Its element type is whatever UnPacker returns, and it is passed as is to
        // DoorRangeCollections.
        doorRangePackageList = UnPacker.unpack_doornum(uncompressed_doornum, regionStdCache);
        return new DoorRangeCollections(doorRangePackageList);
    }
}
