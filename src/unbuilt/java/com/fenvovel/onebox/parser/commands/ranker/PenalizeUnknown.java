/*
 * Adds a fixed 5 to the score of each path that holds at least one token tagged UNKNOWN.
 * containsUnknown returns at the first such token, so a path is penalized once however many it
 * has. Scores change in place on the shared path list.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;

import java.util.List;

public class PenalizeUnknown extends RankerSubCommand{

	@Override
	protected void doExecute(RequestWrapper<ParserRequest> request,
			ContextWrapper<ParserContext> context,
			ResponseWrapper<ParserResponse> response)
			throws SearchFlowException {
		List<ParsedPath> paths = context.getContext().getPathList();
		for(ParsedPath path : paths){
			if(containsUnknown(path)){
				path.setScore(path.getScore() + 5d);
				path.getScoreLog().add(this.getClass().getSimpleName(), 5d);
			}
		}
	}

	private boolean containsUnknown(ParsedPath path) {
		for(ParsedToken token : path.getParsedTokenList()){
			if(token.getTag() == Tag.UNKNOWN){
				return true;
			}
		}
		
		return false;
	}

}
