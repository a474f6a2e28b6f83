/*
 * Answers country-name lookups from a set of index terms that is loaded from the admin searcher's
 * country field on the first lookup call. lookup picks prefix or exact matching from the context
 * flag, scans every loaded name, and adds a COUNTRY entry for each match to the context's result
 * set. It returns whether anything matched. Each entry carries the name as both normalized and
 * original word, with an empty language.
 */
package com.fenvovel.onboard.search.knowledge.geodict.impl;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.StringMatchType;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.knowledge.geodict.DictEntry;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CountryDic implements Dic {

	/**
	 * Holds the empty set from the constructor until the first lookup replaces it with the loaded
	 * terms.
	 */
	private Set<String> nameSet;
	/**
	 * Flipped by the first lookup so the term load runs once per instance.
	 */
	private boolean isInitialized = false;

	public CountryDic() {
		nameSet = new LinkedHashSet<>();
	}
	
	@Override
	public boolean lookup(DicLookupContext context) {
		
		if(!isInitialized) {
			nameSet = loadCountryNameSet();
			isInitialized = true;
		}
		
		if(context.isPrefixQuery()) {
			return lookupPrefix(context, nameSet);
		}
		
		return lookup(context, nameSet);
	}

	/**
	 * Matching is a case-sensitive startsWith over every name: the query "Ger" matches "Germany"
	 * but not "Georgia" or "germany".
	 */
	private boolean lookupPrefix(DicLookupContext context, Set<String> nameSet) {
		boolean hit = false;
		for(String name:nameSet) {
			if(name.startsWith(context.getQuery())) {
				hit = true;
				DictEntry entry = new DictEntry();
				entry.setNormalizedWord(name);
				entry.setOriginalWord(name);
				entry.setLang("");
				entry.setEntryType(Tag.COUNTRY);
				entry.setMatchType(StringMatchType.PREFIX);
				context.addResult(entry);
			}
		}
		return hit;
	}

	/**
	 * Exact matching uses String.equals, so case and spacing must agree with the indexed term.
	 */
	private boolean lookup(DicLookupContext context, Set<String> nameSet) {
		boolean hit = false;
		for(String name:nameSet) {
			if(name.equals(context.getQuery())) {
				hit = true;
				DictEntry entry = new DictEntry();
				entry.setNormalizedWord(name);
				entry.setOriginalWord(name);
				entry.setLang("");
				entry.setEntryType(Tag.COUNTRY);
				entry.setMatchType(StringMatchType.EXACT);
				context.addResult(entry);
				context.addResult(entry);
			}
		}
		return hit;
	}

	@Override
	public List<DictEntry> retrieveOriginalWord(DictEntry entry) {
		//No need to retrieve original word for country dict now
		return new ArrayList<>();
	}
	
	private Set<String> loadCountryNameSet() {
		// Passes Integer.MAX_VALUE as the term limit for the country field.
		return SearcherFactory.getAdminSearcher().getTermTextByField(AddressSchema.STR_INDEXED_COUNTRY.getField(), Integer.MAX_VALUE);
	}

	@Override
	public int getGeohashLengthForLocalEntity(Tag type) {
		return -1;
	}

}
