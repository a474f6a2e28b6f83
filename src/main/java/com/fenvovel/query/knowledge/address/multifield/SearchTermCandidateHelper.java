/*
 * For Chinese addresses, removes the state role from a term that standardizes to one of four
 * municipalities, but only when it is the only such term in the list. Other countries and empty
 * lists pass through unchanged. isCNMunicipality does the lookup through the shared China/Chinese
 * region cache.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class SearchTermCandidateHelper
{
    public static final List<String> CN_MUNICIPALITY_LIST = Arrays.asList("北京", "上海", "重庆", "天津");
    
    public static void cleanSearchTermCandidate(List<SearchTerm> searchTerms, ACCountry acCountry)
    {
        if (acCountry == ACCountry.CHINA)
            cleanupRoleForCN(searchTerms);
    }
    
    private static void cleanupRoleForCN(List<SearchTerm> searchTerms)
    {
        if (CollectionUtils.isNotEmpty(searchTerms))
        {
            int countOfCNMunicipality = 0;
            for (SearchTerm searchTerm : searchTerms)
            {
                if (SearchTermCandidateHelper.isCNMunicipality(searchTerm.getOriginalTerm()))
                    countOfCNMunicipality ++;
            }
            
            // Only a count of exactly one triggers the change. With one municipality term among
            // the inputs, that term loses its state flag but keeps its other roles; with two or
            // more, or none, no flag is touched.
            if (countOfCNMunicipality == 1)
            {
                for (SearchTerm searchTerm : searchTerms)
                {
                    if (isCNMunicipality(searchTerm.getOriginalTerm()))
                    {
                        searchTerm.setState(false);
                    }
                        
                }
                
            }
        }
    }
    
    public static boolean isCNMunicipality(String adminTerm)
    {
        RegionStdCache regionStdCache = StdCacheManager.getRegionCache(ACCountry.CHINA, ACLanguage.CHINESE);
        // Matches on the standardized body of the term, not the raw text, and answers false when
        // no region cache is registered.
        if (null != regionStdCache && CN_MUNICIPALITY_LIST.contains(regionStdCache.getStdAdmin(adminTerm).getBody()))
        {
            return true;
        }
        return false;
    }
}
