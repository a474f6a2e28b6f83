/*
 * When the context has both a locale language and a current country, and the request intent is
 * WS_DEFAULT or ADMIN, this step finds capital names and metropolis name groups that start with
 * the normalized query and appends them to the shared WordSuggestionContext. doExecute hands off
 * to expandAdminQuery, which runs the capital lookup and then the metropolis lookup, each inside
 * its own named STimer push/pop pair so the two are timed separately. Both lookups read the
 * country, language and normalized query from the context, so the context must already be set when
 * this command runs. In debug mode every list entry found is also logged.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands;

import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.util.CapitalList;
import com.fenvovel.onboard.search.wordsuggestion.util.MetropolisUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class QueryExpansion extends SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse> {
    @Override
    protected void doExecute(RequestWrapper<WordSuggestionRequest> requestWrapper,
                             ContextWrapper<WordSuggestionContext> contextWrapper,
                             ResponseWrapper<WordSuggestionResponse> responseWrapper)
            throws SearchFlowException {
        // Writes only to the context; this command leaves the response wrapper untouched.
        this.expandAdminQuery(requestWrapper, contextWrapper);


    }

    private void expandAdminQuery(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                  ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();
        // Country and language are both lookup keys, so if either is missing no expansion happens
        // and the context stays as it was.
        if (null != context.getLocaleLanguage() && null != context.getCurrentCountry()) {
            WordSuggestionRequest request = requestWrapper.getRequest();
            Intent intent = request.getIntent();
            // Street, place and intersection intents skip the expansion entirely; only the one-box
            // default and admin intents get capitals and metropolises.
            if (intent.equals(Intent.WS_DEFAULT) || intent.equals(Intent.ADMIN)) {
                // Each push is paired with the pop after its call, so the two timing sections stay
                // balanced and separate.
                STimer.push("expand capital");
                expandCapital(requestWrapper, contextWrapper);
                STimer.pop();
                STimer.push("expand metropolis");
                expandMetropolis(requestWrapper, contextWrapper);
                STimer.pop();
            }

        }
    }

    private void expandCapital(RequestWrapper<WordSuggestionRequest> requestWrapper,
                               ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();
        CapitalList capitalList = CapitalList.getInstance();
        // Capitals are matched by the normalized query as a prefix within the given country and
        // language; a null or empty result skips both the copy and the debug logging.
        List<String> capitalNameList = capitalList.getCapitalByPrefix(context.getCurrentCountry(),
                context.getLocaleLanguage(), context.getNormalizedQuery());
        if (CollectionUtils.isNotEmpty(capitalNameList)) {
            Iterator capitalIterator = capitalNameList.iterator();

            while (capitalIterator.hasNext()) {
                String capitalName = (String) capitalIterator.next();
                // Names are appended to the context one at a time, in the order the lookup
                // returned them.
                context.addCapitalName(capitalName);
            }

            if (requestWrapper.isDebug()) {
                // Debug labels follow list positions, e.g. "capital-0" and "capital-1" for a
                // two-name result.
                for (int i = 0; i < capitalNameList.size(); ++i) {
                    STimer.verbose("capital-" + i, capitalNameList.get(i));
                }
            }
        }

    }

    private void expandMetropolis(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                  ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();
        MetropolisUtils metropolisUtils = MetropolisUtils.getInstance();
        // Each inner list is one metropolis group of names, and the whole group is handed to the
        // context as a unit.
        List<List<String>> metropolisList = metropolisUtils
                .getMetropolisListByPrefix(context.getCurrentCountry(), context.getLocaleLanguage(), context.getNormalizedQuery());
        if (CollectionUtils.isNotEmpty(metropolisList)) {
            Iterator metropolisIterator = metropolisList.iterator();

            while (metropolisIterator.hasNext()) {
                List<String> singleMetropolisList = (List) metropolisIterator.next();
                // Empty groups are not added to the context, but the debug loop below still logs
                // every group, so "metropolis-i" labels keep matching positions in metropolisList.
                if (!singleMetropolisList.isEmpty()) {
                    context.addMetropolisNameList(singleMetropolisList);
                }
            }

            if (requestWrapper.isDebug()) {
                for (int i = 0; i < metropolisList.size(); ++i) {
                    STimer.verbose("metropolis-" + i, metropolisList.get(i));
                }
            }
        }

    }

}
