package com.fenvovel.entity.service.commons.v4.datatypes;

import java.util.ArrayList;
import java.util.List;

public enum FacetType
{
    /**
     * If the value all is set for this parameter then all the details will be returned.
     */
    all,

    /**
     * Request Overview details
     */
    overview,

    /**
     * Request open hours details
     */
    open_hours,
    
    /**
     * Request gas price details
     */
    gas_price,
 
    /**
     * Request parking rate details
     */
    parking_rate,
    /**
     * Request parking details
     */
    parking,
    
 
    /**
     * Request theater details
     */
    theater,
    
    /**
     * Request rating details
     */
    rating,

    /**
     * Request extra attributes
     */
    extra_attributes,

    /**
     * Request edge details
     */
    edges,

    /**
     * Request reviews
     */
    reviews,

    /**
     * Request price level
     */
    price_level,
    
    /**
     * Return related entity
     */
    related_entities,

    michelin,
   
    wcity,
    
    ev_connectors,

    payment,

    access;
    
    /**
     * Returns null rather than throwing for an unknown name. Matching is exact and case-sensitive,
     * so "Overview" gives null. A null name throws NullPointerException, which is not caught here.
     */
    public static FacetType fromString(String facet)
    {
        FacetType result = null;
        try
        {
            result = FacetType.valueOf(facet);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Drops unknown names and keeps input order and duplicates. The list passed in must not be
     * null.
     */
    public static List<FacetType> fromString(List<String> facets)
    {
        List<FacetType> result = new ArrayList<FacetType>();
        for(String facet : facets)
        {
            if(fromString(facet) != null)
            {
                result.add(fromString(facet));
            }
        }
        
        return result;
    }
   
    /**
     * A list holding all matches every facet, so checks go through here rather than through
     * List.contains directly.
     */
    public static boolean contains(List<FacetType> facets, FacetType facet)
    {
        if(facets.contains(all))
        {
            return true;
        }
        return facets.contains(facet);
    }
}
