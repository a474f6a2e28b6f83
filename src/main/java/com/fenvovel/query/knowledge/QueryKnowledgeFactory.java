/*
 * Abstract factory with seven abstract getters, one per query knowledge component, so callers can
 * get identifiers, taggers, lookups and fetchers without naming concrete classes.
 * OnboardQueryKnowledgeFactory is one subclass.
 */
package com.fenvovel.query.knowledge;

import com.fenvovel.query.knowledge.address.ChineseStreetSZMIdentifier;
import com.fenvovel.query.knowledge.address.TnGeoAreaFetcher;

public abstract class QueryKnowledgeFactory
{
    public abstract PlaceQueryIdentifier getPlaceQueryIdentifier();

    public abstract AddressQueryIdentifer getAddresQueryIdentifer();

    public abstract WholeQueryIdentifier getWholeQueryIdentifer();

    public abstract AddressLookup getAddresLookup();
    
    public abstract HumanTagger getHumanTagger();
    
    public abstract TnGeoAreaFetcher getTnGeoAreaFetcher();
    
    public abstract ChineseStreetSZMIdentifier getChineseStreetSZMIdentifier();
}
