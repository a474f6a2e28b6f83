/*
 * Finds STREET tokens whose text is a street prefix or suffix for the countries the model assigned
 * to the path. It marks that token penalized and multiplies the path score by 1.5, at most once
 * per path. The path list is then logged under the PenalizeStreetIsType key.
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
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;

import java.util.List;

public class PenalizeStreetIsType extends RankerSubCommand
{
	@Override
	protected void doExecute(RequestWrapper<ParserRequest> request,
			ContextWrapper<ParserContext> context,
			ResponseWrapper<ParserResponse> response)
					throws SearchFlowException
	{
		List<ParsedPath> pathList = context.getContext().getPathList();
		penalizeStreetIsType(pathList);
		log(context.getContext(), pathList);
	}

	private void log(ParserContext parserContext, List<ParsedPath> pathList) {
		if (pathList == null || pathList.isEmpty()) {
			return;
		}

		STimer.put(ParserContext.LogKey.PenalizeStreetIsType.name(), pathList.toString());
		parserContext.getLogMap().put(ParserContext.LogKey.PenalizeStreetIsType, pathList.toString());
	}
	
	private void penalizeStreetIsType(List<ParsedPath> pathList) {
		for(ParsedPath path : pathList) {
			for(ParsedToken token : path.getParsedTokenList()) {
				if(!Tag.STREET.equals(token.getTag())) {//check street token
					continue;
				}
				
				//check token against the street types of the model countries
				if(path.getCountriesFromModel() == null) {
					// With no model countries the rest of this path's tokens are skipped and its
					// score is unchanged.
					break;
				}
				// A fresh lookup is built from the path's model countries for each STREET token
				// reached.
				StreetTypeAndDirections stad = new StreetTypeAndDirections(path.getCountriesFromModel());
				// The token's whole text is tested as a prefix and as a suffix; either match is
				// enough.
				if(stad.containsStreetPrefix(token.getToken()) || stad.containsStreetSuffix(token.getToken())) {
					token.setPenalized(true);
					path.setScore(path.getScore() * PENALTY_STREET_IS_STREETTYPE);
					// Stops after the first match, so a path with two matching street tokens goes
					// from 2.0 to 3.0, not 4.5.
					break;
				}
				
			}
		}
	}
}
