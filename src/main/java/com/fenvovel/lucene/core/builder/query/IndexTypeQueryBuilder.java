package com.fenvovel.lucene.core.builder.query;

import com.fenvovel.lucene.core.builder.term.IndexTypeTermBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Build query for the type of the indexed documents (street, city, postal code, ...)
 */
public class IndexTypeQueryBuilder
{
    public static Query buildTermQuery(AddressSchema indexType, String queryString)
    {
        return new TermQuery(IndexTypeTermBuilder.buildTerm(indexType, queryString));
    }
}
