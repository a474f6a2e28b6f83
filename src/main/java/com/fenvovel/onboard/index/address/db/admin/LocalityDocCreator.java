/*
 * Builds one search-index document per locality record, or null when the record is filtered out or
 * a SQLException occurs. getDoc casts the record, checks it with ignore, then fills the id,
 * locality and city names, the county when enabled, the state, point, full names, population,
 * postal code, type and country. addLocalityName and addCityName each fill a per-language map of
 * raw names, and addFullName later reads both maps, so both calls must run before it. Names are
 * standardized through StdCacheManager's region cache. Standardized names reach the body fields
 * only for searched languages, while the exact and stored fields also receive raw names.
 */
package com.fenvovel.onboard.index.address.db.admin;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.index.address.datatype.AddressSchema;
import com.fenvovel.onboard.index.address.db.AbstractDocCreator;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.index.knowledge.localityalias.LocalityAliasUtil;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class LocalityDocCreator extends AbstractDocCreator {

    public LocalityDocCreator(ACCountry country) {
        super(country);
    }

    /**
     * Returns null for localities that ignore() rejects, so callers must skip null. On
     * SQLException null is returned as well.
     */
    protected UnifiedInputDocument getDoc(TnGeoObject object) {
        UnifiedInputDocument doc = new UnifiedInputDocument();

        try {
            TnGeoAdminCenterRecord locality = (TnGeoAdminCenterRecord) object;
            // A rejected locality returns null before any field is added, so no partial document
            // escapes.
            if (ignore(locality)) {
                return null;
            }

            // Both maps go from a language code to the raw names in that language; they are
            // written by the two name methods and read only by addFullName.
            Map<String, Set<String>> locMap = new HashMap<String, Set<String>>();
            Map<String, Set<String>> cityMap = new HashMap<String, Set<String>>();

            addId(locality, doc);
            addLocalityName(locality, doc, locMap);
            addCityName(locality, doc, cityMap);
            // County fields are added only when AdminConfigurationHelper enables "county" for this
            // country.
            if (AdminConfigurationHelper.getInstance().isEnable(country, "county")) {
                addCounty(locality, doc);
            }
            addState(locality, doc);
            addCityState(doc);
            addPoint(locality, doc);
            // Must follow addLocalityName and addCityName, because until they run locMap and
            // cityMap are empty and no full names would be produced.
            addFullName(locality, locMap, cityMap, doc);
            addPopulation(locality, doc);
            addPostalCode(locality, doc);
            addType(doc, "locality");
            addCountry(doc);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }

        return doc;
    }

    /**
     * Applies only to China and returns false for every other country. A locality is rejected when
     * any of its official or alternative names equals the name of one of its locality admin
     * records whose sub-level is above zero. For example, a locality named X whose getLocality()
     * holds an admin X at sub-level 1 is skipped.
     */
    private boolean ignore(TnGeoAdminCenterRecord locality) {
        if (ACCountry.CHINA.equals(country)) {
            // Official and alternative names are merged into one set, so a name listed in both is
            // checked once.
            Set<String> localityOffical = new HashSet<String>();

            for (TGDBAttributeName name : locality.getOfficialNames()) {
                localityOffical.add(name.getName());
            }

            for (TGDBAttributeName name : locality.getAlternativeNames()) {
                localityOffical.add(name.getName());
            }

            for (TnGeoAdminRecord admin : locality.getLocality()) {
                if (localityOffical.contains(admin.getName().getName())
                        && admin.getAdminLevel().getSubLevel() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Adds one lowercased "fullname" value for every combination of state name, city name and
     * locality name that share a language code. For a locality "Palo Alto", a city "Santa Clara"
     * and a state "CA", all in one language, it gives "palo alto santa clara ca". Two locality
     * names would give two values. A language that has no city or no locality entry contributes
     * nothing.
     */
    private void addFullName(TnGeoAdminCenterRecord locality, Map<String, Set<String>> locMap,
            Map<String, Set<String>> cityMap, UnifiedInputDocument doc) {

        boolean top = false;
        for (TnGeoAdminRecord stateName : locality.getStateNames()) {
            String languageName = stateName.getName().getLanguage().getLanguage();

            if (cityMap.containsKey(languageName)) {
                for (String cityName : cityMap.get(languageName)) {

                    if (locMap.containsKey(languageName)) {
                        for (String locName : locMap.get(languageName)) {
                            String fullname = null;
                            // The order depends on the global region, not on this creator's
                            // country. Under CN the order is state, city, locality with no
                            // separators, for example state+city+locality joined directly.
                            if (!Region.is(Region.CN)) {
                                fullname = locName + " " + cityName + " " +
                                        stateName.getName().getName();
                                fullname = fullname.toLowerCase();
                            } else {
                                fullname = stateName.getName().getName() + cityName + locName;
                                fullname = fullname.toLowerCase();
                            }
                            doc.addField("fullname", fullname);
                        }
                    }
                }
            }
        }
        if (top) {
            doc.addField("top", "Y");
        }
    }

    /**
     * For each city record it looks up a standardized Admin using the region cache for that name's
     * language. For a searched language, the body goes to the city field and to the indexed body
     * field. The original name is also added when it differs from the body ignoring case, and the
     * body with direction is added when a direction is set. The exact field receives the raw name
     * and std.toString() whenever std is found, in any language. Every raw name is then stored and
     * recorded in cityMap.
     */
    private void addCityName(TnGeoAdminCenterRecord locality, UnifiedInputDocument doc,
            Map<String, Set<String>> cityMap) throws SQLException {
        List<String> searchedLanguages = LanguageConfigHelper.getSearchedLanguage(country);
        for (TnGeoAdminRecord cityName : locality.getCityNames()) {
            Admin std = StdCacheManager.getRegionCache(country, cityName.getName().getLanguage())
                    .getStdAdmin(cityName.getName().getName());

            String language = cityName.getName().getLanguage().getLanguage();

            if (std != null) {
                if (searchedLanguages.contains(language)) {
                    doc.addField(AddressSchema.getFieldName("city", language),
                            std.getBody());
                    doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_BODY, language),
                            std.getBody());

                    addSZMIndexForChina(doc, AddressSchema.getFieldName("city", language),
                            cityName.getName());

                    // Skipping a case-insensitive match avoids indexing the same body twice.
                    if (!std.getBody().equalsIgnoreCase(std.getOriginalName())) {
                        doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_BODY, language),
                                std.getOriginalName());
                    }

                    if (StringUtils.isNotEmpty(std.getDirection())) {
                        doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_BODY, language),
                                KnowledgeHelper.getBodyWithDirection(std));
                    }
                }
                doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT, cityName.getName().getName());
                doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT, std.toString());
            }

            // The China pinyin store helper runs first, and the raw name is stored only when it
            // reports false.
            if (!addPYNStoreIndexForChina(doc, AddressSchema.getFieldName_Store("city", language),
                    cityName.getName())) {
                doc.addField(AddressSchema.getFieldName_Store("city", language),
                        cityName.getName().getName());
            }

            // Unstandardized city names are recorded too, so they still take part in addFullName.
            addValue2Map(language, cityName.getName().getName(), cityMap);
        }
    }

    /**
     * Official names come first, then alternative names, and each is handled like a city name. The
     * differences are that alias names from LocalityAliasUtil, looked up by the locality name and
     * its city names, are added to the body field. The raw name and aliases also go to the exact
     * field even when no standardized Admin is found. When the searched-language branch runs, the
     * alias lookup happens twice for the same name.
     */
    private void addLocalityName(TnGeoAdminCenterRecord locality, UnifiedInputDocument doc,
            Map<String, Set<String>> map) throws SQLException {

        List<String> searchedLanguages = LanguageConfigHelper.getSearchedLanguage(country);
        // The ArrayList constructor copies the list, so addAll leaves the record's official-name
        // list unchanged.
        List<TGDBAttributeName> localityNames = new ArrayList<TGDBAttributeName>(
                locality.getOfficialNames());
        localityNames.addAll(locality.getAlternativeNames());

        for (TGDBAttributeName localityName : localityNames) {
            Admin std = StdCacheManager.getRegionCache(country, localityName.getLanguage())
                    .getStdAdmin(localityName.getName());

            String language = localityName.getLanguage().getLanguage();
            if (std != null) {
                if (searchedLanguages.contains(language)) {
                    doc.addField(AddressSchema.getFieldName("locality", language),
                            std.getBody());

                    doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY, language),
                            std.getBody());

                    addSZMIndexForChina(doc, AddressSchema.getFieldName("locality", language),
                            localityName);

                    if (!std.getBody().equalsIgnoreCase(std.getOriginalName())) {
                        doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY, language),
                                std.getOriginalName());
                    }

                    Set<String> localityAlias = LocalityAliasUtil.getLocalityAliasNames(country,
                            localityName.getName(), getCityNames(locality.getCityNames()));
                    if (CollectionUtils.isNotEmpty(localityAlias)) {
                        for (String alias : localityAlias) {
                            doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY, language), alias);
                        }
                    }

                    if (StringUtils.isNotEmpty(std.getDirection())) {
                        doc.addField(
                                AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY, language),
                                KnowledgeHelper.getBodyWithDirection(std));
                    }
                }
            }

            if (!addPYNStoreIndexForChina(doc, AddressSchema.getFieldName_Store("locality", language),
                    localityName)) {
                doc.addField(AddressSchema.getFieldName_Store("locality", language),
                        localityName.getName());
            }

            doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT, localityName.getName());
            if (std != null) {
                doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT, std.toString());
            }

            // Exact-field aliases are added for every name, whether or not it was standardized or
            // its language is searched.
            Set<String> localityAlias = LocalityAliasUtil.getLocalityAliasNames(country,
                    localityName.getName(), getCityNames(locality.getCityNames()));
            if (CollectionUtils.isNotEmpty(localityAlias)) {
                for (String alias : localityAlias) {
                    doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT, alias);
                }
            }

            // The map is keyed by language code, which is the key addFullName matches against
            // state names.
            addValue2Map(language, localityName.getName(), map);
        }
    }

    /**
     * A null or empty input gives an empty list, so the alias lookup always receives a non-null
     * list.
     */
    private List<String> getCityNames(List<TnGeoAdminRecord> cities) {
        List<String> cityNames = new ArrayList<String>();
        if (CollectionUtils.isEmpty(cities)) {
            return cityNames;
        }

        for (TnGeoAdminRecord city : cities) {
            cityNames.add(city.getName().getName());
        }

        return cityNames;
    }

    private void addPopulation(TnGeoAdminCenterRecord locality, UnifiedInputDocument doc)
            throws SQLException {
        // The record's population becomes the "priority" field.
        doc.addField("priority", locality.getPopulation());
    }
}
