/*
 * Builds place-name suggestions for a multi-box query whose intent is PLACE and hands them to the
 * context as one-candidate sentences. With an admin present, names come from the autosuggestion
 * searcher. Otherwise each context language walks the POI geohash tiers, collecting top brands,
 * preferred and non-preferred dictionary names and categories, and then a top-only faraway search
 * runs per language. Every candidate passes the blacklist into a nearby, faraway or blacklisted
 * list, and wordSet counts distinct words against the request limit across all of these fetches;
 * setArguments must run before any fetch so the lists and cursors start empty.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest.multibox;

import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.ranking.ScoreUtils;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcher;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcherRequest;
import com.fenvovel.onboard.search.wordsuggestion.util.BlackListParser;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiBoxPlacePrediction extends MultiBoxPrediction
{
    /**
     * Every dictionary fetch breaks its loop once retrievedCandidateList reaches this size, so 500
     * is a shared budget for one request, not a per-call cap; knowledge fetches neither add to it
     * nor check it.
     */
    private static final int MAX_PLACE_COUNT_TO_RETRIEVE = 500;//The max number of place to retrieve.

    /**
     * Holds each dictionary candidate fetched, blacklisted or not, and is read only to enforce
     * MAX_PLACE_COUNT_TO_RETRIEVE.
     */
    private List<NameCandidate> retrievedCandidateList = new ArrayList();
    /**
     * Accepted nearby or autosuggestion candidates; setResult sorts these unless an admin is
     * present.
     */
    private List<NameCandidate> resultCandidateList = new ArrayList();
    /**
     * Accepted faraway candidates, emitted after the nearby ones in fetch order with no sorting.
     */
    private List<NameCandidate> farawayResultCandidateList = new ArrayList();
    /**
     * Blacklisted candidates are kept here and still emitted, after every other list.
     */
    private List<NameCandidate> blackList = new ArrayList<NameCandidate>();

    // internally used for filter repeated prediction
    private Set<String> wordSet = new LinkedHashSet<>();

    @Override
    protected void setArguments(RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper)
    {
        // The lists are cleared and the language and geohash-tier cursors rewound so
        // hasUnsearchedLanguage and getCurrentGeohashTier start from the first entry for this
        // request.
        this.requestWrapper = requestWrapper;
        this.contextWrapper = contextWrapper;

        retrievedCandidateList.clear();
        resultCandidateList.clear();
        farawayResultCandidateList.clear();
        blackList.clear();

        languageList.clear();
        languageList.addAll(getContext().getLangList());
        this.langIndex = 0;

        this.tieredGeohash = getContext().getPoiTieredGeohash();
        this.geohashTierIndex = 0;
    }

    // # check parent+current step
    @Override
    protected boolean isSkipped(RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper, ResponseWrapper<WordSuggestionResponse> responseWrapper)
    {
        final Intent intent = requestWrapper.getRequest().getIntent();
        // The parent's skip rule is checked first; any intent other than PLACE then skips this
        // step.
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper))
        {
            return true;
        }
        else if (intent != Intent.PLACE)
        {
            return true;
        }

        return false;
    }

    @Override
    protected void doExecute(RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper, ResponseWrapper<WordSuggestionResponse> responseWrapper)
            throws SearchFlowException
    {
        // setArguments must come first, because the fetch methods append to lists and read cursors
        // that it resets.
        setArguments(requestWrapper, contextWrapper);
        if (hasAdmin())
        {
            // An admin present means autosuggestion is the only source, and setResult then keeps
            // its order unsorted.
            predictFromAutoSuggestion();
        }
        else
        {
            doNearbyPrediction();
            // Runs after the nearby pass so it sees the words that pass already put in wordSet,
            // and does nothing if they already exceed the limit.
            doFarawayPrediction();
        }
        setResult();
    }

    private List<NameCandidate> getPreferredNameList(List<String> geohashList, String currentLang)
    {
        List<NameCandidate> list = new ArrayList<>();
        if (null == geohashList || null == currentLang)
        {
            return list;
        }
        // This gate is strict while continuePredicting uses >=, so with a limit of 10 and exactly
        // 10 words a fetch still runs and stops only once the 11th distinct word is added.
        if (wordSet.size() > getRequest().getLimit())
        {
            return list;
        }
        NameSearcher ns = NameSearcher.getSearcher(Tag.BRAND, NameSource.DICTIONARY);
        if (ns == null)
        {
            return list;
        }

        NameSearcherRequest nsr = buildLocalPrefixRequest(geohashList, currentLang, true);
        if (ns.prefixSearch(nsr))
        {
            while (ns.hasNext())
            {
                NameCandidate nc = ns.next();
                // The candidate is recorded before the break checks, so the one that reaches
                // either cap is still returned.
                retrievedCandidateList.add(nc);
                wordSet.add(nc.getWord());
                list.add(nc);

                if (retrievedCandidateList.size() >= MAX_PLACE_COUNT_TO_RETRIEVE)
                {
                    break;
                }
                if (wordSet.size() > getRequest().getLimit())
                {
                    break;
                }
            }
        }

        // The diacritic filter runs after counting, so retrievedCandidateList and wordSet may
        // already include names this filter removes.
        return Util.filterNameByDiacriticChar(list);
    }

    /**
     * Mirrors getPreferredNameList; the only difference is the false flag passed to
     * buildLocalPrefixRequest, which asks for non-preferred names.
     */
    private List<NameCandidate> getNonPreferredNameList(List<String> geohashList, String currentLang)
    {
        List<NameCandidate> list = new ArrayList<>();
        if (null == geohashList || null == currentLang)
        {
            return list;
        }
        if (wordSet.size() > getRequest().getLimit())
        {
            return list;
        }
        NameSearcher ns = NameSearcher.getSearcher(Tag.BRAND, NameSource.DICTIONARY);
        if (ns == null)
        {
            return list;
        }

        NameSearcherRequest nsr = buildLocalPrefixRequest(geohashList, currentLang, false);
        if (ns.prefixSearch(nsr))
        {
            while (ns.hasNext())
            {
                NameCandidate nc = ns.next();
                retrievedCandidateList.add(nc);
                wordSet.add(nc.getWord());
                list.add(nc);

                if (retrievedCandidateList.size() >= MAX_PLACE_COUNT_TO_RETRIEVE)
                {
                    break;
                }
                if (wordSet.size() > getRequest().getLimit())
                {
                    break;
                }
            }
        }

        return Util.filterNameByDiacriticChar(list);
    }

    /**
     * Knowledge results have no limit gate, no retrieval cap and no diacritic filter; every hit is
     * returned and its word added to wordSet.
     */
    private List<NameCandidate> getTopBrandFromKnowledge(List<String> geohashList, String currentLang)
    {
        List<NameCandidate> list = new ArrayList<>();
        if (null == geohashList || null == currentLang)
        {
            return list;
        }
        NameSearcher ns = NameSearcher.getSearcher(Tag.TOP_BRAND, NameSource.KNOWLEDGE);
        if (ns == null)
        {
            return list;
        }

        NameSearcherRequest nsr = buildKnowledgeRequest(geohashList, currentLang);
        if (ns.prefixSearch(nsr))
        {
            while (ns.hasNext())
            {
                NameCandidate nc = ns.next();
                wordSet.add(nc.getWord());
                list.add(nc);
            }
        }

        return list;
    }

    /**
     * Same flow as getTopBrandFromKnowledge but with the category tag, so categories are still
     * fetched even after the word limit is passed.
     */
    private List<NameCandidate> getCategoryFromKnowledge(List<String> geohashList, String currentLang)
    {
        List<NameCandidate> list = new ArrayList<>();
        if (null == geohashList || null == currentLang)
        {
            return list;
        }
        NameSearcher ns = NameSearcher.getSearcher(Tag.CATEGORYNAME, NameSource.KNOWLEDGE);
        if (ns == null)
        {
            return list;
        }

        NameSearcherRequest nsr = buildKnowledgeRequest(geohashList, currentLang);
        if (ns.prefixSearch(nsr))
        {
            while (ns.hasNext())
            {
                NameCandidate nc = ns.next();
                wordSet.add(nc.getWord());
                list.add(nc);
            }
        }

        return list;
    }

    /**
     * The loop in predictByLanguage has no other exit, so it stops only on timeout, on reaching
     * the word limit, or once geohashTierIndex reaches the tier count.
     */
    private boolean continuePredicting()
    {
        if (isTimeOut())
        {
            return false;
        }
        if (wordSet.size() >= getRequest().getLimit())
        {
            return false;
        }

        if (geohashTierIndex < tieredGeohash.getTierCount())
        {
            return true;
        }
        return false;
    }

    /**
     * Within one tier the sources run in a fixed order, top brands, preferred, non-preferred, then
     * categories, which sets their order in resultCandidateList before sorting and lets earlier
     * sources fill wordSet so later dictionary fetches can be skipped.
     */
    private void predictByLanguage()
    {
        String currentLang = getCurrentLang();

        if (null == currentLang)
        {
            return;
        }

        while (continuePredicting())
        {
            List<String> geohashList = getCurrentGeohashTier();

            List<NameCandidate> candidateList;
            candidateList = getTopBrandFromKnowledge(geohashList, currentLang);
            for (NameCandidate nc : candidateList)
            {
                addCandidate(nc);
            }

            candidateList = getPreferredNameList(geohashList, currentLang);
            for (NameCandidate nc : candidateList)
            {
                addCandidate(nc);
            }
            candidateList = getNonPreferredNameList(geohashList, currentLang);
            for (NameCandidate nc : candidateList)
            {
                addCandidate(nc);
            }

            candidateList = getCategoryFromKnowledge(geohashList, currentLang);
            for (NameCandidate nc : candidateList)
            {
                addCandidate(nc);
            }
        }
    }

    // get nearby candidate
    private void doNearbyPrediction()
    {
        // Nearby prediction needs both the POI dictionary index and a tiered geohash; without
        // either the faraway pass alone supplies dictionary names.
        if (false == this.getContext().hasPoiDictIndexData())
        {
            return;
        }
        if (tieredGeohash == null)
        {
            return;
        }

        while (hasUnsearchedLanguage())
        {
            // Each language restarts at the first geohash tier, so every language searches outward
            // from the nearest tier.
            resetGeohashTier();
            predictByLanguage();
        }
    }

    //get faraway candidate
    private List<NameCandidate> getTopPoiNameFromDictionary(String currentLang)
    {
        // Fetches top-ranked dictionary names for one language with no geohash list, so results
        // are not tied to the nearby tiers.
        List<NameCandidate> list = new ArrayList<NameCandidate>();

        if (null == currentLang)
        {
            return list;
        }
        if (wordSet.size() > getRequest().getLimit())
        {
            return list;
        }

        NameSearcher ns = NameSearcher.getSearcher(Tag.BRAND, NameSource.DICTIONARY);
        if (ns == null)
        {
            return list;
        }

        NameSearcherRequest nsr = new NameSearcherRequest();
        nsr.setQuery(getPlaceQuery());
        setAnchorPoint(nsr);
        setLocale(nsr);
        // Top-only search with only an anchor and locale, in place of the geohash and local flags
        // used by the nearby requests.
        nsr.setSearchInTopOnly();
        nsr.addLanguage(currentLang);
        if (ns.prefixSearch(nsr))
        {
            while (ns.hasNext())
            {
                NameCandidate nc = ns.next();
                retrievedCandidateList.add(nc);
                wordSet.add(nc.getWord());
                list.add(nc);

                if (retrievedCandidateList.size() >= MAX_PLACE_COUNT_TO_RETRIEVE)
                {
                    break;
                }
                if (wordSet.size() > getRequest().getLimit())
                {
                    break;
                }
            }
        }

        return Util.filterNameByDiacriticChar(list);
    }

    /**
     * Languages come straight from the context list, not the languageList cursor, so this pass
     * covers every language whatever the nearby pass consumed.
     */
    private void doFarawayPrediction()
    {
        if (wordSet.size() > getRequest().getLimit())
        {
            return;
        }

        for (String lang : getContext().getLangList())
        {
            List<NameCandidate> candidateList = getTopPoiNameFromDictionary(lang);
            for (NameCandidate nc : candidateList)
            {
                addFarawayCandidate(nc);
            }
        }

    }

    private String getPlaceQuery()
    {
        // Dictionary and knowledge requests use only the place part of the multi-box query, joined
        // into one query string.
        return Util.joinSentenceForQuery(getContext().getMultiBoxQuery().getPlaceQuery());
    }

    /**
     * One request carries the whole multi-box query, the context geohash list and all languages
     * together, unlike the per-language, per-tier dictionary requests.
     */
    private NameSearcherRequest buildAutoSuggestionRequest()
    {
        NameSearcherRequest nsr = new NameSearcherRequest();
        nsr.setMultiBoxQuery(getContext().getMultiBoxQuery());
        nsr.setAnchorPoint(getRequest().getAnchorPoint());
        nsr.setGeohashList(getContext().getGeoHashList());
        nsr.setLocale(getRequest().getLocale());
        nsr.setLangList(getContext().getLangList());
        return nsr;
    }

    private void predictFromAutoSuggestion()
    {
        NameSearcher ns = NameSearcher.getSearcher(Tag.BRAND, NameSource.AUTOSUGGESTION);
        if (ns == null)
        {
            return;
        }

        NameSearcherRequest nsr = buildAutoSuggestionRequest();
        if (ns.prefixSearch(nsr))
        {
            while (ns.hasNext())
            {
                NameCandidate nc = ns.next();
                // Unlike the dictionary paths, words already in wordSet are skipped here, so each
                // returned word reaches addCandidate once.
                if (wordSet.contains(nc.getWord()))
                {
                    continue;
                }
                wordSet.add(nc.getWord());
                addCandidate(nc);

                if (wordSet.size() >= getRequest().getLimit())
                {
                    break;
                }
            }
        }
        // Blacklisted hits never enter resultCandidateList, so a search that returned only
        // blacklisted names still counts as empty here; in cloud mode, when the request also holds
        // no candidates, they are cleared and the same request is searched once more.
        if (isCloudMode() && resultCandidateList.isEmpty() && nsr.getNameCandidates().isEmpty())
        {
            // Cloud Mode Enabled
            // remove cached candidate first
            nsr.clearNameCandidates();

            // call again
            if (ns.prefixSearch(nsr))
            {
                while (ns.hasNext())
                {
                    NameCandidate nc = ns.next();
                    if (wordSet.contains(nc.getWord()))
                    {
                        continue;
                    }
                    wordSet.add(nc.getWord());
                    addCandidate(nc);

                    if (wordSet.size() >= getRequest().getLimit())
                    {
                        break;
                    }
                }
            }
        }
    }

    private void setResult()
    {
        // Autosuggestion results keep the order the searcher returned.
        if (hasAdmin())
        {
            // don't sort
            for (NameCandidate nc : resultCandidateList)
            {
                Sentence sentence = new Sentence();
                sentence.addNameCandidate(nc);
                getContext().addTaggedSentence(sentence);
            }
        }
        else
        {
            // The ranked map is read in its key iteration order, and since keys are unique it can
            // hold fewer entries than resultCandidateList.
            Map<String, NameCandidate> sortedResultList = ScoreUtils.sortPoi(getRequest(), getContext(),
                    resultCandidateList, isDebugMode());

            for (String key : sortedResultList.keySet())
            {
                NameCandidate nc = sortedResultList.get(key);
                Sentence sentence = new Sentence();
                sentence.addNameCandidate(nc);
                getContext().addTaggedSentence(sentence);
            }
        }
        
        // Faraway and then blacklisted candidates are appended after the nearby block, so they
        // always follow every nearby suggestion.
        for (NameCandidate nc : farawayResultCandidateList)
        {
            Sentence sentence = new Sentence();
            sentence.addNameCandidate(nc);
            getContext().addTaggedSentence(sentence);
        }
        for (NameCandidate nc : blackList)
        {
            Sentence sentence = new Sentence();
            sentence.addNameCandidate(nc);
            getContext().addTaggedSentence(sentence);
        }
    }

    /**
     * Either the surface word or the normalized name matching the blacklist diverts the candidate
     * to blackList rather than dropping it.
     */
    private void addCandidate(NameCandidate nameCandidate)
    {
        if ((BlackListParser.getInstance().isInBlackList(nameCandidate.getWord())) ||
                BlackListParser.getInstance().isInBlackList(nameCandidate.getNormalizedName()))
        {
            blackList.add(nameCandidate);
            return;
        }
        resultCandidateList.add(nameCandidate);
    }

    /**
     * Same blacklist test as addCandidate, but accepted names go to the faraway list.
     */
    private void addFarawayCandidate(NameCandidate nameCandidate)
    {
        if ((BlackListParser.getInstance().isInBlackList(nameCandidate.getWord())) ||
                BlackListParser.getInstance().isInBlackList(nameCandidate.getNormalizedName()))
        {
            blackList.add(nameCandidate);
            return;
        }
        farawayResultCandidateList.add(nameCandidate);
    }

    /**
     * Knowledge requests carry location context but no language context and no local or preferred
     * flags.
     */
    private NameSearcherRequest buildKnowledgeRequest(List<String> geohashList, String lang)
    {
        NameSearcherRequest nsr = new NameSearcherRequest();
        nsr.setQuery(getPlaceQuery());
        setAnchorPoint(nsr);
        nsr.setGeohashList(geohashList);
        setLocale(nsr);
        nsr.addLanguage(lang);
        setLocationContext(nsr);

        return nsr;
    }

    /**
     * Both calls in predictByLanguage build this request for the same tier and language, one with
     * each flag value, so preferred and non-preferred names come from separate searches.
     */
    private NameSearcherRequest buildLocalPrefixRequest(List<String> geohashList,
            String lang,
            boolean isPreferred)
    {
        NameSearcherRequest nsr = new NameSearcherRequest();
        nsr.setQuery(getPlaceQuery());
        setAnchorPoint(nsr);
        nsr.setGeohashList(geohashList);
        setLocale(nsr);
        nsr.addLanguage(lang);
        setLangContext(nsr);
        setLocationContext(nsr);

        // Local-only search keeps results to the given geohash tier; the flag below then picks
        // preferred or non-preferred names.
        nsr.setSearchInLocalOnly();
        if (isPreferred)
        {
            nsr.setSearchPreferredOnly();
        }
        else
        {
            nsr.setSearchNonPreferredOnly();
        }
        return nsr;
    }
}
