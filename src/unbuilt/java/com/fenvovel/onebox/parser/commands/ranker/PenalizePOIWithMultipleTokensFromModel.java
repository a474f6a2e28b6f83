/*
 * Outside the CN region, raises single-token brand paths that look like long names above a
 * reference path. The reference is the first path built only from exact-admin tokens plus at least
 * one category brand token. Any non-category brand path with one token, enough words and a score
 * below the reference's score is set to that score plus 0.1. The path list is logged afterwards
 * whether or not anything changed.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.Region;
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
import com.fenvovel.query.knowledge.parser.TokenType;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PenalizePOIWithMultipleTokensFromModel extends RankerSubCommand
{
	@Override
	protected void doExecute(RequestWrapper<ParserRequest> request,
			ContextWrapper<ParserContext> context,
			ResponseWrapper<ParserResponse> response)
					throws SearchFlowException
	{
		List<ParsedPath> pathList = context.getContext().getPathList();
		// -1 means no qualifying reference path, so no score changes, though logging still runs.
		int categoryAdminIndex = getCategoryAdminIdx(pathList);
		if(categoryAdminIndex >= 0) {
			penalizePOIWithMultipleTokensFromModel(pathList, categoryAdminIndex);
		}
		log(context.getContext(), pathList);
	}

	private void log(ParserContext parserContext, List<ParsedPath> pathList) {
		if (pathList == null || pathList.isEmpty()) {
			return;
		}

		STimer.put(ParserContext.LogKey.PenalizePOIWithMultipleTokensFromModel.name(), pathList.toString());
		parserContext.getLogMap().put(ParserContext.LogKey.PenalizePOIWithMultipleTokensFromModel, pathList.toString());
	}

	private int getCategoryAdminIdx(List<ParsedPath> pathList) {
		for(int i = 0; i < pathList.size(); i++) {
			ParsedPath path = pathList.get(i);
			boolean hasAdmin = false;
			boolean hasCategory = false;
			boolean hasOther = false;
			for(ParsedToken token : path.getParsedTokenList()) {
				if(Tag.BRAND.equals(token.getTag()) && TokenType.CATEGORY.equals(token.getSubTagType())) {
					hasCategory = true;
				} else if(OneboxTagHelper.isExactAdminTag(token.getTag())) {
					hasAdmin = true;
				} else {
					// Any token that is neither a category brand nor an exact admin tag
					// disqualifies the path and ends its scan.
					hasOther = true;
					break;
				}
			}
			// Example: a category brand "cafe" plus an admin token qualifies; adding a STREET
			// token disqualifies it.
			if(hasAdmin && hasCategory && !hasOther) {
				return i;
			}
		}
		return -1;
	}
	
	private void penalizePOIWithMultipleTokensFromModel(List<ParsedPath> pathList, int categoryAdminIndex) {
		// In the CN region the method returns without changing any score.
		if(Region.CN.equals(Region.getCurrentRegion())) {//In china
			return;
		}
		if(categoryAdminIndex < 0 || categoryAdminIndex > pathList.size() - 1) {
			return;
		}
		
		// The reference path has two or more tokens, so the single-token test below never alters
		// its score.
		double penaltyThreshold = pathList.get(categoryAdminIndex).getScore();
		for(ParsedPath path : pathList) {
			// Strictly below: a path scoring 2.4 against a threshold of 3.0 becomes 3.1, and one
			// scoring exactly 3.0 is left unchanged.
			if(isPOIWithMultipleTokensFromModel(path) && path.getScore() < penaltyThreshold) {
				path.setScore(penaltyThreshold + PENALTY_POI_WITH_MULTI_TOKENS_FROM_MODEL);
			}
		}
	}
	
	private boolean isPOIWithMultipleTokensFromModel(ParsedPath path) {
		List<ParsedToken> tokenList = path.getParsedTokenList();
		if(tokenList == null || tokenList.isEmpty()) {
			return false;
		}
		if(tokenList.size() != 1) {
			return false;
		}
		ParsedToken token = tokenList.get(0);
		if(!Tag.BRAND.equals(token.getTag()) || TokenType.CATEGORY.equals(token.getSubTagType())) {
			return false;
		}

		// Split on whitespace into words.
		String[] brandToken = StringUtils.split(token.getToken());
		// Four or more words qualify from any module. Two or three words qualify only when the
		// module is exactly "maxent"; for example "blue bottle" qualifies only from "maxent".
		if( brandToken == null || !(brandToken.length >= 4 || (brandToken.length >= 2 && "maxent".equals(path.getModule())))) {
			return false;
		}
		return true;
	}
}
