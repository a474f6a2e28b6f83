/*
 * Holds the gates that decide whether each geocoder admin lookup (top, local, global or generic)
 * runs for a suggestion request. Each gate combines some of these checks: a configured minimum
 * query length per task type, whether the query has a numeric term, and what the suggestion
 * context already holds, such as good admin results, local door results or a count of geocoder
 * results. Local admin lookups are gated only by length or address type, while global and generic
 * admin lookups are also skipped once better results exist. All state lives in static constant
 * lists and counts.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address.policy;

import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionCommandPolicyHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.config.GeocodingSuggestionConfConfig;
import com.fenvovel.query.knowledge.Tag;

import java.util.Arrays;
import java.util.List;

public class GeocoderAdminSuggestionCommandPolicy {

    /**
     * Cap on all geocoder results in the context, used by hasEnoughResults; reaching it stops
     * further non-local admin lookups in runAdmin.
     */
    private static final int GEOCODER_ENOUGH_COUNT = 5;

    private static final int ADMIN_ENOUGH_COUNT = 5;

    /**
     * Admin task types whose presence means a good admin result already exists; used by
     * hasGoodAdmin and exposed through getGoodAdminTaskTypeList.
     */
    private static List<TaskType> GOOD_ADMIN_TASK_TYPE_LIST = 
            Arrays.asList(
                TaskType.NEARBY_TOP_ADMIN,
                TaskType.FARAWAY_TOP_ADMIN,
                TaskType.CUR_COUNTRY_TOP_ADMIN,
                TaskType.CAPITAL,
                TaskType.CUR_COUNTRY_CAPITAL,
                TaskType.TOP_ADMIN,
                TaskType.KNOWLEDGE_SUGGESTION_POPULAR_CITY,
                TaskType.KNOWLEDGE_SUGGESTION_NEARBY_CITY,
                TaskType.CUR_COUNTRY_ADMIN,
                TaskType.LOCAL_ADMIN
            );

    /**
     * The good-admin types plus GLOBAL_ADMIN, counted by hasEnoughAdminResults against
     * ADMIN_ENOUGH_COUNT.
     */
    private static List<TaskType> ADMIN_TASK_TYPE_LIST = 
            Arrays.asList (
                TaskType.NEARBY_TOP_ADMIN,
                TaskType.FARAWAY_TOP_ADMIN,
                TaskType.CUR_COUNTRY_TOP_ADMIN,
                TaskType.CAPITAL,
                TaskType.CUR_COUNTRY_CAPITAL,
                TaskType.TOP_ADMIN,
                TaskType.KNOWLEDGE_SUGGESTION_POPULAR_CITY,
                TaskType.KNOWLEDGE_SUGGESTION_NEARBY_CITY,
                TaskType.CUR_COUNTRY_ADMIN,
                TaskType.LOCAL_ADMIN,
                TaskType.GLOBAL_ADMIN
            );

    public boolean runTopAdmin (SuggestionRequest request, SuggestionContext context) {
        String query = request.getQuery().trim();

        if (StringFuncs.hasQueryTermNumeric(query)) {
            return false;
        }

        return true;
    }

    public boolean runLocalAdmin (SuggestionRequest request, SuggestionContext context) {
        if (request.getQuery().length() >= GeocodingSuggestionConfConfig.getMinQueryLength(request, TaskType.LOCAL_ADMIN)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean runGlobalAdmin(SuggestionRequest request, SuggestionContext context, AddressType addressType) {

        if (request.getQuery().length() < GeocodingSuggestionConfConfig.getMinQueryLength(request, TaskType.GLOBAL_ADMIN)) {
            return false;
        }

        // A good admin result or a local door result already in the context makes a global admin
        // search unnecessary.
        if (hasGoodAdmin(request, context) || hasLocalStreet(request, context)) {
            return false;
        }

        // check whether we need result from geocoder omnibox component
        if(SuggestionCommandPolicyHelper.hasEnoughResult(request, context)) {
            return false;
        }

        return true;
    }

    public boolean hasGoodAdmin (SuggestionRequest request, SuggestionContext context) {
        return SuggestionCommandPolicyHelper.containsGeocodingTaskType(request, context, GOOD_ADMIN_TASK_TYPE_LIST);
    }

    public boolean hasLocalStreet(SuggestionRequest request, SuggestionContext context) {
        return SuggestionCommandPolicyHelper.containsGeocodingTaskType(request, context, TaskType.DOOR_LOCAL);
    }

    public boolean runAdmin(SuggestionRequest request, SuggestionContext context,
                            TaskType taskType, Tag.TagType tagType) {
        // pruning by minimum query length
        if (request.getQuery().length() < GeocodingSuggestionConfConfig.getMinQueryLength(request, taskType, tagType)) {
            return false;
        }

        // Local admin lookups bypass the later context checks and run whenever the length check
        // passes.
        if (taskType == TaskType.LOCAL_ADMIN) {
            return true;
        }

        if (hasGoodAdmin(request, context) || hasLocalStreet(request, context)) {
            return false;
        }

        // check whether we need result from geocoder omnibox component
        if(hasEnoughResults(context)){
            return false;
        }

        return true;
    }

    public boolean hasEnoughResults(SuggestionContext context) {
        return SuggestionCommandPolicyHelper.getResultCount(context, Component.GEOCODER) >= GEOCODER_ENOUGH_COUNT;
    }

    public boolean hasEnoughResults(SuggestionContext context, List<Suggestion> suggestions) {
        // Also counts suggestions about to be added; for example, 3 geocoder results in the
        // context plus 2 new ones reach the cap of 5.
        return SuggestionCommandPolicyHelper.getResultCount(context, Component.GEOCODER) + suggestions.size() >= GEOCODER_ENOUGH_COUNT;
    }

    public boolean runLocalTopAdmin(SuggestionRequest request, SuggestionContext context) {
        if (request.getQuery().length() >= GeocodingSuggestionConfConfig.getMinQueryLength(request, TaskType.LOCAL_ADMIN)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean searchGlobalExactZip(SuggestionRequest request, SuggestionContext context) {
        // local admin results already present
        if (SuggestionCommandPolicyHelper.containsGeocodingTaskType(request, context, TaskType.LOCAL_ADMIN)) {
            return true;
        }

        // local door results already present
        if (SuggestionCommandPolicyHelper.containsGeocodingTaskType(request, context, TaskType.DOOR_LOCAL)) {
            return true;
        }

        return false;
    }

    public boolean runGlobalTopAdmin(SuggestionRequest request, SuggestionContext context) {

        // Runs only when the query meets the global admin minimum length and no TOP_ADMIN result
        // is in the context yet.
        if (request.getQuery().length() >= GeocodingSuggestionConfConfig.getMinQueryLength(request, TaskType.GLOBAL_ADMIN) &&
                !SuggestionCommandPolicyHelper.containsGeocodingTaskType(request, context, TaskType.TOP_ADMIN)) {
            return true;
        }

        return false;
    }

    public boolean hasEnoughAdminResults(SuggestionRequest request, SuggestionContext context) {
        // Counts only geocoder results of admin task types; returns false once five or more exist
        // and true below that.
        if (SuggestionCommandPolicyHelper.getResultCount(context, Component.GEOCODER, ADMIN_TASK_TYPE_LIST) >= ADMIN_ENOUGH_COUNT) {
            return false;
        }

        return true;
    }

    public int getEnoughResultCount() {
        return ADMIN_ENOUGH_COUNT;
    }

    public static List<TaskType> getGoodAdminTaskTypeList() {
        return GOOD_ADMIN_TASK_TYPE_LIST;
    }

    public boolean runLocalAdmin(SuggestionRequest request, SuggestionContext context, AddressType addressType) {
        // City lookups require no numeric term and zip lookups require one; a null or any other
        // address type runs unconditionally.
        if(null != addressType && addressType == AddressType.CITY) {
            return !StringFuncs.hasQueryTermNumeric(request.getQuery().trim());
        }
        if(null != addressType && addressType == AddressType.ZIP) {
            return StringFuncs.hasQueryTermNumeric(request.getQuery().trim());
        }
        return true;
    }

    public boolean runGlobalAdmin(SuggestionRequest request, SuggestionContext context) {
        // Numeric terms are checked on the trimmed query but the length on the raw one, so " Ulm"
        // (four characters) passes while "Ulm" does not.
        return !StringFuncs.hasQueryTermNumeric(request.getQuery().trim()) && request.getQuery().length() > 3;
    }
}
