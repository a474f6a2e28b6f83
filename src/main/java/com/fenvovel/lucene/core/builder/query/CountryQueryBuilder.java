package com.fenvovel.lucene.core.builder.query;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.builder.term.CountryTermBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Build query for the country of an address (its ISO2 code on the country field)
 */
public class CountryQueryBuilder
{
    private static final AddressSchema countryField = AddressSchema.STR_INDEXED_COUNTRY;

    /**
     * Throws when the address has no country.
     */
    public static Query buildTermQuery(StdAddress address, String queryString) throws QueryBuildFaildException
    {
        if (address == null || address.getCountry() == null)
        {
            throw new QueryBuildFaildException();
        }
        return new TermQuery(CountryTermBuilder.buildTerm(countryField, address.getCountry(), queryString));
    }
}
