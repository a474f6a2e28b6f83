/*
 * Dictionary that matches nothing: lookup returns false without touching the context,
 * retrieveOriginalWord returns an empty list, and the geohash length is always -1.
 */
package com.fenvovel.onboard.search.knowledge.geodict.impl;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.knowledge.geodict.DictEntry;

import java.util.ArrayList;
import java.util.List;

public class DoorDic implements Dic {

	@Override
	public boolean lookup(DicLookupContext context) {
		return false;
	}

	@Override
	public List<DictEntry> retrieveOriginalWord(DictEntry entry) {
		return new ArrayList<>();
	}

	@Override
	public int getGeohashLengthForLocalEntity(Tag type) {
		return -1;
	}

}
