/*
 * Answers name lookups against a set of geographic name dictionaries, keyed by type and built once
 * per process. The shared instance is filled on the first getInstance call: admin, brand and
 * street dictionaries are registered only when their searchers exist, and a country dictionary is
 * always registered. A lookup fans the query out over its requested types, or over every
 * registered type when none is given. For each type it builds a fresh DicLookupContext carrying
 * query, geohashes, languages, flags and scope, asks the dictionary mapped from that type, and
 * merges the returned entries with duplicates dropped.
 */
package com.fenvovel.onboard.search.knowledge.geodict;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.knowledge.geodict.impl.AdminNameDic;
import com.fenvovel.onboard.search.knowledge.geodict.impl.CountryDic;
import com.fenvovel.onboard.search.knowledge.geodict.impl.Dic;
import com.fenvovel.onboard.search.knowledge.geodict.impl.DicLookupContext;
import com.fenvovel.onboard.search.knowledge.geodict.impl.PoiNameDic;
import com.fenvovel.onboard.search.knowledge.geodict.impl.StreetNameDic;
import com.fenvovel.onboard.search.searchers.AdminDicSearcher;
import com.fenvovel.onboard.search.searchers.PoiDicSearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.StreetDicSearcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeoNameDictionary {

    /**
     * Keyed by the dictionary tag that convertType returns (ADMIN, BRAND, STREET or COUNTRY), not
     * by the fine-grained tags callers pass in.
     */
    private Map<Tag, Dic>        dicMap;

    /**
     * Types queried when a DictQuery names none; it holds each admin type reported by the admin
     * searcher plus BRAND, STREET and COUNTRY as they get registered.
     */
    private Set<Tag>             supportedType;

    /**
     * Volatile, so a thread that reads true also sees the maps that init filled before the write.
     */
    private volatile boolean     isInitialized = false;

    /**
     * The instance is created on first access to the holder; the constructor only makes empty
     * collections, and getInstance does the filling.
     */
    private static class Holder {
        public static final GeoNameDictionary INSTANCE = new GeoNameDictionary();
    }

    public static GeoNameDictionary getInstance() {

        // init runs, under the class lock, on the first call that finds the flag false. The flag
        // is set only at the end of init, so once it is set no call takes the lock.
        if (!Holder.INSTANCE.isInitialized) {
            synchronized (GeoNameDictionary.class) {
                if (!Holder.INSTANCE.isInitialized) {
                    Holder.INSTANCE.init();
                }
            }
        }
        return Holder.INSTANCE;
    }

    /**
     * A null query string throws IllegalArgumentException; an empty type list means every
     * supported type is searched.
     */
    public List<DictEntry> lookup(DictQuery dictQuery) {

        validateQuery(dictQuery);

        if (dictQuery.getQueryTypeList().isEmpty()) {
            return lookupForAllType(dictQuery);
        }

        return lookupForSpecifiedType(dictQuery);
    }

    /**
     * Returns -1 when no dictionary serves the type; setGeoHash uses that value to skip building
     * geohashes.
     */
    public int getGeohashLenghForLocalEntity(Tag type) {

        Dic dic = getDic(type);
        if (null == dic) {
            return -1;
        }
        return dic.getGeohashLengthForLocalEntity(type);
    }

    /**
     * Never returns null: a null entry, or an entry whose searcher type maps to no dictionary,
     * yields an empty list.
     */
    public List<DictEntry> retrieveOriginalWord(DictEntry dictEntry) {

        List<DictEntry> result = new ArrayList<>();
        if (null == dictEntry) {
            return result;
        }

        Dic dic = getDic(dictEntry.getSearcherType());
        if (null == dic) {
            return result;
        }

        return dic.retrieveOriginalWord(dictEntry);
    }

    private List<DictEntry> lookupForSpecifiedType(DictQuery dictQuery) {

        List<DictEntry> result = new ArrayList<>();

        // LinkedHashSet drops entries found again under a later type, while keeping the order of
        // the listed types and of the entries found.
        Set<DictEntry> tempResult = new LinkedHashSet<DictEntry>();
        Dic dic;
        for (Tag type : dictQuery.getQueryTypeList()) {

            DicLookupContext context = convertQuery(dictQuery, type);

            dic = getDic(type);
            if (null == dic) {// some type may have no Dic
                continue;
            }

            // lookup leaves its hits in the context; its boolean result is not used here.
            dic.lookup(context);

            for (DictEntry entry : getResult(context)) {
                tempResult.add(entry);
            }

        }

        result.addAll(tempResult);

        return result;
    }

    private List<DictEntry> lookupForAllType(DictQuery dictQuery) {

        List<DictEntry> result = new ArrayList<>();

        // A plain HashSet drops duplicates, but the output order does not follow supportedType.
        Set<DictEntry> tempResult = new HashSet<DictEntry>();
        for (Tag type : supportedType) {

            DicLookupContext context = convertQuery(dictQuery, type);

            Dic dic = getDic(type);

            dic.lookup(context);

            tempResult.addAll(getResult(context));
        }

        result.addAll(tempResult);

        return result;
    }

    /**
     * Returns a new list holding the context's entries, so later changes to the returned list do
     * not touch the context's result list; the entries themselves are shared.
     */
    private List<DictEntry> getResult(DicLookupContext context) {

        if (context.getResult().isEmpty()) {
            return new ArrayList<>();
        }

        return new ArrayList<>(context.getResult());
    }

    private GeoNameDictionary() {
        dicMap = new LinkedHashMap<>();
        supportedType = new LinkedHashSet<>();
    }

    private void validateQuery(DictQuery dictQuery) {

        if (dictQuery.getQuery() == null) {
            throw new IllegalArgumentException("query string is null");
        }
    }

    /**
     * Runs once, under the lock held by getInstance. Registration order sets the iteration order
     * of supportedType, which is the order lookupForAllType visits types.
     */
    private void init() {

        AdminDicSearcher adminDicSearcher = SearcherFactory.getAdminDicSearcher();
        if (null != adminDicSearcher) {
            AdminNameDic dic = new AdminNameDic(adminDicSearcher);
            // The admin dictionary is stored once under ADMIN, but each concrete admin type goes
            // into supportedType, so an all-type search queries each of them separately.
            for (Tag type : adminDicSearcher.getAdminTypeList()) {
                supportedType.add(type);
            }
            dicMap.put(Tag.ADMIN, dic);
        }

        PoiDicSearcher poiDicSearcher = SearcherFactory.getPoiDicSearcher();
        if (null != poiDicSearcher) {
            PoiNameDic dic = new PoiNameDic(poiDicSearcher);
            supportedType.add(Tag.BRAND);
            dicMap.put(Tag.BRAND, dic);
        }

        StreetDicSearcher streetDicSearcher = SearcherFactory.getStreetDicSearcher();
        if (null != streetDicSearcher) {
            StreetNameDic dic = new StreetNameDic(streetDicSearcher);
            supportedType.add(Tag.STREET);
            dicMap.put(Tag.STREET, dic);
        }

        // Registered unconditionally, so COUNTRY is supported even when none of the searchers is
        // available.
        CountryDic dic = new CountryDic();
        supportedType.add(Tag.COUNTRY);
        dicMap.put(Tag.COUNTRY, dic);

        // This volatile write publishes the filled maps to threads that read the flag without
        // taking the lock.
        isInitialized = true;
    }

    /**
     * Folds a tag and its PREFERRED_ form onto the key its dictionary is stored under. For
     * example, PREFERRED_COUNTY gives ADMIN, while COUNTRY falls to the default branch and is
     * returned as is.
     */
    private Tag convertType(Tag type) {
        switch (type) {
        case CITY:
        case PREFERRED_CITY:
        case COUNTY:
        case PREFERRED_COUNTY:
        case LOCALITY:
        case PREFERRED_LOCALITY:
            return Tag.ADMIN;

        case BRAND:
        case PREFERRED_BRAND:
            return Tag.BRAND;

        case STREET:
        case PREFERRED_STREET:
            return Tag.STREET;

        default:
            return type;
        }
    }

    /**
     * get the corresponding Dic by Tag type
     */
    private Dic getDic(Tag type) {

        return dicMap.get(convertType(type));
    }

    /**
     * Builds one context per type, so each dictionary sees exactly one query type; that type also
     * decides the geohash length.
     */
    private DicLookupContext convertQuery(DictQuery dictQuery, Tag type) {

        DicLookupContext context = new DicLookupContext();

        setQuery(dictQuery, context);
        setGeoHash(type, dictQuery, context);
        setLanguage(dictQuery, context);
        setOtherParameters(dictQuery, context);
        context.addQueryType(type);

        context.setQueryScope(dictQuery.getQueryScope());

        return context;
    }

    private void setQuery(DictQuery dictQuery, DicLookupContext context) {
        context.setQuery(dictQuery.getQuery());
    }

    /**
     * Explicit geohashes win. Otherwise geohashes are computed at the length the type's dictionary
     * asks for, but only with a valid anchor point and ALL or LOCAL scope. If neither case
     * applies, no geohash list is set here.
     */
    private void setGeoHash(Tag type, DictQuery dictQuery, DicLookupContext context) {

        if (!dictQuery.getGeoHashList().isEmpty()) { // first priority
            context.setGeoHashList(dictQuery.getGeoHashList());
        } else if (dictQuery.getAnchorPoint().isValid()
                && (dictQuery.getQueryScope().isAll() || dictQuery.getQueryScope().isLocal())) {

            int len = getGeohashLenghForLocalEntity(type);
            // -1 means no dictionary serves this type, so no geohash is computed.
            if (len != -1) {
                context.setGeoHashList(
                        getGeoHashList(dictQuery.getAnchorPoint(), dictQuery.isSearchInAdjencentGeoHash(), len));
            }

        }
    }

    /**
     * With searchInAdjacent the helper's adjacent-geohash list is returned as is; otherwise the
     * result is a one-element list with the point's own geohash at the given length.
     */
    private List<String> getGeoHashList(GeoPoint geoPoint, boolean searchInAdjacent, int geohashLength) {

        if (searchInAdjacent) {
            return GeohashHelper.getAdjacentGeohashes(geoPoint.getLat(), geoPoint.getLon(), geohashLength);
        }

        List<String> result = new ArrayList<>();
        result.add(GeohashHelper.getGeohash(geoPoint.getLat(), geoPoint.getLon(), geohashLength));
        return result;
    }

    private void setLanguage(DictQuery dictQuery, DicLookupContext context) {

        context.setLangList(dictQuery.getLangList());

        // The extra language entry makes each dictionary run one more pass per geohash, besides
        // the requested languages.
        if (dictQuery.searchInAllLanguages()) {
            context.addLang(""); // search result in all language
        }
    }

    private void setOtherParameters(DictQuery dictQuery, DicLookupContext context) {

        context.setLimit(dictQuery.getResultLimit());
        context.setPrefixQuery(dictQuery.isPrefixQuery());
        context.setRetrieveDocument(dictQuery.needToRetrieveDocument());
        context.setQueryPreferred(dictQuery.isPreferredQuery());

    }
}
