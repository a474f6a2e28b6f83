/*
 * Decides, per autosuggest request, whether each geocoder street and door lookup should run, by
 * checking the query text, the search mode and the results already gathered in the suggestion
 * context. Street lookups stop once the context holds ten geocoder results. Door lookups need a
 * numeric query term and, for locales whose street template puts the door first, a numeric first
 * word. Tagged door lookups are skipped when local door results already exist or when door results
 * alone reach ten, and uncommon tagged patterns also need a minimum street length. The class keeps
 * no per-request state in fields.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address.policy;

import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionCommandPolicyHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedStreetQueryHelper;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GeocoderAddressSuggestionCommandPolicy {

    /**
     * Static and shared by all instances and subclasses; only the three-argument
     * runTaggedDoorMultifield uses it, to classify tagged queries and measure their street part.
     */
    private static TaggedStreetQueryHelper taggedQueryHelper = new TaggedStreetQueryHelper();

    private static final int LOCAL_STREET_PREFIX_MIN_LEN_ONBOARD = 3;
    private static final int LOCAL_STREET_PREFIX_MIN_LEN_CLOUD = 1;

    private static final int GEOCODER_ENOUGH_COUNT = 10;

    private static final int UNCOMMON_STREET_MIN_LEN_CLOUD = 1;

    private static final int UNCOMMON_STREET_MIN_LEN_ONBOARD = 5;

    /**
     * Door task types counted by the tagged multifield checks, so street or admin results in the
     * context do not count toward the cap of ten.
     */
    private static List<TaskType> DOOR_TASK_TYPE_LIST = Arrays.asList(
            TaskType.DOOR_LOCAL_ALLFIELD,
            TaskType.DOOR_LOCAL
    );

    public boolean runLocalStreet(SuggestionRequest request, SuggestionContext context) {
        String query = request.getQuery();

        if (SuggestionCommandPolicyHelper.getResultCount(context, Component.GEOCODER) >= GEOCODER_ENOUGH_COUNT) {
            return false;
        }

        // The search mode comes from the global runtime here, not from the request; any mode other
        // than Onboard uses the one-character cloud minimum.
        if (SearchRuntime.getSearchMode() == SearchMode.Onboard) {
            return query.length() >= LOCAL_STREET_PREFIX_MIN_LEN_ONBOARD;
        } else {
            return query.length() >= LOCAL_STREET_PREFIX_MIN_LEN_CLOUD;
        }
    }

    public boolean runLocalDoor(SuggestionRequest request, SuggestionContext context) {
        String query = request.getQuery();

        // either number or multi-term name
        if (!StringFuncs.hasMultiTerms(query) && !StringUtils.isNumeric(query.trim())) {
            // A lone numeric token such as " 42 " gets past this check through the trimmed
            // all-digit test, even when it is not multi-term.
            return false;
        }
        
        if(!checkStreetTemplate(request)){
        	return false;
        }

        // has a number
        return StringFuncs.hasQueryTermNumeric(query);
    }

    public boolean runTaggedDoor(SuggestionRequest request, SuggestionContext context) {

        if (SuggestionCommandPolicyHelper.containsGeocodingTaskType(request, context, TaskType.DOOR_LOCAL)) {
            return false;
        }

        return true;
    }

    public boolean runLocalDoorMultifield(SuggestionRequest request, SuggestionContext context) {
        String query = request.getQuery();

        // multi-term name
        if (!StringFuncs.hasMultiTerms(query)) {
            return false;
        }
        
        if(!checkStreetTemplate(request)){
        	return false;
        }

        // has a number
        return StringFuncs.hasQueryTermNumeric(query);
    }

    public boolean runTaggedDoorMultifield(SuggestionRequest request, SuggestionContext context) {

        // skip once there are enough door results
        if (SuggestionCommandPolicyHelper.getResultCount(context, Component.GEOCODER, DOOR_TASK_TYPE_LIST) >= GEOCODER_ENOUGH_COUNT) {
            return false;
        }

        return true;
    }

    public boolean runTaggedDoorMultifield(FieldTaggedQuery query, SuggestionRequest request, SuggestionContext context) {

        // uncommon patterns need a minimum street query length
        if (taggedQueryHelper.isUnCommonPattern(query, context.getQueryIdentifierContext())) {
            int minLength = UNCOMMON_STREET_MIN_LEN_ONBOARD;
            // The mode is read from the request here; only Cloud lowers the minimum to one, and
            // every other mode keeps five.
            if (request.getSearchMode() == SearchMode.Cloud) {
                minLength = UNCOMMON_STREET_MIN_LEN_CLOUD;
            }
            if (taggedQueryHelper.getStreetQueryLength(query) < minLength) {
                return false;
            }
        }

        // skip once there are enough door results
        if (SuggestionCommandPolicyHelper.getResultCount(context, Component.GEOCODER, DOOR_TASK_TYPE_LIST) >= GEOCODER_ENOUGH_COUNT) {
            return false;
        }

        return true;
    }
    
    private boolean checkStreetTemplate(SuggestionRequest request){
    	// Only the first whitespace-separated token is tested, so "12 Main St" counts as numeric
    	// and "Main St 12" does not.
    	boolean isNumeric = StringUtils.isNumeric(request.getQuery().split("\\s")[0]);
        String streetTemplate = DisplayFormatterTemplate.getInstance().getTemplate(request.getLocale(), DisplayFormatterTemplate.TemplateType.STREET, request.getLocale().getISO3Country());
        // Refuses door lookups when the locale's street template starts with the door placeholder
        // but the query does not start with a number; a missing or empty template lets every query
        // through.
        if(null != streetTemplate && StringUtils.isNotEmpty(streetTemplate) && streetTemplate.startsWith("[door]") && !isNumeric){
        	return false;
        }
        return true;
    }

    public int getEnoughResultCount() {
        return GEOCODER_ENOUGH_COUNT;
    }

}
