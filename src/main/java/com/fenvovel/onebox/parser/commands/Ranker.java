/*
 * Applies a fixed sequence of ranker sub-commands to the parse paths, passing each one the same
 * request, context and response wrappers. Each sub-command therefore sees the path list and scores
 * left by those before it. The command is skipped when there are fewer than two paths. After every
 * sub-command has run, each path's tokens and score log are written as one line to the verbose
 * trace and to the context's log map.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.commands.ranker.AdjustAdminScore;
import com.fenvovel.onebox.parser.commands.ranker.AdminDistanceScore;
import com.fenvovel.onebox.parser.commands.ranker.BoostAllAdmins;
import com.fenvovel.onebox.parser.commands.ranker.BoostBrandFollowedByStreetType;
import com.fenvovel.onebox.parser.commands.ranker.BoostHighConfidenceBrandCity;
import com.fenvovel.onebox.parser.commands.ranker.BoostHighConfidenceZipForRuleBased;
import com.fenvovel.onebox.parser.commands.ranker.BoostImportantAdminIfMultipleAdminCandidates;
import com.fenvovel.onebox.parser.commands.ranker.CompareMaxentVsAdminMaxent;
import com.fenvovel.onebox.parser.commands.ranker.CompareWithAdminAndWithoutAdmin;
import com.fenvovel.onebox.parser.commands.ranker.PenalizeAdminBreakStreet;
import com.fenvovel.onebox.parser.commands.ranker.PenalizeBrandStreetOverlapWithCityStreet;
import com.fenvovel.onebox.parser.commands.ranker.PenalizeBridgeAsXStreet;
import com.fenvovel.onebox.parser.commands.ranker.PenalizeFuzzyFromModelAndModelInNeighborCountry;
import com.fenvovel.onebox.parser.commands.ranker.PenalizePOIWithMultipleTokensFromModel;
import com.fenvovel.onebox.parser.commands.ranker.PenalizeStreetIsType;
import com.fenvovel.onebox.parser.commands.ranker.PenalizeStrongAdminAndWeakCategory;
import com.fenvovel.onebox.parser.commands.ranker.PenalizeTokenContainsSeperator;
import com.fenvovel.onebox.parser.commands.ranker.PenalizeUnknown;
import com.fenvovel.onebox.parser.commands.ranker.PenalizeXStreetOverlapWithDoor;
import com.fenvovel.onebox.parser.commands.ranker.PreferLocality;
import com.fenvovel.onebox.parser.commands.ranker.RankerSubCommand;
import com.fenvovel.onebox.parser.commands.ranker.RemoveAdminBrandIfWholeQuery;
import com.fenvovel.onebox.parser.commands.ranker.RemoveAdminMaxentBrandIfAdminCose;
import com.fenvovel.onebox.parser.commands.ranker.RemoveHighwayAsStreetDoor;
import com.fenvovel.onebox.parser.commands.ranker.RemoveInStatePattern;
import com.fenvovel.onebox.parser.commands.ranker.RemoveOtherPathIfIntentIsXStreet;
import com.fenvovel.onebox.parser.commands.ranker.RemoveStreetIfExactCategory;
import com.fenvovel.onebox.parser.commands.ranker.RemoveZipPOI;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;

/**
 * Runs the ranker sub-commands over the parsed paths in order.
 * 
 */
public class Ranker extends AbstractParserCommand {
    
    /**
     * One static array of sub-command instances serves every Ranker and every request. Entries run
     * in exactly this order, so moving an entry changes the state that later entries start from;
     * for example, PreferLocality runs after all 26 others.
     */
    private static RankerSubCommand[] subCommands = {
            new RemoveStreetIfExactCategory(),
            new BoostBrandFollowedByStreetType(),
            new PenalizeStreetIsType(),
            new RemoveInStatePattern(),
            new RemoveHighwayAsStreetDoor(),
            new PenalizeUnknown(),
            new BoostAllAdmins(),
            new PenalizePOIWithMultipleTokensFromModel(),
            new AdjustAdminScore(),
            new AdminDistanceScore(),
            new RemoveAdminBrandIfWholeQuery(),
            new PenalizeAdminBreakStreet(),
            new CompareWithAdminAndWithoutAdmin(),
            new RemoveAdminMaxentBrandIfAdminCose(),
            new BoostImportantAdminIfMultipleAdminCandidates(),
            new CompareMaxentVsAdminMaxent(),
            new PenalizeBrandStreetOverlapWithCityStreet(),
            new PenalizeXStreetOverlapWithDoor(),
            new RemoveZipPOI(),
            new RemoveOtherPathIfIntentIsXStreet(),
            new PenalizeFuzzyFromModelAndModelInNeighborCountry(),
            new PenalizeBridgeAsXStreet(),
            new PenalizeStrongAdminAndWeakCategory(),
            new PenalizeTokenContainsSeperator(),
            new BoostHighConfidenceBrandCity(),
            new BoostHighConfidenceZipForRuleBased(),
            new PreferLocality()
    };
    
    /** {@inheritDoc} */
    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
                                ContextWrapper<ParserContext> contextWrapper,
                                ResponseWrapper<ParserResponse> responseWrapper) {
        // With zero or one path there is nothing to compare, so no sub-command runs and nothing is
        // logged.
        return contextWrapper.getContext().getPathList().size() < 2;
    }
    
    /** {@inheritDoc} */
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {
        
        if (subCommands != null && subCommands.length > 0) {
            // Every sub-command gets the same three wrappers in array order. No result is
            // collected here, so any effect has to travel through the wrapped objects.
            for (RankerSubCommand subCommand : subCommands) {
                subCommand.execute(requestWrapper, contextWrapper, responseWrapper);
            }
        }
        // Logging happens after the full sequence, so it shows the final paths and their
        // accumulated score logs, not intermediate states.
        log(contextWrapper);
    }
    
    private void log(ContextWrapper<ParserContext> contextWrapper) {
        StringBuilder sb = new StringBuilder();
        // A missing context or path list writes nothing, while an empty path list still stores an
        // empty string under the class name.
        if (contextWrapper.getContext() == null
            || contextWrapper.getContext().getPathList() == null) {
            return;
        }
        for (ParsedPath path : contextWrapper.getContext().getPathList()) {
            // Writes one line per path in the form tokens:scoreLog, using each object's toString,
            // in the list's current order.
            sb.append(path.getParsedTokenList() + ":" + path.getScoreLog() + "\n");
        }
        
        final String log = sb.toString();
        STimer.verbose(this.getClass().getName(), log);
        // Stored under this class's name, so a repeat run replaces the earlier entry rather than
        // adding to it.
        contextWrapper.getContext().getLogMap().put(this.getClass().getName(), log);
    }
}
