/*
 * Holds the containers produced by a reader and, once initialize runs, indexes them by knowledge
 * type and by alias name in the inherited caches. The repository reports empty until initialize
 * has checked the list.
 */
package com.fenvovel.search.knowledge.binary;

import com.fenvovel.search.knowledge.AbstractKnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeType;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.List;

public class BinaryKnowledgeRepository extends AbstractKnowledgeRepository
{
    private List<RootAliasContainer> aliasContainerList;

    public BinaryKnowledgeRepository(List<RootAliasContainer> list)
    {
        aliasContainerList = list;
        isEmpty = true;
    }

    @Override
    protected void initialize()
    {
        isEmpty = aliasContainerList.isEmpty();
        for ( RootAliasContainer container : aliasContainerList )
        {
            KnowledgeType type = container.getType();

            // Groups containers by type, creating each type's list the first time that type
            // appears.
            List<RootAliasContainer> containerList = cache.get(type);
            if ( containerList == null )
            {
                containerList = new ArrayList<RootAliasContainer>();
                cache.put(type,containerList);
            }
            containerList.add(container);

            for ( Alias alias : container.getAliasList() )
            {
                // Alias names seen once live in cacheReverseLookupSingleValue. A second container
                // with the same name moves the entry into cacheReverseLookup as a two-element
                // list, so a name sits in only one of the two maps. E.g. alias x in A then B:
                // {x:A} becomes x -> [A, B], and a third container C is appended to that list.
                List<RootAliasContainer> list = cacheReverseLookup.get(alias.getAliasName());
                if ( list == null )
                {
                    RootAliasContainer singleContainer = cacheReverseLookupSingleValue.get(alias.getAliasName());
                    if ( singleContainer != null )
                    {
                        list = new ArrayList<RootAliasContainer>(2);
                        list.add(singleContainer);
                        list.add(container);
                        cacheReverseLookup.put(alias.getAliasName(),list);
                        cacheReverseLookupSingleValue.remove(alias.getAliasName());                    
                    }
                    else
                    {
                        cacheReverseLookupSingleValue.put(alias.getAliasName(),container);
                    }
                }
                else
                {
                    list.add(container);
                }
            }
        }
    }
}
