/*
 * Holds a pair of door-number regexes, an exact one and a looser fuzzy one, set once in the
 * constructor and read through getters; MatchedDoorNumber tries the exact one first and falls back
 * to the fuzzy one. Equality and hashing both cover just these two fields, with null equal to
 * null, so equal pairs hash alike and can serve as map or set keys.
 */
package com.fenvovel.query.knowledge.address.doornumber;

public class FuzzyPattern
{
    private DoorNumberRegex exactPattern;
    private DoorNumberRegex fuzzyPattern;
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ( ( exactPattern == null ) ? 0 : exactPattern.hashCode() );
        result = prime * result
                + ( ( fuzzyPattern == null ) ? 0 : fuzzyPattern.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        // Comparing classes rather than using instanceof keeps a subclass instance from equalling
        // a plain FuzzyPattern.
        if ( getClass() != obj.getClass() )
            return false;
        FuzzyPattern other = (FuzzyPattern) obj;
        if ( exactPattern == null )
        {
            if ( other.exactPattern != null )
                return false;
        }
        else if ( !exactPattern.equals( other.exactPattern ) )
            return false;
        if ( fuzzyPattern == null )
        {
            if ( other.fuzzyPattern != null )
                return false;
        }
        else if ( !fuzzyPattern.equals( other.fuzzyPattern ) )
            return false;
        return true;
    }

    public FuzzyPattern( DoorNumberRegex exactPattern, DoorNumberRegex fuzzyPattern )
    {
        this.exactPattern = exactPattern;
        this.fuzzyPattern = fuzzyPattern;
    }

    public DoorNumberRegex getExactPattern()
    {
        return exactPattern;
    }

    public DoorNumberRegex getFuzzyPattern()
    {
        return fuzzyPattern;
    }
    
    
} // end class FuzzyPattern
