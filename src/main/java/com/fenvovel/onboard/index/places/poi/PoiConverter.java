/*
 * Turns one raw POI row into a SourcePoi for indexing. The row is read through PoiDataSource,
 * which is built from either a CSV record or a map, depending on which constructor was used.
 * convert fills identity, coordinates, vendor, parent/child links, address, names, categories,
 * phones, chains, airport data and importance, then decodes the product-specific rich attributes
 * and JSON attributes. Several steps read values that earlier steps stored on the SourcePoi, so
 * the call order inside convert matters. Names are routed through processName, which also refills
 * the shared acronym set and writes into caller-supplied lists. Fields are packed as entries split
 * by DELIMITER_LEVEL1, each holding fields split by DELIMITER_LEVEL2.
 */
package com.fenvovel.onboard.index.places.poi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.content.dns.GlobalNaming.ProductKey;
import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.datatypes.GoogleGeocodingLocationType;
import com.fenvovel.onboard.commons.datatypes.LonelyPlanetRichAttributes;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.datatypes.SourcePoi;
import com.fenvovel.onboard.commons.datatypes.richattributes.AutoNaviRichContent;
import com.fenvovel.onboard.commons.knowledge.Airports;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.onboard.commons.utils.PoiAttrUtil;
import com.fenvovel.onboard.commons.utils.PoiMultilangHelper;
import com.fenvovel.onboard.index.knowledge.IndexKnowledgeFactory;
import com.fenvovel.onboard.index.places.poi.chargestation.CreditCard;
import com.fenvovel.onboard.index.places.poi.chargestation.CreditCardJsonDeserializer;
import com.fenvovel.onboard.index.places.poi.chargestation.EvJsonConverter;
import com.fenvovel.onboard.index.places.poi.chargestation.SourceChargeStation;
import com.fenvovel.onboard.index.places.poi.chargestation.TargetChargeStation;
import com.fenvovel.search.commons.language.LanguageConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Each instance is bound to one input row and one product/quarter context. convert builds a new
 * SourcePoi on every call, but the acronym set handed to the constructor is shared state that
 * processName changes.
 */
public class PoiConverter {

    /**
     * Numeric attribute codes. They are matched against field 0 of an address entry in setAddress,
     * or, for the name codes, against field 6 of a brand entry in setBrandName.
     */
    public static final int ATTR_STATE = 16;
    public static final int ATTR_COUNTY = 17;
    public static final int ATTR_CITY = 18;
    public static final int ATTR_BUILDUP = 19;
    public static final int ATTR_POSTALCODE = 20;
    public static final int ATTR_DIS_DOORNUM = 21;
    public static final int ATTR_DIS_STREET = 22;
    public static final int ATTR_NAV_DOORNUM = 23;
    public static final int ATTR_NAV_STREET = 24;

    public static final int ATTR_SYNONYM = 25;
    public static final int ATTR_SHORTENED_SYNONYM = 26;
    public static final int ATTR_SHORTENED_OFFICIAL_NAME = 27;
    public static final int ATTR_OFFICIAL_NAME = 28;
    public static final int ATTR_EXONYM_NAME = 29;
    public static final int ATTR_ALTERNATIVE_NAME = 30;

    public static final int ATTR_PA = 39;
    public static final int ATTR_KA = 40;

    public static final int ATTR_SHORTENED_ALTERNATIVE_NAME = 45;

    public static final int ATTR_BUNJI = 63;
    public static final int ATTR_HO = 64;
    
    public static final String DELIMITER_LEVEL1 = "``";
    public static final String DELIMITER_LEVEL2 = "@-@";

    public static final String DOOR_NUMBER_CONNECTOR = "-";

    /**
     * Transliteration language tag that triggers pinyin name and acronym handling in processName
     * when the region is CN.
     */
    public static final String PINYIN_TAG = "PYN";
    
    /**
     * Name language that triggers the Korean initial-sound acronym in processName when the region
     * is KR.
     */
    private static final String KOREAN_TAG = "KOR";
    
    /**
     * Used only by fixTownOfVillageOf with matches(), so the whole city string must take the form
     * "<name>, Town of" or "<name>, Village of", in any letter case.
     */
    public static final Pattern PATTERN_TOWN_OF = Pattern.compile("(.+?),\\s*?(Town of)", Pattern.CASE_INSENSITIVE);
    public static final Pattern PATTERN_VILLAGE_OF = Pattern.compile("(.+?),\\s*?(Village of)", Pattern.CASE_INSENSITIVE);


    /**
     * A POI name must be longer than this many characters before poiNameIncludingCityName reports
     * that it starts with a city name.
     */
    private static final int RULE_LENGTH = 4;

    private static final String UNIVERSITY_IN_CHINESE = "\u5927\u5B66";

    private static final String regex = "[^\\u4e00-\\u9fa5]";//\u4e00-\u9fa5\u8868\u57FAUnicode\u4E2D\u6C49\u5B57\u7684\u8303\u56F4

    /**
     * Set only by the CSV constructor; stays null when the map constructor is used. Both this
     * field and dihMap are passed to PoiDataSource.
     */
    private CSVRecord record;

    /**
     * Selects product-specific parsing branches in convert and the HEB-language skipping, and is
     * lower-cased into the admin mapping key.
     */
    private GlobalNaming.ProductKey product;

    /**
     * Lower-cased into AdminMappingKey, so an admin remap can differ per quarter.
     */
    private String quarter;

    private AcronymHelper helper;

    /**
     * Shared sorted set handed to helper.retrieveAcronyms for each pinyin name. processName
     * removes its greatest element with pollLast and copies the rest into the SZM list.
     */
    private TreeSet<String> acronym;

    /**
     * Keys are compared as the Chinese city name and values as the pinyin city name when acronyms
     * are shortened for POI names that begin with a city.
     */
    private Map<String, String> cityMap;

    /**
     * Consulted for every address entry to replace its attribute code before the switch in
     * setAddress.
     */
    private AdminMapping adminMapping;

    private Map<String, Object> dihMap;

    /**
     * Builds a converter that reads from a CSV record; dihMap stays null.
     */
    public PoiConverter(CSVRecord record, GlobalNaming.ProductKey product, String quarter, AcronymHelper helper,
            TreeSet<String> acronym, Map<String, String> cityMap, AdminMapping adminMapping) {
        this.record = record;
        this.product = product;
        this.quarter = quarter;
        this.helper = helper;
        this.acronym = acronym;
        this.cityMap = cityMap;
        this.adminMapping = adminMapping;
    }

    /**
     * Builds a converter that reads from a map; record stays null.
     */
    public PoiConverter(Map<String, Object> dihMap, GlobalNaming.ProductKey product, String quarter, AcronymHelper helper,
            TreeSet<String> acronym, Map<String, String> cityMap, AdminMapping adminMapping) {
        this.dihMap = dihMap;
        this.product = product;
        this.quarter = quarter;
        this.helper = helper;
        this.acronym = acronym;
        this.cityMap = cityMap;
        this.adminMapping = adminMapping;
    }

    /**
     * Produces one SourcePoi per call. Only NumberFormatException is caught: when a number in the
     * row fails to parse, the POI is returned with whatever fields were set before the failure.
     * Any other runtime exception propagates to the caller.
     */
    public SourcePoi convert() {

        SourcePoi sourcePOI = new SourcePoi();

        // Wraps whichever of record and dihMap is non-null, giving one lookup API keyed by column
        // name.
        PoiDataSource poiDataSource = new PoiDataSource(record, dihMap);

        try {

            // Country and searchLangs must be set first: processName checks searchLangs when
            // storing transliterated names, and setAddress lower-cases the country for the admin
            // key.
            sourcePOI.setId(poiDataSource.get("poi_id"));
            sourcePOI.setCountry(poiDataSource.get("country"));
            sourcePOI.searchLangs = PoiMultilangHelper.getSearchLanguageByCountry(sourcePOI.getCountry());
            // Runs before the vendor_code column is handled so that column's value is added to the
            // set this creates, instead of replacing it.
            setVendor(sourcePOI, poiDataSource.get("vendor_poi_id"));
            // Child ids must be stored before setImportance, which marks POIs that have children
            // as ParentPOI.
            if (poiDataSource.isMapped("parent_gather")) {
                setParentGather(sourcePOI, poiDataSource.get("parent_gather"));
            }
            if (poiDataSource.isMapped("child_gather")) {
                setChildGather(sourcePOI, poiDataSource.get("child_gather"));
            }

            // Set display lat, lon
            if (poiDataSource.get("dis_lat") != null && !poiDataSource.get("dis_lat").isEmpty()) {
                // Degrees become integer units of 1e-5 degree, rounded: "37.774929" gives
                // 3777492.9, which rounds to 3777493. A non-numeric value throws
                // NumberFormatException and ends convert early.
                int disIntLat = (int) Math.round((Double.valueOf(poiDataSource.get("dis_lat")) * 1e5));
                sourcePOI.setDisIntLat(disIntLat);

            }

            if (poiDataSource.get("dis_lon") != null && !poiDataSource.get("dis_lon").isEmpty()) {
                int disIntLon = (int) Math.round((Double.valueOf(poiDataSource.get("dis_lon")) * 1e5));
                sourcePOI.setDisIntLon(disIntLon);
            }

            // Set navigable lat, lon
            if (poiDataSource.get("nav_lat") != null && !poiDataSource.get("nav_lat").isEmpty()) {
                int navIntLat = (int) Math.round((Double.valueOf(poiDataSource.get("nav_lat")) * 1e5));
                sourcePOI.setNavIntLat(navIntLat);

            }
            if (poiDataSource.get("nav_lon") != null && !poiDataSource.get("nav_lon").isEmpty()) {
                int navIntLon = (int) Math.round((Double.valueOf(poiDataSource.get("nav_lon")) * 1e5));
                sourcePOI.setNavIntLon(navIntLon);
            }

            // When only one of the two locations reports valid, it is copied to the other, so both
            // are filled. When both or neither are valid, they stay as read.
            if (sourcePOI.getDisLocation().isValid() && !sourcePOI.getNavLocation().isValid()) {
                sourcePOI.setNavLocation(sourcePOI.getDisLocation());
            } else if (!sourcePOI.getDisLocation().isValid() && sourcePOI.getNavLocation().isValid()) {
                sourcePOI.setDisLocation(sourcePOI.getNavLocation());
            }

            // Street, city and door data depend on product, quarter and the country set above.
            if (poiDataSource.get("address_gather") != null && !poiDataSource.get("address_gather").isEmpty()) {
                setAddress(sourcePOI, poiDataSource.get("address_gather"));
            }

            // Runs after searchLangs is set, because processName uses it to decide whether
            // transliterated names are kept.
            if (poiDataSource.get("brand_name_gather") != null && !poiDataSource.get("brand_name_gather").isEmpty()) {
                setBrandName(sourcePOI, poiDataSource.get("brand_name_gather"));
            }
            if (poiDataSource.get("category_id_gather") != null && !poiDataSource.get("category_id_gather").isEmpty()) {
                setCategories(sourcePOI, poiDataSource.get("category_id_gather"));
            }
            // A null or blank value makes setEncodedPhone return without touching the POI.
            String encodedPhone = null;
            if (poiDataSource.isMapped("encoded_phone")) {
                encodedPhone = poiDataSource.get("encoded_phone");
            }
            setEncodedPhone(sourcePOI, encodedPhone);
            // The website and email setters are always called, with null when the column is not
            // mapped.
            String[] webUrl = null;
            if (poiDataSource.isMapped("web_url")) {
                webUrl = PoiAttrUtil.getAllValue(poiDataSource.get("web_url"));
            }
            sourcePOI.setWebsite(webUrl);
            String[] email = null;
            if (poiDataSource.isMapped("email")) {
                email = PoiAttrUtil.getAllValue(poiDataSource.get("email"));
            }
            sourcePOI.setEmail(email);

            // Keeps only the first field of each chain entry; see getChainId.
            if (poiDataSource.get("chain_gather") != null && !poiDataSource.get("chain_gather").isEmpty()) {
                Set<String> chainIds = getChainId(poiDataSource.get("chain_gather"));
                sourcePOI.setChainIds(chainIds);
            }

            // Served cities come from the airport knowledge table and are used later by
            // setAirportAlias. An unknown code leaves them unset.
            if (poiDataSource.get("airport_code") != null && !poiDataSource.get("airport_code").isEmpty()) {
                sourcePOI.setAirportCode(poiDataSource.get("airport_code"));

                // Set served cities
                Airports.Airport airport = IndexKnowledgeFactory.getInstance().getImportantAirports().getAirport(sourcePOI.getAirportCode());
                if (airport != null) {
                    sourcePOI.setServedCities(airport.getServedCities());
                }

            }

            // Merges into the vendor codes from setVendor when that step made a set; otherwise
            // creates a new one.
            if (poiDataSource.get("vendor_code") != null && !poiDataSource.get("vendor_code").isEmpty()) {
                String vendorCode = poiDataSource.get("vendor_code");
                if (sourcePOI.getVendorCode() == null) {
                    Set<String> vendorCodes = new HashSet<>();
                    vendorCodes.add(vendorCode);
                    sourcePOI.setVendorCode(vendorCodes);
                } else {
                    sourcePOI.getVendorCode().add(vendorCode);
                }

            }

            // These columns need both isSet and a non-empty value; an empty string leaves the POI
            // field untouched.
            if (poiDataSource.isSet("flag") && poiDataSource.get("flag") != null && !poiDataSource.get("flag").isEmpty()) {
                sourcePOI.setFlag(poiDataSource.get("flag"));
            }
            if (poiDataSource.isSet("delta") && poiDataSource.get("delta") != null && !poiDataSource.get("delta").isEmpty()) {
                sourcePOI.setDelta(poiDataSource.get("delta"));
            }
            if (poiDataSource.isSet("map_link_id") && poiDataSource.get("map_link_id") != null && !poiDataSource.get("map_link_id").isEmpty()) {
                sourcePOI.setMapLinkId(poiDataSource.get("map_link_id"));
            }
            // Maps source markers to side letters: "+" becomes L, "-" becomes R, "*" becomes N.
            // Any other value leaves the side unset.
            if (poiDataSource.isSet("side_of_street") && poiDataSource.get("side_of_street") != null && !poiDataSource.get("side_of_street").isEmpty()) {
                String sideOfStreet = poiDataSource.get("side_of_street");
                if (sideOfStreet.equals("+")) {
                    sourcePOI.setSideOfStreet("L");
                } else if (sideOfStreet.equals("-")) {
                    sourcePOI.setSideOfStreet("R");
                } else if (sideOfStreet.equals("*")) {
                    sourcePOI.setSideOfStreet("N");
                }

            }

            // Must follow the airport code and child gather steps, because getImportance reads
            // both from sourcePOI.
            setImportance(sourcePOI, poiDataSource);

            // Set airport alias
            setAirportAlias(sourcePOI);

            // Process the rich attributes
            if (poiDataSource.isMapped("rich_attributes")) {
                String richAttributes = poiDataSource.get("rich_attributes");
                if (StringUtils.isNotBlank(richAttributes)) {
                    // This split is reused by the product-specific FORD_GEN3 loop and by the loop
                    // shared by all products further down.
                    String[] attr = StringUtils.splitByWholeSeparator(richAttributes, DELIMITER_LEVEL1);

                    // Entries need exactly two fields. splitByWholeSeparator drops empty tokens,
                    // so an entry such as "7@-@" yields one field and is skipped.
                    if (product == ProductKey.FORD_GEN3) {
                        for (String att : attr) {
                            String[] attributes = StringUtils.splitByWholeSeparator(att, DELIMITER_LEVEL2);
                            if (attributes.length == 2) {
                                MetaDataDictionary metaData = MetaDataDictionary.getEnum(NumberUtils.toInt(attributes[0]));
                                if (metaData != null) {
                                    switch (metaData) {
                                    case MECHELIN:
                                        sourcePOI.setMichelinAttributes(attributes[1]);
                                        break;
                                    case WCITY:
                                        sourcePOI.setWcityAttributes(attributes[1]);
                                        break;
                                    default:
                                        break;
                                    }
                                }

                            }

                        }
                    } else if (product == ProductKey.DENALI || product == ProductKey.RHINE || product == ProductKey.YANGZI) {
                        // Filled for the DENALI, RHINE and YANGZI products, and always set on the
                        // POI even when no entry matched.
                        LonelyPlanetRichAttributes lpra = new LonelyPlanetRichAttributes();
                        String[] ric = StringUtils.splitByWholeSeparator(richAttributes, DELIMITER_LEVEL1);
                        // Collected during the loop and used after it, because the charge-station
                        // conversion needs the private-access value wherever it appears in the
                        // entry list.
                        String evCharge = null, privateType = null;

                        for (int i = 0; i < ric.length; i++) {
                            // Preserving empty tokens keeps entries with an empty value: "7@-@"
                            // yields ["7", ""], which passes the length check and stores an empty
                            // string.
                            String[] splits = StringUtils.splitByWholeSeparatorPreserveAllTokens(ric[i], DELIMITER_LEVEL2);
                            if (splits.length < 2) {
                                continue;
                            }

                            MetaDataDictionary metaData = MetaDataDictionary.getEnum(NumberUtils.toInt(splits[0]));
                            if (metaData != null) {
                                switch (metaData) {
                                case OPEN_HOUR:
                                    lpra.setOpenHour(splits[1]);
                                    break;
                                case SUMMARY_REVIEW:
                                    lpra.setSummaryReview(splits[1]);
                                    break;
                                case FULL_REVIEW:
                                    lpra.setFullReview(splits[1]);
                                    break;
                                case PRICE_CATEGORY:
                                    lpra.setPriceCategory(splits[1]);
                                    break;
                                case KEY_WORD:
                                    lpra.setOverviewKeyWord(splits[1]);
                                    break;
                                case OPEN_24_HOUR:
                                    lpra.setOpen24Hour(splits[1]);
                                    break;
                                case PRIVATE_ACCESS:
                                    privateType = splits[1];
                                    break;
                                case FUELS:
                                    evCharge = splits[1];
                                    break;
                                default:
                                    break;
                                }
                            }
                        }

                        // Charge-station data is only decoded in the NA, EU or CN regions and only
                        // when a FUELS entry was present. privateType may still be null.
                        if (evCharge != null && (Region.is(Region.NA) || Region.is(Region.EU) || Region.is(Region.CN))) {

                            try {

                                // The custom deserializer is registered so CreditCard values in
                                // the JSON are read by CreditCardJsonDeserializer; the same Gson
                                // instance also serializes the result.
                                GsonBuilder gsonBuilder = new GsonBuilder();
                                gsonBuilder.registerTypeAdapter(CreditCard.class, new CreditCardJsonDeserializer());
                                Gson gson = gsonBuilder.create();

                                SourceChargeStation sourceChargeStation = gson.fromJson(evCharge, new TypeToken<SourceChargeStation>() {
                                }.getType());

                                // A null result leaves the POI without charge-station data.
                                TargetChargeStation targetChargeStation = EvJsonConverter.convert(sourceChargeStation, privateType);

                                // set to sourcePOI
                                if (targetChargeStation != null) {
                                    sourcePOI.setEvChargeStation(gson.toJson(targetChargeStation));
                                }
                            } catch (Exception ex) {
                                // Any failure here is only printed with the POI id and raw JSON;
                                // conversion of the rest of the POI continues.
                                System.out.println("id: " + sourcePOI.getId() + "; json: " + evCharge);
                                ex.printStackTrace();
                            }
                        }

                        sourcePOI.setLpAttributes(lpra);
                    } else if (product == ProductKey.FACTUAL) {
                        // Numeric entries are converted to POI fields here; the Google and DMTI
                        // coordinates use the same 1e5 scaling as the main location.
                        String[] atts = StringUtils.splitByWholeSeparator(richAttributes, DELIMITER_LEVEL1);
                        for (String att : atts) {
                            String[] attributes = StringUtils.splitByWholeSeparator(att, DELIMITER_LEVEL2);
                            if (attributes.length == 2) {
                                MetaDataDictionary metaData = MetaDataDictionary.getEnum(NumberUtils.toInt(attributes[0]));
                                if (metaData != null) {
                                    switch (metaData) {
                                    case OPEN_HOUR:
                                        sourcePOI.setOpenHour(attributes[1]);
                                        break;
                                    case EXISTENCE:
                                        if (NumberUtils.isNumber(attributes[1])) {
                                            // The score is scaled by 100 and truncated, not
                                            // rounded: "0.876" gives 87.6, stored as 87.
                                            // Non-numeric values are skipped by the isNumber
                                            // check.
                                            int existenceAttribute = (int) (NumberUtils.toFloat(attributes[1]) * 100);
                                            sourcePOI.setExistenceAttribute(existenceAttribute);
                                        }
                                        break;
                                    case RANKING:
                                        if (NumberUtils.isNumber(attributes[1])) {
                                            // The rank is truncated toward zero: "4.9" becomes 4.
                                            int placeRank = (int) NumberUtils.toDouble(attributes[1]);
                                            sourcePOI.setPlaceRank(placeRank);
                                        }
                                        break;
                                    case TNPOI_ID:
                                        sourcePOI.setTnpoiId(attributes[1]);
                                        break;
                                    case GOOGLE_GEOCODING_LATITUDE:
                                        // Unlike EXISTENCE and RANKING, these cases have no
                                        // isNumber check, so a bad value throws
                                        // NumberFormatException and ends convert early.
                                        int disIntLat = (int) Math.round((Double.valueOf(attributes[1]) * 1e5));
                                        sourcePOI.setGoogleDisIntLat(disIntLat);
                                        break;
                                    case GOOGLE_GEOCODING_LONGITUDE:
                                        int disIntLon = (int) Math.round((Double.valueOf(attributes[1]) * 1e5));
                                        sourcePOI.setGoogleDisIntLon(disIntLon);
                                        break;
                                    case GOOGLE_GEOCODING_LOCATION_TYPE:
                                        // valueOf needs the exact constant name; an unknown name
                                        // throws IllegalArgumentException, which the
                                        // NumberFormatException handler does not catch.
                                        GoogleGeocodingLocationType locationType = GoogleGeocodingLocationType.valueOf(attributes[1]);
                                        sourcePOI.setGoogleLocationType(locationType);
                                        break;
                                    case GOOGLE_DIRECTIONS_LATITUDE:
                                        int navIntLat = (int) Math.round((Double.valueOf(attributes[1]) * 1e5));
                                        sourcePOI.setGoogleNavIntLat(navIntLat);
                                        break;
                                    case GOOGLE_DIRECTIONS_LONGITUDE:
                                        int navIntLon = (int) Math.round((Double.valueOf(attributes[1]) * 1e5));
                                        sourcePOI.setGoogleNavIntLon(navIntLon);
                                        break;
                                    case DMTI_DISPLAY_LAT:
                                        int dmtiDisIntLat = (int) Math.round((Double.valueOf(attributes[1]) * 1e5));
                                        sourcePOI.setDmtiDisIntLat(dmtiDisIntLat);
                                        break;
                                    case DMTI_DISPLAY_LON:
                                        int dmtiDisIntLon = (int) Math.round((Double.valueOf(attributes[1]) * 1e5));
                                        sourcePOI.setDmtiDisIntLon(dmtiDisIntLon);
                                        break;
                                    case DMTI_NAV_LAT:
                                        int dmtiNavIntLat = (int) Math.round((Double.valueOf(attributes[1]) * 1e5));
                                        sourcePOI.setDmtiNavIntLat(dmtiNavIntLat);
                                        break;
                                    case DMTI_NAV_LON:
                                        int dmtiNavIntLon = (int) Math.round((Double.valueOf(attributes[1]) * 1e5));
                                        sourcePOI.setDmtiNavIntLon(dmtiNavIntLon);
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Applied for every product, after the product branch. PreserveAllTokens keeps
                    // entries whose value is empty.
                    for (String att : attr) {
                        String[] attributes = StringUtils.splitByWholeSeparatorPreserveAllTokens(att, DELIMITER_LEVEL2);
                        if (attributes.length < 2) {
                            continue;
                        }
                        MetaDataDictionary metaData = MetaDataDictionary.getEnum(NumberUtils.toInt(attributes[0]));
                        if (metaData != null) {
                            switch (metaData) {
                            case PRIORITY:
                                // A non-integer priority throws NumberFormatException, which skips
                                // every later step of convert.
                                sourcePOI.setPriority(Integer.parseInt(attributes[1]));
                                break;
                            case BRAND_ICON:
                                sourcePOI.addBrandIcon(attributes[1]);
                                break;
                            case ADDRESS_DIS_POINT:
                                // Replaces the display point only when it is invalid, or when it
                                // equals the navigation point, as happens after the copy above.
                                // The value is "lat,lon": "37.5,127.0" becomes 3750000 and
                                // 12700000.
                                if (!sourcePOI.isDisLatLonValid() || (sourcePOI.getDisIntLat() == sourcePOI.getNavIntLat()
                                        && sourcePOI.getDisIntLon() == sourcePOI.getNavIntLon())) {
                                    String[] latlon = attributes[1].split(",");
                                    sourcePOI.setDisIntLat((int) Math.round((Double.valueOf(latlon[0])) * 1e5));
                                    sourcePOI.setDisIntLon((int) Math.round((Double.valueOf(latlon[1])) * 1e5));
                                }
                                break;
                            default:
                                break;
                            }
                            // For DENALI in CN, open hours, rating and average price are also
                            // copied into the rich-content map, on top of any handling in the
                            // switch above.
                            if (Region.is(Region.CN) && product == GlobalNaming.ProductKey.DENALI) {
                                switch (metaData) {
                                case OPEN_HOUR:
                                    sourcePOI.getAutoNaviRichContent()
                                            .set(AutoNaviRichContent.Type.OPEN_CLOSE_TIME, attributes[1]);
                                    break;
                                case RANKING:
                                    sourcePOI.getAutoNaviRichContent().set(AutoNaviRichContent.Type.RATING, attributes[1]);
                                    break;
                                case AVERAGE_PRICE:
                                    sourcePOI.getAutoNaviRichContent()
                                            .set(AutoNaviRichContent.Type.PRICE_DETAILS, attributes[1]);
                                    break;
                                default:
                                    break;
                                }
                            }

                        }
                    }

                }
            }

            // Only the FACTUAL product reads this column; it takes the feedOperation key of the
            // JSON_ATTRIBUTES entry as the update status.
            if (poiDataSource.isMapped("attributes")) {
                String attribute = poiDataSource.get("attributes");
                if (StringUtils.isNotBlank(attribute)) {
                    if (product == ProductKey.FACTUAL) {
                        String[] attributeStr = StringUtils.splitByWholeSeparator(attribute, DELIMITER_LEVEL1);
                        for (String att : attributeStr) {
                            String[] splits = StringUtils.splitByWholeSeparator(att, DELIMITER_LEVEL2);
                            if (splits.length == 2) {
                                MetaDataDictionary metaData = MetaDataDictionary.getEnum(NumberUtils.toInt(splits[0]));
                                if (metaData != null) {
                                    switch (metaData) {
                                    case JSON_ATTRIBUTES:
                                        // The value must parse to a JSON object; a null parse
                                        // result makes the next line throw.
                                        JSONObject attrJo = (JSONObject) JSONValue.parse(splits[1]);
                                        sourcePOI.setUpdateStatus((String) attrJo.get("feedOperation"));
                                        break;
                                    default:
                                        break;
                                    }
                                }

                            }
                        }
                    }

                }
            }
        }catch(java.lang.NumberFormatException e){
            // Prints the row and the stack trace; the partly filled POI is still returned below.
            System.out.println(poiDataSource.toString());
            e.printStackTrace();
        }

        // Callers get a POI even after a number parse failure, so missing fields may reflect a
        // skipped step.
        return sourcePOI;
    }

    /**
     * Outside CN, adds the airport code, "<code> airport" and "<served city> airport" as ENG
     * synonyms. With the ENG language and CN excluded, neither acronym branch of processName runs,
     * so the null lists passed by the short overload are not used.
     */
    private void setAirportAlias(SourcePoi poi) {
        if (StringUtils.isNotEmpty(poi.getAirportCode()) && !Region.is(Region.CN)) {
            processName(poi, poi.getSynonyms(), "ENG", poi.getAirportCode());
            processName(poi, poi.getSynonyms(), "ENG", poi.getAirportCode() + " airport");
            if (poi.getServedCities() != null) {
                for (String servedCity : poi.getServedCities()) {
                    processName(poi, poi.getSynonyms(), "ENG", servedCity + " airport");
                }
            }

        }
    }

    private Set<String> getChainId(String chainGatherString) {

        if (StringUtils.isEmpty(chainGatherString)) {
            return new HashSet<>();
        }

        Set<String> chainIds = new HashSet<>();
        String[] chains = StringUtils.splitByWholeSeparatorPreserveAllTokens(chainGatherString, DELIMITER_LEVEL1);

        for (int i = 0; i < chains.length; i++) {
            chainIds.add(StringUtils.splitByWholeSeparatorPreserveAllTokens(chains[i], DELIMITER_LEVEL2)[0]);
        }

        return chainIds;
    }

    /**
     * Leaves the POI's importance untouched when no rule matched, instead of storing an empty
     * list.
     */
    private void setImportance(SourcePoi sourcePOI, PoiDataSource poiDataSource) {
        List<PoiImportance> importances = getImportance(sourcePOI, poiDataSource);
        if (!importances.isEmpty()) {
            sourcePOI.setImportances(importances);
        }

    }

    /**
     * AIRPORT and ParentPOI can both apply. After that only the first true flag among national,
     * state and city is added: an airport with is_national and is_state both "true" gives
     * [AIRPORT, NATIONAL].
     */
    private List<PoiImportance> getImportance(SourcePoi sourcePOI, PoiDataSource poiDataSource) {
        List<PoiImportance> importances = new ArrayList<>();

        if (sourcePOI.getAirportCode() != null && !sourcePOI.getAirportCode().isEmpty()) {
            importances.add(PoiImportance.AIRPORT);
        }

        if (sourcePOI.getChildIdGather() != null && !sourcePOI.getChildIdGather().isEmpty()) {
            importances.add(PoiImportance.ParentPOI);
        }

        // Boolean.valueOf is true only for "true" in any case; any other text counts as false.
        String isNational = poiDataSource.get("is_national");
        if (StringUtils.isNotEmpty(isNational) && Boolean.valueOf(isNational)) {
            importances.add(PoiImportance.NATIONAL);
            return importances;
        }

        String isState = poiDataSource.get("is_state_importance");
        if (StringUtils.isNotEmpty(isState) && Boolean.valueOf(isState)) {
            importances.add(PoiImportance.STATE);
            return importances;
        }

        String isCity = poiDataSource.get("is_city_importance");
        if (StringUtils.isNotEmpty(isCity) && Boolean.valueOf(isCity)) {
            importances.add(PoiImportance.CITY);
            return importances;
        }

        return importances;
    }

    /**
     * Turns each encoded phone into a compact tagged string. Preferred phones come first;
     * duplicates keep their first position.
     */
    private void setEncodedPhone(SourcePoi sourcePOI, String encodedPhone) {

        if (StringUtils.isBlank(encodedPhone)) {
            return;
        }
        String[] phones = StringUtils.splitByWholeSeparator(encodedPhone, DELIMITER_LEVEL2);
        // Sorts in place before encoding so the insertion order of the LinkedHashSet puts
        // preferred numbers first.
        sortEncodedPhonesByPreferred(phones);
        //Keep order of phones encodedPhone
        Set<String> numbers = new LinkedHashSet<>();
        // Each phone is a comma list of key=value pairs. Known keys are written as one tag letter
        // plus value in the order they appear:
        // "CountryCode=1,AreaCode=650,LocalNumber=5551234,Preferred=1" becomes "C1A650L5551234".
        for (String phone : phones) {
            String[] parts = phone.split(",");
            StringBuilder str = new StringBuilder();
            for (String part : parts) {
                // Parts without '=' are skipped; keys other than the five listed, such as
                // Preferred, add nothing.
                int equalsIndex = part.indexOf('=');
                if (0 <= equalsIndex) {
                    String key = part.substring(0, equalsIndex);
                    String value = part.substring(equalsIndex + 1);
                    if (key.equals("Prefix")) {
                        str.append('P').append(value);
                    } else if (key.equals("CountryCode")) {
                        str.append('C').append(value);
                    } else if (key.equals("AreaCode")) {
                        str.append('A').append(value);
                    } else if (key.equals("RawData")) {
                        str.append('R').append(value);
                    } else if (key.equals("LocalNumber")) {
                        str.append('L').append(value);
                    }
                }
            }
            String number = str.toString();
            // Two phones that encode to the same string are stored once.
            numbers.add(number);
        }

        sourcePOI.setEncodedPhone(numbers);
    }

    /**
     * Substring looked for anywhere in an encoded phone to mark it as preferred.
     */
    public static final String PREFERRED_PHONE_LABEL = "Preferred=1";

    /**
     * The comparator only separates preferred from non-preferred phones, and Arrays.sort on
     * objects is stable, so order within each group is kept: [A, B(pref), C, D(pref)] becomes [B,
     * D, A, C].
     */
    private void sortEncodedPhonesByPreferred(String[] encodedPhones) {
        Arrays.sort(encodedPhones, new Comparator<String>() {
            @Override
            public int compare(String str1, String str2) {
                boolean containPreferred1 = str1.contains(PREFERRED_PHONE_LABEL);
                boolean containPreferred2 = str2.contains(PREFERRED_PHONE_LABEL);
                if (containPreferred1 && !containPreferred2) {
                    return -1;
                } else if (!containPreferred1 && containPreferred2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Groups are split on "@-@", then items on ';'. The whole item is stored as a vendor POI id
     * and its part before the first '-' as a vendor code: "ABC-123;XYZ-9" gives codes {ABC, XYZ}
     * and ids {ABC-123, XYZ-9}. An item without '-' is used whole for both.
     */
    private void setVendor(SourcePoi sourcePOI, String vendorPoiIdGatherString) {

        if (StringUtils.isBlank(vendorPoiIdGatherString)) {
            return;
        }

        String[] firsts = StringUtils.splitByWholeSeparator(vendorPoiIdGatherString, DELIMITER_LEVEL2);
        for (int first = 0, len = firsts.length; first < len; first++) {
            String[] seconds = StringUtils.split(firsts[first], ';');
            for (String second : seconds) {
                String[] thirds = StringUtils.split(second, '-');
                if (sourcePOI.getVendorCode() == null) {
                    Set<String> vendorCodes = new HashSet<>();
                    vendorCodes.add(thirds[0]);
                    sourcePOI.setVendorCode(vendorCodes);
                } else {
                    sourcePOI.getVendorCode().add(thirds[0]);
                }

                if (sourcePOI.getVendorPoiId() == null) {
                    Set<String> vendorPoiIds = new HashSet<>();
                    vendorPoiIds.add(second);
                    sourcePOI.setVendorPoiId(vendorPoiIds);
                } else {
                    sourcePOI.getVendorPoiId().add(second);
                }
            }
        }

    }

    /**
     * Every entry must be an integer: an empty token kept by PreserveAllTokens, such as in
     * "5````7", or a non-numeric token throws NumberFormatException and ends convert early.
     */
    private void setCategories(SourcePoi sourcePOI, String categoryGatherString) {

        if (categoryGatherString.isEmpty()) {
            return;
        }

        String[] categories = StringUtils.splitByWholeSeparatorPreserveAllTokens(categoryGatherString, DELIMITER_LEVEL1);
        int[] categoryId = new int[categories.length];

        for (int i = 0; i < categories.length; i++) {
            categoryId[i] = Integer.valueOf(categories[i]);
        }

        sourcePOI.setCategoryIds(categoryId);
    }

    /**
     * Each entry holds name at field 0, language at 1, transliterated name at 3, transliteration
     * language at 4, and name-type code at 6. The code decides which name map the entry goes to;
     * unknown codes are ignored.
     */
    private void setBrandName(SourcePoi sourcePOI, String brandNameGatherString) {

        String[] brandsStrings = StringUtils.splitByWholeSeparatorPreserveAllTokens(brandNameGatherString, DELIMITER_LEVEL1);

        for (int i = 0; i < brandsStrings.length; i++) {
            String[] brandInfo = StringUtils.splitByWholeSeparatorPreserveAllTokens(brandsStrings[i], DELIMITER_LEVEL2);

            // Field 6 must exist and be an integer; a shorter entry throws
            // ArrayIndexOutOfBoundsException, and a non-integer throws NumberFormatException.
            switch (Integer.valueOf(brandInfo[6])) {
            case ATTR_OFFICIAL_NAME:// official name
                processName(sourcePOI, sourcePOI.getOfficialNames(), brandInfo[1], brandInfo[0],
                            sourcePOI.getAcronyms(), sourcePOI.getSZMs(), brandInfo[4], brandInfo[3]);
                sourcePOI.getOfficialLanguage().add(brandInfo[1]); // Save official language
                break;
            case ATTR_SHORTENED_OFFICIAL_NAME:
                sourcePOI.getOfficialLanguage().add(brandInfo[1]);// Save official language, then index as synonym
            case ATTR_SYNONYM:// synonyms
            case ATTR_SHORTENED_SYNONYM:// synonyms
            case ATTR_SHORTENED_ALTERNATIVE_NAME:
                processName(sourcePOI, sourcePOI.getSynonyms(), brandInfo[1], brandInfo[0],
                            sourcePOI.getAcronyms(), sourcePOI.getSZMs(), brandInfo[4], brandInfo[3]);
                break;

            case ATTR_EXONYM_NAME: // exonym
            case ATTR_ALTERNATIVE_NAME: // alternative name and exonym
                processName(sourcePOI, sourcePOI.getNames(), brandInfo[1], brandInfo[0],
                            sourcePOI.getAcronyms(), sourcePOI.getSZMs(), brandInfo[4], brandInfo[3]);
                break;
            default:
                break;
            }

        }
    }

    /**
     * Keeps the trimmed first field of each parent entry and stores them joined with "``". HashSet
     * removes duplicates but does not keep input order.
     */
    private void setParentGather(SourcePoi sourcePOI, String parentGatherString) {
        if (StringUtils.isBlank(parentGatherString)) {
            return;
        }

        String[] parentPoiStrings = StringUtils.splitByWholeSeparatorPreserveAllTokens(parentGatherString, DELIMITER_LEVEL1);
        if (parentPoiStrings == null || parentPoiStrings.length == 0) {
            return;
        }

        Set<String> parentIds = new HashSet<>();

        for (int i = 0; i < parentPoiStrings.length; i++) {
            String[] parentPoi = StringUtils.splitByWholeSeparatorPreserveAllTokens(parentPoiStrings[i], DELIMITER_LEVEL2);
            parentIds.add(StringUtils.trim(parentPoi[0]));
        }

        sourcePOI.setParentIdGather(StringUtils.join(parentIds, DELIMITER_LEVEL1));
    }

    /**
     * Same packing as setParentGather; the stored value is later read by getImportance to flag
     * parent POIs.
     */
    private void setChildGather(SourcePoi sourcePOI, String childGatherString) {
        if (StringUtils.isBlank(childGatherString)) {
            return;
        }

        String[] childPoiStrings = StringUtils.splitByWholeSeparatorPreserveAllTokens(childGatherString, DELIMITER_LEVEL1);
        if (childPoiStrings == null || childPoiStrings.length == 0) {
            return;
        }

        Set<String> childIds = new HashSet<>();

        for (int i = 0; i < childPoiStrings.length; i++) {
            String[] childPoi = StringUtils.splitByWholeSeparatorPreserveAllTokens(childPoiStrings[i], DELIMITER_LEVEL2);
            childIds.add(StringUtils.trim(childPoi[0]));
        }

        sourcePOI.setChildIdGather(StringUtils.join(childIds, DELIMITER_LEVEL1));
    }

    /**
     * Adds a name to nameMap under its language and derives acronyms. For pinyin names in CN, the
     * greatest acronym goes to acronyms and the rest to szms. For KOR names in KR, the initial
     * sounds go to acronyms. Outside CN, the transliterated name is also kept when its language is
     * a search language of the POI's country.
     */
    private void processName(SourcePoi sourcePOI, Map<String, List<String>> nameMap, String language, String name, List<String> acronyms,
            List<String> szms, String transLanguage, String transName) {
        // For DENALI, names in HEB are left out of the map; other branches below still run for
        // them.
        if (product != ProductKey.DENALI || !StringUtils.equalsIgnoreCase(language, "HEB")) {
            if (!nameMap.containsKey(language)) {
                nameMap.put(language, new ArrayList<>());
            }
            // The language key is created even when the name is blank, so an empty list can appear
            // in the map.
            if (!StringUtils.isBlank(name)) {
                nameMap.get(language).add(name);
            }
        }

        // Acronym work below runs whether or not fuzzy search is on; only the storage of the
        // pinyin name itself depends on the config flag.
        if (Region.is(Region.CN) && transLanguage.equalsIgnoreCase(PINYIN_TAG)) {
            // Pinyin names are added to the name map only when fuzzy search is enabled
            if (SearchConfig.getConf().getBoolean("chinese.fuzzy")) {
                if (!nameMap.containsKey(transLanguage)) {
                    nameMap.put(transLanguage, new ArrayList<>());
                }

                if (StringUtils.isNotBlank(transName)) {
                    nameMap.get(transLanguage).add(transName.trim());
                }
            }

            /*
             * retrieve all acronyms of PYN name
             */
            helper.retrieveAcronyms(name, transName, acronym);
            // City truncation runs before pollLast so acronym.last() inside truncateAcronym still
            // sees the full greatest acronym.
            if (!acronym.isEmpty()) {

                /*
                 * truncate acronyms of poi containing city
                 */
                for (Map.Entry<String, String> entry : cityMap.entrySet()) {
                    // Both the Chinese and the pinyin spellings of each city are tried; the
                    // Chinese form wins when both match.
                    String cityNameInChinese = entry.getKey();
                    String cityNameInPyn = entry.getValue();
                    if (poiNameIncludingCityName(cityNameInChinese, name)) {
                        truncateAcronym(cityNameInChinese, name, acronyms);
                    } else if (poiNameIncludingCityName(cityNameInPyn, name)) {
                        truncateAcronym(cityNameInPyn, name, acronyms);
                    }
                }

                /*
                 * The last acronym goes to acronyms, the remaining ones to SZMs
                 */
                acronyms.add(acronym.pollLast());
                // The set is not cleared here, so its remaining elements are still present when
                // the next name is processed.
                szms.addAll(acronym);
            }
        } else if (Region.is(Region.KR) && language.equalsIgnoreCase(KOREAN_TAG)) {
            // The acronym is the Korean initial-sound form of the whole name.
            acronyms.add(LanguageConverter.convertStringToKoreanInitalSound(name));
        }

        // Unlike the CN branch, the transliterated name is stored without trimming.
        if (!Region.is(Region.CN) && sourcePOI.searchLangs != null && sourcePOI.searchLangs.contains(transLanguage)) {
            /*
             * Outside CN, also add the transliterated name when its language is a search language of the country
             */
            if (!nameMap.containsKey(transLanguage)) {
                nameMap.put(transLanguage, new ArrayList<>());
            }
            if (StringUtils.isNotBlank(transName)) {
                nameMap.get(transLanguage).add(transName);
            }
        }
    }

    /**
     * True when the POI name starts with the city name, is longer than RULE_LENGTH and than the
     * city name, and does not end with UNIVERSITY_IN_CHINESE. A five-character name starting with
     * a two-character city matches unless it ends with that suffix.
     */
    private boolean poiNameIncludingCityName(String cityName, String poiName) {
        return poiName.startsWith(cityName) && poiName.length() > RULE_LENGTH
                && poiName.length() > cityName.length() && !poiName.endsWith(UNIVERSITY_IN_CHINESE);//大学
    }

    /**
     * Cuts the city prefix off the greatest acronym: the slice runs from the city name's length to
     * the number of in-range characters in the POI name. For a two-character city, a six-character
     * name and acronym "abcdef", it adds "cdef". Out-of-range indexes are only printed.
     */
    private void truncateAcronym(String cityName, String poiName, List<String> acronyms) {
        try {
            String newAcronym = acronym.last().substring(cityName.length(), poiName.replaceAll(regex, "").length());
            if (!acronyms.contains(newAcronym)) {
                acronyms.add(newAcronym);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Short form for plain names: null acronym and SZM lists and empty transliteration, used only
     * by setAirportAlias.
     */
    private void processName(SourcePoi sourcePoi, Map<String, List<String>> nameMap, String language, String name) {
        processName(sourcePoi, nameMap, language, name, null, null, "", "");
    }

    /**
     * Entries carry attribute code at field 0, value at 1, language at 2, and optionally a second
     * value at 3 with its language at 4. State, county, city, build-up, PA and KA go straight to
     * the POI; streets and door numbers are collected first and stored at the end.
     */
    private void setAddress(SourcePoi sourcePOI, String address) {

        String navDoorNum = null;
        String disDoorNum = null;
        String bunji = null;
        String ho = null;

        Map<String, String> navStreets = new HashMap<>();
        Map<String, String> disStreets = new HashMap<>();

        String[] address_part = StringUtils.splitByWholeSeparatorPreserveAllTokens(address, DELIMITER_LEVEL1);
        for (int i = 0; i < address_part.length; i++) {
            String[] address_info = StringUtils.splitByWholeSeparatorPreserveAllTokens(address_part[i], DELIMITER_LEVEL2);
            // Key parts are lower-cased except the code itself, so mapping entries must be stored
            // in lower case to match.
            AdminMappingKey adminKey = new AdminMappingKey(product.name()
                    .toLowerCase(), StringUtils.lowerCase(quarter), sourcePOI.getCountry().toLowerCase(), address_info[0]);

            if (adminMapping.needAdminChange(adminKey)) {
                String newAdmin = adminMapping.getNewAdmin(adminKey);
                if (newAdmin != null) {
                    address_info[0] = newAdmin;
                }
            }
            // The code, possibly remapped, must be an integer; otherwise NumberFormatException
            // ends convert early.
            switch (Integer.valueOf(address_info[0])) {
            case ATTR_STATE:// state
                // Field 2 must exist, which holds for entries with at least three fields.
                if (product != ProductKey.DENALI || !StringUtils.equalsIgnoreCase(address_info[2], "HEB")) {
                    sourcePOI.setState(address_info[2], address_info[1]);
                }

                // The second value is only used when the entry has exactly five fields and field 4
                // is not empty.
                if (address_info.length == 5 && StringUtils.isNotEmpty(address_info[4])) {
                    sourcePOI.setState(address_info[4], address_info[3]);
                }

                break;
            case ATTR_COUNTY: // county
                if (product != ProductKey.DENALI || !StringUtils.equalsIgnoreCase(address_info[2], "HEB")) {
                    sourcePOI.setCounty(address_info[2], address_info[1]);
                }
                if (address_info.length == 5 && StringUtils.isNotEmpty(address_info[4])) {
                    sourcePOI.setCounty(address_info[4], address_info[3]);
                }

                break;
            case ATTR_CITY: // city
                if (product != ProductKey.DENALI || !StringUtils.equalsIgnoreCase(address_info[2], "HEB")) {
                    // Only the primary city value has its "Town of"/"Village of" suffix moved to
                    // the front; the second value is stored as is.
                    sourcePOI.setCity(address_info[2], fixTownOfVillageOf(address_info[1]));
                }
                if (address_info.length == 5 && StringUtils.isNotEmpty(address_info[4])) {
                    sourcePOI.setCity(address_info[4], address_info[3]);
                }

                break;
            case ATTR_BUILDUP: // build up
                if (product != ProductKey.DENALI || !StringUtils.equalsIgnoreCase(address_info[2], "HEB")) {
                    sourcePOI.setBuildUp(address_info[2], address_info[1]);
                }
                if (address_info.length == 5 && StringUtils.isNotEmpty(address_info[4])) {
                    sourcePOI.setBuildUp(address_info[4], address_info[3]);
                }

                break;
            case ATTR_POSTALCODE:// postal code
                // In the SEA region, Singapore postal codes are kept only when not blank and
                // longer than two characters; everywhere else the value is stored unchanged.
                String postalCode = address_info[1];
                if (Region.is(Region.SEA) && "SGP".equalsIgnoreCase(sourcePOI.getCountry())) {
                    // Skip blank or too short Singapore postal codes
                    if (StringUtils.isNotBlank(postalCode) && postalCode.length() > 2) {
                        sourcePOI.setPostalcode(postalCode);
                    }
                } else {
                    sourcePOI.setPostalcode(postalCode);
                }
                break;
            case ATTR_DIS_DOORNUM: // display doorNumber
                // Door numbers are held until the loop ends, because they are stored only if a
                // street was found.
                disDoorNum = address_info[1];
                break;
            case ATTR_DIS_STREET: // display streetName
                if (product != ProductKey.DENALI || !StringUtils.equalsIgnoreCase(address_info[2], "HEB")) {
                    // Keyed by language, so a later entry for the same language replaces an
                    // earlier one.
                    disStreets.put(address_info[2], address_info[1]);
                }
                if (address_info.length == 5 && StringUtils.isNotEmpty(address_info[4])) {
                    disStreets.put(address_info[4], address_info[3]);
                }

                break;
            case ATTR_NAV_DOORNUM: // nav doornumber
                navDoorNum = address_info[1];
                break;
            case ATTR_NAV_STREET: // nav streetName
                if (product != ProductKey.DENALI || !StringUtils.equalsIgnoreCase(address_info[2], "HEB")) {
                    navStreets.put(address_info[2], address_info[1]);
                }
                if (address_info.length == 5 && StringUtils.isNotEmpty(address_info[4])) {
                    navStreets.put(address_info[4], address_info[3]);
                }

                break;
            case ATTR_PA: // PA
                if (product != ProductKey.DENALI || !StringUtils.equalsIgnoreCase(address_info[2], "HEB")) {
                    sourcePOI.setPa(address_info[2], address_info[1]);
                }
                if (address_info.length == 5 && StringUtils.isNotEmpty(address_info[4])) {
                    sourcePOI.setPa(address_info[4], address_info[3]);
                }

                break;
            case ATTR_KA: // KA
                if (product != ProductKey.DENALI || !StringUtils.equalsIgnoreCase(address_info[2], "HEB")) {
                    sourcePOI.setKa(address_info[2], address_info[1]);
                }
                if (address_info.length == 5 && StringUtils.isNotEmpty(address_info[4])) {
                    sourcePOI.setKa(address_info[4], address_info[3]);
                }

                break;
            // Bunji and ho are held so they can be joined after the loop.
            case ATTR_BUNJI:
                bunji = address_info[1];
                break;
            case ATTR_HO:
                ho = address_info[1];
                break;
            default:
                break;
            }
        }

        // A bunji, optionally joined with ho, replaces the display door number
        if (StringUtils.isNotBlank(bunji)) {
            // A non-blank bunji replaces any display door number: bunji "123" with ho "4" gives
            // "123-4". A ho without a bunji is dropped.
            disDoorNum = bunji;
            if (StringUtils.isNotBlank(ho)) {
                disDoorNum += "-" + ho;
            }
        }

        // The nav door number is stored only when at least one nav street exists.
        if (navStreets.size() > 0) {
            sourcePOI.getNavStreet().putAll(navStreets);
            if (navDoorNum != null) {
                sourcePOI.setNavDoorNum(navDoorNum);
            }

        }

        // Same rule for display data, except that in KR the display door number is kept even
        // without a display street.
        if (disStreets.size() > 0) {
            sourcePOI.getDisStreet().putAll(disStreets);
            if (disDoorNum != null) {
                sourcePOI.setDisDoorNum(disDoorNum);
            }

        } else if (Region.is(Region.KR) && disDoorNum != null) { // For KOR, the display door number should be saved into the
            // sourcePOI.
            sourcePOI.setDisDoorNum(disDoorNum);
        }

    }

    /**
     * Moves the suffix to the front and keeps its letter case: "Maple, Town of" becomes "Town of
     * Maple". Blank input and non-matching names come back unchanged.
     */
    private static String fixTownOfVillageOf(String city) {
        if (StringUtils.isBlank(city)) {
            return city;
        }

        // The village pattern is tried first; each pattern must match the whole string.
        Matcher m = PATTERN_VILLAGE_OF.matcher(city);
        if (m.matches()) {
            return m.group(2) + " " + m.group(1);
        }
        m = PATTERN_TOWN_OF.matcher(city);
        if (m.matches()) {
            return m.group(2) + " " + m.group(1);
        }
        return city;
    }

}
