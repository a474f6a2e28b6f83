/*
 * Turns each recalled Lucene document into a bare GeoCodedAddress that carries only the document's
 * indexed id and this command's policy name, without building any address detail. It follows the
 * same skip rule and bookkeeping as AddressBuildCommand. Results are appended to the response's
 * existing list, ids go to the debug data when there is any, and prepareSearchDocsSet is called
 * last. Example: three recalled documents add three addresses and a three-id debug list, both in
 * recall order.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDebugData;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;

public class AddressBuildWithoutDetailCommand extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    private String policyName;

    public AddressBuildWithoutDetailCommand(String policyName) {
        this.policyName = policyName;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) {
        // Skips when the context holds a null or empty document list.
        boolean shouldSkip = (contextWrapper.getContext().getDocuments() == null || contextWrapper.getContext().getDocuments().size() < 1);
        return shouldSkip;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        List<Document> docs = contextWrapper.getContext().getDocuments();
        
        GeoCodingResponse response = responseWrapper.getResponse();
        GeoCodingDebugData dumpData = (GeoCodingDebugData)response.getDebugResponse();
        
        // This list must be non-null beforehand, since each new address is added to it directly.
        List<GeoCodedAddress> addresses = response.getAddresses();
        
        List<String> docIds = new ArrayList<String>();
        if (docs != null) {
            for (Document doc : docs) {
                // The same id goes both to the debug list and to the new address, so the two stay
                // aligned by position.
                String id = doc.get(AddressSchema.STR_INDEXED_ID.getField());
                docIds.add(id);
                
                GeoCodedAddress address = new GeoCodedAddress();
                address.setId(id);
                address.setPolicy(policyName);
                addresses.add(address);
            }
            
            // Ids are recorded only when debug data exists.
            if (dumpData != null) {
                dumpData.setDocumentsRecalledIds(docIds);
            }
        }
        
        // Called once, after every document has been turned into an address.
        contextWrapper.getContext().prepareSearchDocsSet();
    }
}
