/*
 * Runs a street search against the address index in up to three stages: an exact street match,
 * then a street body match, then a partial street match. Each stage also requires an admin filter
 * built from state, county and city. Before searching, it records in the context's mapped-address
 * table, for each searched language, a copy of the standardized address carrying fuzzy street and
 * cross-street variants. When the request has a door, the stages first run with each builder
 * wrapped in DoorQueryWrapper. The plain builders run only if the context still holds no documents
 * after that. Hits are added to the context's documents.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand.vde;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.VDEUtil;
import com.fenvovel.onboard.search.address.commands.querybuilder.DoorQueryWrapper;
import com.fenvovel.onboard.search.address.commands.querybuilder.QueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDebugData;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class StreetQueryVDECommand extends AbstractVDEQueryCommand {
    /**
     * @inheritDoc
     */
    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> request, ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> response) throws SearchFlowException {

        GeoCodingContext geocodingContext = context.getContext();

        // create the command object for debug response
        GeoCodingRequest geocodingRequest = request.getRequest();
        // The debug response is null when the response carries none, and in that case no command
        // record is created.
        GeoCodingDebugData debugData = (GeoCodingDebugData) response.getResponse().getDebugResponse();
        if (debugData != null) {
            // Records this command under its simple class name, StreetQueryVDECommand.
            debugData.createNewCommandObject(this.getClass().getSimpleName());
        }

        // For cross language, we should try to use the fuzzy version of street name and x street
        List<ACLanguage> languages = geocodingContext.getSearchedACLanguage();
        // A language gets an entry only when it yields a fuzzy street or a fuzzy cross street.
        // Languages with neither leave the mapped-address table unchanged for that language.
        if (CollectionUtils.isNotEmpty(languages)) {
            for (ACLanguage lang : languages) {
                Street fuzzySt = VDEUtil.getFuzzyStreet(lang, geocodingRequest.getStdAddress().getStreet());
                Street fuzzyXSt = VDEUtil.getFuzzyStreet(lang, geocodingRequest.getStdAddress().getXstreet());
                // Example: if only a fuzzy cross street exists for a language, the stored address
                // keeps the original street and takes the fuzzy cross street.
                if (fuzzySt != null || fuzzyXSt != null) {
                    // Only this new StdAddress, built from the request's address, is modified by
                    // the setters below.
                    StdAddress addr = new StdAddress(geocodingRequest.getStdAddress());
                    if (fuzzySt != null) {
                        addr.setStreet(fuzzySt);
                    }
                    if (fuzzyXSt != null) {
                        addr.setXstreet(fuzzyXSt);
                    }
                    geocodingContext.getMappedAddress().put(lang, addr);
                }
            }
        }

        // These inherited fields are assigned on every execution, before any of the builders below
        // are created or run.
        this.geohashFieldName = AddressSchema.STR_INDEXED_STREET_GEOHASH;
        this.searchedLanguage = geocodingContext.getSearchedACLanguage();
        // The schema name depends on the request's country. It is held in a final local so the
        // anonymous builders can capture it.
        final String streetSchemaName = AddressSchema.getStreetSchemaName(geocodingRequest.getStdAddress().getCountry());

        try {

            // The exact builder requires both the admin filter and the exact street query. It
            // returns null when no exact street query can be built.
            QueryBuilder exactQueryBuilder = new QueryBuilder() {
                @Override
                public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) throws QueryBuildFaildException {
                    BooleanQuery mustQuery = new BooleanQuery();

                    // build admin query
                    Query query = StreetQueryVDECommand.this.buildAdminQuery(request, context, streetSchemaName);
                    mustQuery.add(query, BooleanClause.Occur.MUST);

                    /* find out all the street combination */
                    Query streetQuery = StreetQueryVDECommand.this.buildStreetExactQuery(context, request,
                            streetSchemaName);
                    if (null == streetQuery) {
                        return null;
                    }
                    mustQuery.add(streetQuery, BooleanClause.Occur.MUST);

                    return mustQuery;
                }
            };

            // The body builder has the same shape as the exact builder, but it matches on the
            // street body instead.
            QueryBuilder bodyQueryBuilder = new QueryBuilder() {
                @Override
                public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) throws QueryBuildFaildException {
                    BooleanQuery mustQuery = new BooleanQuery();

                    // build admin query
                    Query query = StreetQueryVDECommand.this.buildAdminQuery(request, context, streetSchemaName);
                    mustQuery.add(query, BooleanClause.Occur.MUST);

                    Query streetQuery = StreetQueryVDECommand.this.buildStreetBodyQuery(context, request,
                            streetSchemaName);
                    if (null == streetQuery) {
                        return null;
                    }
                    mustQuery.add(streetQuery, BooleanClause.Occur.MUST);

                    return mustQuery;
                }
            };

            // The partial builder differs from the other two in that its street query is built
            // from the request alone, without the context.
            QueryBuilder partialQueryBuilder = new QueryBuilder() {
                @Override
                public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) throws QueryBuildFaildException {
                    BooleanQuery mustQuery = new BooleanQuery();

                    // build admin query
                    Query query = StreetQueryVDECommand.this.buildAdminQuery(request, context, streetSchemaName);
                    mustQuery.add(query, BooleanClause.Occur.MUST);

                    /* find out all the street combination */
                    Query streetQuery = StreetQueryVDECommand.this.buildStreetPartialQuery(request, streetSchemaName);
                    if (null == streetQuery) {
                        return null;
                    }
                    mustQuery.add(streetQuery, BooleanClause.Occur.MUST);

                    return mustQuery;
                }
            };

            // build queryBuilder according to the door given

            String doorString = geocodingRequest.getAddress().getDoor();
            // A non-empty door first triggers a pass with door-aware wrappers around the same
            // three builders.
            if (StringUtils.isNotEmpty(doorString)) {
                performQuery(geocodingContext, geocodingRequest, new DoorQueryWrapper(exactQueryBuilder),
                        new DoorQueryWrapper(bodyQueryBuilder), new DoorQueryWrapper(partialQueryBuilder));
            }

            // The plain pass runs when there is no door or the door pass found nothing. It is also
            // skipped whenever the context already held documents before this command.
            if (geocodingContext.getDocuments().isEmpty()) {
                performQuery(geocodingContext, geocodingRequest, exactQueryBuilder, bodyQueryBuilder, partialQueryBuilder);
            }
        } catch (QueryBuildFaildException e) {
            // A build failure is printed, not rethrown. The flow goes on with whatever documents
            // the context already had.
            e.printStackTrace();
        }
    }

    /**
     * Cascades through up to three builders on the context's shared AddressSearchQuery, replacing
     * only its Lucene query between stages. Example: the first stage finds nothing and the second
     * finds 3 hits, so the third query is never built and those 3 hits are added.
     */
    private void performQuery(GeoCodingContext geocodingContext, GeoCodingRequest geocodingRequest,
            QueryBuilder firstlyQueryBuilder, QueryBuilder secondlyQueryBuilder, QueryBuilder thirdlyQueryBuilder)
            throws QueryBuildFaildException {
        List retlist;
        AddressSearchQuery addressSearchQuery = geocodingContext.getAddressSearchQuery();
        addressSearchQuery.setLuceneQuery(firstlyQueryBuilder.buildQuery(geocodingRequest, geocodingContext));
        // The door flag is set on every call, including the plain pass.
        addressSearchQuery.setRequestDoor(true);
        retlist = AreaAddressSearcherFactory.search(addressSearchQuery);

        if (CollectionUtils.isEmpty(retlist)) {
            addressSearchQuery.setLuceneQuery(secondlyQueryBuilder.buildQuery(geocodingRequest, geocodingContext));
            retlist = AreaAddressSearcherFactory.search(addressSearchQuery);
            if (CollectionUtils.isEmpty(retlist)) {
                addressSearchQuery.setLuceneQuery(thirdlyQueryBuilder.buildQuery(geocodingRequest, geocodingContext));
                retlist = AreaAddressSearcherFactory.search(addressSearchQuery);
            }
        }
        // Only the result of the last stage that ran is added.
        geocodingContext.addDocuments(retlist);
    }

    /**
     * Each of the state, county and city parts is required when it can be built and left out when
     * its builder returns null. If all three return null, the result is a BooleanQuery with no
     * clauses.
     */
    private Query buildAdminQuery(GeoCodingRequest request, GeoCodingContext context, String streetSchemaName)
            throws QueryBuildFaildException {
        BooleanQuery retQuery = new BooleanQuery();

        Query stateQuery = buildStateQuery(request, streetSchemaName);
        if (null != stateQuery) {
            retQuery.add(stateQuery, BooleanClause.Occur.MUST);
        }

        // add county query
        Query countyQuery = buildCountyQuery(request, streetSchemaName);
        if (null != countyQuery) {
            retQuery.add(countyQuery, BooleanClause.Occur.MUST);
        }

        // add city query
        Query cityQuery = buildStreetCityQuery(context, request, streetSchemaName);
        if (null != cityQuery) {
            retQuery.add(cityQuery, BooleanClause.Occur.MUST);
        }

        return retQuery;
    }
}
