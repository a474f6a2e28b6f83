/*
 * Turns the context's matched Lucene documents into results for a rectangle search, in one of two
 * modes chosen by the request's group flag. In group mode it loads group POIs for the GROUP1
 * documents, or for the GROUP2 ones when there is no GROUP1. It folds them into grid cells sized
 * for the request level, merges the cells and stores at most startIndex+number groups that lie
 * inside the search rectangle. Otherwise, when no candidates exist yet, it loads the inner
 * documents in full and tops up from adjacent documents that pass a rectangle and name check. I/O
 * errors are rethrown as RETRIEVE_ERROR.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.GeoRectangle;
import com.fenvovel.onboard.commons.datatypes.GroupPOI;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.MercatorConvertHelper;
import com.fenvovel.onboard.commons.utils.group.GroupPoiConfig;
import com.fenvovel.onboard.commons.utils.group.GroupPoiHelper;
import com.fenvovel.onboard.commons.utils.group.SourceGroupPoi;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;

public class RetrieveDocInBoxCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{

    /**
     * The switch below handles only the two group match types, so documents of any other type are
     * left out of group retrieval.
     */
    @SuppressWarnings("incomplete-switch")
    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper,
            ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {

        PlaceSearchContext context = contextWrapper.getContext();
        PlaceSearchRequest wrapper = requestWrapper.getRequest();
        try
        {
            GeoRectangle rec = wrapper.getSearchRectangle();
            // This is the number of results needed to fill pages up to the requested one. For
            // example, startIndex 20 and number 10 give 30; the second plus is a unary plus, so
            // this is a plain sum.
            int expectCandidates = wrapper.getStartIndex()+ +wrapper.getNumber();
            if (wrapper.isGroup())
            {
                List<Document> group2_keys = new ArrayList<Document>();
                List<Document> seed_keys = new ArrayList<Document>();
                for (Map.Entry<Document, MatchType> e : context.getDocMap().entrySet())
                {
                    switch(e.getValue()){
                    case GROUP2:
                        group2_keys.add(e.getKey());
                        break;
                    case GROUP1:
                        seed_keys.add(e.getKey());
                        break;
                    }
                }
                // GROUP2 documents are used only when no GROUP1 document matched. When both kinds
                // exist, the GROUP2 documents are dropped.
                if (seed_keys.isEmpty())
                {
                    seed_keys = group2_keys;
                }
                Map<Long, SourceGroupPoi> groupMap = new HashMap<>();
                double units = GroupPoiConfig.getUnits().get(wrapper.getLevel());
                for (SourceGroupPoi poi : SearcherFactory.getPoiSearcher().retrieveGroupPois(seed_keys))
                {
                    // Each point is projected to Mercator x/y and bucketed into a grid cell key.
                    // POIs sharing a key collapse into the first one seen, which absorbs the rest
                    // through merge, so three POIs in one cell yield one map entry.
                    long key = GroupPoiHelper.calculateGrid(MercatorConvertHelper.convertX(poi.getLongitude()), MercatorConvertHelper.convertY(poi.getLatitude()), units, 0);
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
                // Every merged object is passed to returnInstance after the check, whether or not
                // a GroupPOI was built from it.
                for (SourceGroupPoi poi : GroupPoiHelper.merge(groupMap.values(), wrapper.getLevel(), 0))
                {
                    // Once the list holds expectCandidates entries, later groups are not added.
                    // The loop still runs to the end so that each merged object is returned.
                    if (candidates.size() < expectCandidates && rec.contains(poi.getLatitude(), poi.getLongitude()))
                    {
                        candidates.add(new GroupPOI(poi));
                    }
                    GroupPoiHelper.returnInstance(poi);
                }
                context.setGroups(candidates);
            }
            else
            {
            	// Candidates already set by an earlier step are left unchanged, and in that case
            	// the doc map is not read at all.
            	if(context.getCandidates()==null || context.getCandidates().isEmpty()){
                    List<Document> inner_keys = new ArrayList<>();
                    List<Document> adjacent_keys = new ArrayList<>();
                    // Only BOUNDINGBOX_INNER and BOUNDINGBOX_ADJACENT documents are collected;
                    // other match types are ignored.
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
                    List<POI> candidates = new ArrayList<>();
                    candidates.addAll(SearcherFactory.getPoiSearcher().retrievePois(inner_keys, contextWrapper.getContext().getDoc2PoiHelper()));
                    // Adjacent documents are consulted only when the inner ones fall short of the
                    // target. Each is loaded singly and kept only if its point lies in the
                    // rectangle and its name is not blank.
                    if (candidates.size() < expectCandidates)
                    {
                        for (Document doc : adjacent_keys)
                        {
                            POI poi = SearcherFactory.getPoiSearcher().retrievePoi(doc, contextWrapper.getContext().getDoc2PoiHelper());
                            if (rec.contains(poi.getIntLat(), poi.getIntLon()) && StringUtils.isNotBlank(poi.getName()))
                            {
                                candidates.add(poi);
                            }
                            // Loading of adjacent documents stops as soon as the target is
                            // reached. Inner results are never trimmed, so 40 inner matches
                            // against a target of 30 stay as 40.
                            if (candidates.size() >= expectCandidates)
                                break;
                        }
                    }
                    context.setCandidates(candidates);
            	}
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new SearchFlowException(e, "RETRIEVE_ERROR");
        }
    }

}
