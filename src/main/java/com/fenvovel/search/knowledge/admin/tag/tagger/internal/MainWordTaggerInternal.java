/*
 * A dictionary tagger whose constructor and tag method both pass straight through to the base
 * class, so ngram, position and the loaded aliases alone decide which tokens it takes.
 */
package com.fenvovel.search.knowledge.admin.tag.tagger.internal;

import com.fenvovel.search.knowledge.admin.tag.AdminTag;
import com.fenvovel.search.knowledge.admin.tag.AdminTagType;
import com.fenvovel.search.knowledge.admin.tag.AdminToken;
import com.fenvovel.search.knowledge.admin.tag.TagPosition;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.List;

public class MainWordTaggerInternal extends AbstractInternalTagger {
    public MainWordTaggerInternal(int ngram, TagPosition position, AdminTagType tagType, List<RootAliasContainer> listRac) {
        super(ngram, position, tagType, listRac);
    }

    public void tag(List<AdminTag> list, List<AdminToken> tokens) {
        super.tag(list, tokens);
    }

}
