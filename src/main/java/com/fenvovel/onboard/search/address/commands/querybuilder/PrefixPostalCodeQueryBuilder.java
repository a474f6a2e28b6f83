/*
 * Builds a postal-code search on the admin-center index: a prefix query on the postal code,
 * restricted to postal-code-type entries in the request's country and, where given, its state.
 * buildQuery takes the code query from buildZipQuery. It takes one filter group per StdAddress
 * from buildFilterQuery, first for the main address and then for each multi-admin, and a document
 * passes if it fits any one group.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.lucene.core.builder.query.CountryQueryBuilder;
import com.fenvovel.lucene.core.builder.query.IndexTypeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.PostalCodeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

public class PrefixPostalCodeQueryBuilder extends QueryBuilder {

    @Override
    public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) {
        StdAddress address = request.getStdAddress();
        //FirstQuery
        Query firstQuery = null;
        NormalizeName state = address.getState();
        ACCountry country = address.getCountry();
        PostalCode postalcode = address.getPostalcode();
        // Without a postal code there is nothing to search, so null is returned.
        if (postalcode == null)
            return null;
        try {
            firstQuery = buildZipQuery(address, postalcode);
            BooleanQuery filterQuery = buildFilterQuery(address, state, country, request.getAddressDataSources());
            BooleanQuery adminQuery = new BooleanQuery();
            adminQuery.add(filterQuery, BooleanClause.Occur.SHOULD);
            if (CollectionUtils.isNotEmpty(request.getStdMultiAdmins())) {
                for (StdAddress stdMultiAdmin : request.getStdMultiAdmins()) {
                    // Multi-admins use the main address's country for the null check but their own
                    // state.
                    adminQuery.add(buildFilterQuery(stdMultiAdmin, stdMultiAdmin.getState(), country, request.getAddressDataSources()), BooleanClause.Occur.SHOULD);
                }
            }
            // Wrapping adminQuery in a QueryWrapperFilter limits which documents match without
            // adding to their score, so scoring comes only from the postal code query.
            return new FilteredQuery(firstQuery, new QueryWrapperFilter(adminQuery));
        } catch (QueryBuildFaildException e) {
            // A build failure is printed and becomes a null result instead of being thrown.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each group requires the type query, a country term when country is non-null, and an exact
     * state match when the state body is non-blank. The country and state arguments only decide
     * whether those clauses are added; the clauses themselves are built from address.
     */
    protected BooleanQuery buildFilterQuery(StdAddress address, NormalizeName state, ACCountry country, List<AddressDataSource> dataSources) throws QueryBuildFaildException {
        BooleanQuery adminFilterQuery = new BooleanQuery();
        BooleanQuery dataSourceQuery = buildTypeQuery(dataSources);
        adminFilterQuery.add(dataSourceQuery, BooleanClause.Occur.MUST);
        if (country != null) adminFilterQuery.add(CountryQueryBuilder.buildTermQuery(address, this.adminSchemaName), BooleanClause.Occur.MUST);
        if (null != state && StringUtils.isNotBlank(state.getBody())) adminFilterQuery.add(StateQueryBuilder.buildExactQuery(address, this.adminSchemaName), BooleanClause.Occur.MUST);
        return adminFilterQuery;
    }

    protected BooleanQuery buildTypeQuery(List<AddressDataSource> dataSources) throws QueryBuildFaildException {
        BooleanQuery adminFilterQuery = new BooleanQuery();
        // A query whose only clause is SHOULD must match that clause, so in effect this requires
        // the postal-code index type.
        adminFilterQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_POSTALCODE, this.adminSchemaName), BooleanClause.Occur.SHOULD);
        return adminFilterQuery;
    }

    /**
     * Makes the same prefix-or-original-body choice as the street builder, but against the
     * admin-center schema.
     */
    protected Query buildZipQuery(StdAddress address, PostalCode postalcode) throws QueryBuildFaildException {
        Query firstQuery = null;
        if (!StringUtils.isEmpty(postalcode.getPrefixString())) {
            firstQuery = PostalCodeQueryBuilder.buildPrefixQuery(address, this.adminSchemaName);
        } else {
            firstQuery = PostalCodeQueryBuilder.buildPrefixOriginalBodyQuery(address, this.adminSchemaName);
        }
        return firstQuery;
    }
}
