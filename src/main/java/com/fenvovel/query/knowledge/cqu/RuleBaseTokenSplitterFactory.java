/*
 * Picks the token splitter for a query context. The locale's language and the current country's
 * two-letter code are mapped to an ISO 639-2/B code and parsed to a language, and a no-separator
 * splitter is built for that country and language. The context must have a current country,
 * because its code is read.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.commons.util.LanguageCode;

public class RuleBaseTokenSplitterFactory
{

    public static IRuleBaseTokenSplitter getRuleBaseTokenSplitter(QueryIdentifierContext queryInterpretationContext)
    {
        ACCountry curCountry = queryInterpretationContext.getCurrentCountry();
        String iso639_2 = queryInterpretationContext.getLocale().getLanguage();
        String iso3611 = curCountry.getIso2Name();
        String language6391 = LanguageCode.getISO6392BLanguageCode(iso639_2, iso3611);
        ACLanguage curLanguage = ACLanguage.parse(language6391);

        return new NoSeperatorRuleBaseTokenSplitterImpl(curCountry, curLanguage);

    }

}
