/*
 * Static helpers answer questions about the suggestions already gathered in a SuggestionContext.
 * Each one walks the same nesting: the component's candidate lists, then each
 * SuggestionCandidates, then its groups, then each group's suggestions. The answers cover whether
 * any suggestions exist, how many there are, and whether a group of a given task type holds any.
 * The no-component overloads and the limit checks look only at PLACES and GEOCODER. No state is
 * kept, so the result depends only on the context at call time.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.commons;

import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class SuggestionCommandPolicyHelper {
    /**
     * Matches on the group's type rather than on each suggestion's task type, and returns at the
     * first group of that type with at least one suggestion, so an empty group of the right type
     * does not count.
     */
    private static boolean containsTaskType(
            SuggestionRequest request,
            SuggestionContext context,
            Component component,
            TaskType taskType) {
        for (List<SuggestionCandidates> list : context.getAllSuggestionCandidates(component)) {
            for (SuggestionCandidates candidates : list) {
                for (SuggestionGroup group : candidates.getGroups()) {
                    if (taskType.equals(group.getType())) {
                        if (CollectionUtils.isNotEmpty(group.getSuggestions())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * GEOCODER is checked before PLACES and the first hit stops the search; other components are
     * never consulted.
     */
    public static boolean containsResult(SuggestionContext context) {
        if (containsResult(context, Component.GEOCODER)) {
            return true;
        }
        if (containsResult(context, Component.PLACES)) {
            return true;
        }
        return false;
    }

    /**
     * Any non-empty group in any candidate list of the component makes this true;
     * CollectionUtils.isNotEmpty treats a null suggestion list as empty.
     */
    public static boolean containsResult(SuggestionContext context, Component component) {
        for (List<SuggestionCandidates> list : context.getAllSuggestionCandidates(component)) {
            for (SuggestionCandidates candidates : list) {
                for (SuggestionGroup group : candidates.getGroups()) {
                    if (CollectionUtils.isNotEmpty(group.getSuggestions())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sums group sizes across all lists, for example groups holding 2, 0 and 3 suggestions give 5.
     */
    public static int getResultCount(SuggestionContext context, Component component) {
        int count = 0;
        for (List<SuggestionCandidates> list : context.getAllSuggestionCandidates(component)) {
            for (SuggestionCandidates candidates : list) {
                for (SuggestionGroup group : candidates.getGroups()) {
                    if (CollectionUtils.isNotEmpty(group.getSuggestions())) {
                        count += group.getSuggestions().size();
                    }
                }
            }
        }
        return count;
    }

    /**
     * Filters on each suggestion's own task type and adds one per match, so an empty taskTypeList
     * always gives 0.
     */
    public static int getResultCount(
            SuggestionContext context,
            Component component,
            List<TaskType> taskTypeList) {
        int count = 0;
        for (List<SuggestionCandidates> list : context.getAllSuggestionCandidates(component)) {
            for (SuggestionCandidates candidates : list) {
                for (SuggestionGroup group : candidates.getGroups()) {
                    if (CollectionUtils.isNotEmpty(group.getSuggestions())) {
                        for (Suggestion suggestion : group.getSuggestions()) {
                            if (taskTypeList.contains(suggestion.getTaskType())) {
                                count++;
                            }
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Total over PLACES and GEOCODER only, used by both hasEnoughResult overloads.
     */
    public static int getResultCount(SuggestionContext context) {
        int count = 0;
        count += getResultCount(context, Component.PLACES);
        count += getResultCount(context, Component.GEOCODER);
        return count;
    }

    /**
     * True if any given type has a non-empty PLACES group; with no types passed the loop is
     * skipped and the result is false.
     */
    public static boolean containsPlaceTaskType(
            SuggestionRequest request,
            SuggestionContext context,
            TaskType... taskTypes) {
        for (TaskType taskType : taskTypes) {
            if (containsTaskType(request, context, Component.PLACES, taskType)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsGeocodingTaskType(
            SuggestionRequest request,
            SuggestionContext context,
            TaskType... taskTypes) {
        for (TaskType taskType : taskTypes) {
            if (containsTaskType(request, context, Component.GEOCODER, taskType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check as the varargs overload, for callers holding a List.
     */
    public static boolean containsGeocodingTaskType(
            SuggestionRequest request,
            SuggestionContext context,
            List<TaskType> taskTypes) {
        for (TaskType taskType : taskTypes) {
            if (containsTaskType(request, context, Component.GEOCODER, taskType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example 3 PLACES plus 2 GEOCODER suggestions meet a request limit of 5 but not 6.
     */
    public static boolean hasEnoughResult(
            SuggestionRequest request,
            SuggestionContext context) {
        return getResultCount(context) >= request.getLimit();
    }

    /**
     * Compares against the passed limit instead of the request's own limit.
     */
    public static boolean hasEnoughResult(
            SuggestionRequest request,
            SuggestionContext context,
            int limit) {
        return getResultCount(context) >= limit;
    }
}
