package com.fenvovel.entity.service.model.common;

/**
 * The comments give MEA's area as including Africa, which AF also covers on its own.
 */
public enum Region
{
    /**
     * North America
     */
    NA,
    /**
     * Europe
     */
    EU,
    /**
     * South America
     */
    SA,
    /**
     * Australia and New Zealand
     */
    ANZ,
    /**
     * Middle East and Africa
     */
    MEA,
    /**
     * Africa
     */
    AF,
    /**
     * China
     */
    CN,
    /**
     * Turkey
     */
    TR,
    /**
     * Israel
     */
    IL,
    /**
     * Taiwan
     */
    TW,
    /**
     * Korea
     */
    KR,
    /**
     * Southeast Asia
     */
    SEA
}
