/*
 * Captures the parts of one input door string as split by a matched door-number pattern: the
 * sequential part, the prefix, the suffix, and the prefix and suffix without their fuzzy part. The
 * two-argument constructor takes these from the pattern's own regex and the three-argument one
 * from the fuzzy regex of a FuzzyPattern. Either way they are computed once and returned by the
 * plain getters. The getters that take a door number instead re-split another string with the same
 * regexes, and isFuzzy reports which constructor built the object.
 */
package com.fenvovel.query.knowledge.address.doornumber;

import java.security.InvalidParameterException;

public class MatchedDoorNumber
{
    /**
     * Identity of the matched pattern; equals compares it by reference, not by equals.
     */
    private DoorNumberPattern pattern;
    /**
     * Null when built by the two-argument constructor; its presence is what isFuzzy tests.
     */
    private FuzzyPattern fuzzyPattern;
    private String inputDoor;
    
    /**
     * The five fields below are derived from inputDoor in the constructor and never written
     * afterwards, so they always describe the original input.
     */
    private String sequentialPart;
    private String prefix;
    private String suffix;
    private String prefixWithoutFuzzyPart;
    private String suffixWithoutFuzzyPart;
    
    /**
     * Mixes all eight fields with the usual multiply-by-31 scheme; since equals compares the same
     * fields, equal objects get the same hash.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( fuzzyPattern == null ) ? 0 : fuzzyPattern.hashCode() );
        result = prime * result
                + ( ( inputDoor == null ) ? 0 : inputDoor.hashCode() );
        result = prime * result + ( ( pattern == null ) ? 0 : pattern.hashCode() );
        result = prime * result + ( ( prefix == null ) ? 0 : prefix.hashCode() );
        result = prime
                * result
                + ( ( prefixWithoutFuzzyPart == null ) ? 0
                        : prefixWithoutFuzzyPart.hashCode() );
        result = prime * result
                + ( ( sequentialPart == null ) ? 0 : sequentialPart.hashCode() );
        result = prime * result + ( ( suffix == null ) ? 0 : suffix.hashCode() );
        result = prime
                * result
                + ( ( suffixWithoutFuzzyPart == null ) ? 0
                        : suffixWithoutFuzzyPart.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( getClass() != obj.getClass() )
            return false;
        MatchedDoorNumber other = (MatchedDoorNumber) obj;
        if ( fuzzyPattern == null )
        {
            if ( other.fuzzyPattern != null )
                return false;
        }
        else if ( !fuzzyPattern.equals( other.fuzzyPattern ) )
            return false;
        if ( inputDoor == null )
        {
            if ( other.inputDoor != null )
                return false;
        }
        else if ( !inputDoor.equals( other.inputDoor ) )
            return false;
        // Reference comparison: two matches built with different DoorNumberPattern instances are
        // never equal.
        if ( pattern != other.pattern )
            return false;
        if ( prefix == null )
        {
            if ( other.prefix != null )
                return false;
        }
        else if ( !prefix.equals( other.prefix ) )
            return false;
        if ( prefixWithoutFuzzyPart == null )
        {
            if ( other.prefixWithoutFuzzyPart != null )
                return false;
        }
        else if ( !prefixWithoutFuzzyPart.equals( other.prefixWithoutFuzzyPart ) )
            return false;
        if ( sequentialPart == null )
        {
            if ( other.sequentialPart != null )
                return false;
        }
        else if ( !sequentialPart.equals( other.sequentialPart ) )
            return false;
        if ( suffix == null )
        {
            if ( other.suffix != null )
                return false;
        }
        else if ( !suffix.equals( other.suffix ) )
            return false;
        if ( suffixWithoutFuzzyPart == null )
        {
            if ( other.suffixWithoutFuzzyPart != null )
                return false;
        }
        else if ( !suffixWithoutFuzzyPart.equals( other.suffixWithoutFuzzyPart ) )
            return false;
        return true;
    }

    /**
     * Requires a non-null pattern, since its regex is dereferenced at once to split inputDoor;
     * fuzzyPattern stays null, so isFuzzy returns false.
     */
    public MatchedDoorNumber( DoorNumberPattern pattern, String inputDoor )
    {
        this.pattern = pattern;
        this.inputDoor = inputDoor;
        
        this.sequentialPart = this.pattern.getPattern().getSequentialPart( inputDoor );
        this.prefix = this.pattern.getPattern().getPrefix( inputDoor );
        this.suffix = this.pattern.getPattern().getSuffix( inputDoor );
        this.prefixWithoutFuzzyPart = this.pattern.getPattern().getPrefixWithoutFuzzyPart( inputDoor );
        this.suffixWithoutFuzzyPart = this.pattern.getPattern().getSuffixWithoutFuzzyPart( inputDoor );
    }
    
    /**
     * Splits inputDoor with the fuzzy regex only, never the exact one or the pattern's own regex;
     * pattern is stored just for getPattern and equality, and fuzzyPattern must be non-null.
     */
    public MatchedDoorNumber( DoorNumberPattern pattern, FuzzyPattern fuzzyPattern, String inputDoor )
    {
        this.pattern = pattern;
        this.fuzzyPattern = fuzzyPattern;
        this.inputDoor = inputDoor;
        
        this.sequentialPart = this.fuzzyPattern.getFuzzyPattern().getSequentialPart( inputDoor );
        this.prefix = this.fuzzyPattern.getFuzzyPattern().getPrefix( inputDoor );
        this.suffix = this.fuzzyPattern.getFuzzyPattern().getSuffix( inputDoor );
        this.prefixWithoutFuzzyPart = this.fuzzyPattern.getFuzzyPattern().getPrefixWithoutFuzzyPart( inputDoor );
        this.suffixWithoutFuzzyPart = this.fuzzyPattern.getFuzzyPattern().getSuffixWithoutFuzzyPart( inputDoor );
    }

    public DoorNumberPattern getPattern()
    {
        return pattern;
    }

    /**
     * True only for objects built with the three-argument constructor.
     */
    public boolean isFuzzy()
    {
        return ( null != fuzzyPattern );
    }
    public String getOriginalDoorNumber()
    {
        return inputDoor;
    }
    
    public String getSequentialPart()
    {
        return sequentialPart;
    }
    
    public String getPrefix()
    {
        return prefix;
    }
    
    /**
     * Re-splits another door number rather than returning the cached value. For a fuzzy match the
     * exact regex is tried first, so a string accepted by both is split the exact way; a non-fuzzy
     * match uses only the pattern's regex.
     */
    public String getPrefixWithoutFuzzyPart( String doorNumber )
    {
        if ( this.isFuzzy() )
        {
            if ( this.fuzzyPattern.getExactPattern().matches( doorNumber ) )
            {
                return this.fuzzyPattern.getExactPattern().getPrefixWithoutFuzzyPart( doorNumber );
            }
            else if ( this.fuzzyPattern.getFuzzyPattern().matches( doorNumber ) )
            {
                return this.fuzzyPattern.getFuzzyPattern().getPrefixWithoutFuzzyPart( doorNumber );
            }
        }
        else
        {
            if ( this.pattern.getPattern().matches( doorNumber ) )
            {
                return this.pattern.getPattern().getPrefixWithoutFuzzyPart( doorNumber );
            }
        }
        // Reached when no applicable regex matches, including a fuzzy match whose exact and fuzzy
        // regexes both reject the string; callers get an unchecked InvalidParameterException
        // rather than null.
        throw new InvalidParameterException( "door number [" + doorNumber + "] is not matched" );
    }

    public String getPrefixWithoutFuzzyPart()
    {
        return prefixWithoutFuzzyPart;
    }

    public String getSuffix()
    {
        return suffix;
    }

    public String getSuffixWithoutFuzzyPart()
    {
        return suffixWithoutFuzzyPart;
    }

    /**
     * Same selection order and failure as the prefix version above, returning the suffix without
     * its fuzzy part.
     */
    public String getSuffixWithoutFuzzyPart( String doorNumber )
    {
        if ( this.isFuzzy() )
        {
            if ( this.fuzzyPattern.getExactPattern().matches( doorNumber ) )
            {
                return this.fuzzyPattern.getExactPattern().getSuffixWithoutFuzzyPart( doorNumber );
            }
            else if ( this.fuzzyPattern.getFuzzyPattern().matches( doorNumber ) )
            {
                return this.fuzzyPattern.getFuzzyPattern().getSuffixWithoutFuzzyPart( doorNumber );
            }
        }
        else
        {
            if ( this.pattern.getPattern().matches( doorNumber ) )
            {
                return this.pattern.getPattern().getSuffixWithoutFuzzyPart( doorNumber );
            }
        }
        throw new InvalidParameterException( "door number [" + doorNumber + "] is not matched" );
    }
    
    
}
