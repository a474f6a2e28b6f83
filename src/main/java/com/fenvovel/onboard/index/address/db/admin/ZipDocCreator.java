/*
 * Builds one document per postal-code record with its id, the locality names when locality is
 * enabled, city names, the county when enabled, state, postal code, city-state, point, type
 * "postalcode" and country. Names are standardized through StdCacheManager, as for locality and
 * city documents. Raw names always reach the exact and stored fields.
 */
package com.fenvovel.onboard.index.address.db.admin;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.index.address.datatype.AddressSchema;
import com.fenvovel.onboard.index.address.db.AbstractDocCreator;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZipDocCreator extends AbstractDocCreator {

    public ZipDocCreator(ACCountry country) {
        super(country);
    }

    protected UnifiedInputDocument getDoc(TnGeoObject object) {
        UnifiedInputDocument doc = new UnifiedInputDocument();

        try {
            TnGeoAdminCenterRecord zip = (TnGeoAdminCenterRecord) object;
            addId(zip, doc);
            if (AdminConfigurationHelper.getInstance().isEnable(country, "locality")) {
                addLocalityName(zip, doc);
            }
            addCity(zip, doc);
            if (AdminConfigurationHelper.getInstance().isEnable(country, "county")) {
                addCounty(zip, doc);
            }
            addState(zip, doc);
            addPostalCode(zip, doc);
            addCityState(doc);
            addPoint(zip, doc);
            addType(doc, "postalcode");
            addCountry(doc);
        } catch (SQLException e) {
            e.printStackTrace();
            // A SQLException drops the whole document and returns null.
            return null;
        }
        return doc;
    }

    /**
     * The cityName map goes from a field name to the raw names already handled. A repeated raw
     * name in the same language field is skipped entirely, so it is not indexed twice. The
     * standardized body is indexed only when a standardized Admin exists and the language is
     * searched. The raw name always goes to the exact field and, through the pinyin helper or
     * directly, to the store field.
     */
    protected void addCity(TnGeoAdminCenterRecord zip, UnifiedInputDocument doc) {
        List<String> searchedLanguages = LanguageConfigHelper.getSearchedLanguage(country);
        Map<String, Set<String>> cityName = new HashMap<String, Set<String>>();
        for (TnGeoAdminRecord city : zip.getCityNames()) {

            String language = city.getName().getLanguage().getLanguage();
            String indexedCity = AddressSchema.getFieldName("city", language);
            // The duplicate check relies on addValue2Map having recorded earlier names under the
            // same indexedCity key.
            if (cityName.containsKey(indexedCity)) {
                Set<String> values = cityName.get(indexedCity);
                if (values.contains(city.getName().getName())) {
                    continue;
                }
            }

            Admin std = StdCacheManager.getRegionCache(country, city.getName().getLanguage())
                    .getStdAdmin(city.getName().getName());
            if (std != null && searchedLanguages.contains(language.toUpperCase())) {
                doc.addField(indexedCity, std.getBody());
                addSZMIndexForChina(doc, indexedCity, city.getName());
            }

            doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT, city.getName().getName());
            // The store field name here comes from getFieldName with STR_INDEXED_CITY_STORE, not
            // from getFieldName_Store.
            if (!addPYNStoreIndexForChina(doc, AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_STORE, language),
                    city.getName())) {
                doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_STORE, language),
                        city.getName().getName());
            }

            addValue2Map(indexedCity, city.getName().getName(), cityName);
        }
    }

    /**
     * Reads the record's locality admin records, not official or alternative names. The
     * standardized body goes to the exact field whenever std is found, and the raw name always
     * does. There is no alias, original-name or direction handling here.
     */
    private void addLocalityName(TnGeoAdminCenterRecord zip, UnifiedInputDocument doc)
            throws SQLException {

        List<String> searchedLanguages = LanguageConfigHelper.getSearchedLanguage(country);

        for (TnGeoAdminRecord locality : zip.getLocality()) {
            Admin std = StdCacheManager.getRegionCache(country, locality.getName().getLanguage())
                    .getStdAdmin(locality.getName().getName());

            String language = locality.getName().getLanguage().getLanguage();
            if (std != null) {
                if (searchedLanguages.contains(language)) {
                    doc.addField(AddressSchema.getFieldName("locality", language),
                            std.getBody());

                    doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY, language),
                            std.getBody());

                    addSZMIndexForChina(doc, AddressSchema.getFieldName("locality", language),
                            locality.getName());
                }

                doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT, std.getBody());
            }
            if (!addPYNStoreIndexForChina(doc, AddressSchema.getFieldName_Store("locality", language),
                    locality.getName())) {
                doc.addField(AddressSchema.getFieldName_Store("locality", language),
                        locality.getName().getName());
            }

            doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT, locality.getName().getName());
        }
    }
}
