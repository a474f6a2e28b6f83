/*
 * Multiplies the score of each path when the region is not MEA, the path's module contains
 * "poi_door_street", and PathUtils reports it holds only a numeric street with other fields. The
 * factor is 100 in most cases. It is 10 when the path comes first in PathUtils.sortByScore order
 * and the second path there has a module containing "maxent", a token splitting into four or more
 * words, and a score of at least 1.2. Each multiplication is logged under the class's simple name.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.PathUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;

/**
 * Outside the MEA region, penalize paths from poi_door_street that contain only a numeric street
 * with other fields. The penalty is lighter when such a path ranks highest and the second path
 * comes from the model, has a long token and a poor score.
 */
public class PenalizeNumberAsStreetFromRule extends RankerSubCommand {

    private static final float HEAVY_PENALIZE_FACTOR = 100f;
    private static final float LIGHT_PENALIZE_FACTOR = 10f;

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context,
            ResponseWrapper<ParserResponse> response) throws SearchFlowException {

        List<ParsedPath> pathList = context.getContext().getPathList();
        if (CollectionUtils.isEmpty(pathList)) {
            return;
        }

        for (ParsedPath path : pathList) {
            if (!meetPenaltyCondition(path)) {
                continue;
            }
            // Sorting is redone for each matching path on current scores, including
            // multiplications made earlier in this loop, so a later path's factor can depend on
            // list order.
            double factor = calculatePenalizeFactor(path, pathList);
            path.setScore(path.getScore() * factor);
            path.getScoreLog().multiply(getClass().getSimpleName(), factor);
        }
    }

    private double calculatePenalizeFactor(ParsedPath path, List<ParsedPath> pathList) {
        // With only one path there is no second path to test, so the heavy factor applies.
        if (pathList.size() >= 2) {
            List<ParsedPath> sorted = PathUtils.sortByScore(pathList);
            if (isCurrentPathHighest(path, sorted)) {
                ParsedPath top2 = sorted.get(1);
                if (isFromModel(top2) && containsLongToken(top2) && scoreIsNotGood(top2)) {
                    return LIGHT_PENALIZE_FACTOR;
                }
            }
        }
        return HEAVY_PENALIZE_FACTOR;
    }

    private boolean meetPenaltyCondition(ParsedPath path) {
        return !Region.getCurrentRegion().equals(Region.MEA) &&
                isPoiDoorStreetModule(path) &&
                PathUtils.containsOnlyNumericStreetWithOtherFields(path);
    }

    /**
     * This is a substring match, as in isFromModel, so any module name containing the text
     * qualifies.
     */
    private boolean isPoiDoorStreetModule(ParsedPath path) {
        return StringUtils.contains(path.getModule(), "poi_door_street");
    }

    private boolean isFromModel(ParsedPath path) {
        return StringUtils.contains(path.getModule(), "maxent");
    }

    /**
     * For example, a second path scoring 1.5 passes this test and one scoring 1.1 does not.
     */
    private boolean scoreIsNotGood(ParsedPath path) {
        return path.getScore() >= 1.2;
    }

    private boolean containsLongToken(ParsedPath path) {
        // A new analyzer is built on each call and closed in finally on every exit, including the
        // early return.
        final StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_45);
        try {
            for (ParsedToken token : path.getParsedTokenList()) {
                try {
                    // The scan stops at the first token that TokenUtility splits into four or more
                    // pieces. An IOException is printed and the scan moves on to the next token.
                    List<String> tokens = TokenUtility.getTokens(null, token.getToken(), analyzer);
                    if (CollectionUtils.isNotEmpty(tokens) && tokens.size() >= 4) {
                        return true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        } finally {
            analyzer.close();
        }
    }

    private boolean isCurrentPathHighest(ParsedPath path, List<ParsedPath> sortedList) {
        return sortedList.get(0).equals(path);
    }
}
