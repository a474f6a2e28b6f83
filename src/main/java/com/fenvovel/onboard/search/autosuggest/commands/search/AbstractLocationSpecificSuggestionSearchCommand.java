/*
 * Base class for suggestion search commands whose cache key depends on where the user is. The
 * constructors only pass the chosen searchers up to the parent. The override below supplies the
 * location part of the cache key: the context's admin area when one is set, otherwise a coarse
 * geohash of the user's coordinates.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;

public abstract class AbstractLocationSpecificSuggestionSearchCommand
    extends AbstractSuggestionSearchCommand
{

    public AbstractLocationSpecificSuggestionSearchCommand(POISearcher poiSearcher, ChainSearcher chainSearcher)
    {
        super(poiSearcher, chainSearcher);
    }

    public AbstractLocationSpecificSuggestionSearchCommand(POISearcher poiSearcher, CategorySearcher categorySearcher)
    {
        super(poiSearcher, categorySearcher);
    }

    public AbstractLocationSpecificSuggestionSearchCommand(POISearcher poiSearcher)
    {
        super(poiSearcher);
    }

    public AbstractLocationSpecificSuggestionSearchCommand()
    {
    }

    @Override
    protected String getLocationCacheString(SuggestionRequest request, SuggestionContext context)
    {
        String str = "";
        // A missing request or context gives an empty location string, never null.
        if (request == null || context == null)
        {
            return str;
        }

        GeoAdminArea adminArea = context.getAdminArea();
        // An admin area takes priority, so any two users in the same area share one key whatever
        // their coordinates.
        if (adminArea != null)
        {
            str = adminArea.toString();
        }
        else
        {
            // With no admin area, the key is the user position geohashed at the parent's
            // GEOHASH_LEN_4 precision, so nearby users fall in the same cell and share a key.
            str = GeohashHelper.getGeohash(request.getUserLat(), request.getUserLon(), GEOHASH_LEN_4);
        }
        return str;
    }
}
