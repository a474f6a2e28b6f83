/*
 * Builds the Lucene query for street-intersection suggestions. The request's multibox type decides
 * three things through private predicates: whether the street is matched by prefix or exactly,
 * whether matches are limited to geohash blocks around the user's position, and whether an
 * admin-area clause is required. Without an admin, the street query is returned on its own.
 * Otherwise the street query and an admin query built from the context's modified admin string are
 * joined as two MUST clauses. Running the query and building suggestions are inherited from
 * AbstractMultiboxIntersectionSuggestionCommand.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest.MultiboxTypeEnum;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class MultiboxIntersectionSuggestionCommand
    extends AbstractMultiboxIntersectionSuggestionCommand
{


    public MultiboxIntersectionSuggestionCommand(Collection<MultiboxSuggestionRequest.MultiboxTypeEnum> multiboxTypes )
    {
        super(multiboxTypes);
    }

    @Override
    protected Query getQuery(
            RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
            ContextWrapper<MultiboxSuggestionContext> contextWrapper,
            ResponseWrapper<MultiboxSuggestionResponse> responseWrapper )
            throws Exception
    {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        MultiboxSuggestionContext context = contextWrapper.getContext();

        MultiboxTypeEnum multiboxTypeEnum = requestWrapper.getRequest().getMultiboxEnumType();

        // The predicate answers "prefix?", so it is inverted here. Example: NOADMIN_PREFIXSTREET
        // is not in that predicate's list, so prefix is true and exact is false;
        // PREFIXADMIN_EXACTSTREET is in the list, so exact is true.
        boolean isStreetExactSearch = !shouldStreetBePrefixSearch(multiboxTypeEnum); //opposite perspective to make decision


        // Stays empty for non-local types, so the street query then gets no geohash restriction.
        List<String> geoHashVals = new ArrayList<String>();
        if( isLocalSearch(multiboxTypeEnum) )
        {
            // Computes geohash blocks around the request's user latitude and longitude; the two
            // trailing numbers are passed through as given.
            geoHashVals = POISearcher.getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(request.getUserLat(),
                    request.getUserLon(), 80.0, 5);
        }

        // Every type that counts as no-admin also counts as local, so a query returned here always
        // carries the user's geohash blocks.
        if( noAdminSpecified(multiboxTypeEnum) )
        {
            return AddressSearcherFactory.getStreetSearcher().getStreetsByPrefixQuery(request.getStreet(), geoHashVals,
                    null, context.getLanguages(), getRecallSize(), isStreetExactSearch);
        }


        // Both clauses below are MUST, so a street must match the street text and also lie in the
        // admin area.
        BooleanQuery query = new BooleanQuery();
        // The admin text comes from the context, not from request.getAdmin(), so an earlier
        // command has to have set it.
        String fullAdmin = context.getMultiboxModifiedAdminString();
        GeoAdminArea adminArea = new GeoAdminArea(fullAdmin, requestWrapper.getRequest().getLocale());
        query.add(AddressSearcherFactory.getStreetSearcher().getStreetsByPrefixQuery(
                requestWrapper.getRequest().getStreet(), geoHashVals, null, context.getLanguages(), getRecallSize(),
                isStreetExactSearch), Occur.MUST);

        query.add(AddressSearcherFactory.getStreetSearcher().getAdminAllFieldsSuggestionQuery(adminArea),
                Occur.MUST);

        return query;


    }

    /**
     * True only for NOADMIN_PREFIXSTREET, NOADMIN_PREFIXXSTREET and
     * NOADMIN_EXACTSTREET_EXACTXSTREET; a null type gives false.
     */
    private boolean noAdminSpecified( MultiboxTypeEnum multiboxTypeEnum )
    {
        //if no admin specified
        boolean sprAdmin = false;
        if(multiboxTypeEnum == MultiboxTypeEnum.NOADMIN_PREFIXSTREET //MATCH side
                || multiboxTypeEnum == MultiboxTypeEnum.NOADMIN_PREFIXXSTREET //CROSS side
                //MATCH & CROSS side have one
                || multiboxTypeEnum == MultiboxTypeEnum.NOADMIN_EXACTSTREET_EXACTXSTREET
                ) {
            sprAdmin = true;
        }

        return sprAdmin;
    }

    /**
     * True for the three NOADMIN types plus PREFIXADMIN_EXACTSTREET and
     * PREFIXADMIN_EXACTSTREET_EXACTXSTREET; every other type, and null, gives false, so those
     * queries get no geohash limit.
     */
    private boolean isLocalSearch( MultiboxTypeEnum multiboxTypeEnum )
    {
        boolean localSearch = false;
        if(multiboxTypeEnum == MultiboxTypeEnum.NOADMIN_PREFIXSTREET //MATCH side
                || multiboxTypeEnum == MultiboxTypeEnum.NOADMIN_PREFIXXSTREET //CROSS side
                //MATCH & CROSS side have one
                || multiboxTypeEnum == MultiboxTypeEnum.NOADMIN_EXACTSTREET_EXACTXSTREET

                || multiboxTypeEnum == MultiboxTypeEnum.PREFIXADMIN_EXACTSTREET  //MATCH side
                //MATCH & CROSS side have one
                || multiboxTypeEnum == MultiboxTypeEnum.PREFIXADMIN_EXACTSTREET_EXACTXSTREET
                ) {
            localSearch = true;
        }

        return localSearch;
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.MULTIBOX_INTERSECTION;
    }


    /**
     * Defaults to prefix matching. Only the five listed types switch to exact matching, so any
     * type not listed, including null, is searched by prefix.
     */
    private boolean shouldStreetBePrefixSearch( MultiboxTypeEnum multiboxTypeEnum )
    {
        boolean sprAdmin = true;
        if(multiboxTypeEnum == MultiboxTypeEnum.NOADMIN_PREFIXXSTREET //CROSS side
                //MATCH & CROSS side have one
                || multiboxTypeEnum == MultiboxTypeEnum.NOADMIN_EXACTSTREET_EXACTXSTREET

                || multiboxTypeEnum == MultiboxTypeEnum.PREFIXADMIN_EXACTSTREET  //MATCH side
                || multiboxTypeEnum == MultiboxTypeEnum.PREFIXADMIN_EXACTSTREET_EXACTXSTREET

                || multiboxTypeEnum == MultiboxTypeEnum.ADMINPRESENT_PREFIXXSTREET
                ) {
            sprAdmin = false;
        }

        return sprAdmin;
    }


}
