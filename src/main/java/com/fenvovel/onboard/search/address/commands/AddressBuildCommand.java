/*
 * Turns the documents recalled earlier in the search flow into geocoded addresses. It hands the
 * context and request to the AddressBuilder that matches the request's search type, tagged with
 * this command's policy name. The command is skipped when the context holds no documents. Built
 * addresses are appended to the list returned by response.getAddresses(), the indexed ids of all
 * recalled documents go to the debug data when it exists, and the context's search document set is
 * prepared last.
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

public class AddressBuildCommand
        extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * Passed unchanged to every builder call; the no-argument constructor leaves it null.
     */
    private String policyName;

    public AddressBuildCommand() {
    }

    public AddressBuildCommand(String policyName) {
        this.policyName = policyName;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) {

        // A null or an empty document list both skip doExecute, so the builders never run on an
        // empty recall.
        return (contextWrapper.getContext().getDocuments() == null || contextWrapper.getContext().getDocuments().size() < 1);
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        GeoCodingContext context = contextWrapper.getContext();
        List<Document> documents = context.getDocuments();
        GeoCodingResponse response = responseWrapper.getResponse();
        GeoCodingDebugData debugData = (GeoCodingDebugData) response.getDebugResponse();
        GeoCodingRequest request = requestWrapper.getRequest();
        List<GeoCodedAddress> addresses = response.getAddresses();
        List<String> indexedIdList = new ArrayList<>();
        if (documents != null) {
            // Ids are gathered from every recalled document, whatever addresses the builder later
            // produces.
            for (Document doc : documents) {
                String id = doc.get(AddressSchema.STR_INDEXED_ID.getField());
                indexedIdList.add(id);
            }

            // Only the listed search types produce addresses; any other type falls to default and
            // adds nothing, though the ids and the document set are still handled.
            switch (requestWrapper.getRequest().getType()) {
                case STREET:
                    // A STREET request with DOORRANGE intent goes to the door-range builder; a
                    // null intent or any other intent uses the plain street builder.
                    if (null != request.getIntent() && request.getIntent().equals(Intent.DOORRANGE)) {
                        addresses.addAll(AddressBuilder.doorRangeAddressBuilder.build(context, request, policyName));
                    } else {
                        addresses.addAll(AddressBuilder.streetBuilder.build(context, request, policyName));
                    }
                    break;
                // Korean old-style addresses reuse the street builder.
                case KOR_OLD_ADDRESS:
                    addresses.addAll(AddressBuilder.streetBuilder.build(context, request, policyName));
                    break;
                case XSTREET:
                    addresses.addAll(AddressBuilder.xstreetBuilder.build(context, request, policyName));
                    break;
                case NEIGHBOURHOOD:
                    addresses.addAll(AddressBuilder.neighbourhoodBuilder.build(context, request, policyName));
                    break;
                case LOCALITY:
                    addresses.addAll(AddressBuilder.localityBuilder.build(context, request, policyName));
                    break;
                case CITY:
                    addresses.addAll(AddressBuilder.cityBuilder.build(context, request, policyName));
                    break;
                case ZIP:
                    addresses.addAll(AddressBuilder.zipBuilder.build(context, request, policyName));
                    break;
                case STATE:
                    addresses.addAll(AddressBuilder.stateBuilder.build(context, request, policyName));
                    break;
                case COUNTY:
                    addresses.addAll(AddressBuilder.countyBuilder.build(context, request, policyName));
                    break;
                default:
                    break;
            }

            // Debug data may be null, in which case the collected ids are dropped.
            if (debugData != null) {
                debugData.setDocumentsRecalledIds(indexedIdList);
            }

        }
        // Runs after the builders, whether or not documents were present.
        contextWrapper.getContext().prepareSearchDocsSet();

    }


}
