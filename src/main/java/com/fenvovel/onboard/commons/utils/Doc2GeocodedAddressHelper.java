/*
 * Converts a stored Lucene address Document into GeoCodedAddress results, and reads single address
 * parts out of such documents. The two builders, doc2GeocodedAddress and
 * xstreetDoc2GeocodedAddress, walk an ordered list of display languages. On each pass they fill
 * every still-blank Address field from per-language stored fields through the public getters, and
 * they stop once street, locality, city, postal code and state are all present. The name getters
 * parse stored values with RichName and pick one by admin configuration, tags, shortest length or
 * similarity to a caller-supplied name. Several getters fall back to the country's searched
 * languages when the requested language has no values. The only shared state is a static
 * Levenshtein measure used for the similarity choices.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.datatypes.TransLangCode;
import com.fenvovel.onboard.commons.entityid.AddressEntityIdCoderFacade;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.index.address.street.TransName;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;
import com.fenvovel.onboard.search.address.datatype.rich.RichStreet;
import com.fenvovel.onboard.search.address.helper.PYNHelper;
import com.fenvovel.onboard.search.address.helper.impl.RichStateNameUtil;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.impl.DefaultNameDataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.NameRanker;
import com.fenvovel.query.knowledge.address.DisplayFilter;
import com.fenvovel.query.knowledge.address.DisplayFormatter;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;
import org.apache.lucene.util.BytesRef;

/**
 * Stateless static helpers. Every method reads stored fields named by AddressSchema from the given
 * Document, often with a per-language suffix on the field name.
 */
public class Doc2GeocodedAddressHelper
{

    /**
     * Shared by getAdminName and getRichStreetName. getDistance returns a similarity where 1.0
     * means identical strings, so callers keep the highest score and return at once on exactly
     * 1.0. Example: "main st" against "main rd" needs 2 edits over 7 characters, which gives 1 -
     * 2/7 ≈ 0.71.
     */
    private static StringDistance stringDistance = new LevensteinDistance();

    /**
     * Passes no door number, no caller state and no street hint. The state therefore comes from
     * the document, and getStreetName keeps the first stored street name instead of ranking them.
     */
    public static GeoCodedAddress doc2GeocodedAddress(Document doc, AddressType type, Locale queryLocale,
            ServiceRequest serviceRequest) throws IOException
    {
        return doc2GeocodedAddress(doc, type, queryLocale, serviceRequest, null, null, null);
    }

    /**
     * doorNumber is stored on the address as given. A non-blank state overrides the document's
     * state and is upper-cased. streetName is the request text used to rank several stored street
     * names of this document.
     */
    public static GeoCodedAddress doc2GeocodedAddress(Document doc, AddressType type, Locale queryLocale,
            ServiceRequest serviceRequest, String doorNumber, String state, String streetName) throws IOException
    {

        // The parsed country drives the display-language choice here and the per-country admin
        // configuration and searched-language fallbacks in the getters.
        ACCountry region = KnowledgeUtil.getInstance().parseACCountry(getCountry(doc));

        // Candidates are tried in list order below, so for each field the first language that has
        // a value wins.
        List<String> languageCandidates = LanguageContextHelper.generateDisplayLanguages(queryLocale, null, serviceRequest, region.getIso3Name());

        GeoCodedAddress result = new GeoCodedAddress();

        String postalCode = null;

        // The location is the document's default latitude and longitude, independent of which
        // language fills the text fields.
        GeoCode geocode = UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc);
        result.setLocation(geocode);

        Address address = new Address();

        address.setDoor(doorNumber);
        address.setCountry(getCountry(doc));
        address.setType(AddressType.getSearchType(type).toString());

        // Each field is filled only while it is blank, so a later language fills gaps without
        // overwriting earlier values. Example: with candidates [en, fr] and a document with no
        // English street but a French one, the street comes from fr while the locality and city
        // found under en are kept.
        for (String lang : languageCandidates)
        {
            // The address keeps the language of the last pass, which is either the language that
            // completed the required fields or the final candidate.
            address.setLanguage(lang);

            if (StringUtils.isBlank(address.getStreet()))
            {
                address.setStreet(getStreetName(doc, lang, region, streetName));
            }

            if (StringUtils.isBlank(address.getLocality()))
            {
                address.setLocality(getLocalityName(doc, lang, region));
            }

            if (StringUtils.isBlank(address.getCity()))
            {
                address.setCity(getCityName(doc, lang, region));
            }

            if (StringUtils.isBlank(address.getCounty()))
            {
                address.setCounty(getCountyName(doc, lang, region));
            }

            if (StringUtils.isBlank(address.getPostalcode()))
            {
                // getPostalCode does not read the language, so every pass yields the same value; a
                // blank result stays blank for all languages.
                address.setPostalcode(getPostalCode(doc, lang, serviceRequest));
            }

            if (StringUtils.isBlank(address.getSubLocality()))
            {
                // Sublocality is filled when available but takes no part in the completeness check
                // that ends the loop.
                address.setSubLocality(getSublocality(doc, lang));
            }

            if (StringUtils.isBlank(address.getState()))
            {
                // A caller-supplied state wins and is upper-cased with Locale.ROOT to avoid
                // locale-specific case rules. Otherwise the document's state is written back into
                // the state variable, so a blank result keeps it blank and the lookup repeats on
                // the next language.
                if (StringUtils.isNotBlank(state))
                {
                    address.setState(state.toUpperCase(Locale.ROOT));
                }
                else
                {
                    // Under the CN or KR region setting the full state name is used; elsewhere
                    // getShortStateName prefers an abbreviation or the shortest name.
                    if(Region.is(Region.CN) || Region.is(Region.KR))
                    {
                        state = getStateName(doc, lang);
                    }
                    else
                    {
                        state = getShortStateName(doc, lang);
                    }
                    address.setState(state);
                }
            }

            // The loop ends as soon as street, locality, city, postal code and state are all
            // non-blank. County and sublocality are not required, so they may stay blank even when
            // a later language has them.
            if (!(StringUtils.isNotBlank(address.getStreet())
                    && StringUtils.isNotBlank(address.getLocality())
                    && StringUtils.isNotBlank(address.getCity())
                    && StringUtils.isNotBlank(address.getPostalcode())
                    && StringUtils.isNotBlank(address.getState())))
            {
                continue;
            }
            else
            {
                break;
            }
        }

        // The rich address is built from the same document with the query locale, separately from
        // the language loop above.
        RichAddress richAddress = Doc2RichAddressHelper.getRichAddress(doc, queryLocale);
        result.setRichAddress(richAddress);

        // City fallback: when no language gave a city, the rich city's first official name is
        // used, else its first alternative name. With neither, the city stays blank.
        if (StringUtils.isBlank(address.getCity()) && null != richAddress.getCity())
        {
            if (CollectionUtils.isNotEmpty(richAddress.getCity().getOfficialNames()))
            {
                address.setCity(richAddress.getCity().getOfficialNames().get(0).getName());
            }
            else if (CollectionUtils.isNotEmpty(richAddress.getCity().getAlternativeNames()))
            {
                address.setCity(richAddress.getCity().getAlternativeNames().get(0).getName());
            }
        }

        result.setAddress(address);

        // A CITY document whose stored top flag equals "Y", ignoring case, is promoted to
        // TOP_CITY. This happens before the type is stored and before the display string is built
        // from it.
        if (type == AddressType.CITY
                && "Y".equalsIgnoreCase(doc.get(AddressSchema.STR_STORED_TOP.getField())))
        {
            type = AddressType.TOP_CITY;
        }

        // Priority stays 0 when the stored value is missing or holds any non-digit, such as "-1"
        // or "1.5". isNumeric accepts only digits, so a digit string beyond the int range makes
        // Integer.valueOf throw NumberFormatException.
        String priorityStr = doc.get(AddressSchema.STR_STORED_PRIORITY.getField());
        int priority = 0;
        if(StringUtils.isNotBlank(priorityStr)
            && StringUtils.isNumeric(priorityStr))
        {
            priority = Integer.valueOf(priorityStr);
        }
        result.setPriority(priority);
        result.setAddressType(type);
        // The display string is formatted from the result, so it must come after the address, rich
        // address, type and priority are set. A null serviceRequest passes no language context.
        result.setDisplayString(DisplayFormatter.getDisplayString(result, queryLocale, null, null, null == serviceRequest ? null :serviceRequest.getLanguageContext()));

        // The entity id is encoded from the result in its state at this point, after every field
        // above is set.
        result.setEntityId(AddressEntityIdCoderFacade.getInstance().encode(result));
        if (null != serviceRequest)
        {
            // Address lines exist only with a service request. They reuse the formatter with the
            // request's hidden-element filter, address-line setting, location context and language
            // context.
            result.setAddressLines(DisplayFormatter.getDisplayString(result, queryLocale, DisplayFilter.buildFilter(serviceRequest.getAddressHiddenElement()), null, serviceRequest.getAddressLine(), serviceRequest.getLocationContext(), serviceRequest.getLanguageContext()));
        }
        return result;
    }

    /**
     * Builds a cross-street result. doc is the main street, xstreetDoc the crossing street, and
     * xstreetGeocode the intersection point used as the location. requestStreetName is stored as
     * the address's cross street, while streetName ranks doc's own street names.
     */
    public static GeoCodedAddress xstreetDoc2GeocodedAddress(Document doc, Document xstreetDoc, Locale queryLocale,
            ServiceRequest serviceRequest, String state, String streetName,
            String requestStreetName, GeoCode xstreetGeocode) throws IOException
    {

        ACCountry region = KnowledgeUtil.getInstance().parseACCountry(getCountry(doc));

        List<String> languageCandidates = LanguageContextHelper.generateDisplayLanguages(queryLocale, null, serviceRequest, region.getIso3Name());

        GeoCodedAddress result = new GeoCodedAddress();

        result.setLocation(xstreetGeocode);

        Address address = new Address();

        address.setType(AddressType.getSearchType(AddressType.CROSS_STREET).toString());
        address.setXstreet(requestStreetName);
        address.setCountry(getCountry(doc));

        // fall back to the country's searched languages when no display language is available
        for (String lang : CollectionUtils.isEmpty(languageCandidates) ? LanguageConfigHelper.getSearchedLanguage(region) : languageCandidates)
        {
            // Same fill-while-blank scheme as doc2GeocodedAddress, without sublocality and without
            // a door number.
            address.setLanguage(lang);

            if (StringUtils.isBlank(address.getStreet()))
            {
                address.setStreet(getStreetName(doc, lang, region, streetName));
            }

            if (StringUtils.isBlank(address.getLocality()))
            {
                address.setLocality(getLocalityName(doc, lang, region));
            }

            if (StringUtils.isBlank(address.getCity()))
            {
                address.setCity(getCityName(doc, lang, region));
            }

            if (StringUtils.isBlank(address.getCounty()))
            {
                address.setCounty(getCountyName(doc, lang, region));
            }

            if (StringUtils.isBlank(address.getPostalcode()))
            {
                address.setPostalcode(getPostalCode(doc, lang, serviceRequest));
            }

            if (StringUtils.isBlank(address.getState()))
            {
                if (StringUtils.isNotBlank(state))
                {
                    address.setState(state.toUpperCase(Locale.ROOT));
                }
                else
                {
                    // Here only the CN region uses the full state name; a KR setting takes the
                    // short-name path.
                    if(Region.is(Region.CN))
                    {
                        state = getStateName(doc, lang);                    }
                    else
                    {
                        state = getShortStateName(doc, lang);
                    }
                    address.setState(state);
                }

            }

            // These ORs of negations are the same test as in doc2GeocodedAddress: continue while
            // any required field is blank.
            if ((!StringUtils.isNotBlank(address.getStreet())
                    || !StringUtils.isNotBlank(address.getLocality())
                    || !StringUtils.isNotBlank(address.getCity())
                    || !StringUtils.isNotBlank(address.getPostalcode())
                    || !StringUtils.isNotBlank(address.getState())))
            {
                continue;
            }
            else
            {
                break;
            }
        }

        result.setAddress(address);

        // Encoded while the result holds only the location and address. The rich address, type and
        // ids are set below, after this call.
        result.setEntityId(AddressEntityIdCoderFacade.getInstance().encode(result));

        RichAddress richAddress = Doc2RichAddressHelper.getRichAddress(doc, queryLocale);
        // The cross street is attached to a new RichAddress built from the main one. The original
        // is read afterwards only for its id.
        RichAddress xstreetRichAddress = new RichAddress(richAddress);
        RichStreet richStreet ;
        // With display languages, the crossing street's rich street is read in those languages;
        // with none, the single-argument form is used.
        if(CollectionUtils.isNotEmpty(languageCandidates))
        {
            richStreet = Doc2RichAddressHelper.getStreet(xstreetDoc, languageCandidates);
        }
        else
        {
            richStreet = Doc2RichAddressHelper.getStreet(xstreetDoc);
        }
        xstreetRichAddress.setXstreet(Doc2RichAddressHelper.getId(xstreetDoc), richStreet);
        result.setAddressType(AddressType.CROSS_STREET);
        result.setRichAddress(xstreetRichAddress);

        //set richAddress id
        result.setId(richAddress.getId());
        //set address id and xstreet Id
        result.getAddress().setId(result.getId());
        result.getAddress().setXstreetId(xstreetRichAddress.getXstreetId());

        // Same priority parsing as doc2GeocodedAddress. No display string or address lines are
        // built for cross streets.
        String priorityStr = doc.get(AddressSchema.STR_STORED_PRIORITY.getField());
        int priority = 0;
        if(StringUtils.isNotBlank(priorityStr)
                && StringUtils.isNumeric(priorityStr))
        {
            priority = Integer.valueOf(priorityStr);
        }
        result.setPriority(priority);
        result.setAddressType(AddressType.CROSS_STREET);

        return result;

    }

    /**
     * Source order: with a non-empty request data-source list, the rich latitude postal field
     * comes first, then the rich postal field, each returning its first stored value. Otherwise,
     * or when those fields are empty, the plain stored postal code is returned, which may be null.
     * The language argument is not read.
     */
    public static String getPostalCode(Document doc, String language, ServiceRequest serviceRequest)
    {
        String postalCode = null;
        if(null != serviceRequest && !CollectionUtils.isEmpty(serviceRequest.getAddressDataSources()))
        {
            if (serviceRequest.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT))
            {
                // Document.getValues returns an empty array for a missing field, so this list is
                // empty rather than null and the next source is tried.
                List<String> hereRichPostCodes = Arrays.asList(doc.getValues(AddressSchema.STR_STORED_RICH_POSTALCODE_LAT.getField()));
                if (CollectionUtils.isNotEmpty(hereRichPostCodes))
                {
                    return hereRichPostCodes.get(0);
                }
            }
            if (serviceRequest.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE))
            {
                List<String> hereRichPostCodes = Arrays.asList(doc.getValues(AddressSchema.STR_STORED_RICH_POSTALCODE.getField()));
                if (CollectionUtils.isNotEmpty(hereRichPostCodes))
                {
                    return hereRichPostCodes.get(0);
                }
            }

            postalCode = doc.get(AddressSchema.STR_STORED_POSTALCODE.getField());
        }
        else
        {
            postalCode = doc.get(AddressSchema.STR_STORED_POSTALCODE.getField());

        }
        return postalCode;
    }

    /**
     * Returns null when the document lacks the indexed country field; callers pass the value to
     * the country parsers.
     */
    public static String getCountry(Document doc)
    {
        return doc.get(AddressSchema.STR_INDEXED_COUNTRY.getField());
    }

    /**
     * Returns the shortest sublocality name, taken from the given language or, when language is
     * null, from all of the country's searched languages. Ties keep the first name seen, and no
     * values gives null. Example: "North Park" and "N Park" give "N Park".
     */
    public static String getSublocality(Document doc, String language)
    {
        String countryCode = getCountry(doc);
        ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(countryCode);

        List<String> langList = new ArrayList<>();
        if (null != language)
        {
            langList.add(language);
        }
        else
        {
            langList.addAll(LanguageConfigHelper.getSearchedLanguage(acCountry));
        }

        String result = null;
        List<String> shortListNames = new ArrayList<>();

        for (String lang : langList)
        {
            String[] fieldValues = doc.getValues(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_SUB_LOCALITY_STORE.getField(), lang));

            if (null != fieldValues)
            {
                for (String value : fieldValues)
                {
                    // Only the parsed plain name is compared; tags and transliterations are
                    // ignored here.
                    RichName li = RichName.parse(value);
                    shortListNames.add(li.getName());
                }
            }
        }

        for (String name : shortListNames)
        {
            if (null == result || name.length() < result.length())
            {
                result = name;
            }
        }
        return result;
    }

    /**
     * Raw stored extended-info value, or null when the field is absent.
     */
    public static String getExtendInfo(Document doc)
    {
        return doc.get(AddressSchema.STR_STORED_EXT_INFO.getField());
    }

    /**
     * Single-language lookup with no fallback and no configuration: the name of the first stored
     * city value, or null. printAddress uses it.
     */
    public static String getCityName(Document doc, String language)
    {

        String columnName = AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_STORE, language);

        String[] fieldValues = doc.getValues(columnName);
        // getValues returns an empty array rather than null for a missing field, so a length check
        // is enough.
        if (fieldValues.length > 0)
        {
            return RichName.parse(fieldValues[0]).getName();
        }

        return null;
    }

    /**
     * Without a name to match, the city is chosen by admin configuration, the ON tag or the first
     * value.
     */
    public static String getCityName(Document doc, String language, ACCountry country)
    {
        return getAdminName(doc, language, country, AddressSchema.STR_INDEXED_CITY_STORE.getField());
    }

    /**
     * With a matchName, several stored city values are chosen between by similarity when
     * configuration does not decide.
     */
    public static String getCityName(Document doc, String language, ACCountry country, String matchName)
    {
        return getAdminName(doc, language, country, matchName, AddressSchema.STR_INDEXED_CITY_STORE.getField());
    }

    /**
     * County variant of the same admin-level lookup, keyed by the county store field.
     */
    public static String getCountyName(Document doc, String language, ACCountry country)
    {
        return getAdminName(doc, language, country, AddressSchema.STR_INDEXED_COUNTY_STORE.getField());
    }

    public static String getCountyName(Document doc, String language, ACCountry country, String matchName)
    {
        return getAdminName(doc, language, country, matchName, AddressSchema.STR_INDEXED_COUNTY_STORE.getField());
    }

    /**
     * Locality variant, which both builders call for every language pass.
     */
    public static String getLocalityName(Document doc, String language, ACCountry country)
    {
        return getAdminName(doc, language, country,
                AddressSchema.STR_INDEXED_LOCALITY_STORE.getField());
    }

    public static String getLocalityName(Document doc, String language, ACCountry country, String matchedName)
    {
        return getAdminName(doc, language, country,
                matchedName, AddressSchema.STR_INDEXED_LOCALITY_STORE.getField());
    }

    /**
     * Delegates with no matched name, so the choice rests on configuration, the ON tag or the
     * first value.
     */
    private static String getAdminName(Document doc, String language, ACCountry country,
            String levelLabel)
    {
        return getAdminName(doc, language, country, null, levelLabel);
    }

    /**
     * Picks one stored name for an admin level in one language. A configuration setting wins
     * first. Next, similarity to matchedName decides when two or more values exist. Otherwise the
     * first ON-tagged value wins, and failing that the first value.
     */
    private static String getAdminName(Document doc, String language, ACCountry country, String matchedName,
            String levelLabel)
    {
        List<String> names=new ArrayList<>();
        String[] fields = null;
        // Strips the store suffix from the field name to get the level key that the display
        // configuration is looked up by.
        final String field = levelLabel.replace(AddressSchema.SUFFIX_STORE.getField(), "");
        Boolean dispalyOfficalName=AdminConfigurationHelper.getInstance().isDispalyOfficalName(country, field);
        // With a null language no field is read, fields stays null and the method returns null.
        if (language != null)
        {
            String columnName = AddressSchema.getFieldName(levelLabel, language);

            fields = doc.getValues(columnName);
        }

        if(!ArrayUtils.isEmpty(fields))
        {
            // A configured level skips all matching: true takes the first stored value and false
            // takes the last; with a single value both give that value. Only a null setting goes
            // on to the matching below.
            if(dispalyOfficalName!=null)
            {
                if(dispalyOfficalName.booleanValue())
                {
                    return RichName.parse(fields[0]).getName();
                }
                else
                {
                    return RichName.parse(fields[fields.length-1]).getName();
                }
            }
            names.addAll(Arrays.asList(fields));
        }

        if(names.size() > 0)
        {
            //for HERE data, level names do have sub attributes, check is on
            if (names.size() >= 2 && null != matchedName && !matchedName.isEmpty())
            {
                // The first value is the default and the score starts at 0, so any positive
                // similarity replaces it, and ties keep the earlier name. Example: matchedName
                // "oakland" against "Oakland" and "Oakland City" returns "Oakland" at once with
                // score 1.0.
                String result = RichName.parse(names.get(0)).getName();
                float score = 0.0f;
                for (String name : names)
                {
                    RichName levelName = RichName.parse(name);

                    float tmpScore = stringDistance.getDistance(levelName.getName().toLowerCase(Locale.ROOT), matchedName.toLowerCase(Locale.ROOT));

                    if (Float.compare(tmpScore, 1.0f) == 0)
                    {
                        return levelName.getName();
                    }
                    else if (Float.compare(tmpScore, score) > 0)
                    {
                        result = levelName.getName();
                        score = tmpScore;
                    }

                    // Transliterated names are scored too, and a PYN transliteration is first
                    // converted with PYNHelper.getSZM. A match on any transliteration still
                    // returns the primary name of its value.
                    if (CollectionUtils.isNotEmpty(levelName.getTransNames()))
                    {
                        for (TransName transName : levelName.getTransNames())
                        {
                            String transStr = transName.getName();
                            if (transName.getTransLanCode() == TransLangCode.PYN.ordinal())
                            {
                                transStr = PYNHelper.getSZM(transStr);
                            }

                            tmpScore = stringDistance.getDistance(transStr.toLowerCase(Locale.ROOT), matchedName.toLowerCase(Locale.ROOT));

                            if (Float.compare(tmpScore, 1.0f) == 0)
                            {
                                return levelName.getName();
                            }
                            else if (tmpScore > score)
                            {
                                result = levelName.getName();
                                score = tmpScore;
                            }
                        }
                    }

                }
                return result;
            }

            // Without matching, the first value tagged ON is preferred, else the first value.
            for (String name : names)
            {
                RichName richName = RichName.parse(name);

                if (richName.isTag(AddressNameAttribute.Tag.ON))
                {
                    return richName.getName();
                }
            }
            return RichName.parse(names.get(0)).getName();
        }

        return null;
    }

    /**
     * Picks the stored street RichName closest to the request text. The given language is read
     * first; when it is null or has no values, the values of every candidate language are joined
     * in list order.
     */
    public static RichName getRichStreetName(Document doc, String language, List<String> languageCandidates, String matchedRequestNameIgnoreSpacing)
    {
        String[] fields = null;

        if (language != null)
        {
            fields = doc.getValues(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET, language));
        }

        if (ArrayUtils.isEmpty(fields))
        {
            for (String lang : languageCandidates)
            {
                String[] fieldValues = doc.getValues(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET, lang));

                // ArrayUtils.addAll starts from a null fields array on the first call and appends
                // each later array, keeping language order.
                fields = (String[]) ArrayUtils.addAll(fields, fieldValues);
            }
        }

        if (fields.length > 0)
        {
            //single street no need find matched street
            if (fields.length < 2)
            {
                return RichName.parse(fields[0]);
            }

            RichName result = null;
            // The score starts at -1, so the first street is always taken even with similarity 0.
            // Later streets replace it only with a strictly higher score.
            float score = -1;

            for (String street : fields)
            {
                RichName richStreet = RichName.parse(street);

                float streetScore = stringDistance.getDistance(richStreet.getName().toLowerCase(Locale.ROOT),
                        matchedRequestNameIgnoreSpacing.toLowerCase(Locale.ROOT));

                //for sub attributes matching
                if (CollectionUtils.isNotEmpty(richStreet.getTransNames()))
                {
                    // A street's score is the best of its own name and its transliterations, with
                    // PYN ones first converted by PYNHelper.getSZM.
                    for (TransName transName : richStreet.getTransNames())
                    {
                        String transString = transName.getName();
                        if (transName.getTransLanCode() == TransLangCode.PYN.ordinal())
                        {
                            transString = PYNHelper.getSZM(transString);
                        }

                        float tmpScore = stringDistance.getDistance(transString.toLowerCase(Locale.ROOT), matchedRequestNameIgnoreSpacing.toLowerCase(Locale.ROOT));

                        if (tmpScore > streetScore)
                        {
                            streetScore = tmpScore;
                        }
                    }
                }

                //if matched 100%
                if (Float.compare(streetScore, 1.0f) == 0)
                {
                    return richStreet;
                }

                //if matched better than before
                if (Float.compare(streetScore, score) > 0)
                {
                    result = richStreet;
                    score = streetScore;
                }
            }

            return result;
        }

        return null;
    }

    /**
     * Returns only the plain name of the chosen RichName, or null when no street values exist.
     */
    public static String getStreetName(Document doc, String language,
            List<String> languageCandidates,
            String matchedRequestNameIgnoreSpacing)
    {
        RichName richStreet = getRichStreetName(doc, language, languageCandidates, matchedRequestNameIgnoreSpacing);

        return richStreet == null ? null : richStreet.getName();
    }

    /**
     * Chooses among street names with NameRanker instead of edit distance. The candidates come
     * from getStreetNames, including its searched-language fallback.
     */
    public static String getStreetName(Document doc, String language, ACCountry country, String requestStreetName)
    {
        String[] streetNames = getStreetNames(doc, language, country);

        String bestMatchedStreetName = null;

        if (ArrayUtils.isEmpty(streetNames))
        {
            return bestMatchedStreetName;
        }

        //**For multiple street names, use street name ranking feature to decide which street name is the best
        //based on the request street name.
        bestMatchedStreetName = RichName.parse(streetNames[0]).getName();

        // Ranking runs only with a request name and two or more values. bestMatchRank starts at 0,
        // so a value must rank above 0 and strictly above every earlier one to win; if all rank 0,
        // the first value stays. A transliteration that ranks highest still selects the primary
        // name of its value.
        if (requestStreetName != null && streetNames.length > 1)
        {
            // A new ranker is built on each call from the shared RankingConfig instance.
            NameRanker nameRanker = new NameRanker(RankingConfig.getInstance(), Boolean.TRUE);
            double bestMatchRank = 0d;

            for (String streetName : streetNames ) {
                RichName richName = RichName.parse(streetName);
                List<String> allNames = new ArrayList<>();
                allNames.add(richName.getName());

                if (CollectionUtils.isNotEmpty(richName.getTransNames()))
                {
                    //for sub attributes matching
                    for (TransName transName : richName.getTransNames())
                    {
                        String transString = transName.getName();
                        if (transName.getTransLanCode() == TransLangCode.PYN.ordinal())
                        {
                            transString = PYNHelper.getSZM(transString);
                        }

                        allNames.add(transString);
                    }
                }

                for (String name : allNames)
                {
                    double rank = nameRanker.rank(new DefaultNameDataProvider(requestStreetName, name));
                    if(rank > bestMatchRank) {
                        bestMatchRank = rank;
                        bestMatchedStreetName = richName.getName();
                    }
                }
            }
        }

        return bestMatchedStreetName;
    }

    /**
     * Parses the indexed country with ACCountry.parseBasicCountry rather than KnowledgeUtil, then
     * uses the first-value lookup below.
     */
    public static String getStreetName(Document doc, String language)
    {
        String country = doc.get(AddressSchema.STR_INDEXED_COUNTRY.getField());

        ACCountry targetCountry = ACCountry.parseBasicCountry(country);

        return getStreetName(doc, language, targetCountry);
    }


    /**
     * Returns the first stored street value in the given language. Failing that, it returns the
     * first value of the first searched language of the country that has any, else null.
     */
    public static String getStreetName(Document doc, String language, ACCountry country)
    {
        String[] fields = null;
        if (language != null)
        {
            fields = doc.getValues(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET, language));
        }

        if(fields != null && !ArrayUtils.isEmpty(fields))
        {
            return RichName.parse(fields[0]).getName();
        }
        else
        {
            for (String lang : LanguageConfigHelper.getSearchedLanguage(country))
            {
                String[] fieldValues = doc.getValues(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET, lang));
                if(!ArrayUtils.isEmpty(fieldValues))
                {
                    return RichName.parse(fieldValues[0]).getName();
                }
            }
        }

        return null;
    }

    /**
     * Joins street values over the given languages in order. When none yield anything, including
     * for a null list, it collects the values of every searched language of the country instead.
     * The result may be an empty array.
     */
    public static String[] getStreetNames(Document doc, List<String> languages, ACCountry country)
    {
        List<String> streetBuffer = new ArrayList<String>();
        if(null != languages){
            for(String language : languages){
                String[] fields = doc.getValues(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET,language));
                if(null != fields){
                    streetBuffer.addAll(Arrays.asList(fields));
                }
            }
        }
        String[] streetNames = streetBuffer.toArray(new String[streetBuffer.size()]);
        if(null == streetNames || ArrayUtils.isEmpty(streetNames))
        {
            //when use request search languages(maybe no languages code specified or language code not matching with data),could not get correct street name in index
            //need fallback to search previous several default languages according to index configuration.
            streetBuffer = new ArrayList<String>();
            for (String lang : LanguageConfigHelper.getSearchedLanguage(country))
            {
                String[] tempNames = doc.getValues(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET,lang));

                for (int i = 0; i < tempNames.length; i++)
                {
                    streetBuffer.add(tempNames[i]);
                }
            }
            String[] result = streetBuffer.toArray(new String[streetBuffer.size()]);
            streetNames = result;
        }

        return streetNames;
    }

    /**
     * Works like the list form for one language, but skips the fallback under the CN region. There
     * the result is null for a null language, or an empty array when that language has no values.
     */
    public static String[] getStreetNames(Document doc, String language, ACCountry country)
    {
        String[] streetNames = null;
        if (language != null)
        {
            streetNames = doc.getValues(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET, language));
        }

        if (!Region.is(Region.CN) && (streetNames == null || ArrayUtils.isEmpty(streetNames)))
        {
            List<String> streetBuffer = new ArrayList<String>();
            for (String lang : LanguageConfigHelper.getSearchedLanguage(country))
            {
                String[] fieldValues = doc.getValues(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET, lang));

                for (int i = 0; i < fieldValues.length; i++)
                {
                    streetBuffer.add(fieldValues[i]);
                }
            }
            String[] result = streetBuffer.toArray(new String[streetBuffer.size()]);
            streetNames = result;
        }

        return streetNames;
    }

    /**
     * Private single-language street lookup for printAddress: the first value's name or null, with
     * no fallback.
     */
    private static String getStName(Document doc, String language)
    {

        String columnName = AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET, language);

        String[] fieldValues = doc.getValues(columnName);

        if (fieldValues.length > 0)
        {
            return RichName.parse(fieldValues[0]).getName();
        }

        return null;
    }

    /**
     * Returns an abbreviation when one is found, otherwise the shortest known state name, drawing
     * on state reference data for the document's country.
     */
    public static String getShortStateName(Document doc, String language)
    {
        String countryCode = getCountry(doc);
        ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(countryCode);

        List<String> langList = new ArrayList<>();
        if (null != language)
        {
            langList.add(language);
        }
        else
        {
            langList.addAll(LanguageConfigHelper.getSearchedLanguage(acCountry));
        }

        String result = null;
        String abbr = null;
        List<String> shortListNames = new ArrayList<>();

        for (String lang : langList)
        {
            String[] fieldValues = doc.getValues(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_STATE_STORE.getField(), lang));

            if (null != fieldValues)
            {
                for (String value : fieldValues)
                {
                    RichName li = RichName.parse(value);
                    // Each value is looked up in the state reference data. A hit contributes that
                    // state's names and abbreviation in the current language; a miss contributes
                    // the stored name and, when it is tagged ABBR, uses it as the abbreviation.
                    RichState state = RichStateNameUtil.getInstance().getCurrentState(ACCountry.parseBasicCountry(countryCode), li.getName());
                    if(state!=null)
                    {
                        for(RichName abbrName:state.getAbbr())
                        {
                            // Abbreviations overwrite one another as they are found, so the last
                            // matching one across all values and languages is returned.
                            if(abbrName.getLanguage().equalsIgnoreCase(lang))
                            {
                                abbr=abbrName.getName();
                            }
                        }
                        // State names are keyed by lower-cased language code, so lang is
                        // lower-cased with Locale.ROOT before the lookup.
                        if(state.getNames()!=null&&state.getNames().get(lang.toLowerCase(Locale.ROOT))!=null)
                        {
                            for(RichName stateName:state.getNames().get(lang.toLowerCase(Locale.ROOT)))
                            {
                                shortListNames.add(stateName.getName());
                            }
                        }

                    }
                    else
                    {
                        shortListNames.add(li.getName());
                        if(li.isTag(AddressNameAttribute.Tag.ABBR))
                        {
                            abbr=li.getName();
                        }
                    }
                }
            }
        }

        // The shortest name wins, the first on ties, and it is returned only when no abbreviation
        // was found. Example: "Northern Province" and "North Prov." give "North Prov.".
        for (String name : shortListNames)
        {
            if (null == result || name.length() < result.length())
            {
                result = name;
            }
        }
        if(StringUtils.isNotBlank(abbr))
        {
            return abbr;
        }
        return result;
    }

    /**
     * Full state-name lookup. The first value tagged ON is returned as soon as it is met, before
     * the remaining values or languages are read. Otherwise the last ABBR-tagged value is
     * returned, else the shortest name.
     */
    public static String getStateName(Document doc, String language)
    {
        String countryCode = getCountry(doc);
        ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(countryCode);

        List<String> langList = new ArrayList<>();
        if (null != language)
        {
            langList.add(language);
        }
        else
        {
            langList.addAll(LanguageConfigHelper.getSearchedLanguage(acCountry));
        }

        String result = null;
        String shortName= null;
        String abbr = null;

        List<String> shortListNames = new ArrayList<>();

        for (String lang : langList)
        {
            String[] fieldValues = doc.getValues(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_STATE_STORE.getField(), lang));

            if (null != fieldValues)
            {
                for (String value : fieldValues)
                {
                    RichName li = RichName.parse(value);
                    shortListNames.add(li.getName());
                    if (li.isTag(AddressNameAttribute.Tag.ON))
                    {
                        return li.getName();
                    }
                    else if(li.isTag(AddressNameAttribute.Tag.ABBR))
                    {
                        abbr=li.getName();
                    }
                }
            }
        }

        for (String name : shortListNames)
        {
            if (null == result || name.length() < result.length())
            {
                result = name;
            }
        }
        if(StringUtils.isNotBlank(abbr))
        {
            return abbr;
        }

        return result;
    }

    /**
     * Builds a one-line string such as ";Street:Elm Rd;City:Lakeside;Postalcode:12345". Each part
     * is appended only when found, so a non-empty result starts with ';' and the result is empty
     * when nothing is found.
     */
    public static String printAddress(Document doc, String language)
    {
        StringBuffer sb = new StringBuffer();

        BytesRef doorBytesRef = doc.getBinaryValue(AddressSchema.STR_STORED_DOORNUM.getField());
        if (null != doorBytesRef)
        {
            String countryCode = getCountry(doc);

            StdCacheManager.getRegionCache(KnowledgeUtil.getInstance().parseACCountry(countryCode), ACLanguage.parse(language));
        }

        // Street and city use single-language lookups with no fallback, so a language with no
        // values leaves those parts out.
        String value = getStName(doc, language);
        if (null != value)
        {
            sb.append(";Street:" + value);
        }

        value = getCityName(doc, language);
        if (null != value)
        {
            sb.append(";City:" + value);
        }

        // Under the CN region the full state name is printed; elsewhere the short form or
        // abbreviation is printed.
        String stateName = null;
        if(Region.is(Region.CN)) {
            stateName = getStateName(doc, language);
        }
        else
        {
            stateName =         getShortStateName(doc, language);
        }

        if (null != stateName)
        {
            sb.append(";State:" + stateName);
        }

        // A null request makes getPostalCode read only the plain stored postal code.
        value = getPostalCode(doc, language, null);
        if (null != value)
        {
            sb.append(";Postalcode:" + value);
        }

        value = getCountry(doc);
        if (null != value)
        {
            sb.append(";Country:" + value);
        }

        return sb.toString();
    }

}
