/*
 * Tags articles through the inherited alias matching. The first article in the shared tag list
 * then acts as a cut-off: each remaining token positioned after it is moved to the tag list as
 * OTHERS.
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

    public ArticleTaggerInternal(List<AdminTag> adminTagList,
	    List<AdminToken> tokenList, int ngram, TagPosition position,
	    AdminTagType tagType, List<RootAliasContainer> racList) {
	super(adminTagList, tokenList, ngram, position, tagType, racList);
    }

    @Override
    public void tag() {
	super.tag();
	int pos=-1;
	// The whole shared list is scanned, so an ARTICLE tag already in it before this call also
	// counts.
	for(AdminTag adminTag:adminTagList){
	    if(adminTag.getTagType()==AdminTagType.ARTICLE){
		pos=adminTag.getAdminToken().getPosition();
		break;
	    }
	}
	// With no article, pos stays -1. An article at position 0 also returns here, so nothing is
	// moved.
	if(pos<1){
	    return;
	}
	
	//Tag every token after the article as OTHERS
	Iterator<AdminToken> itr=tokenList.iterator();
	while(itr.hasNext()){
	    AdminToken adminToken=itr.next();
	    if(adminToken.getPosition()>pos){
		adminTagList.add(new AdminTag(adminToken,AdminTagType.OTHERS));
		itr.remove();
	    }
	}
    }
}
