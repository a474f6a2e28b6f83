/*
 * Gives every query builder one fixed flow: a subclass builds the Lucene query and names the
 * searcher, and build packs both into an AddressSearchQuery.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.searchers.AbstractSearcher;

import org.apache.lucene.search.Query;

public abstract class AbstractQueryBuilder implements IQueryBuilder {
    // query builder
    protected LuceneQueryBuilder typeBuilder = LuceneQueryBuilder.exactBuilder;

    @Override
    public AddressSearchQuery build(GeoCodingRequest request, GeoCodingContext context) {
        Query query = buildQuery(request, context);
        // A null from buildQuery means there is nothing to search, and build passes that null on
        // to its caller.
        if (query == null) {
            return null;
        }

        AddressSearchQuery addressQuery = new AddressSearchQuery();
        addressQuery.setLuceneQuery(query);
        addressQuery.setIndexSearcher(getIndexSearcher(request));
        // Street regions are copied from the query the context already holds, so the context must
        // carry a non-null AddressSearchQuery.
        addressQuery.addStreetRegion(context.getAddressSearchQuery().getStreetRegions());

        return addressQuery;
    }

    /**
     * Build LuceneQuery
     * 
     * @param request
     * @param context
     * @return
     */
    protected abstract Query buildQuery(GeoCodingRequest request, GeoCodingContext context);

    /**
     * Index searcher
     * 
     * @param request
     * @return
     */
    protected abstract AbstractSearcher getIndexSearcher(GeoCodingRequest request);

}
