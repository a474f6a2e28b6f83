package com.fenvovel.onboard.search.address.score.street;

/**
 * <code>StreetComponentMatchPair</code> combines four components, the prefix and suffix components
 * of the street in the query and of the street being scored, in that order; comparing the equality
 * of two instances of it; and providing its hashcode;
 */
public class StreetComponentMatchPair
{
    /** the four paired components */
    public StreetScoreComponent[] c = new StreetScoreComponent[4];
    
    public StreetComponentMatchPair(StreetScoreComponent component1, StreetScoreComponent component2,
            StreetScoreComponent component3, StreetScoreComponent component4)
    {
        this.c[0] = component1;
        this.c[1] = component2;
        this.c[2] = component3;
        this.c[3] = component4;
    }
    
    @Override
    public int hashCode()
    {
        // The product of the first pair's primes, then of the second pair's, as in StreetComponentPair.
        return 31 * (c[0].getRepNumber() * c[1].getRepNumber()) + c[2].getRepNumber() * c[3].getRepNumber();
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof StreetComponentMatchPair == false)
        {
            return false;
        }
        StreetComponentMatchPair other = (StreetComponentMatchPair) obj;
        return c[0] == other.c[0] && c[1] == other.c[1] && c[2] == other.c[2] && c[3] == other.c[3];
    }
}
