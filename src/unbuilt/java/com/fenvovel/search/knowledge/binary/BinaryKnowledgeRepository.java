/*
 * Builds in-memory lookups from a list of root-alias containers. initialize groups the containers
 * by knowledge type into the inherited cache and indexes every alias name plus type name in the
 * inherited reverse-lookup map. Aliases that share a name and type are chained rather than
 * overwritten. isEmpty stays true from construction until initialize runs, which the factory calls
 * right after construction.
 */
package com.fenvovel.search.knowledge.binary;

import com.fenvovel.search.knowledge.AbstractKnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeType;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.map.MultiKeyMap;

public class BinaryKnowledgeRepository extends AbstractKnowledgeRepository
{

	private List<RootAliasContainer> aliasContainerList;

	public BinaryKnowledgeRepository(List<RootAliasContainer> aliasContainerList)
	{
		this.aliasContainerList = aliasContainerList;
		this.isEmpty = true;
	}

	@Override
	protected void initialize()
	{
		cache = new HashMap<KnowledgeType, List<RootAliasContainer>>();
		cacheReverseLookup = new MultiKeyMap();

		isEmpty = aliasContainerList.isEmpty();

		for (RootAliasContainer container : aliasContainerList)
		{

			KnowledgeType type = container.getType();

			List<RootAliasContainer> kList = cache.get(type);

			if (kList == null)
			{

				kList = new ArrayList<RootAliasContainer>();

				cache.put(type, kList);
			}

			kList.add(container);
			List<Alias> aliasList = container.getAliasList();

			for (Alias alias : aliasList)
			{

				// Each alias indexes a fresh RootAliasContainer built from the current one rather
				// than the instance placed in the grouped list.
				container = new RootAliasContainer(container);

				RootAliasContainer rac = (RootAliasContainer) cacheReverseLookup.get(alias.getAliasName(),
						container.getType().toString());
				if (rac == null)
				{
					cacheReverseLookup.put(alias.getAliasName(), container.getType().toString(), container);
				}
				else
				{

					// RootAliasContainer.getLastRAC picks the existing container the new copy is
					// linked to through setNextRac; nothing is linked when it returns null.
					RootAliasContainer lastRAC = RootAliasContainer.getLastRAC(rac, container);
					if (lastRAC != null)
					{
						lastRAC.setNextRac(container);
					}
				}
			}
		}
	}
}
