/*
 * Searches places that must lie at an exact address taken from the query's address tag. A "where"
 * filter is built from the tag's city, state, county, locality, postal code, street and door, plus
 * a geohash limit around the search centre when a street has no admin area. That filter is
 * combined with name or chain matches for keyword searches, or with category ids otherwise.
 * isSkipped decides whether the command runs at all, and doExecute then calls buildQuery and
 * passes its ordered list to executeSearchQuery. executeSearchQuery writes hits into the context's
 * shared doc-id map and stops early once one query returns enough documents.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.DocIdMapUtils;
import com.fenvovel.onboard.search.places.queryunderstanding.AddressTagQueryHelper;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class ExactAddressFilteringSearchCommand extends PlaceSearchCommand
{

    public ExactAddressFilteringSearchCommand()
    {
        super(MatchType.EXACT_ADDRESSTAG);
    }

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    throws SearchFlowException
    {
        PlaceSearchContext context = contextWrapper.getContext();
        try {

            List<SearchQuery> queries = buildQuery(requestWrapper.getRequest(), context);
            // buildQuery returns null when buildExactWhereQuery yields no filter, and in that case
            // nothing is searched or recorded.
            if (queries == null || queries.isEmpty()) {
                return;
            }
            executeSearchQuery(queries, requestWrapper, contextWrapper, responseWrapper);
        }
        catch (Exception e) {
            // Any failure, including an IOException from the index, is printed and rethrown as
            // SearchFlowException with code "SEARCH_ERROR", so callers only see that one error
            // type.
            e.printStackTrace();
            throw new SearchFlowException(e, "SEARCH_ERROR");
        }
    }

    @Override
    protected void executeSearchQuery(List<SearchQuery> searchQueries,
            RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper,
            ResponseWrapper<PlaceSearchResponse> responseWrapper)
    throws IOException
    {
        // Queries run in list order, so in keyword mode the exact query always runs before the
        // looser wordgram one.
        for (SearchQuery query : searchQueries) {
            List<Integer> docIDs = retriveIndex(query, requestWrapper.getRequest(), contextWrapper.getContext());
            if (docIDs == null || docIDs.isEmpty()) {
                continue;
            }
            // A query's own match type overrides the command's inherited default, so wordgram hits
            // are recorded as WORDGRAM_ADDRESSTAG rather than EXACT_ADDRESSTAG.
            MatchType curMatchType = query.getMatchType() == null ? matchType : query.getMatchType();
            // Hits go into the doc-id map held by the context, the same map that
            // ExtendRadiusExactMatchCommand inspects when it builds its queries.
            DocIdMapUtils.putDocIds(contextWrapper.getContext().getDocIdMap(), docIDs, curMatchType);
            if (requestWrapper.isDebug()) {
                contextWrapper.appendDebugInfo("<" + this.getClass().getSimpleName() + " matchType="
                        + curMatchType.name() + " docNum=" + docIDs.size() + ">");
            }
            // Only the current query's count is compared, not a running total. For example, if
            // getEnoughResultNumber() is 20 and the exact query returns 25 ids, the wordgram query
            // never runs; if it returns 5, the wordgram query still runs.
            if (docIDs.size() >= getEnoughResultNumber()) {
                return;
            }
        }
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context)
    throws IOException
    {
        // buildExactWhereQuery dereferences this tag without a null check, and isSkipped is where
        // a null tag is rejected.
        Address addressTag = context.getQueryIdentifier().getAddressTag();
        // The centre is used only for the geohash limit that buildExactWhereQuery adds when there
        // is a street but no admin area.
        GeoCode center = new GeoCode(request.getSearchLat(), request.getSearchLon());
        Query whereQuery = buildExactWhereQuery(addressTag, center);
        if (whereQuery == null) {
            return null;
        }

        Set<String> expandedQueries = context.getExpendedQueries();
        PlaceSearchContext.PlaceSearchType placeSearchType = context.getPlaceSearchType();
        if (PlaceSearchContext.PlaceSearchType.KEYWORD == placeSearchType) {

            // The name and chain clauses are both SHOULD, so a document needs at least one of them
            // once this query is added as MUST.
            BooleanQuery exactQueryFinal = new BooleanQuery();
            Query exactMatchQuery =
                    getSchemaPlaceQueryBuilder().getExactMatchQuery(expandedQueries, context.getQueryLangs());
            exactQueryFinal.add(exactMatchQuery, BooleanClause.Occur.SHOULD);
            // Setting the boost after add still affects the clause, because the BooleanQuery holds
            // this same Query object. Name matches weigh twice the chain clause.
            exactMatchQuery.setBoost(2);
            // Chain ids come from the keys of the brand configuration; when there are none, only
            // the name clause remains.
            Set<String> chainIds = context.getQueryIdentifier().getChainIdConf().keySet();
            if (CollectionUtils.isNotEmpty(chainIds)) {
                Query chainQuery =
                        POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(chainIds, "CHAIN_ID");
                exactQueryFinal.add(chainQuery, BooleanClause.Occur.SHOULD);
            }

            // filter exact match query
            BooleanQuery allQuery = new BooleanQuery();
            allQuery.add(exactQueryFinal, BooleanClause.Occur.MUST);
            allQuery.add(whereQuery, BooleanClause.Occur.MUST);

            // filter wordgram query
            BooleanQuery wordgramQuery = new BooleanQuery();
            // The fallback query requires name wordgrams plus the same address filter, without the
            // chain clause.
            wordgramQuery.add(POISearcher.getSchemaPlaceQueryBuilder().getPlaceWordGramQuery(expandedQueries,
                    context.getQueryLangs()), BooleanClause.Occur.MUST);
            wordgramQuery.add(whereQuery, BooleanClause.Occur.MUST);

            // if only have high level admin in query, we should only search the important landmarks.
            if (AddressTagQueryHelper.onlyHighLevelAdmin(addressTag)) {
                // A single importanceQuery instance is added to both queries, limiting each to
                // POPULARCATEGORY or NATIONAL documents.
                List<PoiImportance> importanceRanks =
                        Arrays.asList(PoiImportance.POPULARCATEGORY, PoiImportance.NATIONAL);
                Query importanceQuery =
                        LuceneQueryHelper.createImportanceQuery(importanceRanks, "IMPORTANCE");
                allQuery.add(importanceQuery, BooleanClause.Occur.MUST);
                wordgramQuery.add(importanceQuery, BooleanClause.Occur.MUST);
            }
            // The order of this list is what lets executeSearchQuery skip the wordgram query after
            // a large exact result.
            return Arrays.asList(new SearchQuery(allQuery, MatchType.EXACT_ADDRESSTAG), new SearchQuery(wordgramQuery,
                    MatchType.WORDGRAM_ADDRESSTAG));
        }

        // category search
        BooleanQuery categorySearchQuery = new BooleanQuery();
        // Every place search type other than KEYWORD lands here, giving a single query of expanded
        // category ids AND the address filter.
        Query categoryQuery =
                POISearcher.getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(context.getExpendedCatIds());
        categorySearchQuery.add(categoryQuery, BooleanClause.Occur.MUST);
        categorySearchQuery.add(whereQuery, BooleanClause.Occur.MUST);
        return Arrays.asList(new SearchQuery(categorySearchQuery, MatchType.EXACT_ADDRESSTAG));
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        }

        // The CN region is always skipped, whatever the address tag holds.
        if (Region.CN == Region.getCurrentRegion()) {
            return true;
        }

        Address addressTag = contextWrapper.getContext().getQueryIdentifier().getAddressTag();
        if (addressTag == null) {
            return true;
        }

        if (requestWrapper.getRequest().isFilteredByAddress()) {
            // With address filtering, both a street and a door are required, and the door must
            // also pass realDoor. For example, street plus door "12B" runs, while street plus door
            // "B" is skipped.
            if (!AddressTagQueryHelper.hasStreet(addressTag) || StringUtils.isBlank(addressTag.getDoor())) {
                return true;
            }
            return !realDoor(addressTag.getDoor());
        }

        // In filter style, query must contain street or admin
        if (!AddressTagQueryHelper.hasStreet(addressTag)
                && !AddressTagQueryHelper.hasAdmin(addressTag)) {
            // Skipping happens whenever the tag has neither a street nor an admin area.
            return true;
        }

        // if contains door, we must search with door
        if (StringUtils.isNotBlank(addressTag.getDoor())) {
            // A door that has no digit causes a skip instead of a search that drops the door.
            return !realDoor(addressTag.getDoor());
        }

        // Reached with a street or admin area and a blank door, so the search runs without a door
        // clause.
        return false;
    }

    /*
     * check whether door is real doorName.
     */
    private boolean realDoor(String door)
    {
        // Returns true if any character is a digit according to Character.isDigit, which also
        // accepts non-ASCII digits. An empty string gives false.
        boolean realDoor = false;
        for (int i = 0; i < door.length(); i++) {
            if (Character.isDigit(door.charAt(i))) {
                realDoor = true;
            }
        }
        return realDoor;
    }

    protected Query buildExactWhereQuery(Address addressTag, GeoCode center)
    throws IOException
    {
        // Each non-blank field becomes an exact-match clause on its own index field, and locality
        // is matched against BUILD_UP.
        List<Query> whereQueryList = new ArrayList<>();

        if (StringUtils.isNotBlank(addressTag.getCity())) {
            Query clause =
                    POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(addressTag.getCity(), "CITY");
            whereQueryList.add(clause);
        }
        if (StringUtils.isNotBlank(addressTag.getState())) {
            Query clause =
                    POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(addressTag.getState(), "STATE");
            whereQueryList.add(clause);
        }
        if (StringUtils.isNotBlank(addressTag.getCounty())) {
            Query clause =
                    POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(addressTag.getCounty(), "COUNTY");
            whereQueryList.add(clause);
        }
        if (StringUtils.isNotBlank(addressTag.getLocality())) {
            Query clause =
                    POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(addressTag.getLocality(),
                            "BUILD_UP");
            whereQueryList.add(clause);
        }
        if (StringUtils.isNotBlank(addressTag.getPostalcode())) {
            Query clause =
                    POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(addressTag.getPostalcode(),
                            "POSTALCODE");
            whereQueryList.add(clause);
        }
        if (StringUtils.isNotBlank(addressTag.getStreet())) {
            Query clause =
                    POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(addressTag.getStreet(), "STREET");
            whereQueryList.add(clause);
        }
        if (StringUtils.isNotBlank(addressTag.getDoor())) {
            Query clause =
                    POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(addressTag.getDoor(), "DOOR");
            whereQueryList.add(clause);
        }

        // A street without any admin area could match same-named streets anywhere. Results are
        // therefore limited to geohash blocks around the search centre, with radius 80.0 passed to
        // getGeohashBlocksByRadius.
        if (AddressTagQueryHelper.hasStreet(addressTag) && !AddressTagQueryHelper.hasAdmin(addressTag)) {
            // No need check geohash If addr contain admin
            List<String> validGeoHash =
                    POISearcher.getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(center.getLatitude(),
                            center.getLongitude(), 80.0);
            Query whereGeoHash = LuceneQueryHelper.createPoiGeohashQuery(validGeoHash);
            whereQueryList.add(whereGeoHash);
        }

        // All clauses are MUST. For example, a tag with city and street requires a document to
        // match both exactly, and a door adds a third required clause.
        return QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, whereQueryList);
    }
}
