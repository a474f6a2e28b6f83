/*
 * Tries to strip door-number indicators and sub-building words from one token of each candidate
 * path. The token is the first one tagged UNKNOWN, ADDRESS, BRANDDOORSTREETXSTREET or
 * DOORSTREETXSTREET, and the cleaning is tried country by country with the door-number identifier
 * and then the sub-building tagger. When cleaning changes the token, a copy of the path with the
 * cleaned token is placed just ahead of the original. The path list can therefore grow to at most
 * twice its size, and later commands decide which variant survives.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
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
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberIdentifier;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTag;
import com.fenvovel.query.knowledge.address.tagger.SubbuildingTaggerEfficient;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class SubBuildingDoorIndicatorRemoving extends AbstractParserCommand {

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {
        ParserContext context = contextWrapper.getContext();
        List<ParsedPath> newPathList = new ArrayList<ParsedPath>();
        //we don't know the tagging is failed or successful
        //here adding the token without indicator into the pathlist
        //let the existent method filter the path
        for (ParsedPath oldParsedPath : context.getPathList()) {
            ParsedPath indicatorRemovedPath = removeIndicator(oldParsedPath, context.getCountries(), requestWrapper.getRequest().getLocale());
            // removeIndicator hands back the very same object when no country changes the token,
            // so a copy is added only when cleaning had an effect; for example, [P1, P2] with only
            // P1 cleanable becomes [P1', P1, P2].
            if (!indicatorRemovedPath.equals(oldParsedPath)) {
                newPathList.add(indicatorRemovedPath);
            }
            newPathList.add(oldParsedPath);
        }
        context.setPathList(newPathList);
    }

    private ParsedPath removeIndicator(ParsedPath parsedPath, Collection<ACCountry> locationCountries, Locale locale) {
        // Countries attached to the path by knowledge take precedence; the context's countries are
        // used only when the path has none, and with neither the path is left as is.
        Collection<ACCountry> countries = parsedPath.getCountryFromKnowledge();
        if (countries == null || countries.isEmpty()) {
            countries = locationCountries;
        }
        if (countries == null || countries.isEmpty()) {
            return parsedPath;
        }
        // Only the first token with a matching tag is cleaned; a path without such a token comes
        // back unchanged.
        int tokenIndex = this.getTokenIndexNeedParse(parsedPath);
        if (tokenIndex < 0) {
            return parsedPath;
        }
        List<ParsedToken> indicatorRemovedTokenList = new ArrayList<ParsedToken>();
        for (int i = 0; i < parsedPath.getParsedTokenList().size(); i++) {
            if (i != tokenIndex) {
                ParsedToken tempToken = parsedPath.getParsedTokenList().get(i);
                indicatorRemovedTokenList.add(tempToken);
            } else {
                // The copy gets a fresh token at this index, so setting its text below leaves the
                // original path's token untouched; all other tokens are the same objects as in the
                // original path.
                ParsedToken indicatorRemovedToken = new ParsedToken(parsedPath.getParsedTokenList().get(i).getTag(), "");
                indicatorRemovedTokenList.add(indicatorRemovedToken);
            }
        }
        ParsedPath indicatorRemovedPath = new ParsedPath(parsedPath.getModule());
        indicatorRemovedPath.setParsedTokenList(indicatorRemovedTokenList);
        indicatorRemovedPath.setKnowledgeContext(parsedPath.getKnowledgeContext());
        indicatorRemovedPath.setCountryFromKnowledge(parsedPath.getCountryFromKnowledge());
        indicatorRemovedPath.setScore(parsedPath.getScore());
        indicatorRemovedPath.copyScoreLog(parsedPath.getScoreLog());
        indicatorRemovedPath.setTaggingStatus(parsedPath.getTaggingStatus());
        String token = parsedPath.getParsedTokenList().get(tokenIndex).getToken();
        // Countries are tried in iteration order, and the first whose result differs from the
        // original text, ignoring case, wins. The copy's token is overwritten on each attempt, but
        // if no country changes the text, the original path is returned and the copy is dropped.
        for (ACCountry country : countries) {
			try {
				String cleaned = removeDoorIndicator(token, country);
				// Door-indicator removal runs first and its output feeds sub-building removal, so
				// both kinds of words can be dropped for one country in a single pass.
				cleaned = removeSubBuilding(cleaned, country, locale);
	            indicatorRemovedPath.getParsedTokenList().get(tokenIndex).setToken(cleaned);
	            if (!cleaned.equalsIgnoreCase(token)) {
	                return indicatorRemovedPath;
	            }
			} catch (NullPointerException e) {
				// A NullPointerException while cleaning for one country moves on to the next
				// country instead of ending the command.
				continue;
			}
        }
        return parsedPath;
    }

    private int getTokenIndexNeedParse(ParsedPath parsedPath) {
        for (int i = 0; i < parsedPath.getParsedTokenList().size(); i++) {
            Tag tag = parsedPath.getParsedTokenList().get(i).getTag();
            if ((tag == Tag.UNKNOWN) ||
                    (tag == Tag.ADDRESS) ||
                    (tag == Tag.BRANDDOORSTREETXSTREET) ||
                    (tag == Tag.DOORSTREETXSTREET)) {
                return i;
            }
        }
        return -1;
    }
    
    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
    		ContextWrapper<ParserContext> contextWrapper,
    		ResponseWrapper<ParserResponse> responseWrapper) {
    	// Returning false makes this command run for every request.
    	return false;
    }

    private String removeSubBuilding(String originToken, ACCountry country, Locale locale) {
        // A new tagger is built for each call, that is, for each country tried on each path.
        SubbuildingTaggerEfficient taggerEfficient = new SubbuildingTaggerEfficient(country);
        List<KnowledgeTag> knowledgeTagList = taggerEfficient.tagSubbuilding(originToken, locale).getResult();
        if (containKnowledgeTag(knowledgeTagList, TokenType.SUB_BUILDING)) {
            return removeKnowledgeTag(knowledgeTagList, TokenType.SUB_BUILDING);
        }
        return originToken;
    }

    private String removeDoorIndicator(String originToken, ACCountry country) {
        List<KnowledgeTag> knowledgeTagList = DoorNumberIdentifier.getNormalizeDoorWithIndicator(originToken, country);
        if (containKnowledgeTag(knowledgeTagList, TokenType.DOOR_INDICATOR)) {
            return removeKnowledgeTag(knowledgeTagList, TokenType.DOOR_INDICATOR);
        }
        return originToken;
    }

    private boolean containKnowledgeTag(List<KnowledgeTag> knowledgeTagList, TokenType tokenType) {
        // A tag list of exactly one element counts as no match, so a token made up only of an
        // indicator or sub-building word is never reduced to an empty string.
        if (knowledgeTagList.size() == 1) {
            return false;
        }
        for (int i = 0; i < knowledgeTagList.size(); i++) {
            if (knowledgeTagList.get(i).getTokenType() == tokenType) {
                return true;
            }
        }
        return false;
    }

    private String removeKnowledgeTag(List<KnowledgeTag> knowledgeTagList, TokenType tokenType) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < knowledgeTagList.size(); i++) {
            if (knowledgeTagList.get(i).getTokenType() == tokenType) {
                // Each piece with the given type becomes a single space, other pieces are joined
                // as they are, and the ends are trimmed; for example, pieces [DOOR_INDICATOR
                // "No.", other "12"] give " 12", then "12".
                builder.append(" ");
            } else {
                builder.append(knowledgeTagList.get(i).getToken());
            }
        }
        return builder.toString().trim();
    }
}
