/*
 * Scales down all-admin and ZIP-only paths, and may shrink the shared path list in place.
 * Multi-token all-admin paths are scaled by 0.01. Single-token all-admin paths are scaled by 0.13
 * when their admin score is below 2.3, and single ZIP paths by 0.1; both kinds are collected. When
 * anything was collected, the list is replaced by the collected paths, plus single STREET or BRAND
 * paths if a single admin path was found. The final list is logged.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;

import java.util.ArrayList;
import java.util.List;

public class BoostAllAdmins extends RankerSubCommand {

	@Override
	protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
			ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper)
			throws SearchFlowException {
		List<ParsedPath> pathList = contextWrapper.getContext().getPathList();
		// The list is iterated without a null check, so a null path list throws here.
		boostAllAdmins(pathList);
		log(contextWrapper.getContext(), pathList);
	}

	private void log(ParserContext context, List<ParsedPath> pathList) {
		if (pathList == null || pathList.isEmpty()) { return; }

		STimer.put(ParserContext.LogKey.BoostAllAdmins.name(), pathList.toString());
		context.getLogMap().put(ParserContext.LogKey.BoostAllAdmins, pathList.toString());
	}

	private void boostAllAdmins(List<ParsedPath> pathList) {
		List<ParsedPath> filterPathList = new ArrayList<ParsedPath>();
		boolean hasAdmin = false;
		for (ParsedPath path : pathList) {
			// For example, a score of 0.5 becomes 0.005. These paths are not collected, so they
			// are removed whenever the list is replaced.
			if (path.getParsedTokenList().size() >= 2 && allAdmins(path)) {
				path.setScore(path.getScore() * 0.1 * 0.1);
			} else if (path.getParsedTokenList().size() == 1 && allAdmins(path)) {
				// Single admin paths with an admin score of 2.3 or more keep their score but are
				// still collected.
				if(path.getAdminScore() < 2.3) {
					path.setScore(path.getScore() * 0.13);
				}
				filterPathList.add(path);
				hasAdmin = true;
			} else if (path.getParsedTokenList().size() == 1 && Tag.ZIP.equals(path.getParsedTokenList().get(0).getTag())) {
				path.setScore(path.getScore() * 0.1);
				filterPathList.add(path);
			}
		}
		// When nothing was collected, the list keeps every path, including any rescaled
		// multi-token admin paths.
		if (!filterPathList.isEmpty()) {
			if(hasAdmin) {
				// Single STREET or BRAND paths are appended after the collected admin and ZIP
				// paths, and only when at least one single admin path exists.
				for (ParsedPath path : pathList) {
					if(path.getParsedTokenList().size() == 1 && 
							(Tag.STREET.equals(path.getParsedTokenList().get(0).getTag()) ||
									Tag.BRAND.equals(path.getParsedTokenList().get(0).getTag()))) {
						filterPathList.add(path);
					}
				}
			}
			
			// The context's own list is cleared and refilled, so every path that was not collected
			// is dropped for all later steps.
			pathList.clear();
			pathList.addAll(filterPathList);
		}
	}

	/**
	 * An empty token list counts as all admins.
	 */
	private boolean allAdmins(ParsedPath path) {
		for(ParsedToken token : path.getParsedTokenList()) {
			if(!OneboxTagHelper.isExactAdminTag(token.getTag())) {
				return false;
			}
		}
		return true;
	}
	

}
