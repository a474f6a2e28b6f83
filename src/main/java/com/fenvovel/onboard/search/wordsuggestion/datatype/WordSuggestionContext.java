/*
 * Holds all per-request state for a word-suggestion lookup: the request, the query sentences, an
 * ordered language list with a search cursor, geohashes, name-candidate containers, word sets and
 * many intermediate candidate lists filled by lookup steps. getQuerySentence picks the one-box
 * sentence or a multi-box sentence from the request's intent. The normalized form of that sentence
 * drives exact-match checks against the word set and the local, top and global containers.
 * Languages are searched by calling resetSearchLanguageIndex, then hasUnsearchedLanguage,
 * getCurrentSearchLang and advanceSearchLang in a loop. Most getters return the live collections,
 * so callers change shared state directly; getLangList returns a copy. Street and POI geohash
 * tiers are turned into configured scores.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype;

import java.util.Map;
import java.util.LinkedHashMap;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSQuery;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSPatternCandidate;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.wordsuggestion.config.WordSuggestionConfig;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.MultiBoxQuery;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidateContainer;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.ranking.Ranker;
import com.fenvovel.onboard.search.wordsuggestion.ranking.RankingType;
import com.fenvovel.onboard.search.wordsuggestion.util.TieredGeohash;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;
import com.fenvovel.onboard.search.wordsuggestion.util.WSTimer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.wordsuggestion.util.GeoHashSorter;

public class WordSuggestionContext
{
    /**
     * Returned by getNameLimit whatever the request says, so every caller currently gets a limit
     * of 1.
     */
    private static final int DEFAULT_NAME_LIMIT = 1;

    // request
    private WordSuggestionRequest request;

    // query related members
    private Sentence oneBoxQuery = new Sentence();

    /**
     * Holds one sentence per multi-box intent; getQuerySentence reads from it only when the intent
     * is ADMIN, PLACE, STREET or INTERSECTION.
     */
    private MultiBoxQuery multiBoxQuery = new MultiBoxQuery();

    /**
     * Order matters: getClosestGeoHash treats element 0 as the closest, so callers must add the
     * nearest geohash first.
     */
    private List<String> geoHashList = new ArrayList<String>();

    private List<String> langList = new ArrayList<String>();

    /**
     * Cursor into langList for the language search loop; a language remains to be searched only
     * while it is below langList.size().
     */
    private int searchLangIndex = 0;

    private String localeLanguage;

    private GeoPoint adminCenter = new GeoPoint();

    // candidate related members
    private Set<String> wordSet = new LinkedHashSet<String>();

    private List<NameCandidate> addedCandidates = new ArrayList<NameCandidate>();

    // other members
    private WSTimer timer;

    private Ranker ranker;

    /**
     * The local, top and global containers are all consulted by hasExactMatchedResult and
     * getWordCountByTag.
     */
    private NameCandidateContainer localContainer = new NameCandidateContainer();

    private NameCandidateContainer topContainer = new NameCandidateContainer();

    private NameCandidateContainer globalContainer = new NameCandidateContainer();

    /**
     * Black-listed candidates are included only in getNameCandidatesByWord, not in exact-match or
     * word-count checks.
     */
    private NameCandidateContainer blackListContainer = new NameCandidateContainer();

    /**
     * Every sentence here has passed through ranker.rank first; the capital and metropolis checks
     * scan their RankingType.
     */
    private List<Sentence> taggedSentenceList = new ArrayList<Sentence>();

    private ACCountry currentCountry;

    /**
     * Non-empty means at least one capital name was recorded; queryIsCapitalPrefixInCurrentCountry
     * tests only this emptiness, not the query text.
     */
    private List<String> capitalNamesInCurrentCountry = new ArrayList<String>();

    /**
     * Each element is the name list of one metropolis; addMetropolisNameList refuses null or empty
     * lists.
     */
    private List<List<String>> metropolisNamesInCurrentCountry = new ArrayList<List<String>>();

    /**
     * Messages from log are appended with no separator, so callers must supply their own spacing
     * or line breaks.
     */
    private StringBuilder logBuilder = new StringBuilder();

    private WordSuggestionContext cachedContext;

    // intermediate results
    private int tokenCount = 0;

    private TieredGeohash poiTieredGeohash;

    private TieredGeohash streetTieredGeohash;

    private TieredGeohash adminTieredGeohash;

    /**
     * The three index-data flags only ever move from false to true; this class has no method that
     * resets them.
     */
    private boolean hasPoiDictIndexData = false;

    private boolean hasStreetDictIndexData = false;

    private boolean hasAdminDictIndexData = false;

    private Set<String> poiWordSet = new LinkedHashSet<String>();

    private Set<String> streetWordSet = new LinkedHashSet<String>();

    private Set<String> adminWordSet = new LinkedHashSet<String>();

    private List<NameCandidate> preferredPoiNames = new ArrayList<NameCandidate>();

    private List<NameCandidate> nonpreferredPoiNames = new ArrayList<NameCandidate>();

    private List<NameCandidate> topPoiNamesFromDict = new ArrayList<NameCandidate>();

    private List<NameCandidate> topBrandsFromKnowledge = new ArrayList<NameCandidate>();

    private List<NameCandidate> categoryNamesFromKnowledge = new ArrayList<NameCandidate>();

    private List<NameCandidate> poiBlackList = new ArrayList<NameCandidate>();

    private List<NameCandidate> preferredStreetNames = new ArrayList<NameCandidate>();

    private List<NameCandidate> nonpreferredStreetNames = new ArrayList<NameCandidate>();

    private NameCandidate capital;

    private List<NameCandidate> metropolisList = new ArrayList<NameCandidate>();

    private List<NameCandidate> nearbyPreferredCityList = new ArrayList<NameCandidate>();

    private List<NameCandidate> nearbyNonpreferredCityList = new ArrayList<NameCandidate>();

    private List<NameCandidate> nearbyTopCityList = new ArrayList<NameCandidate>();

    private List<NameCandidate> topCityList = new ArrayList<NameCandidate>();

    private List<NameCandidate> farawayCityList = new ArrayList<NameCandidate>();

    private List<NameCandidate> nearbyCountyList = new ArrayList<NameCandidate>();

    private List<NameCandidate> topCountyList = new ArrayList<NameCandidate>();

    private List<NameCandidate> farawayCountyList = new ArrayList<NameCandidate>();

    private List<NameCandidate> nearbyLocalityList = new ArrayList<NameCandidate>();

    private List<NameCandidate> topLocalityList = new ArrayList<NameCandidate>();

    private List<Suggestion> suggestionResults = new ArrayList<Suggestion>();

    private List<Sentence> taggedSentenceFromSuggestion = new ArrayList<Sentence>();

    private List<Sentence> taggedP13NSentenceList = new ArrayList<Sentence>();

    private List<Sentence> taggedAdminSentenceList = new ArrayList<Sentence>();

    /**
     * The timer is left null here, so isTimeOut keeps returning false until setTimer is called.
     */
    public WordSuggestionContext(WordSuggestionRequest request)
    {
        this.request = request;
        this.ranker = Ranker.getRanker();
    }

    /**
     * Only the timer is set here; request stays null until setRequest, and ranker is not assigned,
     * so intent methods need setRequest first.
     */
    public WordSuggestionContext(long timeOut)
    {
        this.timer = new WSTimer(timeOut);
    }

    public WordSuggestionRequest getRequest()
    {
        return request;
    }

    public void setRequest(WordSuggestionRequest request)
    {
        this.request = request;
    }

    /**
     * Checks emptiness first so the normalized string is read only for a non-empty query; "a"
     * gives true, "ab" gives false.
     */
    public boolean isOneBoxFirstCharPrediction()
    {
        if (oneBoxQuery.isEmpty())
        {
            return false;
        }
        else
        {
            return oneBoxQuery.getNormalizedString().length() == 1;
        }
    }

    /**
     * Null is ignored; each accepted sentence is ranked before it is stored, so later RankingType
     * scans see the ranked value.
     */
    public void addTaggedSentence(Sentence taggedSentence)
    {
        if (null == taggedSentence)
        {
            return;
        }

        ranker.rank(taggedSentence);

        taggedSentenceList.add(taggedSentence);
    }

    public GeoPoint getAdminCenter()
    {
        return adminCenter;
    }

    public void setAdminCenter(GeoPoint adminCenter)
    {
        this.adminCenter = adminCenter;
    }

    //  Methods for WSTimer START
    public void setTimer(WSTimer timer)
    {
        this.timer = timer;
    }

    /**
     * With no timer the context never times out.
     */
    public boolean isTimeOut()
    {
        return null == timer ? false : timer.isTimeOut();
    }

    //  Methods for WSTimer END
    //  Methods for Ranker START
    public Ranker getRanker()
    {
        return ranker;
    }

    //  Methods for Ranker END
    //  Methods for Language START
    public List<String> getLangList()
    {
        // Returns a copy so callers cannot reorder or shrink the list the search cursor indexes
        // into.
        List<String> result = new ArrayList<String>();
        result.addAll(langList);
        return result;
    }

    public String getPrimaryLanguage()
    {
        // The first language added is the primary; with none added this returns null.
        return langList.isEmpty() ? null : langList.get(0);
    }

    public List<String> getLangListExceptPrimary()
    {
        // For [en, fr, de] the loop starts at index 1 and yields [fr, de]; a single language
        // yields an empty list.
        List<String> result = new ArrayList<String>();
        if (langList.isEmpty())
        {
            return result;
        }
        for (int i = 1; i < langList.size(); i++)
        {
            result.add(langList.get(i));
        }
        return result;
    }

    public void resetSearchLanguageIndex()
    {
        searchLangIndex = 0;
    }

    public boolean hasUnsearchedLanguage()
    {
        // With two languages the index values 0 and 1 give true and 2 gives false, which ends the
        // loop.
        return searchLangIndex < langList.size();
    }

    public String getCurrentSearchLang()
    {
        // Returns null once the cursor is past the end, so callers should test
        // hasUnsearchedLanguage first.
        return searchLangIndex < langList.size() ? langList.get(searchLangIndex) : null;
    }

    public void advanceSearchLang()
    {
        // No bounds check; moving past the end only makes hasUnsearchedLanguage false and
        // getCurrentSearchLang null.
        searchLangIndex++;
    }

    public void clearLangList()
    {
        // Does not reset searchLangIndex, so call resetSearchLanguageIndex after refilling the
        // list.
        langList.clear();
    }

    public void addLanguage(String lang)
    {
        langList.add(lang);
    }

    /**
     * The parameter shadows the field; languages are appended in order and duplicates are kept.
     */
    public void addLanguages(List<String> langList)
    {
        for (String eachLang : langList)
        {
            addLanguage(eachLang);
        }
    }

    public String getLocaleLanguage()
    {
        return localeLanguage;
    }

    public void setLocaleLanguage(String localeLanguage)
    {
        this.localeLanguage = localeLanguage;
    }

    public int getNameLimit()
    {
        return DEFAULT_NAME_LIMIT;
    }

    //  Methods for Language END
    //  Methods for GeoHash START
    public void addGeoHash(String geoHash)
    {
        geoHashList.add(geoHash);
    }

    public List<String> getGeoHashList()
    {
        return geoHashList;
    }

    /**
     * Element 0 is taken as the closest geohash.
     */
    public String getClosestGeoHash()
    {
        if (!geoHashList.isEmpty())
        {
            return geoHashList.get(0);
        }
        else
        {
            // Returns an empty string rather than null when no geohash was added.
            return "";
        }
    }

    //  Methods for GeoHash END
    //  Methods to get Query START
    public List<Sentence> getTaggedSentenceList()
    {
        return taggedSentenceList;
    }

    public Sentence getOneBoxQuery()
    {
        return oneBoxQuery;
    }

    public void setOneBoxQuery(Sentence oneBoxQuery)
    {
        this.oneBoxQuery = oneBoxQuery;
    }

    public MultiBoxQuery getMultiBoxQuery()
    {
        return multiBoxQuery;
    }

    public void setMultiBoxQuery(MultiBoxQuery multiBoxQuery)
    {
        this.multiBoxQuery = multiBoxQuery;
    }

    /**
     * Intents are tested in a fixed order; any other intent, WS_DEFAULT included, falls through to
     * the one-box sentence. request must be set, since each test reads its intent.
     */
    public Sentence getQuerySentence()
    {
        if (isMultiBoxAdminQuery())
        {
            return multiBoxQuery.getAdminQuery();
        }
        else if (isMultiBoxPlaceQuery())
        {
            return multiBoxQuery.getPlaceQuery();
        }
        else if (isMultiBoxStreetQuery())
        {
            return multiBoxQuery.getStreetQuery();
        }
        else if (isMultiBoxXStreetQuery())
        {
            return multiBoxQuery.getXstreetQuery();
        }
        else
        {
            return oneBoxQuery;
        }
    }

    public String getOriginalQuery()
    {
        // Uses the raw text of the sentence chosen by intent, not the one-box query alone.
        return getQuerySentence().getOriginalString();
    }

    public String getNormalizedQuery()
    {
        // Every exact-match check goes through this value, so it changes with the intent-selected
        // sentence.
        return Util.joinSentenceForQuery(getQuerySentence());
    }

    public boolean hasSpaceCharInQuery()
    {
        // For example "new yo" contains a space and gives true, while "paris" gives false.
        return getNormalizedQuery().contains(" ");
    }

    public boolean queryIsCapitalPrefixInCurrentCountry()
    {
        // True as soon as any capital name was added, whatever the current query is.
        return !capitalNamesInCurrentCountry.isEmpty();
    }

    public boolean queryIsMetroplisInCurrentCountry()
    {
        return !metropolisNamesInCurrentCountry.isEmpty();
    }

    //  Methods to get Query END
    //  Methods for Intent START
    public Intent getIntent()
    {
        // Each intent check below reads the request, so they all require a request to be set.
        return request.getIntent();
    }

    public boolean isOneBoxQuery()
    {
        return request.getIntent().equals(Intent.WS_DEFAULT);
    }

    public boolean isMultiBoxAdminQuery()
    {
        return request.getIntent().equals(Intent.ADMIN);
    }

    public boolean isMultiBoxPlaceQuery()
    {
        return request.getIntent().equals(Intent.PLACE);
    }

    public boolean isMultiBoxStreetQuery()
    {
        return request.getIntent().equals(Intent.STREET);
    }

    public boolean isMultiBoxXStreetQuery()
    {
        return request.getIntent().equals(Intent.INTERSECTION);
    }

    //  Methods for Intent END
    //  Methods for NameCandidate START
    public NameCandidateContainer getLocalContainer()
    {
        return localContainer;
    }

    /**
     * Passes the tag and candidate straight to the container without the null filtering that
     * addTopCandidate does.
     */
    public void addLocalCandidate(Tag tag, NameCandidate candidate)
    {
        localContainer.addNameCandidate(tag, candidate);
    }

    /**
     * A null tag or a null or empty list adds nothing; otherwise each candidate goes into the
     * local container under the same tag.
     */
    public void addLocalCandidates(Tag tag, List<NameCandidate> nameCandidates)
    {
        if (null == tag || CollectionUtils.isEmpty(nameCandidates))
        {
            return;
        }

        for (NameCandidate candidate : nameCandidates)
        {
            localContainer.addNameCandidate(tag, candidate);
        }
    }

    public boolean hasExactMatchedResult()
    {
        // Checks the local, then the top, then the global container and stops at the first hit;
        // the black list is not consulted.
        return localContainer.hasExactMatchedCandidate(getNormalizedQuery())
                        || topContainer.hasExactMatchedCandidate(getNormalizedQuery())
                        || globalContainer.hasExactMatchedCandidate(getNormalizedQuery());
    }

    public NameCandidateContainer getTopContainer()
    {
        return topContainer;
    }

    /**
     * Null tag or candidate is dropped silently.
     */
    public void addTopCandidate(Tag tag, NameCandidate candidate)
    {
        if (null == tag || null == candidate)
        {
            return;
        }

        topContainer.addNameCandidate(tag, candidate);
    }

    public void addTopCandidates(Tag tag, List<NameCandidate> nameCandidates)
    {
        // Delegates to addTopCandidate, so null entries inside the list are also skipped.
        if (null == tag || CollectionUtils.isEmpty(nameCandidates))
        {
            return;
        }

        for (NameCandidate candidate : nameCandidates)
        {
            addTopCandidate(tag, candidate);
        }
    }

    public NameCandidateContainer getGlobalContainer()
    {
        return globalContainer;
    }

    public void addGlobalCandidate(Tag tag, NameCandidate candidate)
    {
        globalContainer.addNameCandidate(tag, candidate);
    }

    /**
     * Null tag or empty list is skipped; unlike the top path, each candidate reaches the global
     * container unfiltered.
     */
    public void addGlobalCandidates(Tag tag, List<NameCandidate> nameCandidates)
    {
        if (null == tag || CollectionUtils.isEmpty(nameCandidates))
        {
            return;
        }

        for (NameCandidate candidate : nameCandidates)
        {
            addGlobalCandidate(tag, candidate);
        }
    }

    public NameCandidateContainer getBlackListContainer()
    {
        return blackListContainer;
    }

    //  Methods for NameCandidate END
    //  Methods for WordSet START
    public int getWordCountByTag(Tag tag)
    {
        // Counts distinct words under the tag across three containers; local {a,b}, top {b} and
        // global {c} give 3, since b counts once.
        Set<String> wordSet = new HashSet<String>();
        wordSet.addAll(localContainer.getWordSet(tag));
        wordSet.addAll(topContainer.getWordSet(tag));
        wordSet.addAll(globalContainer.getWordSet(tag));
        return wordSet.size();
    }

    public int getWordCount()
    {
        return wordSet.size();
    }

    public boolean hasEnoughWords()
    {
        // Compares with the request limit; a limit of 5 and 5 collected words gives true.
        return wordSet.size() >= request.getLimit();
    }

    public Set<String> getNormalizedWords()
    {
        // Returns the live insertion-ordered set, so changes by callers affect later counts.
        return wordSet;
    }

    public void addWord(String word)
    {
        // Null or empty words are ignored; a duplicate leaves the set unchanged.
        if (StringUtils.isEmpty(word))
        {
            return;
        }

        wordSet.add(word);
    }

    public boolean containsWord(String word)
    {
        // Null or empty words are reported as absent.
        if (StringUtils.isEmpty(word))
        {
            return false;
        }

        return wordSet.contains(word);
    }

    //  Methods for WordSet END
    //  Methods for Candidates/Query match START
    public boolean hasExactMatchedWordForOneBoxQuery()
    {
        // a query ending with a delimiter never counts as an exact match
        if (oneBoxQuery.isEmpty() || oneBoxQuery.isLastComponentDelimiter())
        {
            return false;
        }

        // Compares case-insensitively with each collected word, so the query "Paris" matches the
        // word "paris".
        String queryNorm = oneBoxQuery.getNormalizedString();
        for (String word : wordSet)
        {
            if (StringUtils.equalsIgnoreCase(queryNorm, word))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * A null current country gives false even when capital-ranked sentences exist; otherwise any
     * sentence ranked CAPITAL gives true.
     */
    public boolean hasCapitalInCurrentCountry()
    {
        if (currentCountry == null)
        {
            return false;
        }
        else
        {
            for (Sentence eachSentence : taggedSentenceList)
            {
                if (eachSentence.getRankingType().equals(RankingType.CAPITAL))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Same rule as the capital check, but looks for RankingType.METROPOLIS.
     */
    public boolean hasMetropolisInCurrentCountry()
    {
        if (currentCountry == null)
        {
            return false;
        }
        else
        {
            for (Sentence eachSentence : taggedSentenceList)
            {
                if (eachSentence.getRankingType().equals(RankingType.METROPOLIS))
                {
                    return true;
                }
            }
            return false;
        }
    }

    // in case of Quebec -> Québec, Quebec -> Quebecer, Queue -x- Qué, we only compare the origin string here
    public boolean hasAccentedCharsInOneBoxQuery()
    {
        // Runs on the original string of the intent-selected sentence.
        return Util.hasAccentedChars(getOriginalQuery());
    }

    //  Methods for Candidates/Query match END
    //  Methods for Country START
    public ACCountry getCurrentCountry()
    {
        return currentCountry;
    }

    public void setCurrentCountry(ACCountry country)
    {
        this.currentCountry = country;
    }

    public void addCapitalName(String capitalName)
    {
        // Null or empty names are skipped.
        if (StringUtils.isEmpty(capitalName))
        {
            return;
        }

        this.capitalNamesInCurrentCountry.add(capitalName);
    }

    public void addMetropolisNameList(List<String> metropolisNameList)
    {
        // Null or empty lists are skipped; otherwise the list itself becomes one entry.
        if (CollectionUtils.isEmpty(metropolisNameList))
        {
            return;
        }

        this.metropolisNamesInCurrentCountry.add(metropolisNameList);
    }

    public List<String> getCapitalNamesInCurrentCountry()
    {
        return capitalNamesInCurrentCountry;
    }

    public List<List<String>> getMetropolisNamesInCurrentCountry()
    {
        return metropolisNamesInCurrentCountry;
    }

    //  Methods for Country END
    public void addNameCandidate(NameCandidate candidate)
    {
        // Null candidates are ignored.
        if (null == candidate)
        {
            return;
        }

        addedCandidates.add(candidate);
    }

    public WordSuggestionContext getCachedContext()
    {
        return cachedContext;
    }

    public void setCachedContext(WordSuggestionContext cachedContext)
    {
        this.cachedContext = cachedContext;
    }

    //  Methods for Log START
    public void log(String message)
    {
        // A null message is ignored.
        if (null != message)
        {
            logBuilder.append(message);
        }
    }

    public String getLogMessage()
    {
        return logBuilder.toString();
    }

    //  Methods for Log END

    // Methods for internal data START

    /**
     * The TieredGeohash instance for poi dictionary
     * @return the poiTieredGeohash
     */
    public TieredGeohash getPoiTieredGeohash()
    {
        return poiTieredGeohash;
    }

    /**
     * @param poiTieredGeohash the poiTieredGeohash to set
     */
    public void setPoiTieredGeohash(TieredGeohash poiTieredGeohash)
    {
        this.poiTieredGeohash = poiTieredGeohash;
    }

    /**
     * The TieredGeohash instance for street dictionary
     * @return the streetTieredGeohash
     */
    public TieredGeohash getStreetTieredGeohash()
    {
        return streetTieredGeohash;
    }

    /**
     * @param streetTieredGeohash the streetTieredGeohash to set
     */
    public void setStreetTieredGeohash(TieredGeohash streetTieredGeohash)
    {
        this.streetTieredGeohash = streetTieredGeohash;
    }

    /**
     * The TieredGeohash instance for admin dictionary
     * @return the adminTieredGeohash
     */
    public TieredGeohash getAdminTieredGeohash()
    {
        return adminTieredGeohash;
    }

    /**
     * @param adminTieredGeohash the adminTieredGeohash to set
     */
    public void setAdminTieredGeohash(TieredGeohash adminTieredGeohash)
    {
        this.adminTieredGeohash = adminTieredGeohash;
    }

    /**
     * Whether the poi dict index data exists.
     */
    public boolean hasPoiDictIndexData()
    {
        return hasPoiDictIndexData;
    }

    /**
     * Mark that the poi dict index data does exist.
     */
    public void setHasPoiDictIndexData()
    {
        hasPoiDictIndexData = true;
    }

    /**
     * Whether the street dict index data exists.
     */
    public boolean hasStreetDictIndexData()
    {
        return hasStreetDictIndexData;
    }

    /**
     * Mark that the street dict index data does exist.
     */
    public void setHasStreetDictIndexData()
    {
        hasStreetDictIndexData = true;
    }

    /**
     * Whether the admin dict index data exists.
     */
    public boolean hasAdminDictIndexData()
    {
        return hasAdminDictIndexData;
    }

    /**
     * Mark that the admin dict index data does exist.
     */
    public void setHasAdminDictIndexData()
    {
        hasAdminDictIndexData = true;
    }

    /**
     * Returns 0 when the candidate has no geohash or no street tiering is set; tiers 0 to 3 map to
     * their configured street scores and any other tier gives 0.
     */
    public int getStreetGeohashScore(NameCandidate candidate)
    {
        if (StringUtils.isEmpty(candidate.getGeohash()) || null == streetTieredGeohash)
        {
            return 0;
        }

        switch (streetTieredGeohash.getTier(candidate.getGeohash()))
        {
            case TIER0:
                return WordSuggestionConfig.getTier0StreetScore();
            case TIER1:
                return WordSuggestionConfig.getTier1StreetScore();
            case TIER2:
                return WordSuggestionConfig.getTier2StreetScore();
            case TIER3:
                return WordSuggestionConfig.getTier3StreetScore();
            default:
                return 0;
        }
    }

    /**
     * Same tier-to-score mapping as for streets, but with the POI tiering and the POI scores from
     * config.
     */
    public int getPoiGeohashScore(NameCandidate candidate)
    {
        if (StringUtils.isEmpty(candidate.getGeohash()) || null == poiTieredGeohash)
        {
            return 0;
        }

        switch (poiTieredGeohash.getTier(candidate.getGeohash()))
        {
            case TIER0:
                return WordSuggestionConfig.getTier0PoiScore();
            case TIER1:
                return WordSuggestionConfig.getTier1PoiScore();
            case TIER2:
                return WordSuggestionConfig.getTier2PoiScore();
            case TIER3:
                return WordSuggestionConfig.getTier3PoiScore();
            default:
                return 0;
        }
    }

    /**
     * Only candidates typed PREFERRED_STREET or STREET get a real tier; other types, or a missing
     * street tiering, give UNKNOWN. Unlike the score methods, an empty geohash is passed to
     * getTier.
     */
    public TieredGeohash.GeohashTier getGeohashTier(NameCandidate candidate)
    {
        if ((!candidate.getEntityType().equals(Tag.PREFERRED_STREET) && !candidate.getEntityType().equals(Tag.STREET))
                        || streetTieredGeohash == null)
        {
            return TieredGeohash.GeohashTier.UNKNOWN;
        }
        return streetTieredGeohash.getTier(candidate.getGeohash());
    }

    /**
     * Get the total token count of query.
     */
    public int getTokenCount()
    {
        return tokenCount;
    }

    /**
     * Set the total token count of query.
     */
    public void setTokenCount(int tokenCount)
    {
        this.tokenCount = tokenCount;
    }

    /**
     * Get candidates by specific word.
     */
    public Set<NameCandidate> getNameCandidatesByWord(String word)
    {
        // Unites matches from all four containers, the black list included; duplicates collapse by
        // the equals and hashCode of NameCandidate.
        Set<NameCandidate> ret = new HashSet<NameCandidate>();
        ret.addAll(localContainer.getCandidatesByWord(word));
        ret.addAll(topContainer.getCandidatesByWord(word));
        ret.addAll(globalContainer.getCandidatesByWord(word));
        ret.addAll(blackListContainer.getCandidatesByWord(word));
        return ret;
    }

    /**
     * Preferred POI list.
     */
    public List<NameCandidate> getPreferredPoiNames()
    {
        return preferredPoiNames;
    }

    public void clearPreferredPoiNames()
    {
        preferredPoiNames.clear();
    }

    public void addPreferredPoiName(NameCandidate name)
    {
        preferredPoiNames.add(name);
    }

    /**
     * Non-preferred POI list.
     */
    public List<NameCandidate> getNonpreferredPoiNames()
    {
        return nonpreferredPoiNames;
    }

    public void clearNonpreferredPoiNames()
    {
        nonpreferredPoiNames.clear();
    }

    public void addNonpreferredPoiName(NameCandidate name)
    {
        nonpreferredPoiNames.add(name);
    }

    public List<NameCandidate> getTopPoiNamesFromDict()
    {
        return topPoiNamesFromDict;
    }

    public void clearTopPoiNamesFromDict()
    {
        topPoiNamesFromDict.clear();
    }

    public void addTopPoiNameFromDict(NameCandidate name)
    {
        topPoiNamesFromDict.add(name);
    }

    public List<NameCandidate> getTopBrandsFromKnowledge()
    {
        return topBrandsFromKnowledge;
    }

    public void clearTopBrandsFromKnowledge()
    {
        topBrandsFromKnowledge.clear();
    }

    public void addTopBrandFromKnowledge(NameCandidate name)
    {
        topBrandsFromKnowledge.add(name);
    }

    /**
     * Get category names from knowledge.
     */
    public List<NameCandidate> getCategoryNamesFromKnowledge()
    {
        return categoryNamesFromKnowledge;
    }

    public void clearCategoryNamesFromKnowledge()
    {
        categoryNamesFromKnowledge.clear();
    }

    public void addCategoryNameFromKnowledge(NameCandidate name)
    {
        categoryNamesFromKnowledge.add(name);
    }

    /**
     * The poi black list.
     */
    public List<NameCandidate> getPoiBlackList()
    {
        return poiBlackList;
    }

    public void clearPoiBlackList()
    {
        poiBlackList.clear();
    }

    public void addPoiNameInBlackList(NameCandidate name)
    {
        poiBlackList.add(name);
    }

    public Set<String> getPoiWordSet()
    {
        return poiWordSet;
    }

    public boolean containsPoiWord(String word)
    {
        // Exact, case-sensitive set lookup, unlike the case-insensitive one-box match.
        return poiWordSet.contains(word);
    }

    public void addPoiWord(String word)
    {
        poiWordSet.add(word);
    }

    public Set<String> getStreetWordSet()
    {
        return streetWordSet;
    }

    public void addStreetWord(String word)
    {
        streetWordSet.add(word);
    }

    public Set<String> getAdminWordSet()
    {
        return adminWordSet;
    }

    public void addAdminWord(String word)
    {
        adminWordSet.add(word);
    }

    public boolean containsAdminWord(String word)
    {
        return adminWordSet.contains(word);
    }

    public List<NameCandidate> getPreferredStreetNames()
    {
        return preferredStreetNames;
    }

    public void clearPreferredStreetNames()
    {
        preferredStreetNames.clear();
    }

    public void addPreferredStreetName(NameCandidate name)
    {
        preferredStreetNames.add(name);
    }

    public List<NameCandidate> getNonpreferredStreetNames()
    {
        return nonpreferredStreetNames;
    }

    public void clearNonpreferredStreetNames()
    {
        nonpreferredStreetNames.clear();
    }

    public void addNonpreferredStreetName(NameCandidate name)
    {
        nonpreferredStreetNames.add(name);
    }

    /**
     * The capital query result.
     */
    public NameCandidate getCapital()
    {
        return capital;
    }

    public void setCapital(NameCandidate capital)
    {
        // A single value, so a second call replaces the earlier capital.
        this.capital = capital;
    }

    /**
     * The metropolis query result list.
     */
    public List<NameCandidate> getMetropolisList()
    {
        return metropolisList;
    }

    public void clearMetropolisList()
    {
        metropolisList.clear();
    }

    public void addMetropolis(NameCandidate metropolis)
    {
        metropolisList.add(metropolis);
    }

    /**
     * Nearby preferred city result list.
     */
    public List<NameCandidate> getNearbyPreferredCityList()
    {
        return nearbyPreferredCityList;
    }

    public void clearNearbyPreferredCityList()
    {
        nearbyPreferredCityList.clear();
    }

    public void addNearbyPreferredCity(NameCandidate city)
    {
        nearbyPreferredCityList.add(city);
    }

    /**
     * Nearby non-preferred city result list.
     */
    public List<NameCandidate> getNearbyNonpreferredCityList()
    {
        return nearbyNonpreferredCityList;
    }

    public void clearNearbyNonpreferredCityList()
    {
        nearbyNonpreferredCityList.clear();
    }

    public void addNearbyNonpreferredCity(NameCandidate city)
    {
        nearbyNonpreferredCityList.add(city);
    }

    /**
     * Nearby top city result list.
     */
    public List<NameCandidate> getNearbyTopCityList()
    {
        return nearbyTopCityList;
    }

    public void clearNearbyTopCityList()
    {
        nearbyTopCityList.clear();
    }

    public void addNearbyTopCity(NameCandidate city)
    {
        nearbyTopCityList.add(city);
    }

    /**
     * Top city result list.
     */
    public List<NameCandidate> getTopCityList()
    {
        return topCityList;
    }

    public void clearTopCityList()
    {
        topCityList.clear();
    }

    public void addTopCity(NameCandidate city)
    {
        topCityList.add(city);
    }

    /**
     * Faraway city result list.
     */
    public List<NameCandidate> getFarawayCityList()
    {
        return farawayCityList;
    }

    public void clearFarawayCityList()
    {
        farawayCityList.clear();
    }

    public void addFarawayCity(NameCandidate city)
    {
        farawayCityList.add(city);
    }

    public List<Suggestion> getSuggestionResults()
    {
        return suggestionResults;
    }

    public void addSuggestionResult(Suggestion result)
    {
        suggestionResults.add(result);
    }

    public List<Sentence> getTaggedSentenceFromSuggestion()
    {
        return taggedSentenceFromSuggestion;
    }

    public void addTaggedSentenceFromSuggestion(Sentence sentence)
    {
        taggedSentenceFromSuggestion.add(sentence);
    }

    public List<Sentence> getTaggedP13NSentenceList()
    {
        return taggedP13NSentenceList;
    }

    public void addTaggedP13NSentenceList(Sentence sentence)
    {
        taggedP13NSentenceList.add(sentence);
    }

    public List<Sentence> getTaggedAdminSentenceList()
    {
        return taggedAdminSentenceList;
    }

    public void addTaggedAdminSentenceList(Sentence sentence)
    {
        taggedAdminSentenceList.add(sentence);
    }

    public List<NameCandidate> getNearbyCountyList()
    {
        return nearbyCountyList;
    }

    public void addNearbyCounty(NameCandidate county)
    {
        nearbyCountyList.add(county);
    }

    public List<NameCandidate> getTopCountyList()
    {
        return topCountyList;
    }

    public void addTopCounty(NameCandidate county)
    {
        topCountyList.add(county);
    }

    public List<NameCandidate> getFarawayCountyList()
    {
        return farawayCountyList;
    }

    public void addFarawayCounty(NameCandidate county)
    {
        farawayCountyList.add(county);
    }

    public List<NameCandidate> getNearbyLocalityList()
    {
        return nearbyLocalityList;
    }

    public void addNearbyLocality(NameCandidate locality)
    {
        nearbyLocalityList.add(locality);
    }

    public List<NameCandidate> getTopLocalityList()
    {
        return topLocalityList;
    }

    public void addTopLocality(NameCandidate locality)
    {
        topLocalityList.add(locality);
    }
    // Methods for internal data END

    private WSQuery query = new WSQuery();

    /**
     * Keyed by id in insertion order, so getKeySetOfPatternCandidateMap returns ids in the order
     * they were first seen.
     */
    private Map<String,List<WSPatternCandidate>> patternCandidateMap = new LinkedHashMap<>();
    /**
     * Word sets grouped by key, created lazily by getWordSet or stored by addWordSet.
     */
    private Map<String, Set<String>> wordMap = new LinkedHashMap<>();

    public WSQuery getQuery() { return query; }
    public void setQuery(WSQuery query) { this.query = query; }
    public WSTimer getTimer() { return timer; }

    /**
     * A missing key gets a new empty set that is stored at once, so words the caller adds to the
     * returned set persist.
     */
    public Set<String> getWordSet(String key) {
        Set<String> wordSet = wordMap.get(key);
        if (null == wordSet) {
            wordSet = new HashSet();
            wordMap.put(key,wordSet);
        }
        return wordSet;
    }
    /**
     * The first time for a key the caller's own set is stored, so later changes to it show
     * through; after that its words are merged into the existing set.
     */
    public void addWordSet(String key, Set<String> wordSet) {
        Set<String> ws = wordMap.get(key);
        if (null == ws) {
            wordMap.put(key,wordSet);
        } else {
            ws.addAll(wordSet);
        }
    }

    public Set<String> getKeySetOfPatternCandidateMap() {
        // A live view of the map's keys.
        return patternCandidateMap.keySet();
    }

    /**
     * Like getWordSet, a missing id gets a new list stored at once, so additions made by the
     * caller are kept.
     */
    public List<WSPatternCandidate> getPatternCandidateList(String id) {
        List<WSPatternCandidate> candidateList = patternCandidateMap.get(id);
        if (null == candidateList) {
            candidateList = new ArrayList<>();
            patternCandidateMap.put(id,candidateList);
        }
        return candidateList;
    }

    /**
     * The first list for an id is stored by reference; later lists are appended to it in order.
     */
    public void addPatternCandidateList(String id, List<WSPatternCandidate> candidateList) {
        List<WSPatternCandidate> candidates = patternCandidateMap.get(id);
        if (null == candidates) {
            patternCandidateMap.put(id,candidateList);
        } else {
            candidates.addAll(candidateList);
        }
    }


    /**
     * Builds the adjacent geohashes of the point with GeohashHelper and orders them with a
     * GeoHashSorter made from that same point; the stored geoHashList field is not touched.
     */
    public List<String> getGeoHashList(GeoPoint referPoint) {
        List<String> allGeoHash =
                GeohashHelper.getAdjacentGeohashes(referPoint.getLat(),referPoint.getLon(),4);
        GeoHashSorter sorter = new GeoHashSorter(referPoint);
        return sorter.sort(allGeoHash);
    }
}
