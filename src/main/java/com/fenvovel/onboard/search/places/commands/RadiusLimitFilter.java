/*
 * Trims the context's candidate list by distance for queries tagged with both a street and a cross
 * street. isSkipped and doExecute test the same tag condition, so doExecute only filters when both
 * tag parts are non-blank. The radius comes from the xstreet.radius.limit setting and is compared
 * with each candidate's ranking distance.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @brief: remove candidates outside configured radius for con + intersection pattern, always keeping the first one.
 */
public class RadiusLimitFilter extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{
    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                             ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {
        PlaceSearchContext context = contextWrapper.getContext();
        List<POI> candidates = context.getCandidates();
        //Only for intersection queries.
        int i = 0;
        List<POI> pois = new ArrayList<>();
        TagCandidate tagCandidate = context.getQueryIdentifier().getTagCandidate();
        if (tagCandidate != null && !StringUtils.isBlank(tagCandidate.getStreet(" "))
            && !StringUtils.isBlank(tagCandidate.getXStreet(" ")))
        {

            int radius = SearchConfig.getConf().getInt("xstreet.radius.limit");
            // candidates must be non-null, as the for-each loop dereferences it.
            for (POI poi : candidates)
            {
                // With radius 500 and distances 900, 300, 800, the result keeps the 900 candidate
                // because it is first and the 300 one, in original order.
                if (poi.getDistance4Ranking() <= radius || i == 0)
                {
                    pois.add(poi);
                }
                i++;
            }
            // pois is empty only when candidates was empty, so the context list is replaced only
            // when there was something to filter.
            if (CollectionUtils.isNotEmpty(pois))
            {
                context.setCandidates(pois);
            }
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        // Skipped unless the query identifier holds a tag candidate whose street and cross street,
        // read with a space argument, are both non-blank.
        TagCandidate tagCandidate = contextWrapper.getContext().getQueryIdentifier().getTagCandidate();
        //only for con and intersection pattern.
        return (tagCandidate == null || StringUtils.isBlank(tagCandidate.getStreet(" "))
            || StringUtils.isBlank(tagCandidate.getXStreet(" ")));
    }
}
