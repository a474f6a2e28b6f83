/*
 * Runs the exact LANDMARK place search. buildQuery always issues an exact landmark query over the
 * expanded queries, using the request admin and the query languages. When landmark normalization
 * yields a non-empty set, it adds a second exact query over the normalized forms. Both pass 0 as
 * the SearchQuery count. isSkipped adds address-tag, category and brand conditions to the base
 * command's checks.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.queryunderstanding.AddressTagQueryHelper;
import com.fenvovel.onboard.search.places.queryunderstanding.LandmarkQueryUnderstander;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.lucene.search.Query;

/**
 * Exact landmark search.
 */
public class LandmarkExactCommand extends PlaceSearchCommand {
    public LandmarkExactCommand() {
        super(MatchType.LANDMARK);
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {
        Set<String> normlizedQuery= LandmarkQueryUnderstander.normalizeLandmarkQuery(context.getExpendedQueries());
        Query exQuery=null;
        // Normalization may return an empty set, and then only the expanded-query search is built.
        if(!normlizedQuery.isEmpty()){
            exQuery= POISearcher.getSchemaPlaceQueryBuilder().getLandmarkExactMatchQuery(normlizedQuery,
                    request.getAdmin(), context.getQueryLangs());
        }
        
        // The expanded-query search always comes first in the list and the normalized one second.
        if(exQuery!=null){
            return Arrays.asList(new SearchQuery(POISearcher.getSchemaPlaceQueryBuilder().getLandmarkExactMatchQuery(
                    context.getExpendedQueries(), request.getAdmin(), context.getQueryLangs()),0),
                    new SearchQuery(exQuery,0));
        }else{
            return Arrays.asList(new SearchQuery(POISearcher.getSchemaPlaceQueryBuilder().getLandmarkExactMatchQuery(
                    context.getExpendedQueries(), request.getAdmin(), context.getQueryLangs()),0));
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        }

        // The address tag may be null; only a non-null tag that has a street skips the command.
        // Category-like and brand queries skip as well.
        Address addressTag = contextWrapper.getContext().getQueryIdentifier().getAddressTag();

        if (addressTag != null && AddressTagQueryHelper.hasStreet(addressTag)) {
            return true;
        }
        
        if (contextWrapper.getContext().getQueryIdentifier().mightBeCategorySearch()) {
            return true;
        }

        if(contextWrapper.getContext().getQueryIdentifier().matchBrandTag() ){
            return true;
        }
        return false;
    }
}
