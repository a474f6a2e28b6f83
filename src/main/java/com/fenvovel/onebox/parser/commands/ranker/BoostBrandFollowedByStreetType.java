/*
 * Multiplies a path's score by 1.5 when a brand token that ends in a street-type word is directly
 * followed by a street token that does not begin with one. boostBrandFollowedByStreetType first
 * scans adjacent token pairs to find the candidate pair. It then tokenizes both tokens' text with
 * a KnowledgeAnalyzer built from the path's model countries and checks the boundary words against
 * StreetTypeAndDirections for those countries.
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
import com.fenvovel.onebox.parser.analyzer.KnowledgeAnalyzer;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;
import com.fenvovel.unifiedsearch.common.TokenUtility;

import java.io.IOException;
import java.util.List;

/**
 * Boost Path with brand following by street type.
 */
public class BoostBrandFollowedByStreetType extends RankerSubCommand {

    /**
     * Boost path if have brand following by street type token.
     */
    @Override
    protected void doExecute(
            RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper
    ) throws SearchFlowException {
        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();

        boostBrandFollowedByStreetType(pathList);
    }

    /**
     * Put the path list into the context's log map.
     */
    private void log(ParserContext context, List<ParsedPath> pathList){
        if(pathList==null || pathList.isEmpty()){
            return;
        }
        context.getLogMap().put(getClass().getName(), pathList.toString());
    }

    /**
     * Boost paths where a brand ending in a street type is followed by a street token.
     *
     * @param pathList
     */
    private void boostBrandFollowedByStreetType(List<ParsedPath> pathList){
        for(ParsedPath path: pathList){
            boolean hasBrandFollowedByStreetType = false;
            int i = 0;
            // i is declared outside the loop so that, after a break on a BRAND-STREET pair, it
            // still points at the street token used below.
            for(; i < path.getParsedTokenList().size(); i++){
                ParsedToken parsedToken = path.getParsedTokenList().get(i);
                // The first token has no predecessor, so checking starts at index 1.
                if (i <= 0){
                    continue;
                }
                ParsedToken prevParsedToken = path.getParsedTokenList().get(i-1);

                // Brand followed by street token.
                if (prevParsedToken.getTag().equals(Tag.BRAND) && (parsedToken.getTag().equals(Tag.STREET))){
                    hasBrandFollowedByStreetType = true;
                    break;
                }
                // Street followed by brand ends the search without a candidate.
                if (prevParsedToken.getTag().equals(Tag.STREET) && (parsedToken.getTag().equals(Tag.BRAND))){
                    break;
                }
            }
            if (!hasBrandFollowedByStreetType){        // Skip path if it has no candidates.
                continue;
            }
            KnowledgeAnalyzer streetStack = new KnowledgeAnalyzer(path.getCountriesFromModel());
            // Paths without model countries get no boost even when they have a candidate pair.
            if (path.getCountriesFromModel()!= null && !path.getCountriesFromModel().isEmpty()) {
                StreetTypeAndDirections streetTypeAndDirections = new StreetTypeAndDirections(path.getCountriesFromModel());
                // find the brand following the street type
                try {
                    List<String> preTokens = TokenUtility.getTokens("", path.getParsedTokenList().get(i -
                        1).getToken(), streetStack);
                    List<String> tokens = TokenUtility.getTokens("", path.getParsedTokenList().get(i)
                                                                                              .getToken(), streetStack);

                    // Only the last word of the brand and the first word of the street are tested.
                    // Example: brand text whose final word is a street prefix for the path's
                    // countries, followed by street text whose first word is not, raises a score
                    // of 0.4 to 0.6.
                    if (streetTypeAndDirections.containsStreetPrefix(preTokens.get(preTokens.size() - 1)) &&
                        !streetTypeAndDirections.containsStreetPrefix(tokens.get(0))){
                        path.setScore(path.getScore() * 1.5d);
                        path.getScoreLog().multiply(getClass().getSimpleName(), 1.5d);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
