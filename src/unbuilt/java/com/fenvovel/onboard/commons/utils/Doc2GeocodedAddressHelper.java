/*
 * Builds a GeoCodedAddress from a stored Lucene address document, and offers the per-field name
 * getters that this uses. The display languages come from the request's language context, or else
 * from the locale plus the country's searched languages. Each address part is filled by trying
 * those languages in order, and the loop stops once street, locality, city, postal code and state
 * are all present. A multi-valued field is narrowed to one name by country configuration, ON or
 * ABBR tags, shortest length, or similarity to the query. The static Levenshtein metric is shared
 * by every call. printAddress reuses the simpler first-value getters to render a text line.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.datatypes.TransLangCode;
import com.fenvovel.onboard.commons.entityid.AddressEntityIdCoderFacade;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.index.address.street.TransName;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.helper.PYNHelper;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.impl.DefaultNameDataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.NameRanker;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DataFormatException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.CompressionTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;
import org.apache.lucene.util.BytesRef;

public class Doc2GeocodedAddressHelper {

    /**
     * Lucene's LevensteinDistance returns a similarity, not a distance: 1 minus edit distance over
     * the longer length, so 1.0 means identical strings. getAdminName and getRichStreetName
     * compare it against 1.0 for an exact match.
     */
    private static StringDistance sd = new LevensteinDistance();

    /**
     * With no query, each name comes from the first stored value or from the tag and configuration
     * rules, never from query similarity. With no state override, the state is always read from
     * the document.
     */
    public static GeoCodedAddress doc2GeocodedAddress(Document doc, AddressType type, Locale locale, ServiceRequest serviceRequest)
            throws IOException {
        return doc2GeocodedAddress(doc, type, locale, serviceRequest, null, null, null);
    }

    /**
     * door is stored as given. A non-blank stLocality overrides the state in upper case. query
     * only matters when a street, locality, city or county field holds several values. Each part
     * keeps the first non-blank value found in language order. For example, with languages [A, B],
     * a street found only in B and a city found in A, both end up filled, and B is visited only
     * because something was still blank after A.
     */
    public static GeoCodedAddress doc2GeocodedAddress(Document doc, AddressType type, Locale locale, ServiceRequest serviceRequest,
            String door, String stLocality, String query) throws IOException {
        ACCountry country = ACCountry.parse(getCountry(doc));
        List<String> displayLanguages = getDisplayLanguages(locale, serviceRequest, country);
        GeoCodedAddress ret = new GeoCodedAddress();
        // The location is unpacked from the document's own stored geocode, unlike the cross-street
        // path, which receives it from the caller.
        ret.setLocation(UnPacker.unpack_geocode(doc));

        Address addr = new Address();
        addr.setDoor(door);
        addr.setCountry(getCountry(doc));
        // The type string is derived from the type as passed in, before the TOP_CITY promotion
        // below, so a promoted city keeps the search type string of CITY.
        addr.setType(AddressType.getSearchType(type).toString());

        // If no display language was found, the loop never runs, and the address holds only door,
        // country and type, with no language set.
        for (String lang : displayLanguages) {
            addr.setLanguage(lang);
            if (StringUtils.isBlank(addr.getStreet())) {
                addr.setStreet(getStreetName(doc, lang, country, query));
            }
            if (StringUtils.isBlank(addr.getLocality())) {
                addr.setLocality(getLocalityName(doc, lang, country));
            }
            if (StringUtils.isBlank(addr.getCity())) {
                addr.setCity(getCityName(doc, lang, country));
            }
            if (StringUtils.isBlank(addr.getCounty())) {
                addr.setCounty(getCountyName(doc, lang, country));
            }
            if (StringUtils.isBlank(addr.getPostalcode())) {
                addr.setPostalcode(getPostalCode(doc, lang, serviceRequest));
            }
            if (StringUtils.isBlank(addr.getState())) {
                // Once stLocality has been reassigned from the document, it is not upper-cased. A
                // blank result leaves the state blank, so the next language is tried. Outside the
                // CN region the shortest or abbreviated state name is used instead of the
                // ON-tagged one.
                if (StringUtils.isNotBlank(stLocality)) {
                    addr.setState(stLocality.toUpperCase());
                } else {
                    if (Region.is(Region.CN)) {
                        stLocality = getStateName(doc, lang);
                    } else {
                        stLocality = getShortStateName(doc, lang);
                    }
                    addr.setState(stLocality);
                }
            }

            // County is not part of this stop condition, so a missing county alone never forces
            // another language to be tried.
            if (StringUtils.isNotBlank(addr.getStreet()) && StringUtils.isNotBlank(addr.getLocality()) && StringUtils
                    .isNotBlank(addr.getCity()) && StringUtils.isNotBlank(addr.getPostalcode()) && StringUtils
                    .isNotBlank(addr.getState())) {
                break;
            }
        }

        ret.setAddress(addr);

        // cities flagged as top in the index become TOP_CITY
        if (type == AddressType.CITY && "Y".equalsIgnoreCase(doc.get(AddressSchema.STR_STORED_TOP.getField()))) {
            type = AddressType.TOP_CITY;
        }
        String priority = doc.get(AddressSchema.STR_STORED_PRIORITY.getField());
        int p = 0;
        // Blank or non-numeric priorities become 0. StringUtils.isNumeric rejects "-3" and "1.5",
        // so those are 0 too. A digit string beyond int range, such as "9999999999", passes the
        // check and makes Integer.valueOf throw NumberFormatException.
        if (StringUtils.isNotBlank(priority) && StringUtils.isNumeric(priority)) {
            p = Integer.valueOf(priority);
        }
        ret.setPriority(p);
        ret.setAddressType(type);
        // The entity id is encoded last from the fully populated result, after the address, type
        // and priority are set.
        ret.setEntityId(AddressEntityIdCoderFacade.getInstance().encode(ret));
        return ret;
    }

    /**
     * A non-empty display-language list from the request's language context wins outright.
     * Otherwise the locale's ISO 639-2/B code comes first, followed by the country's searched
     * languages. Nothing is de-duplicated, so a locale language that is also configured appears
     * twice; the extra pass is harmless because filled parts are skipped.
     */
    private static List<String> getDisplayLanguages(Locale locale, ServiceRequest serviceRequest, ACCountry country) {
        List<String> displayLanguages = new ArrayList<String>();
        if (serviceRequest != null) {
            displayLanguages = serviceRequest.getLanguageContext() == null ?
                    displayLanguages :
                    serviceRequest.getLanguageContext().getDisplayLanguages();
        }
        if (CollectionUtils.isEmpty(displayLanguages)) {
            if (locale != null) {
                String localeLangauge = LanguageCode.getISO6392BLanguageCodeFromLocale(locale);
                if (StringUtils.isNotBlank(localeLangauge))
                    displayLanguages.add(localeLangauge);
            }
            List<String> configuredLanguages = LanguageConfigHelper.getSearchedLanguage(country);
            if (CollectionUtils.isNotEmpty(configuredLanguages)) {
                displayLanguages.addAll(configuredLanguages);
            }
        }
        return displayLanguages;
    }

    /**
     * Same fill loop as doc2GeocodedAddress, but the location comes from the caller and xquery is
     * stored as the cross street. The type is fixed to CROSS_STREET, and no door or TOP_CITY
     * handling applies. query picks among several street names of the main street.
     */
    public static GeoCodedAddress xstreetDoc2GeocodedAddress(Document doc, Locale locale, ServiceRequest serviceRequest,
            String stLocality, String query, String xquery, GeoCode location) throws IOException {
        ACCountry country = ACCountry.parse(getCountry(doc));
        List<String> displayLanguages = getDisplayLanguages(locale, serviceRequest, country);
        GeoCodedAddress ret = new GeoCodedAddress();
        ret.setLocation(location);

        Address addr = new Address();
        addr.setType(AddressType.getSearchType(AddressType.CROSS_STREET).toString());
        addr.setXstreet(xquery);
        addr.setCountry(getCountry(doc));

        // Repeats the configured-language fallback when getDisplayLanguages still returned
        // nothing. The loop then runs over whatever the country configuration yields.
        if (CollectionUtils.isEmpty(displayLanguages)) {
            displayLanguages = LanguageConfigHelper.getSearchedLanguage(country);
        }

        for (String lang : displayLanguages) {
            addr.setLanguage(lang);

            if (StringUtils.isBlank(addr.getStreet())) {
                addr.setStreet(getStreetName(doc, lang, country, query));
            }
            if (StringUtils.isBlank(addr.getLocality())) {
                addr.setLocality(getLocalityName(doc, lang, country));
            }
            if (StringUtils.isBlank(addr.getCity())) {
                addr.setCity(getCityName(doc, lang, country));
            }
            if (StringUtils.isBlank(addr.getCounty())) {
                addr.setCounty(getCountyName(doc, lang, country));
            }
            if (StringUtils.isBlank(addr.getPostalcode())) {
                addr.setPostalcode(getPostalCode(doc, lang, serviceRequest));
            }
            if (StringUtils.isBlank(addr.getState())) {
                if (StringUtils.isNotBlank(stLocality)) {
                    addr.setState(stLocality.toUpperCase());
                } else {
                    if (Region.is(Region.CN)) {
                        stLocality = getStateName(doc, lang);
                    } else {
                        stLocality = getShortStateName(doc, lang);
                    }
                    addr.setState(stLocality);
                }
            }
            if (StringUtils.isNotBlank(addr.getStreet()) &&
                    StringUtils.isNotBlank(addr.getLocality()) &&
                    StringUtils.isNotBlank(addr.getCity()) &&
                    StringUtils.isNotBlank(addr.getPostalcode()) &&
                    StringUtils.isNotBlank(addr.getState())) {
                break;
            }

        }

        ret.setAddress(addr);
        // Here the entity id is encoded before priority and address type are set on the result,
        // the reverse of the order in doc2GeocodedAddress.
        ret.setEntityId(AddressEntityIdCoderFacade.getInstance().encode(ret));

        String priority = doc.get(AddressSchema.STR_STORED_PRIORITY.getField());
        int p = 0;
        if (StringUtils.isNotBlank(priority) && StringUtils.isNumeric(priority)) {
            p = Integer.valueOf(priority);
        }

        ret.setPriority(p);
        ret.setAddressType(AddressType.CROSS_STREET);

        return ret;
    }

    /**
     * Gets the postal code from document based on list of different datasources.
     *
     * @param doc             The doc.
     * @param lang            The lang.
     * @param serviceRequest  The serviceRequest.
     * @return The string of postal code if found else null.
     */
    public static String getPostalCode(Document doc, String lang, ServiceRequest serviceRequest) {
        // Without a request or data sources, only the plain stored postal code field is read.
        if (null == serviceRequest || CollectionUtils.isEmpty(serviceRequest.getAddressDataSources())) {
            return doc.get(AddressSchema.STR_STORED_POSTALCODE.getField());
        }
        // HERE_RICH_ZIPCODE_LAT is checked before HERE_RICH_ZIPCODE, so when both are requested
        // and both fields exist, the LAT value wins. Only the first stored value of a multi-valued
        // field is used.
        if (serviceRequest.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT)) {
            // Lucene's Document.getValues returns an empty array for an absent field, so the
            // emptiness check is what moves on to the next source.
            List<String> values = Arrays.asList(doc.getValues(AddressSchema.STR_STORED_RICH_POSTALCODE_LAT.getField()));
            if (CollectionUtils.isNotEmpty(values)) {
                return values.get(0);
            }
        }

        if (serviceRequest.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE)) {
            List<String> values = Arrays.asList(doc.getValues(AddressSchema.STR_STORED_RICH_POSTALCODE.getField()));
            if (CollectionUtils.isNotEmpty(values)) {
                return values.get(0);
            }
        }

        // Reached when neither rich source is requested or their fields are empty.
        return doc.get(AddressSchema.STR_STORED_POSTALCODE.getField());
    }

    public static String getCountry(Document doc) {
        return doc.get(AddressSchema.STR_INDEXED_COUNTRY.getField());
    }

    public static String getExtendInfo(Document doc) {
        return doc.get(AddressSchema.STR_STORED_EXT_INFO.getField());
    }

    /**
     * Reads the first city value for the language and ignores any per-country official-name
     * setting and tags.
     */
    public static String getCityName(Document doc, String lang) {
        String[] names = doc.getValues(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_STORE, lang));

        if (names.length > 0) {
            return RichName.parse(names[0]).getName();
        } else {
            return null;
        }
    }

    public static String getCityName(Document doc, String lang, ACCountry country) {
        return getAdminName(doc, lang, country, AddressSchema.STR_INDEXED_CITY_STORE.getField());
    }

    public static String getCityName(Document doc, String lang, ACCountry country, String query) {
        return getAdminName(doc, lang, country, query, AddressSchema.STR_INDEXED_CITY_STORE.getField());
    }

    public static String getCountyName(Document doc, String lang, ACCountry country) {
        return getAdminName(doc, lang, country, AddressSchema.STR_INDEXED_COUNTY_STORE.getField());
    }

    public static String getCountyName(Document doc, String lang, ACCountry country, String query) {
        return getAdminName(doc, lang, country, query, AddressSchema.STR_INDEXED_COUNTY_STORE.getField());
    }

    public static String getLocalityName(Document doc, String lang, ACCountry country) {
        return getAdminName(doc, lang, country, AddressSchema.STR_INDEXED_LOCALITY_STORE.getField());
    }

    public static String getLocalityName(Document doc, String lang, ACCountry country, String query) {
        return getAdminName(doc, lang, country, query, AddressSchema.STR_INDEXED_LOCALITY_STORE.getField());
    }

    private static String getAdminName(Document doc, String lang, ACCountry country, String fieldName) {
        return getAdminName(doc, lang, country, null, fieldName);
    }

    /**
     * The rules run in this order. First, the per-country setting for this admin level, found by
     * stripping the store suffix from fieldName: true picks the first value, false the last. When
     * that setting is null, a query with at least two names picks by Levenshtein similarity.
     * Otherwise the first ON-tagged value is used, else the first value. Returns null when lang is
     * null or the field has no values.
     */
    private static String getAdminName(Document doc, String lang, ACCountry country, String query, String fieldName) {
        List<String> nameList = new ArrayList<String>();
        Boolean dispalyOfficalName;
        String[] names = null;

        dispalyOfficalName = AdminConfigurationHelper.isDispalyOfficalName(country,
                fieldName.replace(AddressSchema.SUFFIX_STORE.getField(), ""));

        if (lang != null) {
            names = doc.getValues(AddressSchema.getFieldName(fieldName, lang));
        }
        // The configured choice applies even to a single value, since first and last are then the
        // same entry.
        if (!ArrayUtils.isEmpty(names)) {
            if (dispalyOfficalName != null) {
                if (dispalyOfficalName)
                    return RichName.parse(names[0]).getName();
                else
                    return RichName.parse(names[names.length - 1]).getName();

            }
            nameList.addAll(Arrays.asList(names));
        }

        if (nameList.size() > 0) {
            // A null or empty query, or a single name, falls through to the tag rule below.
            if (nameList.size() >= 2 && null != query && !query.isEmpty()) {
                RichName rn;
                String name, transName, xname;
                // maxscore starts at 0 and name at the first value, so if every score is 0 the
                // first stored name is returned.
                float score, tmp_score, maxscore = 0;
                xname = nameList.get(0);
                name = RichName.parse(xname).getName();
                for (String n : nameList) {
                    rn = RichName.parse(n);
                    // Example: query "main" against "Main" gives 1.0 and returns at once, while
                    // against "Maine" it is edit distance 1 over length 5, giving 0.8.
                    score = sd.getDistance(rn.getName().toLowerCase(), query.toLowerCase());
                    if (Float.compare(score, 1.0f) == 0) {
                        return rn.getName();
                    } else if (Float.compare(score, maxscore) > 0) {
                        maxscore = score;
                        name = rn.getName();
                    }
                    if (CollectionUtils.isNotEmpty(rn.getTransNames())) {
                        for (TransName tn : rn.getTransNames()) {
                            String tmp_name = tn.getName();
                            // Pinyin translations are compared after conversion by
                            // PYNHelper.getSZM. Other translations are compared as stored.
                            if (tn.getTransLanCode() == TransLangCode.PYN.ordinal()) {
                                tmp_name = PYNHelper.getSZM(tmp_name);
                            }
                            tmp_score = sd.getDistance(tmp_name.toLowerCase(), query.toLowerCase());
                            if (Float.compare(tmp_score, 1.0f) == 0) {
                                return rn.getName();
                            }
                            // A translated name that scores best returns the main name of its
                            // RichName, never the translation itself.
                            if (tmp_score > maxscore) {
                                maxscore = tmp_score;
                                name = rn.getName();
                            }
                        }
                    }
                }
                return name;
            } else {
                RichName rn;
                for (String n : nameList) {
                    rn = RichName.parse(n);
                    if (rn.isTag(AddressNameAttribute.Tag.ON)) {
                        return rn.getName();
                    }
                }
                return RichName.parse(nameList.get(0)).getName();
            }
        }

        return null;
    }

    /**
     * The field for lang is read first. If it is empty, the values of every searched language are
     * concatenated in list order. A single value is returned without scoring, so query may be null
     * in that case. With two or more values, query must be non-null because it is lower-cased.
     */
    public static RichName getRichStreetName(Document doc, String lang, List<String> searchedLang, String query) {
        String[] streetNames = null;
        if (lang != null) {
            streetNames = doc.getValues(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET, lang));
        }

        if (ArrayUtils.isEmpty(streetNames)) {
            for (String language : searchedLang) {
                streetNames = (String[]) ArrayUtils.addAll(streetNames,
                        doc.getValues(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET, language)));
            }
        }

        if (streetNames.length > 0) {
            if (streetNames.length < 2) {
                return RichName.parse(streetNames[0]);
            }

            RichName rn, retn = null;
            // maxscore starts at -1, so the first candidate is always taken even when every
            // similarity is 0.
            float score, tmp_score, maxscore = -1;
            for (String s : streetNames) {
                rn = RichName.parse(s);
                score = sd.getDistance(rn.getName().toLowerCase(), query.toLowerCase());
                if (CollectionUtils.isNotEmpty(rn.getTransNames())) {
                    for (TransName tn : rn.getTransNames()) {
                        String tmp_name = tn.getName();
                        if (tn.getTransLanCode() == TransLangCode.PYN.ordinal()) {
                            tmp_name = PYNHelper.getSZM(tmp_name);
                        }
                        tmp_score = sd.getDistance(tmp_name.toLowerCase(), query.toLowerCase());
                        // A candidate's score is the best of its main name and all its
                        // translations, so a close pinyin form can select a name whose main form
                        // is far from the query.
                        score = tmp_score > score ? tmp_score : score;
                    }
                }
                if (Float.compare(score, 1.0f) == 0) {
                    return rn;
                } else if (Float.compare(score, maxscore) > 0) {
                    maxscore = score;
                    retn = rn;
                }
            }
            return retn;
        }
        return null;
    }

    /**
     * Unwraps getRichStreetName, passing through null when no street value exists.
     */
    public static String getStreetName(Document doc, String lang, List<String> searchedLang, String query) {

        RichName rt = getRichStreetName(doc, lang, searchedLang, query);

        return rt == null ? null : rt.getName();
    }

    /**
     * Defaults to the first stored street name. With a non-null query and two or more names, a
     * NameRanker scores the query against each name and each translation, and the name owning the
     * highest score wins. The strict comparison keeps earlier names on ties. If no score exceeds
     * 0.0, the first name stays.
     */
    public static String getStreetName(Document doc, String lang, ACCountry country, String query) {

        String[] streetNames = getStreetNames(doc, lang, country);

        String retStreetName = null;
        if (!ArrayUtils.isEmpty(streetNames)) {
            RichName rn = RichName.parse(streetNames[0]);
            retStreetName = rn.getName();

            if (null != query && streetNames.length > 1) {
                // A new ranker is built per call from the shared RankingConfig instance.
                NameRanker rankFactor = new NameRanker(RankingConfig.getInstance(), true);
                double maxScore = 0.0D;
                for (String singleStreetName : streetNames) {
                    rn = RichName.parse(singleStreetName);
                    List<String> strListForRank = new ArrayList<>();
                    strListForRank.add(rn.getName());

                    if (CollectionUtils.isNotEmpty(rn.getTransNames())) {
                        for (TransName tn : rn.getTransNames()) {
                            String tmp_name = tn.getName();
                            if (tn.getTransLanCode() == TransLangCode.PYN.ordinal()) {
                                tmp_name = PYNHelper.getSZM(tmp_name);
                            }
                            strListForRank.add(tmp_name);
                        }
                    }
                    for (String str : strListForRank) {
                        double tmpScore = rankFactor.rank(new DefaultNameDataProvider(query, str));
                        if (tmpScore > maxScore) {
                            maxScore = tmpScore;
                            retStreetName = rn.getName();
                        }
                    }
                }
            }

        }
        return retStreetName;
    }

    /**
     * The language's own field wins. Otherwise it returns the first value of the first searched
     * language that has any, in configured order.
     */
    public static String getStreetName(Document doc, String lang, ACCountry country) {
        String[] streetNames = null;

        if (lang != null) {
            streetNames = doc.getValues(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET, lang));
        }

        if (streetNames == null || ArrayUtils.isEmpty(streetNames)) {
            List<String> searchedLangs = LanguageConfigHelper.getSearchedLanguage(country);
            for (String searchedLang : searchedLangs) {
                String[] searchedStreetNames = doc.getValues(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET, searchedLang));
                if (!ArrayUtils.isEmpty(searchedStreetNames)) {
                    //the first geo coding information should as the street name
                    return RichName.parse(searchedStreetNames[0]).getName();
                }
            }
        }

        // Reached when lang's field had values, or when the fallback found none in any searched
        // language.
        if (streetNames != null && !ArrayUtils.isEmpty(streetNames)) {
            return RichName.parse(streetNames[0]).getName();
        } else {
            return null;
        }
    }

    /**
     * Collects street values from each given language in order. Only when that yields nothing does
     * it gather the values of all the country's searched languages instead. It returns an empty
     * array, never null, when nothing is stored.
     */
    public static String[] getStreetNames(Document doc, List<String> lang, ACCountry country) {
        List<String> retStreetNames = new ArrayList<>();
        String[] streetNames;

        if (null != lang) {
            for (String singlelang : lang) {
                streetNames = doc.getValues(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET, singlelang));

                if (null != streetNames) {
                    retStreetNames.addAll(Arrays.asList(streetNames));
                }
            }
        }

        streetNames = retStreetNames.toArray(new String[retStreetNames.size()]);

        if (streetNames == null || ArrayUtils.isEmpty(streetNames)) {
            retStreetNames = new ArrayList<String>();
            List<String> searchedLangs = LanguageConfigHelper.getSearchedLanguage(country);
            for (String searchedLang : searchedLangs) {
                String[] searchedStreetNames = doc.getValues(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET, searchedLang));
                for (int i = 0; i < searchedStreetNames.length; i++) {
                    retStreetNames.add(searchedStreetNames[i]);
                }
            }
            streetNames = retStreetNames.toArray(new String[retStreetNames.size()]);
        }
        return streetNames;
    }

    /**
     * Unlike the list form, the searched-language fallback is skipped in the CN region. There the
     * result can be null when lang is null, or empty, and callers test it with ArrayUtils.isEmpty.
     */
    public static String[] getStreetNames(Document doc, String lang, ACCountry country) {
        String[] streetNames = null;

        if (lang != null) {
            streetNames = doc.getValues(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET, lang));
        }

        if (!Region.is(Region.CN) && (streetNames == null || ArrayUtils.isEmpty(streetNames))) {
            List<String> streetNameList = new ArrayList<String>();
            List<String> searchedLangs = LanguageConfigHelper.getSearchedLanguage(country);
            for (String searchedLang : searchedLangs) {
                String[] searchedStreetNames = doc.getValues(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET, searchedLang));
                for (int i = 0; i < searchedStreetNames.length; i++) {
                    streetNameList.add(searchedStreetNames[i]);
                }
            }
            streetNames = streetNameList.toArray(new String[streetNameList.size()]);
        }
        return streetNames;
    }

    /**
     * First street value for one language, used only by printAddress.
     */
    private static String getStreetName(Document doc, String lang) {
        String[] names = doc.getValues(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET, lang));
        if (names.length > 0) {
            return RichName.parse(names[0]).getName();
        } else {
            return null;
        }
    }

    /**
     * Collects state names for lang, or for every searched language when lang is null. An
     * ABBR-tagged name wins, and if several are tagged, the last one seen wins. Otherwise the
     * shortest name wins, the earliest among equal lengths. Example: "California" and "CA" with no
     * tag give "CA". Returns null when there are no state values.
     */
    public static String getShortStateName(Document doc, String lang) {
        ACCountry country = ACCountry.parse(getCountry(doc));
        List<String> langList = new ArrayList<String>();
        if (null != lang) {
            langList.add(lang);
        } else {
            langList.addAll(LanguageConfigHelper.getSearchedLanguage(country));
        }

        String name = null;
        String localName = null;
        String abbrName = null;
        RichName richName;
        String result = null;

        List<String> nameList = new ArrayList<String>();
        for (String tmpLang : langList) {
            String[] names = doc.getValues(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_STATE_STORE.getField(), tmpLang));
            if (null != names) {
                for (String s : names) {
                    richName = RichName.parse(s);
                    nameList.add(richName.getName());
                    if (richName.isTag(AddressNameAttribute.Tag.ABBR)) {
                        abbrName = richName.getName();
                    }
                }
            }
        }

        for (String n : nameList) {
            if (name == null || n.length() < name.length()) {
                name = n;
            }
        }

        if (StringUtils.isNotBlank(abbrName)) {
            return abbrName;
        }

        result = name == null ? localName : name;
        return result;
    }

    /**
     * Same as getShortStateName, except that the first ON-tagged name returns immediately during
     * the scan. This takes precedence over any ABBR tag or shorter name, including those already
     * seen.
     */
    public static String getStateName(Document doc, String lang) {
        ACCountry country = ACCountry.parse(getCountry(doc));
        List<String> langList = new ArrayList<String>();

        if (null != lang) {
            langList.add(lang);
        } else {
            langList.addAll(LanguageConfigHelper.getSearchedLanguage(country));
        }

        String name = null;
        String localName = null;
        String abbrName = null;
        RichName richName;
        String result = null;

        List<String> nameList = new ArrayList<String>();
        for (String tmplang : langList) {
            String[] names = doc.getValues(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_STATE_STORE.getField(), tmplang));
            if (null != names) {

                for (String s : names) {
                    richName = RichName.parse(s);
                    nameList.add(richName.getName());
                    if (richName.isTag(AddressNameAttribute.Tag.ON)) {
                        return richName.getName();
                    }
                    if (richName.isTag(AddressNameAttribute.Tag.ABBR)) {
                        abbrName = richName.getName();
                    }
                }
            }
        }

        for (String n : nameList) {
            if (name == null || n.length() < name.length()) {
                name = n;
            }
        }

        if (StringUtils.isNotBlank(abbrName)) {
            return abbrName;
        }

        return name == null ? localName : name;
    }

    /**
     * Door numbers are decompressed from the binary field and unpacked with the region
     * standardization cache for the document's country and the given language. Each value list is
     * written on its own line, followed by ";Street:", ";City:", ";State:", ";Postalcode:" and
     * ";Country:" segments for the parts that exist.
     */
    public static String printAddress(Document doc, String lang) {
        StringBuffer sb = new StringBuffer();
        BytesRef bytesref = doc.getBinaryValue(AddressSchema.STR_STORED_DOORNUM.getField());
        if (bytesref != null) {
            try {
                RegionStdCache cache = StdCacheManager.getRegionCache(ACCountry.parse(getCountry(doc)), ACLanguage.parse(lang));
                List<Map<String, List<String>>> results = UnPacker.unpack_doornum(CompressionTools.decompress(bytesref), cache);
                for (Map door : results) {
                    if (door != null) {
                        for (List strList : (Collection<List>) door.values()) {
                            sb.append(strList.toString()).append("\n");
                        }
                    }
                }
            } catch (DataFormatException e) {
                e.printStackTrace();
            }
        }

        String streetName = getStreetName(doc, lang);
        if (streetName != null) {
            sb.append(";Street:" + streetName);
        }
        String city = getCityName(doc, lang);
        if (city != null) {
            sb.append(";City:" + city);
        }
        String state = null;
        // The state rule matches the fill loop: full or ON-tagged state in the CN region, shortest
        // or abbreviated elsewhere.
        if (Region.is(Region.CN)) {
            state = getStateName(doc, lang);
        } else {
            state = getShortStateName(doc, lang);
        }
        if (state != null) {
            sb.append(";State:" + state);
        }
        // With no request, only the plain stored postal code field is used.
        String postalcode = getPostalCode(doc, lang, null);
        if (postalcode != null) {
            sb.append(";Postalcode:" + postalcode);
        }
        String country = getCountry(doc);
        if (country != null) {
            sb.append(";Country:" + country);
        }
        return sb.toString();
    }

}
