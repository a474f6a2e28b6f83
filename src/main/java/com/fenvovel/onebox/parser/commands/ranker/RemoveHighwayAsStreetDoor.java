/*
 * Removes paths where a street is directly followed by a door and the street token is a highway
 * root or alias from the country knowledge repositories, only in the NA region. doExecute passes
 * the context's path list and search countries to removeHighwayAsStreetDoor, which edits the list
 * in place, and then writes the remaining paths to the trace timer and the context log map.
 * Highway names are pooled across the countries of every path before any path is tested, so
 * countries found on one path can lead to another path's removal.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * Removes "Street #" paths whose street is a highway name/alias, except paths from the
 * poi_door_street module.
 * This is NA region only.
 */
public class RemoveHighwayAsStreetDoor extends RankerSubCommand
{

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request,
                             ContextWrapper<ParserContext> context,
                             ResponseWrapper<ParserResponse> response)
                    throws SearchFlowException
    {
        List<ParsedPath> paths = context.getContext().getPathList();

        removeHighwayAsStreetDoor(paths, context.getContext().getCountries());

        log(context.getContext(), paths);
    }

    private void log(ParserContext context, List<ParsedPath> paths)
    {
        if(paths == null || paths.isEmpty()){
            return;
        }
        STimer.put(ParserContext.LogKey.RemoveHighwayAsStreetDoor.name(), paths.toString());
        context.getLogMap().put(ParserContext.LogKey.RemoveHighwayAsStreetDoor, paths.toString());
    }

    private void removeHighwayAsStreetDoor(List<ParsedPath> paths,
                                           Collection<ACCountry> searchCountries)
    {
        // In any other region the list is left untouched.
        if (Region.getCurrentRegion() != Region.NA)
        {
            return;
        }
        // A quick scan comes first: with no street-door path there is nothing to remove, and no
        // repository lookups are made.
        boolean hasStreetDoor = false;
        for (ParsedPath path : paths)
        {
            if (isStreetDoorPattern(path))
            {
                hasStreetDoor = true;
                break;
            }
        }
        if (!hasStreetDoor)
        {
            return;
        }
        Set<String> streetCandidates = new HashSet<>();
        for (ParsedPath path : paths)
        {
            List<com.fenvovel.address.common.datatype.ACCountry> countries = path.getCountryFromKnowledge();
            // Search countries are copied in only when the knowledge list is null; an empty
            // knowledge list goes straight to the model countries.
            if (countries == null && searchCountries != null)
            {
                countries = new ArrayList<>(searchCountries);
            }

            if (countries == null || countries.isEmpty())
            {
                countries = path.getCountriesFromModel();

                // One path with no countries from any source ends the whole method, so no path is
                // removed in that call.
                if (countries == null || countries.isEmpty())
                {
                    return;
                }
            }

            for (ACCountry country : countries)
            {
                KnowledgeRepository knowledgeRepo = KnowledgeRepositoryFactory
                        .getKnowledgeRepository(country.getIso3Name());
                // A country with no repository, or with no highway entries, adds no names.
                if(knowledgeRepo == null){
                    continue;
                }
                List<RootAliasContainer> highwayList = knowledgeRepo.getHighwayPrefixList();
                if(highwayList == null || highwayList.isEmpty()){
                    continue;
                }
                for (RootAliasContainer container : highwayList)
                {
                    // Roots and aliases are lowercased to match the lowercased street tokens in
                    // streetIsHighwayPrefix, which makes the comparison case-insensitive.
                    streetCandidates.add(container.getRoot().toLowerCase());
                    for (Alias alias : container.getAliasList())
                    {
                        streetCandidates.add(alias.getAliasName().toLowerCase());
                    }
                }
            }
        }
        // With no highway names collected nothing can match, so the removal loop is skipped.
        if(streetCandidates.isEmpty()){
            return;
        }
        // Runs backwards so removals keep the remaining indices valid; a path is removed only when
        // all three tests pass.
        for (int i = paths.size() - 1; i >= 0; i--)
        {
            if (isStreetDoorPattern(paths.get(i)) && streetIsHighwayPrefix(paths.get(i),
                    streetCandidates) && !paths.get(i).getModule().contains("poi_door_street"))
            {
                paths.remove(i);
            }
        }
    }

    /**
     * Only the first STREET token decides, and it must be immediately followed by DOOR: STREET
     * DOOR matches, while STREET CITY DOOR does not.
     */
    private boolean isStreetDoorPattern(ParsedPath path)
    {
        List<ParsedToken> tokens = path.getParsedTokenList();
        for (int i = 0; i < tokens.size(); i++)
        {
            if (tokens.get(i).getTag() == Tag.STREET)
            {
                int j = i + 1;
                return (j < tokens.size() && tokens.get(j).getTag() == Tag.DOOR);
            }
        }
        return false;
    }

    /**
     * Any STREET token in the path can match, not only the one before DOOR. The whole lowercased
     * token text must equal a set entry.
     */
    private boolean streetIsHighwayPrefix(ParsedPath path, Set<String> highwayPrefixList)
    {
        if (highwayPrefixList.isEmpty())
        {
            return false;
        }
        for (ParsedToken token : path.getParsedTokenList())
        {
            if (token.getTag() == Tag.STREET && highwayPrefixList
                    .contains(token.getToken().toLowerCase()))
            {
                return true;
            }
        }
        return false;
    }

}
