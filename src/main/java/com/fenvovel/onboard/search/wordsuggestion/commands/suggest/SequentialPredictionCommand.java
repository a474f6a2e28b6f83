/*
 * Chooses which prediction commands the sequential search flow runs for a word-suggestion request.
 * A multi-box query with ADMIN, STREET, PLACE or INTERSECTION intent gets its own fixed list, and
 * every other case gets the default one-box list, including a multi-box query with a different
 * intent. Each list is built fresh on every call, so command instances are not shared between
 * requests.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest;

import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowSequentialCommand;
import com.fenvovel.onboard.search.wordsuggestion.commands.suggest.multibox.MultiBoxCityCountryPrediction;
import com.fenvovel.onboard.search.wordsuggestion.commands.suggest.multibox.MultiBoxCityPrediction;
import com.fenvovel.onboard.search.wordsuggestion.commands.suggest.multibox.MultiBoxCountyPrediction;
import com.fenvovel.onboard.search.wordsuggestion.commands.suggest.multibox.MultiBoxLocalityPrediction;
import com.fenvovel.onboard.search.wordsuggestion.commands.suggest.multibox.MultiBoxPlacePrediction;
import com.fenvovel.onboard.search.wordsuggestion.commands.suggest.multibox.MultiBoxStreetPrediction;
import com.fenvovel.onboard.search.wordsuggestion.commands.suggest.multibox.MultiBoxXStreetPrediction;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.util.QueryUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Chooses the prediction commands to run in sequence, based on whether the query is a multi-box query and its intent.
 */
public class SequentialPredictionCommand
        extends SearchFlowSequentialCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>
{
    /**
     * The multi-box format is checked first and only then the intent, so a one-box query always
     * receives the default list whatever its intent; the intent branches are tested in the order
     * admin, street, place, intersection.
     */
    @Override
    public List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>>
    getCommandsToRunInSequential
    (
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper
    )
    {
        WordSuggestionRequest request = requestWrapper.getRequest();
        Intent oneboxIntent = request.getIntent();

        if (QueryUtils.isMultiBoxQuery(request.getQuery()))
        {
            if (isMultipleBoxAdminPrediction(oneboxIntent))
            {
                return getMultiBoxAdminCommands();
            }
            else if (isMultipleBoxStreetPrediction(oneboxIntent))
            {
                return getMultiBoxStreetCommands();
            }
            else if (isMultipleBoxPlacePrediction(oneboxIntent))
            {
                return getMultiBoxPlaceCommands();
            }
            else if (isMultipleBoxIntersectionPrediction(oneboxIntent))
            {
                return getMultiBoxIntersectionCommands();
            }
        }

        // Reached by every one-box query and by multi-box queries whose intent matches none of the
        // four branches.
        return getDefaultPredictionCommands();
    }

    private boolean isMultipleBoxAdminPrediction(Intent oneboxIntent)
    {
        if (oneboxIntent.equals(Intent.ADMIN))
            return true;

        return false;
    }

    private boolean isMultipleBoxStreetPrediction(Intent intent)
    {
        if (intent.equals(Intent.STREET))
            return true;

        return false;
    }

    private boolean isMultipleBoxPlacePrediction(Intent intent)
    {
        if (intent == Intent.PLACE)
            return true;

        return false;
    }

    private boolean isMultipleBoxIntersectionPrediction(Intent intent)
    {
        if (intent.equals(Intent.INTERSECTION))
            return true;

        return false;
    }

    /**
     * One-box prediction commands, run in this order
     * @return default prediction commands
     */
    private List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> getDefaultPredictionCommands()
    {
        // The list order is the run order: personalization comes first and the
        // auto-suggestion-based step comes last, after the place, street, city, county, locality
        // and admin steps.
        List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> commands = new LinkedList<>();
        commands.add(new PersonalizationPrediction());
        commands.add(new OneBoxPlacePrediction());
        commands.add(new OneBoxStreetPrediction());
        commands.add(new OneBoxCityPrediction());
        commands.add(new OneBoxCountyPrediction());
        commands.add(new OneBoxLocalityPrediction());
        commands.add(new OneBoxAdminPrediction());
        commands.add(new OneBoxPredictFromAutoSuggestionCommand());

        return commands;
    }

    /**
     * Multi-box admin prediction commands
     * @return admin prediction commands
     */
    private List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> getMultiBoxAdminCommands()
    {
        // Admin steps run city, county and locality first, then the combined city-country
        // prediction.
        List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> commands = new LinkedList<>();
        commands.add(new MultiBoxCityPrediction());
        commands.add(new MultiBoxCountyPrediction());
        commands.add(new MultiBoxLocalityPrediction());
        commands.add(new MultiBoxCityCountryPrediction());

        return commands;
    }

    private List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> getMultiBoxStreetCommands()
    {
        List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> commands = new LinkedList<>();
        // ChangeAnchorPointCommand sits ahead of the street prediction, so it runs first in this
        // sequence.
        commands.add(new ChangeAnchorPointCommand());
        commands.add(new MultiBoxStreetPrediction());

        return commands;
    }

    private List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> getMultiBoxPlaceCommands()
    {
        List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> commands = new LinkedList<>();
        // As with streets, the anchor-point command runs before the place prediction.
        commands.add(new ChangeAnchorPointCommand());
        commands.add(new MultiBoxPlacePrediction());

        return commands;
    }

    private List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> getMultiBoxIntersectionCommands()
    {
        List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> commands = new LinkedList<>();
        // The intersection list has a single step and, unlike the street and place lists, no
        // anchor-point command.
        commands.add(new MultiBoxXStreetPrediction());

        return commands;
    }
}
