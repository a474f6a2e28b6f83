/*
 * Narrows the countries an API configuration allows or disallows to those a request asks for,
 * producing one country filter or rejecting the request when no country remains.
 */
package com.fenvovel.entity.bindings.android.embedded.util;

import com.fenvovel.entity.bindings.android.embedded.exception.EntityInvalidRequestException;
import com.fenvovel.entity.service.model.common.policy.CountryFilter;
import com.fenvovel.entity.service.model.common.policy.FilterType;
import com.fenvovel.search.commons.types.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RegionUtil {

	
    public static List<String> getRequestededCountries(Region region){
        
        // Only the TR region implies a requested country, TUR; any other region returns null,
        // which means no narrowing.
        if(Region.TR == region){
            return Arrays.asList(new String[]{"TUR"});
        }
        
        return null;
    }
	
	public static CountryFilter mergeCountryFilter(com.fenvovel.entity.service.model.common.policy.CountryFilter apiCountryFilter, List<String> requestedCountries) throws EntityInvalidRequestException{
		
		// The filter type is rebuilt by its upper-cased enum name.
		FilterType filterType = FilterType.valueOf(StringUtils.upperCase(apiCountryFilter.getFilterType().name()));
	    List<String> configCountries = apiCountryFilter.getFilterItems();
	    
		CountryFilter countryFilter = new CountryFilter(filterType, configCountries);
		
		// With no requested countries, a filter with the config's type and countries is returned.
		if(CollectionUtils.isEmpty(requestedCountries)){
			return  countryFilter;
		}
		
		// A copy is made so retainAll does not change the config's own list.
		List<String> countries = new ArrayList<String>(configCountries);
		
		countries.retainAll(requestedCountries);
	
		// ALLOW keeps the intersection: config [USA, CAN] with request [CAN, MEX] gives ALLOW
		// [CAN]; an empty intersection throws.
		if(filterType == FilterType.ALLOW){ //match-> allow, else disallow
			if(CollectionUtils.isNotEmpty(countries)){
				countryFilter = new CountryFilter(FilterType.ALLOW ,countries);
			}else{
				throw new EntityInvalidRequestException(
						"Country Filter " + requestedCountries.toString() + " invalid");
			}
		}else if(filterType == FilterType.DISALLOW){
			// DISALLOW turns into an allow list of the requested countries that are not blocked:
			// config [USA] with request [USA, MEX] gives ALLOW [MEX], and with no overlap all
			// requested countries are allowed.
			if(CollectionUtils.isEmpty(countries)){
				countryFilter = new CountryFilter(FilterType.ALLOW ,requestedCountries);
			} else{
				countries = new ArrayList<String>(requestedCountries);
				countries.removeAll(configCountries);
				// Throws when every requested country is blocked.
				if(CollectionUtils.isEmpty(countries)){
					throw new EntityInvalidRequestException(
							"Country Filter " + requestedCountries.toString() + " invalid");
				} else{
					countryFilter = new CountryFilter(FilterType.ALLOW ,countries);
				}
			}
		}
		
		// A filter type other than ALLOW or DISALLOW returns the config filter as built above.
		return countryFilter;
		
	}
}
