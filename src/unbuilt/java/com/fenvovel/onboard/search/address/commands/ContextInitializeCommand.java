/*
 * Builds a fresh GeoCodingContext for a geocoding request and installs it on the context wrapper.
 * It first replaces the request's language context, then looks up the standardization cache for
 * the address country and locale language. Next it prepares an AddressSearchQuery with street
 * regions, type, index searcher and optional house number. Finally it fills the searched and
 * display languages. checkLanguageContext must run before initializeLanguage, because the latter
 * reads the language context without a null check.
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
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ContextInitializeCommand extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> request, ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> response) throws SearchFlowException
    {
        GeoCodingRequest req = request.getRequest();
        checkLanguageContext(req);
        // The request's address and its country are read here without guards, so the request must
        // carry an address.
        RegionStdCache cache = StdCacheManager.getRegionCache(ACCountry.parse(req.getAddress().getCountry()),
                ACLanguage.parse(req.getLocaleLangugage()));
        GeoCodingContext con = new GeoCodingContext();
        con.setStdCache(cache);
        AddressSearchQuery query = new AddressSearchQuery();
        query.addStreetRegion(StreetRegionConfigHelper.getStreetRegions(req));
        // req.getType() is used for both the query type name and the searcher choice, so it must
        // be non-null.
        query.setType(req.getType().name());
        query.setIndexSearcher(AddressSearcherFactory.getSearcher(req.getType()));
        // The house number is set only when the door field is non-empty, leaving the query's own
        // default otherwise.
        if (StringUtils.isNotEmpty(req.getAddress().getDoor()))
        {
            query.setHouseNumber(req.getAddress().getDoor());
        }
        con.setAddressSearchQuery(query);
        initializeLanguage(req, con);
        // The whole context is replaced, so nothing set on it by earlier commands survives this
        // step.
        context.setContext(con);
    }

    /**
     * The request always ends up with a newly created LanguageContext. When one was supplied, only
     * its display, primary and secondary languages are carried over, and the later setters in
     * initializeLanguage act on this new object, not on the caller's.
     */
    private void checkLanguageContext(GeoCodingRequest req)
    {
        if (req.getLanguageContext() == null)
        {
            req.setLanguageContext(new LanguageContext());
        }
        else
        {
            LanguageContext languageContext = new LanguageContext();
            languageContext.setDisplayLanguages(req.getLanguageContext().getDisplayLanguages());
            languageContext.setPrimaryLanguages(req.getLanguageContext().getPrimaryLanguages());
            languageContext.setSecondaryLanguages(req.getLanguageContext().getSecondaryLanguages());
            req.setLanguageContext(languageContext);

        }
    }

    private void initializeLanguage(GeoCodingRequest req, GeoCodingContext con)
    {
        // Supplied primary languages are kept. Only an empty or missing list is replaced by the
        // region and locale defaults.
        if (CollectionUtils.isEmpty(req.getLanguageContext().getPrimaryLanguages()))
        {
            List<String> languages = generateSearchedLanguage(req);
            req.getLanguageContext().setPrimaryLanguages(languages);

        }

        // The searched languages are exactly the primary languages, whether supplied or generated.
        con.setSearchedLanguage(req.getLanguageContext().getPrimaryLanguages());

        if (CollectionUtils.isEmpty(req.getLanguageContext().getDisplayLanguages()))
        {
            List<String> displayLanguages = new ArrayList<String>();
            // An empty display list is rebuilt as the locale's ISO 639-2/B code first, followed by
            // the searched languages. For example, a CN-region request with locale zh_CN and no
            // languages gets primary [Chinese] and display [locale code, Chinese].
            if (req.getLocale() != null)
            {
                displayLanguages.add(LanguageCode.getISO6392BLanguageCodeFromLocale(req.getLocale()));
            }
            displayLanguages.addAll(con.getSearchedLanguage());
            req.getLanguageContext().setDisplayLanguages(displayLanguages);
        }

        // The context's display languages are the request's display list plus a freshly generated
        // searched list, so a language can appear twice; in the example above Chinese is appended
        // again.
        List<ACLanguage> displayLanguages = ACLanguage.parse(req.getLanguageContext().getDisplayLanguages());

        displayLanguages.addAll(ACLanguage.parse(generateSearchedLanguage(req)));

        con.setDisplayLanguages(displayLanguages);
    }

    /**
     * generate searched language according to the region and the request locale
     */
    private List<String> generateSearchedLanguage(GeoCodingRequest req)
    {
        // Only CN, TW and KR with a non-null locale use the locale's language. There, "zh" or "en"
        // ("ko" or "en" for KR) yields a single-language list, and any other language falls back
        // to the country's configured list. Every other case also uses that country configuration.
        ACCountry country = ACCountry.parse(req.getAddress().getCountry());
        if (Region.is(Region.CN) && null != req.getLocale())
        {
            List<String> languages = new ArrayList<String>();
            // Only the language part of the locale is compared, so any zh country variant takes
            // this branch.
            if (req.getLocale().getLanguage().equalsIgnoreCase("zh"))
            {
                // zh-cn, zh tw, zh-hk, zh-sg corresponding to simple Chinese
                languages.add(ACLanguage.CHINESE.getLanguage());
            }
            else if (req.getLocale().getLanguage().equalsIgnoreCase("en"))
            {
                // en-uk, en-us corresponding to English
                languages.add(ACLanguage.ENGLISH.getLanguage());
            }
            else
            {
                // This replaces the empty list built above with whatever the configuration returns
                // for the country.
                languages = LanguageConfigHelper.getSearchedLanguage(country);
            }
            return languages;
        }
        else if (Region.is(Region.TW) && null != req.getLocale())
        {
            List<String> languages = new ArrayList<String>();
            if (req.getLocale().getLanguage().equalsIgnoreCase("zh"))
            {
                // zh-cn, zh tw, zh-hk, zh-sg corresponding to traditional Chinese
                languages.add(ACLanguage.parse("CHT").getLanguage());
            }
            else if (req.getLocale().getLanguage().equalsIgnoreCase("en"))
            {
                // en-uk, en-us corresponding to English
                languages.add(ACLanguage.parse("ENG").getLanguage());
            }
            else
            {
                languages = LanguageConfigHelper.getSearchedLanguage(country);
            }
            return languages;
        }
        else if (Region.is(Region.KR) && null != req.getLocale())
        {
            List<String> languages = new ArrayList<String>();
            if (req.getLocale().getLanguage().equalsIgnoreCase("ko"))
            {
                // ko corresponding to Korean
                languages.add(ACLanguage.parse("KOR").getLanguage());
            }
            else if (req.getLocale().getLanguage().equalsIgnoreCase("en"))
            {
                // en-uk, en-us corresponding to English
                languages.add(ACLanguage.parse("ENG").getLanguage());
            }
            else
            {
                languages = LanguageConfigHelper.getSearchedLanguage(country);
            }
            return languages;
        }
        else
        {
            // Used for other regions, or when the locale is null in any region.
            return LanguageConfigHelper.getSearchedLanguage(country);
        }
    }

}
