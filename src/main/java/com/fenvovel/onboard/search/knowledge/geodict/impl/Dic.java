/*
 * Contract shared by the geo dictionaries: lookup fills the context's results and reports a hit,
 * retrieveOriginalWord expands one entry, and a geohash length is given per tag.
 */
package com.fenvovel.onboard.search.knowledge.geodict.impl;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.knowledge.geodict.DictEntry;

import java.util.List;

public interface Dic {

	public boolean lookup(DicLookupContext context);
	public List<DictEntry> retrieveOriginalWord(DictEntry entry);
	public int getGeohashLengthForLocalEntity(Tag type);
}
