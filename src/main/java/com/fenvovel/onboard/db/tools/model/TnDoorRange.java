/*
 * Carries the start and end house numbers of a range and its optional shape, set once in the
 * constructor with no setters. equals and hashCode compare the shape by the content of getPoints()
 * rather than by ShapePoints identity, so two separately loaded ranges with the same points match.
 */
package com.fenvovel.onboard.db.tools.model;

import com.fenvovel.onboard.index.address.datatype.ShapePoints;

/**
 * [start, end, shape] of a house number range, as compared between two databases. Two ranges are
 * equal when their start, end and shape points are.
 */
public class TnDoorRange
{
    private String start;

    private String end;

    /**
     * Null when the range has no shape.
     */
    private ShapePoints shapePoints;

    public TnDoorRange(String start, String end, ShapePoints shapePoints)
    {
        this.start = start;
        this.end = end;
        this.shapePoints = shapePoints;
    }

    public String getStart()
    {
        return start;
    }

    public String getEnd()
    {
        return end;
    }

    public ShapePoints getShapePoints()
    {
        return shapePoints;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof TnDoorRange))
            return false;

        TnDoorRange that = (TnDoorRange) o;

        if (start != null ? !start.equals(that.start) : that.start != null)
            return false;
        if (end != null ? !end.equals(that.end) : that.end != null)
            return false;
        // When either shape is null, the ranges are equal only if both are; a null shape never
        // matches one with empty points.
        if (shapePoints == null || that.shapePoints == null)
            return shapePoints == that.shapePoints;
        return shapePoints.getPoints().equals(that.shapePoints.getPoints());
    }

    @Override
    public int hashCode()
    {
        int result = start != null ? start.hashCode() : 0;
        result = 31 * result + (end != null ? end.hashCode() : 0);
        // Uses getPoints() just as equals does, so ranges equal by points hash alike; a null shape
        // adds 0.
        result = 31 * result + (shapePoints != null ? shapePoints.getPoints().hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "TnDoorRange{" +
            "start='" + start + '\'' +
            ", end='" + end + '\'' +
            ", shapePoints=" + (shapePoints != null ? shapePoints.getPoints() : null) +
            '}';
    }
}
