/*
 * Removes the admin score from admin-bearing paths when every path in the list passes
 * needBoostAdminPathes. For each path that has a city, state, zip, locality, locality-city or
 * country tag, whose score minus admin score is at most 0.19, and that has more than one real
 * token, the admin score is subtracted from the score and then set to 0. If any path in the list
 * is a primary sequence, 0.83 is also added to the adjusted paths that are not primary sequences.
 * What counts as a primary sequence is reversed when the current Region is CN. The list is logged
 * afterwards.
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

import java.util.List;

public class BoostAdminPathes extends RankerSubCommand {
	
	@Override
	protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
			ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper)
			throws SearchFlowException {

		List<ParsedPath> pathList = contextWrapper.getContext().getPathList();
		if(needBoostAdminPathes(pathList)) {
			boostAdminPathes(pathList);
		}

		log(contextWrapper.getContext(), pathList);
	}

	private void log (ParserContext context, List<ParsedPath> pathList) {
		if(pathList == null || pathList.isEmpty()) {
            return;
        }

		STimer.put(ParserContext.LogKey.BoostAdminPathes.name(), pathList.toString());
		context.getLogMap().put(ParserContext.LogKey.BoostAdminPathes, pathList.toString());
	}

	/**
	 * Any single path vetoes the whole boost: a path with no admin tag and a score of 0.19 or
	 * less, or any path with an admin score of 0.15 or less. A null or empty list also returns
	 * false.
	 */
	private boolean needBoostAdminPathes(List<ParsedPath> pathList) {
		if(pathList == null || pathList.isEmpty()) {
            return false;
        }

		for(ParsedPath path : pathList) {
			if(!hasAdmin(path) && path.getScore() <= 0.19) {
                return false;
            }

			if(path.getAdminScore() <= 0.15) {
                return false;
            }
		}

		return true;
	}

	private void boostAdminPathes(List<ParsedPath> pathList) {
		// This is computed once before any score changes; it depends only on tags, so the
		// adjustments below cannot change it.
		boolean hasPrimarySequence = hasPrimarySequence(pathList);
		for(ParsedPath path : pathList) {
			if (hasAdmin(path) &&
					(path.getScore() - path.getAdminScore() <= 0.19)
					&& !isOnlyOneToken(path)
					) {
				// For example, a score of 0.50 with an admin score of 0.40 becomes 0.10. If the
				// difference is negative the score is kept, but the admin score is still zeroed.
				double pathScore = path.getScore() - path.getAdminScore();
				if (pathScore >= 0) {
                    path.setScore(pathScore);
                }
				path.setAdminScore(0);
				
				// Adjusted paths that do not follow the primary order get a flat 0.83 added, but
				// only when some path in the list does follow it.
				if(hasPrimarySequence && !isPrimarySequence(path)) {
					path.setScore(path.getScore() + 0.83);
				}
			}
		}
	}

	/**
	 * The admin tags here are this fixed set of six, not the exact-admin test from OneboxTagHelper
	 * used elsewhere.
	 */
	private boolean hasAdmin(ParsedPath path) {
		for(ParsedToken token : path.getParsedTokenList()) {
			if(Tag.CITY.equals(token.getTag()) || Tag.STATE.equals(token.getTag()) ||
					Tag.ZIP.equals(token.getTag()) || Tag.LOCALITY.equals(token.getTag()) ||
					Tag.LOCALITY_CITY.equals(token.getTag()) || Tag.COUNTRY.equals(token.getTag())) {
				return true;
			}
		}

		return false;
	}

	private boolean hasPrimarySequence(List<ParsedPath> pathList) {
		for(ParsedPath path : pathList) {
			if(isPrimarySequence(path)) {
				return true;
			}
		}

		return false;
	}

	/*Primary tokens followed by admin tokens; for CN, admin tokens followed by primary tokens*/
	private boolean isPrimarySequence(ParsedPath path) {
		boolean hasPrimary = false;
		boolean hasAdmin = false;

		for(ParsedToken token : path.getParsedTokenList()) {
			if(!Tag.DOOR.equals(token.getTag()) &&
					!Tag.BRAND.equals(token.getTag()) &&
					!Tag.STREET.equals(token.getTag()) &&
					!Tag.XSTREET.equals(token.getTag())) {
				hasAdmin = true;
				
				if(hasPrimary) {
					if(Region.CN.equals(Region.getCurrentRegion())) {
						return false;
					} else {
						return true;
					}
				}
				
			} else {
				hasPrimary = true;
				
				if(hasAdmin) {
					if(Region.CN.equals(Region.getCurrentRegion())) {
						return true;
					} else {
						return false;
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * A two-token path also counts as a single token when one of its tokens is a COUNTRY tag whose
	 * token text is null.
	 */
	private boolean isOnlyOneToken (ParsedPath path) {
		List<ParsedToken> parsedTokenList = path.getParsedTokenList();
		if (parsedTokenList.size() == 1) {
			return true;
		} else if (parsedTokenList.size() == 2) {
			for(ParsedToken singleToken : parsedTokenList) {
				if (Tag.COUNTRY.equals(singleToken.getTag()) && singleToken.getToken() == null) {
					return true;
				}
			}
		}
		return false;
	}
}
