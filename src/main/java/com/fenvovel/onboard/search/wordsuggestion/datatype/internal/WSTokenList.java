package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One way of cutting a query into runs of tokens, read in order through its own cursor, as
 * WSSuggestPattern is. Call reset() to walk it again.
 */
public class WSTokenList
    implements Iterator<String>
{
    private List<String> tokens = new ArrayList<String>();
    private int index;
    
    public void add(String token)
    {
        tokens.add(token);
    }
    
    public int size()
    {
        return tokens.size();
    }
    
    public void reset()
    {
        index = 0;
    }
    
    @Override
    public boolean hasNext()
    {
        return index < tokens.size();
    }
    
    @Override
    public String next()
    {
        return tokens.get(index ++);
    }
    
    @Override
    public void remove()
    {
        // Do nothing
    }
    
    @Override
    public String toString()
    {
        return tokens.toString();
    }
}
