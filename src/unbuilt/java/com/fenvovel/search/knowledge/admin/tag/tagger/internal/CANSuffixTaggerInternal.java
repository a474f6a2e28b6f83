/*
 * Tags tokens of the configured type through the inherited alias matching. Every remaining token
 * positioned after the last such tag is then merged into that same type.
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

    public CANSuffixTaggerInternal(List<AdminTag> adminTagList,
	    List<AdminToken> tokenList, int ngram, TagPosition position,
	    AdminTagType tagType, List<RootAliasContainer> racList) {
	super(adminTagList, tokenList, ngram, position, tagType, racList);
    }

    @Override
    public void tag() {
	super.tag();
	int pos=-1;
	// There is no break, so the loop keeps the last matching tag; for example, tags at positions 2
	// and 3 give pos 3.
	for(AdminTag adminTag:adminTagList){
	    if(adminTag.getTagType()==tagType){
		pos=adminTag.getAdminToken().getPosition();
	    }
	}
	// pos stays -1 when no tag has this type. A tag at position 0 also returns early.
	if(pos<1){
	    return;
	}
	
	//Merge
	Iterator<AdminToken> itr=tokenList.iterator();
	while(itr.hasNext()){
	    AdminToken adminToken=itr.next();
	    if(adminToken.getPosition()>pos){
		adminTagList.add(new AdminTag(adminToken,tagType));
		itr.remove();
	    }
	}
    }
}
