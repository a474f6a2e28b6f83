/*
 * Reads names, coordinates, country and importance flags out of Lucene documents for pois, streets
 * and admin places, using only field names and stored values. Name fields carry their language as
 * the last underscore-separated part of the field name. getPoiNames and getStreetNames turn those
 * fields into LanguageSpecifiedName sets, and getPoiNames also adds an airport's code. Coordinates
 * are stored as integer strings, and getLocation prefers the navigation point over the display
 * point. IMPORTANCE values are parsed into PoiImportance constants, on which the is* checks build.
 */
package com.fenvovel.onboard.index.knowledge.geodic.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.LanguageSpecifiedName;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class PoiDocHelper {

    protected static final String DEFAULT_LANGUAGE = "eng";

    private static final String STORE_NAME_PREFIX = "NAME_";

    private static final String STORE_OFFICIAL_NAME_PREFIX = "OFFICIAL_NAME_";

    /**
     * Keeps, in document order, the names of fields that pass isStoreNameField; a field stored
     * several times appears once per instance, and getPoiNames absorbs the repeats through its
     * set.
     */
    public static List<String> getNameFields(Document document) {
        Iterator<IndexableField> iter = document.iterator();
        List<String> fields = new ArrayList<String>();
        while (iter.hasNext()) {
            IndexableField field = iter.next();
            String name = field.name();
            if (isStoreNameField(name)) {
                fields.add(name);
            }
        }

        return fields;
    }

    /**
     * Returns the lower-cased text after the last underscore, or "" when there is no underscore or
     * that text is not exactly three characters. Example: "NAME_ALT_ENG" gives "eng", while
     * "NAME_EN" gives "".
     */
    public static String getLanguage(String field) {
        int lastUnderLinePos = StringUtils.lastIndexOf(field, '_');
        if (lastUnderLinePos == -1) {
            return "";
        }
        String lang = StringUtils.substring(field, lastUnderLinePos + 1, field.length()).toLowerCase(Locale.ROOT);
        if(lang.length() != 3){
            return "";
        }
        return lang;
    }

    /**
     * Example: "OFFICIAL_NAME_ENG" and "NAME_ALT_ENG" pass; "NAME_EN" fails on its suffix length,
     * and "STREET_ENG" fails on its prefix.
     */
    public static boolean isStoreNameField(String field) {
        if(StringUtils.isEmpty(field)){
            return false;
        }

        if(!field.startsWith(STORE_NAME_PREFIX)
                && !field.startsWith(STORE_OFFICIAL_NAME_PREFIX)){
            return false;
        }

        // field name must be named with a language code.
        String lang = getLanguage(field);
        // getLanguage already returns "" for any suffix not three characters long, so this rejects
        // exactly the fields without a three-character language suffix.
        if( lang.length() != 3){
            return false;
        }
        return true;
    }

    /**
     * for example:
     * NAME_ENG=ABX AIR INC
     * OFFICIAL_NAME_ENG=ABX AIR INC
     * NAME_ALT_ENG=BORAMA INC
     *
     * @param document
     * @return the names with their languages
     */
    public static Set<LanguageSpecifiedName> getPoiNames(Document document) {
        Set<LanguageSpecifiedName> names = new HashSet<LanguageSpecifiedName>();
        List<String> nameFields = getNameFields(document);

        // fields can be both name fields and official name fields
        // for example: NAME_ENG=ABX AIR INC, OFFICIAL_NAME_ENG=ABX AIR INC, NAME_ALT_ENG=BORAMA INC
        for (String field : nameFields) {
            String[] values = document.getValues(field);
            String lang = getLanguage(field);

            // if no name present for some reason
            if(null == values){
                continue;
            }

            if (lang.isEmpty()) {
                lang = DEFAULT_LANGUAGE;
            }
            for(String name : values){
                names.add(new LanguageSpecifiedName(name, lang));
            }
        }

        // Airports also get their AIRPORT_CODE value as a name tagged with the default language;
        // an absent or empty code adds nothing.
        if(isAirport(document)){
            String airportCode = getAirportCode(document);
            if(!airportCode.isEmpty()){
                names.add(new LanguageSpecifiedName(airportCode, DEFAULT_LANGUAGE));
            }
        }

        return names;
    }

    /**
     * Unlike getLanguage, this accepts a suffix of any length. Example: "NAME_ENGL" gives "engl",
     * and "CITY" gives "".
     */
    public static String getLanguageFromField(String fieldName) {
        int pos = StringUtils.lastIndexOf(fieldName, "_");
        if (pos == -1) {
            return "";
        }

        return StringUtils.substring(fieldName, pos + 1, fieldName.length()).toLowerCase(Locale.ROOT);
    }

    /**
     * Maps an admin tag to the prefix its name fields are stored under; LOCALITY maps to
     * "BUILD_UP", and any other unlisted tag gives "".
     */
    public static String getAdminFieldNamePrefix(Tag tag) {
        switch (tag) {
            case CITY:
                return "CITY";
            case COUNTY:
                return "COUNTY";
            case LOCALITY:
                return "BUILD_UP";
            case STATE:
                return "STATE";
            case ZIP:
                return "POSTALCODE";
            default:
                break;
        }
        return "";
    }

    /**
     * Splits on underscores and returns the lower-cased last token. StringUtils.split drops empty
     * tokens, so "CITY_ENG" gives "eng", while "CITY" and "CITY_" both give "" because only one
     * token remains.
     */
    public static String getLangugeFromFieldName(String fieldName) {
        if (StringUtils.isEmpty(fieldName)) {
            return "";
        }

        String[] items = StringUtils.split(fieldName, "_");
        if (items.length <= 1) {
            return "";
        }

        return items[items.length - 1].toLowerCase(Locale.ROOT);
    }

    public static Set<LanguageSpecifiedName> getAdminNames(Document doc, Tag tag) {
        Set<LanguageSpecifiedName> names = new HashSet<LanguageSpecifiedName>();
        List<String> fieldNames = getAdminStoredFieldNames(doc, tag);
        // Here lang can be "", since no default language is applied, unlike in getPoiNames.
        for (String field : fieldNames) {
            String[] nameValues = doc.getValues(field);
            String lang = getLangugeFromFieldName(field);
            // if no name present for some reason
            if(null == nameValues){
                continue;
            }
            for(String name : nameValues){
                names.add(new LanguageSpecifiedName(name, lang));
            }
        }
        return names;
    }

    /**
     * Matching is a plain prefix test: the CITY prefix also matches any other field name starting
     * with CITY, and a tag with no prefix gives "", which StringUtils.startsWith matches against
     * every field.
     */
    public static List<String> getAdminStoredFieldNames(Document doc, Tag tag) {
        List<String> fieldNames = new ArrayList<String>();
        if (null == doc) {
            return fieldNames;
        }

        Iterator<IndexableField> iter = doc.iterator();
        String prefix = getAdminFieldNamePrefix(tag);
        while (iter.hasNext()) {
            String fieldName = iter.next().name();
            if (StringUtils.startsWith(fieldName, prefix)) {
                fieldNames.add(fieldName);
            }
        }

        return fieldNames;
    }

    /**
     * Reads NAV_LATITUDE and NAV_LONGITUDE as integers. When either is missing, empty or not a
     * number, the point is returned as newly constructed, and a parse failure is logged through
     * SimpleLogger. Both values are parsed before either setter runs, so a bad longitude leaves
     * the latitude unset as well.
     */
    public static GeoPoint getNavigationPoint(Document doc) {
        GeoPoint point = new GeoPoint();
        if (null == doc) {
            return point;
        }

        String latStr = doc.get("NAV_LATITUDE");
        String lonStr = doc.get("NAV_LONGITUDE");
        if (null == latStr || null == lonStr) {
            return point;
        }

        if (latStr.isEmpty() || lonStr.isEmpty()) {
            return point;
        }

        try {
            int lat = Integer.valueOf(latStr);
            int lon = Integer.valueOf(lonStr);
            point.setIntLat(lat);
            point.setIntLon(lon);
        } catch (NumberFormatException e) {
            SimpleLogger.log(PoiDocHelper.class, e.getMessage());
        }

        return point;
    }

    /**
     * Follows the same steps as getNavigationPoint, but on LATITUDE and LONGITUDE.
     */
    public static GeoPoint getDisplayPoint(Document doc){
        GeoPoint point = new GeoPoint();
        if (null == doc) {
            return point;
        }

        String latStr = doc.get("LATITUDE");
        String lonStr = doc.get("LONGITUDE");
        if (null == latStr || null == lonStr) {
            return point;
        }

        if (latStr.isEmpty() || lonStr.isEmpty()) {
            return point;
        }

        try {
            int lat = Integer.valueOf(latStr);
            int lon = Integer.valueOf(lonStr);
            point.setIntLat(lat);
            point.setIntLon(lon);
        } catch (NumberFormatException e) {
            SimpleLogger.log(PoiDocHelper.class, e.getMessage());
        }

        return point;
    }

    /**
     * Returns an empty string for a null or invalid point.
     */
    public static String getGeohash(GeoPoint point, int precision) {
        if (null == point || !point.isValid()) {
            return "";
        }
        return GeohashHelper.getGeohash(point.getLat(), point.getLon(), precision);
    }

    public static String getCountryCode(Document doc) {
        if (null == doc) {
            return "";
        }

        String country = doc.get("COUNTRY");
        if (null == country) {
            return "";
        }
        return country;
    }

    public static ACCountry getCountry(Document doc){
        String countryCode = getCountryCode(doc);
        return KnowledgeUtil.getInstance().parseACCountry(countryCode);
    }

    /**
     * An absent code becomes "", which getPoiNames treats as no code.
     */
    public static String getAirportCode(Document doc) {
        String code = doc.get("AIRPORT_CODE");
        return null == code ? "" : code;
    }

    /**
     * Each IMPORTANCE value must exactly match a PoiImportance constant name, since Enum.valueOf
     * throws IllegalArgumentException for anything else.
     */
    public static List<PoiImportance> getPoiImportance(Document doc){
        List<PoiImportance> importances = new ArrayList<PoiImportance>();
        String[] values = doc.getValues("IMPORTANCE");

        if(null == values || values.length <= 0){
            return importances;
        }

        for(int i=0; i<values.length; ++i){
            importances.add(PoiImportance.valueOf(values[i]));
        }

        return importances;
    }

    /**
     * Counts as a landmark with NATIONAL, STATE or CITY importance; each is* method re-reads and
     * re-parses IMPORTANCE on every call.
     */
    public static boolean isLandmark(Document doc){
        List<PoiImportance> importances = getPoiImportance(doc);
        return importances.contains(PoiImportance.NATIONAL)
                || importances.contains(PoiImportance.STATE)
                || importances.contains(PoiImportance.CITY);
    }

    public static boolean isAirport(Document doc){
        List<PoiImportance> importances = getPoiImportance(doc);
        return importances.contains(PoiImportance.AIRPORT);
    }

    public static boolean isTopBrand(Document doc){
        List<PoiImportance> importances = getPoiImportance(doc);
        return importances.contains(PoiImportance.TOPBRAND);
    }

    public static boolean isPopularCategory(Document doc){
        List<PoiImportance> importances = getPoiImportance(doc);
        return importances.contains(PoiImportance.POPULARCATEGORY);
    }

    public static Set<LanguageSpecifiedName> getStreetNames(Document doc){
        Set<LanguageSpecifiedName> names = new HashSet<LanguageSpecifiedName>();
        List<String> nameFields = getStreetNameFields(doc);

        for (String field : nameFields) {
            String[] values = doc.getValues(field);
            String lang = getLanguage(field);

            // if no name present for some reason
            if(null == values){
                continue;
            }

            if (lang.isEmpty()) {
                lang = DEFAULT_LANGUAGE;
            }
            for(String name : values){
                names.add(new LanguageSpecifiedName(name, lang));
            }
        }
        return names;
    }

    /**
     * Any field whose name starts with DIS_STREET or NAV_STREET counts, whatever its suffix.
     * getStreetNames then takes a three-character suffix as the language or falls back to "eng".
     * Example: "NAV_STREET_FRE" gives "fre", and "DIS_STREET" gives "eng".
     */
    public static List<String> getStreetNameFields(Document doc){
        List<String> nameFields = new ArrayList<String>();
        List<IndexableField> fields = doc.getFields();
        for(IndexableField field : fields){
            if(!field.name().startsWith("DIS_STREET")
                    && !field.name().startsWith("NAV_STREET")){
                continue;
            }
            nameFields.add(field.name());
        }

        return nameFields;
    }

    /**
     * Collects the stored values of every field whose name starts with CITY, in all languages,
     * without their language tags.
     */
    public static Set<String> getCityNames(Document doc) {
        List<IndexableField> fields = doc.getFields();

        Set<String> names = new HashSet<String>();
        for (IndexableField field : fields) {
            String fieldName = field.name();
            if (fieldName.startsWith("CITY")) {
                names.add(field.stringValue());
            }
        }
        return names;
    }

    /**
     * Example: when both coordinate pairs are set, the navigation point is returned; when the
     * navigation point is not valid, the display point is returned instead.
     */
    public static GeoPoint getLocation(Document doc) {
        GeoPoint point = getNavigationPoint(doc);
        if (point.isValid()) {
            return point;
        }

        return getDisplayPoint(doc);
    }

    /**
     * Returns the raw IMPORTANCE strings, unparsed, unlike getPoiImportance.
     */
    public static String[] getPopularity(Document doc){
        return doc.getValues("IMPORTANCE");
    }
}
