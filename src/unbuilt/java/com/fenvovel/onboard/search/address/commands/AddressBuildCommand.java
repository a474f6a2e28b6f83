/*
 * Turns the Lucene documents recalled into the geocoding context into GeoCodedAddress results,
 * using the AddressBuilder that matches the request type together with the policy name given at
 * construction. Built addresses are appended to the response's existing address list. The recalled
 * document ids are recorded in the debug data when there is any. prepareSearchDocsSet is then
 * called on the context. The command is skipped when the context holds no documents.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.commands.addressbuilder.AddressBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDebugData;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;

public class AddressBuildCommand extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    /**
     * Passed unchanged to whichever builder runs.
     */
    private String policyName;
    

    public AddressBuildCommand(String policyName) {
        this.policyName = policyName;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) {
        // Both null and empty document lists skip the command, so doExecute normally sees at least
        // one document.
        boolean shouldSkip = (contextWrapper.getContext().getDocuments() == null || contextWrapper.getContext().getDocuments().size() < 1);
        return shouldSkip;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
        ContextWrapper<GeoCodingContext> contextWrapper,
        ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException
    {
        GeoCodingContext context = contextWrapper.getContext();
        List<Document> docs = (List<Document>) context.getDocuments();
        
        GeoCodingResponse response = responseWrapper.getResponse();
        // Debug data is optional; the cast requires it to be null or a GeoCodingDebugData.
        GeoCodingDebugData dumpData = (GeoCodingDebugData)response.getDebugResponse();
        GeoCodingRequest request = requestWrapper.getRequest();
        
        // Results are appended to this list with addAll, so the response must already hold a
        // non-null address list.
        List<GeoCodedAddress> addresses = response.getAddresses();
        
        List<String> docIds = new ArrayList<String>();
        if (docs != null) {
            for (Document doc : docs) {
                // Ids are collected from every recalled document, in recall order, whatever the
                // request type.
                docIds.add(doc.get(AddressSchema.STR_INDEXED_ID.getField()));
            }
            
            // The request type must be non-null, because switching on a null enum throws
            // NullPointerException.
            switch (requestWrapper.getRequest().getType()) {
                case STREET:
                    // Only the DOORRANGE intent selects the door-range builder; any other intent,
                    // or none at all, builds plain street results.
                    if(null != request.getIntent() && request.getIntent().equals(Intent.DOORRANGE)){
                        addresses.addAll(AddressBuilder.doorRangeAddressBuilder
                            .build(context, request, policyName));                                                
                    }else{
                        addresses.addAll(AddressBuilder.streetBuilder
                            .build(context, request, policyName));                        
                    }
                    
                    break;
                    
                case XSTREET:
                    addresses.addAll(AddressBuilder.xstreetBuilder
                        .build(context, request, policyName));
                    break;
                    
                case LOCALITY:
                    addresses.addAll(AddressBuilder.localityBuilder
                        .build(context, request, policyName));
                    break;
                    
                case CITY:
                    addresses.addAll(AddressBuilder.cityBuilder
                        .build(context, request, policyName));
                    break;
                    
                case ZIP:
                    addresses.addAll(AddressBuilder.zipBuilder
                        .build(context, request, policyName));
                    break;
                    
                case STATE:
                    addresses.addAll(AddressBuilder.stateBuilder
                        .build(context, request, policyName));
                    break;
                    
                case COUNTY:
                    addresses.addAll(AddressBuilder.countyBuilder
                        .build(context, request, policyName));
                    break;
                    
                // Any other type adds no addresses, but the document ids are still recorded below.
                default:
                    break;
            }
            // Without debug data the collected ids are discarded.
            if (dumpData != null) {
                dumpData.setDocumentsRecalledIds(docIds);
            }
        }
        
        // Runs last, after the builders have read the context's documents.
        contextWrapper.getContext().prepareSearchDocsSet();
    }
    
    
}
