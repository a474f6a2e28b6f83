package com.fenvovel.onboard.commons.utils.border;

import com.fenvovel.search.knowledge.datatype.BorderType;

public class BorderUtils
{
    /**
     * base distance
     */
    private static final int BASE_DISTANCE = 10000;

    /**
     * open border rate
     */
    private static final double OPEN_COUNTRY_RATE = 1.0d;

    /**
     * partial border rate
     */
    private static final double PARTIAL_OPEN_COUNTRY_RATE = 1.4d;

    /**
     * closed border rate
     */
    private static final double CLOSED_COUNTRY_RATE = 10.0d;


    /**
     * convert physical distance to score distance
     *
     * @param physicalDistance physicalDistance
     * @param borderType       borderType
     * @return scoreDistance
     */
    public static double calcScoreDistance (Double physicalDistance, BorderType borderType)
    {
        // A null borderType throws NullPointerException here, as does a null physicalDistance in
        // any listed case.
        switch (borderType)
        {
            case OPEN:
                return physicalDistance * OPEN_COUNTRY_RATE;
            case PARTIAL:
                // The base is added before scaling, so even zero distance scores 14000; 5000
                // scores (5000 + 10000) * 1.4 = 21000, and CLOSED gives 150000.
                return (physicalDistance + BASE_DISTANCE) * PARTIAL_OPEN_COUNTRY_RATE;
            case CLOSED:
                return (physicalDistance + BASE_DISTANCE) * CLOSED_COUNTRY_RATE;
        }

        // Border types not listed keep their physical distance.
        return physicalDistance;
    }
}
