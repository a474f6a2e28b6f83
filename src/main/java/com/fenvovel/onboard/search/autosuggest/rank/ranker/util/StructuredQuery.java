package com.fenvovel.onboard.search.autosuggest.rank.ranker.util;

import com.fenvovel.onboard.commons.datatypes.Address;

import org.apache.commons.lang.StringUtils;

public class StructuredQuery
{
    /**
     * <li> POI: the query only consists of POI name. </li>
     * <li> ADDRESS: the query only consists of Address. </li>
     * <li> COMBINED: the query consists of POI name and Address. </li>
     * 
     */
    public enum QueryType
    {
        POI, ADDRESS, COMBINED
    }

    private String poiName;
    private Address address;

    public StructuredQuery( String poiName, Address address )
    {
        this.poiName = poiName;
        this.address = address;
    }

    public String getPoiName()
    {
        return poiName;
    }

    public Address getAddress()
    {
        return address;
    }

    public QueryType getQueryType()
    {
        if ( StringUtils.isEmpty( poiName ) )
        {
            return QueryType.ADDRESS;
        }
        else if ( address == null )
        {
            return QueryType.POI;
        }
        else
        {
            return QueryType.COMBINED;
        }
    }

    @Override
    public String toString()
    {
        return "StructuredQuery [poiName=" + poiName + ", address=" + address + "]";
    }
}
