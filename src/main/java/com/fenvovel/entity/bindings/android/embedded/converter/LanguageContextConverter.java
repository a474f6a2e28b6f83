/*
 * Builds a LanguageContext, with its primary and display language lists, from a request's locale,
 * location and, where known, its country. getLanguageContext chooses a path by the current region.
 * The CN region uses only the locale. Elsewhere, a request location goes to the shared helper
 * together with the locale and query, and a request without a location falls back to
 * getLanguageContextByLocale. Both locale-based methods return null when no language can be
 * derived, so callers must allow for a null context.
 */
package com.fenvovel.entity.bindings.android.embedded.converter;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.entity.bindings.android.embedded.util.LocaleUtil;
import com.fenvovel.entity.bindings.android.embedded.util.LocationHelper;
import com.fenvovel.entity.bindings.android.embedded.util.QueryUtil;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.v4.EntityRequest;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.commons.utils.OfficialLanguageUtil;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class LanguageContextConverter {

	/**
	 * Try to generate the language context based on the location and the
	 * providing locale.
	 * 
	 */
	public static LanguageContext getLanguageContext(EntityRequest req, ServiceRequest serviceRequest) {
		// The timer scope pushed here is closed by the pop below, after the result has been
		// recorded under "LanguageContext".
		STimer.push("CreateLanguageContext");
		LanguageContext languageContext = null;
		Locale locale = LocaleUtil.getLocale(req.getLocale());
		// In the CN region the location and query are never read; only the parsed locale decides
		// the context.
		if (com.fenvovel.address.common.datatype.Region.CN == Region.getCurrentRegion()) {
			languageContext = LanguageContextHelper.generateLanguageContextForCN(locale);
		} else {
			GeoPoint location = LocationHelper.getLocation(req);
			String query = QueryUtil.getQueryFromEntityRequest(req);
			if (location != null) {
				GeoCode userLocation = RequestConverter.toGeoCode(location);
				languageContext = LanguageContextHelper.generateLanguageContext(userLocation, locale, query, null);
			} else {
				// Without a location, the raw locale string is used rather than the parsed Locale,
				// and the result may be null.
				languageContext = getLanguageContextByLocale(req.getLocale());
			}
		}
		STimer.put("LanguageContext", languageContext);
		STimer.pop();
		return languageContext;
	}

	public static LanguageContext getLanguageContextByLocationContext(LocationContext locationContext, String locale) {
		LanguageContext languageContext = null;
		List<String> primaryLanguages = new ArrayList<String>();
		// The request language is added first, so it leads the primary list ahead of the country's
		// official languages.
		String requestLanguage = LanguageCode.getISO6392BLanguageCodeFromLocale(locale);
		if (requestLanguage != null) {
			primaryLanguages.add(requestLanguage);
		}
		if (locationContext != null && locationContext.getAcCountry() != null) {
			ACCountry country = locationContext.getAcCountry();
			String countryCode = country.getIso3Name();
			Collection<String> officalLanguages = OfficialLanguageUtil.getOfficialLanguages(countryCode);
			if (officalLanguages != null) {
				primaryLanguages.addAll(officalLanguages);
			}
		}
		// With no request language and no official languages, this returns null rather than an
		// empty context. The list is not deduplicated, so a language found both ways appears
		// twice.
		if (primaryLanguages.size() > 0) {
			languageContext = new LanguageContext();
			languageContext.setPrimaryLanguages(primaryLanguages);
			languageContext.setDisplayLanguages(primaryLanguages);
		}
		return languageContext;
	}

	public static LanguageContext getLanguageContextByLocale(String locale) {
		LanguageContext languageContext = null;
		String langauge = LanguageCode.getISO6392BLanguageCodeFromLocale(locale);
		if (langauge != null) {
			languageContext = new LanguageContext();
			languageContext.setPrimaryLanguages(Arrays.asList(langauge));
			languageContext.setDisplayLanguages(Arrays.asList(langauge));
		}
		return languageContext;
	}
}
