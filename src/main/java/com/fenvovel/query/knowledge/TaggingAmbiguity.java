/*
 * Holds three ambiguity amounts for a tagging: unknown doors, unknown street types and unknown
 * directions. Each is 0.0 until set, and the three are summed into one score.
 */
package com.fenvovel.query.knowledge;

/**
 * This class used to store tagging ambiguity like unknownDoorAmbiguity, unknownStreetTypeAmbiguity 
 *
 */
public class TaggingAmbiguity
{
    /**
     * Shared instance whose amounts are all 0.0, so its score is 0.0 as long as no setter is
     * called on it.
     */
    public static TaggingAmbiguity EMPTY_AMBIGUITY=new TaggingAmbiguity(); 
    private double unknownDoorAmbiguity;

    private double unknownStreetTypeAmbiguity;
    private double unknownDirectionAmbiguity;

    public double getUnknownDoorAmbiguity()
    {
        return this.unknownDoorAmbiguity;
    }

    public void setUnknownDoorAmbiguity(double unknownDoorAmbiguity)
    {
        this.unknownDoorAmbiguity = unknownDoorAmbiguity;
    }

    public double getUnknownStreetTypeAmbiguity()
    {
        return this.unknownStreetTypeAmbiguity;
    }

    public void setUnknownStreetTypeAmbiguity(double unknownStreetTypeAmbiguity)
    {
        this.unknownStreetTypeAmbiguity = unknownStreetTypeAmbiguity;
    }
    
    /**
     * Plain unweighted, unclamped sum. For example, door 0.2, street type 0.3 and direction 0 give
     * 0.5.
     */
    public double getAmbiguityScore()
    {
        return unknownDoorAmbiguity+unknownStreetTypeAmbiguity+unknownDirectionAmbiguity;
    }

    public double getUnknownDirectionAmbiguity()
    {
        return this.unknownDirectionAmbiguity;
    }

    public void setUnknownDirectionAmbiguity(double unknownDirectionAmbiguity)
    {
        this.unknownDirectionAmbiguity = unknownDirectionAmbiguity;
    }
}
