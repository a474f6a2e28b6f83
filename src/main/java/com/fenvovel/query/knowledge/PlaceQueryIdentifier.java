/*
 * Contract that answers a place identify request with a place identify response, implemented
 * onboard by OnboardPlaceQueryIdentifier.
 */
package com.fenvovel.query.knowledge;

import com.fenvovel.query.knowledge.place.PlaceIdentifyRequest;
import com.fenvovel.query.knowledge.place.PlaceIdentifyResponse;

public interface PlaceQueryIdentifier
{
    PlaceIdentifyResponse identify(PlaceIdentifyRequest placeIdentifyRequest);
}
