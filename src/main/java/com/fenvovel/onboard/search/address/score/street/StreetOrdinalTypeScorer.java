/*
 * Scores two streets' ordinal types all or nothing: 1 when they are equal and 0 otherwise.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;

public class StreetOrdinalTypeScorer {
	public float calculateScore(ACCountry country, ACLanguage language, Street streetInQuery, Street streetNeedScore)
    {
        // equals is called on the query street's value, so that ordinal type must be non-null.
        if (streetInQuery.getOrdinalType().equals(streetNeedScore.getOrdinalType()))
        {
            return 1.0f;
        }
        else
        {
            return 0.0f;
        }
    }
}
