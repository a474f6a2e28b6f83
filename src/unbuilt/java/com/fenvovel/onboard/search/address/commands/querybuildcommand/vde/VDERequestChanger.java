/*
 * Adjusts the incoming request's raw address before searching. For a country whose ISO3 code is in
 * VDE_STATE_TO_COUNTY_LIST, the state value is moved into the county field. Then, in the CN
 * region, a remaining state name is replaced by its normalized form from the state knowledge
 * repository.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand.vde;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.search.knowledge.state.StateKnowledgeRepository;
import com.fenvovel.search.knowledge.state.StateKnowledgeRepositoryFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class VDERequestChanger extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    /**
     * Matched against the parsed country's ISO3 name, so entries must be upper-case three-letter
     * codes to be found.
     */
    private static final List<String> VDE_STATE_TO_COUNTY_LIST = Arrays.asList("ARE", "BHR", "COL", "IMN", "IRL", "ISL", "JOR", "KWT", "LIE",
            "MLT", "OMN", "PRT", "QAT", "ROU", "SAU");

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
                             ContextWrapper<GeoCodingContext> contextWrapper,
                             ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        GeoCodingRequest request = requestWrapper.getRequest();
        ACCountry country = ACCountry.parse(request.getAddress().getCountry());
        // After the move the state is null, so for these countries the CN normalization below is
        // skipped because isNotEmpty fails.
        if ( VDE_STATE_TO_COUNTY_LIST.contains(country.getIso3Name())) {
            request.getAddress().setCounty(request.getAddress().getState());
            request.getAddress().setState(null);
        }
        if ( Region.is(Region.CN)) {
            String state = request.getAddress().getState();
            if (StringUtils.isNotEmpty(state)) {
                Locale locale = request.getLocale();
                // The locale's language is used when a locale is set; otherwise the country's
                // first listed language is used.
                ACLanguage language = locale != null ? ACLanguage.parse(locale.getLanguage()) : (ACLanguage) country.getLanguages().get(0);
                StateKnowledgeRepository stateRepository = StateKnowledgeRepositoryFactory.getStateKnowledgeRepository();
                if (stateRepository != null) {
                    String normalizedState = stateRepository.getNormalizedStateName(state, language);
                    // An empty or null normalized name, like a missing repository, leaves the
                    // state value as it was.
                    if (StringUtils.isNotEmpty(normalizedState)) {
                        request.getAddress().setState(normalizedState);
                    }
                }
            }
        }
    }
}
