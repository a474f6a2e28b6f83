/*
 * Supplies word-suggestion name candidates from one user's personalization record. Each
 * prefixSearch or exactSearch call resets the per-search state, stores the request and picks a
 * mode before loading. Loading fetches the record from the personalization service and turns
 * brand, category, query and entity preferences whose normalized text matches the query into
 * NameCandidate objects, all collected in one list. LoadNamesFromPersonalization sets the
 * inherited successful flag when that list is non-empty, and hasNext and next then walk the list
 * with an index cursor. The candidates are fully populated when built, so the retrieve methods do
 * no further lookup.
 */
package com.fenvovel.onboard.search.wordsuggestion.search;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.MatchType;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WordMatchResult;
import com.fenvovel.onboard.search.wordsuggestion.util.PersonalizationUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;
import com.fenvovel.onboard.search.wordsuggestion.wordsegmentation.SegmenterFactory;
import com.fenvovel.search.personalization.PersonalizationService;
import com.fenvovel.search.personalization.data.P13NRequest;
import com.fenvovel.search.personalization.data.PersonalRecord;
import com.fenvovel.search.personalization.data.PersonalizationInfo;
import com.fenvovel.search.personalization.data.preference.BrandPreference;
import com.fenvovel.search.personalization.data.preference.CategoryPreference;
import com.fenvovel.search.personalization.data.preference.EntityPreference;
import com.fenvovel.search.personalization.data.preference.QueryPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Search candidate names from the personalization service
 *
 */
class PersonalizationSearcher extends NameSearcher {
    //save personalization candidate list
    private List<NameCandidate> candidateList = new ArrayList<>();
    /**
     * Position of the next candidate that next() hands out; reset() sets it back to 0 so every
     * search starts reading from the first candidate.
     */
    private int candidateIndex = 0;

    /**
     * Maps the P13N tag with the PERSONALIZATION source to a factory; each getInstance call builds
     * a new searcher always tagged P13N, whatever tag and source are passed in.
     */
    public static void register() {
        NameSearcher.registerFactory(Tag.P13N, NameSource.PERSONALIZATION, new Factory() {
            @Override
            public NameSearcher getInstance(Tag tag, NameSource source) {
                return new PersonalizationSearcher(Tag.P13N);
            }
        });
    }

    public PersonalizationSearcher(Tag tag) {
        super(tag);
    }

    @Override
    protected void reset() {
        // The base state is reset first, then the list and cursor are cleared, so a searcher
        // reused for a second query does not return candidates left over from the first.
        super.reset();
        candidateList.clear();
        candidateIndex = 0;
    }

    @Override
    public boolean prefixSearch(NameSearcherRequest request) {
        // The order matters: setArguments must run before loading because loading reads
        // searcherRequest, and the mode must be set before loading because the convert methods
        // read isPrefixSearch to decide which match types to keep.
        reset();
        setArguments(request);
        setPrefixSearch();

        LoadNamesFromPersonalization();

        return prefixSearch();
    }

    @Override
    public boolean exactSearch(NameSearcherRequest request) {
        reset();
        setArguments(request);
        setExactSearch();

        LoadNamesFromPersonalization();

        return exactSearch();
    }

    @Override
    public boolean hasNext() {
        // With three candidates loaded this is true while the cursor is 0, 1 or 2 and false once
        // it reaches 3; before a successful load it is always false.
        if (successful) {
            return !candidateList.isEmpty() && candidateIndex < candidateList.size();
        }

        return false;
    }

    @Override
    public NameCandidate next() {
        // Returns null instead of throwing once the list is exhausted; the post-increment moves
        // the cursor only when a candidate is actually returned.
        if (!candidateList.isEmpty() && candidateIndex >= 0 && candidateIndex < candidateList.size()) {
            return candidateList.get(candidateIndex++);
        }

        return null;
    }

    @Override
    public boolean retrieveName(NameCandidate namecandidate) {
        // Reports success without doing any work, since every candidate already has all its fields
        // set at load time.
        return true;
    }

    @Override
    public List<NameCandidate> retrieveNames(NameCandidate candidate) {
        // This local list shadows the candidateList field; it holds one new NameCandidate
        // constructed from the given one, and the field is left untouched.
        List<NameCandidate> candidateList = new ArrayList<>();
        candidateList.add(new NameCandidate(candidate));
        return candidateList;
    }

    /**
     * result of the prefix search request
     */
    private boolean prefixSearch() {
        // Only reports the flag that loading set; no further search happens here.
        return successful;
    }

    /**
     * result of the exact search request
     */
    private boolean exactSearch() {
        return successful;
    }

    private PersonalRecord getPersonalRecord() {
        // The request carries the user id, the raw query, the anchor point as the user's location,
        // and the locale.
        P13NRequest p13NRequest = new P13NRequest();
        p13NRequest.setUserId(searcherRequest.getUsrId());
        p13NRequest.setQuery(searcherRequest.getQuery());
        p13NRequest.setUserLocation(searcherRequest.getAnchorPoint());
        p13NRequest.setLocale(searcherRequest.getLocale());
        PersonalizationService personalizationService = ServiceFactory.getPersonalizationService();
        // A missing service, or a null info object from it, yields null, which the loader treats
        // as having nothing to add.
        if (null == personalizationService) {
            return null;
        }

        PersonalizationInfo personalizationInfo = personalizationService.getPersonalizationInfo(p13NRequest);
        return (personalizationInfo == null) ? null : personalizationInfo.getPersonalRecord();
    }

    /**
     * Skips null entries and null brand names, normalizes each name with the same routine used for
     * index building, and matches it against the query. In prefix mode both PREFIX and EXACT
     * results become PREFIX candidates and NEXT_WORD stays NEXT_WORD; in exact mode only EXACT is
     * kept; every other result type is dropped.
     */
    private void convertBrandPreference(PersonalRecord personalRecord) {
        for (BrandPreference brandPreference : personalRecord.getBrandRecords()) {
            if (null == brandPreference) {
                continue;
            }

            String brandName = brandPreference.getBrandName();
            if (brandName == null) {
                continue;
            }

            String nName = Util.normalize4IndexBuilding(brandName);
            String query = searcherRequest.getQuery();
            WordMatchResult matchResult = Util.getMatchedWord(query, nName);

            NameCandidate candidate = null;
            if (isPrefixSearch) {
                // For example, if Util reports EXACT during a prefix search, the candidate is
                // still tagged PREFIX, so prefix results never carry the EXACT match type.
                if (matchResult.getType().equals(MatchType.PREFIX) || matchResult.getType().equals(MatchType.EXACT)) {
                    candidate = new NameCandidate();
                    candidate.setMatchType(MatchType.PREFIX);
                } else if (matchResult.getType().equals(MatchType.NEXT_WORD)) {
                    candidate = new NameCandidate();
                    candidate.setMatchType(MatchType.NEXT_WORD);
                }
            } else {
                if (matchResult.getType().equals(MatchType.EXACT)) {
                    candidate = new NameCandidate();
                    candidate.setMatchType(MatchType.EXACT);
                }
            }

            if (null == candidate) {
                continue;
            }

            // The name keeps the brand text as it came from the record, while normalizedName holds
            // the index-form text that was matched against the query.
            candidate.setName(brandName);
            candidate.setNormalizedName(nName);
            candidate.setQuery(query);
            candidate.setNameType(Tag.P13N_BRAND);
            candidate.setEntityType(Tag.P13N_BRAND);
            candidate.setWord(matchResult.getWord());
            candidate.setWordPrefix(matchResult.getWordPrefix());
            candidate.setNameSource(NameSource.PERSONALIZATION);
            candidate.setSourceData(brandPreference);
            candidate.setNeedUpdateName(false);
            candidate.setFreq(brandPreference.getFreq());

            candidateList.add(candidate);
        }
    }

    /**
     * Uses the same null checks and match-type mapping as the brand conversion, but takes its text
     * from the user's past queries and tags the candidates P13N_QUERY.
     */
    private void convertQueryPreference(PersonalRecord personalRecord) {
        for (QueryPreference queryPreference : personalRecord.getQueryRecords()) {
            if (null == queryPreference) {
                continue;
            }

            String name = queryPreference.getQuery();
            if (name == null) {
                continue;
            }

            String nName = Util.normalize4IndexBuilding(name);
            String query = searcherRequest.getQuery();
            WordMatchResult matchResult = Util.getMatchedWord(query, nName);

            NameCandidate candidate = null;
            if (isPrefixSearch) {
                if (matchResult.getType().equals(MatchType.PREFIX) || matchResult.getType().equals(MatchType.EXACT)) {
                    candidate = new NameCandidate();
                    candidate.setMatchType(MatchType.PREFIX);
                } else if (matchResult.getType().equals(MatchType.NEXT_WORD)) {
                    candidate = new NameCandidate();
                    candidate.setMatchType(MatchType.NEXT_WORD);
                }
            } else {
                if (matchResult.getType().equals(MatchType.EXACT)) {
                    candidate = new NameCandidate();
                    candidate.setMatchType(MatchType.EXACT);
                }
            }

            if (null == candidate) {
                continue;
            }

            candidate.setName(name);
            candidate.setNormalizedName(nName);
            candidate.setQuery(query);
            candidate.setNameType(Tag.P13N_QUERY);
            candidate.setEntityType(Tag.P13N_QUERY);
            candidate.setWord(matchResult.getWord());
            candidate.setWordPrefix(matchResult.getWordPrefix());
            candidate.setNameSource(NameSource.PERSONALIZATION);
            candidate.setSourceData(queryPreference);
            candidate.setNeedUpdateName(false);
            candidate.setFreq(queryPreference.getFreq());

            candidateList.add(candidate);
        }
    }

    /**
     * Uses the same null checks and match-type mapping as the brand conversion, applied to
     * category names and tagged P13N_CATEGORYNAME.
     */
    private void convertCategoryPreference(PersonalRecord personalRecord) {
        for (CategoryPreference categoryPreference : personalRecord.getCategoryRecords()) {
            if (null == categoryPreference) {
                continue;
            }
            String categoryName = categoryPreference.getCategoryName();
            if (categoryName == null) {
                continue;
            }

            String nName = Util.normalize4IndexBuilding(categoryName);
            String query = searcherRequest.getQuery();
            WordMatchResult matchResult = Util.getMatchedWord(query, nName);

            NameCandidate candidate = null;
            if (isPrefixSearch) {
                if (matchResult.getType().equals(MatchType.PREFIX) || matchResult.getType().equals(MatchType.EXACT)) {
                    candidate = new NameCandidate();
                    candidate.setMatchType(MatchType.PREFIX);
                } else if (matchResult.getType().equals(MatchType.NEXT_WORD)) {
                    candidate = new NameCandidate();
                    candidate.setMatchType(MatchType.NEXT_WORD);
                }
            } else {
                if (matchResult.getType().equals(MatchType.EXACT)) {
                    candidate = new NameCandidate();
                    candidate.setMatchType(MatchType.EXACT);
                }
            }

            if (null == candidate) {
                continue;
            }

            candidate.setName(categoryName);
            candidate.setNormalizedName(nName);
            candidate.setQuery(query);
            candidate.setNameType(Tag.P13N_CATEGORYNAME);
            candidate.setEntityType(Tag.P13N_CATEGORYNAME);
            candidate.setWord(matchResult.getWord());
            candidate.setWordPrefix(matchResult.getWordPrefix());
            candidate.setNameSource(NameSource.PERSONALIZATION);
            candidate.setSourceData(categoryPreference);
            candidate.setNeedUpdateName(false);
            candidate.setFreq(categoryPreference.getFreq());

            candidateList.add(candidate);
        }
    }

    /**
     * The query is segmented once before the loop. Each entity may expand into several sentences,
     * and each is matched on its own, so a single entity can add more than one candidate.
     */
    private void convertEntityPreference(PersonalRecord personalRecord) {
        //use the default segmenter to build segments
        Sentence querySen = SegmenterFactory.getDefaultSegmenter().segment(searcherRequest.getQuery());

        for (EntityPreference entityPreference : personalRecord.getEntityRecords()) {
            // Entries with no entity type are skipped, because convertP13NType switches on that
            // value and a switch on a null enum throws NullPointerException.
            if (null == entityPreference || null == entityPreference.getEntityType()) {
                continue;
            }
            List<Sentence> sens = PersonalizationUtils.buildSentences(entityPreference);
            for (Sentence sen : sens) {
                WordMatchResult matchResult = Util.getMatchWord(querySen, sen);
                // MISMATCH is dropped early; any other type that the mode does not keep is dropped
                // by the null check below.
                if (matchResult.getType().equals(MatchType.MISMATCH)) {
                    continue;
                }

                NameCandidate candidate = null;
                if (isPrefixSearch) {
                    if (matchResult.getType().equals(MatchType.PREFIX) || matchResult.getType().equals(MatchType.EXACT)) {
                        candidate = new NameCandidate();
                        candidate.setMatchType(MatchType.PREFIX);
                    } else if (matchResult.getType().equals(MatchType.NEXT_WORD)) {
                        candidate = new NameCandidate();
                        candidate.setMatchType(MatchType.NEXT_WORD);
                    }
                } else {
                    if (matchResult.getType().equals(MatchType.EXACT)) {
                        candidate = new NameCandidate();
                        candidate.setMatchType(MatchType.EXACT);
                    }
                }

                if (null == candidate) {
                    continue;
                }

                // Unlike the other preference kinds, both the name and the normalized name come
                // from the matched sentence rather than from the preference itself.
                candidate.setName(sen.getOriginalString());
                candidate.setNormalizedName(sen.getNormalizedString());
                candidate.setQuery(searcherRequest.getQuery());
                candidate.setNameType(convertP13NType(entityPreference.getEntityType()));
                candidate.setEntityType(convertP13NType(entityPreference.getEntityType()));
                candidate.setWord(matchResult.getWord());
                candidate.setWordPrefix(matchResult.getWordPrefix());
                candidate.setNameSource(NameSource.PERSONALIZATION);
                candidate.setSourceData(entityPreference);
                candidate.setNeedUpdateName(false);
                candidate.setFreq(entityPreference.getFreq());

                // A location is attached only when it is present and valid, so a candidate with no
                // usable location keeps whatever default NameCandidate has.
                if (entityPreference.getLocation() != null && entityPreference.getLocation().isValid()) {
                    candidate.setLocation(entityPreference.getLocation());
                }

                candidateList.add(candidate);
            }
        }
    }

    /**
     * Maps a base entity tag to its personalization counterpart; BRAND becomes P13N_POI, not
     * P13N_BRAND, so entity brands stay apart from brand preferences. Tags that are not listed
     * pass through unchanged.
     */
    private Tag convertP13NType(Tag tag) {
        switch (tag) {
            case BRAND:
                return Tag.P13N_POI;
            case ADDRESS:
                return Tag.P13N_ADDRESS;
            case STREET:
                return Tag.P13N_STREET;
            case CITY:
                return Tag.P13N_CITY;
            case LOCALITY:
                return Tag.P13N_LOCALITY;
            case ZIP:
                return Tag.P13N_ZIP;
            default:
                return tag;
        }
    }

    /**
     * Load all the personalization names that match the query if any
     */
    private void LoadNamesFromPersonalization() {
        // A null record leaves the list empty and does not touch the successful flag.
        PersonalRecord personalRecord = getPersonalRecord();
        if (null == personalRecord) {
            return;
        }

        // The call order fixes the order in which next() returns candidates: brands, then
        // categories, then past queries, then entities.
        convertBrandPreference(personalRecord);
        convertCategoryPreference(personalRecord);
        convertQueryPreference(personalRecord);
        convertEntityPreference(personalRecord);

        // The flag is set only when at least one preference matched; with no matches it keeps the
        // value reset() gave it.
        if (!candidateList.isEmpty()) {
            successful = true;
        }
    }
}
