/*
 * Looks up administrative-area names through an AdminDicSearcher and records the matches in a
 * DicLookupContext. For each query type, the context's scope picks local searching (per geohash
 * and language), global or top searching (per language), or all three in turn. The prefix flag
 * picks exact contains checks or prefix listing, and the retrieve-document flag expands each hit
 * into its original names. Each pass turns searcher results into DictEntry objects tagged EXACT or
 * PREFIX, keeps the searcher result as their data source, and adds them to the context only when
 * it found something. retrieveOriginalWord later uses that data source to list the original names
 * behind an entry.
 */
package com.fenvovel.onboard.search.knowledge.geodict.impl;

import com.fenvovel.onboard.commons.datatypes.StringMatchType;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.knowledge.geodict.DictEntry;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicUtil;
import com.fenvovel.onboard.search.searchers.AdminDicSearcher;
import com.fenvovel.onboard.search.searchers.DicSearcher;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdminNameDic implements Dic {

    /**
     * Besides name lookups, this searcher also supplies the admin type list and the geohash length
     * for local entities.
     */
    AdminDicSearcher searcher;

    /**
     * Filled from the searcher's admin type list at construction; retrieveOriginalWord answers
     * only entries whose searcher type is in this set.
     */
    Set<Tag>         supportedType;

    public AdminNameDic(AdminDicSearcher searcher) {
        this.searcher = searcher;
        this.supportedType = new LinkedHashSet<>();
        this.supportedType.addAll(searcher.getAdminTypeList());
    }

    /**
     * Tries every query type in the context without stopping at the first hit; returns true if any
     * type added results.
     */
    @Override
    public boolean lookup(DicLookupContext context) {

        boolean flag = false;

        for (Tag type : context.getQueryTypeList()) {
            if (lookup(context, type)) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Scope checks run in the order local, global, top, and a scope that is none of these is
     * handled as all. For example, scope ALL with prefix off runs localLookup, globalLookup and
     * topLookup for the type, adds up to three result batches in that order, and returns true if
     * any one of them found something.
     */
    private boolean lookup(DicLookupContext context, Tag type) {

        if (context.getQueryScope().isLocal()) {
            if (context.isPrefixQuery()) {
                return localPrefixLookup(context, type);
            }
            return localLookup(context, type);
        }

        if (context.getQueryScope().isGlobal()) {
            if (context.isPrefixQuery()) {
                return globalPrefixLookup(context, type);
            }
            return globalLookup(context, type);
        }

        if (context.getQueryScope().isTop()) {
            if (context.isPrefixQuery()) {
                return topPrefixLookup(context, type);
            }
            return topLookup(context, type);
        }

        // all
        boolean result = false;

        // Clears the preferred flag on the shared context before the all-scope passes, so the
        // local pass searches without it; the change stays on the context for any later query type
        // as well.
        context.setQueryPreferred(false);
        if (context.isPrefixQuery()) {
            // Separate ifs rather than a short-circuit ||, so all three passes run even after an
            // earlier one succeeds.
            if (localPrefixLookup(context, type)) {
                result = true;
            }
            if (globalPrefixLookup(context, type)) {
                result = true;
            }
            if (topPrefixLookup(context, type)) {
                result = true;
            }
        } else {
            if (localLookup(context, type)) {
                result = true;
            }
            if (globalLookup(context, type)) {
                result = true;
            }
            if (topLookup(context, type)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Queries every geohash and language pair. For example, two geohashes and three languages give
     * six contains calls, each adding at most one entry unless document retrieval expands it. With
     * an empty geohash list no call is made and false is returned.
     */
    private boolean localLookup(DicLookupContext context, Tag type) {
        List<DictEntry> result = new ArrayList<>();
        List<DictEntry> tmp = null;
        for (String geohash : context.getGeoHashList()) {
            for (String lang : context.getLangList()) {
                if (context.isRetrieveDocument()) {
                    tmp = localLookupAndRetrieveDocument(context.getQuery(), geohash, type, lang,
                            context.isQueryPreferred());
                } else {
                    tmp = localLookup(context.getQuery(), geohash, type, lang, context.isQueryPreferred());
                }
                if (null != tmp && !tmp.isEmpty()) {
                    result.addAll(tmp);
                }
            }
        }

        if (result.isEmpty()) {
            return false;
        }

        // Results reach the context as one batch per pass, and only when non-empty, so the boolean
        // tells the caller whether this pass contributed anything.
        context.addResult(result);
        return true;
    }

    /**
     * One exact LOCAL contains check for a single geohash and language. A hit becomes one EXACT
     * entry whose data source is the searcher result, which retrieveOriginalWord needs later.
     */
    private List<DictEntry> localLookup(String query, String geohash, Tag type, String lang, boolean isPreferred) {
        List<DictEntry> result = new ArrayList<>();

        DicSearcher.QueryResult qr = searcher.contains(DicSearcher.QueryScope.LOCAL, type, query, lang, geohash,
                isPreferred);
        if (qr.isSuccesful()) {
            DictEntry dictEntry = DicUtil.convertToDicEntry(qr);
            dictEntry.setMatchType(StringMatchType.EXACT);
            dictEntry.setDataSource(qr);
            result.add(dictEntry);
        }
        return result;
    }

    /**
     * Same check as localLookup, but a hit is replaced by one EXACT entry per original name from
     * retrieveOriginalNames; the matched result itself is not added as an entry.
     */
    private List<DictEntry> localLookupAndRetrieveDocument(String query, String geohash, Tag type, String lang,
            boolean isPrefered) {

        List<DictEntry> result = new ArrayList<>();

        DicSearcher.QueryResult qr = searcher.contains(DicSearcher.QueryScope.LOCAL, type, query, lang, geohash,
                isPrefered);
        if (qr.isSuccesful()) {
            for (DicSearcher.QueryResult res : searcher.retrieveOriginalNames(qr)) {
                DictEntry dictEntry = DicUtil.convertToDicEntry(res);
                dictEntry.setMatchType(StringMatchType.EXACT);
                dictEntry.setDataSource(res);
                result.add(dictEntry);
            }
        }

        return result;
    }

    /**
     * Prefix counterpart of localLookup, run over the same geohash and language pairs.
     */
    private boolean localPrefixLookup(DicLookupContext context, Tag type) {

        List<DictEntry> result = new ArrayList<>();
        List<DictEntry> tmp = null;
        for (String geohash : context.getGeoHashList()) {
            for (String lang : context.getLangList()) {
                if (context.isRetrieveDocument()) {
                    tmp = localPrefixLookupAndRetrieveDocument(context.getQuery(), geohash, type, lang,
                            context.isQueryPreferred());
                } else {
                    tmp = localPrefixLookup(context.getQuery(), geohash, type, lang, context.isQueryPreferred());
                }
                if (null != tmp && !tmp.isEmpty()) {
                    result.addAll(tmp);
                }
            }
        }

        if (result.isEmpty()) {
            return false;
        }

        context.addResult(result);
        return true;
    }

    /**
     * The isPrefix check gates the listing: only when it succeeds does getNameByPrefix list names,
     * each becoming a PREFIX entry. A failed check yields an empty list.
     */
    private List<DictEntry> localPrefixLookup(String query, String geohash, Tag type, String lang,
            boolean isPreferred) {
        List<DictEntry> result = new ArrayList<>();

        if (searcher.isPrefix(DicSearcher.QueryScope.LOCAL, type, query, lang, geohash, isPreferred).isSuccesful()) {
            for (DicSearcher.QueryResult qr : searcher.getNameByPrefix(DicSearcher.QueryScope.LOCAL, type, query,
                    lang, geohash, isPreferred)) {
                DictEntry dictEntry = DicUtil.convertToDicEntry(qr);
                dictEntry.setMatchType(StringMatchType.PREFIX);
                dictEntry.setDataSource(qr);
                result.add(dictEntry);
            }
        }
        return result;
    }

    /**
     * Two-level expansion: every prefix-matched name is expanded into its original names, so 3
     * names with 2 originals each give 6 PREFIX entries.
     */
    private List<DictEntry> localPrefixLookupAndRetrieveDocument(String query, String geohash, Tag type, String lang,
            boolean isPrefered) {
        List<DictEntry> result = new ArrayList<>();

        if (searcher.isPrefix(DicSearcher.QueryScope.LOCAL, type, query, lang, geohash, isPrefered).isSuccesful()) {
            for (DicSearcher.QueryResult qr : searcher.getNameByPrefix(DicSearcher.QueryScope.LOCAL, type, query,
                    lang, geohash, isPrefered)) {
                for (DicSearcher.QueryResult res : searcher.retrieveOriginalNames(qr)) {
                    DictEntry dictEntry = DicUtil.convertToDicEntry(res);
                    dictEntry.setMatchType(StringMatchType.PREFIX);
                    dictEntry.setDataSource(res);
                    result.add(dictEntry);
                }
            }
        }

        return result;
    }

    /**
     * Global and top passes loop over languages only; the context's geohash list is not consulted.
     */
    private boolean globalLookup(DicLookupContext context, Tag type) {
        List<DictEntry> result = new ArrayList<>();
        List<DictEntry> tmp = null;
        for (String lang : context.getLangList()) {
            if (context.isRetrieveDocument()) {
                tmp = globalLookupAndRetrieveDocument(context.getQuery(), type, lang);
            } else {
                tmp = globalLookup(context.getQuery(), type, lang);
            }
            if (null != tmp && !tmp.isEmpty()) {
                result.addAll(tmp);
            }
        }

        if (result.isEmpty()) {
            return false;
        }

        context.addResult(result);
        return true;
    }

    /**
     * GLOBAL contains check with an empty geohash argument and preferred always false, whatever
     * the context's preferred flag.
     */
    private List<DictEntry> globalLookup(String query, Tag type, String lang) {
        List<DictEntry> result = new ArrayList<>();

        DicSearcher.QueryResult qr = searcher.contains(DicSearcher.QueryScope.GLOBAL, type, query, lang,
                "", false);
        if (qr.isSuccesful()) {
            DictEntry dictEntry = DicUtil.convertToDicEntry(qr);
            dictEntry.setMatchType(StringMatchType.EXACT);
            dictEntry.setDataSource(qr);
            result.add(dictEntry);
        }
        return result;
    }

    /**
     * Like globalLookup, but a hit is expanded into one EXACT entry per original name.
     */
    private List<DictEntry> globalLookupAndRetrieveDocument(String query, Tag type, String lang) {
        List<DictEntry> result = new ArrayList<>();

        DicSearcher.QueryResult qr = searcher.contains(DicSearcher.QueryScope.GLOBAL, type, query, lang,
                "", false);
        if (qr.isSuccesful()) {
            for (DicSearcher.QueryResult res : searcher.retrieveOriginalNames(qr)) {
                DictEntry dictEntry = DicUtil.convertToDicEntry(res);
                dictEntry.setMatchType(StringMatchType.EXACT);
                dictEntry.setDataSource(res);
                result.add(dictEntry);
            }
        }
        return result;
    }

    /**
     * Prefix counterpart of globalLookup, one pass per language.
     */
    private boolean globalPrefixLookup(DicLookupContext context, Tag type) {
        List<DictEntry> result = new ArrayList<>();
        List<DictEntry> tmp = null;
        for (String lang : context.getLangList()) {
            if (context.isRetrieveDocument()) {
                tmp = globalPrefixLookupAndRetrieveDocument(context.getQuery(), type, lang);
            } else {
                tmp = globalPrefixLookup(context.getQuery(), type, lang);
            }
            if (null != tmp && !tmp.isEmpty()) {
                result.addAll(tmp);
            }
        }

        if (result.isEmpty()) {
            return false;
        }

        context.addResult(result);
        return true;
    }

    /**
     * GLOBAL prefix check and listing, both called with an empty geohash argument and preferred
     * false.
     */
    private List<DictEntry> globalPrefixLookup(String query, Tag type, String lang) {
        List<DictEntry> result = new ArrayList<>();

        if (searcher.isPrefix(DicSearcher.QueryScope.GLOBAL, type, query, lang, "",
                false).isSuccesful()) {
            for (DicSearcher.QueryResult qr : searcher.getNameByPrefix(DicSearcher.QueryScope.GLOBAL, type, query, lang,
                    "", false)) {
                DictEntry dictEntry = DicUtil.convertToDicEntry(qr);
                dictEntry.setMatchType(StringMatchType.PREFIX);
                dictEntry.setDataSource(qr);
                result.add(dictEntry);
            }
        }
        return result;
    }

    private List<DictEntry> globalPrefixLookupAndRetrieveDocument(String query, Tag type, String lang) {
        List<DictEntry> result = new ArrayList<>();

        if (searcher.isPrefix(DicSearcher.QueryScope.GLOBAL, type, query, lang, "",
                false).isSuccesful()) {
            for (DicSearcher.QueryResult qr : searcher.getNameByPrefix(DicSearcher.QueryScope.GLOBAL, type, query, lang,
                    "", false)) {
                for (DicSearcher.QueryResult res : searcher.retrieveOriginalNames(qr)) {
                    DictEntry dictEntry = DicUtil.convertToDicEntry(res);
                    dictEntry.setMatchType(StringMatchType.PREFIX);
                    dictEntry.setDataSource(res);
                    result.add(dictEntry);
                }
            }
        }
        return result;
    }

    /**
     * Top-scope exact pass per language; like the global pass, it ignores geohashes and the
     * context's preferred flag.
     */
    private boolean topLookup(DicLookupContext context, Tag type) {
        List<DictEntry> result = new ArrayList<>();
        List<DictEntry> tmp = null;
        for (String lang : context.getLangList()) {
            if (context.isRetrieveDocument()) {
                tmp = topLookupAndRetrieveDocument(context.getQuery(), type, lang);
            } else {
                tmp = topLookup(context.getQuery(), type, lang);
            }
            if (null != tmp && !tmp.isEmpty()) {
                result.addAll(tmp);
            }
        }

        if (result.isEmpty()) {
            return false;
        }

        context.addResult(result);
        return true;
    }

    /**
     * Unlike the other TOP calls in this class, this exact check passes preferred as true.
     */
    private List<DictEntry> topLookup(String query, Tag type, String lang) {
        List<DictEntry> result = new ArrayList<>();

        DicSearcher.QueryResult qr = searcher.contains(DicSearcher.QueryScope.TOP, type, query, lang,
                "", true);
        if (qr.isSuccesful()) {
            DictEntry dictEntry = DicUtil.convertToDicEntry(qr);
            dictEntry.setMatchType(StringMatchType.EXACT);
            dictEntry.setDataSource(qr);
            result.add(dictEntry);
        }
        return result;
    }

    /**
     * Same check as topLookup, with preferred true, but each hit is expanded into its original
     * names.
     */
    private List<DictEntry> topLookupAndRetrieveDocument(String query, Tag type, String lang) {
        List<DictEntry> result = new ArrayList<>();

        DicSearcher.QueryResult qr = searcher.contains(DicSearcher.QueryScope.TOP, type, query, lang,
                "", true);
        if (qr.isSuccesful()) {
            for (DicSearcher.QueryResult res : searcher.retrieveOriginalNames(qr)) {
                DictEntry dictEntry = DicUtil.convertToDicEntry(res);
                dictEntry.setMatchType(StringMatchType.EXACT);
                dictEntry.setDataSource(res);
                result.add(dictEntry);
            }
        }
        return result;
    }

    /**
     * Prefix counterpart of topLookup, one pass per language.
     */
    private boolean topPrefixLookup(DicLookupContext context, Tag type) {
        List<DictEntry> result = new ArrayList<>();
        List<DictEntry> tmp = null;
        for (String lang : context.getLangList()) {
            if (context.isRetrieveDocument()) {
                tmp = topPrefixLookupAndRetrieveDocument(context.getQuery(), type, lang);
            } else {
                tmp = topPrefixLookup(context.getQuery(), type, lang);
            }
            if (null != tmp && !tmp.isEmpty()) {
                result.addAll(tmp);
            }
        }

        if (result.isEmpty()) {
            return false;
        }

        context.addResult(result);
        return true;
    }

    /**
     * TOP prefix check and listing with preferred false, unlike the exact TOP check in topLookup.
     */
    private List<DictEntry> topPrefixLookup(String query, Tag type, String lang) {
        List<DictEntry> result = new ArrayList<>();

        if (searcher.isPrefix(DicSearcher.QueryScope.TOP, type, query, lang, "", false)
                .isSuccesful()) {
            for (DicSearcher.QueryResult qr : searcher.getNameByPrefix(DicSearcher.QueryScope.TOP, type, query, lang,
                    "", false)) {
                DictEntry dictEntry = DicUtil.convertToDicEntry(qr);
                dictEntry.setMatchType(StringMatchType.PREFIX);
                dictEntry.setDataSource(qr);
                result.add(dictEntry);
            }
        }
        return result;
    }

    /**
     * Expands every TOP prefix match into its original names, as the local and global variants do.
     */
    private List<DictEntry> topPrefixLookupAndRetrieveDocument(String query, Tag type, String lang) {
        List<DictEntry> result = new ArrayList<>();

        if (searcher.isPrefix(DicSearcher.QueryScope.TOP, type, query, lang, "", false)
                .isSuccesful()) {
            for (DicSearcher.QueryResult qr : searcher.getNameByPrefix(DicSearcher.QueryScope.TOP, type, query, lang,
                    "", false)) {
                for (DicSearcher.QueryResult res : searcher.retrieveOriginalNames(qr)) {
                    DictEntry dictEntry = DicUtil.convertToDicEntry(res);
                    dictEntry.setMatchType(StringMatchType.PREFIX);
                    dictEntry.setDataSource(res);
                    result.add(dictEntry);
                }
            }
        }
        return result;
    }

    /**
     * Returns an empty list when the entry's searcher type is not one of this dictionary's admin
     * types, or when its data source is not a searcher QueryResult. Otherwise each original name
     * becomes a new entry built from the given one, with original word, country, geohash, geohash
     * list and data source taken from that original.
     */
    @Override
    public List<DictEntry> retrieveOriginalWord(DictEntry dictEntry) {
        List<DictEntry> result = new ArrayList<>();

        if (!supportedType.contains(dictEntry.getSearcherType())) {
            return result;
        }

        Object object = dictEntry.getDataSource();
        if (null == object || !(object instanceof DicSearcher.QueryResult)) {
            return result;
        }

        DicSearcher.QueryResult dataSource = (DicSearcher.QueryResult) object;
        for (DicSearcher.QueryResult qr : searcher.retrieveOriginalNames(dataSource)) {
            // Each result is a new DictEntry built from the input, so the setters below change
            // only the new entry and leave the input entry as it was.
            DictEntry entry = new DictEntry(dictEntry);
            entry.setOriginalWord(qr.getName());
            entry.setCountry(qr.getCountry());
            entry.setGeoHash(qr.getGeohash());
            entry.setGeohashList(qr.getGeohashList());
            entry.setDataSource(qr);
            result.add(entry);
        }
        return result;

    }

    /**
     * Delegates to the searcher; GeoNameDictionary uses this length to build geohashes for local
     * queries on admin types.
     */
    @Override
    public int getGeohashLengthForLocalEntity(Tag type) {
        return searcher.getGeohashLengthForLocalEntity(type);
    }

}
