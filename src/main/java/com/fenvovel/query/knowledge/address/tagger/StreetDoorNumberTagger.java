/*
 * Fetches a country's street prefix and suffix lists from that country's knowledge repository
 * once, at construction, and keeps them in fields; tag returns the result object it receives
 * without changing it.
 */
package com.fenvovel.query.knowledge.address.tagger;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.List;

class StreetDoorNumberTagger
{   
    String query;
    private ACCountry country;
    private List<RootAliasContainer> streetPrefix;
    private List<RootAliasContainer> streetSuffix;
    
    public StreetDoorNumberTagger(ACCountry c)
    {
        this.country = c;
        // The repository is selected by the country's ISO3 name, so the prefix and suffix lists
        // match the given country.
        KnowledgeRepository repo = KnowledgeRepositoryFactory.getKnowledgeRepository(c.getIso3Name());
        this.streetPrefix = repo.getStreetPrefixList();
        this.streetSuffix = repo.getStreetSuffixList();        
    }
    
    public KnowledgeTagResult tag(KnowledgeTagResult tagResults)
    {        
        // Hands back the same object it was given, not a copy.
        return tagResults;
    }
}
