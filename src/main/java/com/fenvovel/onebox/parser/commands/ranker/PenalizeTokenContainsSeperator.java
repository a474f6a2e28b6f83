/*
 * Adds a fixed 5 to the score of every path holding at least one token with a comma strictly
 * inside its trimmed text. The step is skipped when the path list is null or empty.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;

import java.util.List;

/**
 * Penalizes paths having a token with a separator (a comma) inside it, not at its start or end.
 *
 */
public class PenalizeTokenContainsSeperator extends RankerSubCommand {
	
	private static final String[] SEPERATORS = new String[]{","};
	
	private double PENALIZE_SCORE = 5;

	@Override
	protected void doExecute(RequestWrapper<ParserRequest> request,
			ContextWrapper<ParserContext> context,
			ResponseWrapper<ParserResponse> response) throws SearchFlowException {
		 	List<ParsedPath> paths = context.getContext().getPathList();
	        for (ParsedPath path : paths) {
	        	if(tokenContainsSeperator(path)) {
	        		// A path is penalized at most once, however many of its tokens match.
	        		path.setScore(path.getScore() + PENALIZE_SCORE);
	        		path.getScoreLog().add(this.getClass().getSimpleName(), PENALIZE_SCORE);
	        	}
	        }
	}

	private boolean tokenContainsSeperator(ParsedPath path) {
		for(ParsedToken token : path.getParsedTokenList()) {
			for(String seperator : SEPERATORS) {
				String tk = token.getToken().trim();
				int idx = tk.indexOf(seperator);
				// Only the first comma counts. "a,b" has index 1 inside length 3 and matches. ",a"
				// (index 0) and "a," (index 1, length 2) do not, and neither does ",a,b", because
				// its first comma is at 0.
				if(idx > 0 && idx < (tk.length() - 1))
				return true;
			}
		}
		return false;
	}
	
	@Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> request,
            ContextWrapper<ParserContext> context,
            ResponseWrapper<ParserResponse> response) {
               
        List<ParsedPath> paths = context.getContext().getPathList();

        if (paths == null || paths.isEmpty()) {
            return true;
        }
        
        return false;
    }
}
