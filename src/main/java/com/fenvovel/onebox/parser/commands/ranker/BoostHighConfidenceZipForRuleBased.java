/*
 * Scales down the score of each path in the context list that holds a high-confidence zip, as
 * judged by PathUtils, and whose module name contains "poi_door_street". The score and its score
 * log are multiplied by the same factor, so the log stays in step with the score; all other paths
 * are left as they are.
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
import com.fenvovel.onebox.parser.utils.PathUtils;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * When a path contains a high confidence zip and comes from the "poi_door_street" module,
 * its score is scaled by PENALTY_SCORE.
 */
public class BoostHighConfidenceZipForRuleBased extends RankerSubCommand {
	private final static double PENALTY_SCORE = 0.95;

	@Override
	protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
							 ContextWrapper<ParserContext> contextWrapper,
							 ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {

		List<ParsedPath> parsedPaths = contextWrapper.getContext().getPathList();
		// A null or empty path list leaves nothing to rescale.
		if (CollectionUtils.isEmpty(parsedPaths)) {
			return;
		}

		for (ParsedPath parsedPath : parsedPaths) {
			// The module test is a substring match, so any module name that embeds the text
			// qualifies, while a null module does not.
			boolean isDifferentTreatment = PathUtils.containsHighConfidentZip(parsedPath)
											&& StringUtils.contains(parsedPath.getModule(), "poi_door_street");
			if (isDifferentTreatment) {
				// Multiplying by 0.95 takes off five percent, e.g. a score of 4.0 becomes 3.8.
				parsedPath.setScore(parsedPath.getScore() * PENALTY_SCORE);
				parsedPath.getScoreLog().multiply(this.getClass().getSimpleName(), PENALTY_SCORE);
			}
		}
	}
}
