/*
 * Answers street-name dictionary queries: exact match, prefix test and listing names by prefix.
 * Each query builds a term generator from a street term pattern and passes the work to the local
 * search helpers inherited from DicSearcher. initialize() loads the meta info and the pattern map,
 * then opens either the preferred street dictionary or the regular one. Along the way it collects
 * the languages found in field names into langSet. The other dictionary opens lazily through
 * getSearcher or getPreferredSearcher. Each query overload without a complete flag tries complete
 * matching first and falls back to incomplete matching when that fails. Only the local scope
 * produces results, apart from retrieveOriginalNames, which also handles the top scope.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.knowledge.geodict.term.TermComponent;
import com.fenvovel.onboard.search.knowledge.geodict.term.TermGenerator;
import com.fenvovel.onboard.search.knowledge.geodict.term.TermPattern;
import com.fenvovel.onboard.search.knowledge.geodict.term.TermPatternParser;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicSchema;
import com.fenvovel.onboard.search.knowledge.geodict.util.MetaInfoParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class StreetDicSearcher extends DicSearcher {
    /**
     * Results whose searcher type differs from this tag are rejected in retrieveOriginalNames.
     */
    private static final Tag SEARCHER_TAG = Tag.STREET;

    /**
     * patternParser stays null until initialize runs. Methods that read the pattern must therefore
     * be called after initialize, or they throw a NullPointerException.
     */
    public StreetDicSearcher(String path) {
        this.dirHelper = new DicDirectoryHelper(path);
        this.langSet = new HashSet<>();
    }

    @Override
    public int getGeohashLengthForLocalEntity(Tag type) {
        TermPattern localPattern = patternParser.getPattern(QueryScope.LOCAL, SEARCHER_TAG);

        if (localPattern.isValidPattern()) {
            for (TermComponent component : localPattern.getComponentList()) {
                if (component.isGeohash()) {
                    return component.getLength();
                }
            }
        }

        return -1;
    }

    @Override
    public List<QueryResult> retrieveOriginalNames(QueryResult queryResult) {
        List<QueryResult> result = new ArrayList<>();

        // Returns an empty list for a null result, an unsuccessful result, or a result from a
        // non-street searcher.
        if (null == queryResult || !queryResult.isSuccesful() || !SEARCHER_TAG
                .equals(queryResult.getSearcherType())) {
            return result;
        }

        // The generator is built from the result's own scope, and the check above guarantees the
        // tag is STREET.
        TermGenerator generator = getTermGenerator(queryResult.getQueryScope(),
                queryResult.getSearcherType());

        if (null == generator) {
            return result;
        }

        if (queryResult.getQueryScope().isLocal()) {
            return retrieveLocalNames(queryResult, generator);
        }

        if (queryResult.getQueryScope().isTop()) {
            // Top-scope names use the local geohash length, which is -1 when the local pattern has
            // no geohash component.
            return retrieveTopNames(queryResult, generator,
                    getGeohashLengthForLocalEntity(SEARCHER_TAG));
        }

        // The global scope falls through to the empty list.
        if (queryResult.getQueryScope().isGlobal()) {
        }

        return result;
    }

    public QueryResult contains(QueryScope scope, String term, String language, String geohash) {
        // Tries complete matching first and repeats the query with complete set to false only when
        // that result is unsuccessful.
        QueryResult result = contains(scope, term, language, geohash, true);

        if (!result.isSuccesful()) {
            result = contains(scope, term, language, geohash, false);
        }

        return result;
    }

    public QueryResult contains(QueryScope scope, String term, String language, String geohash,
            boolean complete) {
        QueryResult queryResult = new QueryResult();

        // Invalid arguments, a missing generator, or a top or global scope all return a freshly
        // constructed QueryResult.
        if (isInvalidArguments(scope, term, language, geohash)) {
            return queryResult;
        }

        TermGenerator generator = getTermGenerator(scope, Tag.STREET);

        if (null == generator) {
            return queryResult;
        }

        if (scope.isLocal()) {
            queryResult = localExactSearch(term, language, geohash, Tag.STREET, generator,
                    complete);
        } else if (scope.isTop()) {
        }

        else if (scope.isGlobal()) {
        }

        return queryResult;
    }

    public QueryResult isPrefix(QueryScope scope, String prefix, String language, String geohash) {
        QueryResult queryResult = isPrefix(scope, prefix, language, geohash, true);

        if (!queryResult.isSuccesful()) {
            queryResult = isPrefix(scope, prefix, language, geohash, false);
        }

        return queryResult;
    }

    public QueryResult isPrefix(QueryScope scope, String term, String language, String geohash,
            boolean complete) {
        QueryResult queryResult = new QueryResult();

        if (isInvalidArguments(scope, term, language, geohash)) {
            return queryResult;
        }

        if (scope.isLocal()) {
            // Unlike contains, this uses the no-argument getTermGenerator, which always reads the
            // local street pattern. That is the same pattern contains picks for the local scope.
            TermGenerator generator = getTermGenerator();
            queryResult = localPrefixSearch(term, Tag.STREET, language, geohash, generator,
                    complete);
        } else if (scope.isTop()) {
        } else if (scope.isGlobal()) {
        }

        return queryResult;
    }

    public List<QueryResult> getNameByPrefix(QueryScope scope, String term, String language,
            String geohash) {
        List<QueryResult> queryResultList = getNameByPrefix(scope, term, language, geohash, true);

        // The fallback here is triggered by an empty list rather than by a success flag.
        if (queryResultList.isEmpty()) {
            queryResultList = getNameByPrefix(scope, term, language, geohash, false);
        }

        return queryResultList;
    }

    public List<QueryResult> getNameByPrefix(QueryScope scope, String prefix, String language,
            String geohash, boolean complete) {
        List<QueryResult> queryResultList = new ArrayList<>();

        if (isInvalidArguments(scope, prefix, language, geohash)) {
            return queryResultList;
        }

        TermGenerator generator = getTermGenerator(scope, Tag.STREET);

        if (null == generator) {
            return queryResultList;
        }

        if (scope.isLocal()) {
            queryResultList = getLocalNameByPrefix(prefix, language, geohash, Tag.STREET,
                    generator, complete);
        } else if (scope.isTop()) {
        } else if (scope.isGlobal()) {
        }

        return queryResultList;
    }

    private TermGenerator getTermGenerator() {
        TermPattern pattern = patternParser.getPattern(QueryScope.LOCAL, Tag.STREET);
        if (pattern.isValidPattern()) {
            return new TermGenerator(pattern);
        }
        return null;
    }

    /**
     * Adds each non-empty language derived from a field name; repeated languages collapse in the
     * set.
     */
    private void parseFields(MySearcher searcher) {
        if (null == searcher) {
            return;
        }

        for (String field : searcher.getFields()) {
            String language = DicSchema.getLanguage(field);
            if (!language.isEmpty()) {
                langSet.add(language);
            }
        }
    }

    @Override
    protected MySearcher getSearcher() {
        // Opens the regular dictionary on first use when initialize opened only the preferred one,
        // and adds its languages to langSet.
        if (null == searcher) {
            searcher = new MySearcher();
            searcher.initialize(dirHelper.getStreetDicDirPath());
            parseFields(searcher);
        }
        return searcher;
    }

    @Override
    protected MySearcher getPreferredSearcher() {
        // Opens the preferred dictionary on first use when initialize opened only the regular one.
        if (null == preferredSearcher) {
            preferredSearcher = new MySearcher();
            preferredSearcher.initialize(dirHelper.getPreferredStreetDicDirPath());
            parseFields(preferredSearcher);
        }
        return preferredSearcher;
    }

    @Override
    public void initialize() throws Exception {
        String metainfoPath = dirHelper.getMetainfoPath();
        MetaInfoParser.getInstance().initialize(metainfoPath);
        patternParser = new TermPatternParser();
        patternParser.setPatternMap(MetaInfoParser.getInstance().getTermPatternMap());

        // Only one dictionary opens at startup; the other is opened later by its getter.
        if (dirHelper.hasPreferredStreetDic()) {
            preferredSearcher = new MySearcher();
            preferredSearcher.initialize(dirHelper.getPreferredStreetDicDirPath());
            parseFields(preferredSearcher);
        } else {
            searcher = new MySearcher();
            searcher.initialize(dirHelper.getStreetDicDirPath());
            parseFields(searcher);
        }
    }

    @Override
    public void warmup(GeoCode point) {
        // Warmup is skipped when no point is given or no language was collected from the
        // dictionary fields.
        if (null == point || langSet.isEmpty()) {
            return;
        }

        int geohashLengthForLocalEntity = getGeohashLengthForLocalEntity(Tag.STREET);
        String geohash = GeohashHelper.getGeohash(
                                point.getLatitude(),
                                point.getLongitude(),
                                geohashLengthForLocalEntity);

        // An empty prefix is accepted by isInvalidArguments, so this probes the geohash cell with
        // English first. If that fails, each collected language is tried until one succeeds. The
        // results are discarded.
        QueryResult queryResult = isPrefix(QueryScope.LOCAL, "", "eng", geohash, true);

        if (queryResult.isSuccesful()) {
            return;
        }

        for (String language : langSet) {
            queryResult = isPrefix(QueryScope.LOCAL, "", language, geohash, true);

            if (queryResult.isSuccesful()) {
                break;
            }
        }
    }

    private boolean isInvalidArguments(QueryScope scope, String term, String language,
            String geohash) {
        // Only null arguments and an unknown scope are rejected. Empty strings pass, and warmup
        // relies on that for its empty prefix.
        if (null == scope || scope.isUnknown() || null == term || null == language
                || null == geohash) {
            return true;
        }

        return false;
    }
}
