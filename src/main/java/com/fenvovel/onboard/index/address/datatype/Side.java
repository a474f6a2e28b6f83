/*
 * Left/right side value whose short forms are "+" and "-", with Default for anything else.
 */
package com.fenvovel.onboard.index.address.datatype;

/**
 * An enum to define the Left-Right side, with "+" and "-" as short values
 *
 */
public enum Side
{
    Left("+"), Right("-"), Default("");

    private String value;

    Side(String value)
    {
        this.value = value;
    }

    public static Side parse(String value)
    {

        // Words match case-insensitively and signs match exactly; null and any other text give
        // Default, so parse(toValue()) returns the original constant for all three.
        if ("+".equals(value) || "left".equalsIgnoreCase(value))
        {
            return Left;
        }
        else if ("-".equals(value) || "right".equalsIgnoreCase(value))
        {
            return Right;
        }
        return Default;
    }

    public static Side reverse(Side poi)
    {
        // Default maps to itself; a null argument throws NullPointerException from the switch.
        switch (poi)
        {
            case Left:
                return Right;
            case Right:
                return Left;
        }
        return Default;
    }

    public String toValue()
    {
        return this.value;
    }
}
