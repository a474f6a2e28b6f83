/*
 * Contract for comparing an added (candidate) name with an input name under a country and
 * language, yielding a Score.
 */
package com.fenvovel.onboard.search.address.score;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;

public interface IScorer
{
    Score calcScore(ACCountry country, ACLanguage locale, NormalizeName addedName, NormalizeName inputName);
}
