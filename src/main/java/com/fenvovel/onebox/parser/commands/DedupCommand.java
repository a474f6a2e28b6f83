/*
 * Removes duplicate parse paths from the parser context, where two paths count as duplicates when
 * ParsedPath's equals and hashCode say so. The first occurrence of each path is kept in its
 * original position. A later low-scoring duplicate has its model and knowledge countries merged
 * into that kept path, while a high-scoring duplicate is discarded. The reduced list replaces the
 * context's path list and is written to the verbose trace and to the context's log map.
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

    /**
     * Compared with strict greater-than, so a duplicate scoring exactly 5.0 is still merged.
     */
    private static final double THRESHOLD_REMOVE_CANDIDATES = 5.0;

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response) throws SearchFlowException {

        List<ParsedPath> pathList = context.getContext().getPathList();
        // Maps each path to the first instance equal to it, so a later duplicate resolves to the
        // object already in newList. Because that same object is in the output, mutating it below
        // changes the output directly.
        Map<ParsedPath, ParsedPath> pathMap = new HashMap<>();
        List<ParsedPath> newList = new ArrayList<>();

        for (ParsedPath currentPath : pathList) {
            if (!pathMap.containsKey(currentPath)) {
                newList.add(currentPath);
                pathMap.put(currentPath, currentPath);
            } else {
                ParsedPath existingPath = pathMap.get(currentPath);

                // duplicates scoring above the threshold are dropped without merging
                if (currentPath.getScore() > THRESHOLD_REMOVE_CANDIDATES) {
                    continue;
                }
                // set the merged country from both candidates
                existingPath.setCountriesFromModel(mergeCountry(existingPath.getCountriesFromModel(), currentPath.getCountriesFromModel()));
                existingPath.setCountryFromKnowledge(mergeCountry(existingPath.getCountryFromKnowledge(), currentPath.getCountryFromKnowledge()));
            }
        }

        context.getContext().setPathList(newList);
        log(context.getContext(), newList);
    }

    /**
     * Skipped for a null or empty list. Otherwise it stores the paths' string form under this
     * class's name, replacing any entry stored there before.
     */
    private void log(ParserContext parserContext, List<ParsedPath> paths) {
        if (paths != null && !paths.isEmpty()) {
            STimer.verbose(getClass().getName(), paths.toString());
            parserContext.getLogMap().put(getClass().getName(), paths.toString());
        }
    }

    /**
     * If both lists are null or empty, the result is a new empty list. If only one has entries,
     * that list itself is returned, not a copy. Otherwise the result is A's entries that are not
     * in B, followed by all of B: A=[NORWAY, SWEDEN] and B=[SWEDEN, DENMARK] give [NORWAY, SWEDEN,
     * DENMARK].
     */
    private List<ACCountry> mergeCountry(List<ACCountry> countriesA, List<ACCountry> countriesB) {
        List<ACCountry> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(countriesA) && CollectionUtils.isEmpty(countriesB)) {
            return result;
        }

        if (CollectionUtils.isEmpty(countriesA) && CollectionUtils.isNotEmpty(countriesB)) {
            return countriesB;
        }

        if (CollectionUtils.isNotEmpty(countriesA) && CollectionUtils.isEmpty(countriesB)) {
            return countriesA;
        }


        result.addAll(countriesA);
        // Removing B's entries first keeps each shared country once, at B's position, instead of
        // listing it twice.
        result.removeAll(countriesB);
        result.addAll(countriesB);
        return result;
    }
}
