/*
 * Tags preposition aliases through the base tagger, then picks a preposition as a cut-off and
 * moves every remaining token positioned after it into the list as OTHERS.
 */
package com.fenvovel.search.knowledge.admin.tag.tagger.internal;

import com.fenvovel.search.knowledge.admin.tag.AdminTag;
import com.fenvovel.search.knowledge.admin.tag.AdminTagType;
import com.fenvovel.search.knowledge.admin.tag.AdminToken;
import com.fenvovel.search.knowledge.admin.tag.TagPosition;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.Iterator;
import java.util.List;

/**
 * @ClassName: PrepositionTaggerInternal
 * @Comment: Tagger finding anything after the first preposition and set the
 *           rest of tags to be non-administrative.
 */
public class PrepositionTaggerInternal extends AbstractInternalTagger {
    public PrepositionTaggerInternal(int ngram,
                                     TagPosition position,
                                     AdminTagType tagType,
                                     List<RootAliasContainer> listRac) {
        super(ngram, position, tagType, listRac);
    }

    public void tag(List<AdminTag> list, List<AdminToken> tokens) {
        super.tag(list, tokens);
        // 1000 means not found; loc1 and loc2 take the positions of the first two PREPOSITION tags
        // in list order.
        int loc1 = 1000;
        int loc2 = 1000;
        for (AdminTag atag : list) {
            if (atag.getTagType() == AdminTagType.PREPOSITION && loc1 == 1000) {
                loc1 = atag.getAdminToken().getPosition();
            } else if (atag.getTagType() == AdminTagType.PREPOSITION && loc1 < 1000) {
                loc2 = atag.getAdminToken().getPosition();
                break;
            }
        }
        Iterator iterator = tokens.iterator();
        // Prepositions at positions 0 and 1 leave all remaining tokens in place.
        if (loc1 == 0 && loc2 == 1)
            return;
        // A preposition at position 0 is passed over for the second one: prepositions at 0 and 3
        // give a cut-off of 3, so tokens at 4 and beyond move. With no preposition the cut-off
        // stays 1000, so only tokens positioned past 1000 move.
        int location = loc1;
        if (loc1 < 1)
            location = loc2;
        while (iterator.hasNext()) {
            AdminToken atoken = (AdminToken) iterator.next();
            if (atoken.getPosition() > location) {
                list.add(new AdminTag(atoken, AdminTagType.OTHERS));
                iterator.remove();
            }
        }
    }

}
