/*
 * Prepares the geocoding context at the start of a search flow. doExecute first replaces the
 * request's language context, then looks up the region standardization cache for the request's
 * country and locale language. It builds an AddressSearchQuery from street-region and index-area
 * config, the request type and that type's searcher, and flags whether a door was given.
 * initializeLanguage then fills in missing primary and display languages on the request and stores
 * the searched and display languages in the context; generateSearchedLanguage supplies defaults
 * from the locale or from per-country config. The context is attached to the wrapper only once it
 * is fully built.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.helper.IndexAreaConfigHelper;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ContextInitializeCommand
		extends
		SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{

	@Override
	protected void doExecute(RequestWrapper<GeoCodingRequest> request,
			ContextWrapper<GeoCodingContext> context,
			ResponseWrapper<GeoCodingResponse> response) throws SearchFlowException
	{
		GeoCodingRequest geoCodingRequest = request.getRequest();
		checkLanguageContext(geoCodingRequest);
		RegionStdCache regionStdCache = StdCacheManager.getRegionCache(
				KnowledgeUtil.getInstance()
						.parseACCountry(geoCodingRequest.getAddress().getCountry()),
				ACLanguage.parse(geoCodingRequest.getLocaleLangugage()));
		GeoCodingContext gcContext = new GeoCodingContext();
		gcContext.setStdCache(regionStdCache);
		AddressSearchQuery addressSearchQuery = new AddressSearchQuery();
		addressSearchQuery.addStreetRegion(StreetRegionConfigHelper
				.getStreetRegions(geoCodingRequest));
		addressSearchQuery.addStreetAreas(IndexAreaConfigHelper
				.getStreetIndexAreas(geoCodingRequest));
		addressSearchQuery.setType(geoCodingRequest.getType().name());
		addressSearchQuery.setIndexSearcher(AreaAddressSearcherFactory
				.getSearcher(geoCodingRequest.getType()));
		// Only a non-empty door value flags the query; otherwise the flag is left as the query's
		// default.
		if (StringUtils.isNotEmpty(geoCodingRequest.getAddress().getDoor()))
			addressSearchQuery.setRequestDoor(true);

		gcContext.setAddressSearchQuery(addressSearchQuery);
		// Must follow checkLanguageContext, which guarantees the non-null language context that
		// initializeLanguage reads and writes.
		initializeLanguage(geoCodingRequest, gcContext);
		context.setContext(gcContext);
	}

	/**
	 * Always leaves a new LanguageContext on the request. It is empty if none was set; otherwise
	 * it is given the old context's display, primary and secondary lists, so later setters act on
	 * the new object rather than the caller's.
	 */
	protected void checkLanguageContext(GeoCodingRequest geoCodingRequest)
	{
		if (geoCodingRequest.getLanguageContext() == null)
			geoCodingRequest.setLanguageContext(new LanguageContext());
		else
		{
			LanguageContext languageContext = new LanguageContext();
			languageContext.setDisplayLanguages(geoCodingRequest
					.getLanguageContext().getDisplayLanguages());
			languageContext.setPrimaryLanguages(geoCodingRequest
					.getLanguageContext().getPrimaryLanguages());
			languageContext.setSecondaryLanguages(geoCodingRequest
					.getLanguageContext().getSecondaryLanguages());
			geoCodingRequest.setLanguageContext(languageContext);
		}
	}

	protected void initializeLanguage(GeoCodingRequest geoCodingRequest,
			GeoCodingContext context)
	{
		// Missing primary languages are generated from region, locale and country config and
		// written back to the request.
		if (CollectionUtils.isEmpty(geoCodingRequest.getLanguageContext()
				.getPrimaryLanguages()))
		{
			List<String> primaryLangs = generateSearchedLanguage(geoCodingRequest);
			geoCodingRequest.getLanguageContext().setPrimaryLanguages(
					primaryLangs);
		}

		// Searched languages are the primaries followed by any secondaries not already present:
		// primary [KOR] with secondary [ENG, KOR] gives [KOR, ENG].
		List<String> searchedLanguages = new ArrayList<String>();
		searchedLanguages.addAll(geoCodingRequest.getLanguageContext()
				.getPrimaryLanguages());
		if (CollectionUtils.isNotEmpty(geoCodingRequest.getLanguageContext()
				.getSecondaryLanguages()))
		{
			for (String lang : geoCodingRequest.getLanguageContext()
					.getSecondaryLanguages())
			{
				if (!searchedLanguages.contains(lang))
					searchedLanguages.add(lang);
			}
		}
		context.setSearchedLanguage(searchedLanguages);

		// This applies only when the request has no display languages. The locale's ISO 639-2/B
		// code goes first if there is one, then all searched languages.
		if (CollectionUtils.isEmpty(geoCodingRequest.getLanguageContext()
				.getDisplayLanguages()))
		{
			List<String> displayLanguages = new ArrayList<String>();
			if (geoCodingRequest.getLocale() != null)
			{
				String code = LanguageCode
						.getISO6392BLanguageCodeFromLocale(geoCodingRequest
								.getLocale());
				if (StringUtils.isNotBlank(code))
				{
					displayLanguages.add(code);
				}
			}
			displayLanguages.addAll(context.getSearchedLanguage());
			geoCodingRequest.getLanguageContext().setDisplayLanguages(
					displayLanguages);
		}

		// The generated searched languages are parsed and appended after the display languages,
		// whether or not they already appear there.
		List<ACLanguage> displayLanguages = ACLanguage
				.parse(geoCodingRequest.getLanguageContext()
						.getDisplayLanguages());
		displayLanguages.addAll(ACLanguage
				.parse(generateSearchedLanguage(geoCodingRequest)));

		context.setDisplayLanguages(displayLanguages);
	}

	/**
	 * Region.is takes no request data, so which branch runs depends on Region's own state, not on
	 * the request's country. In the CN, TW and KR branches, a locale of zh (ko for KR) or en picks
	 * a single language; any other locale uses the country's configured list. A missing locale or
	 * another region goes straight to that list.
	 */
	private List<String> generateSearchedLanguage(
			GeoCodingRequest geoCodingRequest)
	{
		ACCountry country = KnowledgeUtil.getInstance().parseACCountry(
				geoCodingRequest.getAddress().getCountry());
		if (Region.is(Region.CN) && null != geoCodingRequest.getLocale())
		{
			List<String> langs = new ArrayList<>();
			if (geoCodingRequest.getLocale().getLanguage()
					.equalsIgnoreCase("zh"))
			{
				langs.add(ACLanguage.CHINESE.getLanguage());
			} else if (geoCodingRequest.getLocale().getLanguage()
					.equalsIgnoreCase("en"))
			{
				langs.add(ACLanguage.ENGLISH.getLanguage());
			} else
			{
				langs = LanguageConfigHelper.getSearchedLanguage(country);
			}

			return langs;
		}
		if (Region.is(Region.TW) && null != geoCodingRequest.getLocale())
		{
			List<String> langs = new ArrayList<>();
			if (geoCodingRequest.getLocale().getLanguage()
					.equalsIgnoreCase("zh"))
			{
				langs.add(ACLanguage.parse("CHT").getLanguage());
			} else if (geoCodingRequest.getLocale().getLanguage()
					.equalsIgnoreCase("en"))
			{
				langs.add(ACLanguage.parse("ENG").getLanguage());
			} else
			{
				langs = LanguageConfigHelper.getSearchedLanguage(country);
			}

			return langs;
		}
		if (Region.is(Region.KR) && null != geoCodingRequest.getLocale())
		{
			List<String> langs = new ArrayList<>();
			if (geoCodingRequest.getLocale().getLanguage()
					.equalsIgnoreCase("ko"))
			{
				langs.add(ACLanguage.parse("KOR").getLanguage());
			} else if (geoCodingRequest.getLocale().getLanguage()
					.equalsIgnoreCase("en"))
			{
				langs.add(ACLanguage.parse("ENG").getLanguage());
			} else
			{
				langs = LanguageConfigHelper.getSearchedLanguage(country);
			}

			return langs;
		}
		return LanguageConfigHelper.getSearchedLanguage(country);
	}

}
