/*
 * Builds the street search for a reverse-geocoding request. It covers the search point with
 * 7-character geohash cells in rings that grow by STEP_LENTH meters, and turns each new cell into
 * a constant-score span query weighted so inner rings outrank outer ones. All cells are joined in
 * one DisjunctionMaxQuery. The query, the boost of each geohash, the configured street regions and
 * the street index areas (narrowed by the request's country filter) are then stored on the shared
 * RGCContext for later commands. The whole step is skipped once the context already holds street
 * document ids.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.spatial4j.core.distance.DistanceUtils;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.entity.service.model.common.policy.CountryFilter;
import com.fenvovel.entity.service.model.common.policy.FilterType;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.address.helper.IndexAreaConfigHelper;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.rgc.datatype.RGCSearchQuery;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.spatial.prefix.tree.Cell;

public class RGCStreetQueryBuildCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {

    /**
     * radius diff for raw-radius to search geohash, by meter
     */
    public static int STEP_LENTH = 50;

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                                ResponseWrapper<RGCResponse> responseWrapper) {
        // If street document ids were already collected in the context, the query is not rebuilt.
        return ((contextWrapper.getContext().getDocsMap() != null) && (!(contextWrapper.getContext().getDocsMap().isEmpty())));
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> request, ContextWrapper<RGCContext> context,
                             ResponseWrapper<RGCResponse> response)
            throws SearchFlowException {

        RGCRequest requestInstance = request.getRequest();

        // The requested radius is clamped to 150..400 meters, so the request default of 70 becomes
        // 150 and a request of 1000 becomes 400.
        double searchRadiusInMeter = Math.min(400, requestInstance.getRadius_in_meter());
        searchRadiusInMeter = Math.max(searchRadiusInMeter, 150);// if aiRaduis is too small, we use 150 im meter minRadius


        final Set<String> searchGeohashes = new HashSet<String>();
        final Map<String, Integer> boostForGeoHash = new HashMap<String, Integer>();

        // One ring per STEP_LENTH plus one. For 150 m this gives floor(150/50)+1 = 4 rings of 50,
        // 100, 150 and 150 m; the last is capped by the radius and so adds no new cells. For 175 m
        // the rings are 50, 100, 150 and 175.
        int steps = (int) Math.floor(searchRadiusInMeter / STEP_LENTH) + 1;

        String geohashString;
        // A tie-breaker of 0 makes a document's score the highest single clause score, which is
        // the boost of the innermost ring that one of its geohashes falls in.
        DisjunctionMaxQuery query = new DisjunctionMaxQuery(0f);

        for (int i = 1; i <= steps; i++) {
            double radiusInMeter = Math.min(i * STEP_LENTH, searchRadiusInMeter);
            // round precision 7
            List<Cell> cellList = GeohashHelper.getCircleGeohashCells(requestInstance.getSearchLat(),
                    requestInstance.getSearchLon(), DistanceUtils.dist2Degrees(radiusInMeter / 1000d, DistanceUtils.EARTH_MEAN_RADIUS_KM), 7);

            for (Cell cell : cellList) {
                geohashString = cell.getTokenString();
                // The two span terms below take characters 0-5 and 5-7, so a shorter token cannot
                // be split and is dropped.
                if (geohashString.length() < 7) {
                    continue;
                }
                // A cell already seen in a smaller ring keeps that ring's higher boost; the set
                // stops outer rings from adding it again with a lower one.
                if (!searchGeohashes.contains(geohashString)) {
                    searchGeohashes.add(geohashString);
                    SpanTermQuery first = new SpanTermQuery(new Term(
                            AddressSchema.STR_INDEXED_STREET_GEOHASH.getField(), geohashString.substring(0, 5)));
                    SpanTermQuery second = new SpanTermQuery(new Term(
                            AddressSchema.STR_INDEXED_STREET_GEOHASH.getField(), geohashString.substring(5, 7)));
                    // Slop 0 and in-order require the 5-character prefix token to be directly
                    // followed by the 2-character suffix token in the street geohash field.
                    SpanNearQuery spanNearQuery = new SpanNearQuery(new SpanQuery[]{first, second}, 0, true);
                    // Inner rings weigh more: with 4 steps, ring 1 gets boost 4 and ring 4 gets
                    // boost 1.
                    int finalBoost = steps - i + 1;
                    // Constant scoring keeps term statistics out of the score, so only the ring
                    // boost ranks matches.
                    Query q = new ConstantScoreQuery(spanNearQuery);
                    q.setBoost(finalBoost);
                    // Keyed by the full 7-character geohash, the same key used in searchGeohashes.
                    boostForGeoHash.put(geohashString, finalBoost);// total boost
                    query.add(q);
                }
            }
        }
        RGCContext searchContext = context.getContext();
        // Sets the geohash by ConstantScoreQuerys' boost
        searchContext.setBoostGeoHashes(boostForGeoHash);
        RGCSearchQuery searchQuery = new RGCSearchQuery();
        searchQuery.setLuceneQuery(query);
        // Street regions are looked up from the whole request.
        searchQuery.addStreetRegions(StreetRegionConfigHelper.getRGCStreetRegions(request.getRequest()));
        GeoCode geoCode = new GeoCode(requestInstance.getSearchLat(), requestInstance.getSearchLon());
        // Index areas are looked up from the search point alone and only then narrowed by the
        // country filter.
        List<IndexArea> indexAreas = IndexAreaConfigHelper.getStreetIndexAreas(geoCode);
        indexAreas = updateIndexAreaListByCountryFilter(requestInstance.getCountryFilter(), indexAreas);
        searchQuery.addAreas(indexAreas);
        searchContext.setQuery(searchQuery);
    }

    private List<IndexArea> updateIndexAreaListByCountryFilter(CountryFilter countryFilter, List<IndexArea> indexAreas) {
        // With no areas or no filter, the list is returned unchanged, which may be null.
        if (CollectionUtils.isEmpty(indexAreas) || null == countryFilter) {
            return indexAreas;
        }
        List<IndexArea> newList = new ArrayList<IndexArea>();
        // Filter items that do not parse to a country are dropped, so an ALLOW filter whose items
        // all fail to parse keeps no area.
        List<ACCountry> acCountries = convertStringToACCountry(countryFilter.getFilterItems());
        for (IndexArea indexArea : indexAreas) {
            // The break adds each area at most once, and an area with no countries is never added.
            for (IndexCountry indexCountry : indexArea.getIndexCountryList()) {
                // ALLOW keeps an area if any of its countries is listed. Any other filter type
                // keeps it if any of its countries is not listed, so an area covering one listed
                // and one unlisted country passes either way.
                if (FilterType.ALLOW.equals(countryFilter.getFilterType())) {
                    if (acCountries.contains(indexCountry.getCountry())) {
                        newList.add(indexArea);
                        break;
                    }
                } else {
                    if (!acCountries.contains(indexCountry.getCountry())) {
                        newList.add(indexArea);
                        break;
                    }
                }
            }
        }
        return newList;
    }

    /**
     * Returns a new list, which is empty for a null or empty input.
     */
    private List<ACCountry> convertStringToACCountry(List<String> list) {
        List<ACCountry> acCountries = new ArrayList<ACCountry>();
        if (CollectionUtils.isNotEmpty(list)) {
            for (String item : list) {
                ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(item);
                if (null != acCountry) {
                    acCountries.add(acCountry);
                }
            }
        }
        return acCountries;
    }
}
