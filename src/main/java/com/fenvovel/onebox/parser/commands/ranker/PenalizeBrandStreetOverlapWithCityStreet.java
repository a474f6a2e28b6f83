/*
 * Adds 1.5 to the score of each path that tags both a brand and a street, once for every path that
 * tags a city or top city plus a street whose first city text equals, ignoring case, the
 * brand-tagged text at the same token position. The brand path must come from the "maxent" module.
 * The city path's admin score must not exceed HIGH_CONFIDENCE_ADMIN. Each addition is written to
 * the score log under the class's simple name.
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

import org.apache.commons.lang.StringUtils;

/**
 * Handle case like 'eastside academy st' where ' academy' is brand it is in south bend
 * but ' eastside academy' is city, so we boost 'eastside academy st'
 *
 */
public class PenalizeBrandStreetOverlapWithCityStreet extends RankerSubCommand {

    /**
     * Equals -(0.4 × ln 0.4), about 0.367; a city path whose admin score is above it is skipped.
     */
    private static final double HIGH_CONFIDENCE_ADMIN = (0.4 * Math.log(0.4)) * (-1);

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response)
            throws SearchFlowException {


        List<ParsedPath> pathList = context.getContext().getPathList();
        for (ParsedPath path : pathList) {
            if (!isBrandStreet(path)) {
                continue;
            }

            // Every brand-street path is checked against every city-street path, so two matching
            // city paths add 3.0 in total.
            for (ParsedPath citypath : pathList) {
                if (!isCityStreet(citypath)) {
                    continue;
                }
                if (isBrandGoodCity(citypath, path)) {
                    path.setScore(path.getScore() + 1.5);
                    path.getScoreLog().add(getClass().getSimpleName(), 1.5);
                }
            }
        }
    }


    /**
     * True when some token is tagged BRAND and another is tagged STREET; their order and positions
     * do not matter.
     */
    private boolean isBrandStreet(ParsedPath path) {
        boolean containB = false;
        boolean containSt = false;
        List<ParsedToken> tokens = path.getParsedTokenList();
        for (int i = 0; i < tokens.size(); ++i) {
            if (tokens.get(i).getTag() == Tag.BRAND) {
                containB = true;
            } else if (tokens.get(i).getTag() == Tag.STREET) {
                containSt = true;
            }
        }
        return containB && containSt;
    }

    /**
     * Same test as isBrandStreet with CITY or TOP_CITY in place of BRAND; containB here records a
     * city tag.
     */
    private boolean isCityStreet(ParsedPath path) {
        boolean containB = false;
        boolean containSt = false;
        List<ParsedToken> tokens = path.getParsedTokenList();
        for (int i = 0; i < tokens.size(); ++i) {
            if ((tokens.get(i).getTag() == Tag.CITY || tokens.get(i).getTag() == Tag.TOP_CITY)) {
                containB = true;
            } else if (tokens.get(i).getTag() == Tag.STREET) {
                containSt = true;
            }
        }
        return containB && containSt;
    }

    private boolean isBrandGoodCity(ParsedPath citypath, ParsedPath brandPath) {
        if (citypath.getAdminScore() > HIGH_CONFIDENCE_ADMIN ) {
            return false;
        }

        if (!StringUtils.equals(brandPath.getModule(), "maxent")) {
            return false;
        }
        // Only the first city token of citypath is used, and it is matched by token index, not
        // character offset. Example: [eastside academy: CITY][st: STREET] against [Eastside
        // Academy: BRAND][st: STREET] matches at index 0.
        int i=0;
        String city = null;
        List<ParsedToken> tokens = citypath.getParsedTokenList();
        for (i = 0; i < tokens.size(); ++i) {
            if (tokens.get(i).getTag() == Tag.CITY || tokens.get(i).getTag() == Tag.TOP_CITY) {
                city = tokens.get(i).getToken();
                break;
            }
        }
        // With no city token, city stays null and i equals the list size, so this gives false; the
        // size check keeps get(i) inside a shorter brand path.
        if (city != null &&
                i < brandPath.getParsedTokenList().size() &&
                brandPath.getParsedTokenList().get(i).getTag() == Tag.BRAND) {
            return city.equalsIgnoreCase(brandPath.getParsedTokenList().get(i).getToken());
        }
        return false;
    }

}
