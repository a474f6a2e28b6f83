/*
 * Runs a fixed series of ranker sub-commands, in array order, against the same request, context
 * and response whenever the context holds at least two paths. With zero or one path the whole step
 * is skipped.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.commands.ranker.PenalizeHighLevelAdminIfLowLevelExist;
import com.fenvovel.onebox.parser.commands.ranker.RankerSubCommand;
import com.fenvovel.onebox.parser.commands.ranker.RemovePOIBetweenStreetAdmin;

public class CandidateFilter extends AbstractParserCommand {
    /**
     * The sub-command instances are created once per class load. They are shared by every
     * CandidateFilter instance and every request, so any state they keep is shared too.
     */
    private static final RankerSubCommand[] subCommands = { new RemovePOIBetweenStreetAdmin(),
        new PenalizeHighLevelAdminIfLowLevelExist() };

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) {
        // This assumes the path list is non-null. With a null list, size() throws instead of the
        // step being skipped.
        return contextWrapper.getContext().getPathList().size() < 2;
    }


    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        if (subCommands != null && subCommands.length > 0) {
            for (RankerSubCommand subCommand : subCommands) {
                subCommand.execute(requestWrapper, contextWrapper, responseWrapper);
            }
        }

    }


}
