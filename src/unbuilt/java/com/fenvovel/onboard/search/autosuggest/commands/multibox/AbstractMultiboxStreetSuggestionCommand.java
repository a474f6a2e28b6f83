/*
 * Builds a Lucene boolean query from the admin, street and door parts of a multibox street
 * request, runs it on each street-region index under a time limit, and turns the hits into
 * suggestions. getQuery adds one required clause per non-empty part. It also adds a geohash clause
 * around the user's location when no admin is given or admin is the focused tag. The focused tag
 * (ftag) switches its own part from exact to prefix matching. doExecute geocodes each region's doc
 * ids with the door and street, generates suggestions, stamps the task type and stores the
 * concatenation in the context.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.lucene.core.builder.query.GeoHashQueryBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.commands.querybuilder.LuceneQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.api.OneboxSearchAPI;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.util.StreetRegionUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.StreetSearcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TimeLimitingCollector;

/**
 * For multibox street query
 *
 *
 */
public abstract class AbstractMultiboxStreetSuggestionCommand extends AbstractMultiboxSuggestionCommand{
    /**
     * RADIUS_IN_METER and GEOHASH_LEN_5 are the radius and the geohash cell length handed to
     * buildPrefixTermQuery for the user-location clause.
     */
    public static final int RADIUS_IN_METER = 80;
    public static final int GEOHASH_LEN_5 = 5;
    /**
     * CITY_LIMIT is the maximum number of admin candidates requested from searchAdmin in
     * non-strict admin matching.
     */
    private static final int CITY_LIMIT = 5;
    public AbstractMultiboxStreetSuggestionCommand( Collection<MultiboxSuggestionRequest.MultiboxTypeEnum> typeEnums) {
        super(typeEnums);
    }

    /**
     * Final, so street subclasses share this query shape. A missing wrapper or request yields an
     * empty BooleanQuery instead of throwing.
     */
    @Override
    protected final Query getQuery(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                             ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                             ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) throws Exception {
        BooleanQuery query = new BooleanQuery();
        if ( requestWrapper == null || requestWrapper.getRequest() == null ) {
            return query;
        }

        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        String admin = request.getAdmin();
        if (StringUtils.isNotEmpty(admin)) {
            // The admin clause is strict only when admin is the focused tag, meaning the user is
            // still typing it.
            query.add(buildAdminQuery(admin, Tag.ADMIN == request.getFtag(), request.getUserLat(), request.getUserLon()), BooleanClause.Occur.MUST);
        }
        String street = request.getStreet();
        if (StringUtils.isNotEmpty(street)) {
            // The same rule applies to the street: a prefix match when ftag is STREET, otherwise
            // an exact match.
            query.add(buildStreetQuery(street, Tag.STREET == request.getFtag()), BooleanClause.Occur.MUST);
        }
        String door = request.getDoor();
        if (StringUtils.isNotEmpty(door)) {
            query.add(buildDoorQuery(door), BooleanClause.Occur.MUST);
        }

        // Examples: with no admin, the location clause is added. With admin "boston" and ftag
        // STREET, it is not added. With admin "boston" and ftag ADMIN, both the admin prefix
        // clause and the location clause are required.
        if (StringUtils.isEmpty(admin) || Tag.ADMIN == request.getFtag()) {
            // Only use user location when admin is not set or ftag is admin.
            GeoCode geoCode = new GeoCode(request.getUserLat(), request.getUserLon());
            query.add(GeoHashQueryBuilder.buildPrefixTermQuery(AddressSchema.STR_INDEXED_STREET_GEOHASH,
                    geoCode, GEOHASH_LEN_5, RADIUS_IN_METER, AddressSchema.getStreetSchemaName()), BooleanClause.Occur.MUST);
        }

        return query;
    }

    /**
     * Expands the door text into individual door numbers through getDoorRange, and any one of them
     * may match (SHOULD). ArrayUtils.getLength counts a null array as 0, so a null or empty range
     * gives an empty BooleanQuery. Added as a MUST clause, an empty query lets the whole query
     * match no documents.
     */
    private Query buildDoorQuery(String doorStr) {
        String[] doors = StreetSearcher.getDoorRange(doorStr);
        if ( ArrayUtils.getLength(doors) == 0 ) {
            return new BooleanQuery();
        } else {
            BooleanQuery doorQuery = new BooleanQuery();
            for (String door : doors) {
                doorQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_DOORNUM.getField(), door)),
                        BooleanClause.Occur.SHOULD);
            }
            return doorQuery;
        }
    }

    private Query buildStreetQuery(String street, boolean isStrict) {
        return buildQueryForOneField(street, isStrict, AddressSchema.STR_INDEXED_STREET_EXACT.getField());
    }

    /**
     * Both branches target the same field and schema. isStrict selects the prefix builder, and
     * otherwise the exact builder is used.
     */
    private Query buildQueryForOneField(String input, boolean isStrict, String field) {
        String schemaName = AddressSchema.getStreetSchemaName();
        if (isStrict) {
            return LuceneQueryBuilder.prefixBuilder.build(field, input, schemaName);
        } else {
            return LuceneQueryBuilder.exactBuilder.build(field, input, schemaName);
        }
    }

    /**
     * When strict, the admin text becomes a prefix query on the city field. Otherwise up to
     * CITY_LIMIT admin candidates near the user's point are looked up. Each candidate becomes an
     * optional sub-query that requires its city and state, boosted by distance, so nearer
     * candidates rank higher. With no candidates the result is an empty BooleanQuery, which as a
     * MUST clause matches nothing.
     */
    private Query buildAdminQuery(String admin, boolean isStrict, double lat, double lon) {
        if (isStrict) {
            return buildQueryForOneField(admin, true, AddressSchema.STR_INDEXED_CITY_EXACT.getField());
        }

        List<GeoCodedAddress> cityRegions = OneboxSearchAPI.searchAdmin(admin, new GeoPoint(lat, lon), CITY_LIMIT);
        if ( CollectionUtils.isEmpty(cityRegions) ) {
            return new BooleanQuery();
        } else {
            BooleanQuery query = new BooleanQuery();
            for (GeoCodedAddress address : cityRegions) {
                BooleanQuery subQuery = new BooleanQuery();
                String city = address.getAddress().getCity().getOriginalName();
                if (StringUtils.isNotEmpty(city)) {
                    // TermQuery does no text analysis, so the name is lowercased here, since the
                    // stored term has to match it exactly.
                    subQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), city.toLowerCase())), BooleanClause.Occur.MUST);
                }
                String state = address.getAddress().getState().getOriginalName();
                if (StringUtils.isNotEmpty(state)) {
                    subQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), state.toLowerCase())), BooleanClause.Occur.MUST);
                }
                // The boost comes from the candidate's distance through convert2Boost. For
                // example, a distance of 20000 gives 10 - 0.5 = 9.5, and 60000 gives 5 - 0.75 =
                // 4.25.
                subQuery.setBoost(convert2Boost(address.getDistance()));
                query.add(subQuery, BooleanClause.Occur.SHOULD);
            }
            return query;
        }
    }


    @Override
    protected final List<Integer> runQuery(IndexSearcher streetSearcher, Query query, int recallSize, long timeOut) throws TimeLimitingCollector.TimeExceededException, IOException {
        return AddressSearcherFactory.getStreetSearcher().retrieveDocsWithTimeLimit(streetSearcher,query,recallSize,timeOut);
    }

    /**
     * Final, so subclasses customise this command only through getTaskType and the overridable
     * helpers.
     */
    @Override
    protected final void doExecute(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                             ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                             ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) throws SearchFlowException {
        try {
            List<Suggestion> sstCombined = new ArrayList<>();
            List<StreetRegion> streetRegions = StreetRegionUtil.getStreetRegion(requestWrapper, contextWrapper, responseWrapper);

            // The query is built before the region check, so query-building errors surface even
            // when no region applies.
            Query query = getQuery(requestWrapper, contextWrapper, responseWrapper);
            // This early return leaves the context suggestions untouched, unlike the intersection
            // command, which stores an empty list.
            if (streetRegions == null || streetRegions.isEmpty()) {
                return;
            }

            for ( StreetRegion streetRegion : streetRegions ) {

                // A region without a loaded searcher is skipped and contributes no suggestions.
                IndexSearcher streetSearcher = StreetSearcher.getSearcher(streetRegion);
                if ( streetSearcher == null )
                    continue;

                // Each push is paired with a pop in a finally block, so a failing query or
                // retrieval does not leave the STimer stack unbalanced.
                STimer.push("Multibox search for streetRegion =" + streetRegion.getRegion());
                List<Integer> data;
                try {
                    data = runQuery(streetSearcher, query, getRecallSize(),
                            getAutoSuggestTimeOut());
                } finally {
                    STimer.pop();
                }

                STimer.push("Multibox retrieval");
                try {
                    if ( !CollectionUtils.isEmpty(data) ) {

                        List<GeoCodedAddress> geocodedAddresses = getGeocodedAddresses(streetRegion, requestWrapper.getRequest(),
                                contextWrapper.getContext(), data);

                        List<Suggestion> sst = generateSuggestion(requestWrapper.getRequest(),
                                contextWrapper.getContext(),
                                geocodedAddresses);

                        setTaskType(sst);
                        sstCombined.addAll(sst);
                    }
                } finally {
                    STimer.pop();
                }
            }
            // This is reached only when every region succeeds. An exception in any region drops
            // the suggestions already collected.
            contextWrapper.getContext().setSuggestions(sstCombined);
        } catch ( TimeLimitingCollector.TimeExceededException e ) {
            throw new SearchFlowException(e, e.getMessage());
        }  catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    /**
     * Wraps the single region and its doc ids in a map, because retrieveGeocodedAddress takes
     * region-keyed data. The request's door and street are passed along for matching, and the
     * context argument is not read.
     */
    protected List<GeoCodedAddress> getGeocodedAddresses(StreetRegion streetRegion,
                                                         MultiboxSuggestionRequest request,
                                                         MultiboxSuggestionContext context,
                                                         List<Integer> data) throws Exception {
        Map<StreetRegion,List<Integer>> dataWithRegion = new HashMap<>();
        dataWithRegion.put(streetRegion, data);
        return StreetSearcher.retrieveGeocodedAddress(request.getLocale(),
                request,dataWithRegion,request.getDoor(),request.getStreet());
    }


}
