/*
 * Moves every token whose text begins with an opening parenthesis into the shared tag list as
 * OTHERS, wherever it sits. The alias-based tagging of the base class is not run here.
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

    public OthersTaggerInternal(List<AdminTag> adminTagList,
	    List<AdminToken> tokenList, int ngram, TagPosition position,
	    AdminTagType tagType, List<RootAliasContainer> racList) {

	super(adminTagList, tokenList, ngram, position, tagType, racList);
    }

    @Override
    public void tag() {
	Iterator<AdminToken> itr=tokenList.iterator();
	while(itr.hasNext()){
	    AdminToken adminToken=itr.next();
	    // Only the raw token text is tested, so "(east)" is moved while "east)" stays.
	    if(adminToken.getToken().startsWith("(")){
		adminTagList.add(new AdminTag(adminToken,AdminTagType.OTHERS));
		itr.remove();
	    }
	}
    }
}
