package com.fenvovel.onboard.search.wordsuggestion.api.internal;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.api.OneboxSearchAPI;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcher;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcherRequest;
import com.fenvovel.onebox.parser.datatypes.MultiboxAdminType;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers that fill name candidates from NameSearcher prefix searches. Every public method
 * returns an empty list, never null, when arguments are invalid or no searcher is available.
 */
public class NamePredictionAPI
{
    private NamePredictionAPI()
    {

    }

    /**
     * Search scope widens in up to three passes: local, then local plus top, then global too. Each
     * pass appends to the same list until limit is reached, and passes do not remove repeats.
     */
    public static List<NameCandidate> predictCityName(String query, GeoPoint location, Locale locale, int limit)
    {
        // the returned list of name candidates
        List<NameCandidate> nameCandidates = new ArrayList<>();

        // if invalid arguments, return empty list immediately
        if (isInvalidArguments(query, location, locale, limit))
        {
            return nameCandidates;
        }

        // build request for name searcher
        NameSearcherRequest request = new NameSearcherRequest();

        // set query
        setRequest(request, query, location, locale);

        // set location
        setLocation(request, location);

        // get searcher
        NameSearcher nameSearcher = NameSearcher.getSearcher(Tag.CITY, NameSource.DICTIONARY);

        // if no name searcher available, return empty list
        if (null == nameSearcher)
        {
            return nameCandidates;
        }

        // predict words with query
        predict(nameSearcher, request, nameCandidates, limit);

        // if matched count less than limit, set search scope, continue searching
        if (nameCandidates.size() < limit)
        {
            // set search scope in top
            request.setSearchInTop(true);

            // predict again
            predict(nameSearcher, request, nameCandidates, limit);
        }

        // if matched count less than limit, set search scope, continue searching
        if (nameCandidates.size() < limit)
        {
            // set search scope in global
            request.setSearchInGlobal(true);

            // predict again
            predict(nameSearcher, request, nameCandidates, limit);
        }

        return nameCandidates;
    }

    /**
     * Runs a single pass over the top scope only, with no widening.
     */
    public static List<NameCandidate> predictTopPlaceName(String query, GeoPoint location, Locale locale, int limit)
    {
        // the returned list of name candidates
        List<NameCandidate> nameCandidates = new ArrayList<>();

        // if invalid arguments, return empty list immediately
        if (isInvalidArguments(query, location, locale, limit))
        {
            return nameCandidates;
        }

        // build request for name searcher
        NameSearcherRequest request = new NameSearcherRequest();

        // set query
        setRequest(request, query, location, locale);

        // set location
        setLocation(request, location);

        // result in top
        request.setSearchInLocal(false);
        request.setSearchInTop(true);

        // get searcher
        NameSearcher nameSearcher = NameSearcher.getSearcher(Tag.BRAND, NameSource.DICTIONARY);

        // if no name searcher available, return empty list
        if (null == nameSearcher)
        {
            return nameCandidates;
        }

        // predict words with query
        predict(nameSearcher, request, nameCandidates, limit);

        return nameCandidates;
    }

    /**
     * The anchor is the center of the named admin area, not the caller's location. The caller's
     * location still drives language detection and the admin lookup.
     */
    public static List<NameCandidate> predictPlaceName(String adminName, String query, GeoPoint location, Locale locale,
            int limit)
    {
        // the returned list of name candidates
        List<NameCandidate> nameCandidates = new ArrayList<>();

        if (isInvalidArguments(adminName, query, location, locale, limit))
        {
            return nameCandidates;
        }

        // build request for name searcher
        NameSearcherRequest request = new NameSearcherRequest();

        // set query
        setRequest(request, query, location, locale);

        // get admin center
        GeoPoint adminCenter = getAdminCenter(adminName, location);

        // TODO add warn log
        if (!adminCenter.isValid())
        {
            return nameCandidates;
        }

        // set location
        setLocation(request, adminCenter);

        // get searcher for top brand
        NameSearcher topBrandSearcher = NameSearcher.getSearcher(Tag.TOP_BRAND, NameSource.KNOWLEDGE);
        if (null == topBrandSearcher)
        {
            return nameCandidates;
        }

        // search place name around location
        predict(topBrandSearcher, request, nameCandidates, limit);

        // if matched count less than limit, set request to use normal brand dictionary
        if (nameCandidates.size() < limit)
        {
            // get searcher for brand
            NameSearcher nameSearcher = NameSearcher.getSearcher(Tag.BRAND, NameSource.DICTIONARY);

            if (null == nameSearcher)
            {
                return nameCandidates;
            }

            // predict again
            predict(nameSearcher, request, nameCandidates, limit);
        }

        return nameCandidates;
    }

    /**
     * Uses the same top brand then brand order as the admin variant, but anchored at the given
     * location.
     */
    public static List<NameCandidate> predictPlaceName(String query, GeoPoint location, Locale locale, int limit)
    {
        // the returned list of name candidates
        List<NameCandidate> nameCandidates = new ArrayList<>();

        // if invalid arguments, return empty list immediately
        if (isInvalidArguments(query, location, locale, limit))
        {
            return nameCandidates;
        }

        // build request for name searcher
        NameSearcherRequest request = new NameSearcherRequest();

        // set query
        setRequest(request, query, location, locale);

        // set location
        setLocation(request, location);

        // get searcher for top brand
        NameSearcher topBrandSearcher = NameSearcher.getSearcher(Tag.TOP_BRAND, NameSource.KNOWLEDGE);
        if (null == topBrandSearcher)
        {
            return nameCandidates;
        }

        // search place name around location
        predict(topBrandSearcher, request, nameCandidates, limit);

        // if matched count less than limit, set request to use normal brand dictionary
        if (nameCandidates.size() < limit)
        {
            // get searcher for brand
            NameSearcher nameSearcher = NameSearcher.getSearcher(Tag.BRAND, NameSource.DICTIONARY);

            if (null == nameSearcher)
            {
                return nameCandidates;
            }

            // predict again
            predict(nameSearcher, request, nameCandidates, limit);
        }

        return nameCandidates;
    }

    /**
     * The searcher is fetched before the admin lookup, so a missing searcher skips the
     * OneboxSearchAPI call.
     */
    public static List<NameCandidate> predictStreetName(String adminName, String query, GeoPoint location,
            Locale locale, int limit)
    {
        // the returned list of name candidates
        List<NameCandidate> nameCandidates = new ArrayList<>();

        // if invalid arguments, return empty list immediately
        if (isInvalidArguments(adminName, query, location, locale, limit))
        {
            return nameCandidates;
        }

        // get searcher
        NameSearcher nameSearcher = NameSearcher.getSearcher(Tag.STREET, NameSource.DICTIONARY);

        // if no name searcher available, return empty list
        if (null == nameSearcher)
        {
            return nameCandidates;
        }

        // build request for name searcher
        NameSearcherRequest request = new NameSearcherRequest();

        // set query
        setRequest(request, query, location, locale);

        // get admin center
        GeoPoint adminCenter = getAdminCenter(adminName, location);
        // TODO add warn log
        if (!adminCenter.isValid())
        {
            return nameCandidates;
        }

        // set location
        setLocation(request, adminCenter);

        // search street name around location
        predict(nameSearcher, request, nameCandidates, limit);
        return nameCandidates;
    }

    public static List<NameCandidate> predictStreetName(String query, GeoPoint location, Locale locale, int limit)
    {
        // the returned list of name candidates
        List<NameCandidate> nameCandidates = new ArrayList<>();

        // if invalid arguments, return empty list immediately
        if (isInvalidArguments(query, location, locale, limit))
        {
            return nameCandidates;
        }

        // get searcher
        NameSearcher nameSearcher = NameSearcher.getSearcher(Tag.STREET, NameSource.DICTIONARY);

        // if no name searcher available, return empty list
        if (null == nameSearcher)
        {
            return nameCandidates;
        }

        // build request for name searcher
        NameSearcherRequest request = new NameSearcherRequest();

        // set query
        setRequest(request, query, location, locale);

        // set location
        setLocation(request, location);

        // search street name around location
        predict(nameSearcher, request, nameCandidates, limit);
        return nameCandidates;
    }

    /**
     * Asks for at most one admin and returns the first address that has a location. Any other
     * outcome yields a default GeoPoint, which callers test with isValid().
     */
    private static GeoPoint getAdminCenter(String adminName, GeoPoint location)
    {
        // TODO do fuzzy search to find admin with most similar name

        List<GeoCodedAddress> addresses = OneboxSearchAPI
                .searchAdmin(adminName, location, 1, MultiboxAdminType.AdminWithWhatWhere);

        // read admin center
        if (addresses != null && !addresses.isEmpty())
        {
            for (GeoCodedAddress address : addresses)
            {
                if (address != null)
                {
                    GeoCode geoCode = address.getLocation();
                    if (null != geoCode)
                    {
                        return new GeoPoint(geoCode.getLatitude(),
                                geoCode.getLongitude());
                    }
                }
            }

            return new GeoPoint();
        }

        return new GeoPoint();
    }

    /**
     * Appends candidates until the list size reaches limit. The size check comes after add, so
     * callers only invoke this while size < limit; for example, a list already at 5 with limit 5
     * would grow to 6.
     */
    private static void predict(NameSearcher nameSearcher, NameSearcherRequest request,
            List<NameCandidate> nameCandidates, int limit)
    {
        // When prefixSearch returns false, nothing is added.
        if (nameSearcher.prefixSearch(request))
        {
            while (nameSearcher.hasNext())
            {
                nameCandidates.add(nameSearcher.next());

                if (nameCandidates.size() >= limit)
                {
                    break;
                }
            }
        }
    }

    private static void setRequest(NameSearcherRequest request, String query, GeoPoint location, Locale locale)
    {
        // set query
        request.setQuery(query);

        // get language
        setLanguages(request, locale, location);

        // set search scope
        setSearchScope(request);
    }

    private static void setLocation(NameSearcherRequest request, GeoPoint location)
    {
        request.setAnchorPoint(location);
    }

    /**
     * Languages are gathered in this order: primary, primary transliterate, the locale's ISO
     * 639-2/T code, then secondary. LinkedHashSet keeps first-seen order and drops repeats after
     * lower-casing.
     */
    private static void setLanguages(NameSearcherRequest request, Locale locale, GeoPoint location)
    {
        // This reads the query back from the request, so setQuery must run first, as setRequest
        // does.
        LanguageContext languageContext = LanguageContextHelper
                .generateLanguageContext(new GeoCode(location.getLat(), location.getLon()),
                        locale, request.getQuery(), null);

        Set<String> languages = new LinkedHashSet<>();

        if (null != languageContext)
        {
            // add languages list
            addLangauge(languages, languageContext.getPrimaryLanguages());
            addLangauge(languages, languageContext.getPrimaryTransliterateLanguages());
        }

        // add language of the locale
        String languageFromLocale = LanguageCode.getISO6392TLanguageCodeFromLocale(locale);
        if (null != languageFromLocale)
        {
            languages.add(languageFromLocale.toLowerCase(Locale.ROOT));
        }

        // add secondary languages
        if (null != languageContext)
        {
            addLangauge(languages, languageContext.getSecondaryLanguages());
        }

        // set languages to request
        for (String language : languages)
        {
            request.addLanguage(language);
        }
    }

    /**
     * languages must not be null, since size() is called on it directly. Lower-casing with
     * Locale.ROOT makes "ENG" and "eng" one entry whatever the default locale is.
     */
    private static void addLangauge(Set<String> languageSet, List<String> languages)
    {
        if (languages.size() > 0)
        {
            for (String language : languages)
            {
                languageSet.add(language.toLowerCase(Locale.ROOT));
            }
        }
    }

    private static void setSearchScope(NameSearcherRequest request)
    {
        request.setSearchInLocal(true);
    }

    /**
     * Requires a non-empty admin name on top of the common checks.
     */
    private static boolean isInvalidArguments(String adminName, String query, GeoPoint location, Locale locale,
            int limit)
    {
        if (StringUtils.isEmpty(adminName))
        {
            return true;
        }

        if (isInvalidArguments(query, location, locale, limit))
        {
            return true;
        }

        return false;
    }

    /**
     * A null or "" query, a null or invalid location, a null locale, or a limit of 0 or less is
     * rejected. A query of only spaces passes, because StringUtils.isEmpty does not trim.
     */
    private static boolean isInvalidArguments(String query, GeoPoint location, Locale locale, int limit)
    {
        if (StringUtils.isEmpty(query))
        {
            return true;
        }

        if (null == location || !location.isValid())
        {
            return true;
        }

        if (null == locale)
        {
            return true;
        }

        if (limit <= 0)
        {
            return true;
        }

        return false;
    }
}
