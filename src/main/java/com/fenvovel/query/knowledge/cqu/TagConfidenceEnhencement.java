/*
 * Raises a tag type's confidence when two neighbouring terms both offer that type and
 * DictMatchHelper finds the pair tagged that way, then re-sorts each term's confidence list so the
 * best tag comes first.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.multifield.TagConfidence;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.util.ArrayList;
import java.util.List;

public class TagConfidenceEnhencement {

    public static void bigramEnhencement(List<UnifiedSearchTerm> unifiedSearchTermList, QueryIdentifierContext context) {
        for (int i = 0; i < unifiedSearchTermList.size() - 1; i += 1) {
            UnifiedSearchTerm usTerm1 = unifiedSearchTermList.get(i);
            UnifiedSearchTerm usTerm2 = unifiedSearchTermList.get(i + 1);

            // A pair that involves a within-preposition term is never boosted.
            if (UnifiedSearchTermHelper.containsType(usTerm1, Tag.TagType.WITHINPREPOSITION) ||
                UnifiedSearchTermHelper.containsType(usTerm2, Tag.TagType.WITHINPREPOSITION)) {
                continue;
            }

            List<TagConfidence> tagConfList1 = usTerm1.getTagConfidenceList();
            List<TagConfidence> tagConfList2 = usTerm2.getTagConfidenceList();

            for (TagConfidence tagConf1 : tagConfList1) {
                TagConfidence tagConf2 = TagConfidenceHelper.getTagConfidence(tagConfList2, tagConf1.getTagType());
                if (tagConf2 == null) {
                    continue;
                }

                // These assignments are temporary. They let DictMatchHelper see the pair under
                // this type, and they are set back to null once the check is done.
                usTerm1.setAssignedTag(tagConf1);
                usTerm2.setAssignedTag(tagConf2);

                List<UnifiedSearchTerm> usTermList = new ArrayList<>();
                usTermList.add(usTerm1);
                usTermList.add(usTerm2);

                // Admin types get twice the boost. For example, a CITY pair at 0.75 and 0.9
                // becomes 0.95 and 1.0 after the cap.
                double boost = 0.1;
                if(tagConf2.getTagType().isAdmin()) {
                    boost = 0.2;
                }

                // The second term is checked as a complete word. Its prefix flag is then restored
                // for later steps.
                boolean oldPrefix = usTerm2.isPrefix();
                usTerm2.setPrefix(false);
                if (DictMatchHelper.hasMatch(usTermList, context))
                {
                    tagConf1.setTagConf(Math.min(1.0, tagConf1.getTagConf() + boost));
                    tagConf2.setTagConf(Math.min(1.0, tagConf2.getTagConf() + boost));
                }
                usTerm2.setPrefix(oldPrefix);

                usTerm1.setAssignedTag(null);
                usTerm2.setAssignedTag(null);
            }
        }

        // Sorting waits until every pair is done, so no list changes order while it is being
        // iterated. A middle term can be boosted twice, once with each neighbour.
        for (UnifiedSearchTerm usTerm : unifiedSearchTermList) {
            TagConfidenceHelper.sortTagConfList(usTerm.getTagConfidenceList());
        }
    }

}
