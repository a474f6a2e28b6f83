/*
 * Builds the sets of query variants that later commands use for places and address search. The
 * lowercased query seeds both sets, and common tokens identified for the first context country are
 * added to the places set only. Unless the request is an SZM query in the CN region, the number,
 * synonym and special-character preprocessors then widen the places set in turn. The places set is
 * capped, and one language-specific letter-pattern substitution may add a variant to both sets.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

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
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.QueryParserHelper;
import com.fenvovel.query.knowledge.common.TokenIdentifier;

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

/**
 * This class implement the query expansion capability for
 * one box autosuggest.
 */
public class UnifiedQueryExpansion extends
        SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    /**
     * Holds the letter-pattern replacements registered in the constructor.
     */
    private PatternMgmt patternMgmt;

    /**
     * Caps the size of the places expansion set, but not the address set.
     */
    private static int MAX_VARIATIONS_ALLOWED = 10;

    public UnifiedQueryExpansion() {
        patternMgmt = new PatternMgmt();
        // The six keys registered here are all distinct, so addPattern's conflict exception cannot
        // occur with these entries.
        try {
            // german
            patternMgmt.addPattern("ue-GER", "\u00fc");
            patternMgmt.addPattern("oe-GER", "\u00f6");
            patternMgmt.addPattern("ae-GER", "\u00e4");
            // dutch
            patternMgmt.addPattern("ij-DUT", "\u00ff");
            // norway
            patternMgmt.addPattern("oe-NOR", "\u00f8");
            patternMgmt.addPattern("aa-NOR", "\u00e5");
        } catch (SearchFlowException sfe) {
        }
    }

    @Override
    protected void doExecute(
            RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // The original lowercased query is always a member of both expansion sets.
        context.getQueryExpansionSetForPlacesSearch().add(request.getQuery().toLowerCase(Locale.ROOT));
        context.getQueryExpansionSetForAddressSearch().add(request.getQuery().toLowerCase(Locale.ROOT));

        STimer.push("QueryExpansionSuggestionCommand");
        STimer.push("IdentifyCommonToken");
        //identify common tokens, currently using the first country code from context.
        List<ACCountry> countryCodes = new ArrayList<>();
        // Only the first country the context's collection yields is used, and an empty collection
        // passes an empty list.
        if( CollectionUtils.isNotEmpty(context.getCountries()) ) {
            countryCodes.add(context.getCountries().iterator().next());
        }
        Map<ACCountry, String> commonTokenMap = TokenIdentifier.identifyCommonToken(
                request.getQuery(), countryCodes);
        STimer.pop();
        //transform the common token into the query expansion set.
        for(Map.Entry<ACCountry, String> commonToken : commonTokenMap.entrySet()){
            // Blank tokens are skipped, and the rest are stored trimmed and lowercased.
            if(!StringUtils.isEmpty(commonToken.getValue().trim().toLowerCase(Locale.ROOT))) {
                context.getQueryExpansionSetForPlacesSearch().add(commonToken.getValue().trim().toLowerCase(Locale.ROOT));
            }
        }
        // For SZM queries in the CN region, only the preprocessor passes are skipped, and the cap
        // and alternate patterns still apply.
        if (Region.is(Region.CN) && contextWrapper.getContext().getLanguages().contains("SZM")) {
            // No need to expand the query in the case of SZM query in CN region.
        } else {
            // using the std preprocessors:
            for (Preprocessor preprocessor : Arrays.asList(new Text2NumberPreprocessor(),
                    new SynonymsPreprocessor(),
                    new CoSESpecialCharacterPreprocessor())) {
                STimer.push(preprocessor.getClass().getSimpleName());
                long st = System.currentTimeMillis();

                // New variants are gathered separately and added after the loop, so the places set
                // is not changed while it is being iterated.
                Set<String> additionalVariations = new HashSet<>();
                // Each pass also reads variants added by earlier preprocessors, for example
                // numbers produced by the first pass can feed the synonym pass.
                for (String lowerCasedVariation : context.getQueryExpansionSetForPlacesSearch()) {
                    // if last token is finished, the additional space at the end of lov is used to emulate such senarios.
                    if (QueryParserHelper.isLastTokenFinished(lowerCasedVariation)) { // check if there is an ending token.
                        // generate additional variations
                        for (String newVariation : preprocessor.preprocess(lowerCasedVariation.trim())) {
                            // The trailing space that marks a finished last token is restored on
                            // each output, for example a variant ending in a space is preprocessed
                            // trimmed and each result gets one space appended.
                            additionalVariations.add(newVariation + " ");
                        }
                    } else {
                        additionalVariations.addAll(preprocessor.preprocess(lowerCasedVariation));
                    }
                }
                context.getQueryExpansionSetForPlacesSearch().addAll(additionalVariations);
                long et = System.currentTimeMillis();
                // Each preprocessor's elapsed milliseconds are appended to the debug info.
                contextWrapper.appendDebugInfo("("+preprocessor.getClass().getSimpleName()+"="+(et-st)+")");
                STimer.pop();
            }
        }
        if (context.getQueryExpansionSetForPlacesSearch().size()>MAX_VARIATIONS_ALLOWED) {
            // The first ten entries in the set's iteration order are kept, so the variants that
            // survive depend on that order.
            context.setQueryExpansionSetForPlacesSearch(new HashSet(
                    new LinkedList(context.getQueryExpansionSetForPlacesSearch()).subList(0, MAX_VARIATIONS_ALLOWED)));
        }
        // The alternate pattern is added after the cap, so the places set can end up one entry
        // over the limit.
        setAlternatePatterns(requestWrapper,contextWrapper,responseWrapper);
        STimer.pop();
    }

    /**
     * This function generates an alternate query by replacing the pattern. e.g. ue->ü for German,
     * aa->å for Norwegian etc.
     * @param requestWrapper
     * @param contextWrapper
     * @param responseWrapper
     */
    private void setAlternatePatterns(
            RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String lowerCasedQuery = request.getQuery().toLowerCase(Locale.ROOT);
        String queryWithAlternatePattern = patternMgmt.replace(lowerCasedQuery, new HashSet<String>(context.getLanguages()));
        // A variant is added only when the substitution changed the query, ignoring case.
        if (!StringUtils.equalsIgnoreCase(lowerCasedQuery, queryWithAlternatePattern)) {
            context.getQueryExpansionSetForPlacesSearch().add(queryWithAlternatePattern);
            context.getQueryExpansionSetForAddressSearch().add(queryWithAlternatePattern);
        }
    }

    private class PatternMgmt {
        /**
         * Keys take the form match-language and are split on the hyphen in replace, so a match
         * string cannot contain a hyphen.
         */
        private Map<String, String> patterns; // key: source-lang, value:dest

        PatternMgmt() {
            patterns = new HashMap();
        }

        private void addPattern(String pattern, String replaceWith) throws SearchFlowException {
            // Registering the same key again with an equal value, ignoring case, is ignored, while
            // a different value throws.
            if (patterns.containsKey(pattern)) {
                if (!replaceWith.equalsIgnoreCase(patterns.get(pattern))) {
                    throw new SearchFlowException("Existing mapping for " + pattern + " with " + patterns.get(pattern), "");
                }
            } else {
                patterns.put(pattern, replaceWith);
            }
        }

        /*
        This function will search for the pattern and if found the corresponding pattern configured
        for that language is returned.
         */
        private String replace(String query, Set<String> allowedLang) {
            // The method stops at the first matching entry, so at most one pattern is applied, and
            // which one depends on the map's iteration order when several match.
            for (Map.Entry<String, String> entry : patterns.entrySet()) {
                String s[] = entry.getKey().split("-");
                String lang = s[1];
                String match = s[0];
                // The language code must appear exactly in the context's languages, for example
                // the GER patterns apply only when GER is listed.
                if (StringUtils.containsIgnoreCase(query, match) && allowedLang.contains(lang)) {
                    // replaceAll treats the match as a regular expression and is case-sensitive,
                    // which fits because the caller lowercases the query, and it replaces every
                    // occurrence.
                    return query.replaceAll(match, entry.getValue());
                }
            }
            return query;
        }
    }
}
