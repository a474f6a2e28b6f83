/*
 * Tags with its own configured type, then uses the position of a tag of that type in the shared
 * list as a cut-off. Every remaining token after it is removed and also given the configured type,
 * not OTHERS.
 */
package com.fenvovel.search.knowledge.admin.tag.tagger.internal;

import com.fenvovel.search.knowledge.admin.tag.AdminTag;
import com.fenvovel.search.knowledge.admin.tag.AdminTagType;
import com.fenvovel.search.knowledge.admin.tag.AdminToken;
import com.fenvovel.search.knowledge.admin.tag.TagPosition;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.Iterator;
import java.util.List;

public class CANSuffixTaggerInternal extends AbstractInternalTagger {
    public CANSuffixTaggerInternal(int ngram, TagPosition position, AdminTagType tagType, List<RootAliasContainer> listRac) {
        super(ngram, position, tagType, listRac);
    }

    public void tag(List<AdminTag> list, List<AdminToken> tokens) {
        super.tag(list, tokens);
        int location = -1;
        for (AdminTag atag : list) {
            // There is no break, so the last matching tag in list order sets the cut-off.
            if (atag.getTagType() == this.tagType) {
                location = atag.getAdminToken().getPosition();
            }
        }
        // A cut-off at position 0, or no matching tag, leaves the tokens untouched.
        if (location < 1)
            return;
        Iterator iterator = tokens.iterator();
        while (iterator.hasNext()) {
            AdminToken atoken = (AdminToken) iterator.next();
            if (atoken.getPosition() > location) {
                list.add(new AdminTag(atoken, this.tagType));
                iterator.remove();
            }
        }
    }

}
