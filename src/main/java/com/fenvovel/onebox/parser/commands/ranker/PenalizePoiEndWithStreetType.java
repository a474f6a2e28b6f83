/*
 * For Chinese-language requests in the CN region, raises the score of paths whose first BRAND
 * token also appears in the path list as a STREET token ending in a standardized street suffix.
 * Paths from the "whole" or "cose" modules get a fixed +2, but only for POI_NAME brands with a low
 * knowledge POI score. Paths from "maxent" modules instead get the score of the first path holding
 * that street token. isSkipped gates the command; doExecute updates the context paths in place.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class PenalizePoiEndWithStreetType extends RankerSubCommand
{

	/**
	 * Added to the score, not multiplied; for example 1.5 becomes 3.5.
	 */
	private static final double SCORE_PENALIZE  = 2;
	/**
	 * Inclusive: a knowledge POI score of exactly 0.1 still qualifies.
	 */
	private static final double KNOWLEDGE_POI_LOW_CONFIDENCE = 0.1;

	@Override
	protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context,
							 ResponseWrapper<ParserResponse> response) throws SearchFlowException
	{
		List<ParsedPath> pathList = context.getContext().getPathList();
		for (ParsedPath path : pathList)
		{
			// "whole" must match exactly, while "cose" is a substring test. A module containing
			// both "cose" and "maxent" takes only this branch.
			if (StringUtils.isNotEmpty(path.getModule())
					&& (path.getModule().equals("whole")
					|| path.getModule().contains("cose")))
			{
				List<ParsedToken> tokenList = path.getParsedTokenList();
				String brandToken = null;
				TokenType tokenType = null;
				// Only the first BRAND token is considered; later BRAND tokens are ignored.
				for (ParsedToken token : tokenList)
				{
					if (token.getTag() == Tag.BRAND)
					{
						brandToken = token.getToken();
						tokenType =token.getSubTagType();
						break;
					}
				}
				if (StringUtils.isNotEmpty(brandToken) && tokenType == TokenType.POI_NAME)
				{
					if (path.getKnowledgePoiScore() <= KNOWLEDGE_POI_LOW_CONFIDENCE && isPoiNameEndWithStreetType(brandToken, pathList))
					{
						path.setScore(path.getScore() + SCORE_PENALIZE);
					}
				}
			}
			else if (StringUtils.isNotEmpty(path.getModule())
					&& (path.getModule().contains("maxent")))
			{
				List<ParsedToken> tokenList = path.getParsedTokenList();
				String brandToken = null;
				for (ParsedToken token : tokenList)
				{
					if (token.getTag() == Tag.BRAND)
					{
						brandToken = token.getToken();
						break;
					}
				}
				if (StringUtils.isNotEmpty(brandToken) && isPoiNameEndWithStreetType(brandToken, pathList) )
				{
					// Reads the street path's current score, which may already include an addition
					// made earlier in this same loop.
					path.setScore(path.getScore() + getStreetScore(brandToken, pathList));
				}

			}
		}
	}

	@Override
	protected boolean isSkipped(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context,
								ResponseWrapper<ParserResponse> response)
	{
		Locale locale = request.getRequest().getLocale();
		// A missing locale or language means the command is not skipped, so it runs whatever the
		// region.
		if (locale == null || locale.getLanguage() == null)
		{
			return false;
		}

		ACLanguage language = ACLanguage.parse(request.getRequest().getLocale().getLanguage());
		// Skipped unless the region is CN and the locale language parses to CHINESE.
		return Region.getCurrentRegion() != Region.CN || language != ACLanguage.CHINESE;
	}



	/**
	 * Scans every path, including the brand's own. A match needs a STREET token equal to the brand
	 * ignoring case, a non-empty suffix from the China/Chinese standardization cache, and a brand
	 * ending in that suffix, which is a case-sensitive test.
	 */
	private boolean isPoiNameEndWithStreetType(String brandToken, List<ParsedPath> pathList)
	{
		for (ParsedPath parsedPath : pathList)
		{
			for (ParsedToken parsedToken : parsedPath.getParsedTokenList())
			{

				if (parsedToken.getTag() == Tag.STREET && parsedToken.getToken().equalsIgnoreCase(brandToken))
				{
					Street std = StdCacheManager.getRegionCache(ACCountry.CHINA, ACLanguage.CHINESE).getStdStreet(brandToken);
					if (StringUtils.isNotEmpty(std.getSuffixStreetType()) && brandToken.endsWith(std.getSuffixStreetType()))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the score of the first path whose STREET token matches the brand ignoring case, or
	 * 0. It does not repeat the suffix check, so the path found may differ from the one that
	 * passed it.
	 */
	private double getStreetScore(String brandToken, List<ParsedPath> pathList)
	{
		for (ParsedPath parsedPath : pathList)
		{
			for (ParsedToken parsedToken : parsedPath.getParsedTokenList())
			{

				if (parsedToken.getTag() == Tag.STREET && parsedToken.getToken().equalsIgnoreCase(brandToken))
				{
					return parsedPath.getScore();
				}
			}
		}
		return 0;
	}


}
