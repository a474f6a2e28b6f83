/*
 * Builds the per-request state that the suggestion flow works on. It installs a fresh context and
 * response, resolves the countries and languages to search, and computes the index areas from the
 * country filter and the user's coordinates. When the request has no language context, one is
 * filled in on the request itself. Under strict-language mode the step adds script markers, may
 * rewrite the query, and prunes the languages down to the user's own. Failures while building
 * index areas are swallowed, leaving them unset.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.common.policy.CountryFilter;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.onboard.commons.utils.CountryHelper;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.commons.utils.LocationContextUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.unifiedautosuggest.config.AutosuggestConfig;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.search.commons.language.korean.KoreanTextMatcher;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.queryparser.classic.ParseException;

public class InitializeContext
    extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
{
    /**
     * Marker added to the language lists when a Chinese-locale query contains alphabetic
     * characters, as reported by AcronymHelper.
     */
    private static final String LANG_SZM = "SZM";

    /**
     * Marker added when a Korean-locale query consists of consonants, as reported by
     * KoreanTextMatcher.
     */
    private static final String LANG_CONSONANT = "CONSONANT";

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
        throws SearchFlowException
    {
        SuggestionContext context = new SuggestionContext();
        SuggestionRequest request = requestWrapper.getRequest();

        // Any context or response already on the wrappers is replaced, so anything stored there
        // earlier is discarded.
        contextWrapper.setContext(context);

        responseWrapper.setResponse(new SuggestionResponse());


        initialzeLanguageContext(request, context);
        
        CountryFilter countryFilter= requestWrapper.getRequest().getCountryFilter();
        try {
            context.setIndexAreas(SuggestionQueryHelper.getIndexAreaFilter(countryFilter, context.getAdminArea(), request.getUserLat(), request.getUserLon()));
        } catch (ParseException e) {
            //Do nothing
        } catch (IOException e) {
            //Do nothing
        }
    }

    private void initialzeLanguageContext(SuggestionRequest request, SuggestionContext context)
    {
        // A missing location context is derived here from the user's coordinates and locale, but
        // only locally. The request keeps null, which matters for the language fallback below.
        LocationContext locationContext = request.getLocationContext();
        if (locationContext == null)
        {
            locationContext = LocationContextUtil.createLocationContext(
                new GeoPoint(request.getUserLat(), request.getUserLon()), request.getLocale().toString());
        }

        // The LinkedHashSet drops duplicate countries while keeping order: the location context's
        // country comes first, then the countries found at the user's coordinates.
        Set<ACCountry> categories = new LinkedHashSet<>();

        if (locationContext.getAcCountry() != null)
        {
            categories.add(locationContext.getAcCountry());
        }

        List<ACCountry> currentCountries = CountryHelper.getCountryList(
            new GeoCode(request.getUserLat(), request.getUserLon()));
        if (currentCountries != null)
        {
            categories.addAll(currentCountries);
        }

        context.setCountries(new ArrayList<>(categories));

        //Initialize language context.
        LanguageContext languageContext = request.getLanguageContext();
        if(languageContext == null){
            // This checks the request's own location context, not the derived one. When the
            // request had none, the first collected country is used instead. With no countries at
            // all, only the locale's ISO 639-2/B language code becomes the primary language.
            if(request.getLocationContext() != null
                && request.getLocationContext().getAcCountry() != null) {
                languageContext =
                    LanguageContextHelper.generateLanguageContext(request.getLocale(),request.getLocationContext().getAcCountry().getIso3Name());
            }else{
                if(CollectionUtils.isNotEmpty(categories)){
                    languageContext = LanguageContextHelper.generateLanguageContext(request.getLocale(),categories.iterator().next().getIso3Name());
                }else{
                    languageContext = new LanguageContext();
                    String locale_language = LanguageCode.getISO6392BLanguageCode(request.getLocale().getLanguage());
                    languageContext.setPrimaryLanguages(new ArrayList<>(Arrays.asList(locale_language)));
                }
            }
            // The generated context is stored on the request, so later reads through
            // request.getLanguageContext() see it.
            request.setLanguageContext(languageContext);
        }

        // This is a separate copy of the primary and then the secondary languages; the pruning
        // below edits this copy and the request's primary list independently.
        List<String> languages = new ArrayList<>();
        languages.addAll(request.getLanguageContext().getPrimaryLanguages());
        languages.addAll(request.getLanguageContext().getSecondaryLanguages());


        // Strict mode works from the locale's language, not from the resolved language context.
        if( AutosuggestConfig.isStrictLanguage()){
            ACLanguage userLanguage = ACLanguage.parse(request.getLocale().getLanguage());

            if(ACLanguage.CHINESE.equals(userLanguage) && AcronymHelper.containsAlphabetic(request.getQuery())){
                languages.add(LANG_SZM);

                // The marker also goes into the request's primary languages, which must therefore
                // be a modifiable list.
                languageContext.getPrimaryLanguages().add(LANG_SZM);

                // The query is trimmed and lower-cased with Locale.ROOT so that casing does not
                // depend on the server's default locale.
                request.setQuery(request.getQuery().trim().toLowerCase(Locale.ROOT));
            }else if(ACLanguage.KOREAN.equals(userLanguage) && KoreanTextMatcher.isConsonant(request.getQuery()))
            {
                languages.add(LANG_CONSONANT);

                languageContext.getPrimaryLanguages().add(LANG_CONSONANT);
            }

            removeExclusiveLanguage(languages, userLanguage);
            removeExclusiveLanguage(languageContext.getPrimaryLanguages(), userLanguage);
            // Secondary languages on the request are cleared in strict mode, while the languages
            // copy keeps whatever removeExclusiveLanguage left in it.
            languageContext.getSecondaryLanguages().clear();
        }

        context.setLanguages(languages);
        // The locale language is set only when both the locale and its converted code are
        // non-null; otherwise the context keeps its default.
        if (null != request.getLocale()) {
            String localeLanguage = LanguageCode.getISO6392BLanguageCodeFromLocale(request.getLocale());
            if (null != localeLanguage) {
                context.setLocaleLanguage(localeLanguage);
            }
        }

    }

    /**
     * Prunes only for English, Chinese or Cholon, and Korean users; for any other language the
     * list is untouched. English keeps only the user's language code, Chinese and Cholon also keep
     * SZM, and Korean also keeps CONSONANT. With code X, the list [X, Y, SZM] becomes [X, SZM] for
     * Chinese and [X] for English. Iterating from the end keeps the indices valid as items are
     * removed.
     */
    private void removeExclusiveLanguage(List<String> languages, ACLanguage userLanguage)
    {
        if(ACLanguage.ENGLISH.equals(userLanguage)){
            for (int idx = languages.size() - 1; idx >= 0; idx--)
            {
                if (!languages.get(idx).equals(userLanguage.getLanguage()))
                {
                    languages.remove(idx);
                }
            }
        }else if(ACLanguage.CHINESE.equals(userLanguage) || ACLanguage.CHOLON.equals(userLanguage)){
            for (int idx = languages.size() - 1; idx >= 0; idx--)
            {
                String language = languages.get(idx);
                if (!language.equals(userLanguage.getLanguage()) && !language.equals(LANG_SZM))
                {
                    languages.remove(idx);
                }
            }
        }
        else if(ACLanguage.KOREAN.equals(userLanguage))
        {
            for (int idx = languages.size() - 1; idx >= 0; idx--)
            {
                String language = languages.get(idx);
                if (!language.equals(userLanguage.getLanguage()) && !language.equals(LANG_CONSONANT))
                {
                    languages.remove(idx);
                }
            }
        }
    }
}
