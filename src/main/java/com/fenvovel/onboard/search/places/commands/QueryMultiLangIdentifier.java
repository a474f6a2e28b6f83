/*
 * Works out which languages a place query should be searched in and which countries are nearby,
 * then stores both in the context for later commands. doExecute first collects the locale language
 * and, outside CN and TW, the request's language-context lists. A region-specific branch then adds
 * to or replaces that set and fills the country list, and an empty result falls back to ENG.
 * isSkipped turns the command off when the request names chain or category ids.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Address;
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
import com.fenvovel.search.commons.language.korean.KoreanChar;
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
import org.apache.commons.lang.StringUtils;

/**
 * build search query
 * <p>
 * case 1: it is TW, only zh_TW
 * case 2: it is NA, get state from geo region , if state is found search language is company of country. else get country, add company of country. search language is the company of those country.
 * case 3: it is CN or KR:  zh_CN: chi - local, szm - local
 * eng - other
 * case 4(default): global
 */
public class QueryMultiLangIdentifier extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{

    /**
     * Shared unmodifiable lists; when a branch assigns one of these, the context receives it
     * directly, so code reading the query languages must not add to them.
     */
    public final static List<String> ENG_LANG = Collections.unmodifiableList(Arrays.asList("ENG"));
    public final static List<String> SZM_LANG = Collections.unmodifiableList(Arrays.asList("SZM"));
    public final static List<String> CHI_LANG = Collections.unmodifiableList(Arrays.asList("CHI"));
    public final static List<String> CHT_LANG = Collections.unmodifiableList(Arrays.asList("CHT"));
    public final static List<String> CONSONANT_LANG = Collections.unmodifiableList(Arrays.asList("CONSONANT"));

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                             ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {
        PlaceSearchRequest request = requestWrapper.getRequest();
        PlaceSearchContext context = contextWrapper.getContext();

        Collection<ACCountry> countries = new ArrayList<>();
        // LinkedHashSet keeps insertion order, with the locale language first, and drops repeats
        // such as a primary language that also appears as a secondary one.
        Collection<String> langs = new LinkedHashSet<>();

        Locale locale = request.getLocale();
        if (locale != null)
        {
            langs.add(LanguageCode.getISO6392BLanguageCode(locale.getLanguage()));
        }
        if (request.getLanguageContext() != null && !Region.is(Region.CN) && !Region.is(Region.TW))
        {
            langs.addAll(request.getLanguageContext().getPrimaryLanguages());
            langs.addAll(request.getLanguageContext().getPrimaryTransliterateLanguages());
            langs.addAll(request.getLanguageContext().getSecondaryLanguages());
        }
        if (Region.is(Region.NA))
        {
            // Languages come from the nearby states; countries come from those states, or, when
            // none are found, from nearby countries, whose languages are also added.
            Collection<State> states = SearcherFactory.getAdminSearcher().getNearByStates(new GeoCode(request.getSearchLat(), request.getSearchLon()));
            langs.addAll(PoiMultilangHelper.getLanguagesByCountryState(states));
            if (CollectionUtils.isNotEmpty(states))
            {
                for (State s : states)
                {
                    countries.add(s.getCountry());
                }
            }
            else
            {
                Collection<ACCountry> nearByCountries = SearcherFactory.getAdminSearcher().getNearByCountries(new GeoCode(request.getSearchLat(), request.getSearchLon()));
                langs.addAll(PoiMultilangHelper.getLanguages(nearByCountries));
                countries.addAll(nearByCountries);
            }
        }
        else if (Region.is(Region.CN))
        {
            // Without a locale the CN branch assumes Chinese.
            String lang = "zh"; // zh or en
            if (locale != null)
            {
                lang = locale.getLanguage();
            }

            // Assigning one of the fixed lists replaces the set, so in CN the locale language
            // gathered above is dropped.
            if (lang.equals("zh"))
            {
                String query = request.getQuery();
                // Latin letters with no ideographs select SZM; a query containing any ideograph,
                // or neither kind of character, selects CHI.
                if (AcronymHelper.containsAlphabetic(query) && !AcronymHelper.containsIdeoGraphs(query))
                {
                    langs = SZM_LANG;
                }
                else
                {
                    langs = CHI_LANG;
                }
            }
            else
            {
                // The assert only runs with assertions enabled; otherwise any non-zh language,
                // such as fr, also gets ENG.
                assert (lang.equals("en"));
                langs = ENG_LANG;
            }
            countries.add(ACCountry.CHINA);
        }
        else if (Region.is(Region.TW))
        {
            if (locale != null && locale.getLanguage().equals("zh"))
            {
                langs = CHT_LANG;

                // A zh locale in TW also sets the display languages to CHT and rewrites the
                // request query to traditional characters, so later commands search the converted
                // text; countries stays empty in TW.
                contextWrapper.getContext().getDoc2PoiHelper().getLanguageContext().setDisplayLanguages(CHT_LANG);
                if (!StringUtil.isEmpty(request.getQuery()))
                {
                    request.setQuery(LanguageConverter.convertToTraditionalChinese(request.getQuery()));
                }
            }
            else
            {
                langs = ENG_LANG;
            }
        }
        else if (Region.is(Region.KR) && isConsonant(request.getQuery()) && locale != null
            && locale.getLanguage().equals("ko"))
        {
            //korean query with consonants uses the consonant language.
            langs = CONSONANT_LANG;
        }
        else
        {
            // KR queries without consonants or without a ko locale fall through to this default
            // branch. A country parsed from the address tag in the query wins over the countries
            // found near the search point.
            Address address = context.getQueryIdentifier().getAddressTag();
            if (address != null && StringUtils.isNotEmpty(address.getCountry()) && ACCountry.parseBasicCountry(address.getCountry()) != null)
            {
                // Arrays.asList gives a fixed-size list, so the stored countries cannot grow here.
                countries = Arrays.asList(ACCountry.parseBasicCountry(address.getCountry()));
            }
            else
            {
                countries = SearcherFactory.getAdminSearcher().getNearByCountries(new GeoCode(request.getSearchLat(), request.getSearchLon()));
            }
            if (CollectionUtils.isNotEmpty(countries))
            {
                langs.addAll(PoiMultilangHelper.getLanguages(countries));
            }
        }

        // Reached with an empty set when no locale, language context or country languages were
        // found, for example in the default branch with no locale, no language context, no address
        // tag and no nearby country.
        if (CollectionUtils.isEmpty(langs))
        {
            langs = ENG_LANG;
        }
        contextWrapper.getContext().setQueryLangs(langs);
        contextWrapper.getContext().setNearByCountries(countries);
    }

    private static boolean isConsonant(String query)
    {
        if (StringUtils.isEmpty(query))
        {
            return false;
        }
        for (int i = 0; i < query.length(); i++)
        {
            // Returns true at the first character that KoreanChar reports as a choseong or
            // compatibility choseong, so one such character among other text is enough.
            if (KoreanChar.isChoseong(query.charAt(i)) || KoreanChar.isCompatChoseong(query.charAt(i)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the request's id lists decide; the base class skip rule is not consulted, and with
     * chain or category ids this command sets no query languages.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {

        //if has input chain ids or category ids, skip the command.
        return !CollectionUtils.isEmpty(requestWrapper.getRequest().getChainIds())
            || !CollectionUtils.isEmpty(requestWrapper.getRequest().getCatIds());
    }
}
