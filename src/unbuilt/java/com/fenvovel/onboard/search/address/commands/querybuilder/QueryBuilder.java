/*
 * Base class for builders that turn a geocoding request and its context into a Lucene query.
 * Subclasses supply buildQuery and share the admin schema name and the street geohash settings
 * held here.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;

import org.apache.lucene.search.Query;

public abstract class QueryBuilder
{
    /**
     * Static and non-final, so a single value is shared by every builder.
     */
    protected static int                   STREET_GEOHASH_LEN = 4;
    protected AddressSchema                geohashFieldName   = AddressSchema.STR_INDEXED_STREET_GEOHASH;
    /**
     * Package-private, and resolved once for each builder instance when it is constructed.
     */
    String                                 adminSchemaName = AddressSchema.getAdminSchemaName();
    
    public abstract Query buildQuery(GeoCodingRequest geoCodingRequest, GeoCodingContext context) throws QueryBuildFaildException;

    /**
     * Returns -1 unless a subclass overrides it.
     */
    public long getTimeOut()
    {
        return -1;
    }
}
