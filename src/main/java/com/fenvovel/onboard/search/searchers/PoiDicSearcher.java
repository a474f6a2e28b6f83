/*
 * Answers exact, prefix and name-listing lookups against a POI dictionary for the brand tag,
 * dispatching each request on its query scope to local or top routines inherited from DicSearcher.
 * initialize must run before any lookup: it parses the meta info, builds the term pattern parser
 * from it, and opens either the preferred dictionary or the standard one. The other dictionary is
 * opened on first use by getSearcher or getPreferredSearcher. Opening a dictionary also records
 * the languages found in its field names in langSet, which warmup walks. The four-argument lookups
 * try the readable form first and fall back to the other form when it yields nothing.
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
import java.util.Set;

/**
 * The type Poi dic searcher
 */
public class PoiDicSearcher extends DicSearcher {

    /**
     * Pattern and generator selection in this class always uses this tag, whatever tag a caller
     * passes.
     */
    private final static Tag SEARCHER_TAG = Tag.BRAND;

    /**
     * Creates a searcher over the given POI dictionary directory.
     *
     * @param poiDicDir the POI dictionary directory
     */
    public PoiDicSearcher(String poiDicDir) {
        // langSet starts empty and is filled by parseFields as each dictionary is opened.
        dirHelper = new DicDirectoryHelper(poiDicDir);
        langSet = new HashSet<>();
    }

    @Override
    public int getGeohashLengthForLocalEntity(Tag tag) {
        // The tag argument is not consulted: the length comes from the first geohash component of
        // the local brand pattern, and -1 means the pattern is invalid or has no geohash part.
        TermPattern tmpPattern = patternParser.getPattern(QueryScope.LOCAL, SEARCHER_TAG);
        if (tmpPattern.isValidPattern()) {
            for (TermComponent tmpComp : tmpPattern.getComponentList()) {
                if (tmpComp.isGeohash()) {
                    return tmpComp.getLength();
                }
            }
        }
        return -1;
    }

    @Override
    public List<QueryResult> retrieveOriginalNames(QueryResult inputResults) {
        List<QueryResult> results = new ArrayList<>();

        //empty result or different tag
        if (null == inputResults || !SEARCHER_TAG.equals(inputResults.getSearcherType())) {
            return results;
        }

        //generator not exist
        TermGenerator tmpGenerator = getTermGenerator(inputResults.getQueryScope(), inputResults.getSearcherType());
        if (null == tmpGenerator) {
            return results;
        }

        // Global scope, and any scope not matched here, returns the empty list.
        if (inputResults.getQueryScope().isLocal()) {
            results = retrieveLocalNames(inputResults, tmpGenerator);
        } else if (inputResults.getQueryScope().isTop()) {
            // Top-scope retrieval is passed the local geohash length, which can be -1.
            results = retrieveTopNames(inputResults, tmpGenerator, getGeohashLengthForLocalEntity(SEARCHER_TAG));
        } else if (inputResults.getQueryScope().isGlobal()) {
            //TODO: current NOT implement
        }
        return results;
    }

    public QueryResult contains(QueryScope queryScope, String query, String language, String geohash) {
        // Falls back to the non-readable search only when the readable one is not successful.
        QueryResult result = contains(queryScope, query, language, geohash, true);
        if (!result.isSuccesful()) {
            result = contains(queryScope, query, language, geohash, false);
        }
        return result;
    }

    /**
     * Returns a freshly created QueryResult without searching when arguments are invalid, when no
     * generator exists for the scope, or for global scope.
     */
    public QueryResult contains(QueryScope queryScope, String query, String language, String geohash, boolean useReadable) {

        QueryResult result = new QueryResult();

        //invalid argument
        if (isInvalidArguments(queryScope, query, language, geohash)) {
            return result;
        }

        TermGenerator tmpGenerator = getTermGenerator(queryScope, SEARCHER_TAG);
        //has no generator
        if (null == tmpGenerator) {
            return result;
        }

        if (queryScope.isLocal()) {
            result = localExactSearch(query, language, geohash, SEARCHER_TAG, tmpGenerator, useReadable);
        } else if (queryScope.isTop()) {
            result = topExactSearch(query, language, SEARCHER_TAG, tmpGenerator);
        } else if (queryScope.isGlobal()) {
            //TODO: current NOT implement
        }

        return result;
    }

    public QueryResult isPrefix(QueryScope queryScope, String query, String language, String geohash) {
        QueryResult result = isPrefix(queryScope, query, language, geohash, true);
        if (!result.isSuccesful()) {
            result = isPrefix(queryScope, query, language, geohash, false);
        }
        return result;
    }

    public QueryResult isPrefix(QueryScope queryScope, String query, String language, String geohash, boolean useReadable) {

        QueryResult result = new QueryResult();

        //invalid argument
        if (isInvalidArguments(queryScope, query, language, geohash)) {
            return result;
        }

        TermGenerator tmpGenerator = getTermGenerator(queryScope, SEARCHER_TAG);
        //has no generator
        if (null == tmpGenerator) {
            return result;
        }

        if (queryScope.isLocal()) {
            result = localPrefixSearch(query, SEARCHER_TAG, language, geohash, tmpGenerator, useReadable);
        } else if (queryScope.isTop()) {
            result = topPrefixSearch(query, SEARCHER_TAG, language, tmpGenerator);
        } else if (queryScope.isGlobal()) {
            //TODO: current NOT implement
        }

        return result;
    }

    public List<QueryResult> getNameByPrefix(QueryScope queryScope, String query, String language, String geohash) {

        // Here the fallback is triggered by an empty list rather than by a success flag.
        List<QueryResult> result = getNameByPrefix(queryScope, query, language, geohash, true);

        if (result.isEmpty()) {
            result = getNameByPrefix(queryScope, query, language, geohash, false);
        }
        return result;
    }

    public List<QueryResult> getNameByPrefix(QueryScope queryScope, String query, String language, String geohash, boolean useReadable) {

        List<QueryResult> result = new ArrayList<>();

        //invalid argument
        if (isInvalidArguments(queryScope, query, language, geohash)) {
            return result;
        }

        TermGenerator tmpGenerator = getTermGenerator(queryScope, SEARCHER_TAG);
        //has no generator
        if (null == tmpGenerator) {
            return result;
        }

        if (queryScope.isLocal()) {
            result = getLocalNameByPrefix(query, language, geohash, SEARCHER_TAG, tmpGenerator, useReadable);
        } else if (queryScope.isTop()) {
            result = getTopNameByPrefix(query, language, SEARCHER_TAG, tmpGenerator);
        } else if (queryScope.isGlobal()) {
            //TODO: current NOT implement
        }

        return result;
    }

    /**
     * Adds the language of each field name to langSet; fields for which DicSchema reports no
     * language are skipped, and a null searcher is ignored.
     */
    private void parseFields(MySearcher tmpSearcher) {
        if (null == tmpSearcher) {
            return;
        }
        Set<String> fields = tmpSearcher.getFields();
        for (String tmpField : fields) {
            String tmpLanguage = DicSchema.getLanguage(tmpField);
            if (!tmpLanguage.isEmpty()) {
                langSet.add(tmpLanguage);
            }
        }
    }

    @Override
    public void initialize() throws Exception {

        //parse meta info first
        String tmpMetainfoPath = dirHelper.getMetainfoPath();
        // Must come before the pattern parser setup, which copies the term pattern map out of the
        // parsed meta info.
        MetaInfoParser.getInstance().initialize(tmpMetainfoPath);

        patternParser = new TermPatternParser();
        patternParser.setPatternMap(MetaInfoParser.getInstance().getTermPatternMap());

        //lazy loading for search or preferred search
        if (dirHelper.hasPreferredPoiDic()) {
            // Only one dictionary is opened here; when the preferred one exists, the standard
            // searcher stays null until getSearcher opens it.
            preferredSearcher = new MySearcher();
            preferredSearcher.initialize(dirHelper.getPreferredPoiDicDirPath());
            parseFields(preferredSearcher);
        } else {
            searcher = new MySearcher();
            searcher.initialize(dirHelper.getPoiDicDirPath());
            parseFields(searcher);
        }
    }

    @Override
    protected MySearcher getSearcher() {
        // Opens the standard dictionary on first request and keeps it; its languages join langSet
        // at that point.
        if (null == searcher) {
            searcher = new MySearcher();
            searcher.initialize(dirHelper.getPoiDicDirPath());
            parseFields(searcher);
        }
        return searcher;
    }

    @Override
    protected MySearcher getPreferredSearcher() {
        if (null == preferredSearcher) {

            preferredSearcher = new MySearcher();
            preferredSearcher.initialize(dirHelper.getPreferredPoiDicDirPath());
            parseFields(preferredSearcher);
        }
        return preferredSearcher;
    }

    @Override
    public void warmup(GeoCode center) {
        // Without a center or any known language there is nothing to query.
        if (null == center || langSet.isEmpty()) {
            return;
        }

        // The center is encoded at the local brand pattern length, the same length
        // getGeohashLengthForLocalEntity reports to callers.
        int tmpLen = getGeohashLengthForLocalEntity(Tag.BRAND);
        String tmpGeohash = GeohashHelper.getGeohash(center.getLatitude(), center.getLongitude(), tmpLen);

        // An empty-prefix lookup is tried in "eng" first, then in each dictionary language,
        // stopping at the first success; isInvalidArguments accepts the empty query.
        QueryResult result = isPrefix(QueryScope.LOCAL, "", "eng", tmpGeohash, true);
        if (result.isSuccesful()) {
            return;
        }
        for (String tmpLang : langSet) {
            result = isPrefix(QueryScope.LOCAL, "", tmpLang, tmpGeohash, true);
            if (result.isSuccesful()) {
                return;
            }
        }

    }

    private boolean isInvalidArguments(QueryScope queryScope, String query, String language, String geohash) {

        // Only nulls and an unknown scope are rejected; empty strings pass.
        if (null == queryScope || queryScope.isUnknown() || null == query || null == language || null == geohash) {
            return true;
        }
        return false;
    }
}
