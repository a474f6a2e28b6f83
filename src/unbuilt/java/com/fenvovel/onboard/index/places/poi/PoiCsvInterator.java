/*
 * Turns each data row of a UTF-8 CSV file with a header line into a SourcePoi, one row per call to
 * next(), so records are parsed lazily as the caller iterates. next() copies plain columns and
 * hands the pipe-delimited "gather" columns to helpers: address triples go to setAddress,
 * brand-name groups of five go to setBrandName and processName, and encoded phones go to setPhone
 * and setEncodedPhone. In the CN region the constructor also creates an AcronymHelper and a shared
 * length-ordered set that processName uses to derive acronyms from pinyin names. The caller owns
 * the open reader and must call close() once iteration ends.
 */
package com.fenvovel.onboard.index.places.poi;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.datatypes.SourcePoi;
import com.fenvovel.onboard.commons.knowledge.Airports;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.onboard.index.knowledge.IndexKnowledgeFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;

/**
 * Iterator that provides POI from csv files
 *
 */

public class PoiCsvInterator implements Iterator<SourcePoi>
{
    //below static fields are the attribute type codes used in the gathered address and name columns
    public static final int ATTR_STATE              = 0x10;
    public static final int ATTR_COUNTY             = 0x11;
    public static final int ATTR_CITY               = 0x12;
    public static final int ATTR_BUILDUP            = 0x13;
    public static final int ATTR_POSTALCODE         = 0x14;
    public static final int ATTR_DIS_DOORNUM        = 0x15;
    public static final int ATTR_DIS_STREET         = 0x16;
    public static final int ATTR_DOORNUM            = 0x17;
    public static final int ATTR_STREET             = 0x18;
    public static final int ATTR_SYNONYM            = 0x19;
    public static final int ATTR_SHORTENED_SYNONYM  = 0x1a;
    public static final int ATTR_SHORTENED_OFFICIAL_NAME  = 0x1b;
    public static final int ATTR_OFFICIAL_NAME      = 0x1c;
    public static final int ATTR_EXONYM_NAME        = 0x1d;
    public static final int ATTR_ALTERNATIVE_NAME   = 0x1E;
    /**
     * DELIMITER is the regex form needed by String.split; DELIMITER_CHAR is the literal form used
     * with splitPreserveAllTokens.
     */
    public static final String DELIMITER = "\\|";
    public static final char DELIMITER_CHAR = '|';

    /**
     * Matched case-insensitively against the short language code of a brand-name group to decide
     * whether acronyms are derived.
     */
    public static final String PINYIN_TAG = "PYN";

    private Iterator<CSVRecord> records;
    private Reader in;

    private AcronymHelper helper;

    /**
     * Shared by every processName call; its comparator looks only at length, so it keeps at most
     * one string of each length.
     */
    private TreeSet<String> acronym;

    private GlobalNaming.ProductKey product;
    /**
     * @param file    File to iterate
     * @throws IOException exceptions read file.
     */
    public PoiCsvInterator(File file, GlobalNaming.ProductKey product) throws IOException
    {
        this.product               = product;
        this.in = new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), "UTF-8");
        // withHeader() with no names takes the first line as the header, which is what lets next()
        // read values by column name.
        CSVFormat format      = CSVFormat.DEFAULT.withHeader();
        records               = format.parse(this.in).iterator();
        // helper and acronym stay null outside CN; processName only touches them under the same
        // region check.
        if (Region.is(Region.CN)) {
            helper = new AcronymHelper();
            acronym = new TreeSet<String>(new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    // Lengths are never negative, so the subtraction cannot overflow; the set's
                    // last element is the longest string.
                    return s1.length() - s2.length();
                }
            });
        }
    }
    /**
     * Close the file
     *
     * @throws IOException
     */
    public void close()
            throws IOException
    {
        // Releasing the reader is the caller's job, since hasNext() reaching the end does not
        // close anything.
        in.close();
    }

    @Override
    public boolean hasNext()
    {
        // With no record iterator there is nothing to read, so iteration reports an empty source.
        if (records == null){
            return false;
        }

        return records.hasNext();
    }

    @Override
    public SourcePoi next()
    {
        SourcePoi                           poi = new SourcePoi();
        // Callers must check hasNext() first; the CSV iterator has no row to return past the end.
        final CSVRecord                     r = records.next();

        try {
            // Columns read with plain get must exist in the header, while the optional ones below
            // are guarded with isMapped or isSet.
            poi.setId(r.get("poi_id"));
            poi.setVendorPoiId(r.get("vendor_poi_id"));
            poi.setParentId(r.get("parent_id"));
            poi.setChildrenIds(r.get("child_gather"));
            if (r.get("latitude") != null && !r.get("latitude").isEmpty()) {
                // Degrees are scaled to fixed-point integers and truncated toward zero, e.g.
                // 37.123456 becomes 3712345 and -122.4194 becomes -12241940.
                poi.setIntLat((int) (Double.valueOf(r.get("latitude")) * 100000.0));
            }
            if (r.get("longitude") != null && !r.get("longitude").isEmpty()) {
                poi.setIntLon((int) (Double.valueOf(r.get("longitude")) * 100000.0));
            }
            if (r.get("address_gather") != null && !r.get("address_gather").isEmpty()) {
                setAddress(poi, r.get("address_gather"));
            }
            if (r.get("brand_name_gather") != null && !r.get("brand_name_gather").isEmpty()) {
                setBrandName(poi, r.get("brand_name_gather"));
            }
            if (r.get("category_id_gather") != null && !r.get("category_id_gather").isEmpty()) {
                setCategories(poi, r.get("category_id_gather"));
            }
            // encoded_phone and phone are optional columns; an absent one is passed as null and
            // handled by the phone helpers.
            setPhone(poi , (r.isMapped("encoded_phone")?r.get("encoded_phone"):null) , (r.isMapped("phone")?r.get("phone"):null));
            setEncodedPhone(poi, (r.isMapped("encoded_phone")?r.get("encoded_phone"):null));
            poi.setWebsite(r.isMapped("web_url") ? r.get("web_url") : null);
            poi.setEmail(r.isMapped("email") ? r.get("email") : null);
            if (r.get("chain_gather") != null && !r.get("chain_gather").isEmpty()) {
                poi.setChainId(getChainId(r.get("chain_gather")));
            }
            if (r.get("airport_code") != null && ! r.get("airport_code").isEmpty()) {
                poi.setAirportCode(r.get("airport_code"));
                // Served cities come only from the known important airports; an unknown code keeps
                // the airport code but adds no cities.
                Airports.Airport airport = IndexKnowledgeFactory.getInstance().getImportantAirports().getAirport(poi.getAirportCode());
                if (airport != null) {
                    poi.setServedCities(airport.getServedCities());
                }
            }

            if (r.get("vendor_code") != null && !r.get("vendor_code").isEmpty()) {
                poi.setVendorCode(r.get("vendor_code"));
            }
            // isSet also requires the row to actually contain the column, so short rows without a
            // flag leave the flag unset.
            if (r.isSet("flag") && r.get("flag") != null && !r.get("flag").isEmpty()) {
                poi.setFlag(r.get("flag"));
            }
            poi.setCountry(r.get("country"));
            // Runs after the airport code is set because getImportance adds AIRPORT from it;
            // setAirportAlias in turn needs the served cities filled in above.
            setImportance(poi, r);
            setAirportAlias(poi);
            if (r.isMapped("brand_icon")) {
                String brandIcon = r.get("brand_icon");
                if(brandIcon != null && !brandIcon.isEmpty()) {
                    poi.setBrandIcon(brandIcon);
                }
            }
            if (r.isMapped("rich_attributes")) {
                String richAttributesStr = r.get("rich_attributes");
                if (StringUtils.isNotEmpty(richAttributesStr)) {
                    // Format is "KEY==value|||KEY==value"; entries that don't split into exactly
                    // two parts, and keys MetaDataDictionary cannot parse, are skipped.
                    String[] richAttributes = StringUtils.splitByWholeSeparator(richAttributesStr , "|||");
                    for (String a : richAttributes) {
                        String[] arr1 = StringUtils.splitByWholeSeparator(a , "==");
                        if (arr1.length != 2) {
                            continue;
                        }
                        MetaDataDictionary key = MetaDataDictionary.parse(arr1[0]);
                        if (key == null) {
                            continue;
                        }
                        switch (key) {
                            case MECHELIN:
                                poi.setMichelinAttributes(arr1[1]);
                                break;
                            case WCITY:
                                poi.setWcityAttributes(arr1[1]);
                                break;
                            default:
                                break;
                        }

                    }
                }
            }

        }
        catch(final NumberFormatException e) {
            // A bad number in coordinates, categories, address codes or brand codes ends parsing
            // of this row; the row is printed and the partly filled POI is still returned.
            System.out.println(r.toString());
            e.printStackTrace();
        }
        return poi;
    }

    /**
     * The code itself is always an ENG synonym; outside CN, "SFO" with served city "San Francisco"
     * also adds "SFO airport" and "San Francisco airport". The three-argument processName skips
     * the pinyin branch.
     */
    private void setAirportAlias(SourcePoi poi) {
        if (StringUtils.isNotEmpty(poi.getAirportCode())) {
            processName(poi.getSynonyms(), "ENG", poi.getAirportCode());
            if (!Region.is(Region.CN)) {
                processName(poi.getSynonyms(), "ENG", poi.getAirportCode() + " airport");
                if (poi.getServedCities() != null) {
                    for (String city : poi.getServedCities()) {
                        processName(poi.getSynonyms(), "ENG", city + " airport");
                    }
                }
            }
        }
    }

    /**
     * Only the first pipe-separated value counts, so "12|foo" gives 12; an empty string or a
     * non-numeric first value gives -1.
     */
    private int getChainId(String chainStr) {
        if (StringUtils.isEmpty(chainStr)) {
            return -1;
        }
        String[] array = chainStr.split(PoiCsvInterator.DELIMITER);
        int id = -1;
        try {
            id = Integer.valueOf(array[0]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * This method sets the importance of a POI
     *
     * @param poi poi to update , could not to be null
     * @param r   record from csv , do not need null validation
     */
    private void setImportance(SourcePoi poi, CSVRecord r) {
        List<PoiImportance> importances = getImportance(poi, r);
        if (!importances.isEmpty()) {
            poi.setImportances(importances);
        }
    }

    /**
     * AIRPORT comes first, then at most one of NATIONAL, STATE or CITY, taking the first true flag
     * in that order; an airport flagged national yields [AIRPORT, NATIONAL]. Boolean.valueOf is
     * true only for "true", in any case.
     */
    private List<PoiImportance> getImportance(SourcePoi poi, CSVRecord r) {
        List<PoiImportance> re = new ArrayList<PoiImportance>();
        if ((poi.getAirportCode() != null) && !poi.getAirportCode().isEmpty()) {
            re.add(PoiImportance.AIRPORT);
        }
        String isNational = r.get("is_national");
        if (StringUtils.isNotEmpty(isNational) && Boolean.valueOf(isNational)) {
            re.add(PoiImportance.NATIONAL);
            return re;
        }
        String isStateImportance = r.get("is_state_importance");
        if (StringUtils.isNotEmpty(isStateImportance) && Boolean.valueOf(isStateImportance)) {
            re.add(PoiImportance.STATE);
            return re;
        }
        String isCityImportance = r.get("is_city_importance");
        if (StringUtils.isNotEmpty(isCityImportance) && Boolean.valueOf(isCityImportance)) {
            re.add(PoiImportance.CITY);
        }
        return re;
    }

    /**
     * For phone number huge data currently in China, we currently only need country code, prefix, area code, raw data and local number :
     * <br>
     * Ignore CountryCodeString, DialOutCode and CompleteNumber.
     * <br>
     * Prefix, CountryCode and AreaCode will be got together.
     * Then country code, prefix and area code will be followed by RawData and LocalNumber.
     * <br>
     * If the encodedPhone column is null, use the phone column.
     * @param poi
     * @param encodedPhone
     */
    private void setPhone(SourcePoi poi , String encodedPhone , String phone) {
        // In CN, "Prefix=0,CountryCode=86,AreaCode=10,LocalNumber=1234567" becomes
        // "0-86-10-1234567": code parts get a trailing dash, and the first RawData or LocalNumber
        // ends the number. Entries without '=' are skipped.
        if (Region.is(Region.CN)) {
            // With no encoded phone the plain phone column is used as is, and an empty one leaves
            // the phone unset.
            if (encodedPhone == null || encodedPhone.isEmpty()) {
                if (phone != null && !phone.isEmpty()) {
                    poi.setPhone(phone);
                }
                return;
            }
            String[] array = encodedPhone.split(",");
            StringBuilder sb = new StringBuilder();
            for (String t : array) {
                int i = t.indexOf('=');
                if (i<0) {
                    continue;
                }

                // The post-increment keeps '=' out of the key and leaves i on the first character
                // of the value.
                String key = t.substring(0,i++);
                if (key.equals("Prefix") || key.equals("CountryCode") || key.equals("AreaCode")) {
                    sb.append(t.substring(i)).append('-');
                } else if (key.equals("RawData") || key.equals("LocalNumber")) {
                    sb.append(t.substring(i));
                    break;
                }
            }
            poi.setPhone(sb.toString());
        } else {
            // Outside CN the raw phone column is stored unchanged, null included.
            poi.setPhone(phone);
        }
        return;
    }

    /**
     * Each known key becomes a one-letter tag plus its value, in input order, with no early stop:
     * the example above becomes "P0C86A10L1234567". Unknown keys and entries without '=' are
     * dropped.
     */
    private void setEncodedPhone(SourcePoi poi, String encodedPhone) {
        if (StringUtils.isBlank(encodedPhone)) {
            return;
        }
//        P<prefix>C<country code>A<area code>R<raw data>L<local number>
        String[] array = encodedPhone.split(",");
        StringBuilder sb = new StringBuilder();
        for (String t : array) {
            int i = t.indexOf('=');
            if (i<0) {
                continue;
            }
            String key = t.substring(0,i);
            String value = t.substring(i+1);
            if (key.equals("Prefix")) {
                sb.append('P').append(value);
            } else if (key.equals("CountryCode")) {
                sb.append('C').append(value);
            } else if (key.equals("AreaCode")) {
                sb.append('A').append(value);
            } else if (key.equals("RawData")) {
                sb.append('R').append(value);
            } else if (key.equals("LocalNumber")) {
                sb.append('L').append(value);
            }
        }
        poi.setEncodedPhone(sb.toString());
        return;
    }

    /**
     * Any non-null airport code counts; next() only sets one when the column is non-empty.
     */
    boolean isAirport(SourcePoi poi)
    {
        if (poi.getAirportCode() != null){
            return true;
        }
        return false;
    }

    /**
     * Every pipe-separated part must be an integer; one bad part throws NumberFormatException,
     * which next() catches, so the POI gets no categories.
     */
    private void setCategories(SourcePoi poi, String categroyValue) {
        if (categroyValue.isEmpty()) {
            return;
        }
        String[] strCategories = categroyValue.split(PoiCsvInterator.DELIMITER);
        int[] categories = new int[strCategories.length];
        for (int i = 0; i < strCategories.length; i++) {
            categories[i] = Integer.valueOf(strCategories[i]);
        }
        poi.setCategoryIds(categories);
    }

    /**
     * Sets brand names of the poi from the brand list
     *
     * @param poi
     * @param brandsValue
     */
    private void setBrandName(SourcePoi poi, String brandsValue) {
        // Groups of five: name, language key, long language, short language and decimal type code.
        // "Foo|eng|English|eng|28" gives type 28 (ATTR_OFFICIAL_NAME), stores "Foo" under official
        // names "ENG" and records ENG as an official language.
        String[] segments = StringUtils.splitPreserveAllTokens(brandsValue , PoiCsvInterator.DELIMITER_CHAR);
        // A trailing incomplete group is ignored, and splitPreserveAllTokens keeps empty fields so
        // group positions stay aligned.
        for (int j=0;j<segments.length && j+4<segments.length;j+=5) {
            // A group with no type code is skipped rather than failing Integer.valueOf.
            if (segments[j+4].isEmpty()) {
                continue;
            }
            segments[j+1] = segments[j+1].toUpperCase();
            segments[j+3] = segments[j+3].toUpperCase();
            switch (Integer.valueOf(segments[j+4])) {
                case ATTR_SYNONYM:
                case ATTR_SHORTENED_SYNONYM:
                    processName(poi.getSynonyms(), segments[j+1], segments[j+0], poi.getAcronyms(), poi.getSZMs(), segments[j+3], segments[j+2]);
                    break;
                case ATTR_OFFICIAL_NAME:
                    processName(poi.getOfficialNames(), segments[j+1], segments[j+0], poi.getAcronyms(), poi.getSZMs(), segments[j+3], segments[j+2]);
                    poi.getOfficialLanguage().add(segments[j+1]);
                    break;
                case ATTR_SHORTENED_OFFICIAL_NAME:
                case ATTR_ALTERNATIVE_NAME:
                case ATTR_EXONYM_NAME:
                    processName(poi.getNames(), segments[j+1], segments[j+0], poi.getAcronyms(), poi.getSZMs(), segments[j+3], segments[j+2]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The list for a key is created on first use, so repeated keys accumulate values. For pinyin
     * names in CN, the longest derived acronym goes to acronyms and the remaining entries of the
     * shared set go to SZM.
     */
    private void processName(Map<String, List<String>> nameMap, String key, String value, List<String> acronyms, List<String> SZM, String languageShort, String languageLong) {
        if (!nameMap.containsKey(key)) {
            nameMap.put(key, new ArrayList<String>());
        }
        nameMap.get(key).add(value);
        if (Region.is(Region.CN) && languageShort.equalsIgnoreCase(PINYIN_TAG)) {
            helper.retrieveAcronyms(value, languageLong, acronym);
            if (!acronym.isEmpty()) {
                acronyms.add(acronym.pollLast());
                SZM.addAll(acronym);
            }
        }
    }

    /**
     * The empty language never matches PINYIN_TAG, so the null acronym lists are never touched.
     */
    private void processName(Map<String, List<String>> nameMap, String key, String value) {
        processName(nameMap, key, value, null, null, "", "");
    }

    /**
     * Set address of poi
     *
     * @param poi
     * @param addressValue
     */
    private void setAddress(SourcePoi poi, String addressValue) {
        // Triples of decimal type code, value and language; "18|Springfield|eng" is type 0x12, so
        // city["ENG"] becomes "Springfield". A later triple with the same type and language
        // overwrites an earlier one, and the last postal code wins.
        String doorNum = null;
        String disDoorNum = null;
        Map<String, String> streets = new HashMap<String, String>();
        Map<String, String> disStreets = new HashMap<String, String>();
        String[] segments = StringUtils.splitPreserveAllTokens(addressValue, PoiCsvInterator.DELIMITER_CHAR);
        for (int j=0;j<segments.length && j+2<segments.length;j+=3) {
            // The language is upper-cased so keys match the upper-cased language keys used for
            // names.
            segments[j+2] = segments[j+2].toUpperCase();
            switch (Integer.valueOf(segments[j + 0])) {
                case ATTR_STATE:
                    poi.getState().put(segments[j+2], segments[j + 1]);
                    break;
                case ATTR_COUNTY:
                    poi.getCounty().put(segments[j+2], segments[j + 1]);
                    break;
                case ATTR_CITY:
                    poi.getCity().put(segments[j+2], segments[j + 1]);
                    break;
                case ATTR_BUILDUP:
                    poi.getBuildUp().put(segments[j+2], segments[j + 1]);
                    break;
                case ATTR_POSTALCODE:
                    poi.setPostalcode( segments[j + 1]);
                    break;
                case ATTR_DIS_DOORNUM:
                    disDoorNum = segments[j + 1];
                    break;
                case ATTR_DIS_STREET:
                    disStreets.put(segments[j+2], segments[j + 1]);
                    break;
                case ATTR_DOORNUM:
                    doorNum = segments[j + 1];
                    break;
                case ATTR_STREET:
                    streets.put(segments[j+2], segments[j + 1]);
                    break;
                default:
                    break;
            }
        }
        // Regular streets win over display streets, and a door number is only stored together with
        // the street set it belongs to; a door number with no street of its kind is dropped.
        if (streets.size() > 0) {
            poi.getStreet().putAll(streets);
            if (doorNum != null) {
                poi.setDoorNum(doorNum);
            }
        } else if (disStreets.size() > 0) {
            poi.getStreet().putAll(disStreets);
            if (disDoorNum != null) {
                poi.setDoorNum(disDoorNum);
            }
        }
    }



    /**
     * Removal is not supported; the call is silently ignored.
     */
    @Override
    public void remove()
    {
    }

}
