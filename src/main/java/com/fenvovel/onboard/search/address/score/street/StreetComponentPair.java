package com.fenvovel.onboard.search.address.score.street;

/**
 * <code>StreetComponentPair</code> combines two components; comparing the equality of two instances
 * of it; and providing its hashcode;
 */
public class StreetComponentPair
{
    /** the two paired components */
    public StreetScoreComponent[] c = new StreetScoreComponent[2];
    
    public StreetComponentPair(StreetScoreComponent component1, StreetScoreComponent component2)
    {
        this.c[0] = component1;
        this.c[1] = component2;
    }
    
    @Override
    public int hashCode()
    {
        // Product of the two primes, e.g. 2 * 17 = 34, so (a, b) and (b, a) share a hash while
        // equals still tells them apart by order.
        return c[0].getRepNumber() * c[1].getRepNumber();
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof StreetComponentPair == false)
        {
            return false;
        }
        return c[0] == ((StreetComponentPair)obj).c[0]
                && c[1] == ((StreetComponentPair)obj).c[1];
    }
    
    
}
