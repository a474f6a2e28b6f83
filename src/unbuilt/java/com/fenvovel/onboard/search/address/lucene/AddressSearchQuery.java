/*
 * Mutable holder for one address search: the Lucene query together with the street regions it
 * covers, a type, a house number, the searcher to run it on and a number that defaults to
 * Integer.MAX_VALUE until set.
 */
package com.fenvovel.onboard.search.address.lucene;

import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.searchers.AbstractSearcher;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.search.Query;

public class AddressSearchQuery
{
    private Query luceneQuery;
    /**
     * A HashSet, so regions equal under StreetRegion's equals are kept once; the getter returns
     * this live set.
     */
    private Set<StreetRegion> subRegions = new HashSet<StreetRegion>();
    private String type;
    private String houseNumber;
    private AbstractSearcher indexSearcher;
    private int number = Integer.MAX_VALUE;

    public Query getLuceneQuery()
    {
        return luceneQuery;
    }

    public void setLuceneQuery(Query luceneQuery)
    {
        this.luceneQuery = luceneQuery;
    }

    public Set<StreetRegion> getStreetRegions()
    {
        return subRegions;
    }

    /**
     * A null region is ignored.
     */
    public void addStreetRegion(StreetRegion subRegion)
    {
        if (null != subRegion) {
            this.subRegions.add(subRegion);
        }
    }

    /**
     * A null collection is ignored, but null elements inside it are added, since HashSet permits
     * null.
     */
    public void addStreetRegion(Collection<StreetRegion> subRegions)
    {
        if (subRegions != null) {
            this.subRegions.addAll(subRegions);
        }
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getHouseNumber()
    {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber)
    {
        this.houseNumber = houseNumber;
    }

    public AbstractSearcher getIndexSearcher()
    {
        return indexSearcher;
    }

    public void setIndexSearcher(AbstractSearcher indexSearcher)
    {
        this.indexSearcher = indexSearcher;
    }

    public int getNumber()
    {
        return number;
    }

    public void setNumber(int number)
    {
        this.number = number;
    }
}
