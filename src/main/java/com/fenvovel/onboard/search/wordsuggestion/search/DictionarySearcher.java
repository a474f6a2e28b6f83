/*
 * Looks up place and brand names in the geo-name dictionary and serves them one at a time as name
 * candidates. register() binds it to city, county, locality, street and brand tags under the
 * dictionary source. A prefix or exact search resets the cursors, stores the request through
 * setArgument, then runs a local, global or top lookup. The local lookup walks languages and
 * geohash cells, first for preferred entries and then for the rest. Lookups append dictionary
 * entries to resultEntryList and next() converts them to candidates; for prefix searches hasNext()
 * resumes the walk from the saved cursors when the current batch runs out.
 */
package com.fenvovel.onboard.search.wordsuggestion.search;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.knowledge.geodict.DictEntry;
import com.fenvovel.onboard.search.knowledge.geodict.DictQuery;
import com.fenvovel.onboard.search.knowledge.geodict.DictQueryScope;
import com.fenvovel.onboard.search.knowledge.geodict.GeoNameDictionary;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WordMatchResult;
import com.fenvovel.onboard.search.wordsuggestion.util.GeoHashSorter;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.util.ArrayList;
import java.util.List;

class DictionarySearcher extends NameSearcher {
    /**
     * Geohash cells scanned by local search, in the order they are visited; geohashIndex is the
     * next cell to query for the current language.
     */
    private List<String> geohashList = new ArrayList<>();
    private int geohashIndex = 0;
    /**
     * Languages copied from the request; langIndex is the next language to query, and in local
     * search it advances only after every cell has been tried for the current language.
     */
    private List<String> langList = new ArrayList<>();
    private int langIndex = 0;
    /**
     * Entries from every successful lookup since the last reset. Later batches are appended, so
     * entryIndex keeps counting across batches rather than restarting.
     */
    private List<DictEntry> resultEntryList = new ArrayList<>();
    private int entryIndex = 0;
    /**
     * True during the first local pass, which asks for preferred entries only. It turns false for
     * the second pass, or from the start when the request wants non-preferred entries only.
     */
    private boolean isSearchingPreferred = true;

    @Override
    protected void reset() {
        super.reset();
        geohashList.clear();
        geohashIndex = 0;
        langList.clear();
        langIndex = 0;
        resultEntryList.clear();
        entryIndex = 0;
        isSearchingPreferred = true;
    }

    public DictionarySearcher(Tag tag) {
        super(tag);
    }

    public static void register() {
        // Each factory ignores its tag argument and fixes its own tag, so a searcher always
        // queries the tag it was registered under.
        NameSearcher.registerFactory(Tag.CITY, NameSource.DICTIONARY, new Factory() {

            @Override
            public NameSearcher getInstance(Tag tag, NameSource variant) {
                return new DictionarySearcher(Tag.CITY);
            }

        });


        NameSearcher.registerFactory(Tag.COUNTY, NameSource.DICTIONARY, new Factory() {

            @Override
            public NameSearcher getInstance(Tag tag, NameSource variant) {
                return new DictionarySearcher(Tag.COUNTY);
            }

        });


        NameSearcher.registerFactory(Tag.LOCALITY, NameSource.DICTIONARY, new Factory() {

            @Override
            public NameSearcher getInstance(Tag tag, NameSource variant) {
                return new DictionarySearcher(Tag.LOCALITY);
            }

        });


        NameSearcher.registerFactory(Tag.STREET, NameSource.DICTIONARY, new Factory() {

            @Override
            public NameSearcher getInstance(Tag tag, NameSource variant) {
                return new DictionarySearcher(Tag.STREET);
            }

        });


        NameSearcher.registerFactory(Tag.BRAND, NameSource.DICTIONARY, new Factory() {

            @Override
            public NameSearcher getInstance(Tag tag, NameSource variant) {
                return new DictionarySearcher(Tag.BRAND);
            }
        });
    }

    @Override
    public boolean prefixSearch(NameSearcherRequest request) {
        reset();
        if (!setArgument(request)) return false;
        setPrefixSearch();
        return prefixSearch();
    }

    @Override
    public boolean exactSearch(NameSearcherRequest request) {
        reset();
        if (!setArgument(request)) return false;
        setExactSearch();
        return exactSearch();
    }

    @Override
    public boolean hasNext() {
        // Once a lookup has failed, successful stays false and iteration ends.
        if (!successful) return false;
        if (!resultEntryList.isEmpty() && entryIndex < resultEntryList.size()) {
            return true;
        } else if (isPrefixSearch) {
            return prefixSearch();
        } else {
            return false;
        }
    }

    @Override
    public NameCandidate next() {
        // No bounds check; call hasNext() first, because that is where later prefix batches are
        // loaded.
        return convertDicEntry(resultEntryList.get(entryIndex++));
    }

    @Override
    public boolean retrieveName(NameCandidate candidate) {
        // Only dictionary candidates still flagged as needing a name are handled; any other
        // candidate, including null, returns false and is left unchanged.
        if (null == candidate || !candidate.getNameSource().isDictionary() || !candidate.needUpdateName())
            return false;

        // The source data is cast to DictEntry, so it must have been set by convertDicEntry or an
        // earlier retrieveName.
        DictEntry entry = (DictEntry) candidate.getSourceData();
        if (null == entry) return false;

        List<DictEntry> entryList = GeoNameDictionary.getInstance().retrieveOriginalWord(entry);
        if (entryList.isEmpty()) return false;

        // only the first original word is used
        for (DictEntry dictEntry : entryList) {
            candidate.setName(dictEntry.getOriginalWord());
            candidate.setNeedUpdateName(false);
            candidate.setCountry(dictEntry.getCountry());
            candidate.setGeohash(dictEntry.getGeoHash());
            candidate.setGeohashList(dictEntry.getGeohashList());
            candidate.setSourceData(dictEntry);
            return true;
        }
        return false;
    }

    @Override
    public List<NameCandidate> retrieveNames(NameCandidate candidate) {
        List<NameCandidate> candidateList = new ArrayList<>();
        if (null == candidate || !candidate.getNameSource().isDictionary()) return candidateList;

        // A candidate whose name is already known is returned as the same object, not a new one.
        if (!candidate.needUpdateName()) {
            candidateList.add(candidate);
            return candidateList;
        }

        DictEntry entry = (DictEntry) candidate.getSourceData();
        if (null == entry) return candidateList;

        List<DictEntry> entryList = GeoNameDictionary.getInstance().retrieveOriginalWord(entry);
        // Builds one new candidate per original word from the given candidate. Unlike
        // retrieveName, the source data is left as it was, and an empty lookup gives an empty
        // list.
        for (DictEntry dictEntry : entryList) {
            NameCandidate cand = new NameCandidate(candidate);
            cand.setName(dictEntry.getOriginalWord());
            cand.setNeedUpdateName(false);
            cand.setCountry(dictEntry.getCountry());
            cand.setGeohash(dictEntry.getGeoHash());
            cand.setGeohashList(dictEntry.getGeohashList());
            candidateList.add(cand);
        }
        return candidateList;
    }

    private NameCandidate convertDicEntry(DictEntry entry) {
        NameCandidate candidate = new NameCandidate();
        candidate.setNormalizedName(entry.getNormalizedWord());
        candidate.setName(entry.getOriginalWord());
        candidate.setNameType(entry.getEntryType());
        candidate.setEntityType(entry.getSearcherType());
        // The candidate records the raw request query, which the match below compares with the
        // normalized word.
        candidate.setQuery(searcherRequest.getQuery());
        candidate.setGeohash(entry.getGeoHash());
        candidate.setLang(entry.getLang());
        candidate.setGeohashList(entry.getGeohashList());
        candidate.setCountry(entry.getCountry());

        // A MISMATCH result is only recorded on the candidate, not filtered out.
        WordMatchResult resultInCandidate = Util.getMatchedWord(searcherRequest.getQuery(), entry.getNormalizedWord());
        candidate.setWord(resultInCandidate.getWord());
        candidate.setWordPrefix(resultInCandidate.getWordPrefix());
        candidate.setMatchType(resultInCandidate.getType());

        candidate.setNameSource(NameSource.DICTIONARY);
        candidate.setSourceData(entry);
        // An entry with an empty original word is flagged, so retrieveName or retrieveNames can
        // fill in the name later.
        candidate.setNeedUpdateName(entry.getOriginalWord().isEmpty());
        return candidate;
    }

    private boolean prefixSearch() {
        // Local takes priority over global, and global over top, when the request enables more
        // than one; with none enabled the search fails.
        if (searcherRequest.isSearchInLocal()) {
            return localPrefixSearch();
        } else if (searcherRequest.isSearchInGlobal()) {
            return globalPrefixSearch();
        } else if (searcherRequest.isSearchInTop()) {
            return topPrefixSearch();
        }
        return false;
    }

    private boolean localPrefixSearch() {
        successful = false;
        // All languages are done. The first time, switch from the preferred pass to the
        // non-preferred pass and restart at the first language and cell; after the second pass
        // nothing is left.
        if (langIndex == langList.size()) {
            if (isSearchingPreferred) {
                isSearchingPreferred = false;
                langIndex = 0;
                geohashIndex = 0;
            } else {
                return false;
            }
        }

        while (langIndex < langList.size()) {
            String lang = langList.get(langIndex);
            while (geohashIndex < geohashList.size()) {
                // The cell index moves past this cell before the lookup, so a hit returns with the
                // cursor already on the next cell. Example: languages [a, b] and cells [g1, g2,
                // g3] with a hit at (a, g2) return with langIndex 0 and geohashIndex 2, so the
                // next call from hasNext() starts at (a, g3).
                String geohash = geohashList.get(geohashIndex++);
                if (prefixSearchByLangAndGeoHashInLocal(lang, geohash)) {
                    successful = true;
                    return successful;
                }
            }
            // Reached once every cell has been tried for this language: move to the next language
            // and restart at the first cell.
            if (geohashIndex == geohashList.size()) {
                ++langIndex;
                geohashIndex = 0;
            }
        }

        // No hit in this pass. A preferred-only request stops here; otherwise, if this was the
        // preferred pass, the recursive call sees langIndex at the end and starts the
        // non-preferred pass.
        if (searcherRequest.isSearchPreferredOnly())
            return false;
        if (isSearchingPreferred) return localPrefixSearch();
        return successful;
    }

    private boolean globalPrefixSearch() {
        successful = false;
        while (langIndex < langList.size()) {
            // Each language is tried once. The index moves on before the lookup, so a later call
            // from hasNext() continues with the next language.
            String lang = langList.get(langIndex++);
            if (prefixInGlobal(lang)) {
                successful = true;
                return successful;
            }
        }
        return successful;
    }

    private boolean topPrefixSearch() {
        successful = false;
        while (langIndex < langList.size()) {
            String lang = langList.get(langIndex++);
            if (prefixInTop(lang)) {
                successful = true;
                return successful;
            }
        }
        return successful;
    }

    /**
     * Prefix lookup for one language in the TOP scope, with no geohash; any hits are appended to
     * the current results.
     */
    private boolean prefixInTop(String lang) {
        DictQuery.QueryBuilder builder = new DictQuery.QueryBuilder(searcherRequest.getQuery());
        builder.addLang(lang);
        builder.setPrefixQuery(true);
        builder.addQueryType(tag);
        builder.setQueryScope(DictQueryScope.TOP);
        builder.setRetrieveDocument(searcherRequest.isNeedRetrieveDocument());
        DictQuery dictQuery = builder.build();
        List<DictEntry> entryList = GeoNameDictionary.getInstance().lookup(dictQuery);
        if (entryList.isEmpty()) return false;
        resultEntryList.addAll(entryList);
        return true;
    }

    private boolean prefixInGlobal(String lang) {
        DictQuery.QueryBuilder builder = new DictQuery.QueryBuilder(searcherRequest.getQuery());
        builder.addLang(lang);
        builder.setPrefixQuery(true);
        builder.addQueryType(tag);
        builder.setQueryScope(DictQueryScope.GLOBAL);
        builder.setRetrieveDocument(searcherRequest.isNeedRetrieveDocument());
        DictQuery dictQuery = builder.build();
        List<DictEntry> entryList = GeoNameDictionary.getInstance().lookup(dictQuery);
        if (entryList.isEmpty()) return false;
        resultEntryList.addAll(entryList);
        return true;
    }

    private boolean prefixSearchByLangAndGeoHashInLocal(String lang, String geohash) {
        DictQuery.QueryBuilder builder = new DictQuery.QueryBuilder(searcherRequest.getQuery());
        builder.addGeoHash(geohash);
        builder.addLang(lang);
        builder.setPrefixQuery(true);
        builder.addQueryType(tag);
        // The preferred flag is set only in the first pass; in the second pass it is left unset.
        if (isSearchingPreferred) {
            builder.setQueryPreferred(true);
        }
        builder.setQueryScope(DictQueryScope.LOCAL);
        builder.setRetrieveDocument(searcherRequest.isNeedRetrieveDocument());
        DictQuery dictQuery = builder.build();
        List<DictEntry> entryList = GeoNameDictionary.getInstance().lookup(dictQuery);
        if (entryList.isEmpty()) return false;
        resultEntryList.addAll(entryList);
        return true;
    }

    private boolean exactSearch() {
        if (searcherRequest.isSearchInLocal()) {
            return localExactSearch();
        } else if (searcherRequest.isSearchInGlobal()) {
            return globalExactSearch();
        } else if (searcherRequest.isSearchInTop()) {
            return topExactSearch();
        }
        return false;
    }

    private boolean localExactSearch() {
        successful = false;
        // Same two-pass walk as localPrefixSearch. Because hasNext() never resumes an exact
        // search, only the first hit is served.
        if (langIndex == langList.size()) {
            if (isSearchingPreferred) {
                isSearchingPreferred = false;
                langIndex = 0;
                geohashIndex = 0;
            } else {
                return false;
            }
        }

        while (langIndex < langList.size()) {
            String lang = langList.get(langIndex);
            while (geohashIndex < geohashList.size()) {
                String geohash = geohashList.get(geohashIndex++);
                if (exactSearchByLangAndGeoHash(lang, geohash)) {
                    successful = true;
                    return successful;
                }
            }
            if (geohashIndex == geohashList.size()) {
                ++langIndex;
                geohashIndex = 0;
            }
        }

        if (searcherRequest.isSearchPreferredOnly())
            return false;
        if (isSearchingPreferred)
            return localExactSearch();
        return successful;
    }

    private boolean globalExactSearch() {
        successful = false;
        while (langIndex < langList.size()) {
            String lang = langList.get(langIndex++);
            if (exactInGlobal(lang)) {
                successful = true;
                return successful;
            }
        }
        return successful;
    }

    private boolean exactInGlobal(String lang) {
        DictQuery.QueryBuilder builder = new DictQuery.QueryBuilder(searcherRequest.getQuery());
        builder.addLang(lang);
        builder.setPrefixQuery(false);
        builder.addQueryType(tag);
        builder.setQueryScope(DictQueryScope.GLOBAL);
        builder.setRetrieveDocument(searcherRequest.isNeedRetrieveDocument());
        DictQuery dictQuery = builder.build();
        List<DictEntry> entryList = GeoNameDictionary.getInstance().lookup(dictQuery);
        if (entryList.isEmpty()) return false;
        resultEntryList.addAll(entryList);
        return true;
    }

    private boolean topExactSearch() {
        successful = false;
        while (langIndex < langList.size()) {
            String lang = langList.get(langIndex++);
            if (exactInTop(lang)) {
                successful = true;
                return successful;
            }
        }
        return successful;
    }

    private boolean exactInTop(String lang) {
        DictQuery.QueryBuilder builder = new DictQuery.QueryBuilder(searcherRequest.getQuery());
        builder.addLang(lang);
        builder.setPrefixQuery(false);
        builder.addQueryType(tag);
        builder.setQueryScope(DictQueryScope.TOP);
        builder.setRetrieveDocument(searcherRequest.isNeedRetrieveDocument());
        DictQuery dictQuery = builder.build();
        List<DictEntry> entryList = GeoNameDictionary.getInstance().lookup(dictQuery);
        if (entryList.isEmpty()) return false;
        resultEntryList.addAll(entryList);
        return true;
    }

    private boolean exactSearchByLangAndGeoHash(String lang, String geohash) {
        DictQuery.QueryBuilder builder = new DictQuery.QueryBuilder(searcherRequest.getQuery());
        builder.setPrefixQuery(false);
        builder.addGeoHash(geohash);
        builder.addLang(lang);
        builder.addQueryType(tag);
        if (isSearchingPreferred) {
            builder.setQueryPreferred(true);
        }
        builder.setQueryScope(DictQueryScope.LOCAL);
        builder.setRetrieveDocument(searcherRequest.isNeedRetrieveDocument());
        DictQuery dictQuery = builder.build();
        List<DictEntry> entryList = GeoNameDictionary.getInstance().lookup(dictQuery);
        if (entryList.isEmpty()) return false;
        // Only the first entry of the lookup is kept, whereas the global and top exact lookups
        // keep every entry returned.
        resultEntryList.add(entryList.get(0));
        return true;
    }

    private boolean setArgument(NameSearcherRequest request) {
        if (null == request) return false;
        // Preferred-only and non-preferred-only together would exclude every entry, so the request
        // is rejected.
        if (request.isSearchPreferredOnly() && request.isSearchNonPreferredOnly())
            return false;
        searcherRequest = request;
        // Skips the preferred pass, so local search goes straight to non-preferred entries.
        if (searcherRequest.isSearchNonPreferredOnly()) {
            isSearchingPreferred = false;
        }
        langList.addAll(searcherRequest.getLangList());
        if (searcherRequest.isSearchInLocal()) {
            // Local search cannot run without cells, so failing to build them fails the whole
            // setup; global and top searches skip this step.
            if (!setGeohash()) return false;
        }
        return true;
    }

    private boolean setGeohash() {
        List<String> neighborGeohashList = searcherRequest.getGeohashList();
        // With no cells in the request, the cells adjacent to the anchor point are computed at the
        // dictionary's length for this tag and ordered by GeoHashSorter relative to the anchor.
        if (neighborGeohashList.isEmpty()) {
            int geohashSize = GeoNameDictionary.getInstance().getGeohashLenghForLocalEntity(tag);
            // A length of -1 fails setup, so no local search runs.
            if (geohashSize == -1) return false;
            GeoPoint anchorPoint = searcherRequest.getAnchorPoint();
            List<String> geoHashList = GeohashHelper.getAdjacentGeohashes(anchorPoint.getLat(), anchorPoint.getLon(), geohashSize);
            for (String neighborGeoHash : new GeoHashSorter(anchorPoint).sort(geoHashList)) {
                geohashList.add(neighborGeoHash);
            }
        } else {
            // Cells supplied by the request are used as given, in the request's order.
            geohashList.addAll(neighborGeohashList);
        }
        return true;
    }
}
