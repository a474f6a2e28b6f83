/*
 * Sends every search to the shared WordSuggestionCache instance and returns its result unchanged.
 */
package com.fenvovel.onboard.search.wordsuggestion.api.internal;

import com.fenvovel.onboard.search.wordsuggestion.cache.WordSuggestionCache;

public class WordSuggestionAPI
{
    public static WordResult search(WordRequest wordRequest)
    {
        return WordSuggestionCache.getInstance().get(wordRequest);
    }
}
