/*
 * Narrows the inherited prefix postal code search to rich postal code document types chosen by the
 * request's data sources. Only buildTypeQuery is replaced. The parent's buildFilterQuery adds its
 * result as a required clause for the main address and for each multi-admin alternative.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.lucene.core.builder.query.IndexTypeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;

import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;

/**
 * Same postal code search, restricted to the rich postal code document types.
 */
public class PrefixRichPostalCodeQueryBuilder extends PrefixPostalCodeQueryBuilder {
    @Override
    protected BooleanQuery buildTypeQuery(List<AddressDataSource> dataSources) throws QueryBuildFaildException {
        BooleanQuery adminFilterQuery = new BooleanQuery();
        // Each data source found adds one SHOULD type term, so with both present either rich type
        // matches. With neither, the query stays empty, and an empty Lucene BooleanQuery matches
        // no documents.
        if(dataSources.contains(AddressDataSource.HERE_RICH_ZIPCODE)) {
            adminFilterQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_RICH_POSTALCODE, this.adminSchemaName), BooleanClause.Occur.SHOULD);
        }
        if(dataSources.contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT)) {
            adminFilterQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_RICH_POSTALCODE_LAT, this.adminSchemaName), BooleanClause.Occur.SHOULD);
        }
        return adminFilterQuery;
    }
}
