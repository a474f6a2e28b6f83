/*
 * Picks at most one recalled document whose street body matches the request's standardized street.
 * It reports that document as a bare geocoded address that carries only its id and the policy
 * name, without running an address builder. Documents are scanned in recall order, and the first
 * match ends the scan. The command is skipped when no documents were recalled, and the context's
 * search document set is prepared after the scan.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDebugData;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichStreet;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;

public class AddressBuildWithoutDetailCommand
        extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    private String policyName;

    public AddressBuildWithoutDetailCommand(String policyName) {
        this.policyName = policyName;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) {

        return (contextWrapper.getContext().getDocuments() == null || contextWrapper.getContext().getDocuments().size() < 1);
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        List<Document> documents = contextWrapper.getContext().getDocuments();
        GeoCodingResponse response = responseWrapper.getResponse();
        GeoCodingDebugData debugData = (GeoCodingDebugData) response.getDebugResponse();
        List<GeoCodedAddress> addresses = response.getAddresses();
        List<String> indexedIdList = new ArrayList<>();
        if (documents != null) {
            for (Document doc : documents) {

                // Documents whose street names do not standardize to the requested street body are
                // passed over, and their ids are not recorded.
                if (!isBodyExactMatch(doc, requestWrapper.getRequest())) {
                    continue;
                }

                String id = doc.get(AddressSchema.STR_INDEXED_ID.getField());
                // Here the debug ids hold only the matched document's id, so the list has zero or
                // one entry, unlike the full recall list of AddressBuildCommand.
                indexedIdList.add(id);
                GeoCodedAddress geoCodeAddress = new GeoCodedAddress();
                geoCodeAddress.setId(id);
                geoCodeAddress.setPolicy(policyName);
                addresses.add(geoCodeAddress);
                // Stops after the first match; later documents add no address, even if they also
                // match.
                break;
            }
            if (debugData != null) {
                debugData.setDocumentsRecalledIds(indexedIdList);
            }
        }
        // Called whether or not a match was found.
        contextWrapper.getContext().prepareSearchDocsSet();
    }

    /**
     * Returns true when any name of the document's street yields a street whose raw body equals
     * the raw body of the request's standardized street. Each name is run through the
     * standardization cache for the request's country and language. Names with no standardized
     * form (null from the cache) are ignored, and if no name matches the result is false.
     */
    private boolean isBodyExactMatch(Document document, GeoCodingRequest geoCodingRequest) {

        StdAddress stdAddress = geoCodingRequest.getStdAddress();
        RichStreet street = Doc2RichAddressHelper.getStreet(document);
        RegionStdCache stdCache = StdCacheManager
                .getRegionCache(stdAddress.getCountry(), stdAddress.getLanguage());
        for (String str : street.getAllNames()) {
            Street std_street = stdCache.getStdStreet(str);
            if (null != std_street && std_street.takeRawBody().equals(stdAddress.getStreet().takeRawBody())) {
                return true;
            }
        }

        return false;
    }

}
