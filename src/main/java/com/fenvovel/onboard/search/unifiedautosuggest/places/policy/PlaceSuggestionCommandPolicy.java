/*
 * Supplies fixed query-length thresholds and a result-count limit that decide whether the global,
 * local and preferred place commands run and when a query is treated as divergent.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places.policy;

import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionCommandPolicyHelper;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.Arrays;
import java.util.List;

public class PlaceSuggestionCommandPolicy
{
    public final static List<TaskType> LOCAL_TASKTYPE_LIST = Arrays
        .asList(TaskType.BRAND_LOCAL, TaskType.CHAIN_LOCAL, TaskType.CATEGORY_LOCAL);

    // Minimum query length before the global place command runs.
    private static final int GLOBAL_PLACE_MIN_LEN = 5;
    private static final int LOCAL_PLACE_MIN_LEN_ONBOARD = 4;
    private static final int LOCAL_PLACE_MIN_LEN_CLOUD = 3;// for offboard
    private static final int LOCAL_PREFERRED_PLACE_MIN_LEN = 3;
    private static final int PREFERRED_LANDMARK_MIN_LEN = 3;
    private static final int LANDMARK_MIN_LEN = 4;
    // Queries longer than this are treated as specific rather than generic.
    private static final int DIVERGENT_QUERY_LENGTH = 5;

    /**
     * Shared limit on place results; also returned by getEnoughResultCount.
     */
    public static final int PLACE_ENOUGH_COUNT = 5;

    public int getGlobalPlaceMinQueryLength()
    {
        return GLOBAL_PLACE_MIN_LEN;
    }

    /**
     * Airport codes always run the global command; otherwise landmark-local or category-local
     * place tasks block it, and the query must reach five characters, e.g. "paris" runs but "pari"
     * does not.
     */
    public boolean runGlobalPlaceCommand(SuggestionRequest req, SuggestionContext conf)
    {
        if (conf.getPlaceQueryIdentifier().isAirportCode()) {
            return true;
        }

        if (SuggestionCommandPolicyHelper.containsPlaceTaskType(req, conf, TaskType.LANDMARK_LOCAL, TaskType.CATEGORY_LOCAL)) {
            return false;
        }

        String query = req.getQuery();

        return query.length() >= getGlobalPlaceMinQueryLength();
    }

    public boolean runSZMGlobalPlaceCommand(SuggestionRequest req, SuggestionContext conf)
    {
        return runGlobalPlaceCommand(req, conf);
    }

    public boolean runLocalPlaceCommand(SuggestionRequest req, SuggestionContext conf)
    {
        String query = req.getQuery();

        // Once five or more place results exist, the local command does not run regardless of
        // query length.
        if (SuggestionCommandPolicyHelper.getResultCount(conf, Component.PLACES) >= PLACE_ENOUGH_COUNT) {
            return false;
        }

        // Cloud mode allows one character less: "caf" runs in Cloud but needs a fourth character
        // onboard.
        if (req.getSearchMode() == SearchMode.Cloud) {
            return query.length() >= LOCAL_PLACE_MIN_LEN_CLOUD;
        }

        return query.length() >= LOCAL_PLACE_MIN_LEN_ONBOARD;
    }

    public boolean runPreferredPlaceCommand(SuggestionRequest req, SuggestionContext conf)
    {
        String query = req.getQuery();

        // A prefix airport code runs the preferred command even below three characters.
        if (conf.getPlaceQueryIdentifier().isPrefixAirportCode()) {
            return true;
        }

        return query.length() >= LOCAL_PREFERRED_PLACE_MIN_LEN;
    }

    /**
     * Ignores both arguments and returns the constant 3.
     */
    public int getLocalPreferredPlaceMinLength(SuggestionRequest req, SuggestionContext conf)
    {
        return LOCAL_PREFERRED_PLACE_MIN_LEN;
    }

    public int getEnoughResultCount()
    {
        return PLACE_ENOUGH_COUNT;
    }

    public int getMinLandmarkLength(SuggestionRequest req, SuggestionContext conf)
    {
        return LANDMARK_MIN_LEN;
    }

    /**
     * Ignores both arguments; the tiered local command collects documents only for queries longer
     * than this 5.
     */
    public int getDivergentQueryLength(SuggestionRequest req, SuggestionContext conf)
    {
        return DIVERGENT_QUERY_LENGTH;
    }
}
