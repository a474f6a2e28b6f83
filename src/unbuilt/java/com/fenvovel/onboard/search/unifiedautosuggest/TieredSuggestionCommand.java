/*
 * Groups several suggestion commands into one command for a single component and tier. Children
 * are registered with add and run in that order. When they are done, every candidate group stored
 * in the context under the component is merged into one result. doExecute calls the same path and
 * keeps nothing itself.
 */
package com.fenvovel.onboard.search.unifiedautosuggest;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.Tier;

import java.util.ArrayList;
import java.util.List;

public class TieredSuggestionCommand
        extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
        implements SuggestionGenerator
{
    /**
     * Child commands, run in the order they were added; an empty list runs nothing.
     */
    List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> commands;
    Tier tier;
    Component component;

    /**
     * The command list starts empty, so children must be added before execution.
     */
    public TieredSuggestionCommand(Component component, Tier tier)
    {
        commands = new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
        this.tier = tier;
        this.component = component;
    }

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
                                                    ContextWrapper<SuggestionContext> contextWrapper,
                                                    ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        // Runs before any child so that the context has a tier for this component before the
        // children add their results.
        contextWrapper.getContext().addNewTier(component);
        for (SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> command : commands)
        {
            // Children hand back nothing here. Anything they produce is read back from the
            // context, the way AbstractSuggestionCommand stores its candidates under its
            // component.
            command.execute(requestWrapper, contextWrapper, responseWrapper);
        }
        // Reads every candidate set the context holds for this component and joins their groups,
        // in list order, into one new SuggestionCandidates.
        List<SuggestionCandidates> candidatesList = contextWrapper.getContext().getSuggestionCandidates(component);
        SuggestionCandidates result = new SuggestionCandidates();
        for (SuggestionCandidates candidates : candidatesList)
        {
            result.addGroups(candidates.getGroups());
        }
        return result;
    }

    /**
     * Order matters, because the children run in the order they were added.
     */
    public void add(SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> cmd)
    {
        commands.add(cmd);
    }

    /**
     * The merged result is discarded here; the candidates stay available only through the context.
     */
    @Override
    public void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
                             ContextWrapper<SuggestionContext> contextWrapper,
                             ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        generateSuggestions(requestWrapper, contextWrapper, responseWrapper);
    }

}
