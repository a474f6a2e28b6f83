/*
 * Turns one street record into a single search document. build adds the id, every street-name
 * variant, cross-street points and names, door numbers and geohash cells, then the country and the
 * admin fields (state, city, locality, county, postal codes, mask code, neighbourhood);
 * AdminConfigurationHelper switches each admin step on or off per product and country. Names go
 * through the RegionStdCache for their country and language to get body, real body and full-name
 * forms. China, Taiwan and Korea get extra alias, SZM and initial-sound terms. Stored fields pack
 * a name, an attribute bitmap and an optional SZM after ">", and a shared allValues set keeps an
 * admin alias from being stored twice.
 */
package com.fenvovel.onboard.index.address.v2.doc;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.TransLangCode;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.commons.utils.AdminAliasUtil;
import com.fenvovel.onboard.commons.utils.CNNameAnalyticalHandling;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.MinorityUtil;
import com.fenvovel.onboard.commons.utils.MultiBridgeBody;
import com.fenvovel.onboard.db.model.TgAdmin;
import com.fenvovel.onboard.db.model.TgCrossStreet;
import com.fenvovel.onboard.db.model.TgDoor;
import com.fenvovel.onboard.db.model.TgDoorRange;
import com.fenvovel.onboard.db.model.TgName;
import com.fenvovel.onboard.db.model.TgNameType;
import com.fenvovel.onboard.db.model.TgPoint;
import com.fenvovel.onboard.db.model.TgRange;
import com.fenvovel.onboard.db.model.TgRichPostalCode;
import com.fenvovel.onboard.db.model.TgShapePoint;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.db.model.TgTranslatedName;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.index.address.db.street.tw.InterchangeHandling;
import com.fenvovel.onboard.index.address.db.street.tw.StreetAliasNameHandling;
import com.fenvovel.onboard.index.address.utils.AddressNameAttributeBuilder;
import com.fenvovel.onboard.index.address.utils.PackerV2;
import com.fenvovel.onboard.index.address.v2.DoorRange;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.util.AddressPointAndDoorRangeHelper;
import com.fenvovel.onboard.index.address.v2.util.DoorTerm;
import com.fenvovel.onboard.index.address.xstreet.XStreet;
import com.fenvovel.onboard.index.knowledge.cityalias.CityAliasUtil;
import com.fenvovel.onboard.index.knowledge.statealias.StateAliasUtil;
import com.fenvovel.onboard.search.address.admintagger.CityAdminTaggerUtil;
import com.fenvovel.onboard.search.address.admintagger.LocalityAdminTaggerUtil;
import com.fenvovel.onboard.search.address.datatype.AdminLevel;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.query.knowledge.address.zipcode.PostalcodeNormalizer;
import com.fenvovel.query.knowledge.diacritic.DiacriticsHelper;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.spatial.prefix.tree.Cell;

/**
 * Street version of the hierarchical builder: it overrides the admin hooks (state, city, locality,
 * county, postal code, neighbourhood, translated names, store name) and uses inherited helpers
 * such as addId, addCountry, addMaskCode, getSZM, getSZMName, getNoPrepositionName and the admin
 * overload of getStoreName.
 */
public class StreetDocBuilder extends HierarchicalDocBuilder<TgStreet> {
    private static final Logger logger = Logger.getLogger(StreetDocBuilder.class);
    private static final int MIN_ANGLE_TO_CONNECT = 0;

    private static final String[] EXECLUDE_ROAD_TYPS_FOR_ADDRESS_POINT_CALCULATION = {"8"};

    private static final String[] EXECLUDE_ROAD_SUB_TYPES_FOR_MIDDLE_POINT_CALCULATION = {"3", "5"};

    /**
     * Splits a Taiwan street name into an optional leading section marker (group 1), a lazily
     * matched body (group 3) and an optional trailing marker (group 4). Since matches() must
     * consume the whole string, "Zhongshan Rd Sec 2" gives body "Zhongshan Rd " and group 4 "Sec
     * 2". Only the spellings Sec, sec and SEC are accepted.
     */
    private static final Pattern TWN_STREET_SEC_NUMBER_PATTERN = Pattern.compile("((Sec|sec|SEC)\\s*\\d+)?(.*?)((Sec|sec|SEC)\\s*\\d+)?");

    private static final String INTERCHANGE_CHT = "交流道";

    private static final String INTERCHANGE_ENG = "interchange";

    private static final String SYMBOL_UNDERLINE = "_";

    private static final String TWN_STREET_TYPE_INTERCHANGE_TERM = "Interchange";
    /**
     * The Taiwan interchange term is written into this field, at most once per document.
     */
    private static final String TWN_INTERCHANGE_TYPE_FIELD = "street_type";

    /**
     * Matches a name that ends in a parenthesised part. The greedy group 1 keeps everything before
     * the last opening bracket whose tail reaches the end, so "Main St (Old)" yields "Main St "
     * and "A (B) (C)" yields "A (B) ".
     */
    private static final Pattern bracketPattern = Pattern.compile("(.*)\\(.*\\)$");

    /**
     * Mixed Chinese names: a run of uppercase letters or digits followed directly and only by
     * characters in the basic Han range. "S12" followed by four Han characters gives group 1 "S12"
     * and group 2 the four characters; a space, a lowercase letter or any other symbol makes the
     * match fail.
     */
    private Pattern MIX_PATTERN = Pattern.compile("^([A-Z0-9]+)([\u4e00-\u9fa5]+)$");

    /**
     * Mixed English names: one uppercase letter, one to four digits, whitespace, then the rest.
     * "G4 Ring Road" gives group 3 "Ring Road"; "G12345 X" fails because five digits exceed the
     * limit.
     */
    private Pattern MIX_ENG_PATTERN = Pattern.compile("^([A-Z][0-9]{1,4})(\\s+)(.*)$");

    public static final String SKIPPED = "skipped";

    private int geohashCaseNumber = 50;


    /**
     * Builds exactly one document per street. The street, cross-street, door-number and geohash
     * fields are always attempted. Each admin block below runs only when AdminConfigurationHelper
     * enables that indexed field for the context's product and the street's country. Arrays.asList
     * returns a fixed-size list, so callers cannot add or remove documents from the result.
     */
    @Override
    public List<UnifiedInputDocument> build(final TgStreet street, final IndexingContext context) {
        final ACCountry acCountry = street.getAcCountry();

        UnifiedInputDocument doc = new UnifiedInputDocument();
        // Collects the street names by language as addStreet indexes them; addCity, addLocality
        // and addNeighbourhood fill the three per-admin maps below the same way.
        Map<String, Set<String>> addedSet = new HashMap<String, Set<String>>();
        addId(doc, street.getId());
        // Street names are indexed before the cross streets, and both come before the admin
        // fields; each step only adds fields and none reads another's output.
        addStreet(doc, street, addedSet);
        addxstreet(doc, street, context);
        AddressPointAndDoorRangeHelper.addDoorNum(doc, street, context, acCountry);
        addGeoHash(doc, street);

        addCountry(doc, acCountry);
        Map<String, Set<String>> addedCitySet = new HashMap<String, Set<String>>();
        Map<String, Set<String>> addedLocalitySet = new HashMap<String, Set<String>>();
        Map<String, Set<String>> addedNeighbourhoodSet = new HashMap<String, Set<String>>();
        // admin name
        if (AdminConfigurationHelper.getInstance(context.getProduct())
                .isEnable(acCountry, AddressSchema.STR_INDEXED_STATE.getField())) {
            addState(doc, street);
        }
        if (AdminConfigurationHelper.getInstance(context.getProduct())
                .isEnable(acCountry, AddressSchema.STR_INDEXED_CITY.getField())) {
            addCity(doc, street, addedCitySet);
        }
        if (AdminConfigurationHelper.getInstance(context.getProduct())
                .isEnable(acCountry, AddressSchema.STR_INDEXED_LOCALITY.getField())) {
            addLocality(doc, street, addedLocalitySet);
        }
        if (AdminConfigurationHelper.getInstance(context.getProduct())
                .isEnable(acCountry, AddressSchema.STR_INDEXED_COUNTY.getField())) {
            // The choice between the two county methods goes by the running Region, not by the
            // street's country. addKorCounty adds alias, SZM and initial-sound handling that
            // addCounty does not have.
            if (Region.is(Region.KR)) {
                addKorCounty(doc, street);
            } else {
                addCounty(doc, street);
            }
        }
        if (AdminConfigurationHelper.getInstance(context.getProduct())
                .isEnable(acCountry, AddressSchema.STR_INDEXED_POSTALCODE.getField())) {
            addPostalCode(doc, street);
        }
        if (AdminConfigurationHelper.getInstance(context.getProduct())
                .isEnable(acCountry, AddressSchema.STR_INDEXED_RICH_POSTALCODE.getField())) {
            addRichPostalCode(doc, street);
        }
        if (AdminConfigurationHelper.getInstance(context.getProduct())
                .isEnable(acCountry, AddressSchema.STR_INDEXED_RICH_POSTALCODE_LAT.getField())) {
            addRichPostalCodeLat(doc, street);
        }
        if (AdminConfigurationHelper.getInstance(context.getProduct())
                .isEnable(acCountry, AddressSchema.STR_STORED_CAPITAL_MASK_VALUE.getField())) {
            addMaskCode(doc, street);
        }
        if (AdminConfigurationHelper.getInstance(context.getProduct())
                .isEnable(acCountry, AddressSchema.STR_INDEXED_NEIGHBOURHOOD.getField())) {
            addNeighbourhood(doc, street, addedNeighbourhoodSet);
        }
        return Arrays.asList(doc);
    }

    /**
     * Indexes every name of the street. A name in a searched language fills the language-specific
     * street field with several body variants. Every name that has a language writes its store
     * entry, its bracket-free alias store entry and its translated names. The exact and gram-exact
     * fields are filled only the first time a name/language pair is seen. Each name is also
     * recorded in addedStreetSet under its language.
     */
    private void addStreet(UnifiedInputDocument doc, final TgStreet street, Map<String, Set<String>> addedStreetSet) {
        if (CollectionUtils.isEmpty(street.getNameList())) {
            return;
        }
        final ACCountry acCountry = street.getAcCountry();
        // sort names by id, descending
        List<TgName> nameList = new ArrayList<TgName>(street.getNameList());
        // Reversing the ascending id comparator visits the highest id first: ids 3, 7, 5 are
        // visited as 7, 5, 3. This order decides which name sets the Taiwan interchange flag when
        // several names would qualify.
        Collections.sort(nameList, Collections.reverseOrder(new Comparator<TgName>() {
            public int compare(TgName name1, TgName name2) {
                if (name1.getId() < name2.getId()) {
                    return -1;
                } else if (name1.getId() > name2.getId()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }));

        // avoid adding duplicate name
        Set<String> uniqueNameSet = new HashSet<String>();

        // Set once a Taiwan street name is recognised as an interchange, so the street_type term
        // is written at most once even if several names contain the marker.
        boolean exist = false;
        for (TgName name : nameList) {
            // The parsed language picks the standardization cache; stdStreet then feeds the
            // interchange test, the managed and minimized bodies and the generated full names
            // below.
            ACLanguage lang = ACLanguage.parse(name.getLanguage());
            RegionStdCache regionStdCache = StdCacheManager.getRegionCache(acCountry, lang);
            Street stdStreet = regionStdCache.getStdStreet(name.getName(), true);
            if (StringUtils.isEmpty(name.getLanguage())) {
                logger.warn("the language is null, please help  to check db");
                continue;
            }

            // mark the street as interchange once
            if (Region.is(Region.TW) && !exist) {
                String beforeNormalizeStreetName = stdStreet.getOriginalName();

                // The test runs on the standardized street's original name and skips an empty one;
                // InterchangeHandling decides what counts as an interchange.
                if (StringUtils.isNotEmpty(beforeNormalizeStreetName)
                        && InterchangeHandling.isContains(beforeNormalizeStreetName)) {
                    doc.addField(TWN_INTERCHANGE_TYPE_FIELD, TWN_STREET_TYPE_INTERCHANGE_TERM.toString());

                    exist = true;
                }
            }
            // Search-field variants are added only for languages the country searches. They all go
            // into the same language-specific street field, so one name can contribute the real
            // body, managed body, minimized body, bracket-free body, Taiwan section-swapped body
            // and raw body.
            if (LanguageConfigHelper.getSearchedLanguage(acCountry).contains(name.getLanguage())) {
                // for word splitter
                doc.addField(AddressSchema.getStreet(name.getLanguage()),
                        getNormalizedStreetRealBody(name.getName(), acCountry, lang));
                String normalizedStreetManagedBody = stdStreet.getBody();

                doc.addField(AddressSchema.getStreet(name.getLanguage()), normalizedStreetManagedBody);

                // handling the street alias bracket
                String minimizeBody = stdStreet.getMinimizeBody();
                // The minimized body is added unconditionally next to the managed body, so both
                // forms can match the same name.
                doc.addField(AddressSchema.getStreet(name.getLanguage()), minimizeBody);

                // Bracket stripping here runs on the managed body, not on the raw name: a managed
                // body "Main (Old)" adds "Main". getStoreNameWithOutBracket applies the same
                // pattern to the raw name for the alias store entry.
                Matcher matcher = bracketPattern.matcher(normalizedStreetManagedBody);
                if (matcher.matches()) {
                    String streetName = matcher.group(1).trim();
                    doc.addField(AddressSchema.getStreet(name.getLanguage()), streetName);
                }

                // Taiwan street with the section number moved to the other side
                String handledStreetName =
                        getTWNormalizeSpecialStreetBody(name.getName(), acCountry, lang);

                // The helper returns empty for non-Taiwan countries and for names with a section
                // marker on both ends or on neither, and then nothing is added.
                if (StringUtils.isNotEmpty(handledStreetName)) {
                    doc.addField(AddressSchema.getStreet(name.getLanguage()), handledStreetName);
                }

                // StringUtils.split breaks on whitespace, so the raw body is added only for names
                // with more than one token: "Main Street" adds it, "Broadway" does not.
                if (StringUtils.split(name.getName()).length > 1) {
                    doc.addField(AddressSchema.getStreet(name.getLanguage()),
                            StringHelper.getRawStringBody(name.getName()));
                }

                // addSZMIndexForChina returns at once unless the country is China and the name has
                // translations; the Korean initial-sound counterpart is inherited. Both write to
                // the SZM-suffixed street field.
                addSZMIndexForChina(doc,
                        AddressSchema.getFieldName_SZM(AddressSchema.STR_INDEXED_STREET), name,
                        acCountry);
                addInitSoundIndexForKorea(doc,
                        AddressSchema.getFieldName_SZM(AddressSchema.STR_INDEXED_STREET), name,
                        acCountry);

                // Runs for every searched-language name; the China-specific work inside happens
                // only for Chinese names in China, plus the English mixed-name alias at its end.
                addStreetAliasForChina(street.getCityList(), doc, name, acCountry);
                // For Taiwan CHOLON and China CHINESE names, StreetAliasNameHandling derives a
                // special exact body from the normalized body and the raw name; an empty result
                // adds nothing.
                if ((acCountry == ACCountry.TAIWAN && lang == ACLanguage.CHOLON)
                        || (acCountry == ACCountry.CHINA && lang == ACLanguage.CHINESE)) {
                    String alias =
                            StreetAliasNameHandling.getSpecialExactStreetBody(
                                    getNormalizedStreetBody(name.getName(), acCountry, lang),
                                    name.getName());
                    if (StringUtils.isNotEmpty(alias)) {
                        doc.addField(AddressSchema.getStreet(lang.getLanguage()), alias);
                    }
                }
            }
            // The store entry is written whatever the language support and whether or not the name
            // repeats, so a repeated name yields repeated store values.
            doc.addField(AddressSchema.getFieldName(
                    AddressSchema.STR_INDEXED_STREET_STORE.getField(), name.getLanguage()),
                    getStoreName(name, acCountry));
            // Only names ending in a bracketed part produce a value; for the others the helper
            // returns null and nothing is added.
            String nameWithOutBracket = getStoreNameWithOutBracket(name);
            if (StringUtils.isNotEmpty(nameWithOutBracket)) {
                doc.addField(
                        AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET,
                                RichField.ALIAS_LANGUAGE),
                        nameWithOutBracket);
            }
            addTnStreet(doc, name, acCountry);

            // The duplicate key joins name and language with "_", for example "Main St_en". It
            // guards only the exact and gram-exact block below; the search, store and
            // translated-name fields above are added again for every repetition.
            String key = name.getName() + "_" + name.getLanguage();
            if (!uniqueNameSet.contains(key)) {

                // Outside Chinese-habit regions all exact forms share one unsuffixed field. Inside
                // them, English names go to a language-suffixed exact field apart from the shared
                // one, and other languages use the generateFullName(false) variants.
                if (!KnowledgeHelper.isChineseHabitRegion()) {
                    doc.addField(AddressSchema.STR_INDEXED_STREET_EXACT.getField(),
                            name.getName());
                    doc.addField(AddressSchema.STR_INDEXED_STREET_EXACT.getField(),
                            stdStreet.generateFullName());
                    doc.addField(AddressSchema.STR_INDEXED_STREET_EXACT.getField(),
                            stdStreet.generateFullNameWithoutDirection());
                } else {
                    if (lang == ACLanguage.ENGLISH) {
                        doc.addField(
                                AddressSchema.getFieldName(
                                        AddressSchema.STR_INDEXED_STREET_EXACT.getField(),
                                        name.getLanguage()),
                                name.getName());
                        doc.addField(
                                AddressSchema.getFieldName(
                                        AddressSchema.STR_INDEXED_STREET_EXACT.getField(),
                                        name.getLanguage()),
                                stdStreet.generateFullName());
                        doc.addField(
                                AddressSchema.getFieldName(
                                        AddressSchema.STR_INDEXED_STREET_EXACT.getField(),
                                        name.getLanguage()),
                                stdStreet.generateFullNameWithoutDirection());
                    } else {
                        doc.addField(AddressSchema.STR_INDEXED_STREET_EXACT.getField(),
                                name.getName());
                        doc.addField(AddressSchema.STR_INDEXED_STREET_EXACT.getField(),
                                stdStreet.generateFullName(false));
                        doc.addField(AddressSchema.STR_INDEXED_STREET_EXACT.getField(),
                                stdStreet.generateFullNameWithoutDirection(false));

                        // In the Taiwan region every exact alias that StreetAliasNameHandling
                        // derives from the raw name is added as well.
                        if (Region.is(Region.TW)) {
                            for (String alias : StreetAliasNameHandling.getAliasExactName(name.getName())) {
                                doc.addField(AddressSchema.STR_INDEXED_STREET_EXACT.getField(),
                                        alias);
                            }
                        }
                    }
                    // SZM and initial-sound terms reach both exact fields only inside
                    // Chinese-habit regions.
                    addSZMIndexForChina(doc, AddressSchema.STR_INDEXED_STREET_EXACT.getField(),
                            name, acCountry);
                    addSZMIndexForChina(doc,
                            AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField(), name,
                            acCountry);
                    addInitSoundIndexForKorea(doc,
                            AddressSchema.STR_INDEXED_STREET_EXACT.getField(), name, acCountry);
                    addInitSoundIndexForKorea(doc,
                            AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField(), name,
                            acCountry);
                }

                // A non-blank diacritics-normalized form goes into both the exact and the
                // gram-exact field, with the same split between English names in Chinese-habit
                // regions and everything else.
                String normalizedName =
                        DiacriticsHelper.getInstance().normalizeName(name.getName(),
                                name.getLanguage());
                if (StringUtils.isNotBlank(normalizedName)) {
                    if (KnowledgeHelper.isChineseHabitRegion()
                            && lang == ACLanguage.ENGLISH) {
                        doc.addField(
                                AddressSchema.getFieldName(
                                        AddressSchema.STR_INDEXED_STREET_EXACT.getField(),
                                        name.getLanguage()),
                                normalizedName);
                        doc.addField(
                                AddressSchema.getFieldName(
                                        AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField(),
                                        name.getLanguage()),
                                normalizedName);
                    } else {
                        doc.addField(AddressSchema.STR_INDEXED_STREET_EXACT.getField(),
                                normalizedName);
                        doc.addField(AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField(),
                                normalizedName);
                    }
                }
                // Gram-exact always receives the raw name, split the same way. The key is recorded
                // only after all exact fields have been written, so a failure above leaves the
                // pair unmarked.
                if (KnowledgeHelper.isChineseHabitRegion() && lang == ACLanguage.ENGLISH) {
                    doc.addField(
                            AddressSchema.getFieldName(
                                    AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField(),
                                    name.getLanguage()),
                            name.getName());
                } else {
                    doc.addField(AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField(),
                            name.getName());
                }

                uniqueNameSet.add(key);
            }
            // Called for every name, repeats included; the set under the language key absorbs the
            // duplicates.
            addValue2Map(name.getLanguage(), name.getName(), addedStreetSet);
        }
    }

    /**
     * Each state name is added to the exact field as is, in its no-preposition form when that
     * differs, in its diacritics-normalized form when that is not blank, and with every alias from
     * StateAliasUtil, which also goes to the alias store field. With showN false the gram-exact
     * lines do not run, and addTnState receives false. The store value uses the admin-level
     * getStoreName with the state record.
     */
    @Override
    protected void addState(UnifiedInputDocument doc, TgStreet street) {
        // A missing state, or a state without names, adds nothing.
        if (street.getState() == null || CollectionUtils.isEmpty(street.getState().getNameList())) {
            return;
        }
        final ACCountry acCountry = street.getAcCountry();
        List<TgName> nameList = new ArrayList<TgName>(street.getState().getNameList());
        boolean showN = false;

        for (TgName name : nameList) {
            doc.addField(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), name.getName());

            String handledName = getNoPrepositionName(name.getLanguage(), name.getName(), acCountry);

            if (!handledName.equals(name.getName())) {
                doc.addField(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), handledName);
            }

            if (showN) {
                doc.addField(AddressSchema.STR_INDEXED_STATE_GRAM_EXACT.getField(),
                        name.getName());
            }

            String normalizedName =
                    DiacriticsHelper.getInstance().normalizeName(name.getName(), name.getLanguage());
            if (StringUtils.isNotBlank(normalizedName)) {
                doc.addField(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), normalizedName);
                if (showN) {
                    doc.addField(AddressSchema.STR_INDEXED_STATE_GRAM_EXACT.getField(),
                            normalizedName);
                }
            }

            Set<String> stateAliasNames = StateAliasUtil.getStateAliasNames(acCountry, name.getName());
            if (CollectionUtils.isNotEmpty(stateAliasNames)) {
                for (String alias : stateAliasNames) {
                    doc.addField(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), alias);
                    doc.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_STATE, RichField.ALIAS_LANGUAGE), alias);
                }
            }
            addTnState(doc, name, showN, acCountry);
            addSZMIndexForChina(doc, AddressSchema.STR_INDEXED_STATE_EXACT.getField(), name,
                    acCountry);
            addInitSoundIndexForKorea(doc, AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
                    name, acCountry);
            doc.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_STATE, name.getLanguage()),
                    getStoreName(street.getState(), name, acCountry));
        }
    }

    /**
     * Works in two passes: the first gathers every raw name of every city into allValues, the
     * second indexes each name. allValues must be complete first because removeAdminSuffixForCN
     * and addMinorityAdminAliasForCN write an alias store entry only for a value not yet in the
     * set, and then add it. A derived body that equals another city's raw name is therefore not
     * stored again.
     */
    @Override
    protected void addCity(UnifiedInputDocument doc, TgStreet street,
                           Map<String, Set<String>> addedCitySet) {
        if (CollectionUtils.isEmpty(street.getCityList())) {
            return;
        }
        final ACCountry acCountry = street.getAcCountry();

        Map<String, Set<String>> indexedValueMap = new HashMap<String, Set<String>>();

        Set<String> allValues = new HashSet<String>();
        for (TgAdmin admin : street.getCityList()) {
            for (TgName name : admin.getNameList()) {
                allValues.add(name.getName());
            }
        }

        for (TgAdmin admin : street.getCityList()) {
            for (TgName name : admin.getNameList()) {
                ACLanguage lang = ACLanguage.parse(name.getLanguage());
                // The language-suffixed city field name is both the search field for this name and
                // the key in indexedValueMap.
                String fieldName = AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY.getField(), name.getLanguage());

                // flag a name that was already indexed
                boolean skipSameVal = false;

                if (indexedValueMap.containsKey(fieldName) && indexedValueMap.get(fieldName).contains(name.getName())) {
                    skipSameVal = true;
                }

                // Translated names are indexed before the name's own fields; addTnCity does
                // nothing unless the country has configured translation languages.
                addTnCity(doc, name, acCountry);

                removeAdminSuffixForCN(admin, name, doc, AddressSchema.STR_INDEXED_CITY_EXACT.getField(), fieldName,
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_STORE.getField(), name.getLanguage()), allValues, acCountry);

                removeAdminSuffixForTW(admin, name, doc, AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_STORE.getField(), name.getLanguage()), allValues, acCountry);

                addMinorityAdminAliasForCN(name, doc, AddressSchema.STR_INDEXED_CITY_EXACT.getField(), fieldName,
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_STORE.getField(), name.getLanguage()), allValues, acCountry);

                // The normalized city name, SZM and initial-sound terms go to the language field
                // only for searched languages; the store, exact and gram-exact entries below
                // follow for every language.
                if (LanguageConfigHelper.getSearchedLanguage(acCountry).contains(name.getLanguage())) {
                    doc.addField(fieldName,
                            getNormalizedCityName(name.getName(), acCountry, lang));
                    addSZMIndexForChina(doc, fieldName, name, acCountry);
                    addInitSoundIndexForKorea(doc, fieldName, name, acCountry);
                }
                doc.addField(AddressSchema.getFieldName(
                        AddressSchema.STR_INDEXED_CITY_STORE.getField(), name.getLanguage()),
                        getStoreName(admin, name, acCountry));

                RegionStdCache regionStdCache = StdCacheManager.getRegionCache(acCountry, lang);
                // The standardized admin object itself is passed to addField for the exact field,
                // next to the raw name.
                doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
                        regionStdCache.getStdAdmin(name.getName()));
                doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), name.getName());
                String handledName = getNoPrepositionName(name.getLanguage(), name.getName(), acCountry);

                if (!handledName.equals(name.getName())) {
                    doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), handledName);
                }

                doc.addField(AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(), name.getName());
                // CityAliasUtil aliases go to the exact field everywhere but to the alias store
                // field only in the Korea region. The tagger aliases below go to both fields in
                // every region.
                List<String> alias = CityAliasUtil.getCityAliasNames(acCountry, name.getName());
                if (CollectionUtils.isNotEmpty(alias)) {
                    for (String one : alias) {
                        doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), one);

                        // add city alias name to store name
                        if (Region.is(Region.KR)) {
                            doc.addField(
                                    AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_CITY, RichField.ALIAS_LANGUAGE),
                                    getAdminAliasStoreName(one));
                        }
                    }
                }

                // city alias for word splitter
                List<String> cityAlias = CityAdminTaggerUtil.getCityAliasNames(acCountry, name.getName());
                if (CollectionUtils.isNotEmpty(cityAlias)) {
                    for (String one : cityAlias) {
                        doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), one);
                        doc.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_CITY, RichField.ALIAS_LANGUAGE),
                                getAdminAliasStoreName(one));
                    }
                }

                String normalizedName =
                        DiacriticsHelper.getInstance().normalizeName(name.getName(),
                                name.getLanguage());
                if (StringUtils.isNotBlank(normalizedName)) {
                    doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
                            normalizedName);
                    doc.addField(AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(),
                            normalizedName);
                }
                // indexedValueMap is keyed by field name; addedCitySet is keyed by language, so
                // the caller's map groups city names by language.
                addValue2Map(fieldName, name.getName(), indexedValueMap);

                addValue2Map(name.getLanguage(), name.getName(), addedCitySet);
            }
        }
    }

    /**
     * The standardized admin decides how much is indexed. With one, the method adds the
     * diacritics-normalized forms, the searched-language body and body-with-direction fields, and
     * the standardized exact form. Without one, it writes only the store entry, the raw and
     * no-preposition exact forms and the gram-exact form. Field names use the parsed language's
     * code instead of the raw language string.
     */
    @Override
    protected void addNeighbourhood(UnifiedInputDocument doc, TgStreet street,
                                    Map<String, Set<String>> addedNeighbourhoodSet) {
        if (CollectionUtils.isEmpty(street.getNeighbourhoodList())) {
            return;
        }
        final ACCountry acCountry = street.getAcCountry();
        // The searched-language list is fetched once per call here, whereas the other admin
        // methods ask again for each name.
        List<String> searchedLanguages = LanguageConfigHelper.getSearchedLanguage(acCountry);
        for (TgAdmin admin : street.getNeighbourhoodList()) {
            for (TgName name : admin.getNameList()) {
                ACLanguage lang = ACLanguage.parse(name.getLanguage());
                RegionStdCache regionStdCache = StdCacheManager.getRegionCache(acCountry, lang);
                Admin stdAdmin = regionStdCache.getStdAdmin(name.getName());
                if (stdAdmin != null) {
                    addTnNeighbourhood(doc, name, acCountry);

                    String normalizedName =
                            DiacriticsHelper.getInstance().normalizeName(name.getName(),
                                    lang.getLanguage());
                    if (StringUtils.isNotBlank(normalizedName)) {
                        doc.addField(AddressSchema.STR_INDEXED_NEIGHBOURHOOD_EXACT.getField(),
                                normalizedName);
                        doc.addField(
                                AddressSchema.STR_INDEXED_NEIGHBOURHOOD_GRAM_EXACT.getField(),
                                normalizedName);
                    }

                    if (searchedLanguages.contains(name.getLanguage())) {
                        doc.addField(
                                AddressSchema.getFieldName(
                                        AddressSchema.STR_INDEXED_NEIGHBOURHOOD.getField(),
                                        lang.getLanguage()),
                                stdAdmin.getBody());

                        // add special body for word splitter v2
                        doc.addField(
                                AddressSchema.getFieldName(
                                        AddressSchema.STR_INDEXED_NEIGHBOURHOOD_BODY.getField(),
                                        lang.getLanguage()),
                                stdAdmin.getBody());
                        // A second body term that carries the direction is added only when the
                        // standardized admin has a direction.
                        if (StringUtils.isNotEmpty(stdAdmin.getDirection())) {
                            doc.addField(
                                    AddressSchema.getFieldName(
                                            AddressSchema.STR_INDEXED_NEIGHBOURHOOD_BODY
                                                    .getField(),
                                            lang.getLanguage()),
                                    KnowledgeHelper.getBodyWithDirection(stdAdmin));
                        }
                    }

                    // The exact form here is stdAdmin.toString(), whereas the city and county code
                    // pass the Admin object itself.
                    doc.addField(AddressSchema.STR_INDEXED_NEIGHBOURHOOD_EXACT.getField(),
                            stdAdmin.toString());
                }
                // default save store name
                doc.addField(
                        AddressSchema.getFieldName_Store(
                                AddressSchema.STR_INDEXED_NEIGHBOURHOOD,
                                lang.getLanguage()),
                        getAdminStoreName(name, acCountry));

                doc.addField(
                        AddressSchema.STR_INDEXED_NEIGHBOURHOOD_EXACT.getField(),
                        name.getName());
                String handledName = getNoPrepositionName(lang.getLanguage(), name.getName(), acCountry);
                if (!handledName.equals(name.getName())) {
                    doc.addField(AddressSchema.STR_INDEXED_NEIGHBOURHOOD_EXACT.getField(), handledName);
                }
                doc.addField(
                        AddressSchema.STR_INDEXED_NEIGHBOURHOOD_GRAM_EXACT.getField(),
                        name.getName());

                addValue2Map(lang.getLanguage(), name.getName(), addedNeighbourhoodSet);
            }
        }
    }

    /**
     * Same two-pass shape as addCity, with these differences: the city names steer AdminAliasUtil,
     * addSpecialAliasForCN adds more Chinese aliases to the search field, and the
     * diacritics-normalized forms are written before the searched-language fields. AdminAliasUtil
     * aliases get an alias store entry only in the Korea region, while LocalityAdminTaggerUtil
     * aliases always get one.
     */
    @Override
    protected void addLocality(UnifiedInputDocument doc, TgStreet street,
                               Map<String, Set<String>> addedLocalitySet) {
        if (CollectionUtils.isEmpty(street.getLocalityList())) {
            return;

        }
        final ACCountry acCountry = street.getAcCountry();
        Map<String, Set<String>> indexedValueMap = new HashMap<String, Set<String>>();
        Set<String> allValues = new HashSet<String>();
        for (TgAdmin admin : street.getLocalityList()) {
            for (TgName name : admin.getNameList()) {
                allValues.add(name.getName());
            }
        }

        // get highLevelAdmins from cityList
        List<String> highLevelAdmins = getHighLevelAdmins(street.getCityList());
        for (TgAdmin admin : street.getLocalityList()) {
            for (TgName name : admin.getNameList()) {
                ACLanguage lang = ACLanguage.parse(name.getLanguage());
                String fieldName = AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(), name.getLanguage());

                // avoid adding duplicate name
                if (indexedValueMap.containsKey(fieldName) && indexedValueMap.get(fieldName).contains(name.getName())) {
                    continue;
                }
                addTnLocality(doc, name, acCountry);

                // This CN helper overload takes no admin record, unlike the one addCity calls;
                // both overloads receive the shared allValues.
                removeAdminSuffixForCN(name, doc, AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), fieldName,
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(), name.getLanguage()), allValues, acCountry);

                removeAdminSuffixForTW(name, doc, AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(),
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(), name.getLanguage()), allValues, acCountry);

                addMinorityAdminAliasForCN(name, doc, AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), fieldName,
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(), name.getLanguage()), allValues, acCountry);

                addSpecialAliasForCN(name, doc, AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(),
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(), name.getLanguage()),
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(), name.getLanguage()), allValues, acCountry);

                String normalizedName =
                        DiacriticsHelper.getInstance().normalizeName(name.getName(),
                                name.getLanguage());

                if (StringUtils.isNotBlank(normalizedName)) {
                    doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(),
                            normalizedName);
                    doc.addField(AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField(),
                            normalizedName);
                }


                if (LanguageConfigHelper.getSearchedLanguage(acCountry).contains(name.getLanguage())) {
                    doc.addField(fieldName, getNormalizedCityName(name.getName(), acCountry, lang));
                    addSZMIndexForChina(doc, fieldName, name, acCountry);
                    addInitSoundIndexForKorea(doc, fieldName, name, acCountry);
                }
                doc.addField(AddressSchema.getFieldName(
                        AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(), name.getLanguage()),
                        getStoreName(admin, name, acCountry));

                RegionStdCache regionStdCache = StdCacheManager.getRegionCache(acCountry, lang);
                doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(),
                        regionStdCache.getStdAdmin(name.getName()));
                doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(),
                        name.getName());

                String handledName = getNoPrepositionName(name.getLanguage(), name.getName(), acCountry);

                if (!handledName.equals(name.getName())) {
                    doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), handledName);
                }

                doc.addField(
                        AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField(),
                        name.getName());

                // add admin alias names for word splitter
                Set<String> adminAliasNames = AdminAliasUtil.getAdminAlias(acCountry, name.getName(), highLevelAdmins);
                if (CollectionUtils.isNotEmpty(adminAliasNames)) {
                    for (String one : adminAliasNames) {
                        doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), one);
                        // add locality alias name to store name
                        if (Region.is(Region.KR)) {
                            doc.addField(
                                    AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_LOCALITY, RichField.ALIAS_LANGUAGE),
                                    getAdminAliasStoreName(one));
                        }
                    }
                }

                // locality alias for word splitter
                List<String> localityAlias = LocalityAdminTaggerUtil.getLocalityAliasNames(acCountry, name.getName());
                if (CollectionUtils.isNotEmpty(localityAlias)) {
                    for (String one : localityAlias) {
                        doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), one);
                        doc.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_LOCALITY, RichField.ALIAS_LANGUAGE),
                                getAdminAliasStoreName(one));
                    }
                }
            }
        }

    }

    /**
     * Plain county indexing with no aliases, SZM or initial-sound terms. It adds the translated
     * names, the normalized name in the language field for searched languages, a store entry built
     * from the admin, the standardized and raw exact forms, the no-preposition form when it
     * differs, and the raw gram-exact form.
     */
    @Override
    protected void addCounty(UnifiedInputDocument doc, TgStreet street) {
        if (CollectionUtils.isEmpty(street.getCountyList())) {
            return;
        }
        final ACCountry acCountry = street.getAcCountry();
        Map<String, Set<String>> indexedValueMap = new HashMap<String, Set<String>>();

        for (TgAdmin admin : street.getCountyList()) {
            for (TgName name : admin.getNameList()) {

                ACLanguage lang = ACLanguage.parse(name.getLanguage());
                String fieldName = AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY.getField(), name.getLanguage());

                // avoid adding duplicate name
                if (indexedValueMap.containsKey(fieldName) && indexedValueMap.get(fieldName).contains(name.getName())) {
                    continue;
                }

                addTnCounty(doc, name, acCountry);
                if (LanguageConfigHelper.getSearchedLanguage(acCountry).contains(name.getLanguage())) {
                    doc.addField(fieldName, getNormalizedCityName(name.getName(), acCountry, lang));
                }
                doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY_STORE.getField(), name.getLanguage()), getStoreName(admin, name, acCountry));
                RegionStdCache regionStdCache = StdCacheManager.getRegionCache(acCountry, lang);
                doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), regionStdCache.getStdAdmin(name.getName()));
                doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), name.getName());
                String handledName = getNoPrepositionName(name.getLanguage(), name.getName(), acCountry);
                if (!handledName.equals(name.getName())) {
                    doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), handledName);
                }
                doc.addField(AddressSchema.STR_INDEXED_COUNTY_GRAM_EXACT.getField(), name.getName());
            }

        }
    }

    /**
     * County indexing for the Korea region, chosen in build. It fills allValues first as addCity
     * does and takes high-level admin names from the state. On top of addCounty's fields it runs
     * the CN/TW suffix and minority helpers and adds SZM and initial-sound terms, AdminAliasUtil
     * and CityAdminTaggerUtil aliases and diacritics-normalized forms. There is no empty check, so
     * the county list must be non-null. The store entry uses this class's TgName overload of
     * getStoreName, without the admin.
     */
    protected void addKorCounty(UnifiedInputDocument doc, TgStreet street) {
        final ACCountry acCountry = street.getAcCountry();
        Map<String, Set<String>> indexedValueMap = new HashMap<String, Set<String>>();

        Set<String> allValues = new HashSet<String>();
        for (TgAdmin admin : street.getCountyList()) {
            for (TgName name : admin.getNameList()) {
                allValues.add(name.getName());
            }
        }

        // get highLevelAdmins from state
        List<String> highLevelAdmins = getHighLevelAdmins(street.getState());
        for (TgAdmin admin : street.getCountyList()) {
            for (TgName name : admin.getNameList()) {

                ACLanguage lang = ACLanguage.parse(name.getLanguage());
                String fieldName = AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY.getField(), name.getLanguage());

                // flag a name that was already indexed
                boolean skipSameVal = false;
                if (indexedValueMap.containsKey(fieldName) && indexedValueMap.get(fieldName).contains(name.getName())) {
                    skipSameVal = true;
                }

                addKorTnCounty(doc, name, acCountry);

                removeAdminSuffixForCN(name, doc, AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), fieldName,
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY_STORE.getField(), name.getLanguage()), allValues, acCountry);

                removeAdminSuffixForTW(admin, name, doc, AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(),
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY_STORE.getField(), name.getLanguage()), allValues, acCountry);

                addMinorityAdminAliasForCN(name, doc, AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), fieldName,
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY_STORE.getField(), name.getLanguage()), allValues, acCountry);

                if (LanguageConfigHelper.getSearchedLanguage(acCountry).contains(name.getLanguage())) {
                    doc.addField(fieldName, getNormalizedCityName(name.getName(), acCountry, lang));
                    addSZMIndexForChina(doc, fieldName, name, acCountry);
                    addInitSoundIndexForKorea(doc, fieldName, name, acCountry);
                }
                doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY_STORE.getField(),
                        name.getLanguage()), getStoreName(name, acCountry));

                RegionStdCache regionStdCache = StdCacheManager.getRegionCache(acCountry, lang);
                doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(),
                        regionStdCache.getStdAdmin(name.getName()));
                doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(),
                        name.getName());
                String handledName = getNoPrepositionName(name.getLanguage(), name.getName(), acCountry);
                if (!handledName.equals(name.getName())) {
                    doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), handledName);
                }
                doc.addField(
                        AddressSchema.STR_INDEXED_COUNTY_GRAM_EXACT.getField(),
                        name.getName());

                // add admin alias names for word splitter
                Set<String> adminAliasNames = AdminAliasUtil.getAdminAlias(acCountry, name.getName(), highLevelAdmins);
                if (CollectionUtils.isNotEmpty(adminAliasNames)) {
                    for (String one : adminAliasNames) {
                        doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), one);
                        if (Region.is(Region.KR)) {
                            // In the Korea region, an alias that standardizes to an admin also
                            // adds that admin's body to the county search and body fields. The
                            // alias store entry is written even when the alias does not
                            // standardize.
                            Admin stdAdmin = regionStdCache.getStdAdmin(one);
                            if (stdAdmin != null) {
                                doc.addField(
                                        AddressSchema.getFieldName(
                                                AddressSchema.STR_INDEXED_COUNTY,
                                                name.getLanguage()),
                                        stdAdmin.getBody());

                                // add special body for word splitter v2
                                doc.addField(
                                        AddressSchema.getFieldName(
                                                AddressSchema.STR_INDEXED_COUNTY_BODY,
                                                name.getLanguage()),
                                        stdAdmin.getBody());
                            }
                            doc.addField(
                                    AddressSchema.getFieldName_Store(
                                            AddressSchema.STR_INDEXED_COUNTY,
                                            RichField.ALIAS_LANGUAGE),
                                    getAdminAliasStoreName(one));
                        }
                    }
                }

                // city alias for word splitter
                List<String> cityAlias = CityAdminTaggerUtil.getCityAliasNames(acCountry, name.getName());
                if (CollectionUtils.isNotEmpty(cityAlias)) {
                    for (String one : cityAlias) {
                        doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), one);
                        doc.addField(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_COUNTY, RichField.ALIAS_LANGUAGE),
                                getAdminAliasStoreName(one));
                    }
                }

                String normalizedName =
                        DiacriticsHelper.getInstance().normalizeName(name.getName(),
                                name.getLanguage());
                if (StringUtils.isNotBlank(normalizedName)) {
                    doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(),
                            normalizedName);
                    doc.addField(AddressSchema.STR_INDEXED_COUNTY_GRAM_EXACT.getField(),
                            normalizedName);
                }
            }
        }
    }

    /**
     * Blank codes are skipped. Callers pass a TreeSet, so codes are written in sorted order
     * without duplicates.
     */
    private void addIndexedPostalCode(UnifiedInputDocument doc, Set<String> postalCodeSet) {
        for (String postalCode : postalCodeSet) {
            if (StringUtils.isNotBlank(postalCode)) {
                doc.addField(AddressSchema.STR_INDEXED_POSTALCODE.getField(), postalCode);
            }
        }
    }

    /**
     * Handles only the plain postal code: the raw code is stored, and the raw code plus the last
     * entry of the normalizer's list are indexed. A street with only rich codes passes the guard
     * but leaves the set empty, so nothing is written; addRichPostalCode handles those codes.
     */
    @Override
    protected void addPostalCode(UnifiedInputDocument doc, TgStreet street) {
        if (StringUtils.isEmpty(street.getPostalCode())
                && CollectionUtils.isEmpty(street.getRichPostalCodeList())) {
            return;
        }
        final ACCountry acCountry = street.getAcCountry();
        // add original postal code
        Set<String> postalCodeSet = new TreeSet<String>();
        String postalCode = street.getPostalCode();
        if (!StringUtils.isEmpty(postalCode)) {
            postalCodeSet.add(postalCode);
            List<String> normalizedPostalCodes = PostalcodeNormalizer
                    .getListOfNormalizedPostalCodes(acCountry, postalCode);
            // Get the last normalized postalCode so that number of
            // index terms are lesser
            if (CollectionUtils.isNotEmpty(normalizedPostalCodes) && normalizedPostalCodes.size() > 0) {
                // For a normalizer list [a, b, c] only c is indexed beside the raw code; an empty
                // list adds only the raw code.
                postalCodeSet.add(normalizedPostalCodes.get(normalizedPostalCodes.size() - 1));
            }
            doc.addField(AddressSchema.STR_STORED_POSTALCODE.getField(), postalCode);
        }
        addIndexedPostalCode(doc, postalCodeSet);
    }

    /**
     * Runs the same steps for each rich code: empty codes are skipped, each code is stored, and
     * the raw and last-normalized forms are collected in one TreeSet. All three postal methods
     * write to the same indexed postal-code field, and each TreeSet removes repeats only within
     * its own call, so a code that is both plain and rich is indexed once per method.
     */
    protected void addRichPostalCode(UnifiedInputDocument doc, TgStreet street) {
        if (StringUtils.isEmpty(street.getPostalCode())
                && CollectionUtils.isEmpty(street.getRichPostalCodeList())) {
            return;
        }
        Set<String> postalCodeSet = new TreeSet<String>();
        List<TgRichPostalCode> richPostalCodeList = street.getRichPostalCodeList();
        if (!CollectionUtils.isEmpty(richPostalCodeList)) {
            for (TgRichPostalCode richPostalCode : richPostalCodeList) {
                String postalCode = richPostalCode.getPostalCode();
                if (StringUtils.isEmpty(postalCode)) {
                    continue;
                }
                postalCodeSet.add(postalCode);
                List<String> normalizedPostalCodes = PostalcodeNormalizer
                        .getListOfNormalizedPostalCodes(street.getAcCountry(), postalCode);
                // Get the last normalized postalCode so that number of
                // index terms are lesser
                if (CollectionUtils.isNotEmpty(normalizedPostalCodes) && normalizedPostalCodes.size() > 0) {
                    postalCodeSet.add(normalizedPostalCodes.get(normalizedPostalCodes.size() - 1));
                }
                doc.addField(AddressSchema.STR_STORED_RICH_POSTALCODE.getField(), postalCode);
            }
        }
        addIndexedPostalCode(doc, postalCodeSet);
    }

    /**
     * Mirrors addRichPostalCode for the lat rich list: each code goes to the lat stored field, and
     * the indexed terms go to the shared postal-code field.
     */
    protected void addRichPostalCodeLat(UnifiedInputDocument doc, TgStreet street) {
        // The guard looks at the plain code and the lat rich list; a missing lat list simply adds
        // nothing.
        if (StringUtils.isEmpty(street.getPostalCode())
                && CollectionUtils.isEmpty(street.getRichPostalCodeLatList())) {
            return;
        }

        Set<String> postalCodeSet = new TreeSet<String>();
        List<TgRichPostalCode> richPostalCodeList = street.getRichPostalCodeLatList();
        if (!CollectionUtils.isEmpty(richPostalCodeList)) {
            for (TgRichPostalCode richPostalCode : richPostalCodeList) {
                String postalCode = richPostalCode.getPostalCode();
                if (StringUtils.isEmpty(postalCode)) {
                    continue;
                }
                postalCodeSet.add(postalCode);
                List<String> normalizedPostalCodes = PostalcodeNormalizer
                        .getListOfNormalizedPostalCodes(street.getAcCountry(), postalCode);
                // Get the last normalized postalCode so that number of
                // index terms are lesser
                if (CollectionUtils.isNotEmpty(normalizedPostalCodes) && normalizedPostalCodes.size() > 0) {
                    postalCodeSet.add(normalizedPostalCodes.get(normalizedPostalCodes.size() - 1));
                }
                doc.addField(AddressSchema.STR_STORED_RICH_POSTALCODE_LAT.getField(),
                        postalCode);
            }
        }
        addIndexedPostalCode(doc, postalCodeSet);
    }

    /**
     * Handles the packed cross-street points first and then the cross-street names. Points are
     * gathered into a set for each cross street and put under that cross street's id; cross
     * streets without points are skipped. The packed value is stored only when at least one cross
     * street contributed points.
     */
    private void addxstreet(UnifiedInputDocument doc, TgStreet street, IndexingContext context) {
        XStreet xstreet = new XStreet();
        if (CollectionUtils.isEmpty(street.getCrossStreetList())) {
            return;
        }
        final ACCountry acCountry = street.getAcCountry();
        // add xpoints
        for (TgCrossStreet crossStreet : street.getCrossStreetList()) {
            Set<GeoCode> geoCodeSet = new HashSet<GeoCode>();
            if (!CollectionUtils.isNotEmpty(crossStreet.getCrossPointList())) {
                continue;
            }
            for (TgPoint tp : crossStreet.getCrossPointList()) {
                geoCodeSet.add(new GeoCode(tp.getLat(), tp.getLng()));
            }
            xstreet.getXpoints().put(crossStreet.getId(), geoCodeSet);
        }
        // Street Middle Point Calculation Version
        GeoCode middlePoint = null;
        // The middle point is computed only when the area's packer version starts with "V2";
        // otherwise null is handed to PackerV2.pack.
        if (context.getArea().getPackerVersion().startsWith("V2")) {
            middlePoint = AddressPointAndDoorRangeHelper.getMiddlePoint(street);
        }
        if (!xstreet.getXpoints().isEmpty()) {
            doc.addField(AddressSchema.STR_STORED_XSTREET.getField(),
                    PackerV2.pack(xstreet, street.getId(), middlePoint, context.getProduct().getName()));
        }
        // add xstreet name field
        for (TgCrossStreet crossStreet : street.getCrossStreetList()) {
            if (CollectionUtils.isEmpty(crossStreet.getNameList())) {
                continue;
            }

            // Names with a null language are reported on standard output and skipped. Each other
            // name adds its translated names, China mixed-name aliases and the Taiwan CHOLON
            // special exact body. For searched languages it also adds the real, managed and raw
            // bodies and the SZM and initial-sound terms to the cross-street fields.
            for (TgName name : crossStreet.getNameList()) {
                if (name.getLanguage() == null) {
                    System.out.println("the language is null, please help  to check db");
                    continue;
                }
                ACLanguage lang = ACLanguage.parse(name.getLanguage());
                // add tn language
                addTnXstreet(doc, name, acCountry);

                addXStreetAliasForChina(doc, name, acCountry);

                if (acCountry == ACCountry.TAIWAN && lang.equals(ACLanguage.CHOLON)) {
                    String alias =StreetAliasNameHandling.getSpecialExactStreetBody(getNormalizedStreetBody(name
                            .getName(), acCountry, lang), name.getName());
                    if (StringUtils.isNotEmpty(alias)) {
                        doc.addField(AddressSchema.getXstreet(name.getLanguage()), alias);
                    }
                }

                if (LanguageConfigHelper.getSearchedLanguage(acCountry).contains(name.getLanguage())) {
                    // for word splitter
                    doc.addField(AddressSchema.getXstreet(name.getLanguage()),
                            getNormalizedStreetRealBody(name.getName(), acCountry, lang));
                    doc.addField(AddressSchema.getXstreet(name.getLanguage()),
                            getNormalizedStreetBody(name.getName(), acCountry, lang));
                    doc.addField(AddressSchema.getXstreet(name.getLanguage()),
                            StringHelper.getRawStringBody(name.getName()));
                    addSZMIndexForChina(doc, AddressSchema.getFieldName_SZM(AddressSchema.STR_INDEXED_XSTREET), name, acCountry);
                    addInitSoundIndexForKorea(doc, AddressSchema.getFieldName_SZM(AddressSchema.STR_INDEXED_XSTREET), name, acCountry);
                }
            }

        }
    }


    /**
     * Indexes the street's geohash cells as one space-separated string. The cells are the union of
     * the street's own set and the level-7 cells along each door range's shape points. A street
     * with an empty geohash set adds nothing, even when its door ranges have shapes.
     */
    protected void addGeoHash(UnifiedInputDocument doc, TgStreet street) {
        StringBuilder sb = new StringBuilder();
        if (CollectionUtils.isEmpty(street.getGeohashSet())) {
            return;
        }
        Set<String> geohashSet = new HashSet<String>();
        // check the shape points on drs
        if (CollectionUtils.isNotEmpty(street.getDoorRangeList())) {
            for (TgDoorRange doorRange : street.getDoorRangeList()) {
                ShapePoints shapePoints = new ShapePoints();
                for (TgShapePoint tp : doorRange.getShapePointList()) {
                    GeoCode point = new GeoCode(tp.getLat(), tp.getLng());
                    shapePoints.getPoints().add(point);
                }
                // Each door range is treated as its own line, so cells are never computed across
                // the gap between two ranges.
                geohashSet.addAll(getGeoHash(shapePoints));
            }
        }

        // The HashSet union removes hashes found both on door ranges and on the street, but its
        // iteration order is unspecified, so token order in the field may vary.
        geohashSet.addAll(street.getGeohashSet());

        for (String geohash : geohashSet) {
            // Each hash becomes a five-character and a two-character token: "abcdefg" and
            // "hijklmn" give "abcde fg hijkl mn" after the trim. Every hash must have at least
            // seven characters, or substring throws.
            sb.append(geohash.substring(0, 5)).append(' ').append(geohash.substring(5, 7))
                    .append(' ');
        }
        doc.addField(AddressSchema.STR_INDEXED_STREET_GEOHASH.getField(), sb.toString().trim());

    }

    /**
     * Returns the token strings of the cells that GeohashHelper yields for the line through the
     * shape points at level 7.
     */
    private Set<String> getGeoHash(ShapePoints shapePoints) {
        Set<String> geohashSet = new HashSet<String>();
        for (Cell cell : GeohashHelper.getLineGeohashCells(shapePoints, 7)) {
            geohashSet.add(cell.getTokenString());
        }
        return geohashSet;
    }

    /**
     * Turns getDoorRangeList's ranges into door terms through DoorTerm, using the cache for the
     * country's first language, and writes them as one space-joined string; an empty range list
     * adds nothing. The street id goes through String.valueOf and Integer.parseInt, so it must fit
     * in an int or a NumberFormatException is thrown.
     */
    protected void addDoorNum(UnifiedInputDocument doc, TgStreet street, ACCountry acCountry) {
        List<DoorRange> doorRanges = getDoorRangeList(street);

        /*
         * use the first language of the country
         */
        final RegionStdCache cache = StdCacheManager.getRegionCache(acCountry, acCountry.getLanguages().get(0));

        if (!doorRanges.isEmpty()) {
            String streetId = String.valueOf(street.getId());
            Set<?> doorNumbers = DoorTerm.getDoorTermsFromDoorRanges(Integer.parseInt(streetId), doorRanges, cache);
            doc.addField(AddressSchema.STR_INDEXED_DOORNUM.getField(), StringUtils.join(doorNumbers, " "));
        }

    }

    /**
     * A single door becomes a range whose start and end are the same value; a range segment keeps
     * its own start and end. All entries use Parity.O and null for the three middle arguments.
     * Doors come first, then segments: doors 5 and 7 plus segment 10 to 20 give [5-5, 7-7, 10-20].
     */
    protected List<DoorRange> getDoorRangeList(TgStreet street) {
        List<DoorRange> list = new ArrayList<DoorRange>();
        if (CollectionUtils.isNotEmpty(street.getDoorList())) {
            for (TgDoor door : street.getDoorList()) {
                String snum = door.getDoor();
                DoorRange dr = new DoorRange(snum, snum, null, null, null, Parity.O);
                list.add(dr);
            }
        }
        if (CollectionUtils.isNotEmpty(street.getRangeSegmentList())) {
            for (TgRange.Segment ra : street.getRangeSegmentList()) {
                DoorRange dr = new DoorRange(ra.getStart(), ra.getEnd(), null, null, null, Parity.O);
                list.add(dr);
            }
        }
        return list;
    }

    /**
     * Acts only for countries in the TN language map, and only on translations whose parsed
     * language is in that country's list. Each accepted translation adds the normalized name to
     * the city field of the translation's language, normalized with the source name's language. It
     * also adds the raw and standardized exact forms, gram-exact and a store entry from
     * getTnStoreName. A name without translations adds nothing.
     */
    @Override
    protected void addTnCity(UnifiedInputDocument doc, TgName name,
                             ACCountry acCountry) {
        if (LanguageConfigHelper.getTnLanguageMap().containsKey(acCountry)) {
            ACLanguage lang = ACLanguage.parse(name.getLanguage());
            RegionStdCache regionStdCache =
                    StdCacheManager.getRegionCache(acCountry, lang);
            if (CollectionUtils.isEmpty(name.getTransNameList())) {
                return;
            }
            for (TgTranslatedName trname : name.getTransNameList()) {
                ACLanguage transLang = ACLanguage.parse(trname.getLanguage());
                if (!LanguageConfigHelper.getTnLanguageMap().get(acCountry).contains(
                        transLang)) {
                    continue;
                }
                doc.addField(
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY.getField(),
                                transLang.getLanguage()), getNormalizedCityName(trname.getName(),
                                        acCountry, lang));
                doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), trname.getName());
                doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
                        regionStdCache.getStdAdmin(trname.getName()));
                doc.addField(AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(), trname.getName());
                doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_STORE.getField(),
                        transLang.getLanguage()), getTnStoreName(name, trname.getName()));
            }
        }
    }

    /**
     * Same steps as addTnCity for the locality fields, except that the normalized name uses the
     * translation's language instead of the source name's language.
     */
    @Override
    protected void addTnLocality(UnifiedInputDocument doc, TgName name,
                                 ACCountry acCountry) {
        if (LanguageConfigHelper.getTnLanguageMap().containsKey(acCountry)) {
            ACLanguage lang = ACLanguage.parse(name.getLanguage());
            RegionStdCache regionStdCache =
                    StdCacheManager.getRegionCache(acCountry, lang);
            if (CollectionUtils.isEmpty(name.getTransNameList())) {
                return;
            }
            for (TgTranslatedName trname : name.getTransNameList()) {
                ACLanguage transLang = ACLanguage.parse(trname.getLanguage());
                if (!LanguageConfigHelper.getTnLanguageMap().get(acCountry).contains(
                        transLang)) {
                    continue;
                }
                doc.addField(
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY.getField(),
                                transLang.getLanguage()), getNormalizedCityName(trname.getName(),
                                        acCountry, transLang));
                doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), trname.getName());
                doc.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(),
                        regionStdCache.getStdAdmin(trname.getName()));
                doc.addField(AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField(),
                        trname.getName());
                doc.addField(
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(),
                                transLang.getLanguage()), getTnStoreName(name, trname.getName()));
            }
        }
    }

    /**
     * Same steps as addTnCity for the county fields, normalizing with the source name's language.
     */
    @Override
    protected void addTnCounty(UnifiedInputDocument doc, TgName name,
                               ACCountry acCountry) {
        if (LanguageConfigHelper.getTnLanguageMap().containsKey(acCountry)) {
            ACLanguage lang = ACLanguage.parse(name.getLanguage());
            RegionStdCache regionStdCache =
                    StdCacheManager.getRegionCache(acCountry, lang);
            if (CollectionUtils.isEmpty(name.getTransNameList())) {
                return;
            }
            for (TgTranslatedName trname : name.getTransNameList()) {
                ACLanguage transLang = ACLanguage.parse(trname.getLanguage());
                if (!LanguageConfigHelper.getTnLanguageMap().get(acCountry).contains(
                        transLang)) {
                    continue;
                }
                doc.addField(
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY.getField(),
                                transLang.getLanguage()), getNormalizedCityName(trname.getName(),
                                        acCountry, lang));
                doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), trname.getName());
                doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(),
                        regionStdCache.getStdAdmin(trname.getName()));
                doc.addField(AddressSchema.STR_INDEXED_COUNTY_GRAM_EXACT.getField(), trname.getName());
                doc.addField(
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY_STORE.getField(),
                                transLang.getLanguage()), getTnStoreName(name, trname.getName()));
            }
        }
    }

    /**
     * Same steps as addTnCounty, used by addKorCounty. It does not check the translated-name list,
     * so that list must be non-null whenever the country has TN languages.
     */
    protected void addKorTnCounty(UnifiedInputDocument doc, TgName name,
                                  ACCountry acCountry) {
        if (LanguageConfigHelper.getTnLanguageMap().containsKey(acCountry)) {
            ACLanguage lang = ACLanguage.parse(name.getLanguage());
            RegionStdCache regionStdCache =
                    StdCacheManager.getRegionCache(acCountry, lang);
            for (TgTranslatedName trname : name.getTransNameList()) {
                ACLanguage transLang = ACLanguage.parse(trname.getLanguage());
                if (!LanguageConfigHelper.getTnLanguageMap().get(acCountry).contains(
                        transLang)) {
                    continue;
                }
                doc.addField(
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY.getField(),
                                transLang.getLanguage()), getNormalizedCityName(trname.getName(),
                                        acCountry, lang));
                doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), trname.getName());
                doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(),
                        regionStdCache.getStdAdmin(trname.getName()));
                doc.addField(AddressSchema.STR_INDEXED_COUNTY_GRAM_EXACT.getField(), trname.getName());
                doc.addField(
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY_STORE.getField(),
                                transLang.getLanguage()), getTnStoreName(name, trname.getName()));
            }
        }
    }

    // word splitter x_street
    private void addTnXstreet(UnifiedInputDocument doc, TgName name, ACCountry acCountry) {
        // Adds only the real and managed bodies of accepted translations to the cross-street field
        // of the translation's language, normalized with the source language. As in
        // addKorTnCounty, the translated-name list must be non-null for countries with TN
        // languages.
        if (LanguageConfigHelper.getTnLanguageMap().containsKey(acCountry)) {
            ACLanguage lang = ACLanguage.parse(name.getLanguage());
            for (TgTranslatedName trname : name.getTransNameList()) {
                ACLanguage transLang = ACLanguage.parse(trname.getLanguage());
                if (!LanguageConfigHelper.getTnLanguageMap().get(acCountry).contains(
                        transLang)) {
                    continue;
                }
                doc.addField(AddressSchema.getXstreet(trname.getLanguage()),
                        getNormalizedStreetRealBody(trname.getName(),
                                acCountry, lang));
                doc.addField(AddressSchema.getXstreet(trname.getLanguage()),
                        getNormalizedStreetBody(trname.getName(),
                                acCountry, lang));
            }
        }
    }

    /**
     * Returns the cache's real street body for the standardized street, or "" when either lookup
     * gives null, so callers can add the result without a null check.
     */
    protected String getNormalizedStreetRealBody(String originalStreetName, ACCountry acCountry,
                                                 ACLanguage lang) {
        RegionStdCache regionStdCache =
                StdCacheManager.getRegionCache(acCountry, lang);
        Street stdStreet = regionStdCache.getStdStreet(originalStreetName, true);
        if (stdStreet != null) {
            String normlizedStreetReal = regionStdCache.getRealStreetBody(stdStreet);
            if (normlizedStreetReal != null) {
                return normlizedStreetReal;
            }
        }
        return "";
    }

    /**
     * Returns the standardized street's managed body, or "" when the cache finds no street.
     */
    protected String getNormalizedStreetBody(String originalStreetName, ACCountry acCountry,
                                             ACLanguage lang) {
        RegionStdCache regionStdCache =
                StdCacheManager.getRegionCache(acCountry, lang);
        Street stdStreet = regionStdCache.getStdStreet(originalStreetName, true);
        if (stdStreet != null) {
            return stdStreet.getBody();
        }
        return "";
    }

    /**
     * Moves a section marker to the other end of the name and normalizes the result. Only Taiwan
     * names with exactly one marker produce a value; both or neither give "". "Zhongshan Rd Sec 2"
     * becomes "Sec 2 Zhongshan Rd ", and "Sec 2 Zhongshan Rd" becomes " Zhongshan Rd Sec 2",
     * before cleanUp and normalization.
     */
    private String getTWNormalizeSpecialStreetBody(String originalStreetName, ACCountry acCountry,
                                                   ACLanguage lang) {
        if (acCountry != ACCountry.TAIWAN) {
            return "";
        }

        String sec1 = "";
        String body = "";
        String sec2 = "";
        Matcher matcher = TWN_STREET_SEC_NUMBER_PATTERN.matcher(originalStreetName);
        // Every part except the lazy body is optional, so any single-line name matches. Groups
        // that do not take part are null, which StringUtils.isNotEmpty treats as empty.
        if (matcher.matches()) {
            sec1 = matcher.group(1);
            body = matcher.group(3);
            sec2 = matcher.group(4);
        }

        String mockName = "";
        // The XOR is true only when exactly one side has a marker, which is the one case where
        // swapping changes the name.
        if (StringUtils.isNotEmpty(sec1) ^ StringUtils.isNotEmpty(sec2)) {
            if (StringUtils.isNotEmpty(sec1)) {
                mockName = body + ' ' + sec1;
            } else if (StringUtils.isNotEmpty(sec2)) {
                mockName = sec2 + ' ' + body;
            }
        }

        String handledStreetName = StringHelper.cleanUp(mockName);
        if (StringUtils.isNotEmpty(handledStreetName)) {
            return getNormalizedStreetBody(handledStreetName, acCountry, lang);
        } else {
            return "";
        }
    }

    /**
     * Only names in China that have translations produce terms; each SZM string from getSZM is
     * added to the given field.
     */
    @Override
    protected void addSZMIndexForChina(UnifiedInputDocument doc, String field, TgName name,
                                       ACCountry country) {
        if (country != ACCountry.CHINA) {
            return;
        }
        if (!CollectionUtils.isNotEmpty(name.getTransNameList())) {
            return;
        }
        // add szm index
        Set<String> szmNames = getSZM(name);
        for (String s : szmNames) {
            doc.addField(field, s);
        }
    }

    /**
     * For Chinese names in China, adds four kinds of alias: the Han part of a code-prefixed name,
     * the body without the street-type suffix, bridge-name units split with their SZM, and forms
     * without a leading city name. The English mixed-name alias at the end runs in every call that
     * does not return early, because that helper checks the language itself.
     */
    private void addStreetAliasForChina(List<TgAdmin> cities, UnifiedInputDocument doc, TgName name,
                                        ACCountry country) {
        ACLanguage lang = ACLanguage.parse(name.getLanguage());
        if (country == ACCountry.CHINA && lang == ACLanguage.CHINESE) {
            RegionStdCache regionStdCache = StdCacheManager.getRegionCache(country, lang);
            Street stdStreet = regionStdCache.getStdStreet(name.getName(), true);
            String street = null;

            Matcher match = null;
            if ((match = MIX_PATTERN.matcher(name.getName())).matches()) {
                String sz = match.group(1);
                street = match.group(2);
                // Han parts of two characters or fewer are left alone; "S12" followed by four Han
                // characters passes, with street set to the four characters.
                if (street.length() > 2) {
                    doc.addField(AddressSchema.getStreet(lang.getLanguage()),
                            getNormalizedStreetBody(street, country, lang));
                    doc.addField(
                            AddressSchema.getFieldName_Store(AddressSchema.STR_INDEX_STREET,
                                    RichField.ALIAS_LANGUAGE),
                            getStreetStoreAliasName(name, sz, street, country));

                    // add street body for alias
                    Street stdTaglishStreet =
                            regionStdCache.getStdStreet(street, true);

                    addStreetWithoutCity(doc, stdTaglishStreet.getOriginalName(), stdTaglishStreet.getSuffixStreetType(), "",
                            country, lang, cities);

                    // Without translations the method returns here. For this name that skips the
                    // exact alias, the suffix-free body, the bridge split and the city-free forms
                    // below.
                    if (!CollectionUtils.isNotEmpty(name.getTransNameList())) {
                        return;
                    }
                    // add szm exact index
                    doc.addField(AddressSchema.STR_INDEXED_STREET_EXACT.getField(), street);

                    Set<String> szmNames = getSZM(name);
                    for (String szm : szmNames) {
                        // Only SZM strings as long as the name are used, and the prefix is cut by
                        // its length. For the seven-character name "S12" plus four Han characters
                        // with SZM "S12abcd", merged is "abcd" and goes to the SZM, exact and
                        // gram-exact fields.
                        if (szm.length() == name.getName().length()) {
                            String merged = szm.substring(sz.length());

                            doc.addField(
                                    AddressSchema.getFieldName_SZM(AddressSchema.STR_INDEXED_STREET),
                                    merged);
                            doc.addField(AddressSchema.STR_INDEXED_STREET_EXACT.getField(), merged);
                            doc.addField(AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField(),
                                    merged);
                        }
                    }
                }
            }

            // put the street name without its suffix to street field
            String originalStreet = name.getName();
            String suffix = stdStreet.getSuffixStreetType();

            // The suffix is cut by length only, so the name must end with the standardized suffix
            // type. A five-character name with a one-character suffix keeps its first four
            // characters, which are indexed as both managed and real bodies.
            String name_body = originalStreet.substring(0, originalStreet.length() - suffix.length());
            String streetBase64 =
                    getNormalizedStreetBody(name_body, country, lang);
            doc.addField(AddressSchema.getStreet(lang.getLanguage()),
                    streetBase64);

            String exactStreetBase64 =
                    getNormalizedStreetRealBody(name_body, country, lang);
            doc.addField(AddressSchema.getStreet(lang.getLanguage()),
                    exactStreetBase64);


            // bridge street suffix needs an extra split
            originalStreet = name.getName();
            // The bridge split uses the original suffix type. It runs only when that suffix ends
            // in the bridge character and the name's SZM is as long as the name.
            suffix = stdStreet.getOrigSuffixStreetType();

            name_body = originalStreet.substring(0, originalStreet.length() - suffix.length());
            String pinyinSuffixBody = getSZMName(name, country);
            if (suffix.endsWith("桥") && StringUtils.isNotEmpty(pinyinSuffixBody) && pinyinSuffixBody.length() == originalStreet.length()) {
                MultiBridgeBody multiBridgeBody = new MultiBridgeBody();
                String leftSZM = "";
                String rightSZM = "";
                if (StringUtils.isNotEmpty(suffix)) {
                    // leftSZM covers the body characters and rightSZM the suffix characters, taken
                    // at the suffix's last position. A four-character name with a one-character
                    // suffix and SZM "abcq" gives leftSZM "abc" and rightSZM "q".
                    leftSZM = pinyinSuffixBody.substring(0, name_body.length());
                    int k = originalStreet.lastIndexOf(suffix);
                    // The bound check keeps substring inside the SZM string. When it fails,
                    // rightSZM stays empty and no split terms are added.
                    if (k + suffix.length() <= pinyinSuffixBody.length()) {
                        rightSZM = pinyinSuffixBody.substring(k, k + suffix.length());
                    }
                }

                if (StringUtils.isNotEmpty(leftSZM) && StringUtils.isNotEmpty(rightSZM)) {
                    List<CNNameAnalyticalHandling.NameStructObject> nsos = multiBridgeBody.combineNameUnit(name_body, leftSZM);
                    if (CollectionUtils.isNotEmpty(nsos)) {
                        logger.debug("Street body Name : " + name_body + "--- SZM : " + leftSZM);
                        for (CNNameAnalyticalHandling.NameStructObject nsoData : nsos
                                ) {
                            String chineseName = nsoData.getOriginalName();
                            String pinyinName = nsoData.getTranslationalName();
                            // Each name unit adds its Chinese form to the street field and its
                            // pinyinName joined with rightSZM to the SZM field, so the suffix's
                            // SZM stays attached to every unit.
                            doc.addField(AddressSchema.getStreet(name.getLanguage()), chineseName);
                            doc.addField(AddressSchema.STR_INDEXED_STREET_SZM.getField(), pinyinName + rightSZM);
                            logger.debug("Split result: " + chineseName + "--- SZM: " + pinyinName);
                        }
                    }
                }
            }

            // street names like A桥/B路  A路/B路
            String szm = getSZMName(name, country);
            // The full name and its SZM go through addStreetWithoutCity, so a name that starts
            // with a city name also matches without the city.
            addStreetWithoutCity(doc, name.getName(), stdStreet.getSuffixStreetType(), szm, country, lang, cities);
        }

        addStreetEngLishAliasForChina(doc, name, country);
    }

    /**
     * Builds "<standBase64>:<alias attribute value>". When the name's SZM contains str, it appends
     * ">", the SZM ordinal, ":" and the part of the SZM after the first occurrence of str. With
     * str "S12" and SZM "S12abcd" it appends ">N:abcd", where N is TransLangCode.SZM.ordinal().
     */
    protected String getStreetStoreAliasName(TgName name, String str, String standBase64, ACCountry acCountry) {
        StringBuilder sb = new StringBuilder(standBase64);
        // build attribute bitmap
        AddressNameAttributeBuilder builder = new AddressNameAttributeBuilder();
        builder.append(AddressNameAttribute.Tag.ALIAS);
        sb.append(":").append(builder.value());

        String szm = getSZMName(name, acCountry);

        if (StringUtils.isNotBlank(szm) && szm.contains(str)) {
            // combine szm value with pipe character ">"
            int index = szm.indexOf(str);
            sb.append(">").append(TransLangCode.SZM.ordinal()).append(":")
                    .append(szm.substring(index + str.length(), szm.length()));
        }
        return sb.toString();
    }

    // index the street name without the leading city name
    private void addStreetWithoutCity(UnifiedInputDocument doc, String originalStreet, String suffix, String szm,
                                      ACCountry acCountry, ACLanguage lang, List<TgAdmin> cities) {
        // For each city, standardized name bodies longer than one character are candidates. The
        // first candidate that prefixes the street name is cut off, together with the suffix at
        // the end. If at least two characters remain, the remainder is indexed as managed and real
        // bodies, with and without the suffix, and the street minus the city goes to exact. The
        // loop stops at the first prefix match even if the remainder was too short.
        if (CollectionUtils.isEmpty(cities)) {
            return;
        }


        for (TgAdmin city : cities) {
            List<String> bodyAdmins = new ArrayList<String>();
            for (TgName cityName : city.getNameList()) {
                RegionStdCache regionStdCache =
                        StdCacheManager.getRegionCache(acCountry, lang);
                Admin adm = regionStdCache.getStdAdmin(cityName.getName());
                if (adm.getBody().length() > 1) {
                    bodyAdmins.add(adm.getBody());
                }
            }

            for (String city_name : bodyAdmins) {
                if (!originalStreet.startsWith(city_name)) {
                    continue;
                }
                // A two-character city body on a six-character street with a one-character suffix
                // leaves a three-character remainder.
                String ignoreSourceCityStreetBase64 =
                        originalStreet.substring(city_name.length(), originalStreet.length() - suffix.length());
                if (ignoreSourceCityStreetBase64.length() >= 2) {
                    doc.addField(AddressSchema.getStreet(lang.getLanguage()),
                            getNormalizedStreetBody(ignoreSourceCityStreetBase64, acCountry, lang));
                    doc.addField(AddressSchema.getStreet(lang.getLanguage()),
                            getNormalizedStreetRealBody(ignoreSourceCityStreetBase64, acCountry, lang));

                    String withSuffix = ignoreSourceCityStreetBase64 + suffix;
                    doc.addField(AddressSchema.getStreet(lang.getLanguage()),
                            getNormalizedStreetBody(withSuffix, acCountry, lang));
                    doc.addField(AddressSchema.getStreet(lang.getLanguage()),
                            getNormalizedStreetRealBody(withSuffix, acCountry, lang));

                    String onlySuffix = originalStreet.substring(city_name.length());
                    doc.addField(AddressSchema.STR_INDEXED_STREET_EXACT.getField(), onlySuffix);
                }
                break;
            }

            // street names like A路/B路
            String cityTranString = getSZMName(city.getNameList().get(0), acCountry);
            // The SZM path looks only at the city's first name, so each city needs at least one
            // name. It runs only when that name's SZM is as long as the standardized admin's
            // original name and the street SZM is not empty.
            Admin adm = StdCacheManager.getRegionCache(acCountry, lang).getStdAdmin(city.getNameList().get(0).getName());
            if (StringUtils.isNotEmpty(cityTranString) && StringUtils.isNotEmpty(szm) && cityTranString.length() == adm.getOriginalName().length()) {
                Set<String> cityTranList = new HashSet<String>();
                cityTranList.add(cityTranString);
                // The candidates are the full city SZM and its first body-length characters when
                // those are longer than one character. A city SZM "xyz" with a two-character body
                // gives "xyz" and "xy"; the street SZM "xyabc" matches "xy" and adds "abc" to
                // exact.
                String adminTranSuffix = cityTranString.substring(0, adm.getBody().length());
                if (adminTranSuffix.length() > 1) {
                    cityTranList.add(adminTranSuffix);
                }

                for (String adminTranBody: cityTranList) {
                    // Locale.ROOT makes the case-insensitive test independent of the default
                    // locale; the remainder is cut from the original-case SZM by length.
                    if (!szm.toLowerCase(Locale.ROOT).startsWith(adminTranBody.toLowerCase(Locale.ROOT))) {
                        continue;
                    }

                    String ignoreSourceCityStreet = szm.substring(adminTranBody.length());
                    if (ignoreSourceCityStreet.length() >= 2) {
                        doc.addField(AddressSchema.STR_INDEXED_STREET_EXACT.getField(), ignoreSourceCityStreet);
                    }
                }
            }
        }
    }

    /**
     * For English names in China shaped like "G4 Ring Road", the part after the code and the
     * whitespace is indexed as a managed body in the English street field, provided it has at
     * least two characters.
     */
    private void addStreetEngLishAliasForChina(UnifiedInputDocument doc, TgName name, ACCountry country) {
        ACLanguage lang = ACLanguage.parse(name.getLanguage());

        Matcher match = null;
        if (country == ACCountry.CHINA && lang == ACLanguage.ENGLISH && (match = MIX_ENG_PATTERN.matcher(name.getName())).matches()) {
            String street = match.group(3);
            if (street.length() >= 2) {
                doc.addField(AddressSchema.getStreet(lang.getLanguage()),
                        getNormalizedStreetBody(street, country, lang));
            }
        }

    }


    /**
     * "Main St (Old)" gives "Main St:<alias attribute value>"; names without a trailing bracket
     * give null, which addStreet skips. Unlike the other store names, this one carries no database
     * id and no SZM.
     */
    protected String getStoreNameWithOutBracket(TgName name) {
        String nameStr = name.getName();
        Matcher matcher = bracketPattern.matcher(nameStr);
        if (matcher.matches()) {
            //get the prefix string without bracket
            String streetName = matcher.group(1).trim();
            StringBuilder sb = new StringBuilder(streetName);
            // build attribute bitmap
            AddressNameAttributeBuilder builder = new AddressNameAttributeBuilder();
            builder.append(AddressNameAttribute.Tag.ALIAS);
            sb.append(":").append(builder.value());
            return sb.toString();
        } else {
            return null;
        }
    }


    /**
     * Each accepted translation adds its real and managed bodies to the street field of the
     * translation's language, normalized with the source language. It also adds the raw name, full
     * name and full name without direction to exact, the raw name to gram-exact, and a store entry
     * from getTnStoreName. There is no empty check, so the list must be non-null for countries
     * with TN languages, and the single-argument getStdStreet must return a street.
     */
    private void addTnStreet(UnifiedInputDocument doc, TgName name, ACCountry acCountry) {
        ACLanguage lang = ACLanguage.parse(name.getLanguage());
        if (LanguageConfigHelper.getTnLanguageMap().containsKey(acCountry)) {
            RegionStdCache regionStdCache =
                    StdCacheManager.getRegionCache(acCountry, lang);
            for (TgTranslatedName trname : name.getTransNameList()) {
                ACLanguage transLang = ACLanguage.parse(trname.getLanguage());
                if (!LanguageConfigHelper.getTnLanguageMap().get(acCountry).contains(
                        transLang)) {
                    continue;
                }
                // for word splitter
                doc.addField(AddressSchema.getStreet(transLang.getLanguage()),
                        getNormalizedStreetRealBody(trname.getName(),
                                acCountry, lang));
                doc.addField(AddressSchema.getStreet(transLang.getLanguage()),
                        getNormalizedStreetBody(trname.getName(),
                                acCountry, lang));
                // fine grained data for exact match query;
                doc.addField(AddressSchema.STR_INDEXED_STREET_EXACT.getField(), trname.getName());
                doc.addField(AddressSchema.STR_INDEXED_STREET_EXACT.getField(),
                        regionStdCache.getStdStreet(trname.getName()).generateFullName());
                doc.addField(AddressSchema.STR_INDEXED_STREET_EXACT.getField(), regionStdCache
                        .getStdStreet(trname.getName()).generateFullNameWithoutDirection());
                doc.addField(AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField(), trname.getName());

                doc.addField(AddressSchema.getFieldName(
                        AddressSchema.STR_INDEXED_STREET_STORE.getField(),
                        transLang.getLanguage()), getTnStoreName(name, trname.getName()));
            }
        }
    }

    /**
     * A null map does nothing, and the first value under a key creates its set. Adding "A" twice
     * under "en" leaves {"en": {"A"}}. The key is whatever the caller passes: a language in most
     * places, a field name for addCity's indexedValueMap.
     */
    @Override
    protected void addValue2Map(String language, String value, Map<String, Set<String>> map) {
        if (map == null) {
            return;
        }
        Set<String> valSet = map.get(language);
        if (valSet == null) {
            valSet = new HashSet<String>();
            map.put(language, valSet);
        }
        valSet.add(value);
    }

    /**
     * Acts on Chinese names in China whose standardized admin has a suffix and a body longer than
     * one character. The body goes to exact. Each SZM as long as the name, minus the suffix
     * length, goes to the search field and into the alias set: a three-character name with a
     * one-character suffix and SZM "abc" adds "ab".
     */
    protected void removeAdminSuffixForCN(TgAdmin admin, TgName name, UnifiedInputDocument doc,

                                          String exactIndexField, String searchField,
                                          String storeField, Set<String> allValues,


                                          ACCountry country) {
        ACLanguage lang = ACLanguage.parse(name.getLanguage());
        if (country == ACCountry.CHINA && ACLanguage.CHINESE.getLanguage().equalsIgnoreCase(name.getLanguage())) {

            Admin admin2 = StdCacheManager.getRegionCache(country, lang).getStdAdmin(name.getName());
            if (admin2 != null && StringUtils.isNotEmpty(admin2.getSuffixName())
                    && admin2.getBody().length() > 1) {
                doc.addField(exactIndexField, admin2.getBody());


                Set<String> alias = new HashSet<String>();
                if ((CollectionUtils.isNotEmpty(name.getTransNameList()))) {
                    Set<String> szm = getSZM(name);
                    for (String s : szm) {
                        if (s.length() == name.getName().length()) {
                            String merged = s.substring(0, s.length() - admin2.getSuffixName().length());
                            alias.add(merged);
                            doc.addField(searchField, merged);
                        }
                    }
                }

                // allValues is shared across the whole admin list, so a body already seen as a raw
                // name or an earlier alias gets no second alias store entry; the first occurrence
                // carries the comma-joined SZM aliases.
                if (!allValues.contains(admin2.getBody())) {
                    allValues.add(admin2.getBody());
                    doc.addField(storeField, getStoreAliasName(admin, name, admin2.getBody(),
                            CollectionUtils.isNotEmpty(alias) ? StringUtils.join(alias, ",") : ""));
                }
            }
        }
    }

    /**
     * All aliases from MinorityUtil go to exact, and the first one is the main alias. With
     * translations, the main-length prefix of each full-length SZM goes to the search field, and
     * main gets one store entry. With exactly two aliases, the second also gets a store entry
     * whose SZM is that prefix plus the SZM's last character. A six-character name, two-character
     * main and SZM "abcdef" give "ab" and "abf". Without translations only the exact entries are
     * written.
     */
    @Override
    protected void addMinorityAdminAliasForCN(TgName name, UnifiedInputDocument doc, String exactIndexField,
                                              String searchField, String storeField,
                                              Set<String> allValues, ACCountry country) {
        if (country == ACCountry.CHINA && ACLanguage.CHINESE.getLanguage().equalsIgnoreCase(name.getLanguage())) {

            List<String> mas = MinorityUtil.getAdminAlias(name.getName());
            if (CollectionUtils.isEmpty(mas)) {
                return;
            }

            for (String ma : mas) {
                doc.addField(exactIndexField, ma);
            }

            Set<String> alias = new HashSet<String>();
            if ((CollectionUtils.isNotEmpty(name.getTransNameList()))) {
                String main = mas.get(0);
                Set<String> szm = getSZM(name);
                for (String s : szm) {
                    if (s.length() == name.getName().length()) {
                        String merged = s.substring(0, main.length());
                        alias.add(merged);
                        doc.addField(searchField, merged);
                    }
                }
                if (!allValues.contains(main)) {
                    allValues.add(main);
                    doc.addField(storeField, getAdminAlternativeStoreName(main,
                            CollectionUtils.isNotEmpty(alias) ? StringUtils.join(alias, ",") : ""));
                }
                if (mas.size() == 2) {
                    Set<String> aliasSet = new HashSet<String>();
                    String aliasField = mas.get(1);
                    for (String s : szm) {
                        if (s.length() == name.getName().length()) {
                            String merged =
                                    s.substring(0, main.length())
                                            + s.substring(s.length() - 1);
                            aliasSet.add(merged);
                            doc.addField(searchField, merged);
                        }
                    }

                    if (!allValues.contains(aliasField)) {
                        allValues.add(aliasField);
                        doc.addField(storeField, getAdminAlternativeStoreName(aliasField,
                                CollectionUtils.isNotEmpty(aliasSet) ? StringUtils.join(aliasSet,
                                        ",") : ""));
                    }

                }
            }

        }
    }

    /**
     * Sorts each admin's name list in place, synchronized on this builder. Names are ordered by
     * language string; within one language, ON names come first and AN names last. Two names of
     * the same type compare equal, and Collections.sort is stable, so they keep their order.
     */
    private synchronized void sortAdminRecord(List<TgAdmin> list) {
        for (TgAdmin admin : list) {
            Collections.sort(admin.getNameList(), new Comparator<TgName>() {
                @Override
                public int compare(TgName o1, TgName o2) {
                    int compareLang = o1.getLanguage().compareTo(o2.getLanguage());
                    if (compareLang != 0) {
                        return compareLang;
                    }

                    // Only when two items have the same language
                    if (o1.getNameType() == o2.getNameType()) {
                        return 0;
                    }

                    // push ON in front
                    if (o1.getNameType() == TgNameType.ON) {
                        return -1;
                    }

                    // and AN behind
                    if (o1.getNameType() == TgNameType.AN) {
                        return 1;
                    }

                    // the other ON in front
                    if (o2.getNameType() == TgNameType.ON) {
                        return 1;
                    }

                    return -1;
                }
            });
        }
    }

    /**
     * Mirrors the mixed-name branch of addStreetAliasForChina for cross streets. A Han part longer
     * than two characters is added as a managed body to the cross-street field. With translations,
     * each SZM as long as the name, minus the code prefix, goes to the cross-street SZM field. No
     * store or exact entries are written.
     */
    private void addXStreetAliasForChina(UnifiedInputDocument doc, TgName name, ACCountry country) {
        ACLanguage lang = ACLanguage.parse(name.getLanguage());
        if (country == ACCountry.CHINA && lang == ACLanguage.CHINESE) {

            String street = null;
            Matcher match = null;
            if ((match = MIX_PATTERN.matcher(name.getName())).matches()) {
                String sz = match.group(1);
                street = match.group(2);
                if (street.length() > 2) {
                    doc.addField(AddressSchema.getXstreet(name.getLanguage()),
                            getNormalizedStreetBody(street, country, lang));

                    if (!CollectionUtils.isNotEmpty(name.getTransNameList())) {
                        return;
                    }
                    // add szm exact index

                    Set<String> szmNames = getSZM(name);

                    for (String szm : szmNames) {
                        // filter incomplete szm
                        if (szm.length() == name.getName().length()) {
                            String merged = szm
                                    .substring(sz.length());
                            doc.addField(
                                    AddressSchema.getFieldName_SZM(AddressSchema.STR_INDEXED_XSTREET),
                                    merged);
                        }
                    }
                }
            }
        }
    }

    /**
     * Packs "name:attribute value:database id", then ">", the SZM ordinal, ":" and the SZM when
     * the SZM is not blank. For example "Main St:<attr>:42", or "Main St:<attr>:42>N:abc" with SZM
     * "abc". The attribute value comes from the name's type.
     */
    @Override
    protected String getStoreName(TgName name, ACCountry country) {
        StringBuilder sb = new StringBuilder(name.getName());
        // build attribute bitmap
        AddressNameAttributeBuilder builder = new AddressNameAttributeBuilder();
        builder.append(name.getNameType());

        sb.append(":").append(builder.value());
        // database id
        sb.append(":").append(name.getId());

        // add szm value
        String szm = getSZMName(name, country);
        if (StringUtils.isNotBlank(szm)) {
            // combine szm value with pipe character ">"
            sb.append(">").append(TransLangCode.SZM.ordinal()).append(":").append(szm);
        }
        return sb.toString();
    }

    @Override
    protected AdminLevel getAdminLevel() {
        return null;
    }
}
