/*
 * Collects the root/alias containers for a set of countries and an optional language into one
 * list. How each named base is loaded and merged is left to subclasses through addToContainer.
 * readKnowledge stores the country set and language in fields before loading, so a subclass can
 * consult them while merging. With no language, the language field is reassigned for each language
 * in the loop. The two static caches are shared by every reader instance and every thread, keyed
 * by base name.
 */
package com.fenvovel.search.knowledge.binary;

import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractBinaryKnowledgeRepositoryReader
{
    protected Set<String> countrySet = new TreeSet<String>();
    protected String language = "";    
    
    protected static Map<String, List<RootAliasContainer>> countryBaseCache = new ConcurrentHashMap<String, List<RootAliasContainer>>();
    protected static Map<String, List<RootAliasContainer>> languageBaseCache = new ConcurrentHashMap<String, List<RootAliasContainer>>();
    		
    public List<RootAliasContainer> readKnowledge(TreeSet<String> countrySet, String language) throws IOException
    {
    	STimer.push("read knowledge for country " + countrySet);
    	
        this.countrySet = countrySet;
        this.language = language;

        ArrayList<RootAliasContainer> rootAliasContainerList = new ArrayList<RootAliasContainer>();

        if ( ! countrySet.isEmpty() )
        {
            for ( String country : countrySet )
            {
                // Upper-casing with Locale.ROOT keeps codes stable under locales such as Turkish,
                // so base names match however the caller cased them.
                country = country.toUpperCase(Locale.ROOT);

                if ( KnowledgeUtil.getInstance().isCountrySupported(country) )
                {
                    // With no language, the country's general base is loaded first, then for each
                    // supported language and for "OTH" the country-language base and the language
                    // base; e.g. country C with languages {L} loads C, C_L, L, C_OTH, OTH. With a
                    // language, a country that doesn't support it contributes nothing.
                    if ( language == null )
                    {
                        //load general knowledge
                        addToContainer(rootAliasContainerList, country, false);

                        //load country specific language knowledge
                        Set<String> supportedLanguages = KnowledgeUtil.getInstance().getSupportedLanguages(country);
                        supportedLanguages.add("OTH");
                        for(String multipLang : supportedLanguages)
                        {
                            // Updated before each load so that exclusion checks made while merging
                            // use the language being loaded.
                            this.language = multipLang;
                            addToContainer(rootAliasContainerList, country + "_" + multipLang, false);
                            addToContainer(rootAliasContainerList,multipLang, true);
                        }
                    }
                    else if ( KnowledgeUtil.getInstance().isCountryLanguageSupported(country, language) )
                    {
                        addToContainer(rootAliasContainerList, country + "_" + language, false);
                        addToContainer(rootAliasContainerList,language, true);
                        }
                }
            }
        }

        //countryList is empty and there is language.
        if ( language != null && countrySet.isEmpty() )
        {
            addToContainer(rootAliasContainerList,language, true);
        }

        // With no countries and no language nothing is loaded, so an empty list is returned.
        rootAliasContainerList.trimToSize();
        
        STimer.pop();
        return rootAliasContainerList;
    }

    protected abstract void addToContainer(List<RootAliasContainer> list, String baseName, boolean isPrimaryEntry) throws IOException;
}
