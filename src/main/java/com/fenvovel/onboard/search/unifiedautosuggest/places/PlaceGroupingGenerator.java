/*
 * Groups place suggestions by a key built from the values of the chosen tags, and turns each group
 * holding more than one distinct place into a single grouped suggestion. addSuggestion fills two
 * maps that share the same group key: one keeps the suggestions in arrival order, the other keeps
 * the ids already seen so that repeats are dropped. generateGroupSuggestion then reads the first
 * member of each group with several members to build a tag query and a display label. State builds
 * up across calls, so all candidates must be added before generation, and a new instance starts
 * with no groups.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Groups place suggestions that share the values of the given tags.
 *
 *
 */
public class PlaceGroupingGenerator {

    /**
     * Separator handed to StringUtil.getCleanString when the group label is built.
     */
    private static final char COMMA_CHAR = ',';

    /**
     * Group based pois.
     */
    private Map<String, List<Suggestion>> groupPoiMap = new HashMap<String, List<Suggestion>>();

    /**
     * Group based poi id.
     */
    private Map<String, Set<String>> groupPoiIdMap = new HashMap<String, Set<String>>();


    // the tag list can not be null.
    public void addSuggestion(List<Tag> tags, List<SuggestionCandidates> candidatesList) {
        /**
         * Loop for all candidate place suggestions.
         */
        for (SuggestionCandidates sc : candidatesList) {
            for (Suggestion c : sc.getAllSuggestions()) {
                // Only PLACE suggestions are grouped, and every other suggestion type is ignored.
                if (c.getType() == Suggestion.SuggestionType.PLACE) {
                    // Example: with tags [BRAND, CITY], two places named "Cafe" in "Springfield"
                    // both get the key "Cafe-Springfield-" and land in the same group.
                    String groupKey = generateKey(tags, c);
                    List<Suggestion> l = groupPoiMap.get(groupKey);

                    // Both maps are created lazily per key and filled in step, so any key in
                    // groupPoiMap also has an id set.
                    if (l == null) {
                        l = new ArrayList<Suggestion>();
                        groupPoiMap.put(groupKey, l);
                    }

                    Set<String> ids = groupPoiIdMap.get(groupKey);

                    if (ids == null) {
                        ids = new HashSet<String>();
                        groupPoiIdMap.put(groupKey, ids);
                    }

                    // remove same poi id
                    if (!ids.contains(c.getId())) {
                        // An id that arrives from several candidate lists is kept only once, so a
                        // group's size counts distinct places and the first occurrence wins.
                        l.add(c);
                        ids.add(c.getId());
                    }
                }
            }
        }
    }


    /**
     * Generate group suggestions.
     *
     * @return The generated group suggestions.
     */
    public List<Suggestion> generateGroupSuggestion(List<Tag> tags, Locale locale, LanguageContext lgc) {
        List<Suggestion> groupSuggestions = new ArrayList<Suggestion>();

        /**
         * Build a display filter
         */
        DisplayFilter filter = getDisplayFilter(tags);


        Iterator<Map.Entry<String, List<Suggestion>>> itor = groupPoiMap.entrySet().iterator();
        while (itor.hasNext()) {
            Map.Entry<String, List<Suggestion>> entry = itor.next();

            List<Suggestion> poilist = entry.getValue();
            // A group with a single place yields nothing, so at least two distinct ids are needed;
            // the output order follows HashMap iteration, not insertion order.
            if (poilist.size() > 1) {
                // Every member shares the key, so the tag values of the first added member stand
                // for the whole group.
                Suggestion sSuggestion = poilist.get(0);

                Suggestion s = new Suggestion();
                s.setTaskType(TaskType.GROUPED_POI);
                s.setTagQuery(genertaeTagQuery(sSuggestion.getPlace(), tags));
                s.setLabel(getGroupLabel(locale, sSuggestion, filter, lgc));

                groupSuggestions.add(s);
            }
        }

        return groupSuggestions;
    }

    /**
     * Door, postal code and locality are always left out of the label; the street stays only when
     * STREET is one of the grouping tags.
     */
    private DisplayFilter getDisplayFilter(List<Tag> tags) {
        //building display filter.
        DisplayFilter filter = DisplayFilter.builder().excludeDoor().excludePostalCode().excludeLocality();


        if (!tags.contains(Tag.STREET)) {
            filter = filter.excludeStreet();
        }
        return filter;
    }


    /**
     * Each recognised tag appends its place value followed by '-', and other tags such as DOOR add
     * nothing; StringBuffer writes a null value as "null", so places that both lack a value still
     * share a key.
     */
    private String generateKey(List<Tag> tags, Suggestion s) {
        StringBuffer keyStrBuff = new StringBuffer();

        for (Tag tag : tags) {
            if (tag == Tag.BRAND) {
                keyStrBuff.append(s.getPlace().getName()).append('-');
            } else if (tag == Tag.STREET) {
                keyStrBuff.append(s.getPlace().getStreet()).append('-');
            } else if (tag == Tag.CITY) {
                keyStrBuff.append(s.getPlace().getCity()).append('-');
            } else if (tag == Tag.LOCALITY) {
                keyStrBuff.append(s.getPlace().getBuildUp()).append('-');
            } else if (tag == Tag.ZIP) {
                keyStrBuff.append(s.getPlace().getPostalcode()).append('-');
            } else if (tag == Tag.STATE) {
                keyStrBuff.append(s.getPlace().getState()).append('-');
            } else if (tag == Tag.COUNTRY) {
                keyStrBuff.append(s.getPlace().getCountry()).append('-');
            }
        }

        return keyStrBuff.toString();
    }


    /**
     * Uses the same mapping from tag to place field as generateKey, so the query reproduces
     * exactly the values the group was keyed on.
     */
    private String genertaeTagQuery(POI p, List<Tag> tags) {
        TagQuery q = new TagQuery();

        for (Tag tag : tags) {
            if (tag == Tag.BRAND) {
                q.setBrand(p.getName());
            } else if (tag == Tag.STREET) {
                q.setStreet(p.getStreet());
            } else if (tag == Tag.CITY) {
                q.setCity(p.getCity());
            } else if (tag == Tag.LOCALITY) {
                q.setLocality(p.getBuildUp());
            } else if (tag == Tag.ZIP) {
                q.setZip(p.getPostalcode());
            } else if (tag == Tag.STATE) {
                q.setState(p.getState());
            } else if (tag == Tag.COUNTRY) {
                q.setCountry(p.getCountry());
            }
        }

        return q.toString();

    }


    /**
     * Get the simple label for group suggestion.
     *
     * @param locale     The locale.
     * @param suggestion The suggestion for group.
     * @param filter     The filter for displaying address.
     * @param lgc        The language context.
     *
     * @return The simple label for group suggestion.
     */
    private String getGroupLabel(Locale locale, Suggestion suggestion, DisplayFilter filter,
            LanguageContext lgc) {
        // Formats the representative place's address with the filter from getDisplayFilter.
        String s = DisplayFormatter.getDisplayString(suggestion.getPlace(), locale, filter, lgc);

        // Passes the place name and the formatted address to StringUtil.getCleanString with the
        // comma separator, and the result is the final label.
        s = StringUtil.getCleanString(COMMA_CHAR, true, suggestion.getPlace().getName(), s);

        return s;
    }


}
