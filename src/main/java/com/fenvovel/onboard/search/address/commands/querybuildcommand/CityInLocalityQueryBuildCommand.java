/*
 * Builds a Lucene query that finds a requested city stored as a locality document. The main query
 * requires the city name in the indexed city field together with type "locality". Country, state
 * and a configuration-enabled county become a filter around it, which narrows the matches without
 * changing their scores.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand;

import com.fenvovel.lucene.core.schema.AddressSchema;
import static org.apache.lucene.search.BooleanClause.Occur.MUST;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;

public class CityInLocalityQueryBuildCommand extends AbstractQueryBuildCommand {

    @Override
    protected Query buildCityQuery(final StdAddress stdAddress, final String language) {
        Admin city = stdAddress.getCity();
        if (city == null) {
            return null;
        }
        NormalizeName state = stdAddress.getState();
        ACCountry country = stdAddress.getCountry();
        Admin county = stdAddress.getCounty();
        BooleanQuery disQuery = new BooleanQuery();

        // Clauses are added only when the request has no locality; with a locality present this
        // BooleanQuery stays empty and so matches no documents.
        if (stdAddress.getLocality() == null) {
            disQuery.add(buildExactQuery(AddressSchema.STR_INDEXED_CITY, city, language), MUST);
            disQuery.add(new TermQuery(new Term("type", "locality")), MUST);
        }
        BooleanQuery query = new BooleanQuery();
        if (country != null) {
            // Country is matched as its lowercase ISO2 code, e.g. "US" -> "us".
            query.add(new TermQuery(new Term("country", country.getIso2Name().toLowerCase())), MUST);
        }
        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            query.add(LuceneQueryHelper.buildExactStateQuery(state.getBody(), language), MUST);
        }
        // County is used only where the admin configuration enables it for this country.
        if (null != county && AdminConfigurationHelper.getInstance().isEnable(country, "county")) {
            query.add(buildExactQuery(AddressSchema.STR_INDEXED_COUNTY, county, language), MUST);
        }
        // With no country, state or county, the bare query is returned, because an empty filter
        // query would let no document through.
        if (query.clauses().isEmpty()) {
            return disQuery;
        }
        //add country/state/county requirements to qualify the city query
        return new FilteredQuery(disQuery, new QueryWrapperFilter(query));
    }

}
