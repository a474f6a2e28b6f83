/*
 * Predicts admin-level names for a one-box query and adds them to the context's tagged sentences.
 * When the word count is zero or less and big-to-small is enabled, predict prefix-searches country
 * names in every context language. If none of the resulting admin sentences holds a country, it
 * looks for leading word spans of the query that are exact country names. For each such span it
 * fills the context's admin sentence list through a cascade: capitals, then metropolises, then top
 * admins, then admins. setResults then copies every admin sentence into the tagged sentence list.
 * Every stage both reads and writes the admin sentence list.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.config.WordSuggestionConfig;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Span;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Word;
import com.fenvovel.onboard.search.wordsuggestion.ranking.RankingType;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcher;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcherRequest;
import com.fenvovel.onboard.search.wordsuggestion.util.CapitalList;
import com.fenvovel.onboard.search.wordsuggestion.util.MetropolisUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.NameCandidateUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.SentenceUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;
import com.fenvovel.search.knowledge.country.CountryKnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.country.CountryKnowledgeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class OneBoxAdminPrediction extends PredictionCommand {

    public OneBoxAdminPrediction() {
        // Clears the inherited timeoutCheck flag. predictAdminByCountry still checks
        // requestWrapper.isTimeout itself before the metropolis stage.
        timeoutCheck = false;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            ResponseWrapper<WordSuggestionResponse> responseWrapper) {
        WordSuggestionRequest request = requestWrapper.getRequest();
        // Without admin dictionary index data there is nothing to predict against, so the command
        // is skipped before the auto-only and auto-suggestion checks.
        if (!contextWrapper.getContext().hasAdminDictIndexData()) {
            return true;
        }

        if (request.isWordFromAutoOnly()) {
            return true;
        }

        if (skipForAutoSuggestion(requestWrapper)) {
            return true;
        }

        return false;
    }

    @Override
    protected void doExecute(RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            ResponseWrapper<WordSuggestionResponse> responseWrapper) throws SearchFlowException {
        // The order matters: predict fills the context's admin sentence list and setResults then
        // copies it, including any entries that were already there.
        predict(requestWrapper, contextWrapper);
        setResults(requestWrapper, contextWrapper);
    }

    private void setResults(RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();
        List<Sentence> taggedAdmin = context.getTaggedAdminSentenceList();
        for (Sentence sentence : taggedAdmin) {
            context.addTaggedSentence(sentence);
        }
    }

    private void predict(RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper) {
        if (needPredictCountry(requestWrapper, contextWrapper)) {
            predictCountry(requestWrapper, contextWrapper);
        }
        // The leading-country cascade runs only when no admin sentence already holds a COUNTRY
        // entity, which can include sentences just added by predictCountry.
        if (!hasCountryResult(requestWrapper, contextWrapper)) {
            if (needPredictAdminByLeadingCountry(requestWrapper, contextWrapper)) {
                List<Sentence> tagList = getCountryTaggedSentence(requestWrapper, contextWrapper);
                for (Sentence sentence : tagList) {
                    predictAdminByCountry(requestWrapper, contextWrapper, sentence);
                }
            }
        }
    }

    private boolean hasCountryResult(RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper) {
        List<Sentence> taggedList = contextWrapper.getContext().getTaggedAdminSentenceList();
        for (Sentence sentence : taggedList) {
            if (SentenceUtils.containsEntity(sentence, Tag.COUNTRY)) {
                return true;
            }
        }
        return false;
    }

    private boolean needPredictAdminByLeadingCountry(
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper) {
        int wordCount = contextWrapper.getContext().getWordCount();
        // This is the same test as needPredictCountry, so country prediction and prediction from a
        // leading country are switched on and off together.
        if (wordCount <= 0 && WordSuggestionConfig.supportBigToSmall()) {
            return true;
        }
        return false;
    }

    private List<Sentence> getCountryTaggedSentence(
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper) {
        List<Sentence> sentenceList = new ArrayList<Sentence>();
        Sentence input = new Sentence(contextWrapper.getContext().getOneBoxQuery());
        List<Word> words = input.getWords();
        // Only the end of the span grows, so the candidates are query prefixes. For "united states
        // new" the loop tries "united", "united states" and "united states new".
        Span span = new Span(0, 1);
        while (span.getEnd() <= words.size()) {
            String country = Util.joinWordForQuery(words, " ", span.getStart(), span.getEnd());
            if (isCountry(requestWrapper, contextWrapper, country)) {
                // The tags are set on the shared input words, so each later match covers the words
                // of earlier matches too.
                for (int i = span.getStart(); i < span.getEnd(); i++) {
                    words.get(i).setTag(Tag.COUNTRY);
                }
                // A copy with its own words, so a longer country span does not retag this one.
                sentenceList.add(SentenceUtils.cloneSentence(input, input.size()));
            }
            span.incrementEnd();
        }
        return sentenceList;
    }

    /**
     * if the query exist in knowledge country
     * 
     * @param requestWrapper
     * @param contextWrapper
     * @param query
     * @return
     */
    private boolean isCountry(RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper, String query) {
        // Each context language is tried on its own with an exact search, and the first hit
        // returns true. A missing searcher or an empty language list gives false.
        NameSearcherRequest nsRequest = new NameSearcherRequest();
        NameSearcher searcher = NameSearcher.getSearcher(Tag.COUNTRY, NameSource.KNOWLEDGE);
        if (null == searcher) {
            return false;
        }
        nsRequest.setQuery(query);
        List<String> languages = contextWrapper.getContext().getLangList();
        for (String lang : languages) {
            nsRequest.clearLangList();
            nsRequest.addLanguage(lang);
            if (searcher.exactSearch(nsRequest)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The name is looked up in the country knowledge repository and turned into an ACCountry
     * through its ISO3 code. An empty or unknown name gives null.
     */
    private ACCountry getCountry(String name) {
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        CountryKnowledgeType countryType = CountryKnowledgeRepositoryFactory
                .getCountryKnowledgeRepository().getCountry(name);
        if (null == countryType) {
            return null;
        }
        return ACCountry.parseBasicCountry(countryType.getIso3_code());
    }

    protected List<NameCandidate> getExactTopAdminNames(
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper, String name, String lang) {
        // Tags in the inherited adminList are tried in order, and the first tag that yields any
        // exact match wins.
        for (Tag adminTag : adminList) {
            List<NameCandidate> list = getExactTopAdminNames(requestWrapper, contextWrapper, name,
                    lang, adminTag);
            if (!list.isEmpty()) {
                return list;
            }
        }
        return new ArrayList<NameCandidate>();
    }

    protected List<NameCandidate> getExactTopAdminNames(
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper, String name, String lang, Tag tag) {
        List<NameCandidate> list = new ArrayList<NameCandidate>();
        NameSearcher searcher = NameSearcher.getSearcher(tag, NameSource.DICTIONARY);
        if (null == searcher) {
            return list;
        }
        NameSearcherRequest nameRequest = buildExactTopAdminRequest(requestWrapper, contextWrapper,
                name, lang);
        // Every exact hit is collected, and the list is passed through filterNameByDiacriticChar
        // before it is returned.
        if (searcher.exactSearch(nameRequest)) {
            while (searcher.hasNext()) {
                list.add(searcher.next());
            }
        }
        return Util.filterNameByDiacriticChar(list);
    }

    protected List<NameCandidate> getMetropolis(
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper, List<String> names) {
        // The names are treated as alternatives. Each name is tried in every context language, and
        // the first non-empty result is returned.
        for (String name : names) {
            List<String> langs = contextWrapper.getContext().getLangList();
            for (String lang : langs) {
                List<NameCandidate> list = getExactTopAdminNames(requestWrapper, contextWrapper,
                        name, lang);
                if (!list.isEmpty()) {
                    return list;
                }
            }
        }
        return new ArrayList<NameCandidate>();
    }

    private void predictAdminByCountry(RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper, Sentence sentence) {
        WordSuggestionContext context = contextWrapper.getContext();
        // The tagged text is looked up as a country. The untagged text is the prefix that every
        // later stage matches against.
        String taggedQuery = sentence.getTaggedQuery();
        ACCountry country = getCountry(taggedQuery);
        if (null == country) {
            return;
        }
        String input = sentence.getUntaggedQuery();
        // The capital and metropolis lists are keyed by the primary language; without one, this
        // sentence adds no candidates at all.
        String lang = context.getPrimaryLanguage();
        if (null == lang) {
            return;
        }
        List<NameCandidate> capitals = getCapital(country, lang, input);
        for (NameCandidate capcity : capitals) {
            // Each candidate is added to its own clone of the sentence, giving one admin sentence
            // per candidate.
            Sentence temp = sentence.cloneKnownWords();
            temp.addNameCandidate(capcity);
            temp.setRankingType(RankingType.CAPITAL);
            context.addTaggedAdminSentenceList(temp);
        }
        // if all capital cities are matched completely, no prefix checking for framework
        if (!capitals.isEmpty() && input.isEmpty()) {
            return;
        }
        // The timeout is checked only here, so capitals are always added but the later, broader
        // stages are skipped once time runs out.
        if (requestWrapper.isTimeout()) {
            return;
        }
        List<NameCandidate> metropolis = getMetropolis(requestWrapper, contextWrapper, country,
                lang, input);
        for (NameCandidate candidate : metropolis) {
            Sentence temp = sentence.cloneKnownWords();
            temp.addNameCandidate(candidate);
            temp.setRankingType(RankingType.METROPOLIS);
            context.addTaggedAdminSentenceList(temp);
        }
        // next city if no metropolis
        if (!context.getTaggedAdminSentenceList().isEmpty()) {
            return;
        }

        List<NameCandidate> topAdmins = getTopAdmin(requestWrapper, contextWrapper, country, input);

        for (NameCandidate nameCandidate : topAdmins) {
            Sentence nextSentence = sentence.cloneKnownWords();
            nextSentence.addNameCandidate(nameCandidate);
            nextSentence.setRankingType(RankingType.TOP_ADMIN);
            context.addTaggedAdminSentenceList(nextSentence);
        }
        // Plain admins are searched only when the whole admin list is still empty after the
        // top-admin stage.
        if (!context.getTaggedAdminSentenceList().isEmpty()) {
            return;
        }

        List<NameCandidate> admins = getAdmin(requestWrapper, contextWrapper, country, input);
        for (NameCandidate nameCandidate : admins) {
            Sentence nextSentence = sentence.cloneKnownWords();
            nextSentence.addNameCandidate(nameCandidate);
            nextSentence.setRankingType(RankingType.ADMIN);
            context.addTaggedAdminSentenceList(nextSentence);
        }

    }

    /**
     * Capitals of the country in the given language that match the input prefix become TOP_CITY
     * candidates from knowledge. Names for which no candidate can be built are dropped.
     */
    private List<NameCandidate> getCapital(ACCountry country, String lang, String input) {
        CapitalList capitalList = CapitalList.getInstance();
        List<String> names = capitalList.getCapitalByPrefix(country, lang, input);
        List<NameCandidate> candidates = new ArrayList<NameCandidate>();
        for (String name : names) {
            NameCandidate candidate = NameCandidateUtils.buildNameCandidate(name, Tag.TOP_CITY,
                    input, NameSource.KNOWLEDGE);
            if (null != candidate) {
                candidates.add(candidate);
            }
        }
        return candidates;
    }

    private List<NameCandidate> getMetropolis(RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper, ACCountry country, String lang,
            String input) {
        MetropolisUtils metropolisUtils = MetropolisUtils.getInstance();
        // Each inner list is a group of alternative names for one metropolis. Each group adds at
        // most the first non-empty match, and the results of all groups are joined.
        List<List<String>> metropolisList = metropolisUtils.getMetropolisListByPrefix(country,
                lang, input);
        List<NameCandidate> result = new ArrayList<NameCandidate>();
        for (List<String> list : metropolisList) {
            List<NameCandidate> candidates = getMetropolis(requestWrapper, contextWrapper, list);
            if (!candidates.isEmpty()) {
                result.addAll(candidates);
            }
        }
        return result;
    }

    /**
     * Languages are tried in context order. Prefix matches outside the country are dropped, and
     * the first language with any match left wins. With languages [deu, eng], where deu matches
     * three names none of which lie in the country and eng matches two that do, those two are
     * returned.
     */
    private List<NameCandidate> getTopAdmin(RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper, ACCountry country, String input) {
        List<NameCandidate> result = new ArrayList<NameCandidate>();
        List<String> langs = contextWrapper.getContext().getLangList();
        Iterator<String> iterator = langs.iterator();
        while (iterator.hasNext()) {
            List<NameCandidate> candidates = getTopAdminByPrefix(input, iterator.next());
            for (NameCandidate candidate : candidates) {
                if (isInCountry(country, candidate)) {
                    result.add(candidate);
                }
            }
            if (!result.isEmpty()) {
                return result;
            }
        }
        return result;
    }

    private List<NameCandidate> getAdmin(RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper, ACCountry country, String input) {
        List<NameCandidate> result = new ArrayList<NameCandidate>();
        List<String> langs = new ArrayList<String>();
        langs.addAll(contextWrapper.getContext().getLangList());
        // After every context language has been tried, one more lookup is made with an empty
        // language string.
        langs.add("");
        for (String lang : langs) {
            List<NameCandidate> candidates = getAdminByPrefix(requestWrapper, contextWrapper,
                    input, lang);
            for (NameCandidate candidate : candidates) {
                if (isInCountry(country, candidate)) {
                    result.add(candidate);
                }
            }
            if (!result.isEmpty()) {
                return result;
            }
        }
        return result;
    }

    private boolean needPredictCountry(RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper) {
        int wordCount = contextWrapper.getContext().getWordCount();
        if (wordCount <= 0 && WordSuggestionConfig.supportBigToSmall()) {
            return true;
        }
        return false;
    }

    /**
     * Hits from every language are added, not just those of the first language with results, and
     * each one becomes its own sentence with ADMIN ranking.
     */
    private void predictCountry(RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();
        NameSearcherRequest searchRequest = new NameSearcherRequest();
        NameSearcher searcher = NameSearcher.getSearcher(Tag.COUNTRY, NameSource.KNOWLEDGE);
        if (null == searcher) {
            return;
        }
        // The query is filled in through the inherited setQuery before the per-language loop
        // reuses the same request.
        setQuery(requestWrapper, contextWrapper, searchRequest);
        List<String> langList = context.getLangList();
        for (String lang : langList) {
            searchRequest.clearLangList();
            searchRequest.addLanguage(lang);
            if (searcher.prefixSearch(searchRequest)) {
                while (searcher.hasNext()) {
                    NameCandidate next = searcher.next();
                    context.addTaggedAdminSentenceList(SentenceUtils.buildSentence(next,
                            RankingType.ADMIN));
                }
            }
        }
    }
}
