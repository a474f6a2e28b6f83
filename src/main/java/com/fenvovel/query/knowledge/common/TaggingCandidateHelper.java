/*
 * Compares two tagging candidates while ignoring prepositions: each tag list is filtered of tags
 * typed PREPOSITION or named as a preposition for the candidate's country, and the remaining tags
 * must pair up position by position.
 */
package com.fenvovel.query.knowledge.common;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.address.preposition.PrepositionIdentifier;

import java.util.ArrayList;
import java.util.List;

public class TaggingCandidateHelper {
	public static boolean equalsIgnorePreposition(TaggingCandidate tagCand1,TaggingCandidate tagCand2){
		// A null candidate or tag list gives false, even when both sides are null.
		if( tagCand1==null||tagCand2==null||tagCand1.getTagList()==null||tagCand2.getTagList()==null)
			return false;
		if( tagCand1.equals(tagCand2))
			return true;
		List<Tag> tags1= new ArrayList<Tag>();
		for( Tag t: tagCand1.getTagList() ){
			if( t.getType()==Tag.TagType.PREPOSITION)
				continue;
			if (PrepositionIdentifier.isPreposition(tagCand1.getCountry(), t.getName() ))
				continue;
			tags1.add(t);
		}
		
		List<Tag> tags2= new ArrayList<Tag>();
		for( Tag t: tagCand2.getTagList() ){
			if( t.getType()==Tag.TagType.PREPOSITION)
				continue;
			if (PrepositionIdentifier.isPreposition(tagCand2.getCountry(), t.getName() ))
				continue;
			tags2.add(t);
		}
		
		
		if( tags1.size()!=tags2.size() )
			return false;
		for( int i=0; i<tags1.size(); i++){
			// Paired tags that are both unknown match without equals being called; any other pair
			// must be equal, so order matters.
			if( tags1.get(i).isUnknown()==true&& tags2.get(i).isUnknown()==true){
				// two unknown tags always match
			}else{
				if( tags1.get(i).equals(tags2.get(i)))
					continue;
				return false;
			}
			
		}
		return true;
		
	}

}
