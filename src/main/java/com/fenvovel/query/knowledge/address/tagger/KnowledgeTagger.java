/*
 * Checks the country once and builds a sub-building tagger for it. Each non-blank query is handed
 * to that tagger, while null, empty or whitespace-only queries return null.
 */
package com.fenvovel.query.knowledge.address.tagger;

import com.fenvovel.address.common.datatype.ACCountry;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Provides facilities to tag full queries with address tokens.
 *
 */
public class KnowledgeTagger {

	private ACCountry country;
	private String query;
	
	private SubbuildingTaggerEfficient subTag;
	
	public KnowledgeTagger(ACCountry country){
		if (country==null)
			throw new IllegalArgumentException("Country cannot be null");
		this.country=country;
		subTag=new SubbuildingTaggerEfficient(this.country);
	}
	
	
	public KnowledgeTagResult tag(String query) {
		if (StringUtils.trimToNull(query)==null)
			return null;
		
		// step 1. tag sub building
		return subTag.tagSubbuilding(query);
	}
}
