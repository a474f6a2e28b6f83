/*
 * Prepares the place search context that later commands read. doExecute copies the time context
 * and fills in a language context from the locale when the request lacks display languages and a
 * POI id. It turns fuzzy matching off for Korean primary languages. It then creates the
 * Doc2PoiHelper stored on the context, choosing the constructor by whether display languages exist
 * and whether this is a category or chain id search. Finally it builds an address from the tag
 * candidate outside region CN and records it on the query identifier, disabling fuzzy matching
 * when the door has no digit.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.Doc2PoiHelper;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.commons.utils.PlaceAdminMappingUtil;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.GeoAdminGenerator;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Prepare context for later use.
 *
 */
public class ContextPrepareCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{


    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper,
            ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {

        PlaceSearchRequest request = requestWrapper.getRequest();
        PlaceSearchContext context = contextWrapper.getContext();

        context.setTimeContext(request.getTimeContext());

        Doc2PoiHelper doc2PoiHelper = null;

        boolean isIdSearch = false;
        // Category and chain id searches build the helper from the language context or locale
        // alone, without passing the query strings.
        if (context.isCategorySearch() || context.isChainIdSearch())
        {
            isIdSearch = true;
        }

        // derive the language context from the locale when none is given
        if ((request.getLanguageContext() == null || CollectionUtils.isEmpty(request.getLanguageContext().getDisplayLanguages()))
                && StringUtils.isBlank(request.getPoiId()) && request.getLocale() != null)
        {
            // The generated context depends on the search coordinates, locale and query. It is set
            // back on the request so the Korean check and helper choice below see it.
            request.setLanguageContext(LanguageContextHelper
                    .generateLanguageContext(new GeoCode(request.getSearchLat(), request.getSearchLon()), request.getLocale(), request.getQuery(), null));
        }

        // Runs after the locale fallback, so a generated context with Korean as a primary language
        // also disables fuzzy matching.
        if (request.getLanguageContext() != null && request.getLanguageContext().getPrimaryLanguages() != null && request.getLanguageContext().getPrimaryLanguages().contains(ACLanguage.KOREAN.getLanguage())) {
            request.setDisableFuzzy(true);
        }


        // Tested after any generation, so a request with only a locale and no POI id ends up in
        // the language-context constructors. The locale constructors are reached only when display
        // languages are still missing, for example when a POI id is given.
        if (request.getLanguageContext() != null && !CollectionUtils.isEmpty(request.getLanguageContext().getDisplayLanguages()))
        {
            if (isIdSearch)
            {
                doc2PoiHelper = new Doc2PoiHelper(request.getLanguageContext());
            }
            else
            {
                doc2PoiHelper = new Doc2PoiHelper(request.getLanguageContext(), request.getQuery(), request.getUserOrigQuery());
            }
        }
        else
        {
            if (isIdSearch)
            {
                doc2PoiHelper = new Doc2PoiHelper(request.getLocale());
            }
            else
            {
                doc2PoiHelper = new Doc2PoiHelper(request.getLocale(), request.getQuery(), request.getUserOrigQuery());
            }
        }
        if (StringUtils.isNotBlank(request.getPoiId()))
        {
            doc2PoiHelper.setByPoiInfo(true);
        }
        contextWrapper.getContext().setDoc2PoiHelper(doc2PoiHelper);

        Address tagAddress = getAddressTag(request);
        // A non-blank door with no digit, such as "North", disables fuzzy matching and flags the
        // tag as invalid, while "12B" passes. The tag is stored on the query identifier either
        // way, even when null.
        if (tagAddress != null && StringUtils.isNotBlank(tagAddress.getDoor()) && !containsDigit(tagAddress.getDoor()))
        {
            request.setDisableFuzzy(true);
            context.setInvalidAddressTag(true);
        }
        context.getQueryIdentifier().setAddressTag(tagAddress);
    }

    /**
     * Returns null in region CN or when there is no tag candidate. Otherwise it copies the door,
     * street, zip and normalised country, then fills the admin fields in one of three ways.
     */
    private Address getAddressTag(PlaceSearchRequest request)
    {
        String country = PlaceAdminMappingUtil.getNormalizedCountry(request);
        TagCandidate tag = request.getTagCandidate();
        if (!Region.is(Region.CN) && tag != null)
        {
            Address tagAddress = new Address();
            tagAddress.setDoor(tag.getDoor(" "));
            tagAddress.setStreet(tag.getStreet(" "));
            tagAddress.setCountry(country);
            tagAddress.setPostalcode(tag.getZip(" "));
            // For countries in the city-to-state map, a tag city found there (lower-cased with
            // Locale.ROOT) is taken as the state. The address is then returned at once, leaving
            // county, city and locality unset.
            if (country != null && GeoAdminGenerator.getCityToStateMap().containsKey(country))
            {
                if (StringUtils.isNotEmpty(tag.getCity(" ")) && GeoAdminGenerator.getCityToStateMap().get(country)
                        .contains(tag.getCity(" ").toLowerCase(Locale.ROOT)))
                {
                    tagAddress.setState(tag.getCity(" "));
                    return tagAddress;
                }
            }
            // Countries listed as admin-inconsistent take their admin fields from the mapping of
            // the tag, and a null mapping leaves them unset. All other countries copy the tag
            // fields directly, with the sub-city going to locality.
            if (country != null && GeoAdminGenerator.getAdminInconsistenceCountry().contains(country))
            {
                Map<String, String> map = PlaceAdminMappingUtil.getAdminFieldMapping(country, tag);
                if (map != null)
                {
                    tagAddress.setCounty(map.get("COUNTY"));
                    tagAddress.setCity(map.get("CITY"));
                    tagAddress.setLocality(map.get("BUILD_UP"));
                    tagAddress.setState(map.get("STATE"));
                }
            }
            else
            {
                tagAddress.setCounty(tag.getCounty(" "));
                tagAddress.setCity(tag.getCity(" "));
                tagAddress.setLocality(tag.getSubCity(" "));
                tagAddress.setState(tag.getState(" "));
            }
            return tagAddress;
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns true at the first digit. Character.isDigit also accepts non-ASCII digits such as
     * full-width ones, and an empty string returns false.
     */
    private boolean containsDigit(String s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            if (Character.isDigit(s.charAt(i)))
            {
                return true;
            }
        }
        return false;
    }
}
