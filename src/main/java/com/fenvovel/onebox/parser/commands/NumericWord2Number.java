/*
 * Rewrites the text of every non-exact token in every path through
 * Text2NumberAdapter.numericWord2Number and stores the result as both its token and its normalized
 * token. The language comes from the request locale, or from the current region's official
 * language when the locale is null.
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

public class NumericWord2Number extends AbstractParserCommand {
	@Override
	protected void doExecute(RequestWrapper<ParserRequest> request,
			ContextWrapper<ParserContext> context,
			ResponseWrapper<ParserResponse> response)
			throws SearchFlowException {
		Language language;

		if(request.getRequest().getLocale()!=null){
			// The locale's language is mapped to an ISO 639-2/B code before the Language lookup.
			language = Language.getLanguage(LanguageCode.getISO6392BLanguageCodeFromLocale(request.getRequest().getLocale().getLanguage()));
		}else{
			language = Language.getRegionOfficialLanguage(Region.getCurrentRegion());
		}


		for (ParsedPath path : context.getContext().getPathList()) {
			for (ParsedToken token : path.getParsedTokenList()) {
				// Tokens with an exact tag are left unchanged; all other tokens are converted.
				if (OneboxTagHelper.isExactTag(token.getTag()))
					continue;
				String numberToken = Text2NumberAdapter.numericWord2Number(
						token.getToken(), language);
				// Setting both fields keeps the raw and normalized forms the same for the steps
				// that follow.
				token.setToken(numberToken);
				token.setNormalizedToken(numberToken);
			}
		}
	}
}
