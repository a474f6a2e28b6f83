/*
 * Validates a place-discovery request, then installs a fresh context and an empty response on the
 * wrappers. It fills the context with the discover type, the languages to query in and the
 * countries near the user. Languages come from the request locale plus rules that depend on the
 * region, with the English set as the fallback when none were found.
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
import com.fenvovel.onboard.commons.utils.PoiMultilangHelper;
import com.fenvovel.onboard.search.places.PlaceDiscoverContext;
import com.fenvovel.onboard.search.places.PlaceDiscoverRequest;
import com.fenvovel.onboard.search.places.PlaceDiscoverResponse;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;

public class DiscoveryPrepareCommand extends SearchFlowCommand<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceDiscoverRequest> requestWrapper, ContextWrapper<PlaceDiscoverContext> contextWrapper, ResponseWrapper<PlaceDiscoverResponse> responseWrapper) throws SearchFlowException {
        PlaceDiscoverRequest request = requestWrapper.getRequest();

        // Missing or empty category ids, a negative number and a user position of exactly 0,0 are
        // all rejected with INPUT_ERROR before any context exists.
        if (CollectionUtils.isEmpty(request.getCatIds())) {
            throw new SearchFlowException("Query is null", "INPUT_ERROR");
        }

        if (request.getNumber() < 0) {
            throw new SearchFlowException("Number limit is wrong", "INPUT_ERROR");
        }

        // Only the exact pair (0, 0) fails; a point with a single zero coordinate is accepted.
        if (request.getUserLat() == 0 && request.getUserLon() == 0) {
            throw new SearchFlowException("Invalid user lat&lon", "INPUT_ERROR");
        }

        PlaceDiscoverContext context = new PlaceDiscoverContext();

        contextWrapper.setContext(context);
        responseWrapper.setResponse(new PlaceDiscoverResponse());

        context.setPlaceDiscoverType(request.getPlaceDiscoverType());

        Collection<ACCountry> nearByCountries = new ArrayList<ACCountry>();
        // The linked set keeps the locale's ISO 639-2/B code first and keeps a language only once
        // when several states or countries yield it.
        Collection<String> queryLangs = new LinkedHashSet<String>();

        Locale locale = request.getLocale();
        if (locale != null) {
            queryLangs.add(LanguageCode.getISO6392BLanguageCode(locale.getLanguage()));
        }

        // NA region: languages and countries both come from the states near the user. A country
        // shared by several states is added once per state, because the list does not remove
        // duplicates.
        if (Region.is(Region.NA)) {
            Collection<State> stateList =
                    SearcherFactory.getAdminSearcher().getNearByStates(
                            new GeoCode(request.getUserLat(), request.getUserLon()));
            queryLangs.addAll(PoiMultilangHelper.getLanguagesByCountryState(stateList));

            if (CollectionUtils.isNotEmpty(stateList)) {
                for (State state : stateList) {
                    nearByCountries.add(state.getCountry());
                }
            }
        } else if (Region.is(Region.CN)) {
            String language = "zh";
            if (locale != null) {
                language = locale.getLanguage();
            }

            // CN replaces the collected set with a shared constant, dropping the locale code added
            // above, and the context then holds that same object. Without a locale the language is
            // zh. The assert runs only with assertions enabled, so otherwise every language other
            // than zh gets the English set.
            if (language.equals("zh")) {
                queryLangs = QueryMultiLangIdentifier.CHI_LANG;
            } else {
                assert language.equals("en");
                queryLangs = QueryMultiLangIdentifier.ENG_LANG;
            }

            nearByCountries.add(ACCountry.CHINA);
        } else {
            // Elsewhere the nearby-country lookup replaces the empty list outright, and its
            // languages are added only when it found some.
            nearByCountries =
                    SearcherFactory.getAdminSearcher().getNearByCountries(
                            new GeoCode(request.getUserLat(), request.getUserLon()));
            if (CollectionUtils.isNotEmpty(nearByCountries)) {
                queryLangs.addAll(PoiMultilangHelper.getLanguages(nearByCountries));
            }
        }

        // Covers a request without a locale in a region whose lookups yielded no languages.
        if (CollectionUtils.isEmpty(queryLangs)) {
            queryLangs = QueryMultiLangIdentifier.ENG_LANG;
        }

        context.setQueryLangs(queryLangs);
        context.setNearByCountries(nearByCountries);
    }
}
