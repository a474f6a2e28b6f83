/*
 * Predicts city suggestions for a one-box word-suggestion query and writes them into the shared
 * WordSuggestionContext as tagged sentences and tagged candidate lists. doExecute first runs
 * predict, which collects candidates in a fixed order: capital and metropolis names, then nearby
 * cities geohash tier by tier for each search language, then top cities, then faraway cities from
 * a global index. Every retrieved candidate adds its word to the context's admin word set, and the
 * size of that set against the request limit, together with timeouts and list-size totals, decides
 * when each stage stops. setResults then drops candidates whose normalized names are in a
 * diacritic-name set, emits sentences source by source in priority order while tracking words
 * already claimed, and passes the lists back to the context as local, top and global candidates.
 * Both language loops share one search-language cursor in the context, so each pass resets it
 * before looping.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.searchers.AdminDicSearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.wordsuggestion.config.WordSuggestionConfig;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.ranking.RankingType;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcher;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcherRequest;
import com.fenvovel.onboard.search.wordsuggestion.util.NameCandidateUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.SentenceUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.TieredGeohash;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class OneBoxCityPrediction extends PredictionCommand {

    /**
     * Read once when the class loads. retrievedEnoughCities compares the summed list sizes against
     * this value in on-board mode and against five times it otherwise; with a configured value of
     * 10, on-board retrieval stops at 10 candidates and other modes at 50.
     */
    private static final int MAX_CITY_COUNT_TO_RETRIEVE = WordSuggestionConfig.getMaxRetrievedAdminCount();

    private static final Tag CITY_TAG = Tag.CITY;

    public OneBoxCityPrediction() {
        // Clears the inherited timeoutCheck flag. The prediction stages here test
        // reqWrapper.isTimeout() themselves, in continuePredicting and stopPredicting.
        timeoutCheck = false;
    }

    /**
     * Skips when the context has no admin dictionary index data, when the request asks for words
     * from auto only, or when the single-pattern rule applies. The superclass check runs only if
     * none of these local checks skipped first.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper, ResponseWrapper<WordSuggestionResponse> resWrapper) {
        WordSuggestionRequest req = reqWrapper.getRequest();

        if (!ctxWrapper.getContext().hasAdminDictIndexData()) {
            return true;
        }

        if (req.isWordFromAutoOnly()) {
            return true;
        }

        if (skipForSinglePatternPrediction(reqWrapper, ctxWrapper, resWrapper)) {
            return true;
        }

        if (super.isSkipped(reqWrapper, ctxWrapper, resWrapper)) {
            return true;
        }

        return false;
    }

    @Override
    protected void doExecute(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper, ResponseWrapper<WordSuggestionResponse> resWrapper)
            throws SearchFlowException {
        // predict fills the context's city lists and admin word set, and setResults reads them, so
        // the two calls must stay in this order.
        predict(reqWrapper, ctxWrapper);
        setResults(reqWrapper, ctxWrapper);
    }

    private void predict(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        // Queries with zero or one token always go on to prediction. A multi-token query goes on
        // only if the whole normalized query is a city prefix; otherwise nothing is predicted and
        // setResults works on empty lists.
        if (ctxWrapper.getContext().getTokenCount() > 1 && !isCityPrefix(reqWrapper, ctxWrapper)) {
            return;
        }

        // Capital and metropolis words go into the admin word set first. getNearbyCitiesByWord
        // later skips those words, and every later stop check counts them toward the limit.
        predictCapitalAndMetropolis(reqWrapper, ctxWrapper);
        doNearbyPrediction(reqWrapper, ctxWrapper);

        STimer.push("top city");
        predictTopCities(reqWrapper, ctxWrapper);
        STimer.pop();

        STimer.push("faraway city");
        predictFarawayCities(reqWrapper, ctxWrapper);
        STimer.pop();
    }

    /**
     * Check if the normalized query is a city prefix.
     */
    private boolean isCityPrefix(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        // Without an admin dictionary searcher, the prefix test fails, so a multi-token query gets
        // no city prediction.
        AdminDicSearcher searcher = SearcherFactory.getAdminDicSearcher();
        if (null == searcher) {
            return false;
        }
        return searcher.isCityPrefix(ctxWrapper.getContext().getNormalizedQuery());
    }

    /**
     * Walks the nearby preferred list in its stored order and keeps each candidate whose word
     * matches. Only the first candidate for a given normalized name is kept, so two entries
     * sharing a normalized name yield one list element.
     */
    private List<NameCandidate> getNearbyPreferredCitiesByWord(WordSuggestionContext ctx, String word) {
        List<NameCandidate> list = new ArrayList<>();
        Set<String> set = new HashSet<>();

        for (NameCandidate candidate : ctx.getNearbyPreferredCityList()) {
            if (candidate.getWord().equals(word)) {
                if (!set.contains(candidate.getNormalizedName())) {
                    set.add(candidate.getNormalizedName());
                    list.add(candidate);
                }
            }
        }

        return list;
    }

    private boolean isWordFromCapital(WordSuggestionContext ctx, String word) {
        if (ctx.getCapital() == null) {
            return false;
        }

        // Compares the capital's word by exact String equality, so the capital's word is expected
        // to be non-null.
        return ctx.getCapital().getWord().equals(word);
    }

    /**
     * Linear scan; it is true as soon as any metropolis candidate carries exactly this word.
     */
    private boolean isWordFromMetropolis(WordSuggestionContext ctx, String word) {
        for (NameCandidate candidate : ctx.getMetropolisList()) {
            if (candidate.getWord().equals(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each admin word, except those owned by the capital or a metropolis, to its nearby
     * preferred candidates. The LinkedHashMap keeps the admin word iteration order. Words with no
     * preferred candidate get no entry, so the map can be empty even when the admin word set is
     * not.
     */
    private Map<String, List<NameCandidate>> getNearbyCitiesByWord(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        Map<String, List<NameCandidate>> ret = new LinkedHashMap<>();

        for (String word : ctxWrapper.getContext().getAdminWordSet()) {
            if (isWordFromCapital(ctxWrapper.getContext(), word)
                    || isWordFromMetropolis(ctxWrapper.getContext(), word)) {
                continue;
            }

            List<NameCandidate> tmpList = getNearbyPreferredCitiesByWord(ctxWrapper.getContext(), word);
            if (CollectionUtils.isNotEmpty(tmpList)) {
                ret.put(word, tmpList);
            }
        }

        return ret;
    }

    /**
     * For each word, the inherited isTopCity is tried on its candidates in order until one returns
     * true. The break ends only that word's inner loop. The boolean has no other use here, so any
     * effect comes from inside isTopCity.
     */
    private void getNearbyTopCities(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        Map<String, List<NameCandidate>> tmpMap = getNearbyCitiesByWord(reqWrapper, ctxWrapper);

        for (String word : tmpMap.keySet()) {
            List<NameCandidate> tmpList = tmpMap.get(word);
            for (NameCandidate candidate : tmpList) {
                if (isTopCity(reqWrapper, ctxWrapper, candidate)) {
                    break;
                }
            }
        }
    }

    private void predictFarawayCities(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        // The faraway stage runs only if the earlier stages have not hit the timeout or filled the
        // admin word set up to the request limit.
        if (stopPredicting(reqWrapper, ctxWrapper)) {
            return;
        }

        WordSuggestionContext ctx = ctxWrapper.getContext();

        // When configured, the global search is skipped for first-character one-box predictions,
        // leaving only capital, metropolis, nearby and top results.
        if (WordSuggestionConfig.skipFarawayAdminPredictionForFirstChar() && ctx.isOneBoxFirstCharPrediction()) {
            return;
        }

        // Builds a new list so the context's language list is not modified. The empty-string entry
        // adds one more global search after the context languages.
        List<String> langList = new ArrayList<>();
        langList.addAll(ctx.getLangList());
        langList.add("");
        // Each language runs its own search. stopRetrieving inside
        // getCandidatesFromGlobalCityIndex ends only the current language's result loop, so later
        // languages are still searched.
        for (String lang : langList) {
            getCandidatesFromGlobalCityIndex(reqWrapper, ctxWrapper, lang);
        }
    }

    private void predictTopCities(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        if (stopPredicting(reqWrapper, ctxWrapper)) {
            return;
        }

        // Nearby top-city selection runs even in on-board mode, before the per-language top search
        // below.
        getNearbyTopCities(reqWrapper, ctxWrapper);

        // In on-board mode, if any top city was found,
        // we skip predicting top cities by language.
        WordSuggestionContext ctx = ctxWrapper.getContext();
        // In on-board mode a non-empty top list ends this stage here. In other modes the
        // per-language top-city search always follows.
        if (reqWrapper.getRequest().isOnboardMode() && !ctx.getTopCityList().isEmpty()) {
            return;
        }

        // The language cursor is shared with doNearbyPrediction, which loops until no unsearched
        // language remains. Without this reset, hasUnsearchedLanguage would already be false and
        // no top-city search would run.
        ctx.resetSearchLanguageIndex();
        while (ctx.hasUnsearchedLanguage()) {
            getTopCityCandidatesByLanguage(reqWrapper, ctxWrapper);

            ctx.advanceSearchLang();
        }
    }

    private void doNearbyPrediction(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        WordSuggestionContext ctx = ctxWrapper.getContext();
        // Every later step in this stage dereferences the admin tiered geohash
        // (continuePredicting, buildLocalCityPrefixRequest), so a null geohash skips nearby
        // prediction entirely.
        if (ctx.getAdminTieredGeohash() == null) {
            return;
        }

        ctx.resetSearchLanguageIndex();
        while (ctx.hasUnsearchedLanguage()) {
            predictByLanguage(reqWrapper, ctxWrapper);
            ctx.advanceSearchLang();
        }
    }

    private void predictByLanguage(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        WordSuggestionContext ctx = ctxWrapper.getContext();
        // A null current language skips this pass; the caller still advances the cursor.
        String lang = ctx.getCurrentSearchLang();
        if (null == lang) {
            return;
        }

        TieredGeohash tier = ctx.getAdminTieredGeohash();
        // Each language starts again from the first geohash tier. Otherwise a second language
        // would find the tiers already used up by the first.
        tier.resetTier();
        // Each tier runs a preferred-only search and then a nonpreferred search before moving
        // outward. Example: with a limit of 5, if tier 1 adds three words and tier 2 adds two,
        // continuePredicting sees 5 admin words and stops before tier 3.
        while (continuePredicting(reqWrapper, ctxWrapper)) {
            // The push/pop pair brackets one tier's two searches so the trace time is charged to
            // this language and tier.
            STimer.push(buildTimeTraceMsg("nearby city", lang, tier.getCurrentGeohashTier()));
            getNearbyCityCandidates(reqWrapper, ctxWrapper, true);
            getNearbyCityCandidates(reqWrapper, ctxWrapper, false);
            tier.advanceTier();
            STimer.pop();
        }
    }

    /**
     * In on-board mode, retrieval also stops once the admin word count reaches the request limit.
     * Other modes stop only on the list-size total.
     */
    private boolean stopRetrieving(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        if (reqWrapper.getRequest().isOnboardMode()) {
            return retrievedEnoughCities(reqWrapper, ctxWrapper) || hasEnoughCityWords(reqWrapper, ctxWrapper);
        }

        return retrievedEnoughCities(reqWrapper, ctxWrapper);
    }

    private boolean retrievedEnoughCities(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {

        WordSuggestionContext ctx = ctxWrapper.getContext();

        // Only these four lists are summed; the metropolis list and the nearby top list are not
        // counted. Example: 4 preferred + 3 nonpreferred + 2 top + 1 faraway gives 10.
        int sz = ctx.getNearbyPreferredCityList().size() + ctx.getNearbyNonpreferredCityList().size()
                + ctx.getTopCityList().size() + ctx.getFarawayCityList().size();

        if (reqWrapper.getRequest().isOnboardMode()) {
            return sz >= MAX_CITY_COUNT_TO_RETRIEVE;
        }

        return sz >= MAX_CITY_COUNT_TO_RETRIEVE * 5;
    }

    private boolean hasEnoughCityWords(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        // Compares the number of admin words with the request limit; a limit of zero or less makes
        // this true at once.
        return ctxWrapper.getContext().getAdminWordSet().size() >= reqWrapper.getRequest().getLimit();
    }

    private boolean continuePredicting(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        WordSuggestionRequest req = reqWrapper.getRequest();
        WordSuggestionContext ctx = ctxWrapper.getContext();

        // A timeout, or a full admin word set, ends the tier loop, even if unsearched tiers
        // remain.
        if (reqWrapper.isTimeout() || ctx.getAdminWordSet().size() >= req.getLimit()) {
            return false;
        }

        // On-board mode also ends the tier loop on the list-size total.
        if (req.isOnboardMode() && retrievedEnoughCities(reqWrapper, ctxWrapper)) {
            return false;
        }

        // Otherwise the loop continues exactly while the geohash still has tiers left.
        if (ctx.getAdminTieredGeohash().hasUnsearchedTier()) {
            return true;
        }

        return false;
    }

    private void predictCapitalAndMetropolis(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        WordSuggestionContext ctx = ctxWrapper.getContext();
        // Each source is added only when its config flag is on and the context reports that the
        // query matches that kind of name in the current country.
        if (WordSuggestionConfig.preferCapital() && ctx.queryIsCapitalPrefixInCurrentCountry()) {
            addCapital(reqWrapper, ctxWrapper);
        }
        if (WordSuggestionConfig.preferMetropolis() && ctx.queryIsMetroplisInCurrentCountry()) {
            addMetropolis(reqWrapper, ctxWrapper);
        }
    }

    /**
     * Precondition: the capital is non-null, which setResults checks before calling. On a match it
     * emits a CAPITAL sentence and moves the word from wordList to usedWords. The break right
     * after the removal is needed: continuing the for-each over the modified ArrayList would throw
     * ConcurrentModificationException.
     */
    private void setCapital(WordSuggestionContext ctx, List<String> wordList, List<String> usedWords) {
        for (String word : wordList) {
            if (ctx.getCapital().getWord().equals(word)) {
                ctx.addTaggedSentence(SentenceUtils.buildSentence(ctx.getCapital(), RankingType.CAPITAL));
                wordList.remove(word);
                usedWords.add(ctx.getCapital().getWord());
                break;
            }
        }
    }

    private boolean hasMetropolis(WordSuggestionContext ctx, List<String> wordList) {
        for (String word : wordList) {
            if (isWordFromMetropolis(ctx, word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first metropolis whose word matches, or null. A word shared by several
     * metropolis candidates therefore yields only one METROPOLIS sentence.
     */
    private NameCandidate getMetropolisByWord(WordSuggestionContext ctx, String word) {
        for (NameCandidate candidate : ctx.getMetropolisList()) {
            if (candidate.getWord().equals(word)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Emits one METROPOLIS sentence per word that has a metropolis candidate. Removals are
     * deferred to the second loop so wordList is not changed while it is being iterated. usedWords
     * accumulates across stages, so this loop also re-removes earlier words; List.remove on a
     * missing element just returns false.
     */
    private void setMetropolis(WordSuggestionContext ctx, List<String> wordList, List<String> usedWords) {
        for (String word : wordList) {
            NameCandidate tmpCandidate = getMetropolisByWord(ctx, word);
            if (null == tmpCandidate) {
                continue;
            }
            ctx.addTaggedSentence(SentenceUtils.buildSentence(tmpCandidate, RankingType.METROPOLIS));
            usedWords.add(word);
        }

        for (String word : usedWords) {
            wordList.remove(word);
        }
    }

    /**
     * Tells setResults whether any remaining word has a nearby top candidate. Only then is
     * setNearbyTopCities called.
     */
    private boolean hasNearbyTopCity(WordSuggestionContext ctx, List<String> wordList) {
        for (String word : wordList) {
            for (NameCandidate candidate : ctx.getNearbyTopCityList()) {
                if (candidate.getWord().equals(word)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every nearby top candidate with a matching word emits a TOP_ADMIN sentence and appends the
     * word. A word matched by two candidates therefore appears twice in usedWords and is passed to
     * ctx.addWord twice in setResults.
     */
    private void setNearbyTopCities(WordSuggestionContext ctx, List<String> wordList, List<String> usedWords) {
        for (String word : wordList) {
            for (NameCandidate candidate : ctx.getNearbyTopCityList()) {
                if (candidate.getWord().equals(word)) {
                    ctx.addTaggedSentence(SentenceUtils.buildSentence(candidate, RankingType.TOP_ADMIN));
                    usedWords.add(word);
                }
            }
        }

        for (String word : usedWords) {
            wordList.remove(word);
        }
    }

    /**
     * Returns a copy in the list's existing order; no reordering happens here. The same holds for
     * the nonpreferred and top-city versions.
     */
    private List<NameCandidate> sortNearbyPreferredCities(WordSuggestionContext ctx) {
        List<NameCandidate> ret = new ArrayList<>();
        for (NameCandidate candidate : ctx.getNearbyPreferredCityList()) {
            ret.add(candidate);
        }
        return ret;
    }

    private List<NameCandidate> sortNearbyNonpreferredCities(WordSuggestionContext ctx) {
        List<NameCandidate> ret = new ArrayList<>();
        for (NameCandidate candidate : ctx.getNearbyNonpreferredCityList()) {
            ret.add(candidate);
        }
        return ret;
    }

    /**
     * Preferred nearby cities are emitted as TOP_ADMIN before nonpreferred ones as ADMIN. Words
     * already claimed by the capital, a metropolis or a nearby top city are skipped. Words emitted
     * here are not added to usedWords, so the removal loops only remove words claimed earlier.
     */
    private void setNearbyCities(WordSuggestionContext ctx, List<String> wordList, List<String> usedWords) {
        List<NameCandidate> tmpList = sortNearbyPreferredCities(ctx);
        for (NameCandidate candidate : tmpList) {
            if (!usedWords.contains(candidate.getWord())) {
                ctx.addTaggedSentence(SentenceUtils.buildSentence(candidate, RankingType.TOP_ADMIN));
            }
        }

        for (String word : usedWords) {
            wordList.remove(word);
        }

        tmpList = sortNearbyNonpreferredCities(ctx);
        for (NameCandidate candidate : tmpList) {
            if (!usedWords.contains(candidate.getWord())) {
                ctx.addTaggedSentence(SentenceUtils.buildSentence(candidate, RankingType.ADMIN));
            }
        }

        for (String word : usedWords) {
            wordList.remove(word);
        }
    }

    private List<NameCandidate> sortTopCities(WordSuggestionContext ctx) {
        List<NameCandidate> ret = new ArrayList<>();
        for (NameCandidate candidate : ctx.getTopCityList()) {
            ret.add(candidate);
        }
        return ret;
    }

    /**
     * Emits each top city as TOP_ADMIN unless its word was claimed by the capital, a metropolis or
     * a nearby top city. Nearby-city words are not in usedWords, so a word can appear in both
     * stages.
     */
    private void setTopCities(WordSuggestionContext ctx, List<String> wordList, List<String> usedWords) {
        List<NameCandidate> tmpList = sortTopCities(ctx);
        for (NameCandidate c : tmpList) {
            if (!usedWords.contains(c.getWord())) {
                ctx.addTaggedSentence(SentenceUtils.buildSentence(c, RankingType.TOP_ADMIN));
            }
        }

        for (String word : usedWords) {
            wordList.remove(word);
        }
    }

    private void sortFarawayCities(WordSuggestionContext ctx, List<NameCandidate> inCountry,
            List<NameCandidate> outOfCountry) {

        // With a dictionary searcher, each faraway candidate is expanded by retrieveNames, and
        // every returned name is split by isInCurrentCountry. Without a searcher, the faraway list
        // is copied unexpanded into outOfCountry, so everything is emitted as GLOBAL_ADMIN.
        NameSearcher searcher = NameSearcher.getSearcher(CITY_TAG, NameSource.DICTIONARY);
        if (searcher != null) {
            for (NameCandidate c : ctx.getFarawayCityList()) {
                List<NameCandidate> tmpList = searcher.retrieveNames(c);
                for (NameCandidate candidate : tmpList) {
                    if (isInCurrentCountry(ctx, candidate)) {
                        inCountry.add(candidate);
                    } else {
                        outOfCountry.add(candidate);
                    }
                }
            }
        } else {
            outOfCountry.addAll(ctx.getFarawayCityList());
        }
    }

    /**
     * In-country names are emitted as ADMIN before out-of-country names as GLOBAL_ADMIN. Both
     * lists skip only words claimed by the capital, metropolis or nearby-top stages.
     */
    private void setFarawayCities(WordSuggestionContext ctx, List<String> wordList, List<String> usedWords) {
        List<NameCandidate> inCountry = new ArrayList<>();
        List<NameCandidate> outOfCountry = new ArrayList<>();
        sortFarawayCities(ctx, inCountry, outOfCountry);

        for (NameCandidate candidate : inCountry) {
            if (!usedWords.contains(candidate.getWord())) {
                ctx.addTaggedSentence(SentenceUtils.buildSentence(candidate, RankingType.ADMIN));
            }
        }

        for (String word : usedWords) {
            wordList.remove(word);
        }

        for (NameCandidate candidate : outOfCountry) {
            if (!usedWords.contains(candidate.getWord())) {
                ctx.addTaggedSentence(SentenceUtils.buildSentence(candidate, RankingType.GLOBAL_ADMIN));
            }
        }

        for (String word : usedWords) {
            wordList.remove(word);
        }
    }

    /**
     * All six lists feed the diacritic-name set, including the metropolis list. Only the other
     * five are pruned, so metropolis names can cause removals elsewhere but are never removed
     * themselves.
     */
    private void filterName(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        WordSuggestionContext ctx = ctxWrapper.getContext();
        List<NameCandidate> tmpList = new ArrayList<>();
        tmpList.addAll(ctx.getMetropolisList());
        tmpList.addAll(ctx.getNearbyPreferredCityList());
        tmpList.addAll(ctx.getNearbyNonpreferredCityList());
        tmpList.addAll(ctx.getNearbyTopCityList());
        tmpList.addAll(ctx.getTopCityList());
        tmpList.addAll(ctx.getFarawayCityList());

        Set<String> diacriticNames = Util.getNamesContainDiacriticChars(tmpList);
        filterName(diacriticNames, ctx.getNearbyPreferredCityList());
        filterName(diacriticNames, ctx.getNearbyNonpreferredCityList());
        filterName(diacriticNames, ctx.getNearbyTopCityList());
        filterName(diacriticNames, ctx.getTopCityList());
        filterName(diacriticNames, ctx.getFarawayCityList());
    }

    /**
     * Collects matches first and removes them in a second pass so the list is not modified during
     * the for-each. Each remove drops the first equal element; the contains check skips elements
     * already removed.
     */
    private void filterName(Set<String> diacriticNames, List<NameCandidate> candidates) {
        List<NameCandidate> filteredCandidates = new ArrayList<>();
        for (NameCandidate candidate : candidates) {
            if (diacriticNames.contains(candidate.getNormalizedName())) {
                filteredCandidates.add(candidate);
            }
        }

        for (NameCandidate filtered : filteredCandidates) {
            if (candidates.contains(filtered)) {
                candidates.remove(filtered);
            }
        }
    }

    private void setResults(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        // Filtering runs before any sentence is built, so removed candidates produce neither
        // sentences nor tagged candidates.
        filterName(reqWrapper, ctxWrapper);

        WordSuggestionContext ctx = ctxWrapper.getContext();
        // A copy of the admin words, so the removals below leave the context's admin word set
        // untouched.
        List<String> wordList = new ArrayList<>(ctx.getAdminWordSet());
        List<String> usedWords = new ArrayList<>();

        // The claiming order is capital, then metropolis, then nearby top cities. Only these three
        // stages add to usedWords, and the later stages skip any word they claimed.
        if (ctx.getCapital() != null) {
            setCapital(ctx, wordList, usedWords);
        }

        if (hasMetropolis(ctx, wordList)) {
            setMetropolis(ctx, wordList, usedWords);
        }

        if (hasNearbyTopCity(ctx, wordList)) {
            setNearbyTopCities(ctx, wordList, usedWords);
        }

        setNearbyCities(ctx, wordList, usedWords);
        setTopCities(ctx, wordList, usedWords);
        setFarawayCities(ctx, wordList, usedWords);

        // Only words from the capital, metropolis and nearby-top stages are registered with
        // addWord, once per entry in usedWords.
        for (String word : usedWords) {
            ctx.addWord(word);
        }

        // Debug output is logged after filtering, so it shows the pruned lists.
        if (reqWrapper.isDebug()) {
            logDebugInfo(reqWrapper, ctxWrapper);
        }

        // The three nearby lists go in as local candidates, top cities as top candidates, and
        // faraway cities as global candidates, all under Tag.CITY.
        ctx.addLocalCandidates(Tag.CITY, ctx.getNearbyPreferredCityList());
        ctx.addLocalCandidates(Tag.CITY, ctx.getNearbyNonpreferredCityList());
        ctx.addLocalCandidates(Tag.CITY, ctx.getNearbyTopCityList());
        ctx.addTopCandidates(Tag.CITY, ctx.getTopCityList());
        ctx.addGlobalCandidates(Tag.CITY, ctx.getFarawayCityList());
    }

    /**
     * The capital is the first name in the current country's capital list for which
     * buildNameCandidate returns a candidate for the query. That candidate is marked top, stored
     * and registered as an admin word, and later names are ignored.
     */
    private void addCapital(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        WordSuggestionContext ctx = ctxWrapper.getContext();
        String query = ctx.getNormalizedQuery();
        for (String name : ctx.getCapitalNamesInCurrentCountry()) {
            NameCandidate candidate = NameCandidateUtils.buildNameCandidate(name, Tag.TOP_CITY, query,
                    NameSource.KNOWLEDGE);
            if (null != candidate) {
                candidate.setTopCandidate();
                ctx.setCapital(candidate);
                ctx.addAdminWord(candidate.getWord());
                break;
            }
        }
    }

    /**
     * Unlike addCapital, there is no break: every name in every inner list that yields a candidate
     * is marked top, added to the metropolis list and registered as an admin word.
     */
    private void addMetropolis(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        WordSuggestionContext ctx = ctxWrapper.getContext();
        List<List<String>> nameList = ctx.getMetropolisNamesInCurrentCountry();
        String query = ctx.getNormalizedQuery();
        for (List<String> list : nameList) {
            for (String name : list) {
                NameCandidate candidate = NameCandidateUtils.buildNameCandidate(name, Tag.TOP_CITY, query,
                        NameSource.KNOWLEDGE);
                if (null == candidate) {
                    continue;
                }
                candidate.setTopCandidate();
                ctx.addMetropolis(candidate);
                ctx.addAdminWord(candidate.getWord());
            }
        }
    }

    private boolean hasPreferredCandidate(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        return !ctxWrapper.getContext().getNearbyPreferredCityList().isEmpty();
    }

    private boolean skipNonpreferredPrediction(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper, boolean preferredOnly) {
        /*
         * A preferred-only query is never skipped. A nonpreferred query is skipped once preferred candidates exist
         * and no nonpreferred query is needed.
         */
        if (preferredOnly) {
            return false;
        }

        // Both conditions must hold. With no preferred candidate yet, the nonpreferred search
        // always runs.
        return hasPreferredCandidate(reqWrapper, ctxWrapper)
                && noNeedToQueryNonpreferred(reqWrapper, ctxWrapper);
    }

    /**
     * Searches the current geohash tier in the current language for either preferred or
     * nonpreferred cities. A false from prefixSearch means there are no results to iterate. Each
     * hit is marked nearby, stored in the matching list, and its word is added to the admin words.
     */
    private void getNearbyCityCandidates(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper, boolean preferredOnly) {
        if (skipNonpreferredPrediction(reqWrapper, ctxWrapper, preferredOnly)) {
            return;
        }

        WordSuggestionContext ctx = ctxWrapper.getContext();

        NameSearcher searcher = NameSearcher.getSearcher(Tag.CITY, NameSource.DICTIONARY);
        if (null == searcher) {
            return;
        }

        NameSearcherRequest searcherReq = buildLocalCityPrefixRequest(reqWrapper, ctxWrapper, preferredOnly);

        if (!searcher.prefixSearch(searcherReq)) {
            return;
        }

        List<NameCandidate> candidateList = new ArrayList<>();

        while (searcher.hasNext()) {
            NameCandidate candidate = searcher.next();
            candidate.setNearbyCandidate();

            if (preferredOnly) {
                ctx.addNearbyPreferredCity(candidate);
            } else {
                ctx.addNearbyNonpreferredCity(candidate);
            }
            ctx.addAdminWord(candidate.getWord());

            if (reqWrapper.isDebug()) {
                candidateList.add(candidate);
            }

            // Checked after each add, so the candidate that reaches the cap is kept. Example: in
            // on-board mode with a cap of 10 and 9 stored candidates, the 10th is added and then
            // the loop breaks.
            if (stopRetrieving(reqWrapper, ctxWrapper)) {
                break;
            }
        }

        if (reqWrapper.isDebug()) {
            logSearchResult(searcherReq, candidateList);
        }
    }

    /**
     * The local request is limited to the current geohash tier and the current search language,
     * searches local entries only, and asks for either preferred or nonpreferred names, never
     * both.
     */
    private NameSearcherRequest buildLocalCityPrefixRequest(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper, boolean preferredOnly) {
        WordSuggestionContext ctx = ctxWrapper.getContext();

        NameSearcherRequest req = new NameSearcherRequest();
        setQuery(reqWrapper, ctxWrapper, req);
        setAnchorPoint(reqWrapper, ctxWrapper, req);
        req.setGeohashList(ctx.getAdminTieredGeohash().getCurrentGeohashTier());
        setLocale(reqWrapper, ctxWrapper, req);
        req.addLanguage(ctx.getCurrentSearchLang());
        setLangContext(reqWrapper, ctxWrapper, req);
        setLocationContext(reqWrapper, ctxWrapper, req);
        req.setSearchInLocalOnly();

        if (preferredOnly) {
            req.setSearchPreferredOnly();
        } else {
            req.setSearchNonPreferredOnly();
        }

        return req;
    }

    /**
     * Unlike the local request, this one has no geohash list and no language or location context.
     * It carries only the query, anchor point, locale, one language and the top-only flag.
     */
    private NameSearcherRequest buildTopCityRequest(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper, String lang) {
        NameSearcherRequest req = new NameSearcherRequest();
        setQuery(reqWrapper, ctxWrapper, req);
        setAnchorPoint(reqWrapper, ctxWrapper, req);
        setLocale(reqWrapper, ctxWrapper, req);
        req.addLanguage(lang);
        req.setSearchInTopOnly();
        return req;
    }

    private void getTopCityCandidatesByLanguage(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        WordSuggestionContext ctx = ctxWrapper.getContext();

        // Reads the cursor language that predictTopCities advances. A null language or a missing
        // searcher skips this pass.
        String lang = ctx.getCurrentSearchLang();

        NameSearcher searcher = NameSearcher.getSearcher(CITY_TAG, NameSource.DICTIONARY);
        if (null == searcher || null == lang) {
            return;
        }

        NameSearcherRequest searcherReq = buildTopCityRequest(reqWrapper, ctxWrapper, lang);
        if (!searcher.prefixSearch(searcherReq)) {
            return;
        }

        while (searcher.hasNext()) {
            NameCandidate candidate = searcher.next();
            candidate.setTopCandidate();
            ctx.addAdminWord(candidate.getWord());

            // In-country hits go to the top list. Out-of-country hits always go to the faraway
            // list, and also to the top list when they are a capital or metropolis, so such a hit
            // is stored twice.
            if (isInCountry(ctxWrapper, candidate)) {
                ctx.addTopCity(candidate);
            } else {
                if (isCapital(candidate) || isMetropolis(candidate)) {
                    ctx.addTopCity(candidate);
                }

                ctx.addFarawayCity(candidate);
            }

            if (stopRetrieving(reqWrapper, ctxWrapper)) {
                break;
            }
        }
    }

    /**
     * Global-only counterpart of the top-city request, used by getCandidatesFromGlobalCityIndex
     * for each language, including the empty-string entry.
     */
    @Override
    protected NameSearcherRequest buildPrefixGlobalAdminRequest(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper, String lang) {
        NameSearcherRequest req = new NameSearcherRequest();
        setQuery(reqWrapper, ctxWrapper, req);
        setAnchorPoint(reqWrapper, ctxWrapper, req);
        setLocale(reqWrapper, ctxWrapper, req);
        req.addLanguage(lang);
        req.setSearchInGlobalOnly();
        return req;
    }

    private void getCandidatesFromGlobalCityIndex(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper, String lang) {
        WordSuggestionContext ctx = ctxWrapper.getContext();

        NameSearcher searcher = NameSearcher.getSearcher(CITY_TAG, NameSource.DICTIONARY);
        if (null == searcher || null == lang) {
            return;
        }

        NameSearcherRequest searcherReq = buildPrefixGlobalAdminRequest(reqWrapper, ctxWrapper, lang);
        if (!searcher.prefixSearch(searcherReq)) {
            return;
        }

        // Every global hit is marked global and goes to the faraway list. stopRetrieving ends this
        // language's loop early once the list totals, or in on-board mode the word count, are
        // reached.
        while (searcher.hasNext()) {
            NameCandidate candidate = searcher.next();
            candidate.setGlobalCandidate();

            ctx.addFarawayCity(candidate);
            ctx.addAdminWord(candidate.getWord());

            if (stopRetrieving(reqWrapper, ctxWrapper)) {
                break;
            }
        }
    }

    /**
     * Applies the same timeout and word-limit tests as continuePredicting, without the on-board
     * list-size test or the geohash tier test, so it also works when there is no tiered geohash.
     */
    private boolean stopPredicting(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        if (reqWrapper.isTimeout()) {
            return true;
        }

        if (ctxWrapper.getContext().getAdminWordSet().size() >= reqWrapper.getRequest().getLimit()) {
            return true;
        }

        return false;
    }

    /**
     * Writes counts and entries through STimer.verbose. The index i is reused and reset by each
     * loop. Nearby preferred and nonpreferred entries also carry their geohash after an @ sign.
     */
    private void logDebugInfo(RequestWrapper<WordSuggestionRequest> reqWrapper,
            ContextWrapper<WordSuggestionContext> ctxWrapper) {
        WordSuggestionContext ctx = ctxWrapper.getContext();
        STimer.verbose("word count", ctx.getAdminWordSet().size());
        int i = 0;
        for (String word : ctx.getAdminWordSet()) {
            STimer.verbose("word " + i++, word);
        }

        if (ctx.getCapital() != null) {
            STimer.verbose("capital", ctx.getCapital().getNormalizedName());
        }

        STimer.verbose("metropolis cities count", ctx.getMetropolisList().size());
        for (i = 0; i < ctx.getMetropolisList().size(); i++) {
            NameCandidate candidate = ctx.getMetropolisList().get(i);
            STimer.verbose("metropolis city " + i, candidate.getNormalizedName());
        }

        STimer.verbose("preferred cities count", ctx.getNearbyPreferredCityList().size());
        for (i = 0; i < ctx.getNearbyPreferredCityList().size(); i++) {
            NameCandidate candidate = ctx.getNearbyPreferredCityList().get(i);
            STimer.verbose("preferred city " + i, candidate.getNormalizedName() + "@" + candidate.getGeohash());
        }

        STimer.verbose("nonpreferred cities count", ctx.getNearbyNonpreferredCityList().size());
        for (i = 0; i < ctx.getNearbyNonpreferredCityList().size(); i++) {
            NameCandidate candidate = ctx.getNearbyNonpreferredCityList().get(i);
            STimer.verbose("nonpreferred city " + i, candidate.getNormalizedName() + "@" + candidate.getGeohash());
        }

        STimer.verbose("top cities count", ctx.getTopCityList().size());
        for (i = 0; i < ctx.getTopCityList().size(); i++) {
            NameCandidate candidate = ctx.getTopCityList().get(i);
            STimer.verbose("top city " + i, candidate.getNormalizedName());
        }

        STimer.verbose("faraway cities count", ctx.getFarawayCityList().size());
        for (i = 0; i < ctx.getFarawayCityList().size(); i++) {
            NameCandidate candidate = ctx.getFarawayCityList().get(i);
            STimer.verbose("faraway city " + i, candidate.getNormalizedName());
        }
    }
}
