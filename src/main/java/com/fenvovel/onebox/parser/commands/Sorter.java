/*
 * Sorts the context's parsed paths in ascending score, so a lower score comes first, using a
 * region-dependent comparator. It then moves the first full address found below second place up to
 * second place. It stores the list back in the context and logs its string form to STimer and to
 * the context log map. A full address needs a valid door, an unpenalized street and a city or
 * locality, scoring no more than 9.8.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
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
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberIdentifier;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Sorter extends AbstractParserCommand {

    /**
     * Added only to non-exact "maxent" paths, and only outside CN.
     */
    private static final double ACCEPT_DIFFERENCE_BETWEEN_FUZZY_AND_EXACT = 1.0;

    /**
     * isFullAddress rejects any path scoring above this.
     */
    private static final double THRESHOLD_GOOD_FULL_ADDRESS = 9.8;
    
    /**
     * Matches a whole token such as "12-14" or "12~14"; groups 1 and 3 hold the two ends.
     */
    private static final Pattern DOOR_RANGE_PATTERN = Pattern.compile("^(\\d+)(-|~)(\\d+)$");

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {

        final List<ParsedPath> pathList = contextWrapper.getContext().getPathList();
        // Outside CN, a "maxent" path that is not all exact sorts as if it scored 1.0 more, so an
        // all-exact "maxent" path goes ahead of it if its score is less than 1.0 higher. Example:
        // exact 5.5 against fuzzy 5.0 (sorted as 6.0) puts the exact path first. Exact 6.2 against
        // fuzzy 5.0 (6.0) puts the fuzzy path first. One sort score per path keeps the order
        // transitive when paths of other modules score in between.
        Collections.sort(pathList, new Comparator<ParsedPath>() {
            public int compare(ParsedPath o1, ParsedPath o2) {
                boolean isO1ExactMatch = allExactMatch(o1);
                boolean isO2ExactMatch = allExactMatch(o2);
                // In CN only the raw score and the unknown-token tie-break decide.
                if (Region.getCurrentRegion() != Region.CN) {
                    double o1Score = o1.getScore();
                    double o2Score = o2.getScore();
                    if (o1.getModule().contains("maxent") && !isO1ExactMatch) {
                        o1Score += ACCEPT_DIFFERENCE_BETWEEN_FUZZY_AND_EXACT;
                    }
                    if (o2.getModule().contains("maxent") && !isO2ExactMatch) {
                        o2Score += ACCEPT_DIFFERENCE_BETWEEN_FUZZY_AND_EXACT;
                    }
                    // Equal adjusted scores fall through to the raw scores. Example: fuzzy maxent
                    // 5.0 (sorted as 6.0) against a non-maxent 6.0 ties, then raw 5.0 against 6.0
                    // puts the maxent path first.
                    if (o1Score < o2Score) {
                        return -1;
                    } else if (o1Score > o2Score) {
                        return 1;
                    }
                }

                if (o1.getScore() < o2.getScore()) {
                    return -1;
                } else if (o1.getScore() > o2.getScore()) {
                    return 1;
                } else {
                    // Among equal raw scores, a path without UNKNOWN tokens goes before one that
                    // has them; if both or neither have them the order is 0.
                    if (o1.getScore() == o2.getScore()) {
                        boolean containUnknown01 = containsUnknown(o1);
                        boolean containUnknown02 = containsUnknown(o2);
                        if (!containUnknown01 && containUnknown02) {
                            return -1;
                        } else if (containUnknown01 && !containUnknown02) {
                            return 1;
                        } else {
                            return 0;
                        }
                    } else {
                        return 0;
                    }
                }
            }
        });
        
        // Runs after sorting so the promotion works on the final order.
        boostFullAddress(pathList);
        contextWrapper.getContext().setPathList(pathList);
    	log(contextWrapper.getContext(), pathList);
    }
    
    private void log(ParserContext context, List<ParsedPath> pathList) {
        // A null or empty list leaves both logs untouched.
        if (pathList != null && !pathList.isEmpty()) {
            String log = pathList.toString();
            STimer.put(ParserContext.LogKey.Sorter.name(), log);
            context.getLogMap().put(ParserContext.LogKey.Sorter, log);
        }
    }
    
    // moves the first full address found below the second place up to the second place
    private void boostFullAddress(List<ParsedPath> pathList) {
        // The first path never moves. Example: [A, B, C, D] with only D full becomes [A, D, B, C];
        // with three or fewer entries only the third can be promoted.
        if (pathList.size() <= 2 || isFullAddress(pathList.get(1)))
            return;
        
        for (int i = 2; i < pathList.size(); i++) {
            if (isFullAddress(pathList.get(i))) {
                // Removing at i and inserting at 1 shifts the paths between them down by one.
                pathList.add(1, pathList.remove(i));
                return;
            }
        }
    }
    
    private boolean isFullAddress(ParsedPath parsedPath) {
        if (parsedPath.getScore() > THRESHOLD_GOOD_FULL_ADDRESS) {
            return false;
        }
        
        List<ParsedToken> parsedTokenList = parsedPath.getParsedTokenList();
        boolean doorExists = false;
        boolean streetExists = false;
        boolean cityExists = false;
        boolean zipExists = false;
        for (ParsedToken parsedToken : parsedTokenList) {
            // A DOOR token counts only when DoorNumberIdentifier accepts it for one of the path's
            // model countries; CITY and LOCALITY both satisfy the city part.
            if (parsedToken.getTag().equals(Tag.DOOR) 
                    && matchDoorPattern(parsedPath.getCountriesFromModel(), parsedToken.getToken())) {
                doorExists = true;
            } else if (parsedToken.getTag().equals(Tag.STREET) && !parsedToken.isPenalized()) {
                streetExists = true;
            } else if (parsedToken.getTag().equals(Tag.CITY) || parsedToken.getTag().equals(Tag.LOCALITY)) {
                cityExists = true;
            } else if (parsedToken.getTag().equals(Tag.ZIP)) {
                zipExists = true;
            }
        }
        
        // All three parts are required, however many other tokens the path holds.
        return doorExists && streetExists && cityExists;
    }
    
    private boolean matchDoorPattern(List<ACCountry> countries, String door) {
        // Without model countries no door can be validated, so the path cannot be a full address.
        if (null == countries || countries.isEmpty()) {
            return false;
        }
        
        for (ACCountry country : countries) {
            if (DoorNumberIdentifier.isDoorNumber(door, country)) {
                return true;
            }
        }
        
        // A range is tried only after the whole token failed. Example: "12-14" counts only if both
        // "12" and "14" are door numbers for the same country.
        Matcher matcher = DOOR_RANGE_PATTERN.matcher(door);
        if (matcher.find()) {
            for (ACCountry country : countries) {
                if (DoorNumberIdentifier.isDoorNumber(matcher.group(1), country) &&
                    DoorNumberIdentifier.isDoorNumber(matcher.group(3), country)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * True only when every token is exact or has an exact admin tag; a path with no tokens counts
     * as all exact.
     */
    protected boolean allExactMatch(ParsedPath path) {
        for (ParsedToken token : path.getParsedTokenList()) {
            if (token.isExactMatch() || OneboxTagHelper.isExactAdminTag(token.getTag())) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Used only as the comparator's last tie-break.
     */
    private boolean containsUnknown(ParsedPath path) {
        for (ParsedToken token : path.getParsedTokenList()) {
            if (token.getTag() == Tag.UNKNOWN) {
                return true;
            }
        }
        return false;
    }

}
