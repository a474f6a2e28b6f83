/*
 * Holds alias knowledge as lookup tables keyed by knowledge type and by term, and answers
 * type-scoped queries against them. processResultSet fills the tables from rows of root, type,
 * alias, weight and flags: each distinct root per type becomes one RootAliasContainer whose alias
 * list gathers the root and its aliases, and every root and alias term is indexed back to its
 * containers. getAlias returns all containers of a type, while reverseLookup, getRoot and
 * getMultiRootsInternal normalize a term, look it up and keep only containers of the requested
 * type. The many named getters are fixed-type shortcuts over these two paths. Subclasses supply
 * initialize.
 */
package com.fenvovel.search.knowledge;

import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractKnowledgeRepository implements KnowledgeRepository {

    /**
     * Containers per knowledge type, in first-appearance order of their roots. processResultSet
     * replaces this map wholesale at the end of a load, so after a load the lists it holds are
     * unmodifiable.
     */
    protected Map<KnowledgeType, List<RootAliasContainer>> cache = new HashMap<KnowledgeType, List<RootAliasContainer>>();
    /**
     * Maps each lowercased root or alias term to every container it names, across all types. One
     * term can map to several containers when it belongs to several roots or types, and filtering
     * by type happens at query time.
     */
    protected Map<String, List<RootAliasContainer>> cacheReverseLookup = new HashMap<String, List<RootAliasContainer>>();
    /**
     * Fallback that reverseLookup consults only when the term has no non-empty list in
     * cacheReverseLookup. Nothing in this class writes to it apart from releaseResource clearing
     * it.
     */
    protected Map<String, RootAliasContainer> cacheReverseLookupSingleValue = new HashMap<String, RootAliasContainer>();

    
    /**
     * Read by isEmpty and written only through setEmpty here; loading data does not change it.
     */
    protected boolean isEmpty;
    

    protected abstract void initialize();

    /**
     * A type with no rows loaded, or a null cache, yields a fresh empty mutable list rather than
     * null; otherwise the shared list from cache is returned.
     */
    public List<RootAliasContainer> getAlias(KnowledgeType knowledgeType) {
        List<RootAliasContainer> rst = null;
        if (cache != null) {
            rst = cache.get(knowledgeType);
        }
        return (rst == null ? new ArrayList<RootAliasContainer>() : rst);
    }

    public List<RootAliasContainer> reverseLookup(String orig, KnowledgeType knowledgeType) {
        // Null, empty or whitespace-only input returns null, which getRoot turns into null and
        // getMultiRootsInternal into an empty list.
        if (StringUtils.trimToNull(orig) == null) {
            return null;
        }
        // The input is trimmed and normalized per type before an exact-key lookup; keys were
        // stored lowercased by processResultSet, so a hit depends on normalize yielding that same
        // form.
        String term = KnowledgeUtil.normalize(orig.trim(), knowledgeType);
        List<RootAliasContainer> rst = cacheReverseLookup.get(term);
        // Only an absent or empty multi-value list falls back to the single-value map, whose hit
        // is wrapped as a fixed-size one-element list.
        if (CollectionUtils.isEmpty(rst)) {
            RootAliasContainer c = cacheReverseLookupSingleValue.get(term);
            if (c != null) {
                rst = Arrays.asList(c);
            }
        }
        // Result: null when the term is unknown in both maps, an empty list when it is known only
        // under other types, else the matches in stored order.
        return selectByType(rst, knowledgeType);
    }

    /**
     * Keeps the containers whose type is the same enum constant as type, preserving src order. A
     * null src gives null, and the result is always a new list, so callers never get a view of the
     * cache.
     */
    private List<RootAliasContainer> selectByType(List<RootAliasContainer> src, KnowledgeType type) {
        ArrayList<RootAliasContainer> rst = new ArrayList<RootAliasContainer>();
        if (src == null) {
            return null;
        }
        for (Iterator<RootAliasContainer> iter = src.iterator(); iter.hasNext();) {
            RootAliasContainer r = iter.next();
            if (r.getType() == type) {
                rst.add(r);
            }
        }
        rst.trimToSize();
        return rst;
    }

    /**
     * Returns the first matching container for the term and type, which is the earliest one added
     * under that term during loading. Example: if st was indexed first for a root of type A and
     * then for a root of type B, asking with type B skips the first and returns the B root.
     */
    public RootAliasContainer getRoot(String orig, KnowledgeType knowledgeType) {
        RootAliasContainer rst = null;
        if (cacheReverseLookup == null) {
            return rst;
        }
        List<RootAliasContainer> list = reverseLookup(orig, knowledgeType);
        // Both a null and an empty filtered list mean no root, so callers only ever see null for a
        // miss.
        if (list == null || list.size() == 0) {
            return rst;
        }
        rst = list.get(0);
        return rst;
    }

    /**
     * Same lookup as getRoot but keeps every matching container; misses, blank input and a null
     * reverse map all give a new empty list, never null.
     */
    public List<RootAliasContainer> getMultiRootsInternal(String orig, KnowledgeType knowledgeType) {
        List<RootAliasContainer> rst = null;
        if (cacheReverseLookup != null) {
            rst = reverseLookup(orig, knowledgeType);
        }
        return (rst == null ? new ArrayList<RootAliasContainer>() : rst);
    }

    /**
     * Returns the live field itself: a later processResultSet swaps in a new map, so a caller
     * holding this one keeps seeing the old data, while releaseResource clears it in place.
     */
    public Map<KnowledgeType, List<RootAliasContainer>> getAllAlias() {
        return cache;
    }

    /**
     * Like the other type-named list getters, this passes one fixed type to getAlias, so a type
     * with no loaded rows yields an empty list.
     */
    public List<RootAliasContainer> getDirectionList() {
        return getAlias(KnowledgeType.DIRECTION);
    }

    public List<RootAliasContainer> getPrepositionList() {
        return getAlias(KnowledgeType.PREPOSITION);
    }

    public List<RootAliasContainer> getCommonAbbrList() {
        return getAlias(KnowledgeType.ABBR_COMMON);
    }

    public List<RootAliasContainer> getCityAliasList() {
        return getAlias(KnowledgeType.CITY_ALIAS);
    }

    public List<RootAliasContainer> getCityPrefixList() {
        return getAlias(KnowledgeType.CITY_PREFIX);
    }

    public List<RootAliasContainer> getCitySuffixList() {
        return getAlias(KnowledgeType.CITY_SUFFIX);
    }

    public List<RootAliasContainer> getFullCommonList() {
        return getAlias(KnowledgeType.FULL_COMMON);
    }

    public List<RootAliasContainer> getHighwayPrefixAsSuffixList() {
        return getAlias(KnowledgeType.HIGHWAY_PREFIX_AS_SUFFIX_TYPE);
    }

    public List<RootAliasContainer> getHighwayPrefixList() {
        return getAlias(KnowledgeType.HIGHWAY_PREFIX_TYPE);
    }

    public List<RootAliasContainer> getHighwaySuffixList() {
        return getAlias(KnowledgeType.HIGHWAY_SUFFIX_TYPE);
    }

    public List<RootAliasContainer> getNumericWordList() {
        return getAlias(KnowledgeType.NUMERIC_WORD);
    }

    public List<RootAliasContainer> getStateAliasList() {
        return getAlias(KnowledgeType.STATE_ALIAS);
    }

    public List<RootAliasContainer> getStreetPrefixList() {
        return getAlias(KnowledgeType.STREET_PREFIX_TYPE);
    }

    public List<RootAliasContainer> getStreetStrongList() {
        return getAlias(KnowledgeType.STREET_STRONG_TYPE);
    }

    public List<RootAliasContainer> getStreetSuffixList() {
        return getAlias(KnowledgeType.STREET_SUFFIX_TYPE);
    }

    public List<RootAliasContainer> getUncommonHighwayBodyList() {
        return getAlias(KnowledgeType.UNCOMMON_HIGHWAY_BODY);
    }

    public List<RootAliasContainer> getUnitPrefixList() {
        return getAlias(KnowledgeType.UNIT_PREFIX);
    }

    public List<RootAliasContainer> getUnitSuffixList() {
        return getAlias(KnowledgeType.UNIT_SUFFIX);
    }

    public List<RootAliasContainer> getDoorPatternList() {
        return getAlias(KnowledgeType.DOOR_PATTERN);
    }

    public List<RootAliasContainer> getArticleWordList() {
        return getAlias(KnowledgeType.ARTICLE_WORD);
    }

    public List<RootAliasContainer> getIgnoreList() {
        return getAlias(KnowledgeType.IGNORE);
    }

    public List<RootAliasContainer> getXmarksList() {
        return getAlias(KnowledgeType.XMARKS);
    }

    public List<RootAliasContainer> getLocalityAliasList() {
        return getAlias(KnowledgeType.LOCALITY_ALIAS);
    }

    public List<RootAliasContainer> getOrdinalList() {
        return getAlias(KnowledgeType.ORDINAL);
    }

    public List<RootAliasContainer> getDiacriticsList() {
        return getAlias(KnowledgeType.DIACRITICS);
    }

    public List<RootAliasContainer> getCountyAliasList() {
        return getAlias(KnowledgeType.COUNTY_ALIAS);
    }

    public List<RootAliasContainer> getCountyPrefixList() {
        return getAlias(KnowledgeType.COUNTY_PREFIX);
    }

    public List<RootAliasContainer> getCountySuffixList() {
        return getAlias(KnowledgeType.COUNTY_SUFFIX);
    }

    public List<RootAliasContainer> getLocalityPrefixList() {
        return getAlias(KnowledgeType.LOCALITY_PREFIX);
    }

    public List<RootAliasContainer> getLocalitySuffixList() {
        return getAlias(KnowledgeType.LOCALITY_SUFFIX);
    }

    public List<RootAliasContainer> getStandardXmarksList() {
        return getAlias(KnowledgeType.STANDARD_XMARKS);
    }

    @Override
    public List<RootAliasContainer> getPoiCommonAbbrList() {
        return getAlias(KnowledgeType.POI_ABBR_COMMON);
    }

    @Override
    public List<RootAliasContainer> getPoiCommonAbbrPrefixList() {
        return getAlias(KnowledgeType.POI_ABBR_COMMON_PREFIX);
    }

    @Override
    public List<RootAliasContainer> getPoiCommonAbbrSuffixList() {
        return getAlias(KnowledgeType.POI_ABBR_COMMON_SUFFIX);
    }

    @Override
    public List<RootAliasContainer> getPoiCompanyTypeList() {
        return getAlias(KnowledgeType.POI_COMPANY_TYPE);
    }

    @Override
    public List<RootAliasContainer> getPoiCompanyTypePrefixList() {
        return getAlias(KnowledgeType.POI_COMPANY_TYPE_PREFIX);
    }

    @Override
    public List<RootAliasContainer> getPoiCompanyTypeSuffixList() {
        return getAlias(KnowledgeType.POI_COMPANY_TYPE_SUFFIX);
    }

    @Override
    public List<RootAliasContainer> getPoiAddressFormList() {
        return getAlias(KnowledgeType.POI_FORM_OF_ADDRESS);
    }

    @Override
    public List<RootAliasContainer> getPoiAddressFormPrefixList() {
        return getAlias(KnowledgeType.POI_FORM_OF_ADDRESS_PREFIX);
    }

    @Override
    public List<RootAliasContainer> getPoiAddressFormSuffixList() {
        return getAlias(KnowledgeType.POI_FORM_OF_ADDRESS_SUFFIX);
    }

    @Override
    public List<RootAliasContainer> getPoiLegalTypeList() {
        return getAlias(KnowledgeType.POI_LEGAL_FORM);
    }

    @Override
    public List<RootAliasContainer> getPoiLegalTypePrefixList() {
        return getAlias(KnowledgeType.POI_LEGAL_FORM_PREFIX);
    }

    @Override
    public List<RootAliasContainer> getPoiLegalTypeSuffixList() {
        return getAlias(KnowledgeType.POI_LEGAL_FORM_SUFFIX);
    }

    /**
     * Like the other type-named Root getters, this passes one fixed type to getRoot and returns
     * null for blank input or no match.
     */
    public RootAliasContainer getDirectionRoot(String orig) {
        return getRoot(orig, KnowledgeType.DIRECTION);
    }

    public RootAliasContainer getPrepositionRoot(String orig) {
        return getRoot(orig, KnowledgeType.PREPOSITION);
    }

    public RootAliasContainer getCommonAbbrRoot(String orig) {
        return getRoot(orig, KnowledgeType.ABBR_COMMON);
    }

    public RootAliasContainer getCityRoot(String orig) {
        return getRoot(orig, KnowledgeType.CITY_ALIAS);
    }

    public RootAliasContainer getCityPrefixRoot(String orig) {
        return getRoot(orig, KnowledgeType.CITY_PREFIX);
    }

    public RootAliasContainer getCitySuffixRoot(String orig) {
        return getRoot(orig, KnowledgeType.CITY_SUFFIX);
    }

    public RootAliasContainer getFullCommonRoot(String orig) {
        return getRoot(orig, KnowledgeType.FULL_COMMON);
    }

    public RootAliasContainer getHighwayPrefixAsSuffixRoot(String orig) {
        return getRoot(orig, KnowledgeType.HIGHWAY_PREFIX_AS_SUFFIX_TYPE);
    }

    public RootAliasContainer getHighwayPrefixRoot(String orig) {
        return getRoot(orig, KnowledgeType.HIGHWAY_PREFIX_TYPE);
    }

    public RootAliasContainer getHighwaySuffixRoot(String orig) {
        return getRoot(orig, KnowledgeType.HIGHWAY_SUFFIX_TYPE);
    }

    public RootAliasContainer getNumericWordRoot(String orig) {
        return getRoot(orig, KnowledgeType.NUMERIC_WORD);
    }

    public RootAliasContainer getStateRoot(String orig) {
        return getRoot(orig, KnowledgeType.STATE_ALIAS);
    }

    public RootAliasContainer getStreetPrefixRoot(String orig) {
        return getRoot(orig, KnowledgeType.STREET_PREFIX_TYPE);
    }

    public RootAliasContainer getStreetStrongRoot(String orig) {
        return getRoot(orig, KnowledgeType.STREET_STRONG_TYPE);
    }

    public RootAliasContainer getStreetSuffixRoot(String orig) {
        return getRoot(orig, KnowledgeType.STREET_SUFFIX_TYPE);
    }

    public RootAliasContainer getUncommonHighwayBodyRoot(String orig) {
        return getRoot(orig, KnowledgeType.UNCOMMON_HIGHWAY_BODY);
    }

    public RootAliasContainer getUnitPrefixRoot(String orig) {
        return getRoot(orig, KnowledgeType.UNIT_PREFIX);
    }

    public RootAliasContainer getUnitSuffixRoot(String orig) {
        return getRoot(orig, KnowledgeType.UNIT_SUFFIX);
    }

    public RootAliasContainer getDoorPatternRoot(String orig) {
        return getRoot(orig, KnowledgeType.DOOR_PATTERN);
    }

    public RootAliasContainer getArticleWordRoot(String orig) {
        return getRoot(orig, KnowledgeType.ARTICLE_WORD);
    }

    public RootAliasContainer getIgnoreRoot(String orig) {
        return getRoot(orig, KnowledgeType.IGNORE);
    }

    public RootAliasContainer getXmarksRoot(String orig) {
        return getRoot(orig, KnowledgeType.XMARKS);
    }

    public RootAliasContainer getDiacriticsRoot(String orig) {
        return getRoot(orig, KnowledgeType.DIACRITICS);
    }

    /**
     * Unlike getDiacriticsRoot, returns every diacritics container for the term, and an empty list
     * rather than null on a miss.
     */
    public List<RootAliasContainer> getDiacritics(String orig) {
        return getMultiRootsInternal(orig, KnowledgeType.DIACRITICS);
    }

    @Override
    public List<RootAliasContainer> getAdjectiveList() {
        return getAlias(KnowledgeType.ADJECTIVE);
    }

    @Override
    public List<RootAliasContainer> getConjunctionList() {
        return getAlias(KnowledgeType.CONJUNCTION);
    }

    @Override
    public List<RootAliasContainer> getPrepositionGenericList() {
        return getAlias(KnowledgeType.PREPOSITION_GENERIC);
    }

    @Override
    public RootAliasContainer getAdjectiveRoot(String orig) {
        return getRoot(orig, KnowledgeType.ADJECTIVE);
    }

    @Override
    public RootAliasContainer getConjunctionRoot(String orig) {
        return getRoot(orig, KnowledgeType.CONJUNCTION);
    }

    @Override
    public RootAliasContainer getPrepositionGenericRoot(String orig) {
        return getRoot(orig, KnowledgeType.PREPOSITION_GENERIC);
    }

    public RootAliasContainer getLocalityRoot(String orig) {
        return getRoot(orig, KnowledgeType.LOCALITY_ALIAS);
    }

    public RootAliasContainer getOrdinalRoot(String orig) {
        return getRoot(orig, KnowledgeType.ORDINAL);
    }

    public RootAliasContainer getCountyRoot(String orig) {
        return getRoot(orig, KnowledgeType.COUNTY_ALIAS);
    }

    public RootAliasContainer getCountyPrefixRoot(String orig) {
        return getRoot(orig, KnowledgeType.COUNTY_PREFIX);
    }

    public RootAliasContainer getCountySuffixRoot(String orig) {
        return getRoot(orig, KnowledgeType.COUNTY_SUFFIX);
    }

    public RootAliasContainer getLocalityPrefixRoot(String orig) {
        return getRoot(orig, KnowledgeType.LOCALITY_PREFIX);
    }

    public RootAliasContainer getLocalitySuffixRoot(String orig) {
        return getRoot(orig, KnowledgeType.LOCALITY_SUFFIX);
    }

    public RootAliasContainer getStandardXmarksRoot(String orig) {
        return getRoot(orig, KnowledgeType.STANDARD_XMARKS);
    }

    @Override
    public RootAliasContainer getPoiCommonAbbrRoot(String orig) {
        return getRoot(orig, KnowledgeType.POI_ABBR_COMMON);
    }

    @Override
    public RootAliasContainer getPoiCommonAbbrPrefixRoot(String orig) {
        return getRoot(orig, KnowledgeType.POI_ABBR_COMMON_PREFIX);
    }

    @Override
    public RootAliasContainer getPoiCommonAbbrSuffixRoot(String orig) {
        return getRoot(orig, KnowledgeType.POI_ABBR_COMMON_SUFFIX);
    }

    @Override
    public RootAliasContainer getPoiCompanyTypeRoot(String orig) {
        return getRoot(orig, KnowledgeType.POI_COMPANY_TYPE);
    }

    @Override
    public RootAliasContainer getPoiCompanyTypePrefixRoot(String orig) {
        return getRoot(orig, KnowledgeType.POI_COMPANY_TYPE_PREFIX);
    }

    @Override
    public RootAliasContainer getPoiCompanyTypeSuffixRoot(String orig) {
        return getRoot(orig, KnowledgeType.POI_COMPANY_TYPE_SUFFIX);
    }

    @Override
    public RootAliasContainer getPoiAddressFormRoot(String orig) {
        return getRoot(orig, KnowledgeType.POI_FORM_OF_ADDRESS);
    }

    @Override
    public RootAliasContainer getPoiAddressFormPrefixRoot(String orig) {
        return getRoot(orig, KnowledgeType.POI_FORM_OF_ADDRESS_PREFIX);
    }

    @Override
    public RootAliasContainer getPoiAddressFormSuffixRoot(String orig) {
        return getRoot(orig, KnowledgeType.POI_FORM_OF_ADDRESS_SUFFIX);
    }

    @Override
    public RootAliasContainer getPoiLegalTypeRoot(String orig) {
        return getRoot(orig, KnowledgeType.POI_LEGAL_FORM);
    }

    @Override
    public RootAliasContainer getPoiLegalTypePrefixRoot(String orig) {
        return getRoot(orig, KnowledgeType.POI_LEGAL_FORM_PREFIX);
    }

    @Override
    public RootAliasContainer getPoiLegalTypeSuffixRoot(String orig) {
        return getRoot(orig, KnowledgeType.POI_LEGAL_FORM_SUFFIX);
    }

    /**
     * Public entry for a caller-chosen type; behaves exactly as getMultiRootsInternal.
     */
    public List<RootAliasContainer> getMultiRoots(String orig, KnowledgeType knowledgeType) {
        return getMultiRootsInternal(orig, knowledgeType);
    }

    /* (non-Javadoc)
     * @see com.fenvovel.search.knowledge.KnowledgeRepository#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        return isEmpty;
    }

    /**
     * @param isEmpty the isEmpty to set
     */
    public void setEmpty(boolean isEmpty) {
        this.isEmpty = isEmpty;
    }

    @Override
    public String toString() {
        // Prints only the per-type cache; the reverse-lookup maps are left out.
        return "AbstractKnowledgeRepository [cache=" + cache + "]";
    }

    /**
     * Appends to the term's list, creating the list when the term has none yet. This never
     * touches cacheReverseLookupSingleValue.
     */
    protected void addReverseLookup(String str, RootAliasContainer rc) {
        if (cacheReverseLookup.get(str) == null) {
            cacheReverseLookup.put(str, new ArrayList<RootAliasContainer>());
        }
        // Example: adding containers A then B under street leaves the list A, B, and that order
        // decides which one getRoot returns.
        cacheReverseLookup.get(str).add(rc);
    }
    
    /**
     * Reads all rows into a per-type map keyed by root, then rebuilds cache from it.
     * cacheReverseLookup is appended to during the read, not rebuilt, so it starts empty only on a
     * fresh instance or after releaseResource. Any exception, including one from an unknown type
     * name, is printed and ends the load; cache then keeps its previous value while the reverse
     * entries added so far remain.
     */
    protected void processResultSet(ResultSet rs) {
        // Per type, maps each root term to its container; dropped once cache is rebuilt.
        Map<KnowledgeType, Map<String, RootAliasContainer>> tempCache = new HashMap<KnowledgeType, Map<String, RootAliasContainer>>();
        try {
            while (rs.next()) {
                String rootTerm = rs.getString(1);
                // Roots, types and aliases are lowercased with Locale.ROOT so lookup keys do not
                // vary with the default locale; rows with a null or empty root are skipped.
                rootTerm = (rootTerm == null ? null : rootTerm.toLowerCase(Locale.ROOT));
                if (rootTerm == null || rootTerm.isEmpty()) {
                    continue;
                }
                String knowledgeType = rs.getString(2);
                knowledgeType = (knowledgeType == null ? null : knowledgeType.toLowerCase(Locale.ROOT));
                String aliasTerm = rs.getString(3);
                aliasTerm = (aliasTerm == null ? null : aliasTerm.toLowerCase(Locale.ROOT));
                // The weight is taken as it is; a SQL NULL in column 4 reads as 0.0 through
                // getDouble.
                double weight = rs.getDouble(4);
                String preposition = rs.getString(5);
                String formerPart4 = rs.getString(7);
                String latterPart1 = rs.getString(8);
                
                // Each flag is true only for the exact string 1; null or any other value is false.
                Boolean prepositionFlag = preposition == null ? false : "1".equals(preposition);
                Boolean formerPart4Flag = formerPart4 == null ? false : "1".equals(formerPart4);
                // Next, the type column is upper-cased and resolved by enum name: a null type
                // throws NullPointerException and an unknown name throws IllegalArgumentException,
                // and either one ends the whole load through the catch below.
                Boolean latterPart1Flag = latterPart1 == null ? false : "1".equals(latterPart1);

                // build cache according to knowledge type
                Map<String, RootAliasContainer> knowledgeMap = tempCache.get(KnowledgeType
                        .valueOf(KnowledgeType.class, knowledgeType.toUpperCase(Locale.ROOT)));
                if (knowledgeMap == null) {
                    // LinkedHashMap keeps roots in the order of their first row, and that order
                    // becomes the order of getAlias results.
                    knowledgeMap = new LinkedHashMap<String, RootAliasContainer>();
                    tempCache.put(KnowledgeType.valueOf(KnowledgeType.class,
                                                        knowledgeType.toUpperCase(Locale.ROOT)), knowledgeMap);
                }

                // build map from word to RootAliasContainer object
                RootAliasContainer rootAliasContainer = null;
                List<Alias> aliases = new ArrayList<Alias>();
                // Only the first row for a root within a type creates its container, seeding its
                // alias list with the root itself at that row's weight and flag; later rows for
                // the same root only add aliases. Example: rows street/st/1.0 then street/str/0.8
                // under one type give aliases street 1.0, st 1.0 and str 0.8, and the keys street,
                // st and str all point at that container.
                rootAliasContainer = knowledgeMap.get(rootTerm);
                if (rootAliasContainer == null) {
                    // create root object
                    aliases.add(new Alias(rootTerm, weight, prepositionFlag));
                    // The constructor's preposition, formerPart4 and latterPart1 flags come from
                    // this first row only.
                    rootAliasContainer = new RootAliasContainer(rootTerm, aliases,
                                                                KnowledgeType.valueOf(knowledgeType.toUpperCase(Locale.ROOT)),
                                                                prepositionFlag, formerPart4Flag, latterPart1Flag);
                    knowledgeMap.put(rootTerm, rootAliasContainer);
                    // The same root under another type gets its own container, which is appended
                    // to the same reverse-lookup list.
                    addReverseLookup(rootTerm, rootAliasContainer);
                }
                // Attached is turned on when any row of the root has the preposition flag, even if
                // the first row did not; it is never turned off here.
                if (prepositionFlag) {
                    rootAliasContainer.setAttached(true);
                }

                // A row with a null alias only makes sure the root exists.
                if (aliasTerm != null) {
                    // create alias object
                    rootAliasContainer.getAliasList().add(new Alias(aliasTerm, weight, prepositionFlag));
                }
                // An alias equal to its root stays in the alias list but is not indexed again,
                // because the root key already points at this container. An alias repeated across
                // rows is indexed again each time.
                if (aliasTerm != null && !aliasTerm.equalsIgnoreCase(rootTerm)) {
                    addReverseLookup(aliasTerm, rootAliasContainer);
                }

            }
            rs.close();
            rs = null;

            // rebuild cache
            cache = new HashMap<KnowledgeType, List<RootAliasContainer>>();
            Set<Entry<KnowledgeType, Map<String, RootAliasContainer>>> entrySet = tempCache.entrySet();
            for (Entry<KnowledgeType, Map<String, RootAliasContainer>> entry : entrySet) {
                cache.put(entry.getKey(),
                          Collections.unmodifiableList(new ArrayList<RootAliasContainer>(entry.getValue().values())));
            }
            tempCache.clear();
            tempCache = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears all three maps in place. Lists already handed out by getAlias stay intact because
     * only map entries are removed, and afterwards every lookup misses until another load.
     */
    public void releaseResource() {
        cache.clear();
        cacheReverseLookup.clear();
        cacheReverseLookupSingleValue.clear();
    }
}
