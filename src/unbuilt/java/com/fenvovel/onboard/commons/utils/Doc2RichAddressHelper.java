/*
 * Reads the stored fields of a Lucene address document into a RichAddress and its parts. Names are
 * stored once per language, in fields that share a prefix and carry the language in the field
 * name. getAllRichStoreField scans every field with a given prefix, visits each distinct name
 * once, and adds each value as a RichName tagged with that field's language. Names are therefore
 * collected for every language found in the document. getLanguages combines an optional locale's
 * language with the languages configured for the country.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichCity;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;
import com.fenvovel.onboard.search.address.datatype.rich.RichStreet;
import com.fenvovel.onboard.search.address.datatype.rich.RichZip;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class Doc2RichAddressHelper {

    public static RichAddress getRichAddress(Document doc) {
        return getRichAddress(doc, null);

    }

    /**
     * Differs from the subclass's version only by also setting top.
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

        // set top
        richAddress.setTop(getTop(doc));

        return richAddress;
    }

    /**
     * Lucene's Document.get returns the first stored value, or null when the field is absent. The
     * same holds for getTop and getId.
     */
    public static String getType(Document doc) {
        return doc.get(AddressSchema.STR_INDEXED_TYPE.getField());

    }

    public static String getTop(Document doc) {
        return doc.get(AddressSchema.STR_STORED_TOP.getField());

    }

    /**
     * A set is used so a locale language already among the country's searched languages appears
     * once. The locale's language is converted with LanguageCode before being added. The order of
     * the returned list is not defined.
     */
    public static List<String> getLanguages(ACCountry country, Locale locale) {
        Set<String> languages = new HashSet<String>();
        if (null != locale) {
            languages.add(LanguageCode.getISO6392BLanguageCode(locale.getLanguage()));
        }
        languages.addAll(LanguageConfigHelper.getSearchedLanguage(country));
        return new ArrayList(languages);
    }

    public static RichCity getCity(Document doc, List<String> languages) {
        return (RichCity) getAllRichStoreField(doc, AddressSchema.STR_INDEXED_CITY_STORE.getField(), new RichCity());
    }

    public static RichState getState(Document doc, List<String> richStores) {
        return (RichState) getAllRichStoreField(doc, AddressSchema.STR_INDEXED_STATE_STORE.getField(),
                new RichState());
    }

    public static RichStreet getStreet(Document doc, List<String> richStores) {
        return (RichStreet) getAllRichStoreField(doc, AddressSchema.STR_INDEXED_STREET_STORE.getField(),
                new RichStreet());
    }

    public static RichField getCounty(Document doc, List<String> richStores) {
        return getAllRichStoreField(doc, AddressSchema.STR_INDEXED_COUNTY_STORE.getField(), new RichField());
    }


    public static RichField getLocality(Document doc, List<String> richStores) {
        return getAllRichStoreField(doc, AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(), new RichField());
    }

    public static ACCountry getCountry(Document doc) {
        return ACCountry.parse(doc.get(AddressSchema.STR_INDEXED_COUNTRY.getField()));
    }

    public static String getId(Document doc) {
        return doc.get(AddressSchema.STR_INDEXED_ID.getField());
    }

    /**
     * Three stored multi-valued fields are copied into separate mutable lists. Document.getValues
     * gives an empty array when a field is absent, so each list is empty rather than null.
     */
    public static RichZip getPostalCode(Document doc) {
        RichZip richZip = new RichZip();
        richZip.setZips(new ArrayList(Arrays.asList(doc.getValues(AddressSchema.STR_STORED_POSTALCODE.getField()))));
        richZip.setRichZips(
                new ArrayList(Arrays.asList(doc.getValues(AddressSchema.STR_STORED_RICH_POSTALCODE.getField()))));
        richZip.setRichZipLats(
                new ArrayList(Arrays.asList(doc.getValues(AddressSchema.STR_STORED_RICH_POSTALCODE_LAT.getField()))));
        return richZip;
    }

    private static RichField getAllRichStoreField(Document doc, String richStorePrefix, RichField richField) {
        // Returns null only when the caller passes a null target. The public getters always pass a
        // fresh object.
        if (richField == null) {
            return null;
        }

        List<IndexableField> indexableFieldList = doc.getFields();
        // getFields lists a multi-valued field once per value, while getValues already returns all
        // its values. This set stops the same values being added more than once.
        Set<String> existedFields = new HashSet<>();

        for (IndexableField indexableField : indexableFieldList) {
            String fieldName = indexableField.name();
            if (fieldName.startsWith(richStorePrefix) && !existedFields.contains(fieldName)) {
                existedFields.add(fieldName);
                String language = AddressSchema.getStoreFieldLanguage(fieldName);
                // A field that matches the prefix but has no language in its name is skipped.
                if (StringUtils.isEmpty(language)) {
                    continue;
                }
                String[] fields = doc.getValues(fieldName);
                if (fields != null) {
                    for (String field : fields) {
                        // The language parsed from the field name overrides whatever
                        // RichName.parse produced.
                        RichName richName = RichName.parse(field);
                        richName.setLanguage(language);
                        richField.addName(richName);

                    }
                }
            }
        }
        return richField;
    }
}
