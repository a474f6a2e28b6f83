/*
 * Builds search-index documents for hierarchical admin records by writing field values into a
 * UnifiedInputDocument. It adds ancestor ids, country, state and county names in several forms
 * (exact, bigram, per-language, stored and translated), postal codes, the center point with
 * geohash prefixes, boundary geometry, capital mask codes and a top-admin tag. Stored name values
 * use a "name:attributes" layout, optionally followed by ">" and an extra part, and addCityState
 * later parses these values back out of the document. So it must run after the city and state
 * store fields are filled. Some steps touch state beyond the document: geohash prefixes and
 * boundary levels go to static per-country collectors, generateExtendInfo can overwrite a center's
 * population, and the alias helpers share a caller-owned set that keeps stored alias entries
 * unique.
 */
package com.fenvovel.onboard.index.address.v2.doc;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.TransLangCode;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.utils.AddressMaskCode;
import com.fenvovel.onboard.commons.utils.AdminAliasUtil;
import com.fenvovel.onboard.commons.utils.ExtendInfo;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.vde.VdeAdminUtils;
import com.fenvovel.onboard.db.model.TgAdmin;
import com.fenvovel.onboard.db.model.TgAdminCenter;
import com.fenvovel.onboard.db.model.TgAdminType;
import com.fenvovel.onboard.db.model.TgHierarchialModel;
import com.fenvovel.onboard.db.model.TgName;
import com.fenvovel.onboard.db.model.TgNameType;
import com.fenvovel.onboard.db.model.TgTranslatedName;
import com.fenvovel.onboard.index.address.admin.TopAdmin;
import com.fenvovel.onboard.index.address.admin.TopAdminType;
import com.fenvovel.onboard.index.address.admin.utils.TopAdminUtils;
import com.fenvovel.onboard.index.address.admin.utils.impl.TopAdminUtil;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.index.address.db.admin.InformationCacher;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.index.address.utils.AddressNameAttributeBuilder;
import com.fenvovel.onboard.index.address.utils.AdminMappingUtils;
import com.fenvovel.onboard.index.address.utils.ByteArray;
import com.fenvovel.onboard.index.address.utils.GeocodingMetaInfoUtils;
import com.fenvovel.onboard.index.address.utils.PackerFactory;
import com.fenvovel.onboard.index.address.utils.RgcAdminLevelUtils;
import com.fenvovel.onboard.index.address.v2.util.PrepositionWrodHelper;
import com.fenvovel.onboard.index.knowledge.statealias.StateAliasUtil;
import com.fenvovel.onboard.search.address.datatype.AdminLevel;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.onboard.search.address.helper.PYNHelper;
import com.fenvovel.query.knowledge.address.zipcode.PostalcodeNormalizer;
import com.fenvovel.query.knowledge.diacritic.DiacriticsHelper;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransLangCode;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.postgis.Point;

/**
 * Abstract base for the admin document builders; a subclass fixes the model type T and reports its
 * level through getAdminLevel, which gates the boundary indexing below.
 */
public abstract class HierarchicalDocBuilder<T extends TgHierarchialModel> extends AbstractDocBuilder<T> {

    private static final Logger logger = Logger.getLogger(HierarchicalDocBuilder.class);

    /**
     * Shared lookup used by getTopAdminInfo to match a center against known top admins by its
     * point and its chain of ancestor names.
     */
    protected TopAdminUtils topAdminUtil = TopAdminUtil.getInstance();

    // Admin types which do not need to add to extInfo: STATE CITY COUNTY LOCALITY
    // SUBLOCALTY NEIGHBOURHOOD
    protected static Set<TgAdminType> ignoreExtInfoTypeList = new HashSet<>();

    /**
     * Upper bound of the geohash prefixes written by addPoint; the hash is computed once at this
     * length and then cut down.
     */
    public static final int ADMIN_GEOHASH_MAX_LENGTH = 5;
    /**
     * Lower bound of the geohash prefixes, so each point yields three prefix values (lengths 3, 4
     * and 5), e.g. "abcde" gives "abc", "abcd" and "abcde".
     */
    public static final int ADMIN_GEOHASH_MIN_LENGTH = 3;
    /**
     * Population threshold, inclusive, at which generateExtendInfo tags a CITY center with
     * CAPITAL_COUNTRY outside the CN region.
     */
    public static final int TOP_ADMIN_POPULATION = 100000;

    /**
     * Matches a whole name that ends with the pattern's fixed suffix; group 1 captures everything
     * before it, which becomes the special alias in addSpecialAliasForCN.
     */
    public static final Pattern CN_ADMIN_SPECLAI_SUFFIX_PATTERN = Pattern.compile("^(.*)(新区)$");

    static {
        // The set holds the HIERARCHY_* types, and addExtInfo compares the center's type against
        // it, so a center of any of these six types gets no ext info or top flag.
        ignoreExtInfoTypeList.add(TgAdminType.HIERARCHY_STATE);
        ignoreExtInfoTypeList.add(TgAdminType.HIERARCHY_COUNTY);
        ignoreExtInfoTypeList.add(TgAdminType.HIERARCHY_CITY);
        ignoreExtInfoTypeList.add(TgAdminType.HIERARCHY_LOCALITY);
        ignoreExtInfoTypeList.add(TgAdminType.HIERARCHY_SUB_LOCALITY);
        ignoreExtInfoTypeList.add(TgAdminType.HIERARCHY_NEIGHBOURHOOD);
    }

    /**
     * Writes the ids of the record's ancestors into the *_ID fields. The country id is always
     * written; state, city, locality and county ids are written only when the per-country
     * configuration enables the matching indexed name field (checked by field name, not by id
     * field).
     */
    protected void addAdminHierarchy(UnifiedInputDocument doc, T input) {

        ACCountry acCountry = input.getAcCountry();
        // Country
        this.addHierarchyIds(doc, AddressSchema.STR_INDEXED_COUNTRY_ID, Arrays.asList(new TgAdmin[]{input.getCountry()}));

        // State
        if (AdminConfigurationHelper.getInstance().isEnable(acCountry, AddressSchema.STR_INDEXED_STATE.getField()))
        {
            // A missing state is wrapped as a one-element list holding null, which addHierarchyIds
            // skips, so no id is written.
            this.addHierarchyIds(doc, AddressSchema.STR_INDEXED_STATE_ID, Arrays.asList(new TgAdmin[]{input.getState()}));
        }
        // City
        if (AdminConfigurationHelper.getInstance().isEnable(acCountry, AddressSchema.STR_INDEXED_CITY.getField()))
        {
            this.addHierarchyIds(doc, AddressSchema.STR_INDEXED_CITY_ID, input.getCityList());
        }
        // Locality
        if (AdminConfigurationHelper.getInstance().isEnable(acCountry, AddressSchema.STR_INDEXED_LOCALITY.getField()))
        {
            this.addHierarchyIds(doc, AddressSchema.STR_INDEXED_LOCALITY_ID, input.getLocalityList());
        }

        // County
        if (AdminConfigurationHelper.getInstance().isEnable(acCountry, AddressSchema.STR_INDEXED_COUNTY.getField()))
        {
            this.addHierarchyIds(doc, AddressSchema.STR_INDEXED_COUNTY_ID, input.getCountyList());
        }
    }

    /**
     * Indexes the outer and inner boundary rings of a center. Nothing is written unless the
     * builder's level counts as an RGC level for the country and at least one of the two segment
     * lists has content.
     */
    protected void addAdminBoundary(UnifiedInputDocument doc, TgAdminCenter input)
    {
        ACCountry acCountry = input.getAcCountry();
        if(!RgcAdminLevelUtils.isRgcAdminLevel(acCountry,getAdminLevel()))
        {
            return;
        }
        if(CollectionUtils.isEmpty(input.getOuterSegments()) && CollectionUtils.isEmpty(input.getInnerSegments()))
        {
            return;
        }
        // Registration comes after both guards, so the recorded boundary levels only cover levels
        // that actually produced geometry for this country.
        GeocodingMetaInfoUtils.addAdminBoundaryLevel(acCountry, getAdminLevel());

        if(CollectionUtils.isNotEmpty(input.getOuterSegments()))
        {
            addAdminBoundary(doc, input.getOuterSegments(), AddressSchema.STR_ADMIN_BOUNDARY_OUTER);
        }
        if (CollectionUtils.isNotEmpty(input.getInnerSegments())) {
            addAdminBoundary(doc, input.getInnerSegments(), AddressSchema.STR_ADMIN_BOUNDARY_INNER);
        }

    }

    /**
     * Writes each segment as its own field value, so a boundary with three rings gives three
     * values in the field. Every point is packed as two ints, latitude first and then longitude,
     * each scaled by GeoCode.TEN_E5 and truncated toward zero by the cast. Readers must decode
     * pairs in that order.
     */
    private void addAdminBoundary(UnifiedInputDocument doc, List<LinkedList<Point>> segments, AddressSchema field) {
        for(List<Point> segment : segments)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("[");

            //compact pack
            ByteArray byteArray =  new ByteArray( 8000000);
            for(Point point : segment)
            {
                if(sb.length()<3)
                {
                    sb.append("{lat:"+point.getY()+", lng:"+point.getX()+"}");
                }
                else
                {
                    sb.append(","+"{lat:"+point.getY()+", lng:"+point.getX()+"}");
                }
                byteArray.writeInt((int)(point.getY()*GeoCode.TEN_E5));
                byteArray.writeInt((int)(point.getX()*GeoCode.TEN_E5));
            }
            sb.append("]");
            // The trimmed buffer is what goes into the document, one binary value per segment.
            doc.addField(field.getField(), byteArray.trim());
        }
    }

    /**
     * The level this builder indexes; addAdminBoundary uses it both for the RGC check and when
     * recording boundary levels.
     */
    protected abstract AdminLevel getAdminLevel();

    /**
     * Adds one id value per admin. A null or empty list does nothing, null entries are skipped,
     * and duplicate admins give duplicate values because nothing is deduplicated.
     */
    protected void addHierarchyIds(UnifiedInputDocument doc, AddressSchema field, List<TgAdmin> list)
    {
        if(CollectionUtils.isEmpty(list))
        {
            return;
        }
        for (TgAdmin admin : list)
        {
            if(admin == null)
            {
                continue;
            }
            doc.addField(field.getField(), admin.getId());
        }
    }

    /**
     * Only the ISO alpha-2 name is indexed as the country value.
     */
    protected void addCountry(UnifiedInputDocument doc, ACCountry acCountry)
    {
        doc.addField(AddressSchema.STR_INDEXED_COUNTRY.getField(), acCountry.getIso2Name());
    }

    /**
     * Skips the whole state block when the record has no state; otherwise indexes every name of
     * that state.
     */
    protected void addState(UnifiedInputDocument doc, T input)
    {
        if(input.getState() != null)
        {
            this.addState(doc, input.getState().getNameList(), input.getAcCountry());
        }

    }

    /**
     * Indexes every state name into the exact field and its variants (preposition-stripped,
     * diacritic-normalized, configured aliases, translated names, SZM and Korean initial sounds),
     * plus a stored value in the name's language. Bigram values are written only when
     * containsBigram is true, which is false for StreetDocBuilder instances and for China.
     */
    protected void addState(UnifiedInputDocument doc, List<TgName> states, ACCountry acCountry)
    {
        boolean containsBigram = !(this instanceof StreetDocBuilder) && !ACCountry.CHINA.equals(acCountry);

        if(CollectionUtils.isEmpty(states))
        {
            return;
        }
        boolean hasFoundCodeMapping = false;
        for(TgName state : states)
        {
            doc.addField(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), state.getName());

            String noPreposition = getNoPrepositionName(state.getLanguage(), state.getName(),acCountry);
            // The stripped form is added only when it differs, so names without a preposition do
            // not get a second identical value.
            if (!noPreposition.equals(state.getName())) {
                doc.addField(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), noPreposition);
            }
            if(containsBigram)
            {
                doc.addField(AddressSchema.STR_INDEXED_STATE_GRAM_EXACT.getField(), state.getName());
            }
            String diacritic = DiacriticsHelper.getInstance().normalizeName(state.getName(), state.getLanguage());
            // A blank normalization result is ignored. A non-blank result is added even when it
            // equals the raw name.
            if(StringUtils.isNotBlank(diacritic))
            {
                doc.addField(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), diacritic);
                if(containsBigram)
                {
                    doc.addField(AddressSchema.STR_INDEXED_STATE_GRAM_EXACT.getField(), diacritic);
                }
            }
            Set<String> stateAlias = StateAliasUtil.getStateAliasNames(acCountry, state.getName());
            if(CollectionUtils.isNotEmpty(stateAlias))
            {
                for(String alias : stateAlias)
                {
                    doc.addField(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), alias);
                }
            }
            // Translated names go to the same exact and bigram fields, using the bigram decision
            // computed above.
            this.addTnState(doc, state, containsBigram, acCountry);

            addSZMIndexForChina(doc, AddressSchema.STR_INDEXED_STATE_EXACT.getField(), state, acCountry);

            // support INIT_SOUND search for korea:
            addInitSoundIndexForKorea(doc, AddressSchema.STR_INDEXED_STATE_EXACT.getField(), state, acCountry);

            // The stored value carries name type, form and, for China, the SZM suffix; see
            // getStoreName for the layout.
            doc.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_STATE, state.getLanguage()),
                    getStoreName(state, acCountry));

            // Only the first state name whose mapping lookup returns something contributes mapped
            // values; after that the flag stops further lookups for the remaining names.
            if(!hasFoundCodeMapping)
            {
                // The lookup key is the ISO alpha-3 code, a hyphen and the raw name, e.g. "XYZ"
                // and "North" give "XYZ-North".
                List<String> namesMapping = AdminMappingUtils.getAdminMapping(acCountry.getIso3Name()+'-'+state.getName());
                if(CollectionUtils.isNotEmpty(namesMapping))
                {
                    for(String s : namesMapping)
                    {
                        doc.addField(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), s);
                        // Mapped values are written raw into the store field, without the
                        // attribute suffix that getStoreName adds.
                        doc.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_STATE, state.getLanguage()),s);
                    }
                    hasFoundCodeMapping = true;
                }
            }
        }
    }

    /**
     * Empty default, so a builder that does not override it writes no city fields and addCityState
     * finds no city values.
     */
    protected void addCity(UnifiedInputDocument doc, T model, Map<String, Set<String>> aliasMap) {

    }

    /**
     * Combines every stored city value with every stored state value, per searched language, into
     * one key in the city-state field. It reads values already in the document, so it yields
     * nothing unless the city and state store fields were filled earlier. A language that lacks
     * either side is skipped.
     */
    protected void addCityState(UnifiedInputDocument doc, ACCountry acCountry)
    {
        List<String> languages = LanguageConfigHelper.getSearchedLanguage(acCountry);

        if(CollectionUtils.isEmpty(languages)) {
            return;
        }

        for(String language : languages)
        {
            Object[] cityValues = doc.getValues(
                    AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_CITY, language));
            Object[] stateValues = doc.getValues(
                    AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_STATE, language));
            if(ArrayUtils.isEmpty(cityValues) || ArrayUtils.isEmpty(stateValues))
            {
                continue;
            }
            for(Object city : cityValues)
            {
                // RichName.parse recovers the name part of a stored "name:attributes>..." value;
                // spaces are removed from the city name, while the state name below is only
                // trimmed.
                String cityName = StringUtils.remove(RichName.parse((String)city).getName(), " ");
                for(Object state : stateValues)
                {
                    String stateName = StringUtils
                            .trimToEmpty(RichName.parse((String)state).getName());

                    // Both parts go through the special-character helper and are lowercased with
                    // Locale.ROOT, then joined with no separator, e.g. if the helper keeps
                    // letters, "San Luis" with "Ab" becomes "sanluisab".
                    doc.addField(AddressSchema.STR_INDEXED_CITY_STATE.getField(),
                            StringHelper.removeAllSpacialCharactors(cityName).toLowerCase(
                                    Locale.ROOT)
                                    + StringHelper.removeAllSpacialCharactors(stateName).toLowerCase(
                                    Locale.ROOT));
                }
            }
        }

    }

    /**
     * Empty default; a builder that does not override it writes no locality fields.
     */
    protected void addLocality(UnifiedInputDocument doc, T input, Map<String, Set<String>> aliasMap) {

    }

    /**
     * Empty default; a builder that does not override it writes no neighbourhood fields.
     */
    protected void addNeighbourhood(UnifiedInputDocument doc, T input, Map<String, Set<String>> aliasMap) {

    }

    /**
     * Indexes every name of every county. A name in a searched language also goes into the
     * per-language county and body fields together with its standardized body. Every name,
     * whatever its language, gets exact, bigram, translated and stored values. In the KR region,
     * configured aliases are added as well, resolved with the state's names as context.
     */
    protected void addCounty(UnifiedInputDocument doc, T input) {
        if(CollectionUtils.isEmpty(input.getCountyList())) {
            return;
        }

        ACCountry acCountry = input.getAcCountry();
        List<String> languages = LanguageConfigHelper.getSearchedLanguage(acCountry);
        // The state's names, or an empty list when there is no state, are passed to the Korean
        // alias lookup as higher-level context.
        List<String> highLevelAdmins = this.getHighLevelAdmins(input.getState());
        for(TgAdmin admin : input.getCountyList())
        {
            for(TgName name : admin.getNameList())
            {
                String language = name.getLanguage();
                ACLanguage acLanguage = ACLanguage.parse(language);

                // The standardization cache is chosen per name language, so names of one county in
                // two languages are standardized by different caches.
                RegionStdCache regionStdCache = StdCacheManager.getRegionCache(acCountry, acLanguage);
                Admin stdAdmin = regionStdCache.getStdAdmin(name.getName());

                // The per-language fields are filled only for languages the country searches; the
                // exact and bigram fields below take all languages.
                if(languages.contains(language))
                {
                    doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY, language),
                            name.getName());
                    doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY, language),
                            stdAdmin.getBody());

                    addSZMIndexForChina(doc, AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY, language), name, acCountry);

                    doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY_BODY, language),
                            name.getName());
                    doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY_BODY, language),
                            stdAdmin.getBody());
                }
                this.addTnCounty(doc, name, acCountry);

                doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), name.getName());

                String noPrepositionName = getNoPrepositionName(name.getLanguage(), name.getName(),acCountry);
                if(!noPrepositionName.equals(name.getName()))
                {
                    doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), noPrepositionName);
                }
                String diacritic = DiacriticsHelper.getInstance().normalizeName(name.getName(), language);
                if(StringUtils.isNotBlank(diacritic))
                {
                    doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), diacritic);
                    // The normalized form also feeds the bigram field, unlike the stripped form,
                    // which goes only to exact.
                    doc.addField(AddressSchema.STR_INDEXED_COUNTY_GRAM_EXACT.getField(), diacritic);
                }
                // The standardized admin's string form is added as an extra exact value when the
                // cache recognizes the name.
                if(stdAdmin != null)
                {
                    doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), stdAdmin.toString());
                }

                doc.addField(AddressSchema.STR_INDEXED_COUNTY_GRAM_EXACT.getField(), name.getName());

                doc.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_COUNTY, language),
                        getAdminStoreName(name, acCountry));

                // Region.is tests the configured build region, not the record's country.
                if(Region.is(Region.KR)) {
                    // Each alternative is indexed in exact. When the cache can standardize it, its
                    // body also goes into the per-language county and body fields in the original
                    // name's language. Its stored value is written under the alias language.
                    Set<String> alternatives = AdminAliasUtil.getAdminAlias(acCountry, name.getName(), highLevelAdmins);
                    for(String alternative : alternatives) {
                        doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), alternative);
                        Admin alterAdmin = regionStdCache.getStdAdmin(alternative);
                        if(alterAdmin != null) {
                            doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY, acLanguage.getLanguage()),
                                    alterAdmin.getBody());
                            doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY_BODY, acLanguage.getLanguage()),
                                    alterAdmin.getBody());
                        }
                        doc.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_COUNTY, RichField.ALIAS_LANGUAGE),
                                getAdminAliasStoreName(alternative));
                    }

                }
            }
        }
    }

    /**
     * Indexes the raw postal code and the last form returned by the normalizer. Nothing is written
     * when the record has neither a postal code nor a rich postal code list, and the rich list is
     * not read after this check.
     */
    protected void addPostalCode(UnifiedInputDocument doc, T input)
    {
        if(StringUtils.isEmpty(input.getPostalCode()) && CollectionUtils.isEmpty(input.getRichPostalCodeList()))
        {
            return;
        }
        ACCountry acCountry = input.getAcCountry();
        // A TreeSet drops a normalized form equal to the raw code and keeps the indexed values
        // sorted, e.g. raw "A1" whose list ends with "A1" gives one value, not two.
        Set<String> postalCodeValueSet = new TreeSet<>();

        //add the postal code and its last normalized form
        String postalCode = input.getPostalCode();
        if (!StringUtils.isEmpty(postalCode)) {
            postalCodeValueSet.add(postalCode);
            List<String> alalogList = PostalcodeNormalizer.getListOfNormalizedPostalCodes(acCountry,
                    postalCode);
            if (CollectionUtils.isNotEmpty(alalogList) && alalogList.size() > 0) {
                // Only the last element of the normalizer's list is used; if it returns [x, y], y
                // is indexed and x is not.
                postalCodeValueSet.add(alalogList.get((alalogList.size() - 1)));
            }
            // The stored field always receives the raw code exactly once, while the indexed field
            // gets the deduplicated set below.
            doc.addField(AddressSchema.STR_STORED_POSTALCODE.getField(), postalCode);
        }

        for (String value : postalCodeValueSet) {
            if (StringUtils.isNotBlank(value)) {
                doc.addField(AddressSchema.STR_INDEXED_POSTALCODE.getField(), value);
            }
        }
    }

    /**
     * Stores the capital mask computed by getMaskCode; the value is written even when no capital
     * rule matched.
     */
    protected void addMaskCode(UnifiedInputDocument doc, T input)
    {

        AddressMaskCode maskCode = this.getMaskCode(input);
        doc.addField(AddressSchema.STR_STORED_CAPITAL_MASK_VALUE.getField(), maskCode.getMuskValue());
    }

    /**
     * Stores the packed center point and indexes geohash prefixes of lengths 3 to 5. The same
     * prefixes are also recorded per country in InformationCacher, which collects them across all
     * documents built. A center without a point writes nothing.
     */
    protected void addPoint(UnifiedInputDocument doc, TgAdminCenter input, IndexArea regionOptions) throws SQLException
    {

        if(input.getPoint() == null){
            return;
        }
        ACCountry acCountry = input.getAcCountry();
        GeoCode location = new GeoCode(input.getPoint().getLat(), input.getPoint().getLon());
        Set<String> hashes = new HashSet<>();
        if(location != null)
        {
            // The packer is chosen by the index area, so the stored coordinate format depends on
            // regionOptions.
            doc.addField(AddressSchema.STR_STORED_LATLON.getField(), PackerFactory.getPacker(regionOptions).pack(location, acCountry));
        }

        // Geohash
        String geohash = GeohashHelper.getGeohash(location.getLatitude(), location.getLongitude(), ADMIN_GEOHASH_MAX_LENGTH);
        for(int i = ADMIN_GEOHASH_MIN_LENGTH; i <= ADMIN_GEOHASH_MAX_LENGTH; i ++)
        {
            doc.addField(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geohash.substring(0, i));
            hashes.add(geohash.substring(0, i));
        }
        // Registration happens after the prefixes are written, once per document, with the
        // deduplicated prefix set.
        InformationCacher.addAdminCenterGeohashes(acCountry, hashes);
    }

    /**
     * Looks up the top-admin entry for a center. The center's first own name and the first names
     * of its ancestors are passed, so a CITY center is matched by point, country, state, county
     * and its own name. Types other than STATE, COUNTY, CITY and LOCALITY return null.
     */
    protected TopAdmin getTopAdminInfo(TgAdminCenter input) {
        TopAdmin topAdmin = null;
        String state = this.getAnyNames(Arrays.asList(new TgAdmin[]{input.getState()}));
        String county = this.getAnyNames(input.getCountyList());
        String city = this.getAnyNames(input.getCityList());
        ACCountry acCountry = input.getAcCountry();
        // Each level passes only the ancestors above it, e.g. a COUNTY center uses the state but
        // not the city.
        switch (input.getType()) {
            case STATE:
                String stateName = this.getAnyCenterNames(input.getNameList());
                topAdmin = topAdminUtil.getTopAdmin(input.getPoint(), acCountry, stateName);
                break;
            case COUNTY:
                String countyName = this.getAnyCenterNames(input.getNameList());
                topAdmin = topAdminUtil.getTopAdmin(input.getPoint(), acCountry, state, countyName);
                break;
            case CITY:
                String cityName = this.getAnyCenterNames(input.getNameList());
                topAdmin = topAdminUtil.getTopAdmin(input.getPoint(), acCountry, state, county, cityName);
                break;
            case LOCALITY:
                String localityName = this.getAnyCenterNames(input.getNameList());
                topAdmin = topAdminUtil.getTopAdmin(input.getPoint(), acCountry, state, county, city, localityName);
                break;
        }
        return topAdmin;
    }

    /**
     * Returns the first name of the first non-null admin that has names, in list order, or "" when
     * there is none. Callers therefore get one arbitrary-but-stable representative name rather
     * than a language-specific one.
     */
    protected String getAnyNames(List<TgAdmin> admins) {
        if (CollectionUtils.isEmpty(admins)) {
            return "";
        }
        for (TgAdmin admin : admins) {
            if (admin != null && CollectionUtils.isNotEmpty(admin.getNameList())) {
                for (TgName name : admin.getNameList()) {
                    return name.getName();
                }
            }
        }
        return "";
    }

    /**
     * Returns the first name in the list or "" for a null or empty list; the loop always exits on
     * its first element.
     */
    protected String getAnyCenterNames(List<TgName> names) {
        if (CollectionUtils.isEmpty(names)) {
            return "";
        }
        if (CollectionUtils.isNotEmpty(names)) {
            for (TgName name : names) {
                return name.getName();
            }
        }

        return "";
    }

    /**
     * Adds the ext-info value and the top flag for a center whose type is outside the ignore set
     * and which has at least one parent; the parents are only checked for emptiness. Outside
     * Chinese-habit regions both fields are written when the info is valid; inside them only the
     * "Y" top flag is.
     */
    protected void addExtInfo(TgAdminCenter input, List<TgAdmin> parents, UnifiedInputDocument doc) {

        if(ignoreExtInfoTypeList.contains(input.getType()) || CollectionUtils.isEmpty(parents)) {
            return;
        }
        ExtendInfo extInfo = this.generateExtendInfo(input);
        if(extInfo.isValid()) {
            int value = extInfo.value();
            if(!KnowledgeHelper.isChineseHabitRegion())
            {
                doc.addField(AddressSchema.STR_STORED_EXT_INFO.getField(), value);
            }
            doc.addField(AddressSchema.STR_STORED_TOP.getField(), "Y");
        }
    }

    /**
     * Builds the capital and multi-language tags for a center from its top-admin entry, its type,
     * its population and the number of languages in its names. It may write the top admin's
     * population into the center, so later reads of the center's population see that value.
     */
    private ExtendInfo generateExtendInfo(TgAdminCenter center) {
        ExtendInfo info = new ExtendInfo();
        TopAdmin topAdmin = this.getTopAdminInfo(center);
        if (topAdmin != null) {
            // The three capital checks are independent, so an entry that is both country and state
            // capital gets both tags.
            if(topAdmin.getAdminTypeSet().contains(TopAdminType.COUNTRY_CAPITAL)) {
                info.append(ExtendInfo.Tag.CAPITAL_COUNTRY);
            }

            if(topAdmin.getAdminTypeSet().contains(TopAdminType.STATE_CAPITAL)) {
                info.append(ExtendInfo.Tag.ORDER1_CAPITAL);
            }

            if(topAdmin.getAdminTypeSet().contains(TopAdminType.COUNTY_CAPITAL)) {
                info.append(ExtendInfo.Tag.ORDER2_CAPITAL);
            }

            // The top admin's population replaces the center's only when the center has none (zero
            // or negative); a known positive population wins.
            if (center.getPopulation() <= 0) {
                //use topadmin population
                center.setPopulation(topAdmin.getPopulation());
            }
        }

        // cities with a large population outside China are tagged as capitals
        if(TgAdminType.CITY.equals(center.getType()) && center.getPopulation()>= TOP_ADMIN_POPULATION
                && !Region.is(Region.CN)){
            // Applies after the population fallback, e.g. a CITY center with population 0 whose
            // top admin reports 250000 gets 250000 and then this tag. Exactly 100000 qualifies.
            info.append(ExtendInfo.Tag.CAPITAL_COUNTRY);
        }

        // Needs six or more name languages, since the test is strictly greater than 5.
        if (center.calclateNameLanguageCount() > 5) {
            info.append(ExtendInfo.Tag.MUTIPLE_LANGUAGE);
        }
        return info;
    }

    /**
     * The population goes into the priority field unchanged, so a population copied in by
     * generateExtendInfo is what gets stored if that ran first.
     */
    protected void addPopulation
            (
                    UnifiedInputDocument doc,
                    long population
            ) throws SQLException
    {
        doc.addField(AddressSchema.STR_STORED_PRIORITY.getField(), population);
    }

    /**
     * Writes a single true flag when any state name is a VDE admin for the country, stopping at
     * the first hit; no field is written otherwise.
     */
    protected void addVdeFlag(List<TgName> states, UnifiedInputDocument doc, ACCountry acCountry){
        boolean vdeFalg = false;
        for (TgName state : states) {
            if (VdeAdminUtils.isVdeAdmin(acCountry, state.getName())) {
                vdeFalg = true;
                break;
            }
        }
        if (vdeFalg) {
            doc.addField(AddressSchema.STR_INDEXED_VDE_FLAG.getField(), true);
        }
    }


    /**
     * Indexes a state's translated names, but only for countries present in the TN language map,
     * and only translations whose language is listed for that country. Each accepted translation
     * goes to exact, to bigram when allowed, and to the store field in the translation's language.
     */
    protected void addTnState(UnifiedInputDocument doc, TgName states, boolean containsBigram, ACCountry acCountry){
        //Support TN state

        if(LanguageConfigHelper.getTnLanguageMap().containsKey(acCountry))
        {
            if (states == null || CollectionUtils.isEmpty(states.getTransNameList())) {
                return;
            }
            for (TgTranslatedName transState : states.getTransNameList()) {
                ACLanguage acLanguage = ACLanguage.parse(transState.getLanguage());
                if (!LanguageConfigHelper.getTnLanguageMap().get(acCountry).contains(acLanguage)) {
                    continue;
                }
                doc.addField(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), transState.getName());

                if(containsBigram)
                {
                    doc.addField(AddressSchema.STR_INDEXED_STATE_GRAM_EXACT.getField(), transState.getName());
                }
                doc.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_STATE, acLanguage.getLanguage()),
                        getTnStoreName(states, transState.getName()));
            }

        }
    }

    /**
     * Indexes a city's accepted translations into the per-language city and body fields, the exact
     * and bigram fields, and the per-language store field. Normalization and standardization use
     * the original name's language, not the translation's. An empty translation list returns after
     * the cache has been looked up.
     */
    protected void addTnCity(UnifiedInputDocument doc, TgName city , ACCountry acCountry){
        //Support TN city
        if(LanguageConfigHelper.getTnLanguageMap().containsKey(acCountry))
        {
            ACLanguage odeUsedLang = ACLanguage.parse(city.getLanguage());
            RegionStdCache cityStdCache = StdCacheManager.getRegionCache(acCountry,odeUsedLang);
            if (CollectionUtils.isEmpty(city.getTransNameList())) {
                return;
            }
            for (TgTranslatedName transCity : city.getTransNameList()) {
                ACLanguage transLang = ACLanguage.parse(transCity.getLanguage());
                if (!LanguageConfigHelper.getTnLanguageMap().get(acCountry).contains(transLang)) {
                    continue;
                }

                doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY.getField(), transLang.getLanguage()),
                        getNormalizedCityName(transCity.getName(),acCountry, odeUsedLang));

                doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_BODY.getField(), transLang.getLanguage()),
                        getNormalizedCityName(transCity.getName(),acCountry, odeUsedLang));

                doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), transCity.getName());

                // The standardized form's string is added to exact only when the cache recognizes
                // the translated name.
                Admin transCityAdmin = cityStdCache.getStdAdmin(transCity.getName());
                if(transCityAdmin != null) {
                    doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), transCityAdmin.toString());
                }

                doc.addField(AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(), transCity.getName());

                doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_STORE.getField(), transLang.getLanguage()), getTnStoreName(city, transCity.getName()));

            }

        }
    }

    /**
     * Same as addTnCity for localities, but without standardization lookup or a bigram value.
     */
    protected void addTnLocality(UnifiedInputDocument doc, TgName locality, ACCountry acCountry){
        //Support TN locality
        if(LanguageConfigHelper.getTnLanguageMap().containsKey(acCountry))
        {
            if (CollectionUtils.isEmpty(locality.getTransNameList())) {
                return;
            }
            for (TgTranslatedName transLocality : locality.getTransNameList()) {
                ACLanguage transLang = ACLanguage.parse(transLocality.getLanguage());
                if (!LanguageConfigHelper.getTnLanguageMap().get(acCountry).contains(transLang)) {
                    continue;
                }
                ACLanguage odeUsedLang = ACLanguage.parse(locality.getLanguage());
                doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(), transLang.getLanguage()),
                        getNormalizedCityName(transLocality.getName(),acCountry, odeUsedLang));

                doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY.getField(), transLang.getLanguage()),
                        getNormalizedCityName(transLocality.getName(),acCountry, odeUsedLang));

                doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), transLocality.getName());

                doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(), transLang.getLanguage()), getTnStoreName(locality, transLocality.getName()));

            }
        }

    }

    /**
     * Indexes a neighbourhood's accepted translations like addTnCity. Unlike the city and locality
     * versions, it normalizes with the translation's own language, while the standardization cache
     * still uses the original name's language.
     */
    protected void addTnNeighbourhood(UnifiedInputDocument doc, TgName nbhd, ACCountry acCountry){


        //Support TN neighbourhood
        if(LanguageConfigHelper.getTnLanguageMap().containsKey(acCountry))
        {
            ACLanguage odeUsedLang = ACLanguage.parse(nbhd.getLanguage());
            RegionStdCache neighborhoodStdCache = StdCacheManager.getRegionCache(acCountry,odeUsedLang);
            for (TgTranslatedName transNbhd : nbhd.getTransNameList()) {

                String tnNameStr = transNbhd.getName();
                ACLanguage transLang = ACLanguage.parse(transNbhd.getLanguage());
                if (!LanguageConfigHelper.getTnLanguageMap().get(acCountry).contains(transLang)) {
                    continue;
                }

                doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_NEIGHBOURHOOD.getField(), transLang.getLanguage()),
                        getNormalizedCityName(tnNameStr,acCountry, transLang));

                doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_NEIGHBOURHOOD_BODY.getField(), transLang.getLanguage()),
                        getNormalizedCityName(tnNameStr,acCountry, transLang));

                doc.addField(AddressSchema.STR_INDEXED_NEIGHBOURHOOD_EXACT.getField(), tnNameStr);

                Admin transNeighbourhoodAdmin = neighborhoodStdCache.getStdAdmin(tnNameStr);
                if(transNeighbourhoodAdmin != null) {
                    doc.addField(AddressSchema.STR_INDEXED_NEIGHBOURHOOD_EXACT.getField(),
                            transNeighbourhoodAdmin.toString());
                }

                doc.addField(AddressSchema.STR_INDEXED_NEIGHBOURHOOD_GRAM_EXACT.getField(), tnNameStr);

                doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_NEIGHBOURHOOD_STORE.getField(), transLang.getLanguage()), getTnStoreName(nbhd, tnNameStr));

            }
        }
    }

    /**
     * Indexes a county's accepted translations. The per-language county and body fields get the
     * raw translated name without normalization; exact and bigram fields are filled as in
     * addTnCity.
     */
    protected void addTnCounty(UnifiedInputDocument doc, TgName county, ACCountry acCountry){
        //Support TN county

        if(LanguageConfigHelper.getTnLanguageMap().containsKey(acCountry)) {
            ACLanguage odeUsedLang = ACLanguage.parse(county.getLanguage());
            RegionStdCache countyStdCache = StdCacheManager.getRegionCache(acCountry, odeUsedLang);

            if (CollectionUtils.isEmpty(county.getTransNameList())) {
                return;
            }
            for (TgTranslatedName transCounty : county.getTransNameList()) {
                ACLanguage transLang = ACLanguage.parse(transCounty.getLanguage());
                if (!LanguageConfigHelper.getTnLanguageMap().get(acCountry).contains(transLang)) {
                    continue;
                }

                doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY, transLang.getLanguage()),
                        transCounty.getName());

                doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY_BODY, transLang.getLanguage()),
                        transCounty.getName());
                doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), transCounty.getName());

                Admin transCountyAdmin = countyStdCache.getStdAdmin(transCounty.getName());
                if(transCountyAdmin != null) {
                    doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(),
                            transCountyAdmin.toString());
                }

                doc.addField(AddressSchema.STR_INDEXED_COUNTY_GRAM_EXACT.getField(), transCounty.getName());

                doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY_STORE, transLang.getLanguage()),
                        getTnStoreName(county, transCounty.getName()));

            }
        }

    }


    /**
     * Builds a stored value as the name, ":" and the encoded name type and form. For China with
     * pinyin translations it then appends ">", the SZM ordinal, ":" and the SZM list, e.g.
     * "X:a>N:p,q" where N is TransLangCode.SZM.ordinal().
     */
    protected String getStoreName(TgName name, ACCountry country) {

        //store name
        StringBuilder builder = new StringBuilder(name.getName());

        AddressNameAttributeBuilder attributeBuilder = new AddressNameAttributeBuilder();
        attributeBuilder.append(name.getNameType())
                .append(name.getForm());
        builder.append(":").append(attributeBuilder.value());

        //add szm string
        String szmName = this.getSZMName(name, country);
        if (StringUtils.isNotBlank(szmName)) {
            builder.append(">").append(TransLangCode.SZM.ordinal()).
                    append(":").append(szmName);
        }
        return builder.toString();
    }

    /**
     * Returns the SZM of every PYN translation joined with commas, or null when the country is not
     * China or no PYN translation exists. E.g. if getSZM yields "ab" and "cd", the result is
     * "ab,cd".
     */
    protected String getSZMName(TgName name, ACCountry country) {
        if (country == ACCountry.CHINA && CollectionUtils.isNotEmpty(name.getTransNameList())) {
            StringBuilder szmNames = new StringBuilder();
            int i = 0;
            for (TgTranslatedName tn : name.getTransNameList()) {
                if (!tn.getLanguage().equalsIgnoreCase(TGDBTransLangCode.PYN.name())) {
                    continue;
                }
                //add szm string
                i++;
                szmNames.append(PYNHelper.getSZM(tn.getName())).append(',');
            }
            if (0 == i) {
                return null;
            }

            // Drops the trailing comma left by the loop; this is only reached when at least one
            // SZM was appended, so the buffer is never empty here.
            szmNames.deleteCharAt(szmNames.length() - 1);
            return szmNames.toString();
        } else {
            return null;
        }

    }

    /**
     * Stored value for an alias. The name type is forced to AN and the admin's type and vendor key
     * are added, so the alias can be told apart from the admin's real names. The SZM suffix is
     * appended when one is given.
     */
    protected String getStoreAliasName(TgAdmin admin, TgName name, String alias, String szmName) {
        //store name
        StringBuilder builder = new StringBuilder(alias);

        AddressNameAttributeBuilder attributeBuilder = new AddressNameAttributeBuilder();
        attributeBuilder.append(TGDBNameType.AN)
                .append(name.getForm())
                .append(admin.getType())
                .append(admin.getVendorKey());
        builder.append(":").append(attributeBuilder.value());
        if (StringUtils.isNotBlank(szmName)) {
            builder.append(">").append(TransLangCode.SZM.ordinal()).
                    append(":").append(szmName);
        }
        return builder.toString();
    }

    /**
     * Same layout as the single-name getStoreName, with the admin's type and vendor key appended
     * to the attributes.
     */
    protected String getStoreName(TgAdmin admin, TgName name, ACCountry country) {

        //store name
        StringBuilder builder = new StringBuilder(name.getName());

        AddressNameAttributeBuilder attributeBuilder = new AddressNameAttributeBuilder();
        attributeBuilder.append(name.getNameType())
                .append(name.getForm())
                .append(admin.getType())
                .append(admin.getVendorKey());
        builder.append(":").append(attributeBuilder.value());

        //add szm string
        String szmName = this.getSZMName(name, country);
        if (StringUtils.isNotBlank(szmName)) {
            builder.append(">").append(TransLangCode.SZM.ordinal()).
                    append(":").append(szmName);
        }
        return builder.toString();
    }

    /**
     * Alias store value without any SZM suffix; otherwise the same attributes as the four-argument
     * version.
     */
    protected String getStoreAliasName(TgAdmin admin, TgName name, String alias) {
        //store name
        StringBuilder builder = new StringBuilder(alias);

        AddressNameAttributeBuilder attributeBuilder = new AddressNameAttributeBuilder();
        attributeBuilder.append(TGDBNameType.AN)
                .append(name.getForm())
                .append(admin.getType())
                .append(admin.getVendorKey());
        builder.append(":").append(attributeBuilder.value());
        //TODO  check if add szm string

        return builder.toString();
    }

    /**
     * For Taiwan names in the CHOLON language, indexes the standardized body (the name without its
     * suffix) as an alias. This applies only when a suffix exists and the body has more than one
     * character. The alias field gets the body on every call; the stored alias entry is written
     * once per body, using the caller's aliasSet to remember bodies already stored.
     */
    protected void removeAdminSuffixForTW(TgAdmin admin, TgName name, UnifiedInputDocument doc, String aliasNameField,
                                          String aliasField, Set<String> aliasSet, ACCountry acCountry) {
        ACLanguage acLanguage = ACLanguage.parse(name.getLanguage());
        if (acCountry == ACCountry.TAIWAN && ACLanguage.CHOLON.getLanguage().equalsIgnoreCase(name.getLanguage())) {
            RegionStdCache stdCache = StdCacheManager.getRegionCache(acCountry, acLanguage);
            Admin stdName = stdCache.getStdAdmin(name.getName());
            if (stdName != null && StringUtils.isNotEmpty(stdName.getSuffixName()) && stdName.getBody().length() > 1) {
                doc.addField(aliasNameField, stdName.getBody());
                if (!aliasSet.contains(stdName.getBody())) {
                    aliasSet.add(stdName.getBody());
                    doc.addField(aliasField,
                            getStoreAliasName(admin, name, stdName.getBody()));
                }
            }
        }
    }

    /**
     * Like getStoreName(admin, name, country), but appends ">" and the translated-name string
     * instead of an SZM list, with no ordinal prefix.
     */
    protected String getAdminStoreName(TgAdmin admin, TgName name, ACCountry country) {

        //store name
        StringBuilder builder = new StringBuilder(name.getName());

        AddressNameAttributeBuilder attributeBuilder = new AddressNameAttributeBuilder();
        attributeBuilder.append(name.getNameType())
                .append(name.getForm())
                .append(admin.getType())
                .append(admin.getVendorKey());
        builder.append(":").append(attributeBuilder.value());

        //add TN string
        String tnName = this.getTransName(name, country);
        if (StringUtils.isNotBlank(tnName)) {
            builder.append(">").append(tnName);
        }
        return builder.toString();
    }

    /**
     * Adds a value to the set stored under key, creating the set on first use. A null map makes it
     * a no-op, and repeated values collapse inside the set.
     */
    protected void addValue2Map(String key, String value, Map<String, Set<String>> map){
        if(map == null){
            return;
        }
        Set<String> values = map.get(key);
        if(values == null){
            values = new HashSet<>();
            map.put(key, values);
        }
        values.add(value);
    }

    /**
     * For Chinese names in China that end with the special suffix, indexes the part before the
     * suffix as an alias when it has at least two characters. With translations present, it also
     * derives SZM aliases and writes one stored alias entry per distinct special name through
     * aliasSet. Without translations, only the plain alias value is written.
     */
    protected void addSpecialAliasForCN(TgName name, UnifiedInputDocument doc, String field, String szmField, String aliasField,
                                        Set<String> aliasSet, ACCountry acCountry){
        if(acCountry == ACCountry.CHINA && ACLanguage.CHINESE.getLanguage().equalsIgnoreCase(name.getLanguage())){
            String special = getSpecialAlias(name.getName());
            if(StringUtils.isEmpty(special) || special.length() <= 1){
                return;
            }
            doc.addField(field, special);
            int specialLength = special.length();
            //SZM
            if(CollectionUtils.isNotEmpty(name.getTransNameList())){
                Set<String> szms = this.getSZM(name);
                Set<String> aliasSzms = new HashSet<>();
                for(String szm : szms){
                    // Only SZMs with one letter per character of the full name are cut, and they
                    // are cut to the alias length, e.g. a 4-character name with a 2-character
                    // alias turns "abcd" into "ab".
                    if(szm.length() == name.getName().length()){
                        String alias = szm.substring(0, specialLength);
                        aliasSzms.add(alias);
                        doc.addField(szmField, alias);
                    }
                }
                //TN
                Set<String> aliasTns = new HashSet<>();
                for(String tn : this.getTransNameSet(name)){
                    int count = 0;
                    int i = tn.toCharArray().length - 1;
                    for(; i >= 0; i --){
                        String character = "" + tn.toCharArray()[i];
                        if(character.matches("^[A-Z0-9]$")){
                            count ++;
                        }
                        if(count == name.getName().length() - specialLength){
                            break;
                        }
                    }
                    if(i > 0){
                        aliasTns.add(tn.substring(0, i).trim());
                    }
                }
                if(!aliasSet.contains(special)){
                    aliasSet.add(special);
                    // The stored alias joins the distinct SZM prefixes with commas, or uses ""
                    // when none qualified.
                    doc.addField(aliasField, getAdminAlternativeStoreName(special, CollectionUtils.isNotEmpty(aliasSzms)? StringUtils.join(aliasSzms, ",") : ""));
                }
            }

        }
    }

    /**
     * Returns the text before the suffix, or null when the name does not end with it; a name that
     * is only the suffix gives "", which the caller rejects.
     */
    private String getSpecialAlias(String name){
        Matcher matcher;
        if((matcher = CN_ADMIN_SPECLAI_SUFFIX_PATTERN.matcher(name)).matches()){
            return matcher.group(1);
        }else{
            return null;
        }
    }

    /**
     * Computes capital flags from fixed lists. A city that is an order-2 capital and whose
     * "city+county" pair is listed gets CAPITAL_OF_COUNTY, and a city that is an order-8 capital
     * with a listed pair gets CAPITAL_OF_CITY. A locality with a listed "locality+city" pair gets
     * the locality flag. Each of the three searches stops at its first match, so each code is
     * appended at most once.
     */
    protected AddressMaskCode getMaskCode(T input)
    {
        AddressMaskCode code = new AddressMaskCode();

        Set<String> city  = getStringNames(input.getCityList());
        Set<String> county  = getStringNames(input.getCountyList());
        Set<String> locality = getStringNames(input.getLocalityList());

        //calculate city plus county
        check:
        for(String c : city)
        {
            if(!AddressMaskCode.CAPITAL_OF_ORDER_2_CITY.contains(c))
            {
                continue;
            }
            for (String n : county)
            {
                // Pairs are keyed as the city name, "+" and the county name, e.g. "A" and "B" give
                // "A+B".
                String combian = c +"+"+ n;
                if (ArrayUtils.contains(AddressMaskCode.CAPITAL_OF_ORDER_2_CITY_PLUS_COUNTY, combian))
                {
                    code.append(AddressMaskCode.Field.CITY, AddressMaskCode.Code.CAPITAL_OF_COUNTY);
                    break check;
                }
            }
        }
        check:
        for(String c : city)
        {
            if(!AddressMaskCode.CAPITAL_OF_ORDER_8_CITY.contains(c))
            {
                continue;
            }
            for (String n : county)
            {
                String combian = c +"+"+ n;
                if(ArrayUtils.contains(AddressMaskCode.CAPITAL_OF_ORDER_8_CITY_PLUS_COUNTY, combian))
                {
                    code.append(AddressMaskCode.Field.CITY, AddressMaskCode.Code.CAPITAL_OF_CITY);
                    break check;
                }
            }
        }

        check:
        for(String local : locality)
        {
            if(!AddressMaskCode.CAPITAL_OF_ORDER_8_LOCALITY.contains(local))
            {
                continue;
            }
            for(String c : city)
            {
                // Here the order is reversed: the locality name comes first, then "+" and the city
                // name.
                String combian = local + "+" + c;
                if(ArrayUtils.contains(AddressMaskCode.CAPITAL_OF_ORDER_8_LOCALITY_PLUS_CITY, combian))
                {
                    code.append(AddressMaskCode.Field.LOCALITY, AddressMaskCode.Code.CAPITAL_OF_CITY);
                    break check;
                }
            }
        }
        return code;
    }

    /**
     * Collects all names of all admins into a sorted set, so duplicates across languages collapse
     * and the mask checks iterate in a stable order; a null or empty list gives an empty set.
     */
    private Set<String> getStringNames(List<TgAdmin> admins)
    {
        Set<String> names = new TreeSet<>();
        if(CollectionUtils.isEmpty(admins))
        {
            return names;
        }
        for(TgAdmin admin : admins)
        {
            for(TgName name : admin.getNameList())
            {
                names.add(name.getName());
            }
        }
        return names;
    }

    /**
     * Flattens the names of all admins into one list in order; null admins and admins without
     * names contribute nothing.
     */
    protected List<String> getHighLevelAdmins(List<TgAdmin> admins) {
        List<String> result = new ArrayList<>();
        if(CollectionUtils.isNotEmpty(admins)) {
            for(TgAdmin admin : admins) {
                result.addAll(getHighLevelAdmins(admin));
            }
        }
        return result;
    }

    /**
     * Returns every name of one admin, or an empty list for a null admin or one without names.
     */
    protected List<String> getHighLevelAdmins(TgAdmin admin) {
        List<String> result = new ArrayList<>();
        if(admin == null || CollectionUtils.isEmpty(admin.getNameList()))
        {
            return result;
        }
        for(TgName name : admin.getNameList()){
            result.add(name.getName());
        }
        return result;
    }

    /**
     * Returns the first name of type ON in list order, across all admins, or "" when none exists.
     */
    protected String getOfficalName(List<TgAdmin> admins) {
        if (CollectionUtils.isEmpty(admins)) {
            return "";
        }
        for (TgAdmin admin : admins) {
            for (TgName name : admin.getNameList()) {
                if (TgNameType.ON != name.getNameType()) {
                    continue;
                }
                    return name.getName();
            }
        }
        return "";
    }

    /**
     * Parses the language code and delegates, so callers can compare the result with the source
     * name to see if a preposition was removed.
     */
    protected String getNoPrepositionName(String language, String sourceName, ACCountry acCountry) {
        return PrepositionWrodHelper.getNoPrepositionName(acCountry,
                ACLanguage.parse(language),
                sourceName);
    }
}
