package com.fenvovel.lucene.core.builder.query;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.lucene.search.Query;

/**
 * Build query for the county of an address
 */
public class CountyQueryBuilder extends AdminQueryBuilder
{
    private static final AddressSchema countyField = AddressSchema.STR_INDEXED_COUNTY;

    private static final AddressSchema countyExactField = AddressSchema.STR_INDEXED_COUNTY_EXACT;

    /**
     * Exact match of the county in any of the languages
     */
    public static Query buildTermQuery(StdAddress address, List<ACLanguage> languages, String queryString)
            throws QueryBuildFaildException
    {
        return buildExactQuery(countyField, address.getCounty(), languages, queryString);
    }

    /**
     * The county name as one term on the county exact field of the admin index
     */
    public static Query buildTermQuery(StdAddress address) throws QueryBuildFaildException
    {
        return buildExactQuery(address, AddressSchema.getAdminCenterSchemaName());
    }

    /**
     * The county name as one term on the county exact field
     */
    public static Query buildExactQuery(StdAddress address, String queryString) throws QueryBuildFaildException
    {
        return buildTermQuery(countyExactField, address.getCounty(), queryString);
    }
}
