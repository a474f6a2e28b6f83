/*
 * Picks the cross-street mark list for the current region from configuration. It also checks
 * whether the tag types recorded in the query context line up, position by position, with the tags
 * converted from its ftag value.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.unifiedautosuggest.config.AutosuggestConfig;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class DictBasedQueryDetectUtil {

    /**
     * CN and TW have their own configured marks; every other region uses the default list.
     */
    public static List<String> getXmarkList() {
        if (Region.is(Region.CN)) {
            return Arrays.asList(AutosuggestConfig.getXStreetMarkCN());
        } else if (Region.is(Region.TW)) {
            return Arrays.asList(AutosuggestConfig.getXStreetMarkTW());
        }
        return Arrays.asList(AutosuggestConfig.getXStreetMark());
    }

    /**
     * True for a onebox query or when ftag is null. Otherwise both tag lists must be non-empty,
     * equal in size and equal at each index: [STREET, BRAND] against [STREET, BRAND] is true,
     * while [STREET] against [STREET, BRAND] is false.
     */
    public static boolean isCursorInCurrentBox(QueryIdentifierContext context) {
        if (context.getTagQuery().isOneboxQuery() || context.getFtag() == null) {
            return true;
        }
        List<Tag.TagType> tags = TagConverter.convertToMutipleKnowledgeTags(context.getFtag());
        List<Tag.TagType> tagTypeCandidateList = context.getTokenTagTypeCandidateList();
        if (CollectionUtils.isNotEmpty(tags) && CollectionUtils.isNotEmpty(tagTypeCandidateList)
                && tags.size() == tagTypeCandidateList.size()) {

            for (int i = 0; i < tags.size(); i++) {

                if (tags.get(i) != tagTypeCandidateList.get(i)) {
                    return false;
                }
            }
            return true;
        }


        return false;
    }

}
