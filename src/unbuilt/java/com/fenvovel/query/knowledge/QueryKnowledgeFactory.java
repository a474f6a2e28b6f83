/*
 * Declares one getter per query-knowledge component, so calling code can obtain all six components
 * from a single factory without naming their implementation classes.
 */
package com.fenvovel.query.knowledge;

import com.fenvovel.query.knowledge.address.ChineseStreetSZMIdentifier;
import com.fenvovel.query.knowledge.address.TnGeoAreaFetcher;

public abstract class QueryKnowledgeFactory {
	public abstract PlaceQueryIdentifier getPlaceQueryIdentifier();
	
	public abstract AddressQueryIdentifer getAddresQueryIdentifer();
	
	public abstract WholeQueryIdentifier getWholeQueryIdentifer();
	
	public abstract AddressLookup getAddresLookup();
	
	public abstract TnGeoAreaFetcher getTnGeoAreaFetcher();
	
	public abstract ChineseStreetSZMIdentifier getChineseStreetSZMIdentifier();
}
