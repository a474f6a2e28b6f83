/*
 * Wraps a list of wordgram search commands as one compound step. isSkipped scans the context's
 * document map and skips the whole group when any entry has the AIRPORT match type; an empty map
 * never causes a skip.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compound command for wordgram search; skipped when an airport match is present.
 */
public class WordgramCompoundCommand extends  CompoundCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>{

    /**
     * the preferred constructor.
     *
     * @param commands the wrapped command list
     */
    public WordgramCompoundCommand(List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> commands) {
        // The list is handed to CompoundCommand, which runs it.
        super(commands);
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> context,
                                ResponseWrapper<PlaceSearchResponse> response) {

        //wordgram compound command will skip airport type
        Set<Map.Entry<String, MatchType>> entrySet = context.getContext().getDocMap().entrySet();
        boolean skip = false;
        // The scan keeps going after a hit, but the result is the same: one AIRPORT entry is
        // enough to skip.
        for (Map.Entry<String, MatchType> entry: entrySet) {
            if (entry.getValue() == MatchType.AIRPORT) {
                skip = true;
            }
        }

        return skip;
    }
}
