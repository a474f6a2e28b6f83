/*
 * Contract for taggers that turn the request's parsed paths into lists of candidate paths, with
 * shared score thresholds that the implementations use to stop running further parsers.
 */
package com.fenvovel.onebox.parser.commands.contextual.taggers;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;

import java.util.List;

/**
 * Tags the parsed paths of a request into candidate path lists.
 */
public interface ContextualTagger {
    /**
     * Admin-score bounds are paired with the model-probability bounds below; a candidate counts as
     * high only if it also clears every low bound.
     */
    double LOW_SCORE_ADMIN = 0.099;
    double HIGH_SCORE_ADMIN = 0.199;
    double LOW_PROBALITY_MODEL = 0.3;
    double HIGH_PROBALITY_MODEL = 0.7;
    double LOW_COMBINED_THRESHOLD = 0.23;
    double HIGH_COMBINED_THRESHOLD = 0.91;

    List<List<ParsedPath>> tag(ParserRequest request, ParserContext context) throws SearchFlowException;
}
