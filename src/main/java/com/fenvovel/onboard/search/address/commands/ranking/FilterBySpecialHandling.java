/*
 * Narrows a street or cross-street geocoding response to the addresses whose street agrees with
 * the requested street. isSkipped decides whether the step runs at all. doExecute then walks the
 * response addresses in their existing order and keeps each one that passes any of several tests.
 * Two of those tests are delegated to filterBaseTheMinimizeBody and isRetainAddress;
 * isRetainAddress has CN, TW and EU branches and uses isExactStreetBody, which reads the street
 * body score already attached to each address.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.StreetMultiRoot;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.score.Score;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Filters out response addresses whose street does not qualify against the requested street,
 * with region specific handling for CN, TW and EU. If nothing qualifies, the response is left unchanged.
 */
public class FilterBySpecialHandling extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
    /**
     * Matches a lowercase letter, one to four digits, whitespace, then the rest of the body in
     * group 3; for example "a12 main" gives group 3 "main". The pattern has no case flag, so an
     * uppercase leading letter does not match.
     */
    private Pattern MIX_ENG_PATTERN = Pattern.compile("^([a-z][0-9]{1,4})(\\s+)(.*)$");

    /**
     * Matches a run of CJK ideographs in the given range, a tilde, and one or two digits;
     * isRetainAddress compares group 1, the ideograph part, with the requested body.
     */
    private Pattern BODY_WAVE_ORDINAL_PATTERN = Pattern.compile("^([一-龥]+)(\\u007e)([0-9]{1,2})$");

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
        ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        // Skips when the response has exactly one address, when the request is neither STREET nor
        // XSTREET, or when the first address's policy is ADDRESS_EXACT, ignoring case. The
        // operators are non-short-circuit, so all three terms are evaluated. The size check inside
        // the third term is what prevents get(0) on an empty list. An empty response is not
        // skipped by this test.
        return responseWrapper.getResponse().getAddresses().size() == 1 |
            (requestWrapper.getRequest().getType() != GeoCodingRequest.SearchType.STREET && requestWrapper
                .getRequest().getType() != GeoCodingRequest.SearchType.XSTREET) | (responseWrapper.getResponse()
            .getAddresses().size() > 0 && "ADDRESS_EXACT"
            .equalsIgnoreCase(responseWrapper.getResponse().getAddresses().get(0).getPolicy()));
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
        ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
        throws SearchFlowException
    {
        // Every response address is compared against this address, whose street is dereferenced
        // directly and so must be non-null.
        StdAddress requestAddress = requestWrapper.getRequest().getStdAddress();

        List<GeoCodedAddress> filteredResult = new ArrayList<>();

        for (GeoCodedAddress geoCodedAddress : responseWrapper.getResponse().getAddresses())
        {
            boolean keep = false;
            StdAddress responseAddress = geoCodedAddress.getAddress();
            // The tests are checked left to right and stop at the first true one: full street
            // strings equal; the request street equals the response body; the minimize-body test
            // reports a match (it returns false on a match, hence the negation); the original name
            // equals the response's original body; isRetainAddress accepts the address; or both
            // cross streets render equal. The cross-street term is reached only when the request
            // has a cross street.
            if (requestAddress.getStreet().toString().equalsIgnoreCase(responseAddress.getStreet().toString())
                || requestAddress.getStreet().toString().equalsIgnoreCase(responseAddress.getStreet().getBody())
                || !filterBaseTheMinimizeBody(requestAddress, geoCodedAddress, requestWrapper.getRequest())
                || requestAddress.getStreet().getOriginalName().equalsIgnoreCase(responseAddress.getStreet().getOrigBody())
                || isRetainAddress(requestAddress, geoCodedAddress)
                || (requestAddress.getXstreet() != null && requestAddress
                    .getXstreet().toString().equalsIgnoreCase(responseAddress.getXstreet().toString())))
            {
                keep = true;
            }
            else if (QueryIdentifierHelper.isFord() && Region.is(Region.CN) &&
                !isSZM(requestAddress.getStreet().getOriginalName().toLowerCase(Locale.ROOT)) &&
                (responseAddress.getStreet().getSuffixStreetType().endsWith("桥")))
            {
                // Fallback for an address that failed every test. Under the QueryIdentifierHelper
                // check and region CN, a response street whose suffix street type ends with 桥 is
                // kept. The exception is a request whose original street name consists only of
                // ASCII letters and digits.
                filteredResult.add(geoCodedAddress);
            }

            // keep is set only in the first branch, so an address added by the fallback is not
            // added twice.
            if (keep)
            {
                filteredResult.add(geoCodedAddress);
            }
        }
        if (CollectionUtils.isNotEmpty(filteredResult))
        {
            responseWrapper.getResponse().setAddresses(filteredResult);
        }

    }

    /**
     * Returns false at the first character that is not an ASCII letter or digit. The empty string
     * has no characters and so returns true. The caller passes the lowercased original name.
     */
    private boolean isSZM(String origin)
    {
        for (int i = 0; i < origin.length(); i++)
        {
            if (!CharUtils.isAsciiAlphanumeric(origin.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A region-specific body check runs only in some cases, described at the condition below. It
     * is followed by ordinal, door, direction and street-type checks, in that order. A failed
     * check returns false. A matching door name returns true early and skips the direction and
     * street-type checks.
     */
    private boolean isRetainAddress(StdAddress requestStdAddress, GeoCodedAddress geoCodedAddress)
    {
        Street orginalStreet = requestStdAddress.getStreet();
        StdAddress id2Address = geoCodedAddress.getAddress();
        Street id2Street = id2Address.getStreet();

        // By operator precedence this reads as: (the request has an original body and it differs
        // from the response's) or (the body score is not exactly 1). An exact body score alone
        // therefore does not bypass the block when the original bodies differ.
        if (StringUtils.isNotEmpty(orginalStreet.getOrigBody()) && !orginalStreet.getOrigBody()
            .equalsIgnoreCase(id2Street.getOrigBody()) || !isExactStreetBody(geoCodedAddress.getScore()))
        {
            if (Region.is(Region.CN))
            {
                // CN: the response body must have the letter-digit prefix form, and its remainder
                // must be longer than two characters and equal the request body, ignoring case.
                // Otherwise the address is rejected. For example, response "b7 xyz" against
                // request body "xyz" passes.
                Matcher matcher = MIX_ENG_PATTERN.matcher(id2Street.getBody());
                if (matcher == null || !matcher.matches() || !StringUtils.isNotEmpty(matcher.group(3))
                    || matcher.group(3).length() <= 2)
                {
                    return false;
                }
                else
                {
                    if (!orginalStreet.getBody().equalsIgnoreCase(matcher.group(3)))
                    {
                        return false;
                    }
                }
            }
            else if (Region.is(Region.TW))
            {
                // TW: only a body of the ideograph-tilde-number form is checked, comparing its
                // ideograph part with the request body. A body without that form is not rejected
                // here.
                Matcher matcher = BODY_WAVE_ORDINAL_PATTERN.matcher(id2Street.getBody());
                if (matcher != null && matcher.matches())
                {
                    if (!orginalStreet.getBody().equalsIgnoreCase(matcher.group(1)))
                    {
                        return false;
                    }
                }
            }
            else if (Region.is(Region.EU))
            {
                // EU: an inexact body score always rejects. Entering the block only because the
                // original bodies differ is tolerated when the score is exact.
                if (!isExactStreetBody(geoCodedAddress.getScore()))
                {
                    return false;
                }
            }
            else
            {
                // Any other region rejects whenever the block is entered.
                return false;
            }

        }
        // A requested ordinal type must match the response's, ignoring case. An empty request
        // value imposes no constraint. The prefix and suffix direction checks below follow the
        // same rule.
        if (StringUtils.isNotEmpty(orginalStreet.getOrdinalType()) && !orginalStreet.getOrdinalType()
            .equalsIgnoreCase(id2Street.getOrdinalType()))
        {
            return false;
        }

        // When both addresses have doors and the requested door's original name matches, the
        // address is retained without the direction and street-type checks. A door mismatch falls
        // through to those checks.
        if (requestStdAddress.getDoor() != null && id2Address.getDoor() != null)
        {
            if (StringUtils.isNotEmpty(requestStdAddress.getDoor().getOriginalName()))
            {
                if (requestStdAddress.getDoor().getOriginalName().equalsIgnoreCase(id2Address.getDoor().getOriginalName()))
                {
                    return true;
                }
            }
        }

        if (StringUtils.isNotEmpty(orginalStreet.getPrefixDirection()) && !orginalStreet.getPrefixDirection()
            .equalsIgnoreCase(id2Street.getPrefixDirection()))
        {
            return false;
        }

        if (StringUtils.isNotEmpty(orginalStreet.getSuffixDirection()) && !orginalStreet.getSuffixDirection()
            .equalsIgnoreCase(id2Street.getSuffixDirection()))
        {
            return false;
        }

        // With a requested door, the prefix and suffix street-type lists must be equal, ignoring
        // case. Without one, the response list passes if either StreetMultiRoot's startWith or
        // endWith check against the requested list holds.
        if (requestStdAddress.getDoor() != null)
        {
            if (!StreetMultiRoot.getInstance().equalIgnoreCase(orginalStreet.getPrefixStreetTypeList(),
                id2Street.getPrefixStreetTypeList(), false))
            {
                return false;
            }

            if (!StreetMultiRoot.getInstance().equalIgnoreCase(orginalStreet.getSuffixStreetTypeList(),
                id2Street.getSuffixStreetTypeList(), false))
            {
                return false;
            }
        }
        else
        {
            if (!StreetMultiRoot.getInstance().startWith(id2Street.getPrefixStreetTypeList(),
                orginalStreet.getPrefixStreetTypeList(), false) && !StreetMultiRoot.getInstance()
                .endWith(id2Street.getPrefixStreetTypeList(), orginalStreet.getPrefixStreetTypeList(), false))
            {
                return false;
            }

            if (!StreetMultiRoot.getInstance().startWith(id2Street.getSuffixStreetTypeList(),
                orginalStreet.getSuffixStreetTypeList(), false) && !StreetMultiRoot.getInstance()
                .endWith(id2Street.getSuffixStreetTypeList(), orginalStreet.getSuffixStreetTypeList(), false))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads the BODY sub-score under the STREET item score. Returns true only when that sub-score
     * exists and equals exactly 1.0, so 0.999 or a missing score counts as inexact.
     */
    private boolean isExactStreetBody(Score score)
    {
        Score streetScore = score.getItemScore(AddressAttribute.STREET);
        if (streetScore == null)
        {
            return false;
        }

        Score bodyScore = streetScore.getItemScore(AddressAttribute.BODY);
        if (bodyScore != null && Float.compare(bodyScore.getFloatScore(), 1.0F) == 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns false to signal a match, which doExecute negates. A match needs all of these: a
     * STREET request; a non-empty request minimize body equal to the response's, ignoring case;
     * and a response original suffix type list containing every entry of the request's. An empty
     * request suffix list satisfies the containment test. Every other case returns true.
     */
    private boolean filterBaseTheMinimizeBody(StdAddress requestStdAddress, GeoCodedAddress geoCodedAddress,
        GeoCodingRequest request)
    {
        Street orginalStreet = requestStdAddress.getStreet();
        Street id2Street = geoCodedAddress.getAddress().getStreet();
        boolean result = true;
        if (GeoCodingRequest.SearchType.STREET.equals(request.getType()) && StringUtils
            .isNotEmpty(orginalStreet.getMinimizeBody()) && StringUtils
            .equalsIgnoreCase(orginalStreet.getMinimizeBody(), id2Street.getMinimizeBody()) && CollectionUtils
            .containsAll(id2Street.getOriginalSuffixTypeList(), orginalStreet.getOriginalSuffixTypeList()))
        {
            result = false;
        }
        return result;
    }

}
