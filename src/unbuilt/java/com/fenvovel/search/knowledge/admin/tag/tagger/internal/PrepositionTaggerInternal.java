/*
 * Tags prepositions through the inherited alias matching. The first PREPOSITION tag in the shared
 * tag list then serves as a cut-off, and each remaining token positioned after it is moved to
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

public class PrepositionTaggerInternal extends AbstractInternalTagger {

    public PrepositionTaggerInternal(List<AdminTag> adminTagList,
	    List<AdminToken> tokenList, int ngram, TagPosition position,
	    AdminTagType tagType, List<RootAliasContainer> racList) {

	super(adminTagList, tokenList, ngram, position, tagType, racList);
    }

    @Override
    public void tag() {
	super.tag();
	//Without a preposition the high default leaves every token untouched
	int pos=1000;
	for(AdminTag adminTag:adminTagList){
	    if(adminTag.getTagType()==AdminTagType.PREPOSITION){
		pos=adminTag.getAdminToken().getPosition();
		break;
	    }
	}
	
	//Tag every token after the preposition as OTHERS
	Iterator<AdminToken> itr=tokenList.iterator();
	
	// A preposition at position 0 makes pos 0, so the first remaining token is skipped and kept.
	// For example, with tokens at positions 1 and 2 left, token 1 stays and token 2 becomes
	// OTHERS.
	if(pos<1 && itr.hasNext()){
	    itr.next();
	}
	
	while(itr.hasNext()){
	    AdminToken adminToken=itr.next();
	    if(adminToken.getPosition()>pos){
		adminTagList.add(new AdminTag(adminToken,AdminTagType.OTHERS));
		itr.remove();
	    }
	}
    }
}
