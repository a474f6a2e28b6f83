/*
 * Builds one search-index document for a county-level admin center record, filling its id,
 * optional state, names, optional postal and mask codes, geohash, point, type, country, extension
 * info, vde flag and admin boundary. The build method drives a fixed sequence. Per-product,
 * per-country configuration switches the state, postal code and mask code groups on or off. A
 * region check picks the Korean name path here or the county path of the base class. The Korean
 * path writes each name, translation, standardized form and alias into tokenized, exact, gram and
 * stored fields. Each addField call appends, so one field can carry many values.
 */
package com.fenvovel.onboard.index.address.v2.doc.admin.center;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.utils.AdminAliasUtil;
import com.fenvovel.onboard.db.model.TgAdminCenter;
import com.fenvovel.onboard.db.model.TgName;
import com.fenvovel.onboard.db.model.TgTranslatedName;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.doc.HierarchicalDocBuilder;
import com.fenvovel.onboard.search.address.admintagger.CityAdminTaggerUtil;
import com.fenvovel.onboard.search.address.datatype.AdminLevel;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.query.knowledge.diacritic.DiacriticsHelper;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Indexes county records; getAdminLevel reports COUNTY to the hierarchical base class, and the
 * name-writing helpers used below come from that base.
 */
public class CountyDocBuilder extends HierarchicalDocBuilder<TgAdminCenter>
{
	private final static Logger logger = Logger.getLogger(CountyDocBuilder.class);

    protected AddressSchema type = AddressSchema.STR_TYPE_COUNTY;

    /**
     * Always returns a single-element list. If an SQLException escapes a step, it is logged and
     * the partly filled document is still returned. Fields added before the failure stay, and
     * later ones such as the boundary are absent.
     */
    @Override
    public List<UnifiedInputDocument> build(TgAdminCenter _obj, IndexingContext _context)
    {
        ACCountry ac = _obj.getAcCountry();
        UnifiedInputDocument doc = new UnifiedInputDocument();
        try
        {
            addId(doc, _obj.getId());

            // Configuration is fetched per product and checked against the record's country. A
            // group is written only when its schema field name is enabled for that country.
            if (AdminConfigurationHelper.getInstance(_context.getProduct())
                    .isEnable(ac, AddressSchema.STR_INDEXED_STATE.getField()))
            {
                addState(doc, _obj);
            }

            // Region.is tests the running region, not the record's country. Korean deployments use
            // addKorCounty, all others use the base addCounty.
            if (Region.is(Region.KR))
            {
                this.addKorCounty(doc, _obj);
            } else
            {
                this.addCounty(doc, _obj);
            }

            if (AdminConfigurationHelper.getInstance(_context.getProduct())
                    .isEnable(ac, AddressSchema.STR_INDEXED_POSTALCODE.getField()))
            {
                addPostalCode(doc, _obj);
            }
            if (AdminConfigurationHelper.getInstance(_context.getProduct())
                    .isEnable(ac, AddressSchema.STR_STORED_CAPITAL_MASK_VALUE.getField()))
            {
                addMaskCode(doc, _obj);
            }
            // Geohash, point, type, country, extension info and the vde flag have no configuration
            // guard and are added for every record.
            addGeoHash(doc, _obj.getGeohashSet(), ac);
            addPoint(doc, _obj, _context.getArea());
            addType(doc, _obj.getType());

            addCountry(doc, ac);
            addExtInfo(_obj, _obj.getCountyList(), doc);

            // add is vde
            addVdeFlag(_obj.getNameList(), doc, ac);

            // The admin boundary is added last, so an SQLException thrown earlier skips it.
            super.addAdminBoundary(doc, _obj);
        } catch (SQLException e)
        {
            logger.error(e.getMessage(), e);
        }

        return Collections.singletonList(doc);
    }

    /**
     * Writes county name fields for every TgName of the record. Some fields depend on whether the
     * name's language is searched for the country; exact, gram and stored fields are written for
     * every language.
     */
    protected void addKorCounty(UnifiedInputDocument _document, TgAdminCenter _obj)
    {
        ACCountry ac = _obj.getAcCountry();
        Map<String, Set<String>> languageNameExistsMap = new HashMap<String, Set<String>>();
        Set<String> enNameSet = new HashSet<String>();
        for (TgName name : _obj.getNameList())
        {
            enNameSet.add(name.getName());
        }
        // The state's higher-level names are resolved once and reused for each name's alias lookup
        // below.
        List<String> stateEnNameList = getHighLevelAdmins(_obj.getState());
        for (TgName name : _obj.getNameList())
        {
            ACLanguage language = ACLanguage.parse(name.getLanguage());

            String country_field = AddressSchema.getFieldName(
                    AddressSchema.STR_INDEXED_COUNTY.getField(), name.getLanguage());

            // duplicated filter
            if (languageNameExistsMap.containsKey(country_field)
                    && languageNameExistsMap.get(country_field).contains(name.getName()))
            {

            }

            // Translated names are written for every source name before the language check, so
            // translations are indexed even when the source language is not searched.
            addKorTnCounty(_document, name, ac);

            // Only searched languages get the tokenized per-language county field and the China
            // initial-letter and Korea initial-sound indexes. The stored value on the next
            // statement is added regardless.
            if (LanguageConfigHelper.getSearchedLanguage(ac).contains(name.getLanguage()))
            {
                _document.addField(country_field, getNormalizedCityName(name.getName(), ac, language));
                addSZMIndexForChina(_document, country_field, name, ac);

                addInitSoundIndexForKorea(_document, country_field, name, ac);
            }
            _document.addField(
                    AddressSchema.getFieldName(
                            AddressSchema.STR_INDEXED_COUNTY_STORE.getField(),
                            name.getLanguage()), getStoreName(name, ac));
            RegionStdCache regionStdCache = StdCacheManager.getRegionCache(ac, language);
            // The exact field receives both the standardized form from the region cache for this
            // name's language and the raw name itself.
            _document.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(),
                    regionStdCache.getStdAdmin(name.getName()));
            _document.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), name.getName());
            // The preposition-free variant is added only when it differs from the raw name, so the
            // same exact value is not written twice.
            String noprepositionName = getNoPrepositionName(name.getLanguage(), name.getName(), ac);
            if (!noprepositionName.equals(name.getName()))
            {
                _document.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(),
                        noprepositionName);

            }
            _document.addField(AddressSchema.STR_INDEXED_COUNTY_GRAM_EXACT.getField(),
                    name.getName());

            // Admin aliases depend on the country, the name and the state names. Each alias
            // becomes an exact value, and on the Korean path also a stored value under the alias
            // language.
            Set<String> adminAlias = AdminAliasUtil.getAdminAlias(ac, name.getName(),
                    stateEnNameList);
            if (CollectionUtils.isNotEmpty(adminAlias))
            {
                for (String alias : adminAlias)
                {
                    _document.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), alias);
                    if (Region.is(Region.KR))
                    {
                        Admin aliasStdName = regionStdCache.getStdAdmin(alias);
                        // The standardized alias may be absent; only a found entry writes its body
                        // into both the per-language county field and the body field.
                        if (aliasStdName != null)
                        {
                            _document.addField(
                                    AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY,
                                            language.getLanguage()), aliasStdName.getBody());
                            _document.addField(
                                    AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY_BODY,
                                            language.getLanguage()), aliasStdName.getBody());
                        }
                        _document.addField(
                                AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_COUNTY,
                                        RichField.ALIAS_LANGUAGE), getAdminAliasStoreName(alias));
                    }
                }
            }

            // City aliases from the admin tagger get exact and stored alias values only, with no
            // standardized or per-language field.
            List<String> aliases = CityAdminTaggerUtil.getCityAliasNames(ac, name.getName());
            if (CollectionUtils.isNotEmpty(aliases))
            {
                for (String alias : aliases)
                {
                    _document.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), alias);
                    _document.addField(
                            AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_COUNTY,
                                    RichField.ALIAS_LANGUAGE), getAdminAliasStoreName(alias));

                }
            }
            // The diacritics-normalized form goes to both the exact and gram fields, and only when
            // it is not blank.
            String normalizedName = DiacriticsHelper.getInstance().normalizeName(name.getName(),
                    name.getLanguage());
            if (StringUtils.isNotBlank(normalizedName))
            {
                _document.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(),
                        normalizedName);
                _document.addField(AddressSchema.STR_INDEXED_COUNTY_GRAM_EXACT.getField(),
                        normalizedName);
            }
        }
    }

    /**
     * Runs only when the country has an entry in the translated-language map, and then only for
     * translations whose language that entry lists. Field names use the translation's language.
     * The region cache and city-name normalization use the source name's language. For example, a
     * Korean name with a listed English translation is written to the English county fields using
     * Korean standardization.
     */
    protected void addKorTnCounty(UnifiedInputDocument _document, TgName name, ACCountry ac)
    {
        if (LanguageConfigHelper.getTnLanguageMap().containsKey(ac))
        {
            ACLanguage language = ACLanguage.parse(name.getLanguage());
            RegionStdCache regionStdCache = StdCacheManager.getRegionCache(ac, language);
            for (TgTranslatedName tnName : name.getTransNameList())
            {
                ACLanguage tnLanguage = ACLanguage.parse(tnName.getLanguage());
                if (!LanguageConfigHelper.getTnLanguageMap().get(ac).contains(tnLanguage))
                {
                    continue;
                }
                String country_field = AddressSchema.getFieldName(
                        AddressSchema.STR_INDEXED_COUNTY.getField(), tnLanguage.getLanguage());
                _document.addField(country_field,
                        getNormalizedCityName(tnName.getName(), ac, language));
                _document.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(),
                        tnName.getName());
                _document.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(),
                        regionStdCache.getStdAdmin(tnName.getName()));
                _document.addField(AddressSchema.STR_INDEXED_COUNTY_GRAM_EXACT.getField(),
                        tnName.getName());
                _document.addField(
                        AddressSchema.getFieldName(
                                AddressSchema.STR_INDEXED_COUNTY_STORE.getField(),
                                tnLanguage.getLanguage()), getTnStoreName(name, tnName.getName()));
            }
        }
    }

    /**
     * Tells the hierarchical base class that these documents sit at county level.
     */
    @Override
    protected AdminLevel getAdminLevel()
    {
        return AdminLevel.COUNTY;
    }

}
