/*
 * Answers whether a street name exists as a street record in a Lucene index. It uses one eagerly
 * built singleton that takes its IndexSearcher from the chain searcher when the class loads. Each
 * call builds an exact-term query and only asks whether any document matches.
 */
package com.fenvovel.query.knowledge.address.street;

import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.search.cose.common.utils.lucene.ExistsCollector;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class PopularStreetIdentifier
{
    
    private static PopularStreetIdentifier instance = new PopularStreetIdentifier();
    
    private IndexSearcher indexSearcher;
    
    public static PopularStreetIdentifier getInstance()
    {
        return instance;
    }
    
    private PopularStreetIdentifier()
    {
        indexSearcher = SearcherFactory.getChainSearcher().getIndexSearcher();
    }
    
    public boolean identifyPopularStreet(String streetName) throws IOException
    {
        ExistsCollector collector = new ExistsCollector();
        Query query = buildQuery(streetName);
        indexSearcher.search(query, collector);
        return collector.exists();
    }
    
    private Query buildQuery(String streetName)
    {
        BooleanQuery query = new BooleanQuery();
        // The whole lowercased name is a single unanalysed term, so it must equal the indexed name
        // value exactly; a null streetName throws here.
        query.add(new TermQuery(new Term("name",streetName.toLowerCase())), BooleanClause.Occur.MUST);
        query.add(new TermQuery(new Term("type","street")), BooleanClause.Occur.MUST);
        
        return query;
    }
}
