/*
 * Maps a whole query to a configured list of entity tags. The settings' filter map pairs query
 * strings with comma-separated tag names. The query and each key are normalized, and the first key
 * equal to the query selects the tags.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.util;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.config.AutosuggestSetting;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SuggestionEntityFilter {
    public List<Tag> getEntityTags(String query) {
        AutosuggestSetting setting = ServiceFactory.getSettingFactory().getAutosuggestSetting();
        // Null means no tags apply. It is returned when the settings or the map are missing, or
        // when no key matches.
        if (null == setting) {
            return null;
        }

        Map<String, String> entityFilterMap = setting.getEntityFilterMap();
        if (null == entityFilterMap) {
            return null;
        }

        query = normalizeQuery(query);
        String tagString = null;
        for (Map.Entry<String, String> entry : entityFilterMap.entrySet()) {
            String key = entry.getKey();
            if (StringUtils.isEmpty(key)) {
                continue;
            }

            // Each key is normalized with the index-building rule on every call, then compared
            // with the query-normalized input. If several keys match, the map's iteration order
            // picks the one used.
            String normalizedKey = normalizeTerm(key);
            if (StringUtils.equals(query, normalizedKey)) {
                tagString = entry.getValue();
                break;
            }
        }

        if (null == tagString) {
            return null;
        }

        return getTags(tagString);
    }




    private List<Tag> getTags(String tagString) {
        tagString = StringUtils.trim(tagString);
        if (StringUtils.isEmpty(tagString)) {
            return null;
        }

        // Splits on commas only, without trimming each token.
        String[] tagStrings = StringUtils.split(tagString, ",");
        if (tagStrings == null || tagStrings.length == 0) {
            return null;
        }

        List<Tag> tags = new ArrayList<>();
        for (String tag : tagStrings) {
            Tag tagValue = Tag.fromString(tag);
            // Names that Tag.fromString maps to null or UNKNOWN are dropped, so the result can be
            // empty rather than null.
            if (null != tagValue && !Tag.UNKNOWN.equals(tagValue)) {
                tags.add(tagValue);
            }
        }

        return tags;
    }

    private String normalizeQuery(String query) {
        return Util.normalize4Query(query);
    }

    private String normalizeTerm(String term) {
        return Util.normalize4IndexBuilding(term);
    }
}
