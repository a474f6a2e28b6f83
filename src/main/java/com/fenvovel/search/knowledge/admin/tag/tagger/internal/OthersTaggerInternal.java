/*
 * Moves every token whose text begins with an opening parenthesis into the tag list as OTHERS,
 * removing it from the token list.
 */
package com.fenvovel.search.knowledge.admin.tag.tagger.internal;

import com.fenvovel.search.knowledge.admin.tag.AdminTag;
import com.fenvovel.search.knowledge.admin.tag.AdminTagType;
import com.fenvovel.search.knowledge.admin.tag.AdminToken;
import com.fenvovel.search.knowledge.admin.tag.TagPosition;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.Iterator;
import java.util.List;

public class OthersTaggerInternal extends AbstractInternalTagger {
    public OthersTaggerInternal(int ngram, TagPosition position, AdminTagType tagType, List<RootAliasContainer> listRac) {
        super(ngram, position, tagType, listRac);
    }

    /**
     * Overrides tag without calling the base, so ngram, position and the alias set play no part;
     * deleting through the iterator keeps the loop valid while the list shrinks.
     */
    public void tag(List<AdminTag> list, List<AdminToken> tokens) {
        Iterator iterator = tokens.iterator();
        while (iterator.hasNext()) {
            AdminToken atoken = (AdminToken) iterator.next();
            if (atoken.getToken().startsWith("(")) {
                list.add(new AdminTag(atoken, AdminTagType.OTHERS));
                iterator.remove();
            }
        }

    }
}
