package com.fenvovel.entity.category;

/**
 * Data region of the category tables; the names follow the index regions.
 */
public enum Region {
    NA, EU, SA, ANZ, MEA, AF, CN, TR, IL, TW, KR, SEA
}
