/*
 * Supplies word-suggestion candidates for category names, top brands and countries by asking
 * knowledge sources instead of a word index. Each prefixSearch or exactSearch call clears the
 * previous state, stores the request and works out the geohash area, loads raw names into
 * nameList, then filters them by case-insensitive prefix or equality into candidateList. Callers
 * then walk the matches with hasNext and next, which share candidateIndex as a cursor. All search
 * state lives in instance fields and is replaced by every new search.
 */
package com.fenvovel.onboard.search.wordsuggestion.search;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WordMatchResult;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;
import com.fenvovel.search.knowledge.country.CountryKnowledgeRepository;
import com.fenvovel.search.knowledge.country.CountryKnowledgeRepositoryFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The knowledge searcher, it searches names from knowledge repository.
 *
 */
class KnowledgeSearcher extends NameSearcher {

    /**
     * Maximum number of names requested from the category and chain predictors; reset puts limit
     * back to this value.
     */
    private static final int DEFAULT_LIMIT = 50;

    /**
     * Geohash precision used only when the area has to be derived from the anchor point.
     */
    private static final int DEFAULT_GEOHASH_LENGTH = 4;

    /**
     * Raw names returned by the knowledge source for the current query, before any matching.
     */
    private List<String> nameList;

    private List<NameCandidate> candidateList;
    /**
     * Cursor into candidateList; next reads the entry at this index and then moves it forward.
     */
    private int candidateIndex;

    /**
     * Area passed to the predictors; it is either filled from the request or replaced by the list
     * built around the anchor point.
     */
    private List<String> geoHashList;

    private int limit = DEFAULT_LIMIT;

    /**
     * @see NameSearcher#reset()
     */
    @Override
    protected void reset() {
        // The parent reset clears searcherRequest and successful, so hasNext cannot report matches
        // from an earlier search.
        super.reset();
        nameList.clear();
        candidateList.clear();
        candidateIndex = 0;
        geoHashList.clear();
        limit = DEFAULT_LIMIT;
    }

    /**
     * Register knowledge searcher to {@code NameSearcher} for tag {@code Tag.CATEGORYNAME}, {@code Tag.TOP_BRAND} and {@code Tag.COUNTRY}.
     */
    public static void register() {
        // Each tag is keyed together with the KNOWLEDGE source, and every lookup through the
        // factory builds a fresh KnowledgeSearcher for that tag.
        registerFactory(Tag.CATEGORYNAME, NameSource.KNOWLEDGE, new Factory() {
            @Override
            public NameSearcher getInstance(Tag tag, NameSource source) {
                return new KnowledgeSearcher(tag);
            }
        });
        registerFactory(Tag.TOP_BRAND, NameSource.KNOWLEDGE, new Factory() {
            @Override
            public NameSearcher getInstance(Tag tag, NameSource source) {
                return new KnowledgeSearcher(tag);
            }
        });
        registerFactory(Tag.COUNTRY, NameSource.KNOWLEDGE, new Factory() {
            @Override
            public NameSearcher getInstance(Tag tag, NameSource source) {
                return new KnowledgeSearcher(tag);
            }
        });
    }

    /**
     * @see NameSearcher#NameSearcher(Tag)
     */
    public KnowledgeSearcher(Tag tag) {
        super(tag);
        this.nameList = new ArrayList<String>();
        this.candidateList = new ArrayList<NameCandidate>();
        this.candidateIndex = 0;
        this.geoHashList = new ArrayList<String>();
    }

    /**
     * @see NameSearcher#setArguments(NameSearcherRequest)
     */
    @Override
    protected boolean setArguments(NameSearcherRequest request) {
        // The request has to be stored first because setGeohashList reads its geohash list and
        // anchor point.
        super.setArguments(request);

        setGeohashList();

        return true;
    }

    /**
     * @see NameSearcher#prefixSearch(NameSearcherRequest)
     */
    @Override
    public boolean prefixSearch(NameSearcherRequest requet) {
        // The order reset, setArguments, load, then match keeps names and candidates from a
        // previous query out of this result.
        reset();
        setArguments(requet);

        LoadNamesFromKnowledge();

        return prefixSearch();
    }

    /**
     * @see NameSearcher#exactSearch(NameSearcherRequest)
     */
    @Override
    public boolean exactSearch(NameSearcherRequest request) {
        reset();
        setArguments(request);

        LoadNamesFromKnowledge();

        return exactSearch();
    }

    /**
     * @see NameSearcher#hasNext()
     */
    @Override
    public boolean hasNext() {
        if (!successful) {
            return false;
        }

        // The cursor reaches size once every candidate has been returned, and from then on this is
        // false.
        return !candidateList.isEmpty() && candidateIndex < candidateList.size();
    }

    /**
     * @see NameSearcher#next()
     */
    @Override
    public NameCandidate next() {
        // An exhausted or out-of-range cursor gives null instead of throwing; the post-increment
        // moves the cursor only after the read.
        if (candidateList.isEmpty() || candidateIndex < 0 || candidateIndex >= candidateList.size()) {
            return null;
        }

        return candidateList.get(candidateIndex ++);
    }

    /**
     * @see NameSearcher#retrieveName(NameCandidate)
     */
    @Override
    public boolean retrieveName(NameCandidate candidate) {
        // Candidates built by convert already carry every field, so there is nothing more to load.
        return true;
    }

    /**
     * @see NameSearcher#retrieveNames(NameCandidate)
     */
    @Override
    public List<NameCandidate> retrieveNames(NameCandidate candidate) {
        List<NameCandidate> results = new ArrayList<NameCandidate>();

        // The result always holds exactly one new candidate built from the given one, because
        // knowledge names carry no aliases here.
        results.add(new NameCandidate(candidate));

        return results;
    }

    /**
     * Check if the query is prefix related with the names
     * @return true if any name matched
     */
    private boolean prefixSearch() {
        if (nameList.isEmpty()) {
            return false;
        }

        for (String name : nameList) {
            // Example: query "caf" keeps "Cafe" and "CAFETERIA" but not "Bistro"; an empty query
            // keeps every name, and a name loaded twice yields two candidates.
            if (StringUtils.startsWithIgnoreCase(name, searcherRequest.getQuery())) {
                candidateList.add(convert(name));
                // One match is enough to mark the whole search successful.
                successful = true;
            }
        }

        return successful;
    }

    /**
     * Check if the query exactly matches the names, ignoring case
     * @return true if any name matched
     */
    private boolean exactSearch() {
        if (nameList.isEmpty()) {
            return false;
        }

        for (String name : nameList) {
            // Unlike prefixSearch, only names equal to the whole query, ignoring case, become
            // candidates.
            if (name.equalsIgnoreCase(searcherRequest.getQuery())) {
                candidateList.add(convert(name));
                successful = true;
            }
        }

        return successful;
    }

    /**
     * Convert a name to name candidate object.
     * @param name the name.
     * @return the name candidate
     */
    private NameCandidate convert(String name) {
        NameCandidate candidate = new NameCandidate();
        // The normalized form is used below to find which word of the name the query matched.
        String normalizedName = Util.normalize4IndexBuilding(name);

        candidate.setName(name);
        candidate.setNormalizedName(normalizedName);
        candidate.setQuery(searcherRequest.getQuery());
        candidate.setNameType(tag);
        // The searcher's tag serves as both name type and entity type.
        candidate.setEntityType(tag);

        // Word, word prefix and match type all come from matching the query against the normalized
        // name.
        WordMatchResult result = Util.getMatchedWord(searcherRequest.getQuery(), normalizedName);
        candidate.setWord(result.getWord());
        candidate.setWordPrefix(result.getWordPrefix());
        candidate.setMatchType(result.getType());
        candidate.setNameSource(NameSource.KNOWLEDGE);
        candidate.setSourceData(name);
        candidate.setNeedUpdateName(false);

        return candidate;
    }

    /**
     * Load names from knowledge repository
     */
    private void LoadNamesFromKnowledge() {
        List<String> names = null;

        // The tag picks the source; any tag other than these three leaves nameList empty, so both
        // searches return false.
        if (tag == Tag.CATEGORYNAME) {
            CategorySearcher searcher = SearcherFactory.getCategorySearcher();

            try {
                // Any predictor failure is swallowed and leaves names null, which results in an
                // unsuccessful search rather than an error.
                names = searcher.predictCategoryName(searcherRequest.getQuery(), geoHashList, searcherRequest.getLangList(), limit);
            } catch (Exception e) {
                // Do nothing
            }
        } else if (tag == Tag.TOP_BRAND) {
            ChainSearcher searcher = SearcherFactory.getChainSearcher();

            try {
                names = searcher.predictChainName(searcherRequest.getQuery(), geoHashList, searcherRequest.getLangList(), limit);
            } catch (Exception e) {
                // Do nothing
            }
        } else if (tag == Tag.COUNTRY) {
            // Country names go straight into nameList, so names stays null on this branch.
            loadCountryNames();
        }

        if (null != names && !names.isEmpty()) {
            for (String name : names) {
                nameList.add(name);
            }
        }
    }

    /**
     * Load country names from CountryKnowledgeRepository.
     */
    private void loadCountryNames() {
        CountryKnowledgeRepository countryKnowledgeRepository = CountryKnowledgeRepositoryFactory.getCountryKnowledgeRepository();
        // One lookup runs for each requested language, and results are appended in language order
        // with duplicates kept and no limit applied.
        for (String language : searcherRequest.getLangList()) {
            // The repository already filters by prefix, so exactSearch only ever sees names that
            // begin with the query.
            List<String> names = countryKnowledgeRepository.getCountryNamesByPrefix(searcherRequest.getQuery(), language);
            if (CollectionUtils.isEmpty(names)) {
               continue;
            }
            for (String name : names){
                nameList.add(name);
            }
        }
    }

    /**
     * If the GeoHash list is not specified, calculate it from the AnchorPoint.
     */
    private void setGeohashList() {
        // Explicit geohashes take priority; the anchor point is used only when none are given, and
        // an invalid anchor leaves the area empty.
        if (searcherRequest.getGeohashList().isEmpty()) {
            if (searcherRequest.getAnchorPoint().isValid()) {
                geoHashList = GeohashHelper.getAdjacentGeohashes(searcherRequest.getAnchorPoint().getLat(), searcherRequest.getAnchorPoint().getLon(), DEFAULT_GEOHASH_LENGTH);
            }
        } else {
            geoHashList.addAll(searcherRequest.getGeohashList());
        }
    }
}
