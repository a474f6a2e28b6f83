/*
 * Classifies a raw query as a brand, category or landmark place query. It runs a place-only
 * whole-query identifier and translates that identifier's results. The first token type of each
 * result decides its PlaceType, and the score is carried over unchanged. Results whose type has no
 * place equivalent are dropped. When nothing survives, a shared empty response is returned.
 */
package com.fenvovel.query.knowledge.place;

import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.query.knowledge.PlaceQueryIdentifier;
import com.fenvovel.query.knowledge.parser.WholeQueryResult;
import com.fenvovel.query.knowledge.queryidentifier.OnboardWholeQueryIdentifier;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.ArrayList;
import java.util.List;

public class OnboardPlaceQueryIdentifier implements PlaceQueryIdentifier {

    /**
     * The same instance is handed back to every caller whose query yields no place type.
     */
    static PlaceIdentifyResponse EMPTY_RESPONSE = new PlaceIdentifyResponse();

    OnboardWholeQueryIdentifier placeOnlyIdentifier = new OnboardWholeQueryIdentifier(true);

    @Override
    public PlaceIdentifyResponse identify(PlaceIdentifyRequest request) {
        String query = request.getQuery();
        PlaceSearchRequest searchRequest = new PlaceSearchRequest();
        searchRequest.setQuery(query);
        PlaceSearchContext context = new PlaceSearchContext();
        // Seeds the context's query set with the unmodified query before identification runs.
        context.getExpendedQueries().add(query);
        List<WholeQueryResult> wholeQueryResults = placeOnlyIdentifier.identifyPlace(searchRequest, context);
        if (wholeQueryResults != null) {
            List<PlaceQueryResult> queryResults = new ArrayList<PlaceQueryResult>();
            for (WholeQueryResult result : wholeQueryResults) {
                // Reads only the first token, so each result must carry at least one token. For
                // example, a result whose first token is CATEGORY with score 0.7 becomes a
                // CATEGORY PlaceQueryResult scored 0.7.
                PlaceType placeType = getPlaceType(result.getTokens().get(0).getType());
                if (placeType != null) {
                    PlaceQueryResult qr = new PlaceQueryResult(placeType);
                    qr.setScore(result.getScore());
                    queryResults.add(qr);
                }
            }
            if (!queryResults.isEmpty()) {
                return new PlaceIdentifyResponse(queryResults);
            }
        }

        return EMPTY_RESPONSE;

    }

    private PlaceType getPlaceType(TokenType tokenType) {
        switch (tokenType) {
            case TOP_BRAND:
                return PlaceType.TOP_BRAND;
            case CATEGORY:
                return PlaceType.CATEGORY;
            case LANDMARK:
                return PlaceType.LANDMARK;
            // Any other token type, such as POI_NAME or UNKNOWN, maps to null, and identify skips
            // that result.
            default:
                return null;
        }
    }

}
