package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;

/**
 * Interface of query builder
 * 
 */
public interface IQueryBuilder {
    /**
     * Build Lucene query for address search, or null if there is nothing to search
     * 
     * @param request
     * @param context
     * @return
     */
    public AddressSearchQuery build(GeoCodingRequest request, GeoCodingContext context);
}
