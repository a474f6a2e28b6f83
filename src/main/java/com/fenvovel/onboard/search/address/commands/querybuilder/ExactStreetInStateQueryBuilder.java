/*
 * Builds, for the NA region only, a Lucene boolean query whose clauses must all match: the exact
 * street name, the cross street when the address has one, and the state taken from the request's
 * location context. The street clauses are built first and the state checks run last, so a failed
 * state check throws away all the work. Returns null when the region is not NA, the location
 * context is missing, the state is null or blank, or state indexing is disabled for the country.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.XStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * This is an implement of {@link QueryBuilder} that matches the exact street within the state
 * of the location context.
 */
public class ExactStreetInStateQueryBuilder extends QueryBuilder {

    /**
     * This method should be invoked once a geocoding.
     *
     * @param request geocoding request.
     * @param context geocoding context.
     * @return query object build by geodecoding request.
     * @throws QueryBuildFaildException if build query failed.
     */
    @Override
    public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) throws QueryBuildFaildException {

        //only for the NA region
        if(!Region.is(Region.NA))
        {
            return null;
        }

        BooleanQuery allQuery, streetXQuery;
        Query streetQuery, stateQuery;

        allQuery = new BooleanQuery();

        StdAddress stdAddress = request.getStdAddress();
        // The searched languages drive per-language street matching and decide whether the Chinese
        // cross-street term is added.
        List<ACLanguage> searchedLanguage = context.getSearchedACLanguage();
        String schemaName = AddressSchema.getStreetSchemaName();

        //step1: Street must
        streetQuery = StreetQueryBuilder.buildExactQuery(stdAddress, searchedLanguage, schemaName);
        // MUST makes the exact street match mandatory; every later clause added to allQuery is
        // also MUST, so a hit has to satisfy all of them.
        allQuery.add(streetQuery, BooleanClause.Occur.MUST);

        //step2: xstreet must (any of its language queries)
        if (null != stdAddress.getXstreet()) {
            // The cross-street alternatives go into their own BooleanQuery of SHOULD clauses, so
            // matching either the language query or the Chinese term satisfies the single MUST
            // clause later added to allQuery.
            streetXQuery = new BooleanQuery();

            Query langQuery = XStreetQueryBuilder
                    .buildLanguageQuery(stdAddress, searchedLanguage, schemaName);
            streetXQuery.add(langQuery, BooleanClause.Occur.SHOULD);
            // The Chinese term clause is added only when Chinese is among the searched languages;
            // otherwise the language query alone has to match.
            if (searchedLanguage.contains(ACLanguage.CHINESE)) {
                Query szmExactTermQuery = XStreetQueryBuilder
                        .buildSzmExactTermQuery(stdAddress, schemaName);
                streetXQuery.add(szmExactTermQuery, BooleanClause.Occur.SHOULD);
            }
            allQuery.add(streetXQuery, BooleanClause.Occur.MUST);
        }

        //step3: state must
        if (null == request.getLocationContext()) {
            // No location context means no state to restrict by, so the street clauses already
            // built are discarded and null is returned.
            return null;
        }
        ACCountry acCountry = request.getLocationContext().getAcCountry();
        NormalizeName stateName = request.getLocationContext().getState();
        // For example, a blank state body or a state field disabled for this country both yield
        // null rather than a street-only query.
        if (null == stateName || StringUtils.isBlank(stateName.getBody()) || !AdminConfigurationHelper
                .getInstance().isEnable(acCountry, AddressSchema.STR_INDEXED_STATE.getField())) {
            return null;
        }

        // A fresh StdAddress holding only the context's state makes the state query use the
        // location context's state, not any state in the request's own address.
        StdAddress tmpStdAddress = new StdAddress();
        tmpStdAddress.setState(stateName);
        stateQuery = StateQueryBuilder.buildExactQuery(tmpStdAddress, schemaName);
        allQuery.add(stateQuery, BooleanClause.Occur.MUST);

        return allQuery;
    }
}
