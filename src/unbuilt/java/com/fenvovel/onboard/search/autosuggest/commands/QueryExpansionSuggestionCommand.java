/*
 * Builds the set of query variants kept in the context's query expansion set. It starts from the
 * trimmed, lower-cased query and adds the values of common tokens identified for the context's
 * countries. Unless the region is CN and the languages include SZM, three preprocessors then run
 * in turn over the whole set: text-to-number, synonyms, then special characters. Each step sees
 * the variants added by the steps before it, and each step's time is recorded with STimer and in
 * the debug info.
 */
package com.fenvovel.onboard.search.autosuggest.commands;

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
import com.fenvovel.query.knowledge.common.TokenIdentifier;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryExpansionSuggestionCommand
        extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
{

    /**
     * @see com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand#doExecute(com.fenvovel.onboard.commons.searchprocess.RequestWrapper,
     *      com.fenvovel.onboard.commons.searchprocess.ContextWrapper, com.fenvovel.onboard.commons.searchprocess.ResponseWrapper)
     */
    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
                    throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // The set is shared through the context and added to here, so it must already exist.
        // Anything placed in it by earlier steps is kept.
        context.getQueryExpansionSet().add(request.getQuery().trim().toLowerCase());
        STimer.push("QueryExpansionSuggestionCommand-Total time of TokenIdentifier.identifyCommonToken action and query: "+request.getQuery());
        // The STimer push and pop around this call must stay paired so the timer stack stays
        // balanced. Only the map's values are added; its keys are not used.
        Map<String, String> map = TokenIdentifier.identifyCommonToken(request.getQuery(), context.getCountries());
        STimer.pop();
        for (Map.Entry<String, String> one : map.entrySet())
        {
            context.getQueryExpansionSet().add(one.getValue().trim().toLowerCase());
        }

        // In a non-CN region the check ends at the first condition, so the languages list is only
        // read for CN. The preprocessors are skipped only when both conditions hold: the region is
        // CN and the languages contain SZM.
        if (!Region.is(Region.CN) || !(contextWrapper.getContext().getLanguages().contains("SZM")))
        {
            List<Preprocessor> preprocessors = Arrays.asList(new Text2NumberPreprocessor(),
                    new SynonymsPreprocessor(), new CoSESpecialCharacterPreprocessor());
            for (Preprocessor processor : preprocessors)
            {
                STimer.push("QueryExpansionSuggestionCommand-Time of each preprocessor. ");
                long beginTime = System.currentTimeMillis();
                // New variants are collected in a separate set and added only after the loop.
                // Adding directly to the set being iterated would throw
                // ConcurrentModificationException. It also means a preprocessor does not run again
                // on its own output within the same step.
                Set<String> queryExpansionSet = new HashSet<>();
                for (String query : context.getQueryExpansionSet())
                {
                    // Example: if the set holds "first st" and the text-to-number step adds "1st
                    // st", the synonyms step then runs on both strings, and the special-character
                    // step runs on everything produced so far.
                    queryExpansionSet.addAll(processor.preprocess(query));
                }

                context.getQueryExpansionSet().addAll(queryExpansionSet);
                long endTime = System.currentTimeMillis();
                // Appends entries such as "(SynonymsPreprocessor=3)", giving the milliseconds
                // spent by each preprocessor.
                contextWrapper.appendDebugInfo("(" + processor.getClass().getSimpleName()
                        + "=" + (endTime - beginTime) + ")");
                STimer.pop();
            }
        }
    }

}
