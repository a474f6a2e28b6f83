/*
 * Applies a fixed sequence of ranking sub-commands to the context's parsed paths, but only when
 * there are at least two paths to rank. Every sub-command receives the same request, context and
 * response wrappers, so each sees the paths and scores as the earlier ones left them. The array
 * order is the execution order.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.commands.ranker.AdjustAdminScore;
import com.fenvovel.onebox.parser.commands.ranker.BoostAdminPathes;
import com.fenvovel.onebox.parser.commands.ranker.BoostAllAdmins;
import com.fenvovel.onebox.parser.commands.ranker.BoostBrandFollowedByStreetType;
import com.fenvovel.onebox.parser.commands.ranker.BoostImportantAdminIfMultipleAdminCandidates;
import com.fenvovel.onebox.parser.commands.ranker.CompareMaxentVsAdminMaxent;
import com.fenvovel.onebox.parser.commands.ranker.PenalizePOIWithMultipleTokensFromModel;
import com.fenvovel.onebox.parser.commands.ranker.PenalizePoiEndWithStreetType;
import com.fenvovel.onebox.parser.commands.ranker.PenalizeStreetIsType;
import com.fenvovel.onebox.parser.commands.ranker.PenalizeUnknown;
import com.fenvovel.onebox.parser.commands.ranker.RankerSubCommand;
import com.fenvovel.onebox.parser.commands.ranker.RemoveAdminBrandIfWholeQuery;
import com.fenvovel.onebox.parser.commands.ranker.RemoveAdminMaxentBrandIfAdminCose;
import com.fenvovel.onebox.parser.commands.ranker.RemoveBrandStreetEndWithPreposition;
import com.fenvovel.onebox.parser.commands.ranker.RemoveHighwayAsStreetDoor;
import com.fenvovel.onebox.parser.commands.ranker.RemoveInStatePattern;
import com.fenvovel.onebox.parser.commands.ranker.RemoveMaxentBrandIfCityBrand;
import com.fenvovel.onebox.parser.commands.ranker.RemoveStreetIfExactCategory;

public class Ranker extends AbstractParserCommand {
    /**
     * Static, so these sub-command instances are shared by every Ranker and every request.
     * Reordering entries changes results, since later boosts, penalties and removals act on what
     * earlier ones produced.
     */
    private static final RankerSubCommand[] subCommands = new RankerSubCommand[] {new BoostAdminPathes(),
            new RemoveStreetIfExactCategory(), new BoostBrandFollowedByStreetType(), new PenalizeStreetIsType(),
            new RemoveInStatePattern(), new RemoveHighwayAsStreetDoor(), new RemoveBrandStreetEndWithPreposition(),
            new PenalizeUnknown(), new BoostAllAdmins(), new PenalizePOIWithMultipleTokensFromModel(),
            new AdjustAdminScore(), new RemoveAdminBrandIfWholeQuery(), new RemoveMaxentBrandIfCityBrand(),
            new RemoveAdminMaxentBrandIfAdminCose(), new BoostImportantAdminIfMultipleAdminCandidates(),
            new CompareMaxentVsAdminMaxent(), new PenalizePoiEndWithStreetType()};

    @Override protected boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
                                          ContextWrapper<ParserContext> contextWrapper,
                                          ResponseWrapper<ParserResponse> responseWrapper) {
        // With zero or one path there is nothing to rank against, so all sub-commands are skipped.
        return contextWrapper.getContext().getPathList().size() < 2;
    }

    @Override protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                                      ContextWrapper<ParserContext> contextWrapper,
                                      ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {
        // The array is a non-empty constant, so this return is reached only if the array is edited
        // to be empty.
        if (subCommands == null || subCommands.length == 0) {
            return;
        }

        // The path count is checked only in isSkipped, and this loop does not recheck it, so every
        // sub-command runs even after an earlier one removes paths. An exception from one
        // sub-command stops the loop, and the later ones do not run.
        for (RankerSubCommand command : subCommands) {
            command.execute(requestWrapper, contextWrapper, responseWrapper);
        }
    }
}
