package com.fenvovel.onboard.search.autosuggest.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.preprocess.CoSESpecialCharacterPreprocessor;
import com.fenvovel.onboard.commons.analyzers.preprocess.Preprocessor;
import com.fenvovel.onboard.commons.analyzers.preprocess.SynonymsPreprocessor;
import com.fenvovel.onboard.commons.analyzers.preprocess.Text2NumberPreprocessor;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.policies.PolicyFactory;
import com.fenvovel.query.knowledge.common.TokenIdentifier;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.util.Version;

/**
 * The command will calculate the query variations
 * Part 1 Will identify, if a query can be expanded. Store those expansions in context
 * Part 2 Will iterate over the query; valuing of preprocessors like TextToNumber, Synonyms and will append in the query-expansions
 * <p/>
 *
 */
public class QueryExpansionSuggestionCommand extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    /**
     * Keys have the form "SEARCH-LANG". For example, "ue-GER" maps to "ü".
     */
    private PatternMgmt patternMgmt = new PatternMgmt();


    /**
     * Upper bound on the places expansion set after the preprocessors run.
     */
    private static int MAX_VARIATIONS_ALLOWED = 10;

    /**
     * All keys here are distinct, so addPattern has no conflicting mapping to reject.
     */
    public QueryExpansionSuggestionCommand() {
        // German
        try {
            patternMgmt.addPattern("ue-GER", "ü");
            patternMgmt.addPattern("oe-GER", "ö");
            patternMgmt.addPattern("ae-GER", "ä");

            // Dutch
            patternMgmt.addPattern("ij-DUT", "ÿ");

            // Norwegian (Bokmal)
            patternMgmt.addPattern("oe-NOR", "ø");
            patternMgmt.addPattern("aa-NOR", "å");
        } catch (SearchFlowException e) {
        }
    }

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestRequestWrapper,
                             ContextWrapper<SuggestionContext> contextContextWrapper,
                             ResponseWrapper<SuggestionResponse> suggestionResponseResponseWrapper) throws SearchFlowException {

        SuggestionRequest suggestionRequest = requestRequestWrapper.getRequest();
        SuggestionContext suggestionContext = contextContextWrapper.getContext();

        //Add original request query into query expansion list.
        suggestionContext.getQueryExpansionSetForPlacesSearch().add(suggestionRequest.getQuery().trim().toLowerCase(Locale.ROOT));
        // Both expansion sets always contain the trimmed query, lowercased with Locale.ROOT.
        suggestionContext.getQueryExpansionSetForAddressSearch().add(suggestionRequest.getQuery().trim().toLowerCase(Locale.ROOT));
        STimer.push("QueryExpansionSuggestionCommand");
        STimer.push("IdentifyCommonToken");

        List<ACCountry> acCountries = new ArrayList<ACCountry>();
        // Only the first country is passed to token identification.
        if (CollectionUtils.isNotEmpty(suggestionContext.getCountries())) {
            acCountries.add(suggestionContext.getCountries().iterator().next());
        }
        Map<ACCountry, String> tagAndReplacedValueMap = TokenIdentifier.identifyCommonToken(suggestionRequest.getQuery(), acCountries);
        STimer.pop();
        for (Map.Entry<ACCountry, String> mapEntry : tagAndReplacedValueMap.entrySet()) {
            if (StringUtils.isNotBlank(mapEntry.getValue())) {
                suggestionContext.getQueryExpansionSetForPlacesSearch().add(mapEntry.getValue().trim().toLowerCase(Locale.ROOT));
            }
        }

        // The preprocessors are skipped only for CN requests whose languages include SZM, which
        // InitSuggestionCommand sets for Latin-only queries.
        if (!Region.is(Region.CN) || !contextContextWrapper.getContext().getLanguages().contains("SZM")) {
            List<Preprocessor> preprocessors = Arrays.asList(new Text2NumberPreprocessor(), new SynonymsPreprocessor(),
                    new CoSESpecialCharacterPreprocessor());

            for (Preprocessor preprocessor : preprocessors) {
                STimer.push(preprocessor.getClass().getSimpleName());
                // Each preprocessor's output is gathered in localSet and added after the loop, so
                // the set is never changed while it is iterated. Later preprocessors also see the
                // output of earlier ones.
                Set<String> localSet = new HashSet<>();
                for (String query : suggestionContext.getQueryExpansionSetForPlacesSearch()) {
                    localSet.addAll(preprocessor.preprocess(query));
                }
                suggestionContext.getQueryExpansionSetForPlacesSearch().addAll(localSet);
                STimer.pop();
            }
        }

        //Filter out the extra variation
        if (suggestionContext.getQueryExpansionSetForPlacesSearch().size() > MAX_VARIATIONS_ALLOWED) {

            // Keeps the first MAX_VARIATIONS_ALLOWED entries in the set's iteration order. The
            // address set is neither preprocessed nor capped.
            suggestionContext.setQueryExpansionSetForPlacesSearch(new HashSet<>(new LinkedList<String>(suggestionContext.getQueryExpansionSetForPlacesSearch()).subList
                    (0,
                            MAX_VARIATIONS_ALLOWED)));
        }


        //Set the alternate patterns of query
        setAlternatePatterns(requestRequestWrapper, contextContextWrapper, suggestionResponseResponseWrapper);
        // Closes the outer timer. Every push in this method is matched by a pop.
        STimer.pop();

    }


    /**
     * Runs after the cap, so a query-level replacement can take the places set one entry over the
     * limit.
     */
    private void setAlternatePatterns(RequestWrapper<SuggestionRequest> requestRequestWrapper, ContextWrapper<SuggestionContext> contextContextWrapper,
                                      ResponseWrapper<SuggestionResponse> suggestionResponseResponseWrapper) {
        SuggestionRequest suggestionRequest = requestRequestWrapper.getRequest();
        SuggestionContext suggestionContext = contextContextWrapper.getContext();

        String mainString = suggestionRequest.getQuery().toLowerCase(Locale.ROOT);
        Map<String, HashSet<String>> altNamesMap = new HashMap<>();

        //Replace string at query level
        String updatedStr = patternMgmt.replace(mainString, new HashSet<>(suggestionContext.getLanguages()));
        if (!StringUtils.equalsIgnoreCase(mainString, updatedStr)) {
            suggestionContext.getQueryExpansionSetForPlacesSearch().add(updatedStr);
            suggestionContext.getQueryExpansionSetForAddressSearch().add(updatedStr);
        }

        //Get list of tokens of the lower-cased query
        Analyzer.TokenStreamComponents tsc = new Analyzer.TokenStreamComponents(new WhitespaceTokenizer(Version
                .LUCENE_45, new StringReader(mainString)));
        List<String> listTokens = new ArrayList<>();
        try {
            listTokens = TokenUtility.getTokens(tsc.getTokenStream());
        } catch (IOException e) {
            return;
        }

        for (String str : listTokens) { //For each token find if it need to be replaced
            String replacedStr = patternMgmt.replace(str, new HashSet<>(suggestionContext.getLanguages()));
            if (!StringUtils.equalsIgnoreCase(str, replacedStr)) {
                // Builds a map from each token to the replacements that change it. The policy
                // receives the map even when it is empty.
                if (altNamesMap.containsKey(str)) { //If replacement changes token add in set.
                    altNamesMap.get(str).add(replacedStr);
                } else { //Else start a new set for the token
                    altNamesMap.put(str, new HashSet<>(Arrays.asList(replacedStr)));
                }
            }
        }

        PolicyFactory.getPolicy(Region.getCurrentRegion()).setAlternateNames(altNamesMap);
    }

    //Inner class for handling the pattern replacement
    private class PatternMgmt {
        private Map<String, String> patterns;

        public PatternMgmt() {
            patterns = new HashMap<>();
        }

        /**
         * Add the pattern.
         *
         * @param pattern Expecting format "SEARCHSTRING-LANGKEY"
         * @param replace replacement for the search string
         * @throws SearchFlowException when the pattern conflicts with an existing mapping.
         */
        private void addPattern(String pattern, String replace) throws SearchFlowException {
            // Re-adding a key with the same replacement (ignoring case) does nothing; a different
            // replacement throws.
            if (patterns.containsKey(pattern)) { //if pattern already there
                if (!replace.equalsIgnoreCase(patterns.get(pattern))) { //replacement string is also different
                    throw new SearchFlowException("Existing mapping for " + pattern +
                            " with " + patterns.get(pattern), ""
                    );
                }
            } else {
                patterns.put(pattern, replace);
            }
        }

        /**
         * Replace value
         *
         * @param query         - on which replacements done
         * @param langKeysToUse - language keys to consider
         * @return string with replacement
         */
        private String replace(String query, Set<String> langKeysToUse) {
            for (Map.Entry<String, String> entry : patterns.entrySet()) {
                // The key is split on "-": index 0 is the search text and index 1 the language, so
                // every key needs a "-".
                String lang = entry.getKey().split("-")[1]; //language is after "-"
                String search = entry.getKey().split("-")[0]; //search pattern is before "-"
                // Only the first pattern in map iteration order that occurs in the query and has a
                // requested language is applied. For example, "mueller" with GER becomes "müller".
                if (StringUtils.containsIgnoreCase(query, search)) { //search case insensitive
                    if (langKeysToUse.contains(lang)) { //if the language keys to be used has the pattern's language key
                        query = query.replaceAll(search, entry.getValue()); //Do replacement
                        return query; //and return the first replacement found
                    }
                }
            }
            return query;
        }
    }

}
