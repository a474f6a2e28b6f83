/*
 * Parser command that prunes and reranks candidate paths by running a fixed list of ranker
 * sub-commands in order, each on the same request, context and response. It is skipped when fewer
 * than two paths exist.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.commands.ranker.PenalizeHighLevelAdminIfLowLevelExist;
import com.fenvovel.onebox.parser.commands.ranker.RankerSubCommand;
import com.fenvovel.onebox.parser.commands.ranker.RemovePOIBetweenStreetAdmin;
import com.fenvovel.onebox.parser.commands.ranker.RemovePureDigitalBrand;
import com.fenvovel.onebox.parser.commands.ranker.RemoveZipPOI;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class CandidateFilter extends AbstractParserCommand {

    private List<RankerSubCommand> subCommands;

    /**
     * Order is fixed at construction and matters, because each sub-command sees the context left
     * by the one before. Digital-brand removal is added last, and only if the subway-exclusion
     * flag holds when the command is constructed.
     */
    public CandidateFilter() {
        subCommands = new ArrayList<>();
        subCommands.add(new RemovePOIBetweenStreetAdmin());
        subCommands.add(new RemoveZipPOI());
        subCommands.add(new PenalizeHighLevelAdminIfLowLevelExist());
        if (OneboxConfig.excludeSubwayExist()) {
            subCommands.add(new RemovePureDigitalBrand());
        }

    }
    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context,
            ResponseWrapper<ParserResponse> response) {
        return context.getContext().getPathList().size() < 2;
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context,
            ResponseWrapper<ParserResponse> response) throws SearchFlowException {
        // Every sub-command runs even if an earlier one has reduced the path list below two.
        if (CollectionUtils.isNotEmpty(subCommands)) {
            for (RankerSubCommand c : subCommands) {
                c.execute(request, context, response);
            }
        }
    }


}
