/*
 * Runs only in Cloud search mode. For each path it takes the first token tagged UNKNOWN, ADDRESS,
 * BRANDDOORSTREETXSTREET or DOORSTREETXSTREET. For US, when US is among the path's countries, it
 * strips sub-building parts and then door indicators from that token's text. When the text
 * changes, a new path carrying the stripped token is placed directly ahead of the original, so the
 * list can grow up to twice its size.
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
import com.fenvovel.query.knowledge.parser.TokenType;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SubBuildingDoorIndicatorRemoving extends AbstractParserCommand {

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {

        ParserContext context = contextWrapper.getContext();
        List<ParsedPath> pathList = new ArrayList<ParsedPath>();

        // Depends on removeIndicator returning the same path object when nothing changed, so that
        // equals keeps only the original.
        for (ParsedPath path : context.getPathList()) {
            ParsedPath newPath = removeIndicator(path, context.getCountries());
            if (!newPath.equals(path)) {
                pathList.add(newPath);
            }
            pathList.add(path);
        }

        context.setPathList(pathList);
    }

    private ParsedPath removeIndicator(ParsedPath path, Collection<ACCountry> countries) {
        // The path's own countries take precedence; the context's countries are the fallback.
        Collection<ACCountry> pathCountries = path.getCountryFromKnowledge();
        if(pathCountries == null || pathCountries.isEmpty()){
        	pathCountries = countries;
        }
        if((pathCountries == null) || (pathCountries.isEmpty())){
        	return path;
        }
        
        // Only the first matching token is processed, even if later tokens carry the same tags.
        int needParseTokenIndex = getTokenIndexNeedParse(path);

        if (needParseTokenIndex < 0) {
            return path;
        }

        // The target token is a new object, so the later setToken changes only the new path; the
        // other tokens are the original objects.
        List<ParsedToken> tokens = new ArrayList<ParsedToken>();
        for (int i = 0; i < path.getParsedTokenList().size(); i++) {
            if (i != needParseTokenIndex) {
                tokens.add(path.getParsedTokenList().get(i));
            } else {
                tokens.add(
                    new ParsedToken(path.getParsedTokenList().get(i).getTag(), ""));
            }
        }

        ParsedPath newPath = new ParsedPath(path.getModule());
        newPath.setParsedTokenList(tokens);
        newPath.setCountryFromKnowledge(path.getCountryFromKnowledge());
        newPath.setScore(path.getScore());

        String needParsedToken =
            path.getParsedTokenList().get(needParseTokenIndex).getToken();
        for (ACCountry country : pathCountries) {
        	// Only US is processed; every other country is skipped.
        	if(country != ACCountry.US){
        		continue;
        	}
            try {
                String newToken =
                    removeDoorIndicator(removeSubBuilding(needParsedToken, country), country);
                // Stripping runs sub-building first, then door indicator on its output.
                newPath.getParsedTokenList().get(needParseTokenIndex).setToken(newToken);
                // A result differing only in letter case counts as unchanged, and the next country
                // is tried.
                if (newToken.equalsIgnoreCase(needParsedToken)) {
                    continue;
                }
                return newPath;
            } catch (NullPointerException e) {

            }
        }

        // Reached when no US pass changed the text, so no new path is added.
        return path;
    }

    private int getTokenIndexNeedParse(ParsedPath path) {
        for(int i = 0; i < path.getParsedTokenList().size(); i++){
            Tag tag = path.getParsedTokenList().get(i).getTag();
            if(tag == Tag.UNKNOWN || tag == Tag.ADDRESS || tag == Tag.BRANDDOORSTREETXSTREET || tag == Tag.DOORSTREETXSTREET){
                return i;
            }
        }
        return -1;
    }
    
    private String removeSubBuilding(String query, ACCountry country) {
        List<KnowledgeTag> knowledgeList =
            new SubbuildingTaggerEfficient(country).tagSubbuilding(query).getResult();
        if (containKnowledgeTag(knowledgeList, TokenType.SUB_BUILDING)) {
            return removeKnowledgeTag(knowledgeList, TokenType.SUB_BUILDING);
        }
        return query;
    }

    private String removeDoorIndicator(final String query, ACCountry country) {
    	List<KnowledgeTag>  list =
                DoorNumberIdentifier.getNormalizeDoorWithIndicator(query, country);
    	
        if (containKnowledgeTag(list, TokenType.DOOR_INDICATOR)) {
            return removeKnowledgeTag(list, TokenType.DOOR_INDICATOR);
        }
        return query;
    }

    /**
     * A single-element result means the whole query is one tag, so nothing is removed even if it
     * is the wanted type; this keeps the token from becoming empty.
     */
    private boolean containKnowledgeTag(List<KnowledgeTag> result, TokenType tokenType) {
        if (result.size() == 1) {
            return false;
        }

        for (int i = 0; i < result.size(); i++) {
            if (result.get(i).getTokenType() == tokenType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the other tags' text as it is and puts a blank in place of each removed tag; trim
     * drops the blanks left at either end.
     */
    private String removeKnowledgeTag(List<KnowledgeTag> result, TokenType tokenType) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < result.size(); i++) {
            if (result.get(i).getTokenType() != tokenType) {
                sb.append(result.get(i).getToken());
            } else {
                sb.append(" ");    // removed tag is replaced by a blank
            }
        }
        return sb.toString().trim();
    }

    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper) {
        // Cloud mode runs this command; every other mode skips it.
        if (requestWrapper.getRequest().getSearchMode() == SearchMode.Cloud) {
            return false;
        } else {
            return true;
        }
    }
}
