/*
 * A conjunction tagger with no step beyond the base class: its constructor and tag method pass
 * their arguments straight through. So what it matches depends wholly on ngram, position and the
 * aliases loaded from the containers.
 */
package com.fenvovel.search.knowledge.admin.tag.tagger.internal;

import com.fenvovel.search.knowledge.admin.tag.AdminTag;
import com.fenvovel.search.knowledge.admin.tag.AdminTagType;
import com.fenvovel.search.knowledge.admin.tag.AdminToken;
import com.fenvovel.search.knowledge.admin.tag.TagPosition;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.List;

/**
 * @ClassName: ConjunctionTaggerInternal
 * @Comment: Tagger for conjunctions
 */
public class ConjunctionTaggerInternal extends AbstractInternalTagger {
    public ConjunctionTaggerInternal(int ngram,
                                     TagPosition position,
                                     AdminTagType tagType,
                                     List<RootAliasContainer> listRac) {
        super(ngram, position, tagType, listRac);
    }

    public void tag(List<AdminTag> list, List<AdminToken> tokens) {
        super.tag(list, tokens);
    }

}
