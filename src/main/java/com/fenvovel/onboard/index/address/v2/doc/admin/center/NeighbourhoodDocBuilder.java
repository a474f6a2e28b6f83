/*
 * Builds one search-index document for a neighbourhood-level admin center, filling neighbourhood,
 * locality, city, county and state fields, then a combined full-name field, point, postal code,
 * type, country and extra info. build drives the sequence. Neighbourhood fields are always
 * attempted, while locality, city, county, state and mask code are added only when the country's
 * admin configuration enables that field. addNeighbourhood, addLocality and addCity each pass
 * every name they index to addValue2Map with its language, filling one map apiece. addFullName
 * reads those three maps afterwards, so it must run after them. An SQLException raised anywhere in
 * the sequence is logged, and the partly filled document is still returned.
 */
package com.fenvovel.onboard.index.address.v2.doc.admin.center;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.utils.AdminAliasUtil;
import com.fenvovel.onboard.db.model.TgAdmin;
import com.fenvovel.onboard.db.model.TgAdminCenter;
import com.fenvovel.onboard.db.model.TgName;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.doc.HierarchicalDocBuilder;
import com.fenvovel.onboard.index.knowledge.localityalias.LocalityAliasUtil;
import com.fenvovel.onboard.search.address.admintagger.CityAdminTaggerUtil;
import com.fenvovel.onboard.search.address.admintagger.LocalityAdminTaggerUtil;
import com.fenvovel.onboard.search.address.datatype.AdminLevel;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.query.knowledge.diacritic.DiacriticsHelper;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.sql.SQLException;
import java.util.ArrayList;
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

/**
 * Specialises HierarchicalDocBuilder for TgAdminCenter records. It overrides the city, locality
 * and neighbourhood field builders and reports NEIGHBORHOOD as its level; the other add* helpers
 * called from build come from the base class.
 */
public class NeighbourhoodDocBuilder extends HierarchicalDocBuilder<TgAdminCenter>
{
    private static final Logger logger = Logger.getLogger(NeighbourhoodDocBuilder.class);

    /**
     * Returns exactly one document per center. Fields are added in a fixed order, and the three
     * name maps are the only state passed between steps.
     */
    @Override
    public List<UnifiedInputDocument> build(final TgAdminCenter center, final IndexingContext context)
    {
        ACCountry country = center.getAcCountry();
        UnifiedInputDocument document = new UnifiedInputDocument();
        try
        {
            // Each map is keyed by a language code and holds the names indexed in that language.
            // They start empty, so a skipped or disabled step leaves its map empty.
            Map<String, Set<String>> localityNamesMap = new HashMap<>();

            Map<String, Set<String>> cityNamesMap = new HashMap<>();

            Map<String, Set<String>> neighbourNamesMap = new HashMap<>();

            addId(document, center.getId());

            addNeighbourhood(document, center, neighbourNamesMap);

            // Each admin level is gated per country by configuration. If locality or city is
            // disabled, its map stays empty and addFullName produces no full name, because it
            // needs all three maps to hold the state name's language.
            if(AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_LOCALITY.getField()))
            {
                addLocality(document, center, localityNamesMap);
            }
            if(AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_CITY.getField()))
            {
                addCity(document, center, cityNamesMap);
            }
            if(AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField()))
            {
                addCounty(document, center);
            }
            if(AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_STATE.getField()))
            {
                addState(document, center);
            }
            // Must follow the neighbourhood, locality and city steps, since it only reads the maps
            // those steps filled.
            addFullName(document, center, localityNamesMap, cityNamesMap, neighbourNamesMap);

            addPoint(document, center, context.getArea());

            addPostalCode(document, center);
            addType(document, center.getType());
            addCountry(document, country);
            addVdeFlag(center.getNameList(), document, country);
            addExtInfo(center,center.getNeighbourhoodList(), document);
            // The mask code is written only when the country enables the stored capital mask
            // field, independent of the level gates above.
            if(AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_STORED_CAPITAL_MASK_VALUE.getField()))
            {
                addMaskCode(document,center);
            }


        }
        catch (SQLException e)
        {
            // Failure is logged rather than rethrown. The document keeps whatever fields were
            // added before the exception and is still returned below.
            logger.error(e.getMessage(), e);
        }
        // The single-element list is immutable; callers cannot append further documents to it.
        return Collections.singletonList(document);
    }

    /**
     * Indexes every name of every city attached to the center. Names the region cache resolves get
     * exact, body and alias fields. Every name, resolved or not, gets a store field and a
     * gram-exact field and is recorded in namesMap for the full name.
     */
    @Override
    protected void addCity(UnifiedInputDocument document, TgAdminCenter center, Map<String, Set<String>> namesMap)
    {
        // With no cities, nothing is indexed and namesMap stays empty, which later suppresses the
        // full name.
        if (CollectionUtils.isEmpty(center.getCityList()))
        {
            return;
        }
        ACCountry country = center.getAcCountry();
        List<String> searchedLanguage = LanguageConfigHelper.getSearchedLanguage(country);
        Set<String> cityTngNames = new HashSet<>();

        // The first pass collects the names of all cities before any are indexed, so the suffix
        // and alias helpers below can compare each name against the complete set.
        for (TgAdmin city : center.getCityList())
        {
            for (TgName name : city.getNameList())
            {
                cityTngNames.add(name.getName());
            }
        }

        for (TgAdmin city : center.getCityList())
        {
            for (TgName name : city.getNameList())
            {
                // The cache is chosen by country and parsed language. A null result means the name
                // has no standardized admin entry, which skips the whole block at the null check
                // below.
                Admin cityAdmin = StdCacheManager.getRegionCache(country, ACLanguage.parse(name.getLanguage())).getStdAdmin(name.getName());
                String language = name.getLanguage();

                // These helpers run before the null check, so they apply to names the cache does
                // not resolve as well.
                addTnCity(document, name, country);
                removeAdminSuffixForCN(name, document, AddressSchema.STR_INDEXED_CITY_EXACT.getField(), AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY, language),
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_STORE, language), cityTngNames, country);
                removeAdminSuffixForTW(name, document, AddressSchema.STR_INDEXED_CITY_EXACT.getField(), AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_STORE, language),
                        cityTngNames, country);
                addMinorityAdminAliasForCN(name, document, AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY.getField(), language), AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_STORE.getField(), language),
                        cityTngNames, country);

                if (cityAdmin != null)
                {

                    // Language-specific indexed and body fields are written only for the country's
                    // searched languages. Exact-match fields below are added for every language.
                    if (searchedLanguage.contains(language))
                    {
                        document.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY, language), cityAdmin.getBody());
                        document.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_BODY, language), cityAdmin.getBody());
                        addSZMIndexForChina(document, AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY, language), name, country);
                        addInitSoundIndexForKorea(document, AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY, language), name, country);
                        // The original name is added as an extra body value only when it differs
                        // from the body ignoring case. For example, body "springfield" and
                        // original "Springfield" add nothing extra.
                        if (!cityAdmin.getBody().equalsIgnoreCase(cityAdmin.getOriginalName()))
                        {
                            document.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_BODY.getField(), language), cityAdmin.getOriginalName());
                        }
                        if(StringUtils.isNotEmpty(cityAdmin.getDirection()))
                        {
                            document.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_BODY.getField(), language),
                                    KnowledgeHelper.getBodyWithDirection(cityAdmin));
                        }
                    }

                    // The exact field receives both the raw name and the standardized admin's
                    // string form.
                    document.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), name.getName());
                    document.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), cityAdmin.toString());
                    // A variant with prepositions stripped is added only when it actually differs
                    // from the raw name, which avoids a duplicate value.
                    String tempCityName = getNoPrepositionName(name.getLanguage(),name.getName(),country);
                    if(!tempCityName.equals(name.getName()))
                    {
                        document.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), tempCityName);
                    }
                    // Tagger aliases are searchable as exact city values and are also stored under
                    // the alias language with their own store formatting.
                    List<String> cityAliasNames = CityAdminTaggerUtil.getCityAliasNames(country, name.getName());
                    if (CollectionUtils.isNotEmpty(cityAliasNames))
                    {
                        for (String aliasName : cityAliasNames)
                        {
                            document.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), aliasName);
                            document.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_CITY, RichField.ALIAS_LANGUAGE), getAdminAliasStoreName(aliasName));
                        }
                    }
                    // The diacritic-normalized form feeds both exact and gram-exact fields. Blank
                    // results are skipped.
                    final String normalizedValue = DiacriticsHelper.getInstance().normalizeName(name.getName(), name.getLanguage());
                    if (StringUtils.isNotBlank(normalizedValue))
                    {
                        document.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), normalizedValue);
                        document.addField(AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(), normalizedValue);
                    }
                }
                // These three steps sit outside the null check, so unresolved names are still
                // stored, gram-indexed and made available for full-name pairing.
                document.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_CITY, language), getAdminStoreName(city, name, country));
                document.addField(AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(), name.getName());
                addValue2Map(language, name.getName(), namesMap);
            }
        }
    }

    /**
     * Mirrors addCity for the center's localities, with some differences. The suffix and alias
     * helpers run only for resolved names. A special CN alias step is added. Alias lookups also
     * draw on the center's city names and higher-level admins.
     */
    @Override
    protected void addLocality(final UnifiedInputDocument document, final TgAdminCenter center, Map<String, Set<String>> namesMap)
    {
        ACCountry country = center.getAcCountry();
        List<String> searchedLanguage = LanguageConfigHelper.getSearchedLanguage(country);
        // The set of every locality name is built first so the helpers see all of the center's
        // localities when they process each name.
        Set<String> localityTngNames = new HashSet<>();

        for (TgAdmin locality : center.getLocalityList())
        {
            for (TgName name : locality.getNameList())
            {
                localityTngNames.add(name.getName());
            }
        }

        List<TgAdmin> cityList = center.getCityList();
        // The higher-level admin list comes from the center's cities and is reused for every
        // locality name in the admin alias lookup below.
        List<String> highLevelAdminList = getHighLevelAdmins(cityList);

        for (TgAdmin locality : center.getLocalityList())
        {
            for (TgName name : locality.getNameList())
            {
                ACLanguage language = ACLanguage.parse(name.getLanguage());
                RegionStdCache regionStdCache = StdCacheManager.getRegionCache(country, language);
                Admin localityAdmin = regionStdCache.getStdAdmin(name.getName());
                // Unlike addCity, the CN/TW suffix and alias helpers live inside this check, so
                // unresolved locality names get none of them.
                if (localityAdmin != null)
                {
                    addTnLocality(document, name, country);
                    removeAdminSuffixForCN(name, document, AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(),
                            AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(), name.getLanguage()),
                            AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(), name.getLanguage()), localityTngNames, country);
                    removeAdminSuffixForTW(name, document, AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(),
                            AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(), name.getLanguage()), localityTngNames, country);
                    addMinorityAdminAliasForCN(name, document, AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(),
                            AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(), name.getLanguage()),
                            AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(), name.getLanguage()), localityTngNames, country);
                    addSpecialAliasForCN(name, document, AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(),
                            AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(), name.getLanguage()),
                            AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(), name.getLanguage()), localityTngNames, country);
                    final String normalizedValue = DiacriticsHelper.getInstance().normalizeName(name.getName(), name.getLanguage());
                    if (StringUtils.isNotBlank(normalizedValue))
                    {
                        document.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), normalizedValue);
                        document.addField(AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField(), normalizedValue);
                    }

                    if (searchedLanguage.contains(name.getLanguage()))
                    {
                        document.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(), name.getLanguage()), localityAdmin.getBody());
                        document.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY.getField(), name.getLanguage()), localityAdmin.getBody());
                        addSZMIndexForChina(document, AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(), name.getLanguage()), name, country);
                        addInitSoundIndexForKorea(document, AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(), name.getLanguage()), name, country);
                        if (!localityAdmin.getBody().equalsIgnoreCase(localityAdmin.getOriginalName()))
                        {
                            document.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY.getField(), name.getLanguage()), localityAdmin.getOriginalName());
                        }
                        // Aliases depend on both the locality name and the center's city names.
                        // Here they go into the body field; the same lookup runs again below for
                        // the exact field. getCityNames rebuilds the city name list on each call.
                        Set<String> alias = LocalityAliasUtil.getLocalityAliasNames(country, name.getName(), getCityNames(center.getCityList()));
                        if (CollectionUtils.isNotEmpty(alias))
                        {
                            for (String admin : alias)
                            {
                                document.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY.getField(), name.getLanguage()), admin);
                            }
                        }
                        // Tagger aliases for searched languages go into both the exact field and
                        // the alias store field. The later tagger loop adds them to the exact
                        // field again for every language.
                        List<String> localityAliasNames = LocalityAdminTaggerUtil.getLocalityAliasNames(country, name.getName());
                        if (CollectionUtils.isNotEmpty(localityAliasNames))
                        {
                            for (String admin : localityAliasNames)
                            {
                                document.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), admin);
                                document.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_LOCALITY, RichField.ALIAS_LANGUAGE), getAdminAliasStoreName(admin));
                            }
                        }
                        if(StringUtils.isNotEmpty(localityAdmin.getDirection()))
                        {
                            document.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY.getField(), name.getLanguage()),
                                    KnowledgeHelper.getBodyWithDirection(localityAdmin));
                        }
                    }
                }

                // Every locality name is stored regardless of resolution. Unlike cities, the store
                // name is built from the name and country only.
                document.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_LOCALITY, name.getLanguage()), getAdminStoreName(name, country));

                // Each admin alias is always added as an exact value. The body and alias-store
                // fields are added only when the global region check is KR, not the center's
                // country.
                Set<String> adminAliasNames = AdminAliasUtil.getAdminAlias(country, name.getName(), highLevelAdminList);
                if (CollectionUtils.isNotEmpty(adminAliasNames))
                {
                    for (String aliasName : adminAliasNames)
                    {
                        document.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), aliasName);
                        if (Region.is(Region.KR))
                        {
                            // The alias is resolved in the same region cache as the original name.
                            // Its body is indexed only if that lookup succeeds, but the alias
                            // store entry is added either way.
                            Admin admin = regionStdCache.getStdAdmin(aliasName);

                            if (admin != null)
                            {
                                document.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY, language.getLanguage()), admin.getBody());
                                document.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY, language.getLanguage()), admin.getBody());
                            }
                            document.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_LOCALITY, RichField.ALIAS_LANGUAGE), getAdminAliasStoreName(aliasName));
                        }
                    }

                }
                List<String> localityTaggerNames = LocalityAdminTaggerUtil.getLocalityAliasNames(country, name.getName());
                if (CollectionUtils.isNotEmpty(localityTaggerNames))
                {
                    for (String aliasName : localityTaggerNames)
                    {
                        document.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), aliasName);
                    }
                }
                // The raw name, its no-preposition variant when it differs, and the gram-exact
                // value are added for every locality name.
                document.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), name.getName());
                String tempLocalityName = getNoPrepositionName(name.getLanguage(),name.getName(),country);
                if(!tempLocalityName.equals(name.getName()))
                {
                    document.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), tempLocalityName);
                }
                // The standardized string form is available only for resolved names.
                if (localityAdmin != null)
                {
                    document.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), localityAdmin.toString());
                }
                document.addField(AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField(), name.getName());
                // The city-dependent aliases are added to the exact field for every name, resolved
                // or not and in any language.
                Set<String> alias = LocalityAliasUtil.getLocalityAliasNames(country, name.getName(), getCityNames(center.getCityList()));
                if (CollectionUtils.isNotEmpty(alias))
                {
                    for (String admin : alias)
                    {
                        document.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), admin);
                    }
                }
                // Records the name for full-name pairing under its raw language code.
                addValue2Map(name.getLanguage(), name.getName(), namesMap);
            }
        }
    }

    /**
     * Returns early when the center has no neighbourhood list, but the names indexed are the
     * center's own names, not entries of that list. Each name is looked up in the region cache for
     * its country and language.
     */
    @Override
    protected void addNeighbourhood(final UnifiedInputDocument document, final TgAdminCenter center, Map<String, Set<String>> namesMap)
    {
        if (CollectionUtils.isEmpty(center.getNeighbourhoodList()))
        {
            return;
        }
        ACCountry country = center.getAcCountry();

        List<String> searchedLanguage = LanguageConfigHelper.getSearchedLanguage(country);

        for (TgName name : center.getNameList())
        {
            // The parsed language selects the cache and builds field names. The searched-language
            // test below uses the raw language string instead.
            ACLanguage language = ACLanguage.parse(name.getLanguage());
            RegionStdCache regionStdCache = StdCacheManager.getRegionCache(country, language);
            Admin neighbourhoodAdmin = regionStdCache.getStdAdmin(name.getName());
            if (neighbourhoodAdmin != null)
            {
                addTnNeighbourhood(document, name, country);
                // The diacritic-normalized value is added only for resolved names and only when it
                // is not blank.
                final String normalizedValue = DiacriticsHelper.getInstance().normalizeName(name.getName(), language.getLanguage());
                if (StringUtils.isNotBlank(normalizedValue))
                {
                    document.addField(AddressSchema.STR_INDEXED_NEIGHBOURHOOD_EXACT.getField(), normalizedValue);
                    document.addField(AddressSchema.STR_INDEXED_NEIGHBOURHOOD_GRAM_EXACT.getField(), normalizedValue);
                }
                // Body fields, including the direction-qualified body when the admin has a
                // direction, are written only for searched languages.
                if (searchedLanguage.contains(name.getLanguage()))
                {
                    document.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_NEIGHBOURHOOD.getField(), language.getLanguage()), neighbourhoodAdmin.getBody());
                    document.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_NEIGHBOURHOOD_BODY.getField(), language.getLanguage()), neighbourhoodAdmin.getBody());
                    if(StringUtils.isNotEmpty(neighbourhoodAdmin.getDirection()))
                    {
                        document.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_NEIGHBOURHOOD_BODY.getField(), language.getLanguage()),
                                KnowledgeHelper.getBodyWithDirection(neighbourhoodAdmin));
                    }
                }

                // The standardized string form goes into the exact field for any language once the
                // name resolves.
                document.addField(AddressSchema.STR_INDEXED_NEIGHBOURHOOD_EXACT.getField(), neighbourhoodAdmin.toString());
            }

            // These steps run for every name, resolved or not, so each name is stored, matchable
            // exactly and by n-gram, and recorded for full-name pairing.
            document.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_NEIGHBOURHOOD, language.getLanguage()), getAdminStoreName(name, country));
            document.addField(AddressSchema.STR_INDEXED_NEIGHBOURHOOD_EXACT.getField(), name.getName());
            String tempNeighbourName = getNoPrepositionName(language.getLanguage(),name.getName(),country);
            if(!tempNeighbourName.equals(name.getName()))
            {
                document.addField(AddressSchema.STR_INDEXED_NEIGHBOURHOOD_EXACT.getField(), tempNeighbourName);
            }
            document.addField(AddressSchema.STR_INDEXED_NEIGHBOURHOOD_GRAM_EXACT.getField(), name.getName());
            addValue2Map(language.getLanguage(), name.getName(), namesMap);
        }

    }


    /**
     * Emits every combination of neighbourhood, locality, city and state names that share the
     * state name's language, as "neighbour locality city state" in lower case. For example,
     * English state "Ohio", city "Columbus", locality "Downtown" and neighbourhood "Short North"
     * yield "short north downtown columbus ohio". With one city, two localities and three
     * neighbourhoods in that language, six values are added per state name.
     */
    private void addFullName(UnifiedInputDocument document, TgAdminCenter center, Map<String, Set<String>> localityNamesMap, Map<String, Set<String>> cityNamesMap, Map<String, Set<String>> neighbourNamesMap)
    {
        // No state, no full name.
        final TgAdmin stateAdmin = center.getState();
        // A missing state or a state with no names yields no full-name values at all.
        if (null == stateAdmin || CollectionUtils.isEmpty(stateAdmin.getNameList())) {
            return;
        }

        for(TgName stateName : stateAdmin.getNameList()){
            String stateNameLanguage = stateName.getLanguage();
            /**
             * For pattern: Neighbourhood locality city state may not exists.
             * So we should generate pairs by specific language to prevent some cockles.
             */
            if(cityNamesMap.containsKey(stateNameLanguage))
            {
                // If any of the three maps lacks the state name's language, no combination is
                // produced for that state name. Other state names may still match.
                for (String city : cityNamesMap.get(stateNameLanguage))
                {
                    if(localityNamesMap.containsKey(stateNameLanguage))
                    {
                        for (String locality : localityNamesMap.get(stateNameLanguage))
                        {
                            if(neighbourNamesMap.containsKey(stateNameLanguage))
                            {
                                for (String neighbour : neighbourNamesMap.get(stateNameLanguage))
                                {
                                    String fullName = neighbour + " " + locality + " " + city + " " + stateName.getName();
                                    fullName = fullName.toLowerCase(Locale.ROOT);
                                    document.addField(AddressSchema.STR_INDEXED_FULL_NAME.getField(), fullName);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the city name,which is used for alias name
     *
     * @param cityList
     */
    private List<String> getCityNames(List<TgAdmin> cityList)
    {
        // Returns a fresh mutable list. It is empty for a null or empty city list and otherwise
        // holds every name of every city in order, duplicates included.
        List<String> cityNames = new ArrayList<>();
        if (CollectionUtils.isEmpty(cityList))
        {
            return cityNames;
        }
        for (TgAdmin tgAdmin : cityList)
        {
            for (TgName tgName : tgAdmin.getNameList())
            {
                cityNames.add(tgName.getName());
            }
        }
        return cityNames;
    }

    /**
     * Reports this builder's position in the admin hierarchy to the base class.
     */
    @Override
    protected AdminLevel getAdminLevel() { return AdminLevel.NEIGHBORHOOD; }

}
