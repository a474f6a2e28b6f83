/*
 * Final step that turns the context's tagged sentences into response results. It sorts the
 * sentences with ScoreUtils and decides once whether to show whole phrases instead of matched
 * words. It then walks the sentences in order: each one is matched against the query sentence,
 * mismatches are skipped, and each match becomes a result that is either merged into an equal
 * existing result or added, until the request limit is reached. Afterwards it may rerank for
 * accented characters, tags personalized results with P13N=1, stores request, context and response
 * in WordSuggestionCache, and copies the context log into debug info. The phrase decision counts
 * entities, distinct matched words and names over the same sentence list.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands;

import com.fenvovel.entity.service.model.v4.abtesting.FeatureContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.tag.TagQ;
import com.fenvovel.onboard.commons.tag.TagQueries;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.wordsuggestion.cache.WordSuggestionCache;
import com.fenvovel.onboard.search.wordsuggestion.config.WordSuggestionConfig;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResult;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.MatchType;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.TaggedNameMap;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WordMatchResult;
import com.fenvovel.onboard.search.wordsuggestion.ranking.ScoreUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.AutoSuggestionUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.SentenceUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;
import com.fenvovel.search.commons.types.SearchComponent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ResultBuilder
        extends SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse> {
    /**
     * Feature key to read from the request's FeatureContext.
     */
    private static final String PHRASE_PREDICTION = "ws.phrase_prediction";
    /**
     * The feature counts as on only when the value read for PHRASE_PREDICTION equals this string,
     * ignoring case.
     */
    private static final String PHRASE_PREDICTION_ENABLE = "ws.phrase_prediction.enable";

    public ResultBuilder() {
        // Clears the inherited timeoutCheck flag for every ResultBuilder instance.
        timeoutCheck = false;
    }

    @Override
    protected void doExecute(final RequestWrapper<WordSuggestionRequest> requestWrapper, final ContextWrapper<WordSuggestionContext> contextWrapper,
            final ResponseWrapper<WordSuggestionResponse> responseWrapper) throws SearchFlowException {
        WordSuggestionRequest request = requestWrapper.getRequest();
        WordSuggestionContext context = contextWrapper.getContext();
        WordSuggestionResponse response = responseWrapper.getResponse();

        // Runs before buildResult, so the debug output shows sentences in their order before
        // sorting.
        logSentences(requestWrapper, contextWrapper);

        buildResult(requestWrapper, contextWrapper, responseWrapper);

        // Caching happens after results are built, merged, reranked and personalized-tagged.
        WordSuggestionCache.getInstance().set(request, context, response);

        response.setDebugInfo(context.getLogMessage());
    }

    /**
     * Returns true for a null component and for any component other than AUTOSUGGEST; the flag is
     * passed to response.hasResult to decide what counts as a duplicate.
     */
    private boolean dedupEntityName(WordSuggestionRequest request) {
        SearchComponent component = request.getSearchComponent();
        if (null == component) {
            return true;
        }
        return !SearchComponent.AUTOSUGGEST.equals(component);
    }

    /**
     * Replaces the matched word with the sentence's phrase taken at the matched word index.
     */
    private void updatePhrase(WordMatchResult matchWordResult, Sentence sentence) {
        String phrase = sentence.getPhrase(matchWordResult.getMatchedWordIndex());
        matchWordResult.setWord(phrase);
    }

    private void logSentences(final RequestWrapper<WordSuggestionRequest> requestWrapper, final ContextWrapper<WordSuggestionContext> contextWrapper) {
        if (requestWrapper.isDebug()) {
            WordSuggestionContext wordSugCtx = contextWrapper.getContext();
            List<Sentence> sentences = wordSugCtx.getTaggedSentenceList();
            STimer.verbose("sentence count", sentences.size());

            for (int i = 0; i < sentences.size(); i++) {
                Sentence sentence = sentences.get(i);
                STimer.verbose("sentence count " + i, buildDebugString(sentence));
            }
        }
    }

    private String buildDebugString(Sentence sentence) {
        StringBuilder builder = new StringBuilder();
        builder.append("sentence=").append(sentence.getNormalizedString()).append("; ");
        builder.append("type=").append(sentence.getRankingType()).append("; ");
        builder.append("score=").append(sentence.getRankingScore()).append("; ");
        // A sentence with no data source is labelled "dict"; any data source is labelled "auto".
        if (sentence.getDataSource() == null) {
            builder.append("source=").append("dict").append(";");
        } else {
            builder.append("source=").append("auto").append(";");
        }
        return builder.toString();
    }

    private void buildResult(final RequestWrapper<WordSuggestionRequest> requestWrapper, final ContextWrapper<WordSuggestionContext> contextWrapper,
            final ResponseWrapper<WordSuggestionResponse> responseWrapper) {
        WordSuggestionRequest request = requestWrapper.getRequest();
        WordSuggestionContext context = contextWrapper.getContext();
        WordSuggestionResponse response = responseWrapper.getResponse();

        List<Sentence> sentenceList = context.getTaggedSentenceList();
        // The loop below stops at the limit, so this order decides which sentences become results.
        ScoreUtils.sort(sentenceList);

        // Worked out once before the loop; it runs its own pass over all sentences, including
        // updateSentence and matching, to count words.
        boolean shouldDisplayPhrase = shouldDisplayPhrase(requestWrapper, contextWrapper);
        boolean dedupEntityName = dedupEntityName(request);

        Sentence querySentence = context.getQuerySentence();
        for (Sentence sentence : sentenceList) {
            // The sentence is updated before matching, so getMatchWord sees its updated state.
            SentenceUtils.updateSentence(sentence);

            WordMatchResult matchWordResult = Util.getMatchWord(querySentence, sentence);
            if (matchWordResult.getType().equals(MatchType.MISMATCH)) {
                continue;
            }
            if (shouldDisplayPhrase) {
                updatePhrase(matchWordResult, sentence);
            }

            STimer.push(sentence.getNormalizedString());
            WordSuggestionResult result = buildWordResult(sentence, matchWordResult);
            // An equal existing result absorbs this one through mergeResult, so merges never grow
            // the result count; only addResult moves toward the limit.
            if (response.hasResult(result, dedupEntityName)) {
                response.mergeResult(result);
            } else {
                response.addResult(result);
            }
            STimer.pop();
            // Checked after each add or merge, never after a skipped mismatch. With limit 5 the
            // loop ends once 5 results exist; with limit 0 it ends after the first matched
            // sentence.
            if (stopBuilding(request, response)) {
                break;
            }
        }

        // Reranking happens after the limit cut, so it only reorders results that were kept.
        if(context.hasAccentedCharsInOneBoxQuery()){
            ScoreUtils.rerankingByAccentChar(response.getResults());
        }

        setPersonlizedTag(response);
    }

    private boolean isPhrasePredictionEnabledFromFeatureContext(final RequestWrapper<WordSuggestionRequest> requestWrapper,
            final ContextWrapper<WordSuggestionContext> contextWrapper) {
        FeatureContext featureContext = requestWrapper.getRequest().getFeatureContext();
        boolean result = false;
        // A null FeatureContext and a non-matching value both give false; the value is read, and
        // logged, only when a FeatureContext exists.
        if (null != featureContext && StringUtils.equalsIgnoreCase(PHRASE_PREDICTION_ENABLE, featureContext.getAndLogFeatureValue(PHRASE_PREDICTION))) {
            result = true;
        }
        if (requestWrapper.isDebug()) {
            STimer.verbose("phrase prediction enabled from feature context", result);
        }
        return result;
    }

    private boolean isPhrasePredictionEnabledFromConfig(final RequestWrapper<WordSuggestionRequest> requestWrapper,
            final ContextWrapper<WordSuggestionContext> contextWrapper) {
        boolean result = WordSuggestionConfig.isPhrasePredictionEnabled();

        if (requestWrapper.isDebug()) {
            STimer.verbose("phrase prediction enabled from config", result);
        }
        return result;
    }

    private boolean shouldDisplayPhrase(final RequestWrapper<WordSuggestionRequest> requestWrapper,
            final ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionRequest request = requestWrapper.getRequest();
        WordSuggestionContext context = contextWrapper.getContext();
        boolean result = false;
        // Short-circuit: the feature context is consulted and logged only when config has the
        // feature off.
        if (isPhrasePredictionEnabledFromConfig(requestWrapper, contextWrapper) ||
                isPhrasePredictionEnabledFromFeatureContext(requestWrapper, contextWrapper)) {
            int entityCount = getEntityCount(request, context);
            int wordCount = getWordCount(request, context);
            TaggedNameMap entityNameMap = getEntityNameMap(request, context);
            int nameCount = entityNameMap.getNameCount();

            // Decision: few entities means true; otherwise too many distinct words means false;
            // otherwise few names means true; anything else stays false. Example with minimums 3,
            // 5 and 2: entities 10, words 4, names 2 give true, but names 3 give false.
            if (entityCount <= WordSuggestionConfig.getPhrasePredictionMinEntityCount()) {
                result = true;
            } else {
                if (wordCount > WordSuggestionConfig.getPhrasePredictionMinWordCount()) {
                    result = false;
                } else if (nameCount <= WordSuggestionConfig.getPhrasePredictionMinNameCount()) {
                    result = true;
                }
            }
            if (requestWrapper.isDebug()) {
                STimer.verbose("entity count", entityCount);
                STimer.verbose("word count", wordCount);
                STimer.verbose("name count", nameCount);
                STimer.verbose("phrase prediction enabled", result);
            }
        }

        return result;
    }

    private String getEntityNameFormSuggestion(Sentence sentence) {
        if (null != sentence.getDataSource() && sentence.getDataSource() instanceof Suggestion) {
            Suggestion suggestion = (Suggestion) sentence.getDataSource();
            return AutoSuggestionUtils.getEntityName(suggestion);
        }

        return null;
    }

    private Tag getSuggestionType(Sentence sentence) {
        if (null != sentence.getDataSource() && sentence.getDataSource() instanceof Suggestion) {
            Suggestion suggestion = (Suggestion) sentence.getDataSource();
            Tag tag = AutoSuggestionUtils.getEntityType(suggestion);
            // Only these five entity types are kept; every other type, and any non-Suggestion
            // source, maps to UNKNOWN.
            if (Tag.BRAND.equals(tag) || Tag.STREET.equals(tag) || Tag.CITY.equals(tag) || Tag.COUNTY.equals(tag) || Tag.LOCALITY.equals(tag)) {
                return tag;
            }
        }

        return Tag.UNKNOWN;
    }

    /**
     * Autosuggest sentences contribute their entity name under its type. Dictionary and knowledge
     * sentences contribute the name candidates of their first source word, each using its name or
     * else its normalized name, and candidates with both empty are skipped.
     */
    private TaggedNameMap getEntityNameMap(WordSuggestionRequest request, WordSuggestionContext context) {
        TaggedNameMap nameMap = new TaggedNameMap();
        List<Sentence> sentenceList = context.getTaggedSentenceList();

        for (Sentence sentence : sentenceList) {
            if (sentence.isFrom(NameSource.AUTOSUGGESTION)) {
                String name = getEntityNameFormSuggestion(sentence);
                Tag tag = getSuggestionType(sentence);
                if (null != name) {
                    nameMap.add(tag, name);
                }
            } else if (sentence.isFrom(NameSource.DICTIONARY) || sentence.isFrom(NameSource.KNOWLEDGE)) {
                if (CollectionUtils.isNotEmpty(sentence.getSourceNameList())) {
                    String key = sentence.getSourceNameList().get(0).getWord();
                    Set<NameCandidate> nameList = context.getNameCandidatesByWord(key);

                    for (NameCandidate name : nameList) {
                        if (StringUtils.isNotEmpty(name.getName())) {
                            nameMap.add(name.getEntityType(), name.getName());
                        } else if (StringUtils.isNotEmpty(name.getNormalizedName())) {
                            nameMap.add(name.getEntityType(), name.getNormalizedName());
                        }
                    }
                }
            }
        }

        return nameMap;
    }

    /**
     * Counts distinct matched words over non-mismatching sentences, e.g. matches "main", "main"
     * and "maple" give 2.
     */
    private int getWordCount(WordSuggestionRequest request, WordSuggestionContext context) {
        Set<String> wordSet = new HashSet<String>();
        Sentence querySentence = context.getQuerySentence();
        List<Sentence> sentenceList = context.getTaggedSentenceList();

        for (Sentence sentence : sentenceList) {
            SentenceUtils.updateSentence(sentence);
            WordMatchResult matchWordResult = Util.getMatchWord(querySentence, sentence);
            if (matchWordResult.getType().equals(MatchType.MISMATCH)) {
                continue;
            }
            wordSet.add(matchWordResult.getWord());
        }

        return wordSet.size();
    }

    /**
     * Sentences with a data source count once per distinct source object, using HashSet equality.
     * Sentences without one add their dictionary count. Example: two sentences sharing one
     * Suggestion plus one dictionary sentence whose first word has 3 candidates give 1 + 3 = 4.
     */
    private int getEntityCount(WordSuggestionRequest request, WordSuggestionContext context) {
        Set<Object> idSet = new HashSet<>();
        int entityCount = 0;

        List<Sentence> sentenceList = context.getTaggedSentenceList();
        for (Sentence sentence : sentenceList) {
            Object source = sentence.getDataSource();
            if (null != source) {
                if (!idSet.contains(source)) {
                    idSet.add(source);
                    ++entityCount;
                }
            } else {
                entityCount += getEntityCountFromDictionary(sentence, context);
            }
        }

        return entityCount;
    }

    private int getEntityCountFromDictionary(Sentence sentence, WordSuggestionContext context) {
        // A dictionary sentence with no source names still counts as one entity.
        if (CollectionUtils.isEmpty(sentence.getSourceNameList())) {
            return 1;
        }
        String word = sentence.getSourceNameList().get(0).getWord();
        return context.getNameCandidatesByWord(word).size();
    }

    private void setPersonlizedTag(WordSuggestionResponse response) {
        List<WordSuggestionResult> resultsList = response.getResults();
        for (WordSuggestionResult result : resultsList) {
            if (result.isPersonalized()) {
                setPersonlizedTag(result);
            }
        }
    }

    private void setPersonlizedTag(WordSuggestionResult result) {
        TagQueries tagQueries = result.getTagQueries();
        TagQ tagQ = new TagQ();
        // The personalization marker goes in its own TagQ holding P13N=1, added next to the
        // sentence's existing tag query.
        tagQ.addTagValue(Tag.P13N, "1");
        tagQueries.addTagQ(tagQ);
    }

    private WordSuggestionResult buildWordResult(Sentence sentence, WordMatchResult matchWordResult) {
        WordSuggestionResult result = new WordSuggestionResult();
        // Null inputs yield an empty result instead of an exception.
        if (null == sentence || null == matchWordResult) {
            return result;
        }
        result.setWord(matchWordResult.getWord());
        result.setWordPrefix(matchWordResult.getWordPrefix());
        result.setMatchType(Util.convertType(matchWordResult.getType()));
        // The result is tagged with the tag of the matched word, while the full sentence tag query
        // goes into tagQueries below.
        result.addTag(matchWordResult.getMatchedWord().getTag());

        TagQueries tagQueries = new TagQueries();
        TagQ tagQ = sentence.getTagQuery();
        tagQueries.addTagQ(tagQ);
        result.setTagQueries(tagQueries);

        result.addWordSource(sentence.getSentencesSource());
        result.addSentence(sentence);
        result.setPersonalized(sentence.isPersonalized());

        return result;
    }

    private boolean stopBuilding(WordSuggestionRequest request, WordSuggestionResponse response) {
        // The limit is inclusive: results stop once the count reaches it.
        int limit = request.getLimit();
        return response.getResults().size() >= limit;
    }
}
