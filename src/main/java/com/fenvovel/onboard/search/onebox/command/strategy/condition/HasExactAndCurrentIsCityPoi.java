/*
 * Met when the context has a medium exact result and the candidate at resultIndex matches the
 * city-POI pattern from ExactPreferredUtils. For Chinese-language requests with uncertain admin
 * handling turned on in OneboxConfig, the answer instead comes from isExactChineseAdminWithSuffix.
 * That method scans the geocoder addresses of every aggregated result for an admin whose suffix
 * name ends the query. getAdminSuffix chooses the locality, city or state admin according to the
 * address type.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * If has exact brand and the brand pattern is City Poi, return current result
 * <p/>
 * i.e. mcdonald's gilroy (gilroy is city which also could be brand)
 *
 */
public class HasExactAndCurrentIsCityPoi<E extends TagCandidate> implements Condition<E> {

    @Override
    public boolean isSatisfied(ConditionContext context,
                               RequestWrapper<OneboxRequest> requestWrapper,
                               List<E> targetTagCandidates,
                               List<Result> aggregatedResults,
                               int resultIndex) {
        if (context.isHasMediumExact() && ExactPreferredUtils.isCityPOIPattern(targetTagCandidates.get(resultIndex))) {
            // The null check guards getLanguage(); only the language part of the locale is
            // compared, so any "zh" locale takes this path whatever its region.
            if (OneboxConfig.needUncertainAdminHandling() && requestWrapper.getRequest().getLocale() != null
                    && requestWrapper.getRequest().getLocale().getLanguage().equalsIgnoreCase("zh")) {
                // Here the city-POI match alone is not enough: the query must end with the suffix
                // name of some geocoded admin, otherwise the condition is not met.
                return isExactChineseAdminWithSuffix(requestWrapper.getRequest().getQuery(), aggregatedResults);
            }
            return true;
        }
        return false;
    }

	/**
	 * Check for Chinese Admin, if has any exact admin with suffix
	 *
	 * @param query           original query
	 */
	private static boolean isExactChineseAdminWithSuffix(String query, List<Result> results) {
		// The query must be non-null because endsWith is called on it; the first matching admin
		// ends the scan.
		for (Result oneResult : results) {
            // Results without a geocoder response are skipped instead of failing.
            if (oneResult.getGeocoderResponseWrapper() == null || oneResult.getGeocoderResponseWrapper().getResponse() == null) {
                continue;
            }
			List<GeoCodedAddress> geocodedAddresses = oneResult.getGeocoderResponseWrapper().getResponse().getAddresses();
			// CollectionUtils.isEmpty treats a null address list as empty.
			if (CollectionUtils.isEmpty(geocodedAddresses)) {
				continue;
			}
			for (GeoCodedAddress geocodedAddress : geocodedAddresses) {
				// Only admin address types carry a suffix worth checking.
				if (!AddressType.isAdmin(geocodedAddress.getAddressType())) {
					continue;
				}
				String adminSuffix = getAdminSuffix(geocodedAddress);
				// A null suffix never matches, so admins without a suffix name are passed over.
				if (adminSuffix != null && query.endsWith(adminSuffix)) {
					return true;
				}
			}
		}

		return false;
	}

	private static String getAdminSuffix(GeoCodedAddress geocodedAddress) {
        switch (geocodedAddress.getAddressType()) {
            case LOCALITY:
                Admin locality = geocodedAddress.getAddress().getLocality();
                return locality == null ? null : locality.getSuffixName();
            case CITY:
                Admin city = geocodedAddress.getAddress().getCity();
                return city == null ? null : city.getSuffixName();
            case STATE:
                // The state value is cast to Admin before its suffix name is read; the cast throws
                // at runtime if the value is not an Admin.
                Admin state = (Admin) geocodedAddress.getAddress().getState();
				return state == null ? null : state.getSuffixName();
			// Any other address type has no suffix here and therefore never matches the query.
			default:
				return null;
        }
    }

}
