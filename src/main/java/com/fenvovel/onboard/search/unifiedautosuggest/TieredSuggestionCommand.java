/*
 * Groups suggestion commands into one tier for one component and returns the candidates they leave
 * in the shared context. generateSuggestions registers a new tier in the context for each
 * component, runs the held commands in insertion order, then merges the groups from every
 * candidate set the context holds for those components. doExecute runs the same steps and discards
 * the result, so a tier can also run as a plain flow command.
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
        implements SuggestionGenerator {

    /**
     * Filled through add and addAll before execution and run in insertion order. Package-visible,
     * so the list can also be reached from this package.
     */
    List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> commands = new ArrayList<>();
    Tier tier;
    Component component;

    public TieredSuggestionCommand(Component component, Tier tier) {
        this.tier = tier;
        this.component = component;
    }


    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                                                    ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        List<Component> components = new ArrayList<>();
        // HYBRID expands to two components, PLACES then GEOCODER; any other component is used
        // alone.
        if (component == Component.HYBRID) {
            components.add(Component.PLACES);
            components.add(Component.GEOCODER);
        } else {
            components.add(component);
        }
        // Tiers are registered for all components before any command runs.
        for (Component component : components) {
            contextWrapper.getContext().addNewTier(component, tier);
        }

        for (SearchFlowCommand command : commands) {
            command.execute(requestWrapper, contextWrapper, responseWrapper);
        }

        SuggestionCandidates results = new SuggestionCandidates();
        // Merge order follows the component list, so for HYBRID the PLACES groups come before the
        // GEOCODER groups.
        for (Component component : components) {
            List<SuggestionCandidates> candidates = contextWrapper.getContext().getSuggestionCandidates(component);
            for (SuggestionCandidates componentCandidates : candidates) {
                results.addGroups(componentCandidates.getGroups());
            }
        }
        return results;
    }

    public void add(SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> command) {
        this.commands.add(command);
    }

    public void addAll(List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> commands) {
        // A null list is ignored rather than raising an error.
        if (commands != null)
            this.commands.addAll(commands);
    }

    @Override
    public void doExecute(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                          ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        // The merged candidates are not returned here; only the context changes made by the
        // commands remain.
        generateSuggestions(requestWrapper, contextWrapper, responseWrapper);
    }
}
