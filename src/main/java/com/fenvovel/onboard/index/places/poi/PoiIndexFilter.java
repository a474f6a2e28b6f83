package com.fenvovel.onboard.index.places.poi;

import com.fenvovel.onboard.commons.datatypes.SourcePoi;
import com.fenvovel.onboard.commons.utils.PoiMultilangHelper;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

/**
 * Filters the language-keyed maps of a POI down to the official languages of its country, or of
 * its state when one is present.
 */
public class PoiIndexFilter
{
    /**
     * remove non official lang keys from stored poi data
     * @param poi the poi to filter, may be null
     * @return the same poi instance
     */
    public static SourcePoi filterNonOfficialLangKeys(SourcePoi poi)
    {
        // A null poi is returned as is; otherwise every map is filtered in place and the same
        // instance is returned.
        if (null != poi)
        {
            String countryCode = poi.getCountry();
            Collection<String> officialLangs;

            // The state entry is read here, before the state map itself is filtered below, so the
            // lookup uses the unfiltered entries.
            if (poi.getState() != null && poi.getState().size() > 0)
            {
                // take the value of the first state entry as the state key.
                String stateEslGid = poi.getState().entrySet().iterator().next().getValue();
                officialLangs = PoiMultilangHelper.getSearchLanguageByCountryState(countryCode, stateEslGid);
            }
            else
            {
                officialLangs = PoiMultilangHelper.getSearchLanguageByCountry(countryCode);
            }

            removeNonOfficialLangKeys(poi.getNames(), officialLangs);
            removeNonOfficialLangKeys(poi.getOfficialNames(), officialLangs);
            removeNonOfficialLangKeys(poi.getCity(), officialLangs);
            removeNonOfficialLangKeys(poi.getBuildUp(), officialLangs);
            removeNonOfficialLangKeys(poi.getState(), officialLangs);
            removeNonOfficialLangKeys(poi.getCounty(), officialLangs);
            removeNonOfficialLangKeys(poi.getDisStreet(), officialLangs);
            removeNonOfficialLangKeys(poi.getNavStreet(), officialLangs);
            removeNonOfficialLangKeys(poi.getPa(), officialLangs);
            removeNonOfficialLangKeys(poi.getKa(), officialLangs);
            removeNonOfficialLangKeys(poi.getSynonyms(), officialLangs);
        }

        return poi;
    }

    /**
     * remove the map keys whose lang is not in key list
     * @param locMap map keyed by lang
     * @param keyList langs to keep
     */
    private static void removeNonOfficialLangKeys(Map<String, ?> locMap, Collection<String> keyList)
    {
        // Null or empty maps are skipped; keyList must be non-null whenever the map has entries.
        if (MapUtils.isNotEmpty(locMap))
        {
            for (Iterator<String> it = locMap.keySet().iterator(); it.hasNext();)
            {
                String key = it.next();
                if (!keyList.contains(key))
                {
                    // Removing through the iterator avoids ConcurrentModificationException while
                    // walking the key set.
                    it.remove();
                }
            }
        }
    }
}
