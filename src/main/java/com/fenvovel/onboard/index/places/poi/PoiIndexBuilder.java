/*
 * Reads POI records from a CSV area file, drops records that fail the target's validity rules,
 * normalizes their category, importance and vendor-id data, and turns each into a static and/or
 * volatile UnifiedInputDocument whose fields are routed by PoiIndexSchema.isVolatile. main loads
 * product metadata, builds the knowledge indexes, creates one builder and, for each static index
 * area, calls initialize and then buildPoiIndex, pairing each area with the landmark area at the
 * same position. buildPoiIndex writes every document through UnifiedIndexWriters, copies landmark
 * POIs into a separate landmark index, then commits, merges each index to one segment and refines
 * it. The chain and category searchers are instance state that createDoc queries; initialize or
 * initSearcher sets them up, and buildPoiIndex releases them when it finishes normally. cityMap,
 * china and adminFieldIndexableByCountry are static, so every builder in the process shares them.
 */
package com.fenvovel.onboard.index.places.poi;

import com.byledge.util.StringUtil;
import com.spatial4j.core.io.GeohashUtils;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.database.containers.publishmeta.IndexType;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.datatypes.SourcePoi;
import com.fenvovel.onboard.commons.datatypes.richattributes.AutoNaviRichContent;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.FakeIndexAreaUtil;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtil;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtils;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.commons.utils.DoorRangeVersion;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.GeohashUtil;
import com.fenvovel.onboard.commons.utils.IndexPublishHelper;
import com.fenvovel.onboard.commons.utils.MichelinAttributeConverter;
import com.fenvovel.onboard.commons.utils.PoiMultilangHelper;
import com.fenvovel.onboard.commons.utils.WCityAttributeConverter;
import com.fenvovel.onboard.commons.utils.chinalib.district.District;
import com.fenvovel.onboard.commons.utils.chinalib.district.DistrictTree;
import com.fenvovel.onboard.commons.utils.chinalib.district.impl.State;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.index.address.utils.DummyDocumentUtil;
import com.fenvovel.onboard.index.copy.IndexBuilderParam;
import com.fenvovel.onboard.index.knowledge.airportalias.AirportNameAliasUtil;
import com.fenvovel.onboard.index.knowledge.brandalias.BrandNameAliasUtil;
import com.fenvovel.onboard.index.utils.LuceneIndexUtil;
import com.fenvovel.onboard.search.autosuggest.util.AutoSuggestBoostingRulesConfig;
import com.fenvovel.onboard.search.autosuggest.util.BoostLevel;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.query.knowledge.diacritic.DiacriticsHelper;
import com.fenvovel.search.commons.language.LanguageConverter;
import com.fenvovel.search.commons.types.IndexEdition;
import com.fenvovel.search.commons.types.Product;
import com.fenvovel.search.commons.types.Program;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;
import com.fenvovel.unifiedsearch.index.UnifiedIndexWriter;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.codecs.unified.FenvovelSearchCodec;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.wltea.analyzer.lucene.IKAnalyzer;

/**
 * Builds poi index
 */
public class PoiIndexBuilder {

    /**
     * Existence-score thresholds used by validCloud for NEWBERRY and FACTUAL records; a POI whose
     * existence score is below the threshold for its country is rejected.
     */
    private static final int MIN_EXISTENCE = 30;
    private static final int CANADA_MIN_EXISTENCE = 30;
    private static final int USA_MIN_EXISTENCE = 30;
    /**
     * When a POI's first category id equals this value, updateCategory replaces the whole category
     * array with an empty one before any fields are written.
     */
    private static final int FAKE_CATEGORY_ID = -2;

    /**
     * Cache of AdminConfigurationHelper answers keyed "country@field"; it is static, so one lookup
     * per key serves every builder and every POI in the process.
     */
    private static Map<String, Boolean> adminFieldIndexableByCountry = new HashMap<String, Boolean>();

    private static final String UNDERSCORE = "_";

    /**
     * Resolves chain ids and name terms to brand codes for BRANDTAG; needs initialize or
     * initSearcher before createDoc runs.
     */
    private ChainSearcher chainSearcher = null;

    /**
     * Maps a category id to Category records whose parent ids widen CATEGORY_ID; needs
     * initialization like chainSearcher.
     */
    private CategorySearcher categorySearcher = null;

    /**
     * Decides which validity check buildPoiIndex applies and gates the cloud-only fields; the
     * constructors overwrite this default.
     */
    private IndexBuilderParam.TargetIndex target = IndexBuilderParam.TargetIndex.onboard;
    private GlobalNaming.ProductKey product;
    private GlobalNaming.SpaceKey spaceKey;
    private String quarter;
    private String schemaName;
    private IndexEdition edition;

    /**
     * Category ids, held as strings, whose POIs gain POPULARCATEGORY importance; it stays empty
     * when the product/region pair matches no branch in the constructor.
     */
    private Collection<String> extendRadiusCategorySet = Collections.emptySet();

    /**
     * Full city name to short city name, filled once per process by getCityMap, and only when
     * strict admin mode is on; while it is empty, truncatePoiName returns names unchanged.
     */
    private static Map<String, String> cityMap = new HashMap<String, String>();
    private static Set<State> china = new HashSet<State>();

    /**
     * A name must be longer than this many characters before a city prefix may be stripped from
     * it.
     */
    private static final int RULE_LENGTH = 4;
    private static final String UNIVERSITY_IN_CHINESE = "大学";
    private static final String SHILI = "市立";
    private static final String ZHENGFU = "政府";

    /**
     * Korean county values are split on this character so each part is indexed as its own COUNTY
     * term.
     */
    private static final char KR_COUNTY_DELIMITER_SPACE = ' ';
    /**
     * Markers checked in this order by addAutoSuggestNameIndexFields; the first one found in a
     * subway name decides where the name is cut.
     */
    private static final String KOREA_SUBWAY_1 = "역";
    private static final String KOREA_SUBWAY_2 = "Station";
    private static final String KOREA_SUBWAY_3 = "Sta.";
    private static final String KOREA_SUBWAY_4 = "stn.";

    public PoiIndexBuilder(File chainIndexDir, File categoryIndexDir,
                           GlobalNaming.ProductKey product, GlobalNaming.SpaceKey spaceKey) {
        // Onboard target, no quarter and the STANDARD edition are used as defaults.
        this(chainIndexDir, categoryIndexDir, product, spaceKey, IndexBuilderParam.TargetIndex.onboard, null, IndexEdition.STANDARD);
    }

    public PoiIndexBuilder(File chainIndexDir, File categoryIndexDir,
                           GlobalNaming.ProductKey product, GlobalNaming.SpaceKey spaceKey,
                           IndexBuilderParam.TargetIndex target, String quarter, IndexEdition edition) {
        // Both searchers are only constructed here; they still need initialize or initSearcher
        // before any document is built.
        this.chainSearcher = new ChainSearcher(chainIndexDir);
        this.categorySearcher = new CategorySearcher(categoryIndexDir);

        // The prominent-category list key is chosen from product and region; a FORD_GEN3 region
        // missing from these branches, or any other product, keeps the empty set.
        if (product == GlobalNaming.ProductKey.FORD_GEN3) {
            if (spaceKey == GlobalNaming.SpaceKey.NA)
                this.extendRadiusCategorySet = ProminentCategoryRepository.getInstance().getProminentCategoryList("ford-NA");
            else if (spaceKey == GlobalNaming.SpaceKey.EU)
                this.extendRadiusCategorySet = ProminentCategoryRepository.getInstance().getProminentCategoryList("ford-EU");
            else if (spaceKey == GlobalNaming.SpaceKey.SA)
                this.extendRadiusCategorySet = ProminentCategoryRepository.getInstance().getProminentCategoryList("ford-SA");
            else if (spaceKey == GlobalNaming.SpaceKey.ANZ)
                this.extendRadiusCategorySet = ProminentCategoryRepository.getInstance().getProminentCategoryList("ford-ANZ");
            else if (spaceKey == GlobalNaming.SpaceKey.CN)
                this.extendRadiusCategorySet = ProminentCategoryRepository.getInstance().getProminentCategoryList("ford-CN");
            else if (spaceKey == GlobalNaming.SpaceKey.TW)
                this.extendRadiusCategorySet = ProminentCategoryRepository.getInstance().getProminentCategoryList("ford-TW");
        } else if (product == GlobalNaming.ProductKey.DENALI || product == GlobalNaming.ProductKey.RHINE) {
            // DENALI and RHINE copy the list into a new HashSet, with CN getting its own list and
            // every other region the default one.
            if (spaceKey == GlobalNaming.SpaceKey.CN) {
                this.extendRadiusCategorySet = new HashSet<String>(ProminentCategoryRepository.getInstance().getProminentCategoryList("denali-CN"));
            } else {
                this.extendRadiusCategorySet = new HashSet<String>(ProminentCategoryRepository.getInstance().getProminentCategoryList("denali-DEFAULT"));
            }
        } else if (product == GlobalNaming.ProductKey.YANGZI) {
            this.extendRadiusCategorySet = new HashSet<String>(ProminentCategoryRepository.getInstance().getProminentCategoryList("yangzi-CN"));
        } else if (product == GlobalNaming.ProductKey.FACTUAL) {
            this.extendRadiusCategorySet = ProminentCategoryRepository.getInstance().getProminentCategoryList("newberry");
        }

        this.setProduct(product);
        this.setSpaceKey(spaceKey);
        this.setTarget(target);
        this.setQuarter(quarter);
        this.setEdition(edition);
        // Schema name is "poi.<region>" in lower case, prefixed with "essential." for the
        // ESSENTIAL edition; for region CN the STANDARD edition gives "poi.cn".
        schemaName = IndexEdition.ESSENTIAL.equals(edition) ? "poi.essential." + Region.getCurrentRegion().name().toLowerCase(Locale.ROOT) : "poi." + Region.getCurrentRegion().name().toLowerCase(Locale.ROOT);
    }

    public PoiIndexBuilder(File chainIndexDir, File categoryIndexDir,
                           String product, String spaceKey) {
        // String product and region names are resolved to keys, and the remaining settings take
        // the defaults of the four-argument constructor.
        this(chainIndexDir, categoryIndexDir, IndexPublishHelper.getProductKey(product), IndexPublishHelper.getSpaceKey(spaceKey));
    }

    /**
     * Strips a leading city name from a POI name by checking every cityMap entry; because the loop
     * never breaks, when several entries match, the one visited last in HashMap order decides the
     * result.
     */
    private String truncatePoiName(String poiName) {
        String truncatedPoiName = "";
        // Names containing either of these two characters are returned untouched, before any city
        // matching.
        if (poiName.contains("路") || poiName.contains("街")) {
            return poiName;
        }
        for (Map.Entry<String, String> entry : cityMap.entrySet()) {
            String fullCityName = entry.getKey();
            String shortCityName = entry.getValue();
            // A full city name at the start of the name is removed; for example, a 3-character
            // full city name at the start of an 8-character name leaves the other 5 characters.
            if (poiNameIncludingCityName(fullCityName, poiName)) {
                // In TW, a name that also contains SHILI has the short city name together with
                // SHILI removed instead of the full name.
                if (Region.is(Region.TW) && StringUtils.contains(poiName, SHILI)) {
                    truncatedPoiName = poiName.replace(shortCityName + SHILI, "");
                    continue;
                }
                // In TW, a name ending in ZHENGFU keeps its full-name suffix form and loses only
                // the short city name.
                if (Region.is(Region.TW) && StringUtils.endsWith(poiName, ZHENGFU)) {
                    truncatedPoiName = poiName.replace(shortCityName, "");
                    continue;
                }
                truncatedPoiName = poiName.replace(fullCityName, "");
                continue;
            }
            // In TW, a leading SHILI is stripped even when no full city name matched this entry.
            if (Region.is(Region.TW) && poiName.startsWith(SHILI)) {
                truncatedPoiName = poiName.replace(SHILI, "");
                continue;
            }
            // Falls back to the short city name when the full one did not match.
            if (poiNameIncludingCityName(shortCityName, poiName)) {
                truncatedPoiName = poiName.replace(shortCityName, "");
            }
        }

        // With no match (or an empty cityMap), the empty placeholder becomes the original name, so
        // callers can detect truncation by comparing with the input.
        if (StringUtils.isEmpty(truncatedPoiName)){
            truncatedPoiName = poiName;
        }
        return truncatedPoiName;
    }

    private boolean poiNameIncludingCityName(String cityName, String poiName) {
        // All four conditions must hold: the name starts with the city, is longer than
        // RULE_LENGTH, is longer than the city name, and does not end with UNIVERSITY_IN_CHINESE;
        // a 5-character name starting with a 2-character city passes, while a 4-character name
        // never does.
        return poiName.startsWith(cityName) && poiName.length() > RULE_LENGTH && poiName.length() > cityName.length() && !poiName.endsWith(UNIVERSITY_IN_CHINESE);
    }

    public IndexBuilderParam.TargetIndex getTarget() {
        return target;
    }

    public void setTarget(IndexBuilderParam.TargetIndex target) {
        this.target = target;
    }

    public GlobalNaming.ProductKey getProduct() {
        return product;
    }

    public void setProduct(GlobalNaming.ProductKey product) {
        this.product = product;
    }

    public GlobalNaming.SpaceKey getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(GlobalNaming.SpaceKey spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getQuarter() {
        return quarter;
    }

    public void setQuarter(String quarter) {
        this.quarter = quarter;
    }

    public IndexEdition getEdition() {
        return edition;
    }

    public void setEdition(IndexEdition edition) {
        this.edition = edition;
    }

    protected boolean validOnboard(final SourcePoi poi) {
        // Checks run in order: FORD_GEN3 first demands at least one category, then any POI needs
        // an official or ordinary name.
        if (GlobalNaming.ProductKey.FORD_GEN3 == this.product && (poi.getCategoryIds() == null || poi.getCategoryIds().length == 0))
            return false;

        if (poi.getNames().isEmpty() && poi.getOfficialNames().isEmpty()) {
            return false;
        }

        // A vendor code set made of "DOEF" alone rejects the POI; "DOEF" alongside other codes
        // does not.
        if (poi.getVendorCode() != null && poi.getVendorCode().contains("DOEF") && poi.getVendorCode().size() == 1) {
            return false;
        }

        // The POI passes if any one of these holds: a NOCO or RDFPOI vendor code, a non-empty
        // category array, or a non-empty importance list; a named POI with none of them is
        // rejected.
        if ((poi.getVendorCode() != null && (poi.getVendorCode().contains("NOCO") || poi.getVendorCode().contains("RDFPOI")))
                || (poi.getCategoryIds() != null && poi.getCategoryIds().length > 0)
                || (poi.getImportances() != null && !poi.getImportances().isEmpty())) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean validCloud(final SourcePoi poi) {
        // Same DOEF-only rejection as validOnboard.
        if (poi.getVendorCode() != null && poi.getVendorCode().contains("DOEF") && poi.getVendorCode().size() == 1) {
            return false;
        }

        // A missing existence score is only logged; the POI still passes this check.
        if (poi.getExistenceAttributes() == null) {
            System.out.println("no existence, poi id:" + poi.getId());
        }

        // Thresholds apply only to NEWBERRY and FACTUAL; for example, a score of 29 is rejected
        // and 30 passes, whatever the country.
        if (poi.getExistenceAttributes() != null
                && (GlobalNaming.ProductKey.NEWBERRY == this.product || GlobalNaming.ProductKey.FACTUAL == this.product)) {
            if ("CAN".equals(poi.getCountry()) && poi.getExistenceAttributes() < CANADA_MIN_EXISTENCE)
                return false;
            if ("USA".equals(poi.getCountry()) && poi.getExistenceAttributes() < USA_MIN_EXISTENCE)
                return false;
            if (poi.getExistenceAttributes() < MIN_EXISTENCE)
                return false;
        }
        return true;
    }

    private static boolean isSiriusVendor(SourcePoi poi) {
        // True as soon as any vendor POI id starts with "SI" or "SH"; a null or empty id list
        // gives false.
        if (poi.getVendorPoiId() != null && poi.getVendorPoiId().size() > 0) {
            for (String vendorID : poi.getVendorPoiId()) {
                if (vendorID.startsWith("SI") || vendorID.startsWith("SH")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void addField(UnifiedInputDocument doc, UnifiedInputDocument volatileDoc, String name, String value) {
        // Fields the schema marks volatile go to volatileDoc and all others to doc; a null target
        // document drops the field silently, which is how a delta-limited record ends up with
        // fields in only one layer.
        if (PoiIndexSchema.isVolatile(name)) {
            if (volatileDoc != null) {
                volatileDoc.addField(name, value);
            }
        } else {
            if (doc != null) {
                doc.addField(name, value);
            }
        }
    }

    private void addField(UnifiedInputDocument doc, UnifiedInputDocument volatileDoc, String name, int value) {
        // Same routing as the String overload, for integer values.
        if (PoiIndexSchema.isVolatile(name)) {
            if (volatileDoc != null) {
                volatileDoc.addField(name, value);
            }
        } else {
            if (doc != null) {
                doc.addField(name, value);
            }
        }
    }

    public UnifiedInputDocument[] generateDoc(SourcePoi poi) throws Exception {
        // Builds documents for one record as given; unlike buildPoiIndex, it applies no validity
        // check and no category, importance or PV-id updates.
        return createDoc(poi);
    }

    protected UnifiedInputDocument[] createDoc(SourcePoi poi) throws Exception {
        // The array is indexed by ATTRIBUTE ordinal, and an entry left null means no document for
        // that layer.
        UnifiedInputDocument[] documents = new UnifiedInputDocument[PoiIndexSchema.ATTRIBUTE.values().length];

        // Delta "S" fills only the static document and "V" only the volatile one; any other delta
        // fills both. Without a volatile layer every field goes to the static document.
        if (PoiIndexSchema.hasVolatile()) {
            String delta = poi.getDelta();
            if (delta == null || !delta.equals("V")) {
                documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()] = new UnifiedInputDocument();
            }
            if (delta == null || !delta.equals("S")) {
                documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()] = new UnifiedInputDocument();
            }
        } else {
            documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()] = new UnifiedInputDocument();
        }
        // ID is written directly to each document that exists; every other field passes through
        // addField and so lands in only one layer, making ID the link between the two.
        if (documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()] != null) {
            documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()].addField("ID", poi.getId());
        }
        if (documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()] != null) {
            documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()].addField("ID", poi.getId());
        }

        // Only vendor ids with the SI or SH prefix become VENDOR_ID; other ids in the same list
        // are skipped.
        if (isSiriusVendor(poi)) {
            // Add VENDOR_ID to DOC.
            for (String vendorID : poi.getVendorPoiId()) {
                if (vendorID.startsWith("SI") || vendorID.startsWith("SH")) {
                    addField(
                            documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                            documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                            "VENDOR_ID",
                            vendorID);
                }
            }
        }

        // Every vendor code is stored; VENDOR_CODE_INDEX below repeats them for the cloud target
        // only.
        if (poi.getVendorCode() != null && poi.getVendorCode().size() > 0) {
            for (String vendorCode : poi.getVendorCode()) {
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "VENDOR_CODE_STORE",
                        vendorCode);
            }
        }

        if (target == IndexBuilderParam.TargetIndex.cloud && poi.getVendorCode() != null && poi.getVendorCode().size() > 0) {
            for (String vendorCode : poi.getVendorCode()) {
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "VENDOR_CODE_INDEX",
                        vendorCode);
            }
        }

        Collection<String> searchLanguages;
        // When the POI has states, the value of the first state entry in map order refines the
        // country's search languages; this collection later decides strict-language skipping and
        // which wordgram field a name uses.
        if (poi.getState() != null && poi.getState().size() > 0) {
            String state = poi.getState().entrySet().iterator().next().getValue();
            searchLanguages = PoiMultilangHelper.getSearchLanguageByCountryState(poi.getCountry(), state);
        } else {
            searchLanguages = PoiMultilangHelper.getSearchLanguageByCountry(poi.getCountry());
        }

        // Chain ids are written as they are, one CHAIN_ID value each.
        if (poi.getChainIds() != null && poi.getChainIds().size() > 0) {
            for (String chainId : poi.getChainIds()) {
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "CHAIN_ID",
                        String.valueOf(chainId));
            }
        }

        // Brand codes come from both chain ids and name-term lookups, so the same code can be
        // written more than once.
        for (String brandCode : getBrandCodes(poi)) {
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "BRANDTAG",
                    brandCode);
        }

        // Set to a matched category whose id isSpecialCategory accepts; if several match, the last
        // one wins, and its longest alias is then appended to every name, synonym and acronym
        // below.
        Category prominentCategory = null;

        if (poi.getCategoryIds() != null && poi.getCategoryIds().length > 0) {
            // adjustCategoryIds rewrites the POI's array before it is read here, so a removed id
            // is never indexed.
            if (this.product == GlobalNaming.ProductKey.DENALI || this.product == GlobalNaming.ProductKey.RHINE) {
                // post process to adjust category information
                adjustCategoryIds(poi);
            }

            // CATEGORY_ID holds each own id plus every parent id of each matched Category,
            // deduplicated; for example, own id 5 with parents 1 and 2 indexes 5, 1 and 2.
            Set<Integer> categoryIdsSet = new HashSet<Integer>();
            for (int categoryId : poi.getCategoryIds()) {
                categoryIdsSet.add(categoryId);
                List<Category> categories = categorySearcher.getCategoryByCategoryID(categoryId);
                for (Category cate : categories) {
                    // The special-category test uses the POI's own id, and is repeated for each
                    // Category returned for that id.
                    if (PoiNameReviser.getInstance(product).isSpecialCategory(categoryId)) {
                        prominentCategory = cate;
                    }

                    for (int pid : cate.getParentIds())
                        categoryIdsSet.add(pid);
                }
            }
            for (int categoryId : categoryIdsSet) {
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "CATEGORY_ID",
                        categoryId);
            }
            // CATEGORY_ID_GATHER keeps only the POI's own ids in their original order, joined by
            // '|'; for example, [5, 7] gives "5|7".
            final StringBuffer sb = new StringBuffer();
            for (int categoryId : poi.getCategoryIds()) {
                sb.append(categoryId).append("|");
            }
            if (sb.length() > 0) {
                // Drops the trailing '|' left by the loop.
                sb.setLength(sb.length() - 1);
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "CATEGORY_ID_GATHER",
                        sb.toString()
                );
            }
        }

        // Collects every official name, name and synonym in all languages, including ones the
        // strict-language filter skips, because addAll runs before the skip; the brand alias
        // lookup below uses it.
        final Set<String> allNamesForDmtiDot = new HashSet<>();
        // These three flags are computed once per POI and reused for every name below.
        boolean isImportantPoi = isImportantPoi(poi);
        boolean isSubwayPoi = isSubwayCategory(poi);
        boolean isNewAutoSuggest = includeNewSuggestField();

        // Official names feed OFFICIAL_NAME_<lang> plus the shared name-search fields.
        for (Map.Entry<String, List<String>> entry : poi.getOfficialNames().entrySet()) {
            allNamesForDmtiDot.addAll(entry.getValue());
            // In strict-language mode, languages outside the country's search languages are stored
            // nowhere except allNamesForDmtiDot.
            if (FeatureManager.isStrictLanguage() && !searchLanguages.contains(entry.getKey())) {
                continue;
            }
            for (String name : entry.getValue()) {
                // The suffix is applied before any field is written, so every derived field
                // carries "name-alias".
                if (prominentCategory != null)
                    name = name + '-' + prominentCategory.getLongestAlias(entry.getKey());

                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "OFFICIAL_NAME_" + entry.getKey(),
                        name);

                // additional to name-exact/name-wordgram
                addPoiNameIndexFields(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        entry.getKey(), name, searchLanguages);

                // Important POIs also get the POPULAR_* official-name fields.
                if (isImportantPoi) {
                    addImportantPoiOfficialNameIndexFields(
                            documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                            documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                            poi.getImportances(), entry.getKey(), name);
                }
                // Subway autosuggest fields need both the config flag and the configured subway
                // category.
                if (isNewAutoSuggest && isSubwayPoi) {
                    addPoiAutoSuggestNameIndexFields(
                            documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                            documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                            entry.getKey(), name, searchLanguages);
                }

                // For Korean names in region KR, the part before the first hyphen is added as an
                // extra exact name.
                if (Region.is(Region.KR) && entry.getKey().equals("KOR")) {
                    addNameBeforeHyphenToNameExact(
                            documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                            documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                            name);
                }
            }
        }

        // Ordinary names follow the same path as official names, but write NAME_<lang>, use the
        // non-official POPULAR fields and skip the Korean hyphen rule.
        for (Map.Entry<String, List<String>> entry : poi.getNames().entrySet()) {
            allNamesForDmtiDot.addAll(entry.getValue());
            if (FeatureManager.isStrictLanguage() && !searchLanguages.contains(entry.getKey())) {
                continue;
            }
            for (String name : entry.getValue()) {
                if (prominentCategory != null)
                    name = name + '-' + prominentCategory.getLongestAlias(entry.getKey());

                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "NAME_" + entry.getKey(),
                        name);

                // additional to name-exact/name-wordgram
                addPoiNameIndexFields(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        entry.getKey(), name, searchLanguages);

                if (isImportantPoi) {
                    addImportantPoiNameIndexFields(
                            documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                            documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                            poi.getImportances(), entry.getKey(), name, searchLanguages);
                }

                if (isNewAutoSuggest && isSubwayPoi) {
                    addPoiAutoSuggestNameIndexFields(
                            documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                            documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                            entry.getKey(), name, searchLanguages);
                }
            }
        }

        // index name aliases into the name fields as well
        for (Map.Entry<String, List<String>> entry : poi.getSynonyms().entrySet()) {
            // Synonyms are collected for brand lookup before the language filter, like the other
            // name groups.
            allNamesForDmtiDot.addAll(entry.getValue());
            if (FeatureManager.isStrictLanguage() && !searchLanguages.contains(entry.getKey())) {
                continue;
            }
            for (String text : entry.getValue()) {
                if (prominentCategory != null)
                    text = text + "-" + prominentCategory.getLongestAlias(entry.getKey());

                // ALIAS is stored only in strict-language mode; synonyms otherwise reach the index
                // only through the name-search fields.
                if (FeatureManager.isStrictLanguage()) {
                    addField(documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                            documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                            "ALIAS", text);
                }

                // additional to name-exact/name-wordgram
                addPoiNameIndexFields(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        entry.getKey(), text, searchLanguages);

                if (isImportantPoi) {
                    addImportantPoiNameIndexFields(
                            documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                            documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                            poi.getImportances(), entry.getKey(), text, searchLanguages);
                }
            }
        }

        // The PINYIN field takes every "PYN" value from official names, names and synonyms,
        // without the strict-language filter.
        if (SearchConfig.getConf().getBoolean("chinese.fuzzy")) {
            final List<String> pinyinNames = new ArrayList<>();
            if (poi.getOfficialNames().containsKey("PYN")) {
                pinyinNames.addAll(poi.getOfficialNames().get("PYN"));
            }
            if (poi.getNames().containsKey("PYN")) {
                pinyinNames.addAll(poi.getNames().get("PYN"));
            }
            if (poi.getSynonyms().containsKey("PYN")) {
                pinyinNames.addAll(poi.getSynonyms().get("PYN"));
            }
            for (String pinyin : pinyinNames) {
                addField(documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "PINYIN", pinyin);
            }
        }

        // for airport poi, add common aliases
        if (StringUtils.isNotEmpty(poi.getAirportCode())) {
            // Airport alias names from the knowledge base are indexed like names, keyed by the
            // language the alias map gives.
            Map<String, List<String>> airportAliasNames = AirportNameAliasUtil.getAirportAliasNames(poi.getAirportCode());
            if (airportAliasNames != null) {
                for (Map.Entry<String, List<String>> entry : airportAliasNames.entrySet()) {
                    for (String text : entry.getValue()) {
                        // additional to name-exact/name-wordgram
                        addPoiNameIndexFields(
                                documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                                documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                                entry.getKey(), text, searchLanguages);
                    }
                }
            }
            // The airport code itself becomes an important official name with an empty language
            // key, so neither the TW conversion nor a language-specific revision applies to it.
            if (isImportantPoi) {
                addImportantPoiOfficialNameIndexFields(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        poi.getImportances(), "", poi.getAirportCode());
            }
        }

        // for brand poi, add additional aliases
        if (CollectionUtils.isNotEmpty(allNamesForDmtiDot)) {
            // Each collected name is looked up for brand aliases in the POI's country; blank names
            // are skipped, and aliases go to the name-search fields under the alias's own language
            // key.
            for (String text : allNamesForDmtiDot) {
                if (StringUtils.isEmpty(text)) continue;
                Map<String, List<String>> brandAliasNames = BrandNameAliasUtil.getBrandAliasNames(
                        KnowledgeUtil.getInstance().parseACCountry(poi.getCountry()),
                        text);
                if (brandAliasNames != null) {
                    for (Map.Entry<String, List<String>> entry : brandAliasNames.entrySet()) {
                        for (String alias : entry.getValue()) {
                            // additional to name-exact/name-wordgram
                            addPoiNameIndexFields(
                                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                                    entry.getKey(), alias, searchLanguages);
                        }
                    }
                }
            }
        }

        // Acronyms get the prominent category's SZM alias, lower-cased with Locale.ROOT, as
        // suffix.
        for (String acronym : poi.getAcronyms()) {
            if (prominentCategory != null)
                acronym = acronym + '-'
                        + prominentCategory.getLongestAlias("SZM").toLowerCase(Locale.ROOT);

            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "ACRONYM", acronym);
        }
        for (String szm : poi.getSZMs()) {
            if (prominentCategory != null)
                szm = szm + '-'
                        + prominentCategory.getLongestAlias("SZM").toLowerCase(Locale.ROOT);
            // An SZM of one character is not indexed; with a prominent suffix appended the length
            // is always above one.
            if (szm.length() > 1) {
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "ACRONYM_WORDGRAM", szm);
            }
        }

        // OFFICIAL_LANG is written only when none of the POI's official languages is an official
        // language of its country, and then holds the first one in iteration order.
        if (poi.getOfficialLanguage() != null && poi.getOfficialLanguage().size() > 0) {
            boolean flag = false;
            for (String lang : poi.getOfficialLanguage()) {
                if (PoiMultilangHelper.isOfficialLanguage(lang,  poi.getCountry())) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "OFFICIAL_LANG", poi.getOfficialLanguage().iterator().next());
            }
        }

        // The geohash is encoded once at the last length in POI_GEOHASH_LEN_LIST, which must be
        // the largest, so each substring below stays in range.
        final int maxLength = GeohashUtil.POI_GEOHASH_LEN_LIST[GeohashUtil.POI_GEOHASH_LEN_LIST.length - 1];
        final String geohash = GeohashUtils.encodeLatLon(poi.getDisLat(), poi.getDisLon(), maxLength);
        // Important POIs also get every prefix length from 3 up to one below the maximum; if the
        // list were {5, 7}, they would get prefixes of 3 to 6 characters and then 5 and 7 again.
        if (isImportantPoi) {
            for (int i = 3; i < GeohashUtil.POI_GEOHASH_LEN_LIST[GeohashUtil.POI_GEOHASH_LEN_LIST.length - 1]; i++)
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "GEOHASH", geohash.substring(0, i));
        }

        // Every POI gets one GEOHASH prefix per configured length, which lets coarse and fine
        // cells match.
        for (int i : GeohashUtil.POI_GEOHASH_LEN_LIST)
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "GEOHASH", geohash.substring(0, i));

        // Parent and child id gathers are written only when non-empty; updateImportance also reads
        // the parent gather.
        if (!StringUtils.isEmpty(poi.getParentIdGather()))
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "PARENT_ID", poi.getParentIdGather());

        if (!StringUtils.isEmpty(poi.getChildIdGather()))
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "CHILD_ID_GATHER", poi.getChildIdGather());

        // Add Lat/Lon field after conversion
        addField(
                documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                "LATITUDE", poi.getDisIntLat());
        // Display coordinates are always written, in their integer form.
        addField(
                documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                "LONGITUDE", poi.getDisIntLon());
        // Navigation coordinates are written only when they differ from display coordinates on
        // either axis.
        if (poi.getNavIntLat() != poi.getDisIntLat() || poi.getNavIntLon() != poi.getDisIntLon()) {
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "NAV_LATITUDE", poi.getNavIntLat());
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "NAV_LONGITUDE", poi.getNavIntLon());
        }
        // Google and DMTI coordinates are written only when the location exists and reports itself
        // valid.
        if (poi.getGoogleDisLocation() != null && poi.getGoogleDisLocation().isValid()) {
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "GOOGLE_DIS_LATITUDE", poi.getGoogleDisIntLat());
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "GOOGLE_DIS_LONGITUDE", poi.getGoogleDisIntLon());
        }
        if (poi.getGoogleNavLocation() != null && poi.getGoogleNavLocation().isValid()) {
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "GOOGLE_NAV_LATITUDE", poi.getGoogleNavIntLat());
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "GOOGLE_NAV_LONGITUDE", poi.getGoogleNavIntLon());
        }
        if (poi.getGoogleLocationType() != null) {
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "GOOGLE_LOCATION_TYPE", poi.getGoogleLocationType().toString());
        }
        if (poi.getDmtiDisLocation() != null && poi.getDmtiDisLocation().isValid()) {
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "DMTI_DIS_LATITUDE", poi.getDmtiDisIntLat());
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "DMTI_DIS_LONGITUDE", poi.getDmtiDisIntLon());
        }
        if (poi.getDmtiNavLocation() != null && poi.getDmtiNavLocation().isValid()) {
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "DMTI_NAV_LATITUDE", poi.getDmtiNavIntLat());
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "DMTI_NAV_LONGITUDE", poi.getDmtiNavIntLon());
        }
        // PRIORITY is written only in region CN.
        if (Region.is(Region.CN)) {
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "PRIORITY", poi.getPriority());
        }

        // This decides which door number feeds the searchable DOOR field: the display door when a
        // display street exists, otherwise the navigation door; for display door 12 and nav door
        // 14, DOOR is 12 with a display street and 14 without one.
        boolean hasDisStreet = poi.getDisStreet() != null && poi.getDisStreet().size() > 0;

        if (poi.getDisDoorNum() != null) {
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "DIS_DOOR", poi.getDisDoorNum());
            if (hasDisStreet) {
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "DOOR", poi.getDisDoorNum());
            }
        }

        if (poi.getNavDoorNum() != null) {
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "NAV_DOOR", poi.getNavDoorNum());
            if (!hasDisStreet) {
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "DOOR", poi.getNavDoorNum());
            }
        }

        // STREET is indexed from display streets when present; nav streets are always stored but
        // feed STREET only when there is no display street.
        if (hasDisStreet) {
            for (Map.Entry<String, String> entry : poi.getDisStreet().entrySet()) {
                if (FeatureManager.isStrictLanguage() && !searchLanguages.contains(entry.getKey())) {
                    continue;
                }
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "DIS_STREET_" + entry.getKey(), entry.getValue());

                addIndexField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "STREET", entry.getValue(), entry.getKey());
            }
        }
        if (poi.getNavStreet() != null && poi.getNavStreet().size() > 0) {
            for (Map.Entry<String, String> entry : poi.getNavStreet().entrySet()) {
                if (FeatureManager.isStrictLanguage() && !searchLanguages.contains(entry.getKey())) {
                    continue;
                }
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "NAV_STREET_" + entry.getKey(),
                        entry.getValue());

                if (!hasDisStreet) {
                    addIndexField(
                            documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                            documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                            "STREET", entry.getValue(), entry.getKey());
                }
            }
        }

        // Each admin level below stores the per-language value and indexes it, plus its
        // diacritic-folded form, under the plain level name.
        if (poi.getPa() != null && poi.getPa().size() > 0) {
            for (Map.Entry<String, String> entry : poi.getPa().entrySet()) {
                if (FeatureManager.isStrictLanguage() && !searchLanguages.contains(entry.getKey())) {
                    continue;
                }
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "PA_" + entry.getKey(), entry.getValue());

                addIndexField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "PA", entry.getValue(), entry.getKey());
            }
        }

        if (poi.getKa() != null && poi.getKa().size() > 0) {
            for (Map.Entry<String, String> entry : poi.getKa().entrySet()) {
                if (FeatureManager.isStrictLanguage() && !searchLanguages.contains(entry.getKey())) {
                    continue;
                }
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "KA_" + entry.getKey(),
                        entry.getValue());

                addIndexField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "KA", entry.getValue(), entry.getKey());
            }
        }
        if (poi.getBuildUp() != null && poi.getBuildUp().size() > 0) {
            for (Map.Entry<String, String> entry : poi.getBuildUp().entrySet()) {
                if (FeatureManager.isStrictLanguage() && !searchLanguages.contains(entry.getKey())) {
                    continue;
                }
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "BUILD_UP_" + entry.getKey(), entry.getValue());

                addIndexField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "BUILD_UP", entry.getValue(), entry.getKey());
            }
        }

        if (poi.getCity() != null && poi.getCity().size() > 0) {
            for (Map.Entry<String, String> entry : poi.getCity().entrySet()) {
                if (FeatureManager.isStrictLanguage() && !searchLanguages.contains(entry.getKey())) {
                    continue;
                }
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "CITY_" + entry.getKey(), entry.getValue());

                addIndexField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "CITY", entry.getValue(), entry.getKey());
            }
        }

        if (poi.getState() != null && poi.getState().size() > 0) {
            for (Map.Entry<String, String> entry : poi.getState().entrySet()) {
                if (FeatureManager.isStrictLanguage() && !searchLanguages.contains(entry.getKey())) {
                    continue;
                }
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "STATE_" + entry.getKey(), entry.getValue());

                addIndexField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "STATE", entry.getValue(), entry.getKey());
            }
        }

        // County indexing is switched on or off per country by admin configuration; unlike the
        // levels above, its language skip follows strict-admin mode.
        if (isAdminFieldIndexable(poi.getCountry(), AddressSchema.STR_INDEXED_COUNTY.getField())) {
            if (poi.getCounty() != null && poi.getCounty().size() > 0) {
                for (Map.Entry<String, String> entry : poi.getCounty().entrySet()) {
                    if (FeatureManager.isStrictAdmin() && !searchLanguages.contains(entry.getKey())) {
                        continue;
                    }
                    if (Region.is(Region.KR)) {
                        // In region KR the stored county keeps the full value while each
                        // space-separated part is indexed alone; "A B" indexes "A" and "B".
                        String[] countySplitterBySpace = StringUtil.split(entry.getValue(), KR_COUNTY_DELIMITER_SPACE);
                        addField(
                                documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                                documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                                "COUNTY_" + entry.getKey(), entry.getValue());

                        for (String county: countySplitterBySpace) {
                            addIndexField(
                                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                                    "COUNTY", county, entry.getKey());
                        }
                    } else {
                        addField(
                                documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                                documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                                "COUNTY_" + entry.getKey(), entry.getValue());

                        addIndexField(
                                documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                                documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                                "COUNTY", entry.getValue(), entry.getKey());
                    }
                }
            }
        }
        // COUNTRY is skipped for a null or empty country code.
        if (poi.getCountry() != null && poi.getCountry().length() > 0) {
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "COUNTRY", poi.getCountry());
        }

        if (poi.getPostalcode() != null && !poi.getPostalcode().isEmpty()) {
            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "POSTALCODE",
                    poi.getPostalcode());

        }
        if (poi.getWebsite() != null && poi.getWebsite().length > 0) {
            for (String web : poi.getWebsite()) {
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "WEBSITE", web);
            }
        }

        if (poi.getEmail() != null && poi.getEmail().length > 0) {
            for (String email : poi.getEmail()) {
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "EMAIL", email);
            }
        }

        if (poi.getEncodedPhone() != null && poi.getEncodedPhone().size() > 0) {
            for (String ephone : poi.getEncodedPhone()) {
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "ENCODED_PHONE", ephone);
            }
        }

        // The brand icon collection is read without a null check, unlike most collections here.
        if (!poi.getBrandIcons().isEmpty()) {
            for (String brandIcon : poi.getBrandIcons()) {
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "BRAND_ICON", brandIcon);
            }
        }

        if (poi.getImportances() != null) {
            for (PoiImportance importance : poi.getImportances()) {
                // NATIONAL importance outside strict-admin mode also makes the POI findable by its
                // city, state and county words.
                if (importance == PoiImportance.NATIONAL && !FeatureManager.isStrictAdmin()) {
                    addCityStateTokens(
                            documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                            documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()], poi);
                }

                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "IMPORTANCE", importance.toString());
            }
        }

        // Airport codes become exact names in CN; elsewhere they add the city/state tokens, which
        // then end with "airport".
        if (poi.getAirportCode() != null && !poi.getAirportCode().isEmpty()) {
            if (Region.is(Region.CN)) {
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "NAME_EXACT", poi.getAirportCode());
            } else {
                addCityStateTokens(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()], poi);
            }

            addField(
                    documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "AIRPORT_CODE", poi.getAirportCode());
        }

        if (StringUtils.isNotEmpty(poi.getMichelinAttributes())) {
            // Attribute text is converted to JSON first; an empty conversion result writes
            // nothing.
            String newMichelinJson = MichelinAttributeConverter.convertTxd2JsonStr(poi.getMichelinAttributes());
            if (StringUtils.isNotEmpty(newMichelinJson)) {
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "MICHELIN_ATTRIBUTES", newMichelinJson);
            }
        }
        if (StringUtils.isNotEmpty(poi.getWcityAttributes())) {
            String wcityAttrJson = WCityAttributeConverter.convertTxd2JsonStr(poi.getWcityAttributes());
            if (StringUtils.isNotEmpty(wcityAttrJson)) {
                addField(documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "WCITY_ATTRIBUTES", wcityAttrJson);
            }
        }

        // LP attributes are indexed only for DENALI on the cloud target, and blank values are
        // skipped.
        if (this.product == GlobalNaming.ProductKey.DENALI && target == IndexBuilderParam.TargetIndex.cloud) {
            if (poi.getLpAttributes() != null) {
                if (StringUtils.isNotBlank(poi.getLpAttributes().getOpenHour())) {
                    addField(
                            documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                            documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                            "LP_ATTR_OPEN_HOUR", poi.getLpAttributes().getOpenHour());
                }
                if (StringUtils.isNotBlank(poi.getLpAttributes().getSummaryReview())) {
                    addField(
                            documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                            documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                            "LP_ATTR_SUMMARY_REVIEW", poi.getLpAttributes().getSummaryReview());
                }
                if (StringUtils.isNotBlank(poi.getLpAttributes().getFullReview())) {
                    addField(
                            documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                            documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                            "LP_ATTR_FULL_REVIEW", poi.getLpAttributes().getFullReview());
                }
                if (StringUtils.isNotBlank(poi.getLpAttributes().getPriceCategory())) {
                    addField(
                            documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                            documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                            "LP_ATTR_PRICE_CATEGORY", poi.getLpAttributes().getPriceCategory());
                }
                if (StringUtils.isNotBlank(poi.getLpAttributes().getOverviewKeyWord())) {
                    addField(
                            documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                            documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                            "LP_ATTR_KEY_WORD", poi.getLpAttributes().getOverviewKeyWord());
                }

                // The 24-hour flag is reduced to "T" or "F"; for example "true" or "yes" gives T
                // and "0" gives F.
                if (StringUtils.isNotBlank(poi.getLpAttributes().getOpen24Hour())) {
                    addField(
                            documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                            documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                            "LP_ATTR_24_HOUR", BooleanUtils.toBoolean(poi.getLpAttributes().getOpen24Hour()) ? "T" : "F");
                }
            }
        }

        // In region CN each non-empty rich-content type becomes an AN_RICH_<TYPE> field; the
        // content object itself is read without a null check.
        if (Region.is(Region.CN)) {
            AutoNaviRichContent autoNaviRichContent = poi.getAutoNaviRichContent();
            for (AutoNaviRichContent.Type type : AutoNaviRichContent.Type.values()) {
                String data = autoNaviRichContent.get(type);
                if (data == null || data.isEmpty()) {
                    continue;
                }

                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "AN_RICH_" + type.name(), data);
            }
        }

        // PV ids are set earlier in the same pass by updatePVIDs, and they are indexed only for
        // the cloud target.
        if (target == IndexBuilderParam.TargetIndex.cloud && poi.getPvIDs() != null && poi.getPvIDs().length > 0) {
            for (String pid : poi.getPvIDs()) {
                addField(
                        documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                        documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                        "PV_ID", pid);
            }
        }

        // EV charge data is indexed for DENALI cloud in NA or EU, or for YANGZI onboard in CN, and
        // only when present.
        if (((this.product == GlobalNaming.ProductKey.DENALI && target == IndexBuilderParam.TargetIndex.cloud &&
                (Region.is(Region.NA) || Region.is(Region.EU)))
                ||(this.product == GlobalNaming.ProductKey.YANGZI && target == IndexBuilderParam.TargetIndex.onboard && Region.is(Region.CN)))
                && StringUtils.isNotEmpty(poi.getEvChargeStation())) {
            addField( documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "EV_CHARGE_STATION", poi.getEvChargeStation());
        }

        if (poi.getExistenceAttributes() != null) {
            addField( documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "EXISTENCE_ATTRIBUTES", poi.getExistenceAttributes());
        }

        if (poi.getPlaceRank() != null) {
            addField( documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "PLACE_RANK", poi.getPlaceRank());

            // With a positive place rank, each category may add a BOOST_LEVEL, so one POI can
            // carry several; null and INVALID levels are skipped.
            if (poi.getPlaceRank() > 0 && poi.getCategoryIds() != null) {
                for (int categoryId : poi.getCategoryIds()) {
                    BoostLevel boostLevel = AutoSuggestBoostingRulesConfig.getInstance()
                            .getBoostLevel(categoryId, poi.getPlaceRank());
                    if (boostLevel != BoostLevel.INVALID && boostLevel != null) {
                        addField(documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                                documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                                "BOOST_LEVEL", boostLevel.toString());
                    }
                }
            }
        }

        if (StringUtils.isNotEmpty(poi.getMapLinkId())) {
            addField( documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "MAP_LINK_ID", poi.getMapLinkId());
        }

        if (StringUtils.isNotEmpty(poi.getSideOfStreet())) {
            addField( documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "SIDE_OF_STREET", poi.getSideOfStreet());
        }

        if (StringUtils.isNotBlank(poi.getTnpoiId())) {
            addField( documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "TNPOI_ID", poi.getTnpoiId());
        }

        if (StringUtils.isNotBlank(poi.getOpenHour())) {
            addField( documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "OPEN_HOUR", poi.getOpenHour());
        }

        if (StringUtils.isNotBlank(poi.getUpdateStatus())) {
            addField( documents[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()],
                    documents[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()],
                    "UPDATE_STATUS", poi.getUpdateStatus());
        }

        // Array length always equals the number of ATTRIBUTE values; callers must test each entry
        // for null.
        return documents;
    }

    private void addIndexField(
            UnifiedInputDocument doc,
            UnifiedInputDocument volatileDoc,
            String name, String value, String langKey) {
        // The raw value is always indexed; the diacritic-normalized form is added only when it
        // differs from it in more than letter case.
        addField(doc, volatileDoc, name, value);

        String diacriticsText = DiacriticsHelper.getInstance().normalizeName(value, langKey);
        if (!diacriticsText.equalsIgnoreCase(value)) {
            addField(doc, volatileDoc, name, diacriticsText);
        }
    }

    private void adjustCategoryIds(SourcePoi poi) {
        // post process to adjust category information
        List<String> categoryIds = new ArrayList<String>();
        // Ids are compared as strings so that List.remove(Object) removes the value "811" rather
        // than an index.
        for (int id : poi.getCategoryIds()) {
            categoryIds.add(String.valueOf(id));
        }

        if (categoryIds.contains("811") && categoryIds.contains("771")) {
            // a POI mapped to both 771 and 811 keeps only the 771 mapping
            categoryIds.remove("811");
            int[] ids = new int[categoryIds.size()];
            int cnt = 0;
            for (String id : categoryIds) {
                ids[cnt++] = Integer.parseInt(id);
            }
            // The POI's own array is replaced, so every later reader sees the reduced set; for
            // example [811, 771, 5] becomes [771, 5].
            poi.setCategoryIds(ids);
        }
    }

    private boolean isAdminFieldIndexable(String country, String field) {
        // A POI without a country is treated as indexable and never reaches the cache.
        if (country == null) return true;

        String key = country + "@" + field;

        if (adminFieldIndexableByCountry.containsKey(key)) {
            return adminFieldIndexableByCountry.get(key).booleanValue();
        }

        // Only the first lookup per country and field asks the admin configuration for this
        // product; later calls read the static cache.
        boolean indexable = AdminConfigurationHelper.getInstance(Product.parse(this.product.name())).isEnable(
                KnowledgeUtil.getInstance().parseACCountry(country), field);
        adminFieldIndexableByCountry.put(key, indexable);

        return indexable;
    }

    private void addNameAliasIndexFields(
            UnifiedInputDocument doc,
            UnifiedInputDocument volatileDoc,
            String langKey, String text, Collection<String> searchLanguages) {
        // Only a diacritic-normalized form that differs in more than case is added, through the
        // full name-field path.
        String diacriticsText = DiacriticsHelper.getInstance().normalizeName(text, langKey);
        if (!diacriticsText.equalsIgnoreCase(text)) {
            addNameIndexFields(doc, volatileDoc, langKey, diacriticsText, searchLanguages);
        }
    }

    private void addPoiNameIndexFields(UnifiedInputDocument doc, UnifiedInputDocument volatileDoc,
                                       String langKey, String name,
                                       Collection<String> searchLanguages) {
        // Indexes the name as given, then its diacritic-folded variant if there is one.
        addNameIndexFields(doc, volatileDoc, langKey, name, searchLanguages);

        // additional to name-exact/name-wordgram
        addNameAliasIndexFields(doc, volatileDoc, langKey, name, searchLanguages);
    }

    private void addPoiAutoSuggestNameIndexFields(UnifiedInputDocument doc, UnifiedInputDocument volatileDoc,
                                                  String langKey, String name,
                                                  Collection<String> searchLanguages) {

        addAutoSuggestNameIndexFields(doc, volatileDoc, langKey, name, searchLanguages);
    }

    private void addAutoSuggestNameIndexFields(UnifiedInputDocument doc, UnifiedInputDocument volatileDoc,
                                                  String langKey, String name,
                                                  Collection<String> searchLanguages) {
        if(StringUtils.isNotBlank(name)) {
            String subwayName;
            // The first marker found, checked case-insensitively, decides the cut; a name with
            // none of them stays unchanged.
            if (StringUtils.containsIgnoreCase(name, KOREA_SUBWAY_1)) {
                subwayName = getSubwayName(name, KOREA_SUBWAY_1);
            }
            else if (StringUtils.containsIgnoreCase(name, KOREA_SUBWAY_2)) {
                subwayName = getSubwayName(name, KOREA_SUBWAY_2);
            }
            else if (StringUtils.containsIgnoreCase(name, KOREA_SUBWAY_3)) {
                subwayName = getSubwayName(name, KOREA_SUBWAY_3);
            }
            else if (StringUtils.containsIgnoreCase(name, KOREA_SUBWAY_4)) {
                subwayName = getSubwayName(name, KOREA_SUBWAY_4);
            }
            else {
                subwayName = name;
            }

            // Writes the cut name only when cutting shortened it: "Gangnam Station Exit 2" adds
            // "Gangnam Station", while "Seoul Station" adds nothing.
            if(!name.equals(subwayName)) {
                addField(doc, volatileDoc, "NAME_EXACT_CUST", subwayName);
            }
        }
    }

    private boolean includeNewSuggestField() {
        // The flag is read from configuration on each call.
        return SearchConfig.getConf().getBoolean("new.field.autosuggest");
    }

    private String getSubwayName(String name, String keyword) {
        // Finds the keyword case-insensitively and keeps the name up to the end of it; in "Gangnam
        // Station Exit 2" the keyword starts at 8, so substring(0, 15) gives "Gangnam Station".
        // The caller has already checked that the keyword is present.
        int pos =  name.toLowerCase(Locale.ROOT).indexOf(keyword.toLowerCase(Locale.ROOT));
        return name.substring(0, pos+keyword.length());
    }

    private void addNameIndexFields(UnifiedInputDocument doc, UnifiedInputDocument volatileDoc,
                                       String langKey, String name,
                                       Collection<String> searchLanguages) {
        // English names also get a METAPHONE field; TW traditional-Chinese names are converted
        // first, so every field below gets the converted text.
        if (langKey.equalsIgnoreCase("eng")) {
            addField(doc, volatileDoc, "METAPHONE", name);
        } else if (Region.is(Region.TW) && langKey.equalsIgnoreCase("cht")) {
            name = LanguageConverter.convertToTraditionalChinese(name);
        }

        // NAME_EXACT is written for every name that reaches this method.
        addField(doc, volatileDoc, "NAME_EXACT", name);

        // With the autosuggest flag, a city-stripped name goes to NAME_EXACT_CUST, and
        // NAME_WORDGRAM_EXACT is written only for non-English names when chinese.fuzzy is also on;
        // without the flag NAME_WORDGRAM_EXACT is always written.
        if (SearchConfig.getConf().getBoolean("new.field.autosuggest")) {
            String truncatedPoiName = "";
            truncatedPoiName = truncatePoiName(name);
            if (!truncatedPoiName.equals(name)) {
                addField(doc, volatileDoc, "NAME_EXACT_CUST", truncatedPoiName);
            }
            if (SearchConfig.getConf().getBoolean("chinese.fuzzy")) {
                if (!langKey.equalsIgnoreCase("eng")) {
                    addField(doc, volatileDoc, "NAME_WORDGRAM_EXACT", name);
                }
            }
        } else {
            addField(doc, volatileDoc, "NAME_WORDGRAM_EXACT", name);
        }

        // Names in a country search language go to a per-language wordgram field, plus their
        // city-stripped form under strict admin; other languages share NAME_WORDGRAM_MULTILANG.
        if (searchLanguages.contains(langKey)) {
            addField(doc, volatileDoc, "NAME_WORDGRAM_" + langKey, name);
            if (FeatureManager.isStrictAdmin()) {
                String truncatedPoiName = "";
                truncatedPoiName = truncatePoiName(name);
                if (!name.equals(truncatedPoiName)) {
                    addField(doc, volatileDoc, "NAME_WORDGRAM_" + langKey, truncatedPoiName);
                }
            }
        } else {
            addField(doc, volatileDoc, "NAME_WORDGRAM_MULTILANG", name);
        }

        // Trigram matching is used only when strict-language mode is off.
        if (!FeatureManager.isStrictLanguage()) {
            addField(doc, volatileDoc, "NAME_TRIGRAM", name);
        }
    }

    private void addImportantPoiNameIndexFields(UnifiedInputDocument doc,
                                                UnifiedInputDocument volatileDoc,
                                                List<PoiImportance> importances,
                                                String langKey, String name,
                                                Collection<String> searchLanguages) {
        // The TW traditional-Chinese conversion is repeated here because callers pass the
        // unconverted name.
        if (Region.is(Region.TW) && langKey.equalsIgnoreCase("cht")) {
            name = LanguageConverter.convertToTraditionalChinese(name);
        }

        addField(doc, volatileDoc, "POPULAR_NAME_EXACT", name);
        // Strict admin adds the city-stripped name as a second popular exact value; otherwise the
        // name goes to the popular wordgram field.
        if (FeatureManager.isStrictAdmin()) {
            String truncatedPoiName = "";
            truncatedPoiName = truncatePoiName(name);
            if (!name.equals(truncatedPoiName)) {
                addField(doc, volatileDoc, "POPULAR_NAME_EXACT", truncatedPoiName);
            }
        } else {
            addField(doc, volatileDoc, "POPULAR_NAME_WORDGRAM_EXACT", name);
        }

        // Under strict admin, NATIONAL or STATE POIs also get each revised name from
        // PoiNameReviser as an exact name.
        if (FeatureManager.isStrictAdmin()
                && (importances.contains(PoiImportance.NATIONAL) || importances
                .contains(PoiImportance.STATE))) {
            for (String revisedName : PoiNameReviser.getInstance(this.product)
                    .getRevisedNames(langKey, name)) {
                addField(doc, volatileDoc, "NAME_EXACT", revisedName);
            }
        }
    }

    private void addImportantPoiOfficialNameIndexFields(UnifiedInputDocument doc,
                                                UnifiedInputDocument volatileDoc,
                                                List<PoiImportance> importances,
                                                String langKey, String name) {
        if (Region.is(Region.TW) && langKey.equalsIgnoreCase("cht")) {
            name = LanguageConverter.convertToTraditionalChinese(name);
        }
        // Official names get their own POPULAR_NAME_EXACT_OFFICIAL field and are written to
        // POPULAR_NAME_EXACT as well, so searches on the general popular field still find them.
        addField(doc, volatileDoc, "POPULAR_NAME_EXACT_OFFICIAL", name);
        if (FeatureManager.isStrictAdmin()) {
            String truncatedPoiName = "";
            truncatedPoiName = truncatePoiName(name);
            if (!name.equals(truncatedPoiName)) {
                addField(doc, volatileDoc, "POPULAR_NAME_EXACT_OFFICIAL", truncatedPoiName);
            }
        } else {
            addField(doc, volatileDoc, "POPULAR_NAME_WORDGRAM_EXACT", name);
        }
        addField(doc, volatileDoc, "POPULAR_NAME_EXACT", name);

        // Same revision rule as for ordinary important names.
        if (FeatureManager.isStrictAdmin()
                && (importances.contains(PoiImportance.NATIONAL) || importances
                .contains(PoiImportance.STATE))) {
            for (String revisedName : PoiNameReviser.getInstance(this.product)
                    .getRevisedNames(langKey, name)) {
                addField(doc, volatileDoc, "NAME_EXACT", revisedName);
            }
        }
    }

    private void addCityStateTokens(UnifiedInputDocument doc, UnifiedInputDocument volatileDoc, SourcePoi poi) {
        final StringBuffer sb = new StringBuffer();
        // Joins city, state and county values with spaces; the three maps are read without null
        // checks.
        for (Map.Entry<String, String> entry : poi.getCity().entrySet()) {
            sb.append(entry.getValue()).append(" ");
        }

        for (Map.Entry<String, String> entry : poi.getState().entrySet()) {
            sb.append(entry.getValue()).append(" ");
        }

        for (Map.Entry<String, String> entry : poi.getCounty().entrySet()) {
            sb.append(entry.getValue()).append(" ");
        }

        // For a city "Boston", a state "MA" and an airport code, the buffer becomes "Boston MA
        // airport" after the trim, with two spaces before "airport".
        if (poi.getAirportCode() != null && !poi.getAirportCode().isEmpty()) {
            sb.append(" airport");
        }

        if (sb.length() > 0) {
            addField(doc, volatileDoc, "NAME_WORDGRAM_EXACT", sb.toString().trim());
        }
    }

    private void addNameBeforeHyphenToNameExact(UnifiedInputDocument doc, UnifiedInputDocument volatileDoc, String value) {
        // A hyphen at position 0 is ignored; for "A-B-C" only "A" is added.
        if (StringUtils.isNotBlank(value) && value.indexOf("-") > 0) {
            String nameBeforeHyphen = value.split("-")[0];
            addField(doc, volatileDoc, "NAME_EXACT", nameBeforeHyphen);
        }

    }

    private List<String> getBrandCodes(SourcePoi poi) throws Exception {
        List<String> codes = new ArrayList<String>();
        // Brand codes from chain ids come first, followed by codes found by looking up every name
        // in every language as a tag term.
        if (poi.getChainIds() != null && poi.getChainIds().size() >= 0) {
            for (String chainId : poi.getChainIds()) {
                codes.addAll(chainSearcher.getBrandCodeByChainID(chainId));
            }
        }
        for (Map.Entry<String, List<String>> entry : poi.getNames().entrySet()) {
            for (String tag : entry.getValue()) {
                // A null or empty lookup result adds nothing.
                List<String> brandCodes = chainSearcher.getBrandCodeByTagTerm(tag, Collections.emptyList());
                if (brandCodes != null && !brandCodes.isEmpty())
                    codes.addAll(brandCodes);
            }
        }
        return codes;
    }

    public void initSearcher() throws Exception {
        // Opens both knowledge searchers without touching any index directory.
        chainSearcher.initialize();
        categorySearcher.initialize();
    }

    protected void initialize(File indexDir) throws Exception {
        this.chainSearcher.initialize();
        this.categorySearcher.initialize();
        // Deletes whatever is already at indexDir, then recreates it, with static and volatile
        // subdirectories when a volatile layer is in use.
        FileUtils.deleteDirectory(indexDir);
        indexDir.mkdirs();
        if (PoiIndexSchema.hasVolatile()) {
            new File(indexDir, "static").mkdir();
            new File(indexDir, "volatile").mkdir();
        }
    }

    /**
     * Save definition file of volatile fields.
     */
    private static void saveVolatileDefinition(File dir) throws IOException {
        // Writes one volatile attribute name per line, each ending in '\n', into
        // volatile_attribute.definition.
        final Writer w = new BufferedWriter(new FileWriter(new File(dir, "volatile_attribute.definition")));
        for (String name : PoiIndexSchema.getVolatileAttributes()) {
            w.append(name).append('\n');
        }
        w.close();
    }

    private UnifiedIndexWriter[] createWriters(File file) throws IOException {
        // One writer slot per layer; the schema is always "poi.<region>", whatever the edition.
        UnifiedIndexWriter[] writers = new UnifiedIndexWriter[PoiIndexSchema.ATTRIBUTE.values().length];
        final String cleanSchema = "poi." + Region.getCurrentRegion().name().toLowerCase(Locale.ROOT);
        if (PoiIndexSchema.hasVolatile()) {
            writers[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()] = initIndexWriter(FSDirectory.open(new File(file, "static")), cleanSchema);
            finalizeFieldNumbers(writers[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()], IndexLayer.STATIC);
            writers[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()] = initIndexWriter(FSDirectory.open(new File(file, "volatile")), cleanSchema);
            finalizeFieldNumbers(writers[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()], IndexLayer.VOLATILE);
        } else {
            // Without a volatile layer, both slots hold the same writer on the directory itself,
            // so routing by ordinal still works.
            writers[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()] = writers[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()] = initIndexWriter(FSDirectory.open(file), cleanSchema);
            finalizeFieldNumbers(writers[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()], IndexLayer.STATIC);
        }
        return writers;
    }

    private void finalizeFieldNumbers(UnifiedIndexWriter writer, IndexLayer layer) {
        try {
            // Adds a region-specific dummy document to fix field numbering in the new index, then
            // deletes any document with ID "fake.id".
            UnifiedInputDocument doc = DummyDocumentUtil.createDummyDocument(Region.getCurrentRegion(), layer, null, null);
            if (doc != null) {
                writer.addDocument(doc);
                writer.deleteDocuments(new Term("ID", "fake.id"));
            } else {
                // A missing field-number configuration or a failure is only logged; index building
                // goes on.
                System.err.println("[WARN] can't find field numbers configuration! [layer=" + layer + ", country=" + null + ", state=" + null + "]");
            }
        } catch (Exception e) {
            System.err.println("[WARN] add dummy document failed!");
            e.printStackTrace();
        }
    }

    public void buildPoiIndex(final File inputFile,
                              final File indexDir, final File landmarkIndexDir,
                              String poiId) throws Exception {
        // Refinement is on by default.
        buildPoiIndex(inputFile, indexDir, landmarkIndexDir, poiId, false);
    }

    /**
     * noRefine skips refining the built index.
     */
    public void buildPoiIndex(final File inputFile,
                              final File indexDir, final File landmarkIndexDir, String poiId,
                              boolean noRefine) throws Exception {
        // City data is loaded once per process, and only in strict-admin mode, the only mode in
        // which truncated names are indexed.
        if (cityMap.isEmpty() && FeatureManager.isStrictAdmin()) {
            getCityMap();
        }

        final UnifiedIndexWriter[] writers = createWriters(indexDir);
        UnifiedIndexWriter[] landmarkWriters = null;
        if (landmarkIndexDir != null) {
            // Landmark writers go into a "landmark" directory next to indexDir.
            landmarkWriters = createWriters(new File(indexDir.getParentFile(), "landmark"));
        }

        final PoiCsvInterator interator = new PoiCsvInterator(inputFile, getProduct(), getQuarter());

        int count = 0;
        int landmarkCount = 0;

        try {
            while (interator.hasNext()) {
                SourcePoi poi = interator.next();

                // A non-blank poiId skips the validity check; a null target is checked as onboard.
                if (StringUtils.isBlank(poiId) && (((this.target == null || this.target == IndexBuilderParam.TargetIndex.onboard) && !validOnboard(poi)) ||
                        (this.target == IndexBuilderParam.TargetIndex.cloud && !validCloud(poi)))) {
                    continue;
                }

                // Category cleanup runs before updateImportance, which reads the category ids, and
                // PV ids must be set before createDoc reads them.
                updateCategory(poi);
                updateImportance(poi);
                updatePVIDs(poi);

                // only index official language's names etc. for essential index
                if (IndexEdition.ESSENTIAL.equals(edition)) {
                    // The essential edition replaces the record with a copy filtered down to
                    // official-language keys.
                    poi = PoiIndexFilter.filterNonOfficialLangKeys(poi);
                }

                final UnifiedInputDocument[] docs = createDoc(poi);
                if (docs != null) {
                    // Landmark POIs are written to the landmark index in addition to the main
                    // index, not instead of it.
                    if (landmarkWriters != null && isLandmark(poi)) {
                        landmarkCount++;
                        if (docs[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()] != null) {
                            landmarkWriters[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()].addDocument(
                                    docs[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()]);
                        }
                        if (docs[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()] != null) {
                            landmarkWriters[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()].addDocument(
                                    docs[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()]);
                        }
                    }

                    if (docs[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()] != null) {
                        writers[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()].addDocument(
                                docs[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()]);
                    }
                    if (docs[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()] != null) {
                        writers[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()].addDocument(
                                docs[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()]);
                    }
                }

                // Counts every POI that passed the filter; progress is printed every 100000 POIs.
                count++;
                if (count % 100000 == 0)
                    System.out.println(count + ", " + new Date() + ", index build from "
                            + inputFile.getAbsolutePath() + " to "
                            + indexDir.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown after printing, so the finally block still commits and closes.
            throw e;
        } finally {
            try {
                interator.close();
                // Each writer is committed, merged to a single segment and closed; the volatile
                // writers are handled only when that layer exists, since otherwise the volatile
                // slot is the static writer already closed above.
                writers[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()].commit();
                writers[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()].forceMerge(1);
                writers[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()].close();
                if (landmarkIndexDir != null) {
                    landmarkWriters[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()].commit();
                    landmarkWriters[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()].forceMerge(1);
                    landmarkWriters[PoiIndexSchema.ATTRIBUTE.STATIC.ordinal()].close();
                }
                if (PoiIndexSchema.hasVolatile()) {
                    writers[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()].commit();
                    writers[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()].forceMerge(1);
                    writers[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()].close();
                    if (landmarkIndexDir != null) {
                        landmarkWriters[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()].commit();
                        landmarkWriters[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()].forceMerge(1);
                        landmarkWriters[PoiIndexSchema.ATTRIBUTE.VOLATILE.ordinal()].close();
                    }
                }

                // An area that got no POIs has its index directory deleted instead of refined.
                if (count == 0) {
                    FileUtils.deleteDirectory(indexDir);
                } else {
                    if (!noRefine) {
                        refine(indexDir);
                    }
                }

                if (landmarkIndexDir != null) {
                    if (landmarkCount == 0) {
                        FileUtils.deleteDirectory(landmarkIndexDir);
                    } else {
                        if (!noRefine) {
                            refine(landmarkIndexDir);
                        }
                    }
                }
            } catch (Exception e1) {
                // Failures while closing or refining are printed and not rethrown.
                e1.printStackTrace();
            }
        }
        // Reached only when the loop completed without throwing, so the searchers stay open after
        // a failed build.
        this.categorySearcher.release();
        this.chainSearcher.release();
    }

    private void updatePVIDs(SourcePoi poi) {
        // PV ids are derived only for the cloud target with DENALI or FORD_GEN3.
        if (!(IndexBuilderParam.TargetIndex.cloud.equals(this.target)
                && (GlobalNaming.ProductKey.DENALI.equals(this.product) || GlobalNaming.ProductKey.FORD_GEN3
                .equals(this.product))))
            return;

        if (CollectionUtils.isNotEmpty(poi.getVendorPoiId())) {
            List<String> pvIDs = new ArrayList<String>();
            String pidValue = null;
            for (String pid : poi.getVendorPoiId()) {
                // For each vendor id starting with "NOCO", the second '-' separated token is kept;
                // "NOCO-123-x" gives "123".
                if (pid.startsWith("NOCO")) {
                    pidValue = StringUtils.split(pid, '-')[1];
                    pvIDs.add(pidValue);
                }
            }
            // The POI's PV ids are replaced only when at least one was found.
            if (CollectionUtils.isNotEmpty(pvIDs))
                poi.setPvIDs(pvIDs.toArray(new String[pvIDs.size()]));
        }
    }

    private void updateCategory(SourcePoi poi) {
        // Validity has already been checked, so a POI can pass on its placeholder category and
        // still be indexed with no categories.
        if (poi.getCategoryIds() != null && poi.getCategoryIds().length > 0
                && poi.getCategoryIds()[0] == FAKE_CATEGORY_ID)
            poi.setCategoryIds(new int[0]);
    }

    private static void getCityMap() {
        // Entries keyed by any of these names are removed after loading, so those names are never
        // stripped.
        List<String> noMapCityName = Arrays.asList("中山市", "中山", "东方市", "东方", "南昌", "南昌市", "宁波", "宁波市");
        china = DistrictTree.getAllStates();
        for (State state : china) {
            for (District district : state.getSubDists()) {
                // The first district to claim a full name or a short name wins; a later district
                // with the same short name is not added.
                if (!cityMap.containsKey(district.getFullName()) && !cityMap.containsValue(district.getName())) {
                    cityMap.put(district.getFullName(), district.getName());
                }
                // For the one state matched by name literally, grandchild districts are added too,
                // along with identity entries for SHILI and one more literal prefix, so
                // truncatePoiName can strip those prefixes.
                if (state.getName().equals("臺灣")) {
                    for (District district2 : district.getSubDists()) {
                        if (!cityMap.containsKey(district2.getFullName()) && !cityMap.containsValue(district2.getName())) {
                            cityMap.put(district2.getFullName(), district2.getName());
                        }
                    }
                    cityMap.put(SHILI, SHILI);
                    cityMap.put("國立", "國立");
                }
            }
        }
        for (String manualCityName : noMapCityName) {
            cityMap.remove(manualCityName);
        }
    }

    protected UnifiedIndexWriter initIndexWriter(Directory dir, String schema) throws IOException {
        // Protected so that a subclass can supply a different writer; every index gets the
        // FenvovelSearchCodec.
        return new UnifiedIndexWriter(dir, schema, new FenvovelSearchCodec());
    }

    public static void main(String[] args) throws Exception {
        IndexBuilderParam param = IndexBuilderParam.parse(args);
        // The runtime must be initialized before metadata lookup and area generation, which read
        // SearchRuntime.
        SearchRuntime.initialize(Program.parse(param.getProduct().name()), param.getRegion(), param.getQuarter(),
                param.getTarget().getSearchMode());

        final ProductMeta productMeta = IndexPublishHelper
                .getProductMeta(param.getProduct().name(), param.getRegion().toString(), "POI", param.getQuarter(),
                        param.getSchema());
        final PoiIndexBuilder builder;
        if (productMeta != null) {
            // FORD_GEN3 in CN switches the IK analyzer to smart Chinese segmentation.
            if (productMeta.getProduct() == GlobalNaming.ProductKey.FORD_GEN3
                    && productMeta.getRegion() == GlobalNaming.SpaceKey.CN) {
                IKAnalyzer.enableSmartCN();
            }
            // A blank schema argument takes the metadata's current schema; a given schema
            // overrides the metadata instead.
            if (StringUtils.isBlank(param.getSchema())) {
                if (productMeta.getCurSchema() != null) {
                    param.setSchema(productMeta.getCurSchema());
                }
            } else if (StringUtils.isNotBlank(param.getSchema())) {
                productMeta.setCurSchema(param.getSchema());
            }
            // Knowledge indexes are built first because the chain and category directories below
            // point into them.
            KnowledgeIndexBuilder.buildIndex(productMeta, param.getIndexDir());
            final String indexDir = param.getIndexDir();
            final String chainIndexDir = indexDir + "/knowledge/chain";
            final String categoryIndexDir = indexDir + "/knowledge/category";

            // At least one country argument is required.
            if (param.getCountries().length < 1)
                throw new RuntimeException("There is no country specified.");

            final String poiIndexDir = indexDir + "/poi";
            builder = new PoiIndexBuilder(new File(chainIndexDir), new File(categoryIndexDir),
                    productMeta.getProduct(),
                    productMeta.getRegion(), param.getTarget(), productMeta.getCurQuarter(), param.getIndexEdition());

            // OTA builds use the real area utility; other builds use the fake one.
            IndexAreaUtils areaUtil = FeatureManager.needOTA() ? IndexAreaUtil.getInstance() : FakeIndexAreaUtil.getInstance();

            // A null volatile area list turns the volatile layer off for the whole run, before any
            // writer is created.
            if (PoiIndexSchema.hasVolatile()) {
                List<IndexArea> list = areaUtil.generateVolatileIndexAreas(indexDir,
                        Product.getProduct(SearchRuntime.getProgram()), Region.parse(SearchRuntime.getRegion().name()), null);
                if (list == null) {
                    PoiIndexSchema.disableVolatile();
                }
            }

            // Landmark areas are consumed in step with static areas, so there must be at least as
            // many landmark areas as static ones.
            final List<IndexArea> landmarkAreaList = areaUtil.generateLandmarkIndexAreas(indexDir,
                    Product.getProduct(SearchRuntime.getProgram()), Region.parse(SearchRuntime.getRegion().name()),
                    null);
            final Iterator<IndexArea> landmarkAreaIterator = landmarkAreaList.iterator();
            for (IndexArea area : areaUtil.generateStaticIndexAreas(indexDir,
                    Product.getProduct(SearchRuntime.getProgram()), Region.parse(SearchRuntime.getRegion().name()),
                    null)) {
                final File indexFile = new File(area.getIndexPath());
                builder.initialize(indexFile);
                final IndexArea landmarkArea = landmarkAreaIterator.next();
                File landmarkIndexFile = new File(landmarkArea.getIndexPath());
                // Without landmark redundancy, null tells buildPoiIndex to skip landmark writing.
                if (FeatureManager.needLandmarkRedundancy()) {
                    builder.initialize(landmarkIndexFile);
                } else {
                    landmarkIndexFile = null;
                }

                // The CSV path is the area path with the indexDir prefix swapped for the CSV
                // directory; "/out/poi/a1" with csv dir "/csv" reads "/csv/poi/a1/<hilbert file>".
                builder.buildPoiIndex(
                        new File(new File(area.getIndexPath().replace(indexDir, param.getCsvDir())),
                                param.getHilbertFilename()), indexFile, landmarkIndexFile, param.getPoiid());
            }

            // The definition file is written once into the POI root, after all areas are built.
            if (PoiIndexSchema.hasVolatile()) {
                // add field definition information
                saveVolatileDefinition(new File(poiIndexDir));
            }

            DoorRangeVersion notVolatileFiles = null;
            // Publish metadata is written only when an environment is given and it is not DEV.
            if (param.getEnvironment() != null && !param.getEnvironment().equalsIgnoreCase("DEV")) {
                IndexPublishHelper.createPublishMetaFile(
                        productMeta,
                        IndexPublishHelper.createPublishMetaObject(productMeta, IndexType.rollup),
                        poiIndexDir, notVolatileFiles);
            }

            System.out.println("Build poi index sucessfully!");
        } else {
            throw new SearchFlowException("Product meta is null...Index cannot be build!",
                    "PRODUCT_INFO_ERROR");
        }
    }

    private void refine(File indexDir) {
        // Each layer directory gets user data written and its base files moved.
        if (PoiIndexSchema.hasVolatile()) {
            for (File subDir : new File[]{new File(indexDir, "static"), new File(indexDir, "volatile")}) {
                LuceneIndexUtil.writeUserData(subDir.getAbsolutePath());
                LuceneIndexUtil.moveBaseFiles(subDir.getAbsolutePath());
            }
        } else {
            LuceneIndexUtil.writeUserData(indexDir.getAbsolutePath());
            LuceneIndexUtil.moveBaseFiles(indexDir.getAbsolutePath());
        }
    }

    private boolean isPopularCategoryPoi(SourcePoi poi) {
        int[] categories = poi.getCategoryIds();
        if (categories != null) {
            for (int category : categories) {
                // Category ids are compared as strings against the prominent category set.
                if (extendRadiusCategorySet.contains(String.valueOf(category))) return true;
            }
        }
        return false;
    }


    private static boolean isImportantPoi(SourcePoi poi) {
        // Any non-empty importance list marks a POI as important.
        return CollectionUtils.isNotEmpty(poi.getImportances());
    }

    private static boolean isLandmark(SourcePoi poi) {
        Collection<PoiImportance> importances = poi.getImportances();
        // Landmarks are POIs with NATIONAL, STATE or AIRPORT importance.
        return CollectionUtils.isNotEmpty(importances)
                && (importances.contains(PoiImportance.NATIONAL)
                || importances.contains(PoiImportance.STATE)
                || importances.contains(PoiImportance.AIRPORT));
    }

    private static boolean isSubwayCategory(SourcePoi poi) {
        // The subway category id is read from configuration on every call.
        int subwayIdForSuggest = SearchConfig.getConf().getInt("subway.category.id.autosuggest");
        if(poi.getCategoryIds() != null) {
            int[] categories = poi.getCategoryIds();
            for (int category : categories) {
                if (category == subwayIdForSuggest) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isPopularBrandPoi(SourcePoi poi) {
        // Any chain id makes a POI a popular brand.
        return poi.getChainIds() != null && poi.getChainIds().size() > 0;
    }

    private void updateImportance(SourcePoi poi) {
        // a NATIONAL poi that has a parent is downgraded to POPULARCATEGORY
        if (CollectionUtils.isNotEmpty(poi.getImportances()) && StringUtils.isNotBlank(poi.getParentIdGather()) &&
                poi.getImportances().contains(PoiImportance.NATIONAL)) {
            poi.getImportances().remove(PoiImportance.NATIONAL);
            poi.getImportances().add(PoiImportance.POPULARCATEGORY);
        }
        // POPULARCATEGORY is added only once; TOPBRAND is added for any POI with chain ids. For
        // example, a NATIONAL POI with a parent and a chain ends with POPULARCATEGORY and
        // TOPBRAND.
        if (isPopularCategoryPoi(poi) && !poi.getImportances().contains(PoiImportance.POPULARCATEGORY)) {
            poi.getImportances().add(PoiImportance.POPULARCATEGORY);
        }

        if (isPopularBrandPoi(poi)) {
            poi.getImportances().add(PoiImportance.TOPBRAND);
        }
    }
}
