/*
 * Multiplies a path's score by 1.5 when a BRAND token is directly followed by a STREET token and
 * the words at their boundary fit a street-prefix check. For each path, the scan stops at the
 * first adjacent BRAND-then-STREET pair, or at a STREET-then-BRAND pair, which ends the scan
 * without a boost. For the BRAND-then-STREET case, and only when the path has model countries,
 * both token texts are split by TokenUtility using a KnowledgeAnalyzer. The boost applies when
 * StreetTypeAndDirections reports the last word of the BRAND token as a street prefix and does not
 * report the first word of the STREET token as one.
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
import com.fenvovel.onebox.parser.analyzer.KnowledgeAnalyzer;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;
import com.fenvovel.unifiedsearch.common.TokenUtility;

import java.io.IOException;
import java.util.List;

/**
 * Sequence "STREET B - STREET T" need be boosted and all the other tokens are pure street, e.g. tom morris ln; visa gozi jie, bo wei ling dao;
 */

public class BoostBrandFollowedByStreetType extends RankerSubCommand {

	@Override
	protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
			ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper)
			throws SearchFlowException {

		List<ParsedPath> pathList = contextWrapper.getContext().getPathList();
		
		boostBrandFollowedByStreetType(pathList);
		
		log(contextWrapper.getContext(), pathList);
	}
	
	private void log (ParserContext context, List<ParsedPath> pathList) {
		if(pathList == null || pathList.isEmpty()) {
            return;
        }

		STimer.put(ParserContext.LogKey.BoostBrandFollowedByStreetType.name(), pathList.toString());
		context.getLogMap().put(ParserContext.LogKey.BoostBrandFollowedByStreetType, pathList.toString());
	}
	
	 private void boostBrandFollowedByStreetType(List<ParsedPath> pathList) {
		
	 	for(ParsedPath parsedPath : pathList) {
	 		boolean isBrandFollowedByStreetType = false;
	 		boolean hasTagBeforeBrand = false;
	 		// Holds the index of the STREET token; the BRAND token sits just before it.
	 		int beforeBrandStreetTypeIndex = 0;
	 		for(int i = 0; i < parsedPath.getParsedTokenList().size(); i++) {
	 			ParsedToken currentParsedToken = parsedPath.getParsedTokenList().get(i);
	 			ParsedToken beforeParsedToken = null;
	 			
	 			// Each token from the second onward is checked against the token just before it.
	 			if(i > 0) {
	 				beforeParsedToken = parsedPath.getParsedTokenList().get(i - 1);
	 				if((beforeParsedToken.getTag()).equals(Tag.BRAND) && (currentParsedToken.getTag()).equals(Tag.STREET)) {
	 					isBrandFollowedByStreetType = true;
	 					hasTagBeforeBrand = true;
	 					beforeBrandStreetTypeIndex = i;
	 					break;
	 				} else if((beforeParsedToken.getTag()).equals(Tag.STREET) && (currentParsedToken.getTag()).equals(Tag.BRAND)) {
	 					isBrandFollowedByStreetType = false;
	 					hasTagBeforeBrand = true;
	 					break;
	 				}
	 			}
	 		}
	 		
	 		// hasTagBeforeBrand is set on both branches, so the first flag alone decides whether
	 		// the check below runs.
	 		if(isBrandFollowedByStreetType && hasTagBeforeBrand) {
	 			KnowledgeAnalyzer analyzer = new KnowledgeAnalyzer(parsedPath.getCountriesFromModel());
	 			boolean allStreet = true;
	 			// A path with no model countries is never boosted.
	 			if(parsedPath.getCountriesFromModel() != null && !parsedPath.getCountriesFromModel().isEmpty()) {
	 				StreetTypeAndDirections strCheck = new StreetTypeAndDirections(parsedPath.getCountriesFromModel());
		 			try {
						List<String> currentTokens = TokenUtility.getTokens("", parsedPath.getParsedTokenList().get(beforeBrandStreetTypeIndex).getToken(), analyzer);
						List<String> beforeTokens = TokenUtility.getTokens("", parsedPath.getParsedTokenList().get(beforeBrandStreetTypeIndex - 1).getToken(), analyzer);
						
						// For example, if the BRAND token ends in a word reported as a street
						// prefix and the STREET token starts with a word that is not, allStreet
						// stays true and a score of 0.4 becomes 0.6.
						if(!strCheck.containsStreetPrefix(beforeTokens.get(beforeTokens.size() - 1))  || strCheck.containsStreetPrefix(currentTokens.get(0))) {
							allStreet = false;
						}
					} catch (IOException e) {
						allStreet = false;
						e.printStackTrace();
					}
	
		 			if(allStreet) {
		 				parsedPath.setScore(parsedPath.getScore() * 1.5);
		 			}
	 			}
	 		}
	 	}
	 }
}
