/*
 * Static checks on the deployment region, the search languages and the index program name, plus a
 * lookup of countries near a location. The region and the country-filter flag are read once when
 * the class loads. Each program check compares the index metadata program name case-insensitively.
 * isFord, isDenali, isRhine and isYangzi return false on any exception, while isFactual and
 * isNewberry let exceptions propagate.
 */
package com.fenvovel.query.knowledge.queryidentifier;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;

public class QueryIdentifierHelper {

    private static Region curRegion = Region.getCurrentRegion();
    /**
     * Country filtering is off in the TR, CN, TW and KR regions and on everywhere else, and it is
     * fixed for the life of the process.
     */
    private static boolean isNeedCountryFilter = curRegion != Region.TR
            && curRegion != Region.CN
            && curRegion != Region.TW
            && curRegion != Region.KR;

    public static Collection<ACCountry> getNearbyCountry(GeoCode location)
    {
        return SearcherFactory.getAdminSearcher().getNearByCountries(location);
    }
    public static boolean isSZMSearch(Collection<String> searchLangs)
    {
        // True only in the CN region with a non-empty language collection that contains "SZM".
        return Region.is(Region.CN) && CollectionUtils.isNotEmpty(searchLangs) && searchLangs.contains("SZM");
    }
    public static boolean isCHISearch(Collection<String> searchLangs)
    {
        // Because && binds tighter than ||, this is true for CN with "CHI" or TW with "CHT", and
        // in either case the collection must be non-empty.
        return CollectionUtils.isNotEmpty(searchLangs) && (Region.is(Region.CN) && searchLangs.contains("CHI") || Region.is(Region.TW) && searchLangs.contains("CHT"));
    }
    public static boolean isFord()
    {
        try
        {
            return ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford");
        }
        catch (Exception e)
        {
            return false;
        }
    }
    public static boolean isCN()
    {
        return Region.is(Region.CN);
    }
    public static boolean isFordCN()
    {
        // Calls isFord first, so a failed program lookup gives false before the region is checked.
        return isFord() && isCN();
    }
    public static boolean isDenali()
    {
        try
        {
            return ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("denali");
        }
        catch (Exception e)
        {
            return false;
        }
    }
    public static boolean isFactual()
    {
        return ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("factual");
    }
    public static boolean isNewberry()
    {
        return ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("newberry");
    }
    public static boolean isRhine()
    {
        try
        {
            return ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("rhine");
        }
        catch (Exception e)
        {
            return false;
        }
    }
    public static boolean isYangzi()
    {
        try
        {
            return ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("yangzi");
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static boolean needsCountryFilter()
    {
        return isNeedCountryFilter;
    }
}
