/*
 * Converts the first hit from an earlier street search into one city-level address in the shared
 * context. It runs only while the context has no addresses. It reads the docs map of street
 * regions to document ids and loads the first document it finds from the street searcher. It turns
 * that document into a rich address in the request locale and wraps it as a GeoCodedAddress with
 * display languages and data sources. It adds at most one address per run.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.rgc.RGCUtil;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;

public class RGCCityStreetBuildCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>
{

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> request, ContextWrapper<RGCContext> context,
            ResponseWrapper<RGCResponse> response)
    {
        // A null or empty address list lets the command run; any existing address skips it.
        return !CollectionUtils.isEmpty(context.getContext().getAddressList());
    }


    @Override
    protected void doExecute(RequestWrapper<RGCRequest> request, ContextWrapper<RGCContext> context,
            ResponseWrapper<RGCResponse> response)
            throws SearchFlowException
    {
        Map<StreetRegion, List<Integer>> docsMap = context.getContext()
                .getDocsMap();
        // No search has stored a docs map, so nothing can be built and the context is left
        // unchanged.
        if (docsMap == null)
        {
            return;
        }
        // The map's iteration order decides which region's hit is used. Entries with an empty id
        // list are passed over, and only the first id of the first non-empty list is read.
        for (Map.Entry<StreetRegion, List<Integer>> entry : docsMap.entrySet())
        {
            Iterator<Integer> iterator = entry.getValue().iterator();
            if (iterator.hasNext())
            {
                int docId = iterator.next();
                // The document is fetched by both its street region and its id, so the id alone
                // does not identify it.
                Document building = AddressSearcherFactory.getStreetSearcher().getDocument(entry.getKey(), docId);
                GeoCodedAddress address = new GeoCodedAddress();
                RichAddress richAddress = Doc2RichAddressHelper.getRichAddress(building, request.getRequest()
                        .getLocale());
                address.setRichAddress(richAddress);
                address.setId(richAddress.getId());
                // Languages depend on the request locale together with the country of the found
                // address.
                List<ACLanguage> displayLanguages = RGCUtil.getDisplayLanguages(request.getRequest().getLocale(),
                        richAddress.getCountry());
                // The standard form is built from the same rich address, the display languages and
                // the request's address data sources.
                address.setAddress(new StdAddress(richAddress, null, displayLanguages, request.getRequest()
                        .getAddressDataSources()));
                // Because the type is CITY and not STREET, RGCPickResultCommand replaces this
                // address's location with the request's search point if it picks it.
                address.setAddressType(AddressType.CITY);
                context.getContext().addAddress(address);
                // Returning here keeps the result to one address even when several regions hold
                // hits.
                return;
            }
        }
    }

}
