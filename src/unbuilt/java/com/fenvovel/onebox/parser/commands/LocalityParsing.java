/*
 * In the MEA region only, splits a "block N" or "area N" part out of the first UNKNOWN token of
 * each non-exact path. That token keeps the surrounding text, and the extracted part is appended
 * to the path as a new LOCALITY token. Exact paths are passed through, and the context's path list
 * is replaced with the result. Each extraction is appended to this command's entry in the log map.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.LogObj;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/*
 * the class is used for labeling locality tokens, e.g. "block 18":
 * "ain diab block 7" -> "ain diab" + "block 7" [locality]
 */
public class LocalityParsing extends
		SearchFlowCommand<ParserRequest, ParserContext, ParserResponse> {

	/**
	 * Joined with '|' into the regex alternation, so adding a word here adds a new indicator.
	 */
	private static final String[] LOCALITY_INDICATORS = { "block", "area" };

	private Pattern localityPattern;

	{
		// Gives "(.*)(block|area) (\\d+)(.*)": the indicator must be followed by exactly one space
		// and digits. The pattern is compiled once per instance.
		String pattern = "(.*)(" + StringUtils.join(LOCALITY_INDICATORS, '|');
		localityPattern = Pattern.compile(pattern + ") (\\d+)(.*)");
	}

	@Override
	protected void doExecute(RequestWrapper<ParserRequest> request,
			ContextWrapper<ParserContext> context,
			ResponseWrapper<ParserResponse> response)
			throws SearchFlowException {
		final ParserContext parserContext = context.getContext();
		final List<ParsedPath> pathList = parserContext.getPathList();
		List<ParsedPath> newPathList = new ArrayList<ParsedPath>();

		for (ParsedPath path : pathList) {
			if (path.isExactPath()) {
				newPathList.add(path);
				continue;
			}
			// Non-exact paths are modified in place and kept whether or not a locality is found.
			newPathList.add(tagLocality(path, parserContext));
		}
		parserContext.setPathList(newPathList);
	}

	private ParsedPath tagLocality(ParsedPath pth, ParserContext parserContext) {
		List<ParsedToken> tokenList = pth.getParsedTokenList();
		if (CollectionUtils.isEmpty(tokenList)) {
			return pth;
		}
		ParsedToken newToken = null;
		for (ParsedToken parsedToken : tokenList) {// loop tokens to find the
													// locality tokens
			if (!Tag.UNKNOWN.equals(parsedToken.getTag())) {
				continue;
			}
			// parseLocality returns an empty array on no match, so the length check alone decides.
			// Only the first matching UNKNOWN token is split, because of the break.
			String[] localities = parseLocality(parsedToken.getToken());

			if (localities != null && localities.length == 2) {
				parsedToken.setToken(localities[0]);
				newToken = this.createLocalityToken(localities[1]);
				this.log(newToken, parserContext);
				break;
			}
		}
		if (newToken != null) {
			// The locality token is appended at the end of the token list, not next to the token
			// it came from, and the path is marked with the "locality" module.
			tokenList.add(newToken);
			pth.addModule("locality");
		}
		return pth;
	}

	private void log(ParsedToken newToken, ParserContext parserContext) {
		String tokenStr = newToken == null ? "" : newToken.toString();
		// If several log entries already exist for this command, the last one found is extended
		// with a new line holding the token.
		List<LogObj> logList = parserContext.getLogMap().getLogList();
		String value = "";
		String name = getClass().getName();
		for (LogObj logObj : logList) {
			if (name.equals(logObj.getCommand())) {
				value = logObj.getValue();
			}
		}
		value += ("\n" + tokenStr);
		parserContext.getLogMap().put(name, value);
	}

	private ParsedToken createLocalityToken(String originalToken) {
		ParsedToken locaToken = new ParsedToken();
		locaToken.setTag(Tag.LOCALITY);
		locaToken.setToken(originalToken);
		return locaToken;
	}

	private String[] parseLocality(String token) {
		// The token is lowercased, so only the lowercase results are returned. matches() requires
		// the whole string to fit the pattern.
		token = StringUtils.lowerCase(token);
		Matcher matcher = localityPattern.matcher(token);
		boolean matched = matcher.matches();
		if (!matched) {
			return new String[0];
		}

		// The leading group is greedy, so the last indicator followed by digits wins. For example,
		// "ain diab block 7" gives group 1 "ain diab ", group 4 empty, and second part "block 7";
		// "area 3 block 7" gives "area 3 " plus "block 7".
		String first = matcher.group(1) + " " + matcher.group(4);
		String second = matcher.group(2) + " " + matcher.group(3);
		return new String[] { first, second };
	}

	@Override
	protected boolean isSkipped(RequestWrapper<ParserRequest> request,
			ContextWrapper<ParserContext> context,
			ResponseWrapper<ParserResponse> response) {
		// Skipped in every region except MEA.
		return !Region.MEA.equals(Region.getCurrentRegion());
	}
}
