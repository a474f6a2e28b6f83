/*
 * Groups place suggestions that share the same values for the requested tags, such as brand plus
 * city, into summary GROUPED_POI suggestions. addSuggestion filters place suggestions, builds a
 * key from the tagged fields and collects them into per-key lists without duplicate ids.
 * generateGroupSuggestion must run afterwards; it turns each list that reaches its minimum size
 * into one new suggestion. That suggestion carries a tag query, a label and the smallest distance
 * of its members. Both maps persist across calls, so one instance accumulates everything it was
 * given.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.entity.service.model.common.Line;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.StringUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.query.knowledge.address.DisplayFilter;
import com.fenvovel.query.knowledge.address.DisplayFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PlaceGroupingGenerator {

    // minimum number of places needed to form a group
    private final static int MIN_GROUP_COUNT = 3;

    /**
     * Threshold used instead of MIN_GROUP_COUNT when a group's first suggestion has task type
     * CHAIN_LOCAL or CATEGORY_LOCAL.
     */
    private final static int BRAND_MIN_GROUP_COUNT = 2;

    private final static char COMMA_CHAR = ',';

    /**
     * Key to the suggestions in the group. Each list is created together with its first element,
     * so it is never empty; generateGroupSuggestion relies on this when it reads get(0).
     */
    private Map<String, List<Suggestion>> groupPoiMap = new HashMap<String, List<Suggestion>>();

    /**
     * Ids already placed under each key, used so that the same suggestion id seen in several
     * candidate lists joins a group only once.
     */
    private Map<String, Set<String>> groupPoiIdMap = new HashMap<String, Set<String>>();

    public void addSuggestion(List<Tag> tags, List<SuggestionCandidates> candidateList) {

        for (SuggestionCandidates candidate : candidateList) {
            for (Suggestion suggestion : candidate.getAllSuggestions()) {

                if (suggestion.getType() != Suggestion.SuggestionType.PLACE) {
                    continue;
                }

                if (!shouldBeGrouped(suggestion, tags)) {
                    continue;
                }
                String key = generateKey(tags, suggestion);
                List<Suggestion> lst = groupPoiMap.get(key);
                if (lst == null) {
                    lst = new ArrayList<Suggestion>();
                    groupPoiMap.put(key, lst);
                }
                Set<String> poiSet = groupPoiIdMap.get(key);
                if (poiSet == null) {
                    poiSet = new HashSet<String>();
                    groupPoiIdMap.put(key, poiSet);
                }
                if (!poiSet.contains(suggestion.getId())) {
                    lst.add(suggestion);
                    poiSet.add(suggestion.getId());

                }
            }
        }

    }

    /**
     * Keeps only suggestions that have a place and a suitable task type. BRAND_LOCAL and
     * CATEGORY_LOCAL are allowed only with a single tag, and CHAIN_LOCAL only with more than one.
     * Every field a suggestion matched must be among the requested tags; for example, matching
     * STREET while the tags are [BRAND] rejects it.
     */
    private boolean shouldBeGrouped(Suggestion suggestion, List<Tag> tags) {

        if (null == suggestion.getPlace()) {
            return false;
        }

        // brand-global only use brand, grouped-poi doesn't make sense
        if (suggestion.getTaskType() == TaskType.BRAND_GLOBAL
                || suggestion.getTaskType() == TaskType.LANDMARK_LOCAL
                || suggestion.getTaskType() == TaskType.LANDMARK_GLOBAL) {
            return false;
        }

        if (suggestion.getTaskType() == TaskType.CHAIN_LOCAL && tags.size() == 1) {
            return false;
        }

        if ((suggestion.getTaskType() == TaskType.BRAND_LOCAL
                || suggestion.getTaskType() == TaskType.CATEGORY_LOCAL) && tags.size() > 1) {
            return false;
        }

        List<Tag> lst = suggestion.getMatchedFieldList();
        // A suggestion with no matched fields passes without further checks.
        if (lst.isEmpty()) {
            return true;
        }
        for (Tag t : lst) {
            if (!tags.contains(t)) {
                return false;
            }
        }

        return true;
    }

    public List<Suggestion> generateGroupSuggestion(List<Tag> tags, Locale locale,
            LanguageContext languageContext, Line line) {

        List<Suggestion> finallist = new ArrayList<Suggestion>();

        DisplayFilter displayFilter = getDisplayFilter(tags);
        // HashMap iteration order is unspecified, so the order of the returned group suggestions
        // does not follow insertion order.
        for (Map.Entry<String, List<Suggestion>> entry : groupPoiMap.entrySet()) {
            int minGroupMinimise = MIN_GROUP_COUNT;
            // Only the first member's task type picks the threshold. Example: a CHAIN_LOCAL-led
            // group of 2 qualifies, while a group of 2 led by any other type needs 3.
            if (entry.getValue().get(0).getTaskType() == TaskType.CHAIN_LOCAL || entry.getValue()
                    .get(0).getTaskType() == TaskType.CATEGORY_LOCAL) {
                minGroupMinimise = BRAND_MIN_GROUP_COUNT;
            }
            if (entry.getValue().size() >= minGroupMinimise) {
                // get min distance
                double distance = getMinDistance(entry.getValue());
                // The first member supplies the place used for both the tag query and the label,
                // so all its keyed fields match the rest of the group.
                Suggestion st = entry.getValue().get(0);
                Suggestion poi = new Suggestion();
                poi.setTaskType(TaskType.GROUPED_POI);
                poi.setTagQuery(genertaeTagQuery(st.getPlace(), tags));
                // With a single tag, the label is only the first member's place name; otherwise
                // name and address are combined.
                if (tags.size() == 1) {
                    poi.setLabel(st.getPlace().getName());
                } else {
                    poi.setLabel(getGroupLabel(locale, st, displayFilter, languageContext, line));
                }
                poi.setDistance((float) distance);
                finallist.add(poi);
            }
        }
        return finallist;
    }

    /**
     * Returns Double.MAX_VALUE for an empty list. Groups are never empty, so a member's distance
     * is always returned.
     */
    private double getMinDistance(List<Suggestion> value) {
        double distance = Double.MAX_VALUE;
        for (Suggestion s : value) {
            distance = Math.min(distance, s.getDistance());
        }
        return distance;
    }

    /**
     * Door, postal code and locality are always hidden, and street stays visible only when STREET
     * is among the tags.
     */
    private DisplayFilter getDisplayFilter(List<Tag> tags) {
        DisplayFilter displayFilter = DisplayFilter.builder().excludeDoor().excludePostalCode()
                .excludeLocality();

        if (tags.contains(Tag.STREET)) {
            return displayFilter;
        }
        displayFilter = displayFilter.excludeStreet();

        if (tags.size() == 1 && tags.contains(Tag.BRAND)) {
            displayFilter.excludeCity();
            displayFilter.excludeCounty();
            displayFilter.excludeState();
            displayFilter.excludeCountry();
        }

        return displayFilter;
    }

    /**
     * Appends the place value for each recognised tag followed by '-', in tag order. Example: tags
     * [BRAND, CITY] with name "Cafe" and city "Rome" give "Cafe-Rome-". StringBuffer writes a null
     * value as "null", so places that both lack the field still share a key.
     */
    private String generateKey(List<Tag> tags, Suggestion suggestion) {
        StringBuffer sb = new StringBuffer();
        for (Tag t : tags) {
            if (t == Tag.BRAND) {
                sb.append(suggestion.getPlace().getName()).append('-');
            } else if (t == Tag.STREET) {
                sb.append(suggestion.getPlace().getStreet()).append('-');
            } else if (t == Tag.CITY) {
                sb.append(suggestion.getPlace().getCity()).append('-');
            } else if (t == Tag.LOCALITY) {
                sb.append(suggestion.getPlace().getBuildUp()).append('-');
            } else if (t == Tag.ZIP) {
                sb.append(suggestion.getPlace().getPostalcode()).append('-');
            } else if (t == Tag.STATE) {
                sb.append(suggestion.getPlace().getState()).append('-');
            } else if (t == Tag.COUNTRY) {
                sb.append(suggestion.getPlace().getCountry()).append('-');
            }
        }

        return sb.toString();
    }

    /**
     * Uses the same tag-to-field mapping as generateKey, so the query names exactly the values
     * that defined the group.
     */
    private String genertaeTagQuery(POI poi, List<Tag> tags) {
        TagQuery tagQuery = new TagQuery();
        for (Tag t : tags) {
            if (t == Tag.BRAND) {
                tagQuery.setBrand(poi.getName());
            } else if (t == Tag.STREET) {
                tagQuery.setStreet(poi.getStreet());;
            } else if (t == Tag.CITY) {
                tagQuery.setCity(poi.getCity());
            } else if (t == Tag.LOCALITY) {
                tagQuery.setLocality(poi.getBuildUp());;
            } else if (t == Tag.ZIP) {
                tagQuery.setZip(poi.getPostalcode());
            } else if (t == Tag.STATE) {
                tagQuery.setState(poi.getState());
            } else if (t == Tag.COUNTRY) {
                tagQuery.setCountry(poi.getCountry());
            }
        }
        return tagQuery.toString();
    }

    /**
     * Joins name and formatted address with "<br/>" for two-line requests and with a comma
     * otherwise.
     */
    private String getGroupLabel(Locale locale, Suggestion suggestion, DisplayFilter displayFilter,
            LanguageContext languageContext, Line line) {
        String address =
                DisplayFormatter.getDisplayString(suggestion.getPlace(), locale, displayFilter,
                        languageContext);

        if (line == Line.two) {
            return StringUtil.getCleanString("<br/>", false, suggestion.getPlace().getName(),
                    address);
        }
        return StringUtil.getCleanString(COMMA_CHAR, true, suggestion.getPlace().getName(), address);
    }

}
