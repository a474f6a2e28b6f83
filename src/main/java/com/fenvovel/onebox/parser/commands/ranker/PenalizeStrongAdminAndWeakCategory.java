/*
 * Adds a fixed 1.5 to the score of each path from a module whose name contains "admin" when one of
 * its brand tokens is a weak category for the request's language and country. isSkipped turns the
 * step off when the request has no locale or language, or when uncertain-admin handling is
 * disabled in OneboxConfig.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class PenalizeStrongAdminAndWeakCategory extends RankerSubCommand {
	
	@Override
	protected void doExecute(RequestWrapper<ParserRequest> request,
			ContextWrapper<ParserContext> context,
			ResponseWrapper<ParserResponse> response)
			throws SearchFlowException {
		List<ParsedPath> paths = context.getContext().getPathList();
		for(ParsedPath path :paths){
			// StringUtils.contains returns false for a null module, so such paths are passed over.
			if(!StringUtils.contains(path.getModule(), "admin")){
				continue;
			}
			// The language always comes from the request locale. The country starts from the
			// locale's ISO3 code and is replaced by the first country that knowledge attached to
			// the path, if there is one.
			ACLanguage acLanguage = ACLanguage.parse(request.getRequest().getLocale().getLanguage());
			ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(
					request.getRequest().getLocale().getISO3Country());
			if (CollectionUtils.isNotEmpty(path.getCountryFromKnowledge())) {
				acCountry = path.getCountryFromKnowledge().get(0);
			} 
			
			for(ParsedToken token : path.getParsedTokenList()){
				//if brand token in strong admin module, and this token contains weak category, penalty this one!
				if(token.getTag().equals(Tag.BRAND) 
						&& OneboxRankerConstant.isWeekCategoryFromKnowledge(token.getToken(), acLanguage, acCountry)){
					path.setScore(path.getScore() + 1.5);
					path.getScoreLog().add(getClass().getSimpleName(), 1.5);
					// The break keeps the penalty to a single 1.5 per path even when several brand
					// tokens are weak categories.
					break;
				};
			}
		}
	}
	
	@Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response) {
        if(request.getRequest().getLocale() == null || request.getRequest().getLocale().getLanguage() == null || !OneboxConfig.needUncertainAdminHandling()) {
            return true;
        }
        return false;
    }
}
