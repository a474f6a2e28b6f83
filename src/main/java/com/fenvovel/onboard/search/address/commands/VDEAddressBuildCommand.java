/*
 * A search-flow step that turns the documents recalled into the geocoding context into address
 * results. It is skipped when the context holds no documents. Otherwise it records each document's
 * indexed id in the response's debug data, when that data exists. It then appends the addresses
 * built by the shared VDE builder, under this command's policy name, to the response's address
 * list. Finally it calls prepareSearchDocsSet on the context.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.lucene.core.schema.AddressSchema;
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

public class VDEAddressBuildCommand extends
    SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
    /**
     * Passed unchanged to the VDE builder as its policy argument; it stays null when the
     * no-argument constructor is used.
     */
    private String policyName;

    public VDEAddressBuildCommand()
    {
    }

    public VDEAddressBuildCommand(String policyName)
    {
        this.policyName = policyName;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> req, ContextWrapper<GeoCodingContext> ctx, ResponseWrapper<GeoCodingResponse> resp)
    {

        // A null or empty document list skips doExecute, so a run only happens with at least one
        // recalled document.
        return ctx.getContext().getDocuments() == null  || ctx.getContext().getDocuments().size() < 1 ;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> req, ContextWrapper<GeoCodingContext> ctx, ResponseWrapper<GeoCodingResponse> resp)
        throws SearchFlowException
    {
        GeoCodingContext somectx = ctx.getContext() ;
        List<Document> docs = somectx.getDocuments();
        GeoCodingResponse geoCodingResponse = resp.getResponse();
        GeoCodingDebugData prepareDebugInfo = (GeoCodingDebugData) geoCodingResponse.getDebugResponse() ;
        GeoCodingRequest geoCodingRequest = req.getRequest();
        List<GeoCodedAddress> addresses = geoCodingResponse.getAddresses();
        // Ids are collected in document order; a document without the id field contributes a null
        // entry, since Lucene's Document.get returns null for an absent field.
        List<String> docsId = new ArrayList<String>();
        if (docs != null)
        {
            for (Document doc : docs)
            {
                docsId.add(doc.get(AddressSchema.STR_INDEXED_ID.getField()));
            }
            // The builder reads the documents from the context itself rather than from docs, and
            // its results are appended to the response's existing list instead of replacing it.
            addresses.addAll(AddressBuilder.vdeAddressBuilder.build(somectx, geoCodingRequest, this.policyName));
            if (prepareDebugInfo != null) {
                prepareDebugInfo.setDocumentsRecalledIds(docsId);
            }
        }

        // Runs on every non-skipped execution, after the addresses have been built from the
        // current document list.
        ctx.getContext().prepareSearchDocsSet();

    }
}
