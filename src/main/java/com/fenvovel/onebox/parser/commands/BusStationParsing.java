/*
 * For the CN region, adds bus-station readings of parsed paths. In each path, the first
 * BRANDDOORSTREETXSTREET or UNKNOWN token is checked for a bus suffix. If one is found, a copy of
 * the path with that token retagged BRAND is added just before the original. The copy's score is
 * raised by an amount set by the suffix strength and by whether the path's module mentions admin.
 * Original paths are always kept, so the list can only grow.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.Region;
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
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class BusStationParsing extends AbstractParserCommand {
    /**
     * High suffixes are the stronger signals. Matching uses endsWith on the lowercased token, so
     * "Bus Station" in any case also matches.
     */
    private final static String[] BUS_SUFFIX_HIGH = { "车站", "公交站", "公交", "bus station" };
    private final static String[] BUS_SUFFIX_LOW = { "站" };
    /**
     * Score increments: a high suffix adds 0.5 on admin paths and 1.0 otherwise; the
     * single-character suffix adds 1.0 on admin paths and 2.0 otherwise.
     */
    private final static double BUS_SCORE_HIGH = 0.5;
    private final static double BUS_SCORE_MID = 1.0;
    private final static double BUS_SCORE_LOW = 2.0;

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context,
            ResponseWrapper<ParserResponse> response) {
        return Region.getCurrentRegion()!=Region.CN;
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context,
            ResponseWrapper<ParserResponse> response) throws SearchFlowException {
        List<ParsedPath> paths = new ArrayList<>();
        ParserContext parserContext = context.getContext();
        for (ParsedPath p : parserContext.getPathList()) {
            int tokenIdx = getTokenIndexNeedParse(p);
            if (tokenIdx < 0) {
                paths.add(p);
                continue;
            }
            String token = p.getParsedTokenList().get(tokenIdx).getToken();
            // High suffixes are tested first, so a token ending in "车站" or "公交站" (both also end
            // with "站") never reaches the low branch.
            if (isEndWithHighBusSuffix(token)) {
                // The module check is a substring test, so any module name containing "admin"
                // counts. For example, a token ending in "站" on a non-admin path scored 3.0 yields
                // a copy scored 5.0.
                if (p.getModule().contains("admin")){
                    paths.add(createBusPath(p, tokenIdx, BUS_SCORE_HIGH));
                }else {
                    paths.add(createBusPath(p, tokenIdx, BUS_SCORE_MID));
                }
            } else if (isEndWithLowBusSuffix(token)) {
                if (p.getModule().contains("admin")){
                    paths.add(createBusPath(p, tokenIdx, BUS_SCORE_MID));
                }else {
                    paths.add(createBusPath(p, tokenIdx, BUS_SCORE_LOW));
                }
            }
            paths.add(p);
        }
        parserContext.setPathList(paths);
        log(parserContext, paths);
    }

    private void log(ParserContext context, List<ParsedPath> paths){
        List<ParsedPath> externalPath = new ArrayList<>();
        if(paths == null || paths.isEmpty()){
            return;
        }
        for(ParsedPath path : paths){
            if(StringUtils.contains(path.getModule(), "bus")){
                externalPath.add(path);
            }
        }
        if(externalPath.isEmpty()){
            return;
        }
        context.getLogMap().put(this.getClass().getName(), externalPath.toString());
    }

    /**
     * Only the first matching token is considered, so later unknown tokens in the same path are
     * never checked. Returns -1 when no token matches.
     */
    private int getTokenIndexNeedParse(ParsedPath p) {
        for (int i = 0; i < p.getParsedTokenList().size(); i++) {
            Tag tag = p.getParsedTokenList().get(i).getTag();
            if (tag == Tag.BRANDDOORSTREETXSTREET || tag == Tag.UNKNOWN) {
                return i;
            }
        }
        return -1;
    }

    private boolean isEndWithHighBusSuffix(String token) {
        for (String w : BUS_SUFFIX_HIGH) {
            if (token.toLowerCase(Locale.ROOT).endsWith(w)) {
                return true;
            }
        }
        return false;
    }

    private boolean isEndWithLowBusSuffix(String token) {
        for (String w : BUS_SUFFIX_LOW) {
            if (token.toLowerCase(Locale.ROOT).endsWith(w)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tokens are copied one by one so that retagging the copy leaves the original path untouched.
     * Knowledge, country, tagging status and score log carry over, and the module becomes "bus",
     * which log filters on.
     */
    private ParsedPath createBusPath(ParsedPath p, int tokenIdx, double score) {
        List<ParsedToken> tokens = new ArrayList<>();
        for (ParsedToken t : p.getParsedTokenList()) {
            tokens.add(new ParsedToken(t.getTag(), t.getToken()));
        }
        tokens.get(tokenIdx).setTag(Tag.BRAND);

        ParsedPath newPath = new ParsedPath("bus");
        newPath.setParsedTokenList(tokens);
        newPath.setKnowledgeContext(p.getKnowledgeContext());
        newPath.setCountryFromKnowledge(p.getCountryFromKnowledge());
        newPath.setScore(p.getScore() + score);
        newPath.copyScoreLog(p.getScoreLog());
        newPath.getScoreLog().add(getClass().getSimpleName(), score);
        newPath.setTaggingStatus(p.getTaggingStatus());
        return newPath;
    }
}
