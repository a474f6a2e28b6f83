/*
 * Retrieves results for bounding-box and polygon searches and runs only for those requests. Group
 * requests follow the same grid grouping as the rectangle command and store merged groups. Other
 * requests load inner documents and top up with adjacent ones whose points the context's shape
 * contains. The shape path takes its target from the recall-size config for the search mode,
 * except in Onboard mode, which uses startIndex+number. SearchFlowExceptions propagate; any other
 * exception is printed and swallowed, so the flow goes on with the context as it stood.
 */
package com.fenvovel.onboard.search.places.commands;

import com.spatial4j.core.shape.Shape;
import com.spatial4j.core.shape.SpatialRelation;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.GeoRectangle;
import com.fenvovel.onboard.commons.datatypes.GroupPOI;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeoShapeHelper;
import com.fenvovel.onboard.commons.utils.MercatorConvertHelper;
import com.fenvovel.onboard.commons.utils.group.GroupPoiConfig;
import com.fenvovel.onboard.commons.utils.group.GroupPoiHelper;
import com.fenvovel.onboard.commons.utils.group.SourceGroupPoi;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.config.PlaceRecallSizeConfig;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.search.commons.types.SearchMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;

public class RetrieveDocInGeoArea extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {

        PlaceSearchContext context = contextWrapper.getContext();
        PlaceSearchRequest wrapper = requestWrapper.getRequest();
        try
        {
            // Group requests are bucketed by grid cell; all other requests are matched against the
            // shape held in the context.
            if (wrapper.isGroup())
            {
                retriveInGroup(wrapper,context);
            }
            else
            {
                retriveInGeoShape(wrapper,context);
            }
        }
        catch(SearchFlowException exp)
        {
            throw exp;
        }
        catch(Exception exp)
        {
            // Exceptions other than SearchFlowException, runtime ones included, are printed and
            // not rethrown, so the command ends normally.
            exp.printStackTrace();
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        
        PlaceSearchRequest wrapper = requestWrapper.getRequest();
        // This is the inverse of the test in RetrieveDocCommand.isSkipped.
        if (wrapper.isBoundingBoxSearch() || wrapper.isPolygonSearch())
        {
            return false;
        }
        return true;
    }

    protected void retriveInGeoShape(PlaceSearchRequest wrapper, PlaceSearchContext context) throws SearchFlowException
    {

        try
        {
            Shape geoShape = context.getGeoShape();
            // The default target is the mode's bounding-box recall size. Onboard mode overrides it
            // with the page end; for example, startIndex 0 and number 20 give 20.
            int expectCandidates = PlaceRecallSizeConfig.getBoundingBoxRecallSize(wrapper.getSearchMode());
            if (wrapper.getSearchMode() == SearchMode.Onboard)
            {
                expectCandidates = wrapper.getStartIndex() + wrapper.getNumber();
            }

            // candidates were already retrieved, so no documents need
            // to be retrieved here
            if (context.getCandidates() != null && !context.getCandidates().isEmpty())
                return;

            List<Document> inner_keys = new ArrayList<Document>();
            List<Document> adjacent_keys = new ArrayList<Document>();
            // Only BOUNDINGBOX_INNER and BOUNDINGBOX_ADJACENT documents are used; other match
            // types in the doc map are ignored.
            for (Map.Entry<Document, MatchType> e : context.getDocMap().entrySet())
            {
                if (MatchType.BOUNDINGBOX_INNER == e.getValue())
                {
                    inner_keys.add(e.getKey());
                }
                else if (MatchType.BOUNDINGBOX_ADJACENT == e.getValue())
                {
                    adjacent_keys.add(e.getKey());
                }
            }
            List<POI> candidates = new ArrayList<POI>();
            // Inner documents are loaded with the request locale, while the adjacent ones below go
            // through the context's doc-to-POI helper.
            candidates.addAll(SearcherFactory.getPoiSearcher().retrievePois(inner_keys, wrapper.getLocale()));
            if (candidates.size() < expectCandidates)
            {
                for (Document doc : adjacent_keys)
                {
                    POI poi = SearcherFactory.getPoiSearcher().retrievePoi(doc, context.getDoc2PoiHelper());

                    // double check the candidate inside the geoShape

                    if (SpatialRelation.CONTAINS == geoShape.relate(GeoShapeHelper.createPoint(new GeoPoint(poi.getLat(), poi.getLon()))))
                    {
                        // A contained POI with a blank name is still dropped, so it does not count
                        // toward the target.
                        if (StringUtils.isNotBlank(poi.getName()))
                            candidates.add(poi);
                    }
                    // The check runs after each adjacent document, so loading stops at the first
                    // point the target is met. Inner results alone may already exceed it and are
                    // kept whole.
                    if (candidates.size() >= expectCandidates)
                        break;
                }
            }
            context.setCandidates(candidates);
        }
        catch (IOException e)
        {
            // This path rethrows without printing the stack trace, unlike the group path.
            throw new SearchFlowException(e, "RETRIEVE_ERROR");
        }
    }

    /**
     * Groups the results on a grid. GROUP1 documents seed the groups, with GROUP2 used only when
     * there is no GROUP1. POIs are bucketed by Mercator grid cell for the request level, the cells
     * are merged, and at most startIndex+number groups are kept. Groups are filtered by the
     * request's search rectangle, not by the context's shape.
     */
    protected void retriveInGroup(PlaceSearchRequest wrapper, PlaceSearchContext context)
            throws SearchFlowException
    {
        try
        {
            
            GeoRectangle rec = wrapper.getSearchRectangle();
            int expectCandidates = wrapper.getStartIndex() + wrapper.getNumber();
            // doExecute calls this only after isGroup returned true, so on that path this repeated
            // check passes. When it is false, no groups are set.
            if (wrapper.isGroup())
            {
                List<Document> group2_keys = new ArrayList<Document>();
                List<Document> seed_keys = new ArrayList<Document>();
                for (Map.Entry<Document, MatchType> e : context.getDocMap().entrySet())
                {
                    switch (e.getValue())
                    {
                    case GROUP2:
                        group2_keys.add(e.getKey());
                        break;
                    case GROUP1:
                        seed_keys.add(e.getKey());
                        break;
                    }
                }
                if (seed_keys.isEmpty())
                {
                    seed_keys = group2_keys;
                }
                Map<Long, SourceGroupPoi> groupMap = new HashMap<>();
                // The level's units fix the cell size, and so how many nearby POIs end up sharing
                // one key.
                double units = GroupPoiConfig.getUnits().get(wrapper.getLevel());
                for (SourceGroupPoi poi : SearcherFactory.getPoiSearcher().retrieveGroupPois(seed_keys))
                {
                    long key = GroupPoiHelper.calculateGrid(MercatorConvertHelper.convertX(poi.getLongitude()),
                            MercatorConvertHelper.convertY(poi.getLatitude()), units, 0);
                    // The first POI seen for a cell becomes its representative and absorbs later
                    // ones through merge.
                    SourceGroupPoi old = groupMap.get(key);
                    if (old == null)
                    {
                        groupMap.put(key, poi);
                    }
                    else
                    {
                        old.merge(poi);
                    }
                }

                List<GroupPOI> candidates = new ArrayList<>();
                for (SourceGroupPoi poi : GroupPoiHelper.merge(groupMap.values(), wrapper.getLevel(), 0))
                {
                    if (candidates.size() < expectCandidates && rec.contains(poi.getLatitude(), poi.getLongitude()))
                    {
                        candidates.add(new GroupPOI(poi));
                    }
                    // Every merged object is passed back through returnInstance, including those
                    // beyond the limit or outside the rectangle.
                    GroupPoiHelper.returnInstance(poi);
                }
                context.setGroups(candidates);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new SearchFlowException(e, "RETRIEVE_ERROR");
        }
    }

}
