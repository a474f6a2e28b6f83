/*
 * Adds 5 to the score of each path holding an XSTREET token when either of two checks holds. In
 * the first, its STREET token equals the STATE, CITY or LOCALITY token of a path from an "admin"
 * module. In the second, its XSTREET token equals, ignoring case, the DOOR token of a path that
 * has one. Both checks compare against every path in the list, the current one included. The step
 * runs only for requests whose locale language is "zh".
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
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * "防水珠海路珠海路33号 != 防水珠海路\珠海路" xstreet token is onverlapped with the door token
 *
 * Example: "防水珠海路珠海路33号", the result1: DOOR:防水珠海路 + XSTREET:珠海路+ SCENARIO:street_number; the result2: DOOR:防水珠海路珠海路 +
 * XSTREET:33号 + SCENARIO:DOOR_STREET5_FIRST.
 * Penalize if one of the xstreet token is overlapped with the door token,
 * or if the street token equals a state, city or locality token of an admin path.
 * 
*/
public class PenalizeXStreetOverlapWithDoor extends RankerSubCommand {

	@Override
	protected boolean isSkipped(RequestWrapper<ParserRequest> request,
            ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response) {
        Locale locale = request.getRequest().getLocale();
        // Locale.getLanguage returns an empty string rather than null when no language is set, so
        // such requests are skipped too.
        if (locale == null || !locale.getLanguage().equalsIgnoreCase("zh")) {
            return true;
        }
        return false;
    }
	
	@Override
	protected void doExecute(RequestWrapper<ParserRequest> request,
			ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response)
			throws SearchFlowException {
        List<ParsedPath> paths = context.getContext().getPathList();
        for (ParsedPath path : paths) {
			// && binds tighter than ||, so this reads isXStreetPath && ((zh &&
			// streetOverlapWithAdmin) || xStreetOverlapWithDoor). A path without XSTREET is never
			// penalized by either check.
			if(isXStreetPath(path) && 
					(request.getRequest().getLocale().getLanguage().equalsIgnoreCase("zh")
							&&	streetOverlapWithAdmin(paths,path) ||
					xStreetOverlapWithDoor(paths, path))){
				path.setScore(path.getScore() + 5d);
	            path.getScoreLog().add(this.getClass().getSimpleName(), 5d);
			}
		}
	}
	
	private boolean isXStreetPath(ParsedPath path) {
		for(ParsedToken token : path.getParsedTokenList()){
			if(token.getTag().equals(Tag.XSTREET)){
				return true;
			}
		}
		
		return false;
	}
	
	private boolean isStreetDoorPath(ParsedPath path){
		for(ParsedToken token : path.getParsedTokenList()){
			if(token.getTag().equals(Tag.DOOR)){
				return true;
			}
		}
		
		return false;
	}
	
	private boolean xStreetOverlapWithDoor(List<ParsedPath> paths, ParsedPath currentPath){
		String xstreet = currentPath.getToken(Tag.XSTREET);
		if (StringUtils.isEmpty(xstreet)) {
			return false;
		}
		for (ParsedPath path : paths) {
			if (isStreetDoorPath(path)) {
				String door = path.getToken(Tag.DOOR);
				// A match needs the whole DOOR text. With a door "ab" and an xstreet "b", the
				// xstreet is only part of the door, so it does not count.
				if (xstreet.equalsIgnoreCase(door)) {
					return true;
				}
			}
		}
		
		return false;
	}

	private boolean streetOverlapWithAdmin(List<ParsedPath> paths, ParsedPath currentPath) {
		String street = currentPath.getToken(Tag.STREET);
		if (StringUtils.isEmpty(street)) {
			return false;
		}
		for (ParsedPath path : paths) {
			if(path.getModule().contains("admin")){
				String adminState = path.getToken(Tag.STATE);
				String adminCity = path.getToken(Tag.CITY);
				String adminLoc = path.getToken(Tag.LOCALITY);
				// String.equals with a null argument returns false, so admin paths lacking any of
				// these tags simply fail that comparison.
				if(street.equals(adminState) || street.equals(adminCity) || street.equals(adminLoc)){
					return true;
				}
			}
		}
		return false;
	}
}
