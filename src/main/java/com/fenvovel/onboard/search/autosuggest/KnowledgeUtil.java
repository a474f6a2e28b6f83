/*
 * Collects the root strings of xmark alias containers from the knowledge repositories, either
 * across a list of languages or for one country, keeping repository order.
 */
package com.fenvovel.onboard.search.autosuggest;

import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeUtil
{
    private KnowledgeUtil()
    {

    }

    /**
     * languageList must not be null. Roots from all languages are appended in language order, with
     * duplicates kept. A language whose repository returns a null xmark list adds nothing.
     */
    public static List<String> getXmarkListForLanguage(List<String> languageList)
    {
        List<String> result = new ArrayList<String>();
        for (String language : languageList)
        {
            List<RootAliasContainer> xmarksList = KnowledgeRepositoryFactory.getKnowledgeRepositoryByLanguage(language).getXmarksList();
            if (xmarksList != null)
            {
                for (RootAliasContainer alias : xmarksList)
                {
                    result.add(alias.getRoot());
                }
            }

        }
        return result;
    }

    public static List<String> getXmarkListForCountry(String country)
    {
        // This list is iterated without a null check, so the repository for the country must
        // return a non-null list.
        List<RootAliasContainer> xmarksList = KnowledgeRepositoryFactory.getKnowledgeRepository(country).getXmarksList();
        List<String> result = new ArrayList<String>();
        for (RootAliasContainer alias : xmarksList)
        {
            result.add(alias.getRoot());
        }
        return result;
    }

}
