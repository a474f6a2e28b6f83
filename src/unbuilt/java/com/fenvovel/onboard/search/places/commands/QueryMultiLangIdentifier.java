/*
 * Sets the query languages and nearby countries on the context, using the request locale, the
 * active region and the search position. North America looks up nearby states. China and Taiwan
 * each pick a single fixed language from the locale and query, and other regions look up nearby
 * countries. English is the fallback when no language is found. The command is skipped when the
 * request carries chain or category ids, the same case in which the type determiner returns before
 * reading these languages.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.onboard.commons.utils.PoiMultilangHelper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.search.commons.language.LanguageConverter;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import opennlp.tools.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

public class QueryMultiLangIdentifier extends
		SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {
	/**
	 * These one-element lists are unmodifiable and shared across requests. Any code that receives
	 * them as query languages cannot add to them, because an add throws
	 * UnsupportedOperationException.
	 */
	public final static List<String> ENG_LANG = Collections.unmodifiableList(Arrays.asList("ENG"));
	public final static List<String> SZM_LANG = Collections.unmodifiableList(Arrays.asList("SZM"));
	public final static List<String> CHI_LANG = Collections.unmodifiableList(Arrays.asList("CHI"));
	public final static List<String> CHT_LANG = Collections.unmodifiableList(Arrays.asList("CHT"));

	@Override
	protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper,
			ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
		PlaceSearchRequest request = requestWrapper.getRequest();

		Collection<ACCountry> countries = new ArrayList<>();
		// The LinkedHashSet keeps the locale language first and drops duplicates that come from
		// the regional lookups.
		Collection<String> langs = new LinkedHashSet<>();
		Locale locale = request.getLocale();
		String localeLanguage = null;
		if (locale != null) {
			langs.add(LanguageCode.getISO6392BLanguageCode(locale.getLanguage()));
		}
		// The state languages are added after the locale language, and each nearby state's country
		// is collected.
		if (Region.is(Region.NA)) {
			Collection<State> states = SearcherFactory.getAdminSearcher()
					.getNearByStates(new GeoCode(request.getSearchLat(), request.getSearchLon()));
			langs.addAll(PoiMultilangHelper.getLanguagesByCountryState(states));
			if (CollectionUtils.isNotEmpty(states)) {
				for (State state : states) {
					countries.add(state.getCountry());
				}
			}
		} else if (Region.is(Region.CN)) {
			localeLanguage = "zh";
			if (locale != null) {
				localeLanguage = locale.getLanguage();
			}
			// A zh locale, or no locale at all, gives SZM for a query with alphabetic characters
			// and no ideographs, and CHI otherwise. This replaces the locale language added above.
			if (localeLanguage.equals("zh")) {
				String query = request.getQuery();
				if (AcronymHelper.containsAlphabetic(query) && !AcronymHelper.containsIdeoGraphs(query)) {
					langs = SZM_LANG;
				} else {
					langs = CHI_LANG;
				}
			} else {
				// The assert is checked only when assertions are enabled; without them, any non-zh
				// locale gets ENG.
				assert (localeLanguage.equals("en"));
				langs = ENG_LANG;
			}
			countries.add(ACCountry.CHINA);
		} else if (Region.is(Region.TW)) {

			// A zh locale also makes CHT the display language and converts the query on the
			// request to simplified Chinese, so later commands see the converted text. Taiwan
			// collects no countries.
			if (locale != null && locale.getLanguage().equals("zh")) {
				langs = CHT_LANG;
				contextWrapper.getContext().getDoc2PoiHelper().getLanguageContext().setDisplayLanguages(CHT_LANG);
				if (!StringUtil.isEmpty(request.getQuery())) {
					request.setQuery(LanguageConverter.convertToSimplifiedChinese(request.getQuery()));
				}
			} else {
				langs = ENG_LANG;
			}
		} else {
			countries = SearcherFactory.getAdminSearcher()
					.getNearByCountries(new GeoCode(request.getSearchLat(), request.getSearchLon()));
			if (CollectionUtils.isNotEmpty(countries)) {
				langs.addAll(PoiMultilangHelper.getLanguages(countries));
			}
		}
		// This covers the case of no locale together with a regional lookup that returned nothing.
		if (CollectionUtils.isEmpty(langs)) {
			langs = ENG_LANG;
		}

		contextWrapper.getContext().setQueryLangs(langs);
		contextWrapper.getContext().setNearByCountries(countries);
	}

	@Override
	protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper,
			ResponseWrapper<PlaceSearchResponse> responseWrapper) {
		PlaceSearchRequest request = requestWrapper.getRequest();
		return !CollectionUtils.isEmpty(request.getChainIds()) || !CollectionUtils.isEmpty(request.getCatIds());
	}

}
