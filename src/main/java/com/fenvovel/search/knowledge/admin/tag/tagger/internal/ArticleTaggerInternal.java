/*
 * Tags article aliases through the base tagger, then treats the first ARTICLE tag in the shared
 * list as a cut-off and moves every remaining token positioned after it into the list as OTHERS.
 */
package com.fenvovel.search.knowledge.admin.tag.tagger.internal;

import com.fenvovel.search.knowledge.admin.tag.AdminTag;
import com.fenvovel.search.knowledge.admin.tag.AdminTagType;
import com.fenvovel.search.knowledge.admin.tag.AdminToken;
import com.fenvovel.search.knowledge.admin.tag.TagPosition;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.Iterator;
import java.util.List;

public class ArticleTaggerInternal extends AbstractInternalTagger {
    public ArticleTaggerInternal(int ngram, TagPosition position, AdminTagType tagType, List<RootAliasContainer> listRac) {
        super(ngram, position, tagType, listRac);
    }

    public void tag(List<AdminTag> list, List<AdminToken> tokens) {
        super.tag(list, tokens);
        int location = -1;
        // Scans the whole list, so an ARTICLE tag added before this call can also set the cut-off.
        for (AdminTag atag : list) {
            if (atag.getTagType() == AdminTagType.ARTICLE) {
                location = atag.getAdminToken().getPosition();
                break;
            }
        }
        // An article at position 0, or none at all (-1), ends here and leaves the remaining tokens
        // in place.
        if (location < 1)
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
