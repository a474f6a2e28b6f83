/*
 * Turns a Door into a Lucene query over the indexed door-number field.
 * AreaStreetSearcher.getDoorRange supplies the candidate door strings, and each one becomes an
 * optional exact term. A document therefore matches when its door number equals any of them.
 */
package com.fenvovel.lucene.core.builder.query;

import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * 
 * door number query builder
 */
public class DoorNumberQueryBuilder extends QueryBuilder {

    /**
     * build door number query
     * 
     * @param door
     * @return
     */
    public static Query buildDoorQuery( Door door ) {
        if( door == null ) {
            return null;
        }
        String[] doorRange = AreaStreetSearcher.getDoorRange( door );
        // Returns null rather than a query when there is no door or no range, so callers must
        // check for null before combining the result with another query.
        if( null == doorRange || doorRange.length < 1 ) {
            return null;
        }

        BooleanQuery query = new BooleanQuery();
        for( String doorString : doorRange ) {
            TermQuery term = new TermQuery( new Term(
                    AddressSchema.STR_INDEXED_DOORNUM.getField(), doorString ) );
            query.add( term, BooleanClause.Occur.SHOULD );
        }

        return query;
    }
}
