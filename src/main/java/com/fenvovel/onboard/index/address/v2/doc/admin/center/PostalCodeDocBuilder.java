/*
 * Builds one search-index document for an admin center of postal-code type. The document holds the
 * names of the center's state, localities, city and county, plus its postal code, mask code,
 * point, type and country. build makes these calls in a fixed order, and the product's per-country
 * configuration decides whether the locality, county and capital mask code sections are written.
 * City and locality names each go into a standardized field per language, an exact-match field
 * that also takes aliases and diacritic-normalized forms, and a stored display field. Translated
 * city names are added by addTnCity, and repeated city names are first collapsed by
 * getNonRepeatitiveNames.
 */
package com.fenvovel.onboard.index.address.v2.doc.admin.center;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.db.model.TgAdmin;
import com.fenvovel.onboard.db.model.TgAdminCenter;
import com.fenvovel.onboard.db.model.TgAdminType;
import com.fenvovel.onboard.db.model.TgName;
import com.fenvovel.onboard.db.model.TgNameType;
import com.fenvovel.onboard.db.model.TgTranslatedName;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.doc.HierarchicalDocBuilder;
import com.fenvovel.onboard.search.address.admintagger.CityAdminTaggerUtil;
import com.fenvovel.onboard.search.address.admintagger.LocalityAdminTaggerUtil;
import com.fenvovel.onboard.search.address.datatype.AdminLevel;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.query.knowledge.diacritic.DiacriticsHelper;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PostalCodeDocBuilder extends HierarchicalDocBuilder<TgAdminCenter> {

    private static final Logger logger = Logger.getLogger(PostalCodeDocBuilder.class);

    protected AddressSchema type = AddressSchema.STR_TYPE_STATE;

    public PostalCodeDocBuilder() {}

    public List<UnifiedInputDocument> build(TgAdminCenter center, IndexingContext context) {

        ACCountry country = center.getAcCountry();

        UnifiedInputDocument document = new UnifiedInputDocument();

        try {
            addId(document, center.getId());

            // add state
            addState(document, center);

            // Each optional section asks the product's configuration whether the matching schema
            // field is enabled for this country. When it is disabled, the whole section is left
            // out of the document.
            if (AdminConfigurationHelper.getInstance(context.getProduct()).isEnable(country,
                    AddressSchema.STR_INDEXED_LOCALITY.getField())) {
                // Passing null for the city-id map is harmless here, because neither the
                // addLocality nor the addCity override in this class reads that parameter.
                addLocality(document, center, null);
            }

            addCity(document, center, null);

            if (AdminConfigurationHelper.getInstance(context.getProduct()).isEnable(country,
                    AddressSchema.STR_INDEXED_COUNTY.getField())) {
                addCounty(document, center);
            }

            if (AdminConfigurationHelper.getInstance(context.getProduct()).isEnable(country,
                    AddressSchema.STR_STORED_CAPITAL_MASK_VALUE.getField())) {
                addMaskCode(document, center);
            }

            addPostalCode(document, center);

            addCityState(document, country);

            addPoint(document, center, context.getArea());

            addType(document, center.getType());

            addCountry(document, country);

        } catch (SQLException e) {
            // A SQLException is only logged. Unlike StateDocBuilder, this builder still returns
            // the document with whatever fields were added before the failure.
            logger.error(e.getMessage(), e);
        }

        if (!TgAdminType.FULL_POSTAL_CODE.equals(center.getType())
                && TgAdminType.FULL_POSTAL_CODE_LAT.equals(center.getType())) {

        }
        return Collections.singletonList(document);
    }

    @Override
    protected void addState(UnifiedInputDocument doc, TgAdminCenter info) {
        // Returns without touching the document when the center has no state or the state has no
        // names.
        if (info.getState() == null || CollectionUtils.isEmpty(info.getState().getNameList())) {
            return;
        }
        if (info.getState() != null) {
            // The state's names, not the center's own, are copied into a new list and handed to
            // the shared parent addState.
            List<TgName> stateList = new ArrayList<>();
            stateList.addAll(info.getState().getNameList());
            super.addState(doc, stateList, info.getAcCountry());
        }
    }

    @Override
    protected void addCity(UnifiedInputDocument doc, TgAdminCenter info, Map<String/* name */, Set<String>> cityNcityId) {
        ACCountry country = info.getAcCountry();
        List<String> searchLanguage = LanguageConfigHelper.getSearchedLanguage(country);
        // Maps each language-specific city field name to the raw names already indexed under it.
        // The map is written only by addValue2Map at the end of each iteration. So if two city
        // admins both carry the name Springfield in the same language, the second one is skipped
        // entirely, including its translated names, exact values and stored value.
        Map<String, Set<String>> cityStdName = new HashMap<>();
        for (TgAdmin cityAdmin : info.getCityList()) {
            // Within one city admin, entries with equal name strings are collapsed first,
            // preferring an ON-type entry.
            for (TgName name : getNonRepeatitiveNames(cityAdmin.getNameList())) {
                String language = name.getLanguage();

                ACLanguage language_STDRegion = ACLanguage.parse(language);
                String nameBodyFieldName = AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY.getField(), language);
                if (cityStdName.containsKey(nameBodyFieldName)
                        && cityStdName.get(nameBodyFieldName).contains(name.getName())) {
                    continue;
                }
                // Translated names are added before the standardized lookup, so they are written
                // even when the region cache has no standardized admin for this name.
                addTnCity(doc, name, country);

                Admin stdAdmin =
                        StdCacheManager.getRegionCache(country, language_STDRegion).getStdAdmin(name.getName());
                // The standardized body is written only when the region cache knows the name and
                // the upper-cased language is among the country's searched languages. That
                // comparison only matches if the searched-language list holds upper-case codes.
                if (stdAdmin != null && searchLanguage.contains(language.toUpperCase(Locale.ROOT))) {

                    doc.addField(nameBodyFieldName, stdAdmin.getBody());

                    addSZMIndexForChina(doc, nameBodyFieldName, name, country);
                    addInitSoundIndexForKorea(doc, nameBodyFieldName, name, country);
                }
                // The exact field receives the raw name, every alias from the city tagger, and the
                // non-blank diacritic-normalized form, whether or not standardization succeeded.
                doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), name.getName());
                List<String> cityAliasNames = CityAdminTaggerUtil.getCityAliasNames(country, name.getName());
                if (CollectionUtils.isNotEmpty(cityAliasNames)) {
                    for (String z : cityAliasNames) {
                        doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), z);
                        doc.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_CITY,
                                RichField.ALIAS_LANGUAGE), getAdminAliasStoreName(z));
                    }
                }
                String normalizeValue = DiacriticsHelper.getInstance().normalizeName(name.getName(), language);
                if (StringUtils.isNotBlank(normalizeValue)) {
                    doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), normalizeValue);
                }

                String storedNameFieldName = AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_STORE.getField(), language);
                // Each city name that was not skipped also gets a stored display value in its
                // language's store field.
                doc.addField(storedNameFieldName, getAdminStoreName(cityAdmin, name, country));

                addValue2Map(nameBodyFieldName, name.getName(), cityStdName);
            }
        }
    }

    @Override
    protected void addLocality(UnifiedInputDocument doc, TgAdminCenter info, Map<String/* name */, Set<String>> cityNcityId) {
        ACCountry country = info.getAcCountry();
        List<String> searchLanguage = LanguageConfigHelper.getSearchedLanguage(country);

        // A center with no localities gets no locality fields at all.
        if (CollectionUtils.isEmpty(info.getLocalityList())) {
            return;
        }

        for (TgAdmin localityAdmin : info.getLocalityList()) {

            // Unlike addCity, locality names are not de-duplicated, so a repeated name adds
            // repeated field values.
            for (TgName name : localityAdmin.getNameList()) {
                Admin stdAdmin = StdCacheManager.getRegionCache(country, ACLanguage.parse(name.getLanguage())).getStdAdmin(name.getName());
                String language = name.getLanguage();
                if (stdAdmin != null) {
                    // Here the language is upper-cased before comparison, as for cities.
                    if (searchLanguage.contains(language.toUpperCase(Locale.ROOT))) {
                        String nameBodyFieldName = AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(), language);
                        // The standardized body is written to both the locality field and the
                        // locality-body field for the same language.
                        doc.addField(nameBodyFieldName, stdAdmin.getBody());
                        String localityBodyFieldName =
                                AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY.getField(), language);
                        doc.addField(localityBodyFieldName, stdAdmin.getBody());

                        addSZMIndexForChina(doc,
                                AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(), language), name, country);
                        addInitSoundIndexForKorea(doc,
                                AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(), language), name, country);

                    }
                    // The standardized body and the tagger aliases reach the exact field only when
                    // the region cache recognized the name.
                    doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), stdAdmin.getBody());
                    List<String> localitytAliasNames = LocalityAdminTaggerUtil.getLocalityAliasNames(country, name.getName());
                    if (CollectionUtils.isNotEmpty(localitytAliasNames)) {
                        for (String z : localitytAliasNames) {
                            doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), z);
                            doc.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_LOCALITY,
                                    RichField.ALIAS_LANGUAGE), getAdminAliasStoreName(z));
                        }
                    }
                }
                // The translated names, the stored display value, and the raw and normalized exact
                // values are added for every locality name, whether or not standardization
                // succeeded.
                addTnLocality(doc, name, country);
                String storedNameFieldName = AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_LOCALITY, language);
                doc.addField(storedNameFieldName, getAdminStoreName(localityAdmin, name, country));
                doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), name.getName());
                String normalizeValue = DiacriticsHelper.getInstance().normalizeName(name.getName(), language);
                if (StringUtils.isNotBlank(normalizeValue)) {
                    doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), normalizeValue);
                }
            }

        }
    }

    @Override
    protected void addTnCity(UnifiedInputDocument doc, TgName name, ACCountry acCountry) {
        // Translated names are indexed only for countries present in the translated-language map,
        // and only for translations whose language that country lists.
        if (LanguageConfigHelper.getTnLanguageMap().containsKey(acCountry)) {
            if (CollectionUtils.isEmpty(name.getTransNameList())) {
                return;
            }
            for (TgTranslatedName tnName : name.getTransNameList()) {
                ACLanguage tnLang = ACLanguage.parse(tnName.getLanguage());
                if (LanguageConfigHelper.getTnLanguageMap().get(acCountry).contains(tnLang)) {
                    // Normalization uses the language of the original name, while the field names
                    // use the translation's language.
                    ACLanguage inputLang = ACLanguage.parse(name.getLanguage());
                    doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY.getField(), tnLang.getLanguage()),
                            getNormalizedCityName(tnName.getName(), acCountry, inputLang));
                    doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_BODY.getField(), tnLang.getLanguage()),
                            getNormalizedCityName(tnName.getName(), acCountry, inputLang));
                    doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), tnName.getName());
                    String storedNameFieldName = AddressSchema
                            .getFieldName(AddressSchema.STR_INDEXED_CITY_STORE.getField(), tnLang.getLanguage());
                    doc.addField(storedNameFieldName, getTnStoreName(name, tnName.getName()));
                }
            }
        }
    }

    /**
     * Collapses entries with equal name strings into one per string. The first entry seen is kept
     * unless a later one has type ON and the kept one does not; then the ON entry replaces it. For
     * example, X(other), X(ON), X(ON) yields the first X(ON). The values come from a HashMap, so
     * their order is unspecified.
     */
    protected Collection<TgName> getNonRepeatitiveNames(List<TgName> names) {
        Map<String, TgName> nonRepeatitiveTgNames = new HashMap<>();
        for (TgName tgn : names) {
            String tgnName = tgn.getName();
            if (nonRepeatitiveTgNames.containsKey(tgnName)) {
                TgName nameExisted = nonRepeatitiveTgNames.get(tgnName);
                if (tgn.getNameType().equals(TgNameType.ON)) {
                    if (!nameExisted.getNameType().equals(TgNameType.ON))
                        nonRepeatitiveTgNames.put(tgnName, tgn);
                    else {
                        continue;
                    }
                }
            } else {
                nonRepeatitiveTgNames.put(tgnName, tgn);
            }
        }
        return nonRepeatitiveTgNames.values();
    }

    @Override
    protected AdminLevel getAdminLevel() {
        return AdminLevel.STATE;
    }
}
