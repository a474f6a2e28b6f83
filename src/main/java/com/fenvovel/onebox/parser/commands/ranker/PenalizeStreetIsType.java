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
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;

import java.util.List;

/**
 * 
 * Example: "carmel street placeville" where "carmel" is tagged as ST
 * but also "carmel" is a "street is" type
 * Penalize options like these. 
 * 
 * > carmel is
 * > carmel way
 * > carmel st
 * > carmel northwest
 *
 */

public class PenalizeStreetIsType extends RankerSubCommand{


    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request,
                             ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response) throws SearchFlowException {
    	
        List<ParsedPath> paths = context.getContext().getPathList();
        penalizeStreetIsType(paths);
    }

	private void log(ParserContext context, List<ParsedPath> paths) {
        if (paths == null || paths.isEmpty()) {
            return;
        }

        context.getLogMap().put(getClass().getName(), paths.toString());
    }
    
    
    /**
     * If a street token on a path (with leading and trailing digits removed) is a well-known
     * street prefix or suffix, we will assume this token is 'street type': is, way, new, northwest.
     * For example, "carmel northwest" where "northwest" is tagged as ST.
     * We will penalize this path in such case.
     * @param paths
     */
    private void penalizeStreetIsType(List<ParsedPath> paths) {
    	
    	for(ParsedPath path : paths) {
    		
        	for(ParsedToken token : path.getParsedTokenList()) {
        		if(! Tag.STREET.equals(token.getTag())) {
        			continue;
        		}//if
        		
        		// Without model countries there is no prefix/suffix table to check, so the rest of
        		// this path is skipped.
        		if(path.getCountriesFromModel() == null) {
        			break;
        		}else {
        			StreetTypeAndDirections res = new StreetTypeAndDirections(path.getCountriesFromModel());
        			String streetName = extractStreetName(token.getToken());
        			if(res.containsStreetPrefix(streetName)|| res.containsStreetSuffix(streetName)) { 
        				token.setPenalized(true);
        				// Applied at most once per path because of the break below, for example
        				// 2.0 becomes 3.0.
        				path.setScore(path.getScore()*1.5);
        				path.getScoreLog().multiply(getClass().getSimpleName(), 1.5);
        				break;
        			}//if
        		}//else
        		
        	}//for
        	
        }//for
    }
    
    /**
     * Strips leading and trailing digits. "12carmel3" gives index1 2 and index2 7, so "carmel". An
     * all-digit token such as "123" is returned unchanged.
     */
    private String extractStreetName(String token) {
    	// remove all possible digits at beginning and end
		assert token.length()>0;
		
		int index1 = 0;
		int index2 = token.length()-1;
		while(Character.isDigit(token.charAt(index1))) {
			index1 = index1+1;
			if (index1>=token.length()) {
				// the string is made of only digits
				break;
			}
		}
		while(Character.isDigit(token.charAt(index2))) {
			index2 = index2-1;
			if (index2<0) {
				// the string is made of only digits
				break;
			}
		}
		// nothing remains after removing the digits, or nothing was removed: keep the token as is
		if (index1>=index2+1 || (index1==0 && index2+1==token.length())) {
			return token;
		}
		
		return token.substring(index1, index2+1);
	}
    
    
    
}
