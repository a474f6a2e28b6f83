/*
 * Runs the brand tag search with chain ids as the ids to search. The constructor fixes the match
 * type to BRANDTAG with false as the second argument. getChainIds returns the union of the
 * configured chain ids from the query identifier and the chain ids held on the context.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The command for place search by chain id.
 *
 */
public class ChainIdSearchCommand extends BrandTagSearchCommand
{
    public ChainIdSearchCommand()
    {
        super(MatchType.BRANDTAG,false);
    }

    @Override protected Collection<String> getChainIds(PlaceSearchRequest request, PlaceSearchContext context) {
        Set<String> confChainIds = context.getQueryIdentifier().getChainIdConf().keySet();
        Set<String> chainIds = context.getChainIds();
        // Both sources are checked for null or empty before adding. The HashSet removes ids found
        // in both and does not keep their order.
        Set<String> topChainIds = new HashSet<>();
        if (CollectionUtils.isNotEmpty(confChainIds)) {
            topChainIds.addAll(confChainIds);
        }
        if (CollectionUtils.isNotEmpty(chainIds)) {
            topChainIds.addAll(chainIds);
        }

        return topChainIds;
    }
}
