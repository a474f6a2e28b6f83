/*
 * Turns the documents found by a geocoding search into GeoCodedAddress results and leaves the work
 * for each document to subclasses through addAddress. build walks context.getDocuments() in order
 * and lets the subclass append zero or more results to one shared list. It can stop early once the
 * requested number is reached. Last, it strips every door range whose start and end are both "0".
 * The two buildGeoCodedAddress overloads and standardize are helpers that subclasses call from
 * addAddress to fill in a result.
 */
package com.fenvovel.onboard.search.address.commands.addressbuilder;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.DoorRange;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.onebox.SearchContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;

/**
 * | ----------------------- AbstractAddressBuilder -----------------------
 * 
 * comment: Some common functions of address builder.
 * 
 * 
 */
public abstract class AbstractAddressBuilder implements IAddressBuilder {
    /**
     * Compared by string equality, so only a range stored as exactly "0" to "0" is dropped; a
     * value such as "00" stays.
     */
    private static final String ZERO_DOOR_NUMBER = "0";

    @Override
    public List<GeoCodedAddress> build(GeoCodingContext context, GeoCodingRequest request, String policy) {
        List<GeoCodedAddress> matchedAddresses = new ArrayList<GeoCodedAddress>();
        // Early stopping is enabled only when the search context tags the query as a brand street
        // or a street that is a category; otherwise every document is converted, however many
        // results that gives.
        boolean dropAddrWhenExceedRequest = false;
        if(null != request.getSearchContext() && CollectionUtils.isNotEmpty(request.getSearchContext().getTagContext())){
            Set<SearchContext.TagContext> currentContext = request.getSearchContext().getTagContext();
           if (currentContext.contains(SearchContext.TagContext.BRAND_STREET)
                           || currentContext.contains(SearchContext.TagContext.STREET_IS_CATEGORY)) {
               dropAddrWhenExceedRequest = true;
           }
        }
        if (context.getDocuments() != null) {
            for (Document d : context.getDocuments()) {
                addAddress(d, context, request, policy, matchedAddresses);
                // Checked after each document because addAddress may add zero or more entries. For
                // example, with a requested number of 5 and one address per document, the loop
                // stops after the fifth document.
                if (dropAddrWhenExceedRequest
                                && matchedAddresses.size() >= request.getNumber()) {
                    // The test is "at least", not "exactly", the requested number, so a document
                    // that adds several entries can push the list past it.
                    break;
                }
            }
        }
        // deal with DoorRange 0-0,never show street door 0-0
        for (GeoCodedAddress geoCodedAddress : matchedAddresses) {
            // Runs after all documents, so it covers ranges set by any subclass. For example, an
            // address with ranges 0-0 and 1-9 keeps only 1-9, and an address left with no ranges
            // still stays in the results. Removal goes through the iterator so the list can change
            // while it is walked; getStart and getEnd must not be null here.
            if (CollectionUtils.isNotEmpty(geoCodedAddress.getDoorRanges())) {
                Iterator<DoorRange> iterator = geoCodedAddress.getDoorRanges().iterator();
                while (iterator.hasNext()) {
                    DoorRange doorRange = iterator.next();
                    if (doorRange.getStart().equals(ZERO_DOOR_NUMBER)
                                    && doorRange.getEnd().equals(ZERO_DOOR_NUMBER)) {
                        iterator.remove();
                    }
                }
            }
        }
        return matchedAddresses;
    }

    
    /**
     * Subclasses append to the given list instead of returning a list, which lets build count
     * entries across documents; appending nothing skips the document.
     */
    protected abstract void addAddress(Document d,  GeoCodingContext context, GeoCodingRequest request, String policy, List<GeoCodedAddress> results);
    
    /**
     * Sets both the location and the display location, and derives the display address through
     * standardize from the request and the context's display languages.
     */
    protected GeoCodedAddress buildGeoCodedAddress(RichAddress richAddress, GeoCode point, GeoCode displayPoint, AddressType addressType, GeoCodingRequest request, GeoCodingContext context, String policy) {
        GeoCodedAddress geoCodedAddress = new GeoCodedAddress();
        geoCodedAddress.setLocation(point);
        geoCodedAddress.setDisplayLocation(displayPoint);
        geoCodedAddress.setId(richAddress.getId());
        geoCodedAddress.setRichAddress(richAddress);
        StdAddress displayAddr = standardize(richAddress, request, context);
        geoCodedAddress.setAddress(displayAddr);
        geoCodedAddress.setAddressType(addressType);
        geoCodedAddress.setPolicy(policy);
        return geoCodedAddress;
    }

    /**
     * Takes a display address that is already built and sets no display location, for callers that
     * standardize with their own inputs.
     */
    protected GeoCodedAddress buildGeoCodedAddress(RichAddress richAddress, StdAddress displayAddress, GeoCode point, AddressType addressType, String policy) {
        GeoCodedAddress geoCodedAddress = new GeoCodedAddress();
        geoCodedAddress.setLocation(point);
        geoCodedAddress.setId(richAddress.getId());
        geoCodedAddress.setRichAddress(richAddress);
        geoCodedAddress.setAddress(displayAddress);
        geoCodedAddress.setAddressType(addressType);
        geoCodedAddress.setPolicy(policy);
        return geoCodedAddress;
    }

    /**
     * Combines the document's rich address with the request's standardized address, the context's
     * display languages and the request's data sources.
     */
    protected StdAddress standardize(RichAddress richAddress, GeoCodingRequest request, GeoCodingContext context) {

        StdAddress displayAddr = new StdAddress(richAddress, request.getStdAddress(), context.getDisplayLanguages(),
                request.getAddressDataSources());
        return displayAddr;
    }
}
