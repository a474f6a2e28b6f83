/*
 * Turns name-prediction and word-suggestion output into ranked or tagged queries for autosuggest.
 * One path ranks NameCandidate lists: getNameCandidatesByFreq builds each candidate's completed
 * query through getPredictQuery and normalize, merges equal queries and orders them by how often
 * they occur. The other path runs a word suggestion search for a SuggestionRequest through
 * getWordSearchResult and buildWordRequest. getTaggedQueryList then turns each suggested word into
 * FieldTaggedQuery objects: it gathers matching candidates from the tagger sentences and from the
 * local, top and global containers, and tags each with a knowledge TagType. The class keeps no
 * state beyond its constant fields.
 */
package com.fenvovel.query.knowledge.querypredictor.geodict;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.wordsuggestion.api.internal.WordRequest;
import com.fenvovel.onboard.search.wordsuggestion.api.internal.WordResult;
import com.fenvovel.onboard.search.wordsuggestion.api.internal.WordSuggestionAPI;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResult;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.MatchType;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;
import com.fenvovel.query.knowledge.querypredictor.PredictQuery;
import com.fenvovel.query.knowledge.querypredictor.WordPredictResult;
import com.fenvovel.search.commons.types.SearchComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class GeoDictHelper {
    private static final String EMPTY_STRING = "";

    /**
     * Orders from highest score to lowest, because the arguments are swapped in the call to
     * Double.compare.
     */
    private static Comparator<PredictQuery> predictQueryComparator = new Comparator<PredictQuery>() {
        public int compare(PredictQuery query1, PredictQuery query2)
        {
            return Double.compare(query2.getScore(), query1.getScore());
        }
    };

    /**
     * Pairs a name candidate with the score it gets in getNameCandidateList: the scaled tagger
     * ranking score, or 0.0 for a hit from a container.
     */
    private static class NameCandidateWithScore {
        private NameCandidate candidate;
        private double score;

        public NameCandidateWithScore(NameCandidate c, double s) {
            this.setCandidate(c);
            this.setScore(s);
        }

        public NameCandidate getCandidate() {
            return candidate;
        }

        public void setCandidate(NameCandidate candidate) {
            this.candidate = candidate;
        }

        public double getScore() {
            return score;
        }

        public void setScore(double score) {
            this.score = score;
        }
    }

    /**
     * <pre>
     * rank candidates according to their frequency in name candidate list.
     * </pre>
     *
     * @param candidateList
     * @return List<PredictQuery>
     */
    public static List<PredictQuery> getNameCandidatesByFreq(List<NameCandidate> candidateList)
    {
        if(CollectionUtils.isNotEmpty(candidateList))
        {
            // Keyed by the completed query, so candidates that complete to the same text share one
            // PredictQuery.
            Map<String, PredictQuery> queryList = new HashMap<String, PredictQuery>();
            for(NameCandidate candidate : candidateList)
            {
                String query = getPredictQuery(candidate);
                PredictQuery predictQuery = queryList.get(query);
                if(predictQuery == null){
                    predictQuery = new PredictQuery(query);
                    queryList.put(query,predictQuery);
                }
                // Each occurrence raises the score by 0.1, so frequency drives the order. Three
                // candidates completing to "starbucks" add 0.3 and one completing to "star" adds
                // 0.1, so "starbucks" sorts first.
                predictQuery.setScore(predictQuery.getScore()+0.1);
            }

            List<PredictQuery> sortedQueryList = new ArrayList<PredictQuery>(queryList.values());
            // Collections.sort is stable, so equal scores keep the HashMap iteration order, which
            // is unspecified.
            Collections.sort(sortedQueryList, predictQueryComparator);

            return sortedQueryList;
        }

        // A null or empty input gives the immutable shared empty list, so callers cannot add to
        // the result in that case.
        return java.util.Collections.emptyList();
    }

    /**
     * <pre>
     * Get the valid name that can be appended to the query. Valid name cannot
     * be the existing suffix of the query.
     * </pre>
     *
     * @param candidate
     * @return String
     */
    public static String getPredictQuery(NameCandidate candidate)
    {
        // Both parts are normalized first, so the suffix match below works on analyzer output
        // rather than raw text.
        String query = normalize(candidate.getQuery());
        // get full text of suggestion
        String word = normalize(candidate.getWord());
        // A next-word match appends the word directly. No separator is inserted here, so any space
        // must already be part of query or word.
        if (MatchType.NEXT_WORD.equals(candidate.getMatchType()))
        {
            return query + word;
        }
        // find query's suffix that will be overwritten by full word
        int overwriteIndex = query.length();
        // Walks i leftwards while the suffix starting at i still occurs somewhere inside word, so
        // overwriteIndex ends at the longest such suffix. Example: for query "coffee sta" and word
        // "starbucks", the suffixes "a", "ta" and "sta" occur but " sta" does not, so
        // overwriteIndex is 7 and the result is "coffee starbucks". The match can be anywhere in
        // word, not only at its start. An empty query yields just the word.
        for (int i = query.length() - 1; i >= 0 && word.indexOf(query.substring(i)) != -1; --i)
        {
            overwriteIndex = i;
        }
        return query.substring(0, overwriteIndex) + word;
    }

    public static String normalize(String term)
    {
        // Null or empty input returns the empty string, so getPredictQuery never concatenates a
        // null here.
        if (StringUtils.isEmpty(term)) return EMPTY_STRING;
        try
        {
            // The analyzer depends on the deployment region: the Chinese chain analyzer for CN,
            // and the POI-name exact normalize analyzer otherwise.
            List<String> tokens = TokenUtility.getTokens("TAGS", term,
                    Region.is(Region.CN) ? CommonAnalyzer.getChineseChainAnalyzer() : CommonAnalyzer.getPOINameExactNormalizeAnalyzer());
            // Only the first token is kept, with each run of whitespace collapsed to one space;
            // when there are no tokens, the input comes back unchanged.
            return CollectionUtils.isNotEmpty(tokens) ? tokens.iterator().next().replaceAll("\\s+", " ") : term;
        }
        catch (IOException e)
        {
            // ignore, return original term
        }
        // Reached after an IOException, so analyzer failures fall back to the raw term.
        return term;
    }

    /**
     * A result counts only when its request, a response with at least one result, and its word
     * suggestion context are all present. getTaggedQueryList calls this before it dereferences any
     * of them.
     */
    private static boolean isValidWordResult(WordResult wordResult)
    {
        if (null == wordResult)
        {
            return false;
        }

        if (null == wordResult.getWsRequest())
        {
            return false;
        }

        WordSuggestionResponse wsr = wordResult.getWsResponse();

        if (null == wsr || wsr.getResults().isEmpty())
        {
            return false;
        }

        if (null == wordResult.getWsContext())
        {
            return false;
        }

        return true;
    }

    /**
     * Gathers each candidate whose word equals the given word, from four sources in a fixed order.
     * Single-name tagger sentences come first and are scored by getScore; the local, top and
     * global containers follow with a score of 0.0. Hits are appended without merging, so the same
     * name can appear once for each source.
     */
    private static List<NameCandidateWithScore> getNameCandidateList(String word, WordSuggestionContext wsContext)
    {
        List<NameCandidateWithScore> candidateList = new ArrayList<NameCandidateWithScore>();

        // Get tagger result.
        List<Sentence> sentences = wsContext.getTaggedSentenceList();

        for (Sentence s : sentences)
        {
            // Only use one-gram tagging result.
            if (s.getSourceNameList().size() != 1) continue;
            NameCandidate candidate = s.getSourceNameList().get(0);
            if (candidate.getWord().equals(word))
            {
                candidateList.add(new NameCandidateWithScore(candidate, getScore(s)));
            }
        }

        Collection<NameCandidate> candidates = wsContext.getLocalContainer().getCandidatesByWord(word);
        for (NameCandidate candidate : candidates)
        {
            if (candidate.getWord().equals(word))
            {
                candidateList.add(new NameCandidateWithScore(candidate, 0.0));
            }
        }

        candidates = wsContext.getTopContainer().getCandidatesByWord(word);
        for (NameCandidate candidate : candidates)
        {
            if (candidate.getWord().equals(word))
            {
                candidateList.add(new NameCandidateWithScore(candidate, 0.0));
            }
        }

        candidates = wsContext.getGlobalContainer().getCandidatesByWord(word);
        for (NameCandidate candidate : candidates)
        {
            if (candidate.getWord().equals(word))
            {
                candidateList.add(new NameCandidateWithScore(candidate, 0.0));
            }
        }

        return candidateList;
    }

    /**
     * Builds a one-tag FieldTaggedQuery. The tag's text is the candidate's normalized name and its
     * type comes from getKnowledgeTagType; the query carries the candidate's score and the
     * candidate itself.
     */
    private static FieldTaggedQuery convertCandidate(NameCandidateWithScore candidate)
    {
        NameCandidate nameCandidate = candidate.getCandidate();
        final String query = nameCandidate.getNormalizedName();
        com.fenvovel.query.knowledge.Tag.TagType type = getKnowledgeTagType(nameCandidate);
        com.fenvovel.query.knowledge.Tag tag = new com.fenvovel.query.knowledge.Tag(type, query, 1.0);

        // The tag also gets a WordPredictResult holding just that name, so it carries its own
        // predicted query.
        setPredictResult(query, tag);

        List<FieldTag> fieldTags = new ArrayList<FieldTag>();
        fieldTags.add(new FieldTag(tag, true));
        FieldTaggedQuery taggedQuery = new FieldTaggedQuery(fieldTags);
        taggedQuery.setScore(candidate.getScore());
        taggedQuery.setNameCandidate(candidate.getCandidate());
        return taggedQuery;
    }

    /**
     * Maps the candidate's name type to a knowledge TagType, treating plain and preferred variants
     * alike. TOP_CITY and TOP_BRAND get their own types, and any other name type maps to UNKNOWN.
     */
    private static com.fenvovel.query.knowledge.Tag.TagType getKnowledgeTagType(NameCandidate candidate)
    {
        if (COMMON_CITY_TAG.equals(candidate.getNameType()) || COMMON_PREFERRED_CITY_TAG.equals(candidate.getNameType()))
        {
            return com.fenvovel.query.knowledge.Tag.TagType.CITY;
        }
        else if (COMMON_TOP_CITY_TAG.equals(candidate.getNameType()))
        {
            return com.fenvovel.query.knowledge.Tag.TagType.TOPCITY;
        }
        else if (COMMON_COUNTY_TAG.equals(candidate.getNameType())
                || COMMON_PREFERRED_COUNTY_TAG.equals(candidate.getNameType()))
        {
            return com.fenvovel.query.knowledge.Tag.TagType.COUNTY;
        }
        else if (COMMON_LOCALITY_TAG.equals(candidate.getNameType())
                || COMMON_PREFERRED_LOCALITY_TAG.equals(candidate.getNameType()))
        {
            return com.fenvovel.query.knowledge.Tag.TagType.LOCALITY;
        }
        else if (COMMON_STREE_TAG.equals(candidate.getNameType())
                || COMMON_PREFERRED_STREET_TAG.equals(candidate.getNameType()))
        {
            return com.fenvovel.query.knowledge.Tag.TagType.STREET;
        }
        else if (COMMON_BRAND_TAG.equals(candidate.getNameType())
                || COMMON_PREFERRED_BRAND_TAG.equals(candidate.getNameType()))
        {
            return com.fenvovel.query.knowledge.Tag.TagType.BRAND;
        }
        else if (candidate.getNameType().equals(Tag.TOP_BRAND))
        {
            return com.fenvovel.query.knowledge.Tag.TagType.TOPBRAND;
        }
        else
        {
            return com.fenvovel.query.knowledge.Tag.TagType.UNKNOWN;
        }
    }

    private static void setPredictResult(String query, com.fenvovel.query.knowledge.Tag tag)
    {
        WordPredictResult result = new WordPredictResult();
        result.addResult(query);
        tag.setPredictResult(result);
    }

    // Normalize the sentence's ranking score.
    private static double getScore(Sentence s)
    {
        // Divides by 100, so a ranking score of 85 becomes 0.85.
        return s.getRankingScore() / 100.0;
    }

    private static List<FieldTaggedQuery> convertQuery(WordSuggestionResult source, WordSuggestionContext wsContext)
    {
        // Candidates are matched by exact equality against this normalized form, so changing the
        // normalization changes which candidates are found.
        final String word = Util.normalize4IndexBuilding(source.getWord());
        List<FieldTaggedQuery> results = new ArrayList<FieldTaggedQuery>();
        List<NameCandidateWithScore> candidateList = getNameCandidateList(word, wsContext);

        for (NameCandidateWithScore candidate : candidateList)
        {
            results.add(convertCandidate(candidate));
        }

        return results;
    }

    /**
     * Name types checked by getKnowledgeTagType. These static fields are set during class
     * initialization, before any method can read them.
     */
    private static Tag COMMON_CITY_TAG = Tag.CITY;
    private static Tag COMMON_PREFERRED_CITY_TAG = Tag.PREFERRED_CITY;
    private static Tag COMMON_TOP_CITY_TAG = Tag.TOP_CITY;
    private static Tag COMMON_COUNTY_TAG = Tag.COUNTY;
    private static Tag COMMON_PREFERRED_COUNTY_TAG = Tag.PREFERRED_COUNTY;
    private static Tag COMMON_LOCALITY_TAG = Tag.LOCALITY;
    private static Tag COMMON_PREFERRED_LOCALITY_TAG = Tag.PREFERRED_LOCALITY;
    private static Tag COMMON_BRAND_TAG = Tag.BRAND;
    private static Tag COMMON_PREFERRED_BRAND_TAG = Tag.PREFERRED_BRAND;
    private static Tag COMMON_STREE_TAG = Tag.STREET;
    private static Tag COMMON_PREFERRED_STREET_TAG = Tag.PREFERRED_STREET;

    /**
     * get caller original query and invoke word suggestion to retrieve result list
     * 
     * @param request
     *            the caller request
     * @param context
     *            the caller context
     * @return the word result if succeed, otherwise null
     */
    public static WordResult getWordSearchResult(
            SuggestionRequest request, SuggestionContext context)
    {
        // A null request or context short-circuits to null, and GeoDictQueryPredictor passes that
        // on as a null prediction.
        if (null == request || null == context)
        {
            return null;
        }
        WordRequest wordRequest = buildWordRequest(request, context);
        return WordSuggestionAPI.search(wordRequest);
    }

    /**
     * encapsulate caller original request to WordRequest object
     * 
     * @param request
     *            the caller original request
     * @param context
     *            the caller original context
     * @return the word request
     */
    private static WordRequest buildWordRequest(
            SuggestionRequest request, SuggestionContext context)
    {
        WordRequest wordRequest = new WordRequest();
        wordRequest.setQuery(request.getQuery());
        // The anchor point is built from the user's latitude and longitude in the request.
        wordRequest.setAnchorPoint(new GeoPoint(request.getUserLat(), request.getUserLon()));
        wordRequest.setLocale(request.getLocale());
        wordRequest.setIntent(Intent.WS_DEFAULT);
        // The service request is a new SuggestionRequest built from the caller's, so setting the
        // AUTOSUGGEST component changes that new object and not the caller's.
        SuggestionRequest serviceRequest = new SuggestionRequest(request);
        serviceRequest.setSearchComponent(SearchComponent.AUTOSUGGEST);
        wordRequest.setServiceRequest(serviceRequest);
        return wordRequest;
    }

    /**
     * Returns a new list, empty when the word result fails isValidWordResult. Otherwise it holds
     * the tagged queries of every suggestion result in response order, all resolved against the
     * one shared word suggestion context.
     */
    public static List<FieldTaggedQuery> getTaggedQueryList(WordResult wordResult)
    {
        List<FieldTaggedQuery> queryList = new ArrayList<FieldTaggedQuery>();
        if (!isValidWordResult(wordResult))
        {
            return queryList;
        }

        for (WordSuggestionResult wsResult : wordResult.getWsResponse().getResults())
        {
            queryList.addAll(convertQuery(wsResult, wordResult.getWsContext()));
        }

        return queryList;
    }
}
