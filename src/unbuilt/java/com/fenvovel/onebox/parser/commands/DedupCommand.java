/*
 * Removes duplicate paths from the context while keeping the first occurrence of each, in its
 * original order. Equality and hashing are decided by ParsedPath itself. When a later duplicate
 * scores 5.0 or less, its country lists, both the model ones and the knowledge ones, are merged
 * into the kept path. A duplicate scoring above 5.0 is discarded without merging. The deduplicated
 * list replaces the context's path list and is logged whenever it is non-empty.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class DedupCommand extends AbstractParserCommand {
    private static final double THRESHOLD_REMOVE_CANDIDATES = 5.0;

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();

        // The map hands back the first-kept instance for any equal path, so that the merges change
        // the path that stays in distinctList.
        Map<ParsedPath, ParsedPath> parsedPathMap = new HashMap<>();
        List<ParsedPath> distinctList = new ArrayList<>();
        for (ParsedPath parsedPath : pathList) {
            if (!parsedPathMap.containsKey(parsedPath)) {
                distinctList.add(parsedPath);
                parsedPathMap.put(parsedPath, parsedPath);
            } else {
                ParsedPath prePath = parsedPathMap.get(parsedPath);
                // dedup countries and append more info
                if (parsedPath.getScore() > THRESHOLD_REMOVE_CANDIDATES) {
                    continue;
                }
                prePath.setCountriesFromModel(mergeCountry(prePath.getCountriesFromModel(), parsedPath.getCountriesFromModel()));
                prePath.setCountryFromKnowledge(mergeCountry(prePath.getCountryFromKnowledge(), parsedPath.getCountryFromKnowledge()));
            }
        }
        contextWrapper.getContext().setPathList(distinctList);
        log(contextWrapper.getContext(), distinctList);
    }

    private void log(ParserContext context, List<ParsedPath> paths) {
        if (null == paths || paths.isEmpty()) {
            return;
        }
        STimer.put(ParserContext.LogKey.DedupCommand.name(), paths.toString());
        context.getLogMap().put(ParserContext.LogKey.DedupCommand, paths.toString());
    }

    /**
     * Null and empty lists are treated alike. If both are empty, a new empty list is returned. If
     * only one side has entries, that list object itself is returned, not a copy. Otherwise the
     * result is the entries of one that are not in another, followed by all of another. One [A, B]
     * with another [B, C] gives [A, B, C]. Repeats inside another are kept.
     */
    private List<ACCountry> mergeCountry(List<ACCountry> one, List<ACCountry> another) {
        List<ACCountry> acCountries = new ArrayList<ACCountry>();
        if (CollectionUtils.isEmpty(one) && CollectionUtils.isEmpty(another)) {
            return acCountries;
        } else if (CollectionUtils.isEmpty(one) && CollectionUtils.isNotEmpty(another)) {
            return another;
        } else if (CollectionUtils.isNotEmpty(one) && CollectionUtils.isEmpty(another)) {
            return one;
        } else {
            acCountries.addAll(one);
            acCountries.removeAll(another);
            acCountries.addAll(another);
            return acCountries;
        }
    }
}
