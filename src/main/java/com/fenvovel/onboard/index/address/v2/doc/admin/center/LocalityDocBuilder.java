/*
 * Builds the single search-index document for an administrative center at locality level, filling
 * id, country, optional state, city, county and mask-code fields, postal code, locality names,
 * point, full names, population, type and boundary. The build method runs a fixed sequence of add
 * steps, and addCity and addLocality record each name they index into per-language maps that
 * addFullName later combines with the state names into lowercased full-name strings. City and
 * locality names are expanded into many variants: standardized bodies, original and direction
 * forms, preposition-free and diacritic-normalized names, knowledge-base and tagger aliases,
 * translated names, and CN/TW suffix-stripped forms. Chinese centers whose name is repeated by a
 * sub-level locality are skipped entirely.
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
import com.fenvovel.onboard.db.model.TgTranslatedName;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.doc.HierarchicalDocBuilder;
import com.fenvovel.onboard.index.knowledge.cityalias.CityAliasUtil;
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
 * Specializes the hierarchical builder for admin-center rows by overriding city, locality and
 * translated-locality indexing and by reporting the LOCALITY admin level.
 */
public class LocalityDocBuilder extends HierarchicalDocBuilder<TgAdminCenter> {
    private static final Logger logger = org.apache.log4j.Logger.getLogger(LocalityDocBuilder.class);


    /**
     * Locality and salvage-locality schema types, kept as protected non-final fields so a subclass
     * can read or replace them.
     */
    protected AddressSchema typeLocality = AddressSchema.STR_TYPE_LOCALITY;
    protected AddressSchema typeSalvageLocality = AddressSchema.STR_TYPE_SALVAGE_LOCALITY;

    /**
     * Returns null when ignore rejects the record, otherwise a one-element list. Each optional
     * admin level is added only if AdminConfigurationHelper enables its field for this product and
     * country. A SQLException from any step is logged, and the document built up to that point is
     * still returned, so fields from later steps may be missing.
     */
    @Override
    public List<UnifiedInputDocument> build(TgAdminCenter tgLocality, IndexingContext context) {
        ACCountry country = tgLocality.getAcCountry();
        UnifiedInputDocument doc = new UnifiedInputDocument();
        Map<String, Set<String>> cityMap = null;
        Map<String, Set<String>> localityMap = null;
        try {
            if (ignore(tgLocality)) {
                return null;
            }

            //id
            addId(doc, tgLocality.getId());

            //admin name
            localityMap = new HashMap<>();
            // Both maps are keyed by language and collect every indexed name; addCity and
            // addLocality must fill them before addFullName reads them, so this ordering of calls
            // has to be kept.
            cityMap = new HashMap<>();

            //country
            addCountry(doc, country);

            //state
            if (AdminConfigurationHelper.getInstance(context.getProduct()).isEnable(country, AddressSchema.STR_INDEXED_STATE.getField())) {
                // The state fields depend on this flag, but addFullName reads the center's state
                // directly, so full names are built even when the state field is disabled.
                addState(doc, tgLocality);
            }

            //city
            if (AdminConfigurationHelper.getInstance(context.getProduct()).isEnable(country, AddressSchema.STR_INDEXED_CITY.getField())) {
                // When the city field is disabled, cityMap stays empty and addFullName then
                // produces no full names at all.
                addCity(doc, tgLocality, cityMap);
            }

            //county
            if (AdminConfigurationHelper.getInstance(context.getProduct()).isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField())) {
                addCounty(doc, tgLocality);
            }

            //mask code
            if (AdminConfigurationHelper.getInstance(context.getProduct()).isEnable(country, AddressSchema.STR_STORED_CAPITAL_MASK_VALUE.getField())) {
                addMaskCode(doc, tgLocality);
            }

            //postal code
            addPostalCode(doc, tgLocality);

            //locality
            addLocality(doc, tgLocality, localityMap);

            //city state
            addCityState(doc, country);

            //point
            addPoint(doc, tgLocality, context.getArea());

            //full name
            addFullName(doc, tgLocality, localityMap, cityMap);

            //population
            addPopulation(doc, tgLocality.getPopulation());

            //type
            addType(doc, tgLocality.getType());

            addExtInfo(tgLocality, tgLocality.getLocalityList(), doc);

            addVdeFlag(tgLocality.getNameList(), doc, country);

            //admin boundary
            super.addAdminBoundary(doc, tgLocality);


        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        // Collections.singletonList returns an immutable list, so callers cannot append further
        // documents to it.
        return Collections.singletonList(doc);

    }

    /**
     * Only Chinese centers can be skipped. The method returns true when any locality in the
     * center's locality list carries a name identical to one of the center's own names and that
     * locality's admin level has a sub-level above zero. For example, a center named X with a
     * locality also named X at sub-level 1 is skipped, while the same match at sub-level 0 is
     * kept. Names are compared exactly and across all languages.
     */
    private boolean ignore(TgAdminCenter tgLocality) {
        if (ACCountry.CHINA.equals(tgLocality.getAcCountry())) {
            Set<String> names = new HashSet<>();
            for (TgName name : tgLocality.getNameList()) {
                names.add(name.getName());
            }
            for (TgAdmin locality : tgLocality.getLocalityList()) {
                for (TgName name : locality.getNameList()) {
                    if (names.contains(name.getName())) {
                        if (locality.getAdminLevel().getSubLevel() > 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Indexes every name of every city in the center's city list, and returns without touching the
     * document or countMap when that list is null or empty. Names that resolve to a standardized
     * admin in the country/language region cache get the full set of exact, body, alias and
     * normalized variants. Names that do not resolve still get their store value, a gram-exact
     * entry and a countMap entry, which feeds addFullName.
     */
    @Override
    protected void addCity(UnifiedInputDocument document, TgAdminCenter tgAdminCenter, Map<String, Set<String>> countMap) {
        if (CollectionUtils.isEmpty(tgAdminCenter.getCityList())) {
            return;
        }

        //add City
        ACCountry country = tgAdminCenter.getAcCountry();
        List<String> currentLanguage = LanguageConfigHelper.getSearchedLanguage(country);
        // Holds all city names across all cities and languages; it is passed as the comparison set
        // to the CN and TW suffix and alias helpers below.
        Set<String> cities = new HashSet<>();
        for (TgAdmin city : tgAdminCenter.getCityList()) {
            for (TgName name : city.getNameList()) {
                cities.add(name.getName());
            }
        }
        for (TgAdmin city : tgAdminCenter.getCityList()) {
            for (TgName name : city.getNameList()) {
                ACLanguage language = ACLanguage.parse(name.getLanguage());
                // The cache is chosen per name language, so the same city can resolve in one of
                // its languages and fail in another.
                RegionStdCache regionCache = StdCacheManager.getRegionCache(country, language);
                Admin stdAdmin = regionCache.getStdAdmin(name.getName());
                String languageStr = name.getLanguage();

                // Translated city names are indexed before the suffix and standardization steps,
                // whether or not this name resolves.
                addTnCity(document, name, country);

                // For CN city ,e.g: 北京市 → 北京
                removeAdminSuffixForCN(name, document, AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY, languageStr),
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_STORE, languageStr),
                        cities,
                        country);
                // For tw city/locality ,e.g: 台北市 \ 松山区→台北\松山
                removeAdminSuffixForTW(name, document, AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_STORE, languageStr),
                        cities, country);
                // For cn minority admin alias, e.g 恩施土家苗族自治州 - 恩施州
                addMinorityAdminAliasForCN(name, document, AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY.getField(), languageStr),
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_STORE.getField(), languageStr),
                        cities,
                        country);

                if (stdAdmin != null) {
                    // Body fields are written only for languages the country is configured to
                    // search; the exact-match fields after this block are filled for every
                    // language.
                    if (currentLanguage.contains(languageStr)) {
                        document.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY, languageStr), stdAdmin.getBody());
                        document.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_BODY, languageStr), stdAdmin.getBody());
                        addSZMIndexForChina(document, AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY, languageStr), name, country);
                        addInitSoundIndexForKorea(document, AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY, languageStr), name, country);
                        // The original name is added as an extra body only when it differs from
                        // the body ignoring case, which avoids writing the same token twice.
                        if (!stdAdmin.getBody().equalsIgnoreCase(stdAdmin.getOriginalName())) {
                            document.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_BODY.getField(), languageStr), stdAdmin.getOriginalName());
                        }
                        if (StringUtils.isNotEmpty(stdAdmin.getDirection())) {
                            document.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_BODY.getField(), languageStr), KnowledgeHelper.getBodyWithDirection(stdAdmin));
                        }
                    }
                    // add self name and std name
                    document.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), name.getName());
                    // The self name and standardized string reach the exact field only when
                    // standardization succeeded; the raw name still reaches the gram-exact field
                    // below either way.
                    document.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), stdAdmin.toString());

                    // add name without preposition
                    String noPrepositionName = getNoPrepositionName(name.getLanguage(), name.getName(), country);
                    // Only a form that differs from the raw name is added, so names without a
                    // stripped preposition produce no extra entry.
                    if (!noPrepositionName.equals(name.getName())) {
                        document.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), noPrepositionName);
                    }
                    // add city aliases from knowledge base
                    if (Region.is(Region.KR)) {
                        List<String> cityAliases = CityAliasUtil.getCityAliasNames(country, name.getName());
                        if (CollectionUtils.isNotEmpty(cityAliases)) {
                            for (String alias : cityAliases) {
                                document.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), alias);
                            }
                        }
                    }
                    // add admin aliases
                    List<String> adminAliases = CityAdminTaggerUtil.getCityAliasNames(country, name.getName());
                    if (CollectionUtils.isNotEmpty(adminAliases)) {
                        for (String adminAlias : adminAliases) {
                            document.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), adminAlias);
                            // Alias store values use RichField.ALIAS_LANGUAGE instead of the
                            // name's language, keeping them apart from the normal per-language
                            // store field.
                            document.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_CITY, RichField.ALIAS_LANGUAGE), getAdminAliasStoreName(adminAlias));
                        }
                    }
                    //Diacritic normalize
                    String normalizedName = DiacriticsHelper.getInstance().normalizeName(name.getName(), name.getLanguage());
                    // A blank normalization result is skipped so no empty token is indexed.
                    if (StringUtils.isNotBlank(normalizedName)) {
                        document.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), normalizedName);
                        document.addField(AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(), normalizedName);
                    }
                }
                //for normal city store
                document.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_CITY, languageStr), getAdminStoreName(city, name, country));
                document.addField(AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(), name.getName());
                // Records the raw name under its language for the city-by-locality combination
                // done in addFullName.
                addValue2Map(languageStr, name.getName(), countMap);
            }
        }
    }






    /**
     * Indexes the center's own names, not its locality list, as the locality level; the locality
     * list names only serve as the comparison set for the CN/TW helpers. Names with a standardized
     * admin get translated names, suffix-stripped, minority and special alias forms,
     * diacritic-normalized forms and, for searched languages, body and alias fields. Every name,
     * resolved or not, gets its store value, higher-level and tagger aliases, self,
     * preposition-free and knowledge-base alias entries in the exact field, and a localityMap
     * entry.
     */
    @Override
    protected void addLocality(UnifiedInputDocument doc, TgAdminCenter tgLocality, Map<String, Set<String>> localityMap) {
        if (CollectionUtils.isEmpty(tgLocality.getLocalityList())) {
            return;
        }

        //add locality
        ACCountry country = tgLocality.getAcCountry();
        List<String> currentLanguage = LanguageConfigHelper.getSearchedLanguage(country);
        Set<String> localities = new HashSet<>();
        for (TgAdmin locality : tgLocality.getLocalityList()) {
            for (TgName name : locality.getNameList()) {
                localities.add(name.getName());
            }
        }
        // Higher-level admin names from the city list, passed to AdminAliasUtil below as the
        // context for alias lookup.
        List<String> cities = getHighLevelAdmins(tgLocality.getCityList());
        for (TgName name : tgLocality.getNameList()) {
            ACLanguage language = ACLanguage.parse(name.getLanguage());
            RegionStdCache regionCache = StdCacheManager.getRegionCache(country, language);
            // A null result skips the whole enriched block that follows but not the plain entries
            // after it.
            Admin stdAdmin = regionCache.getStdAdmin(name.getName());

            if (stdAdmin != null) {
                //For advanced index
                addTnLocality(doc, name, country);

                // For CN locality ,e.g: 徐家汇街道办事处→ 徐家汇
                removeAdminSuffixForCN(name, doc, AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(),
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(), name.getLanguage()),
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(), name.getLanguage()),
                        localities,
                        country);
                // For tw city/locality ,e.g: 台北市 \ 松山区→台北\松山
                removeAdminSuffixForTW(name, doc, AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(),
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(), name.getLanguage()),
                        localities, country);

                addMinorityAdminAliasForCN(name, doc, AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(),
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(), name.getLanguage()),
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(), name.getLanguage()),
                        localities,
                        country);

                addSpecialAliasForCN(name, doc, AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(),
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(), name.getLanguage()),
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(), name.getLanguage()),
                        localities,
                        country);

                //Diacritic normalize
                String normalizedName = DiacriticsHelper.getInstance().normalizeName(name.getName(), name.getLanguage());
                if (StringUtils.isNotBlank(normalizedName)) {
                    doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), normalizedName);
                    doc.addField(AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField(), normalizedName);
                }
                // Body, initial-sound, alias and direction fields are limited to the country's
                // searched languages.
                if (currentLanguage.contains(name.getLanguage())) {
                    doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(), name.getLanguage()), stdAdmin.getBody());
                    doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY.getField(), name.getLanguage()), stdAdmin.getBody());
                    addSZMIndexForChina(doc,AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(),name.getLanguage()),name,country);
                    addInitSoundIndexForKorea(doc,AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(),name.getLanguage()),name,country);
                    if (!stdAdmin.getBody().equalsIgnoreCase(stdAdmin.getOriginalName())) {
                        doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY.getField(), name.getLanguage()), stdAdmin.getOriginalName());
                    }
                    //add locality aliases
                    Set<String> localityAlias = LocalityAliasUtil.getLocalityAliasNames(country, name.getName(), getCityNames(tgLocality.getCityList()));
                    if (CollectionUtils.isNotEmpty(localityAlias)) {
                        for (String alias : localityAlias) {
                            doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY.getField(), name.getLanguage()), alias);
                        }
                    }
                    //Add admin aliases
                    List<String> adminAliases = LocalityAdminTaggerUtil.getLocalityAliasNames(country, name.getName());
                    if (CollectionUtils.isNotEmpty(adminAliases)) {
                        for (String adminAliase : adminAliases) {
                            doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), adminAliase);
                            doc.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_LOCALITY, RichField.ALIAS_LANGUAGE), getAdminAliasStoreName(adminAliase));
                        }
                    }
                    if (StringUtils.isNotEmpty(stdAdmin.getDirection())) {
                        doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY.getField(), name.getLanguage()), KnowledgeHelper.getBodyWithDirection(stdAdmin));
                    }
                }
            }
            //for normal locality store
            doc.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_LOCALITY, name.getLanguage()), getAdminStoreName(name, country));
            //add admin aliases based on the higher level admins.
            Set<String> adminAlias = AdminAliasUtil.getAdminAlias(country, name.getName(), cities);
            // Aliases from AdminAliasUtil go to the exact field in every region; in KR they are
            // also resolved against the same region cache, adding body fields when they
            // standardize and always adding an alias-language store value.
            if (CollectionUtils.isNotEmpty(adminAlias)) {
                for (String alias : adminAlias) {
                    doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), alias);
                    if(Region.is(Region.KR)){
                        // regionCache and language come from the original name, so the alias is
                        // resolved in that name's language rather than its own.
                        Admin admin = regionCache.getStdAdmin(alias);
                        if (admin != null) {
                            doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY, language.getLanguage()), admin.getBody());
                            doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY, language.getLanguage()), admin.getBody());
                        }
                        // add alias store name
                        doc.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_LOCALITY, RichField.ALIAS_LANGUAGE),
                                getAdminAliasStoreName(alias));
                    }
                }
            }
            // add admin aliases
            List<String> adminAliases = LocalityAdminTaggerUtil.getLocalityAliasNames(country, name.getName());
            // Unlike the block above, this adds tagger aliases for every name, including
            // unresolved ones and non-searched languages, and writes no alias store value.
            if (CollectionUtils.isNotEmpty(adminAliases)) {
                for (String adminAliase : adminAliases) {
                    doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), adminAliase);
                }
            }

            // add self name
            doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), name.getName());

            // add name without preposition
            String PropositionName = getNoPrepositionName(name.getLanguage(), name.getName(), country);
            if (!PropositionName.equals(name.getName())) {
                doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), PropositionName);
            }
            // The standardized string is added only when resolution succeeded; the self name above
            // is added either way.
            if (stdAdmin != null) {
                // add std name
                doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), stdAdmin.toString());
            }
            doc.addField(AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField(), name.getName());
            //add locality aliases from knowledge base.
            Set<String> cityAliases = LocalityAliasUtil.getLocalityAliasNames(country, name.getName(), getCityNames(tgLocality.getCityList()));
            if (CollectionUtils.isNotEmpty(cityAliases)) {
                for (String aliase : cityAliases) {
                    doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), aliase);
                }
            }
            // Records the raw name under its language so addFullName can pair it with cities of
            // the same language.
            addValue2Map(name.getLanguage(), name.getName(), localityMap);
        }
    }


    /**
     * Returns early when the center has no state or the state has no names. For each state name it
     * pairs every city and every locality recorded in the same language, so 2 cities and 3
     * localities in English under one English state name yield 6 full-name values. Outside CN the
     * parts are joined locality, city, state with spaces, e.g. Hollywood, Los Angeles, California
     * gives "hollywood los angeles california"; in CN they are concatenated state, city, locality
     * without spaces. A language missing from either map produces nothing.
     */
    private void addFullName(UnifiedInputDocument doc, TgAdminCenter admin, Map<String, Set<String>> localityMap, Map<String, Set<String>> cityMap) {
        boolean hit = false;
        TgAdmin stateAdmin = admin.getState();
        if (stateAdmin == null || CollectionUtils.isEmpty(stateAdmin.getNameList())) {
            return;
        }
        for (TgName name : stateAdmin.getNameList()) {
            String lang = name.getLanguage();

            if (cityMap.containsKey(lang)) {
                for (String city : cityMap.get(lang)) {
                    if (localityMap.containsKey(lang)) {
                        for (String locality : localityMap.get(lang)) {
                            String fullName = null;
                            // The order and separator depend on the running region, not on the
                            // record's country.
                            if (!Region.is(Region.CN)) {
                                fullName = (locality + " " + city + " " + name.getName()).toLowerCase(Locale.ROOT);
                            } else { //for CN
                                fullName = (name.getName() + city + locality).toLowerCase(Locale.ROOT);
                            }
                            doc.addField(AddressSchema.STR_INDEXED_FULL_NAME.getField(), fullName);
                        }
                    }
                }
            }

        }
        if (hit) {
            doc.addField(AddressSchema.STR_STORED_TOP.getField(), "Y");
        }
    }


	/**
	 * Runs only for countries with a translated-name language map, and only for translated names
	 * whose language that map lists for the country. Each accepted translation goes through
	 * getNormalizedCityName into the locality and body fields of its own language, raw into the
	 * exact and gram-exact fields, and through getTnStoreName into that language's store field.
	 * Standardization uses the cache of the original name's language, and the standardized string
	 * is added only when it resolves.
	 */
	@Override
	protected void addTnLocality(UnifiedInputDocument doc, TgName name, ACCountry country) {
		if (LanguageConfigHelper.getTnLanguageMap().containsKey(country)) {
			RegionStdCache regionCache = StdCacheManager.getRegionCache(country, ACLanguage.parse(name.getLanguage()));
			for (TgTranslatedName tgTranslatedName : name.getTransNameList()) {
				ACLanguage language = ACLanguage.parse(tgTranslatedName.getLanguage());
				String transName = tgTranslatedName.getName();
				if (LanguageConfigHelper.getTnLanguageMap().get(country).contains(language)) {
					doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(), language.getLanguage()),
							getNormalizedCityName(tgTranslatedName.getName(), country, language));
					doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY.getField(), language.getLanguage()),
							getNormalizedCityName(transName, country, language));
					doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), transName);
					Admin transStdAdmin = regionCache.getStdAdmin(transName);
					if (transStdAdmin != null) {
						doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), transStdAdmin.toString());
					}
					doc.addField(AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField(), transName);
					doc.addField(
							AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(), language.getLanguage()),
							getTnStoreName(name, transName));
				}
			}
		}
	}

	/**
	 * Flattens every name of every city into one list in iteration order, keeping duplicates; a
	 * null or empty city list yields an empty mutable list.
	 */
	private List<String> getCityNames(List<TgAdmin> citys)
    {
        List<String> names = new ArrayList<>();
        if (CollectionUtils.isEmpty(citys))
        {
            return names;
        }
        for (TgAdmin city : citys)
        {
            for (TgName name : city.getNameList())
            {
                names.add(name.getName());
            }
        }
        return names;
    }
	
	/**
	 * Identifies the documents built here as LOCALITY level.
	 */
	@Override
	protected AdminLevel getAdminLevel() {
		return AdminLevel.LOCALITY;
	}
}
