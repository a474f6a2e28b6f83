/*
 * Preloads standardization region caches for each nearby country listed in the service init
 * object, once for each searched language configured for that country. Each load is timed under a
 * "country-language" label. Nothing happens when the init object is absent or when the country
 * list is null or empty.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

class WarmupStandardizer extends InitTask {
	@Override
	protected void runTask() throws SearchFlowException {
		//Start All standardizer instance
		ServiceFactoryInitializationObject serviceFactoryInitializationObject =
				ServiceFactory.getServiceInitObject();
		if (null == serviceFactoryInitializationObject) {
			return;
		}
		List<ACCountry> nearbyCountries = serviceFactoryInitializationObject.getNearbyCountries();
		// CollectionUtils.isNotEmpty treats null and empty alike, so both cases skip the loop
		// without a NullPointerException.
		if (CollectionUtils.isNotEmpty(nearbyCountries)) {
			for (ACCountry aCCountry : nearbyCountries) {
				for (String str : LanguageConfigHelper.getSearchedLanguage(aCCountry)) {
					STimer.push("Warmup Standardizer-" + aCCountry + "-" + str);
					// The language string is parsed into an ACLanguage before the lookup; the
					// returned cache is discarded, because only the lookup matters.
					StdCacheManager.getRegionCache(aCCountry, ACLanguage.parse(str));
					STimer.pop();
				}
			}
		}

	}
}
