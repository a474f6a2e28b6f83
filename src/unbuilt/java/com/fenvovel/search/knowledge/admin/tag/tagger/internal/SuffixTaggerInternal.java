/*
 * Tags suffixes through the inherited alias matching. Every remaining token positioned after the
 * first SUFFIX tag in the shared tag list is then moved into that list as OTHERS.
 */
package com.fenvovel.search.knowledge.admin.tag.tagger.internal;

import com.fenvovel.search.knowledge.admin.tag.AdminTag;
import com.fenvovel.search.knowledge.admin.tag.AdminTagType;
import com.fenvovel.search.knowledge.admin.tag.AdminToken;
import com.fenvovel.search.knowledge.admin.tag.TagPosition;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.Iterator;
import java.util.List;

public class SuffixTaggerInternal extends AbstractInternalTagger {

    public SuffixTaggerInternal(List<AdminTag> adminTagList,
	    List<AdminToken> tokenList, int ngram, TagPosition position,
	    AdminTagType tagType, List<RootAliasContainer> racList) {

	super(adminTagList, tokenList, ngram, position, tagType, racList);
    }
    
    @Override
    public void tag(){
	super.tag();
	int prepPos=-1;
	// The loop stops at the first SUFFIX tag, including one that was in the list before this call.
	for(AdminTag adminTag:adminTagList){
	    if(adminTag.getTagType()==AdminTagType.SUFFIX){
		prepPos=adminTag.getAdminToken().getPosition();
		break;
	    }
	}
	//Tag every token after the SUFFIX as OTHERS
	if(prepPos==-1){
	    // Unlike the article check, a suffix at position 0 does not return, so every token after
	    // it is moved.
	    return;
	}
	Iterator<AdminToken> itr=tokenList.iterator();
	while(itr.hasNext()){
	    AdminToken adminToken=itr.next();
	    if(adminToken.getPosition()>prepPos){
		adminTagList.add(new AdminTag(adminToken,AdminTagType.OTHERS));
		itr.remove();
	    }
	}
    }
}
