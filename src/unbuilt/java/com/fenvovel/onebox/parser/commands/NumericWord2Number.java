/*
 * Rewrites number words in the non-exact tokens of every path in the context as numerals, in
 * place. The language comes from the request locale, or, when there is none, from the current
 * region's official language.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.commons.analyzers.number.Text2NumberAdapter;
import com.fenvovel.onboard.commons.datatypes.Language;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.Iterator;
import java.util.List;

public class NumericWord2Number extends AbstractParserCommand
{
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context,
                             ResponseWrapper<ParserResponse> response)
            throws SearchFlowException
    {
        Language lang = Language.UNKNOWN;
        if (request.getRequest().getLocale() != null)
        {
            // The locale's language is turned into an ISO 639-2/B code before the Language lookup.
            lang = Language.getLanguage(LanguageCode.getISO6392BLanguageCodeFromLocale(request.getRequest().getLocale()
                    .getLanguage()));
        }
        else
        {
            lang = Language.getRegionOfficialLanguage(Region.getCurrentRegion());
        }

        Iterator<ParsedPath> iterator = context.getContext().getPathList().iterator();
        while (iterator.hasNext())
        {
            ParsedPath parsedPath = iterator.next();
            List<ParsedToken> tokens = parsedPath.getParsedTokenList();

            for (ParsedToken token : tokens)
            {
                // Tokens with exact tags keep their text; only the rest are converted.
                if (OneboxTagHelper.isExactTag(token.getTag()))
                {
                    continue;
                }
                String convertedToken = Text2NumberAdapter.numericWord2Number(token.getToken(), lang);
                // Both the raw and the normalized token are overwritten with the same converted
                // text, so later steps see the numeral in either form.
                token.setToken(convertedToken);
                token.setNormalizedToken(convertedToken);
            }

        }
    }
}
