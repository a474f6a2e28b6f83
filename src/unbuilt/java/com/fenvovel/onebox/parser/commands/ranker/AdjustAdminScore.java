/*
 * Caps the scores of all-admin paths just below the score of a maxent path made only of BRAND and
 * STREET tokens. getBrandStreetFromModel returns that path's index, or -1 when no such path
 * exists. adjustAdminScore then lowers each other path whose tokens all carry exact admin tags and
 * whose score is higher than that path's score. The list is logged in every case.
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

import java.util.List;

public class AdjustAdminScore extends RankerSubCommand {
	
	@Override
	protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
			ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper)
			throws SearchFlowException {

		List<ParsedPath> pathList = contextWrapper.getContext().getPathList();
		// Returns -1 when no maxent path qualifies, and the scores are then left as they are.
		int brandStreetIndex = getBrandStreetFromModel(pathList);
		if(brandStreetIndex >= 0) {
			adjustAdminScore(pathList, brandStreetIndex);
		}

		log(contextWrapper.getContext(), pathList);
	}

	private void log (ParserContext context, List<ParsedPath> pathList) {
		if(pathList == null || pathList.isEmpty()) {
            return;
        }

		STimer.put(ParserContext.LogKey.AdjustAdminScore.name(), pathList.toString());
		context.getLogMap().put(ParserContext.LogKey.AdjustAdminScore, pathList.toString());
	}

	//find maxent brand street
	private int getBrandStreetFromModel(List<ParsedPath> pathList) {
		if(pathList == null || pathList.isEmpty()) {
            return -1;
        }
		// The first qualifying path in list order is used as the reference.
		for(int i = 0; i < pathList.size(); i++) {
			ParsedPath path = pathList.get(i);
			if("maxent".equals(path.getModule())) {
				boolean hasBrand = false;
				boolean hasStreet = false;
				boolean hasOthers = false;

				// Scanning stops at the first token that is neither BRAND nor STREET, because one
				// such token disqualifies the path.
				for(ParsedToken token : path.getParsedTokenList()) {
					if(Tag.BRAND.equals(token.getTag())) {
						hasBrand = true;
					} else if (Tag.STREET.equals(token.getTag())) {
						hasStreet = true;
					} else {
						hasOthers = true;
						break;
					}
				}

				// Both tags are required; for example, [BRAND, STREET] qualifies, while [BRAND]
				// alone or [BRAND, STREET, CITY] does not.
				if(hasBrand && hasStreet && !hasOthers) {
					return i;
				}
			}
		}

		return -1;
	}

	private void adjustAdminScore(List<ParsedPath> pathList, int brandStreetIndex) {
		if(pathList == null || pathList.isEmpty()) {
            return;
        }

		for(int i = 0; i < pathList.size(); i++) {
			// The reference path is skipped so that it is never compared with itself.
			if(i == brandStreetIndex) {
                continue;
            }

			ParsedPath path = pathList.get(i);
			// For example, with a reference score of 0.50, an all-admin path at 0.70 drops to
			// 0.49, and one at 0.30 is unchanged.
			if(!allAdmins(path)) {
                continue;
            }

			//If all token is admin token, and its score is > brand street score
			if(path.getScore() > pathList.get(brandStreetIndex).getScore()) {
				//then SetScore(EntireAdminPath) = (ScoreOfPathB&S -  0.01)
				path.setScore(pathList.get(brandStreetIndex).getScore() - 0.01);
			}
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
