/*
 * Maps a US state name or alias to its root form through the knowledge repository. When no root is
 * found, the original text is returned unchanged.
 */
package com.fenvovel.address.common.standardization.US;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import org.apache.commons.lang.StringUtils;

public class USStateStandardizer extends ComponentStandardizer
{
    
    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository)
    {
        if (init == true)
        {
            return true;
        }
        
        super.initialize(knowledgeRepository);
        
        return true;
    }
    
    @Override
    public NormalizeName standardize(String value, boolean needCleanUp)
    {
        if (StringUtils.isEmpty(value) || StringUtils.isEmpty(value))
        {
            return null;
        }
        
        String org = value;
        if (needCleanUp == true)
        {
            value = cleanUp(value);
        }
        else
        {
            // Even without cleanUp, hyphens become spaces, so new-york is looked up as new york.
            value = value.replace("-", " ");
        }
        String strVal = value;
        
        if (locale == null)
        {
            strVal = strVal.toLowerCase();
        }
        else
        {
            strVal = strVal.toLowerCase(locale);
        }
        
        // The lookup uses the cleaned, lowercased text, but both returned NormalizeName values
        // start from org, the input before any cleanup.
        RootAliasContainer rootAliasContainer = knowledgeRepository.getStateRoot(strVal);
        if (rootAliasContainer != null)
        {
            return new NormalizeName(org, rootAliasContainer.getRoot());
        }
        
        return new NormalizeName(org, org);
    }
    
}
