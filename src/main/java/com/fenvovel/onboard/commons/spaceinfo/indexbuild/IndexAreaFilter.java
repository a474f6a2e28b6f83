/*
 * Narrows a list of IndexArea values to chosen countries, or to chosen sub-divisions of one
 * country, without changing the input areas. Each kept area is a new IndexArea that carries the
 * source's packer version, layer, path and properties, plus only the countries, and for the
 * sub-division filters only the states, that matched. An area, or a country in the sub-division
 * filter, with no match left after filtering is dropped. The two single-value methods wrap their
 * argument in a one-element list and hand off to the list forms. A missing sub-division falls back
 * to filtering by country alone.
 */
package com.fenvovel.onboard.commons.spaceinfo.indexbuild;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class IndexAreaFilter
{
    /**
     * A null country means no filtering, and the caller gets back the same list instance, not a
     * new one.
     */
    public static List<IndexArea> filterByCountry(List<IndexArea> allIndexAreas, ACCountry countryType)
    {
        if (countryType == null)
        {
            return allIndexAreas;
        }
        return filterByCountries(allIndexAreas, Arrays.asList(countryType));
    }
    
    /**
     * Returns a new list in every case. If either argument is null or empty, that list is empty,
     * so an empty country list selects nothing. A null single country in filterByCountry selects
     * everything.
     */
    public static List<IndexArea> filterByCountries(List<IndexArea> allIndexAreas, List<ACCountry> countryTypes)
    {
        List<IndexArea> results = new ArrayList<>();
        if (CollectionUtils.isEmpty(countryTypes) || CollectionUtils.isEmpty(allIndexAreas))
        {
            return results;
        }
        
        for (IndexArea sourceIndexArea : allIndexAreas)
        {
            // Areas without countries cannot match and are skipped rather than kept as empty
            // shells.
            if (CollectionUtils.isEmpty(sourceIndexArea.getIndexCountryList()))
            {
                continue;
            }
            
            // The copy starts with no countries, so only matching ones end up in it; the metadata
            // fields are set from the source's getters.
            IndexArea resultIndexArea = new IndexArea();
            resultIndexArea.setPackerVersion(sourceIndexArea.getPackerVersion());
            resultIndexArea.setLayer(sourceIndexArea.getLayer());
            resultIndexArea.setIndexPath(sourceIndexArea.getIndexPath());
            resultIndexArea.setIndexProperties(sourceIndexArea.getIndexProperties());
            // Matching uses ACCountry equality via contains, and the matched source IndexCountry
            // is passed on as is, with all of its states.
            for (IndexCountry sourceIndexCountry : sourceIndexArea.getIndexCountryList())
            {
                if (countryTypes.contains(sourceIndexCountry.getCountry()))
                {
                    resultIndexArea.addIndexCountry(sourceIndexCountry);
                }
            }
            if (CollectionUtils.isNotEmpty(resultIndexArea.getIndexCountryList()))
            {
                results.add(resultIndexArea);
            }
        }
        return results;
    }
    
    /**
     * A null or blank subDivision passes a null list down, which makes filterBySubDivisions filter
     * by country alone.
     */
    public static List<IndexArea> filterBySubDivision(List<IndexArea> allIndexAreas, ACCountry countryType,
            String subDivision)
    {
        if (StringUtils.isBlank(subDivision))
        {
            return filterBySubDivisions(allIndexAreas, countryType, null);
        }
        return filterBySubDivisions(allIndexAreas, countryType, Arrays.asList(subDivision));
    }
    
    /**
     * Keeps the countries equal to countryType, and within them only the states whose state code,
     * or any of whose names, appears in subDivisions. For example, with subDivisions ["CA"], a
     * state with code "CA" is kept, and so is a state whose name list contains "CA".
     */
    public static List<IndexArea> filterBySubDivisions(List<IndexArea> allIndexAreas, ACCountry countryType,
            List<String> subDivisions)
    {
        List<IndexArea> results = new ArrayList<>();
        // With no sub-divisions this is a pure country filter, so a null countryType then returns
        // the input list unchanged.
        if (CollectionUtils.isEmpty(subDivisions))
        {
            return filterByCountry(allIndexAreas, countryType);
        }
        
        // Once sub-divisions are given, a country is required; without one, or without areas, the
        // result is an empty list.
        if (countryType == null || CollectionUtils.isEmpty(allIndexAreas))
        {
            return results;
        }
        
        for (IndexArea sourceIndexArea : allIndexAreas)
        {
            if (CollectionUtils.isEmpty(sourceIndexArea.getIndexCountryList()))
            {
                continue;
            }
            
            IndexArea resultIndexArea = new IndexArea();
            resultIndexArea.setPackerVersion(sourceIndexArea.getPackerVersion());
            resultIndexArea.setLayer(sourceIndexArea.getLayer());
            resultIndexArea.setIndexPath(sourceIndexArea.getIndexPath());
            resultIndexArea.setIndexProperties(sourceIndexArea.getIndexProperties());
            for (IndexCountry sourceIndexCountry : sourceIndexArea.getIndexCountryList())
            {
                if (!countryType.equals(sourceIndexCountry.getCountry()))
                {
                    continue;
                }
                
                // A fresh country holds only the matching states. Just the country and country
                // code are carried over, and dbTablePrefix stays unset.
                IndexCountry resultIndexCountry = new IndexCountry();
                resultIndexCountry.setCountry(sourceIndexCountry.getCountry());
                resultIndexCountry.setCountryCode(sourceIndexCountry.getCountryCode());
                // A country with no states cannot be narrowed, so it is kept whole even though
                // sub-divisions were asked for.
                if (CollectionUtils.isEmpty(sourceIndexCountry.getIndexStateList()))
                {
                    resultIndexArea.addIndexCountry(resultIndexCountry);
                    continue;
                }
                
                for (IndexState sourceIndexState : sourceIndexCountry.getIndexStateList())
                {
                    if (subDivisions.contains(sourceIndexState.getStateCode())
                            || CollectionUtils.containsAny(sourceIndexState.getNameList(), subDivisions))
                    {
                        resultIndexCountry.addIndexState(sourceIndexState);
                    }
                }
                // A country that has states, none of which match, is left out, for example ["TX"]
                // against a requested ["CA"].
                if (CollectionUtils.isNotEmpty(resultIndexCountry.getIndexStateList()))
                {
                    resultIndexArea.addIndexCountry(resultIndexCountry);
                }
            }
            if (CollectionUtils.isNotEmpty(resultIndexArea.getIndexCountryList()))
            {
                results.add(resultIndexArea);
            }
        }
        return results;
    }
    
}
