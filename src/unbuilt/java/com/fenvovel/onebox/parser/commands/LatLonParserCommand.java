/*
 * Recognises a latitude/longitude pair in paths made of a single UNKNOWN token and rewrites each
 * such path into a LAT token and a LON token. isSkipped lets the step run only when such a path
 * exists. doExecute rebuilds the path list in its original order through createLatLonPath, and log
 * records the resulting paths whose module contains "latlon".
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.GeoCode;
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

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;

public class LatLonParserCommand extends AbstractParserCommand {

	@Override
	public boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
			ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) {
		List<ParsedPath> retval = contextWrapper.getContext().getPathList();
		for (ParsedPath path : retval) {
			List<ParsedToken> tokens = path.getParsedTokenList();
			// A single UNKNOWN token is the only path shape createLatLonPath handles, so the step
			// runs only if at least one path has it.
			if (tokens.size() == 1 && tokens.get(0).getTag() == Tag.UNKNOWN)
				return false;
		}
		return true;
	}

	@Override
	protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper,
			ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {

		List<ParsedPath> newPathList = new ArrayList<ParsedPath>();

		for (ParsedPath path : contextWrapper.getContext().getPathList()) {
			List<ParsedToken> tokens = path.getParsedTokenList();
			if (tokens.size() == 1 && tokens.get(0).getTag() == Tag.UNKNOWN) {
				ParsedPath p = createLatLonPath(path);
				// When the text does not match, the original path is kept at the same position, so
				// the list never shrinks or reorders.
				if (p != null)
					newPathList.add(p);
				else
					newPathList.add(path);
			} else {
				newPathList.add(path);
			}
		}
		contextWrapper.getContext().setPathList(newPathList);
		log(contextWrapper.getContext(), newPathList);
	}
	
	private void log(ParserContext parserContext, List<ParsedPath> parsedPathList) {
		List<ParsedPath> matchedPathList = new ArrayList<>();
		if (parsedPathList == null || parsedPathList.isEmpty()) {
			return;
		}

		for (ParsedPath parsedPath : parsedPathList) {
			if (StringUtils.contains(parsedPath.getModule(), "latlon")) {
				matchedPathList.add(parsedPath);
			}
		}

		if (matchedPathList.isEmpty()) {
			return;
		}

		parserContext.getLogMap().put(getClass().getName(), matchedPathList.toString());
	}

	/**
	 * Returns null when nothing matches, which tells doExecute to keep the source path.
	 */
	private ParsedPath createLatLonPath(ParsedPath path) {
		String input = path.getParsedTokenList().get(0).getToken();
		// Spaces are removed before matching, and find() accepts a match anywhere in the text;
		// groups 1 and 5 of GeoCode.LAT_LON_PATTERN become the LAT and LON values.
		String newInput = StringUtils.remove(input, ' ');
		Matcher m = GeoCode.LAT_LON_PATTERN.matcher(newInput);
		if (m.find()) {
			// The new path keeps the source module, adds "latlon", and gets score 1.0, which is
			// recorded in its score log under this class's simple name.
			ParsedPath newPath = new ParsedPath(path.getModule());
			List<ParsedToken> newTokens = new ArrayList<>();
			newTokens.add(new ParsedToken(Tag.LAT, m.group(1)));
			newTokens.add(new ParsedToken(Tag.LON, m.group(5)));
			newPath.setParsedTokenList(newTokens);
			newPath.addModule("latlon");
			newPath.setScore(1.0f);
			newPath.getScoreLog().assign(getClass().getSimpleName(), 1.0f);
			return newPath;
		} else {
			return null;
		}
	}

}
