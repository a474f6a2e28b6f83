/*
 * Tags suffix aliases through the base tagger, then moves every remaining token positioned after
 * the first SUFFIX tag in the shared list into it as OTHERS.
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
 * @ClassName: SuffixTaggerInternal
 * @Comment: Tagger finding the first suffix and setting the tokens after it
 *           to others.
 */
public class SuffixTaggerInternal extends AbstractInternalTagger {
    public SuffixTaggerInternal(int ngram, TagPosition position, AdminTagType tagType, List<RootAliasContainer> listRac) {
        super(ngram, position, tagType, listRac);
    }

    public void tag(List<AdminTag> list, List<AdminToken> tokens) {
        super.tag(list, tokens);
        int location = -1;
        for (AdminTag atag : list) {
            // Checks the fixed SUFFIX type, not this tagger's configured type, and the first hit
            // in list order wins.
            if (atag.getTagType() == AdminTagType.SUFFIX) {
                location = atag.getAdminToken().getPosition();
                break;
            }
        }
        // Only a missing suffix stops here; unlike the article tagger, a suffix at position 0
        // still acts as a cut-off, so every later token moves.
        if (location == -1)
            return;
        Iterator iterator = tokens.iterator();
        while (iterator.hasNext()) {
            AdminToken atoken = (AdminToken) iterator.next();
            if (atoken.getPosition() > location) {
                list.add(new AdminTag(atoken, AdminTagType.OTHERS));
                iterator.remove();
            }
        }
    }

}
