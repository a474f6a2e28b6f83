/*
 * Turns one admin-center record for a city into a single search document, and reports the city
 * admin level to the shared hierarchical builder. build fills the document in a fixed order.
 * addCity indexes each city name in several field families and records the names per language in a
 * map that addFullName later reads to join city and state names, so addCity must run first. Later
 * steps add county, state, point, geohash, population, popularity, type, country, postal and flag
 * data, some of them gated by per-product, per-country configuration or by the China region. The
 * parent boundary fields are added last.
 */
package com.fenvovel.onboard.index.address.v2.doc.admin.center;

import static com.fenvovel.lucene.core.schema.AddressSchema.*;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.db.model.TgAdminCenter;
import com.fenvovel.onboard.db.model.TgMaskValue;
import com.fenvovel.onboard.db.model.TgName;
import com.fenvovel.onboard.db.model.TgTranslatedName;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.index.address.db.admin.InformationCacher;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.doc.HierarchicalDocBuilder;
import com.fenvovel.onboard.index.knowledge.cityalias.CityAliasUtil;
import com.fenvovel.onboard.search.address.admintagger.CityAdminTaggerUtil;
import com.fenvovel.onboard.search.address.datatype.AdminLevel;
import com.fenvovel.onboard.search.address.datatype.MaskValue;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.query.knowledge.diacritic.DiacriticsHelper;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CityDocBuilder extends HierarchicalDocBuilder<TgAdminCenter>
{
    private static final Logger logger = Logger.getLogger(CityDocBuilder.class);

    protected AddressSchema typeCity = STR_TYPE_CITY;
    protected AddressSchema typeSalvageCity = STR_TYPE_SALVAGE_CITY;

    @Override
    public List<UnifiedInputDocument> build(TgAdminCenter center, IndexingContext context)
    {
        ACCountry acCountry = center == null ? null : center.getAcCountry();

        UnifiedInputDocument doc = new UnifiedInputDocument();

        try
        {
            // A null center returns null rather than an empty list, so callers must handle null;
            // acCountry was already made null-safe above for this case.
            if (center == null)
            {
                return null;
            }

            // addCity fills this with each city name keyed by its language, and addFullName reads
            // it later, so those two calls must keep their order.
            Map<String, Set<String>> languageNamesMap = new HashMap<>();

            addId(doc, center.getId());

            addCity(doc, center, languageNamesMap);

            // County and state fields are written only when the product's admin configuration
            // enables their indexed field for this country.
            if (AdminConfigurationHelper.getInstance(context.getProduct()).isEnable(acCountry, STR_INDEXED_COUNTY.getField()))
            {
                addCounty(doc, center);
            }

            if (AdminConfigurationHelper.getInstance(context.getProduct()).isEnable(acCountry, STR_INDEXED_STATE.getField()))
            {
                addState(doc, center);
            }

            addCityState(doc, acCountry);
            addPoint(doc, center, context.getArea());
            addGeoHash(doc, center.getGeohashSet(), acCountry);
            addFullName(doc, center, languageNamesMap);
            addPopulation(doc, center.getPopulation());
            addQuantizedPopularity(doc, center);
            addType(doc, center.getType());
            addCountry(doc, acCountry);
            addPostalCode(doc, center);

            addExtInfo(center, center.getCityList(), doc);

            addVdeFlag(center.getNameList(), doc, acCountry);

            // Only in the China region: store the capital mask value and register the city's
            // official names under its state's official name in the shared cache.
            if (Region.is(Region.CN))
            {
                addMaskValue(doc, center);
                // cache the official city names under their state
                InformationCacher.addCitiesInState(getOfficalName(Collections.singletonList(center.getState())), getOfficalName(center.getCityList()));
            }

            // The capital mask code is gated by configuration separately from the China-only mask
            // value above, so one document can receive both.
            if (AdminConfigurationHelper.getInstance(context.getProduct()).isEnable(acCountry, STR_STORED_CAPITAL_MASK_VALUE.getField()))
            {
                addMaskCode(doc, center);
            }

            // parent
            super.addAdminBoundary(doc, center);

        } catch (SQLException e)
        {
            // The SQLException is logged and swallowed, and the partly built document is still
            // returned without any field from the failing step onward.
            logger.error(e.getMessage(), e);
        }

        return Collections.singletonList(doc);
    }

    @Override
    protected void addCity(UnifiedInputDocument doc, TgAdminCenter cityCenter, Map<String, Set<String>> languageNamesMap)
    {
        // A city with no names gets no city fields and leaves the language map empty, so
        // addFullName then adds nothing.
        if (CollectionUtils.isEmpty(cityCenter.getNameList()))
        {
            return;
        }

        ACCountry acCountry = cityCenter.getAcCountry();

        List<String> searchedLanguages = LanguageConfigHelper.getSearchedLanguage(acCountry);
        // All raw names are gathered before the main loop so the suffix-removal and alias helpers
        // can compare a stripped form against every name of this city, not only the names seen so
        // far.
        Set<String> adminNames = new HashSet<>();
        for (TgName tgName : cityCenter.getNameList())
        {
            adminNames.add(tgName.getName());
        }

        for (TgName tgName : cityCenter.getNameList())
        {
            ACLanguage acLanguage = ACLanguage.parse(tgName.getLanguage());
            Admin stdCity = StdCacheManager.getRegionCache(acCountry, acLanguage).getStdAdmin(tgName.getName());
            String language = acLanguage.getLanguage();
            // Standardized body fields are added only when the region cache knows the name and its
            // language is one searched for this country; the fields after this block are written
            // for every name.
            if (stdCity != null && searchedLanguages.contains(language))
            {
                addSZMIndexForChina(doc, getFieldName(STR_INDEXED_CITY, language), tgName, acCountry);
                addInitSoundIndexForKorea(doc, getFieldName(STR_INDEXED_CITY, language), tgName, acCountry);
                // city body
                doc.addField(getFieldName(STR_INDEXED_CITY, language), stdCity.getBody());
                // city body exact
                doc.addField(getFieldName(STR_INDEXED_CITY_BODY, language), stdCity.getBody());
                // The original name goes into the body field only when it differs from the body
                // ignoring case, so a name that differs only in letter case adds no second entry.
                if (!stdCity.getBody().equalsIgnoreCase(stdCity.getOriginalName()))
                {
                    // add original name
                    doc.addField(getFieldName(STR_INDEXED_CITY_BODY, language), stdCity.getOriginalName());
                }
                if (StringUtils.isNotEmpty(stdCity.getDirection()))
                {
                    // add body with direction
                    doc.addField(getFieldName(STR_INDEXED_CITY_BODY, language), KnowledgeHelper.getBodyWithDirection(stdCity));
                }
            }

            // translated names
            addTnCity(doc, tgName, acCountry);

            // remove suffix
            removeAdminSuffixForCN(tgName, doc, STR_INDEXED_CITY_EXACT.getField(), getFieldName(STR_INDEXED_CITY, language), AddressSchema
                    .getFieldName(STR_INDEXED_CITY_STORE, language), adminNames, acCountry);

            removeAdminSuffixForTW(tgName, doc, STR_INDEXED_CITY_EXACT.getField(), AddressSchema
                    .getFieldName(STR_INDEXED_CITY_STORE, language), adminNames, acCountry);

            addMinorityAdminAliasForCN(tgName, doc, STR_INDEXED_CITY_EXACT.getField(),
                    getFieldName(STR_INDEXED_CITY, language), AddressSchema.getFieldName(STR_INDEXED_CITY_STORE, language), adminNames, acCountry);

            // Each name also gets a per-language stored display value built from the name and its
            // country.
            doc.addField(getFieldName_Store(STR_INDEXED_CITY, language),
                    getAdminStoreName(tgName, acCountry));
            //orig name
            doc.addField(STR_INDEXED_CITY_EXACT.getField(), tgName.getName());

            String tcNoPrepositionName = getNoPrepositionName(tgName.getLanguage(), tgName.getName(), acCountry);
            // The preposition-free variant is added only when it differs from the raw name, which
            // avoids a duplicate exact value.
            if (!tcNoPrepositionName.equals(tgName.getName()))
            {
                doc.addField(STR_INDEXED_CITY_EXACT.getField(), tcNoPrepositionName);
            }
            if (stdCity != null)
            {
                //body
                doc.addField(STR_INDEXED_CITY_EXACT.getField(), stdCity.toString());
            }

            doc.addField(STR_INDEXED_CITY_GRAM_EXACT.getField(), tgName.getName());

            /* City alias */
            List<String> cityAliasList = CityAliasUtil.getCityAliasNames(acCountry, tgName.getName());
            if (CollectionUtils.isNotEmpty(cityAliasList))
            {
                for (String alias : cityAliasList)
                {
                    doc.addField(STR_INDEXED_CITY_EXACT.getField(), alias);
                    // Aliases from CityAliasUtil always go into the exact field, but their stored
                    // alias entry is written only in the Korea region; admin-tagger aliases below
                    // store one in every region.
                    if (Region.is(Region.KR))
                    {
                        doc.addField(AddressSchema.getFieldName_Store(STR_INDEXED_CITY, RichField.ALIAS_LANGUAGE),
                                getAdminAliasStoreName(alias));
                    }
                }
            }

            /* Code base of admin tagger - alias city */
            List<String> cityAdminAliasList = CityAdminTaggerUtil.getCityAliasNames(acCountry, tgName.getName());
            if (CollectionUtils.isNotEmpty(cityAdminAliasList))
            {
                for (String cityAdminAlias : cityAdminAliasList)
                {
                    doc.addField(STR_INDEXED_CITY_EXACT.getField(), cityAdminAlias);
                    doc.addField(AddressSchema.getFieldName_Store(STR_INDEXED_CITY, RichField.ALIAS_LANGUAGE),
                            getAdminAliasStoreName(cityAdminAlias));
                }
            }

            // The diacritics-normalized name is added to the exact and gram fields only when it is
            // not blank.
            String normalizeCity = DiacriticsHelper.getInstance().normalizeName(tgName.getName(), language);
            if (StringUtils.isNotBlank(normalizeCity))
            {
                doc.addField(STR_INDEXED_CITY_EXACT.getField(), normalizeCity);
                doc.addField(STR_INDEXED_CITY_GRAM_EXACT.getField(), normalizeCity);
            }
            // Records the raw name under its language for the later full-name pairing.
            addValue2Map(language, tgName.getName(), languageNamesMap);
        }
    }

    /**
     * masking capital city
     */
    private void addMaskValue(UnifiedInputDocument doc, TgAdminCenter cityCenter)
    {
        TgMaskValue tgMaskValue = cityCenter.getMaskValue();
        // Country and state capitals both map to CAPITAL_CITY, and any other value, null included,
        // stores NORMAL; the stored number is the enum ordinal, so reordering MaskValue changes
        // the indexed values.
        if (tgMaskValue == TgMaskValue.CAPITAL_OF_COUNTRY || tgMaskValue == TgMaskValue.CAPITAL_OF_STATE)
        {
            doc.addField(STR_STORED_MASK_VALUE.getField(), MaskValue.CAPITAL_CITY.ordinal());
        } else
        {
            doc.addField(STR_STORED_MASK_VALUE.getField(), MaskValue.NORMAL.ordinal());
        }
    }

    private void addFullName(UnifiedInputDocument doc, TgAdminCenter cityCenter, Map<String, Set<String>> languageNamesMap)
    {
        // Without a state or state names, no full name is added.
        if (cityCenter.getState() == null || CollectionUtils.isEmpty(cityCenter.getState().getNameList()))
        {
            return;
        }

        for (TgName stateName : cityCenter.getState().getNameList())
        {
            String language = stateName.getLanguage();
            // State and city names are paired only within the same language, and only for
            // languages that addCity recorded. Outside China, city Springfield and state Illinois
            // give "springfield illinois"; in China the state comes first with no space between
            // the names.
            if (languageNamesMap.containsKey(language))
            {
                for (String cityName : languageNamesMap.get(language))
                {
                    String fullName;
                    if (!Region.is(Region.CN))
                    {
                        fullName = cityName + " " + stateName.getName();
                        fullName = fullName.toLowerCase(Locale.ROOT);
                    } else
                    {
                        fullName = stateName.getName() + cityName;
                        fullName = fullName.toLowerCase(Locale.ROOT);
                    }

                    doc.addField(STR_INDEXED_FULL_NAME.getField(), fullName);
                }
            }
        }
    }

    private void addQuantizedPopularity(UnifiedInputDocument doc, TgAdminCenter cityCenter) throws SQLException
    {
        long population = cityCenter.getPopulation();

        double quantizedPopularity = 0;

        // Integer division by 10000 truncates before scaling: 125000 gives 12 * 0.01 = 0.12,
        // populations up to 20000 give 0, and 20001 jumps straight to 0.02.
        if (population > 20000)
        {
            quantizedPopularity = (population / 10000) * 0.01;
        }

        doc.addField(STR_QUANTIZED_PRIORITY.getField(), quantizedPopularity);
    }

    @Override
    protected AdminLevel getAdminLevel()
    {
        return AdminLevel.CITY;
    }

    @Override
    protected void addTnCity(UnifiedInputDocument doc, TgName stdName, ACCountry acCountry)
    {
        // Only countries that have a configured set of translated-name languages are handled.
        if (LanguageConfigHelper.getTnLanguageMap().containsKey(acCountry))
        {
            // The cache belongs to the source name's language and is reused to standardize every
            // translated name below.
            RegionStdCache regionCache = StdCacheManager.getRegionCache(acCountry, ACLanguage.parse(stdName.getLanguage()));

            if (CollectionUtils.isEmpty(stdName.getTransNameList()))
            {
                return;
            }

            for (TgTranslatedName tn : stdName.getTransNameList())
            {
                ACLanguage acLanguage = ACLanguage.parse(tn.getLanguage());
                // Translations in languages not configured for this country are skipped.
                if (!LanguageConfigHelper.getTnLanguageMap().get(acCountry).contains(acLanguage))
                {
                    continue;
                }

                // The city and body fields take the normalized translated name, while the exact
                // and gram fields take it raw.
                doc.addField(getFieldName(STR_INDEXED_CITY, acLanguage.getLanguage()), getNormalizedCityName(tn.getName(), acCountry, acLanguage));
                doc.addField(getFieldName(STR_INDEXED_CITY_BODY, acLanguage.getLanguage()), getNormalizedCityName(tn.getName(), acCountry, acLanguage));
                doc.addField(STR_INDEXED_CITY_EXACT.getField(), tn.getName());
                Admin body = regionCache.getStdAdmin(tn.getName());
                if (body != null)
                {
                    doc.addField(STR_INDEXED_CITY_EXACT.getField(), body.toString());
                }
                doc.addField(STR_INDEXED_CITY_GRAM_EXACT.getField(), tn.getName());

                doc.addField(getFieldName(STR_INDEXED_CITY_STORE, acLanguage.getLanguage()),
                        getTnStoreName(stdName, tn.getName()));
            }
        }
    }
}
