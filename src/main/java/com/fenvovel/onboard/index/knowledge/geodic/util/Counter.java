/*
 * Counts occurrences of string keys in a HashMap of MutableInteger holders, so repeated puts
 * increment a holder in place.
 */
package com.fenvovel.onboard.index.knowledge.geodic.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Counter
{
    private Map<String, MutableInteger> countMap = new HashMap<String, MutableInteger>();
    
    /**
     * The first put of a key only creates its holder, and later puts increment it.
     */
    public void put(String s)
    {
	MutableInteger integer = countMap.get(s);
	if (null != integer)
	{
	    integer.increment();
	}
	else
	{
	    countMap.put(s, new MutableInteger());
	}
    }
    
    /**
     * Unseen keys read as 0 rather than null.
     */
    public Integer get(String s)
    {
	MutableInteger integer = countMap.get(s);
	if (null!=integer)
	{
	    return integer.get();
	}
	else
	{
	    return 0;
	}
    }
    
    public Set<String> keySet()
    {
	return countMap.keySet();
    }
    
    public boolean containsKey(String s)
    {
	return countMap.containsKey(s);
    }
    
    public void clear()
    {
	countMap.clear();
    }
    
}
