/*
 * Rewrites the request's state field in place before a VDE search, so later commands see the
 * changed address. First, the country's configured VDE state query types decide whether the state
 * is kept, moved into the county field, or cleared. Then, in the CN region only, any state still
 * present is replaced by the normalized name from the state knowledge repository.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand.vde;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;
import com.fenvovel.search.knowledge.state.StateKnowledgeRepository;
import com.fenvovel.search.knowledge.state.StateKnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class VDERequestChanger extends
        SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    /**
     * @inheritDoc
     */
    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> request, ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> response) throws SearchFlowException {
        GeoCodingRequest geocodingRequest = request.getRequest();

        // reinterpret the given state according to the configured VDE state query types of the country
        final ACCountry acCountry 
            = KnowledgeUtil.getInstance().parseACCountry(geocodingRequest.getAddress().getCountry());
        // A null configuration leaves the state untouched. A list containing the county type moves
        // the state into the county, overwriting any county already given. An empty list clears
        // the state. Any other list keeps the state.
        List<AddressSchema> vdeStateSearchType = GeocodingConfigHelper.getVDEStateQueryTypes(acCountry);
        if (null != vdeStateSearchType) {
            if (vdeStateSearchType.contains(AddressSchema.STR_TYPE_COUNTY)) {
                geocodingRequest.getAddress().setCounty(geocodingRequest.getAddress().getState());
                geocodingRequest.getAddress().setState(null);
            } else if (CollectionUtils.isEmpty(vdeStateSearchType)) {
                geocodingRequest.getAddress().setState(null);
            }
        }

        // This step runs after the remapping, so a state already moved into the county or cleared
        // has no value here and is not normalized.
        if (Region.is(Region.CN)) {
            String state = geocodingRequest.getAddress().getState();
            if (StringUtils.isNotEmpty(state)) {
                Locale locale = geocodingRequest.getLocale();
                // The language comes from the request locale when one is set. Otherwise the first
                // language configured for the country is used.
                ACLanguage acLang = locale != null ? ACLanguage.parse(locale.getLanguage())
                        : acCountry.getLanguages().get(0);

                StateKnowledgeRepository repository = StateKnowledgeRepositoryFactory.getStateKnowledgeRepository();
                // When the repository is absent or finds no normalized name, the state stays as it
                // was given.
                if (repository != null) {
                    String std = repository.getNormalizedStateName(state, acLang);
                    if (StringUtils.isNotEmpty(std)) {
                        geocodingRequest.getAddress().setState(std);
                    }
                }
            }
        }

    }

}
