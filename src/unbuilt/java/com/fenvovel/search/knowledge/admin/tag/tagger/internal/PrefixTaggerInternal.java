/*
 * Runs the inherited tagging unchanged. Prefix aliases found at the configured position move their
 * tokens out of the token list and into the shared tag list.
 */
package com.fenvovel.search.knowledge.admin.tag.tagger.internal;

import com.fenvovel.search.knowledge.admin.tag.AdminTag;
import com.fenvovel.search.knowledge.admin.tag.AdminTagType;
import com.fenvovel.search.knowledge.admin.tag.AdminToken;
import com.fenvovel.search.knowledge.admin.tag.TagPosition;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.List;

public class PrefixTaggerInternal extends AbstractInternalTagger {

    public PrefixTaggerInternal(List<AdminTag> adminTagList,
	    List<AdminToken> tokenList, int ngram, TagPosition position,
	    AdminTagType tagType, List<RootAliasContainer> racList) {

	super(adminTagList, tokenList, ngram, position, tagType, racList);
    }

    @Override
    public void tag() {
	// Matches compare normalized alias text: lower case, no periods, and single spaces.
	super.tag();
    }
}
