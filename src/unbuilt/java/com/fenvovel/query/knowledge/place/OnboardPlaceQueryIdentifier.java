/*
 * Identifies what kind of place a query names by reusing a place-only OnboardWholeQueryIdentifier.
 * identify seeds a search request and context with the query and takes the whole-query candidates.
 * Each candidate whose first token type maps to a PlaceType becomes a scored PlaceQueryResult;
 * when nothing maps, the shared empty response comes back.
 */
package com.fenvovel.query.knowledge.place;

import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.query.knowledge.PlaceQueryIdentifier;
import com.fenvovel.query.knowledge.parser.Token;
import com.fenvovel.search.commons.parser.TokenType;
import com.fenvovel.query.knowledge.parser.WholeQueryResult;
import com.fenvovel.query.knowledge.queryidentifier.OnboardWholeQueryIdentifier;

import java.util.ArrayList;
import java.util.List;

public class OnboardPlaceQueryIdentifier implements PlaceQueryIdentifier {
    /**
     * Shared instance with a null results list, returned both when there are no candidates and
     * when none maps to a place type.
     */
    static PlaceIdentifyResponse EMPTY_RESPONSE = new PlaceIdentifyResponse();

    OnboardWholeQueryIdentifier placeOnlyIdentifier = new OnboardWholeQueryIdentifier(true);

    @Override
    public PlaceIdentifyResponse identify(PlaceIdentifyRequest request) {
        String query = request.getQuery();
        PlaceSearchRequest psRequest = new PlaceSearchRequest();
        psRequest.setQuery(query);
        PlaceSearchContext searchContext = new PlaceSearchContext();
        searchContext.getExpendedQueries().add(query);

        List<WholeQueryResult> candidates = placeOnlyIdentifier.identifyPlace(psRequest, searchContext);
        if (candidates == null){
            return EMPTY_RESPONSE;
        }
        List<PlaceQueryResult> results = new ArrayList<>();
        for (WholeQueryResult candidate : candidates){
            List<Token> tokens = candidate.getTokens();
            // Only the first token decides the place type; later tokens of a candidate are
            // ignored.
            Token token = tokens.get(0);
            TokenType tokenType = token.getType();
            PlaceType type = getPlaceType(tokenType);
            if (type != null){
                PlaceQueryResult placeResult = new PlaceQueryResult(type);
                placeResult.setScore(candidate.getScore());
                results.add(placeResult);
            }
        }
        if (results.isEmpty()){
            return EMPTY_RESPONSE;
        }
        return new PlaceIdentifyResponse(results);
    }

    /**
     * Maps CATEGORY, LANDMARK and TOP_BRAND one to one; any other type, such as TOP_QUERY, gives
     * null and the candidate is dropped.
     */
    private PlaceType getPlaceType(TokenType tokenType) {
        switch (tokenType){
            case CATEGORY:
                return PlaceType.CATEGORY;
            case LANDMARK:
                return PlaceType.LANDMARK;
            case TOP_BRAND:
                return PlaceType.TOP_BRAND;
        }
        return null;
    }
}
