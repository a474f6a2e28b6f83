/*
 * In the NA region, drops street-door readings whose street token is, in full, a highway prefix.
 * It returns early unless some path has a STREET token followed directly by a DOOR token. It then
 * builds one lowercased set of highway prefix roots and aliases from the knowledge repositories of
 * the countries tied to the paths. Paths with the street-door pattern and a matching street are
 * removed in place from the flat path list, unless their module name contains "poi_door_street".
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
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
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * remove street-door patterns if street is highway Prefix
 */

public class RemoveHighwayAsStreetDoor extends RankerSubCommand {

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response) throws SearchFlowException {
        removeHighwayAsStreetDoor(context.getContext().getPathList(),context.getContext().getLocationCountries());
    }

    private void removeHighwayAsStreetDoor(List<ParsedPath> pathList, Collection<ACCountry> locationCountries) {
        //only NA
        if (Region.getCurrentRegion() != Region.NA) {
            return;
        }
        // Used only as a found flag; the loop stops at the first street-door path.
        int count = 0;
        //check if any street-door pattern
        for (ParsedPath path : pathList) {
            if (isStreetDoorPattern(path)) {
                count++;
                break;
            }
        }
        if (count == 0) {
            return;
        }

        //collect the highway prefixes from the knowledge repository of every country
        Set<String> allHighwayPrefixes = new HashSet<>();


        // Prefixes are gathered from the countries of every path, not just street-door paths, into
        // one shared set.
        for (ParsedPath path : pathList) {

            List<ACCountry> adminCountries = path.getCountryFromKnowledge();
            // Location countries stand in only when the knowledge list is null; an empty knowledge
            // list goes straight to the model countries.
            if (adminCountries == null && locationCountries != null) {
                adminCountries = new ArrayList<>(locationCountries);
            }
            if (adminCountries == null || adminCountries.isEmpty()) {
                adminCountries = path.getCountriesFromModel();
                if (adminCountries == null || adminCountries.isEmpty()) {
                    // A path with no country from any source ends the whole method, so nothing is
                    // removed even if other paths had countries.
                    return;
                }
            }

            for (ACCountry adminCountry : adminCountries) {
                // Repositories are looked up by ISO3 country name; countries without one are
                // skipped.
                KnowledgeRepository kr = KnowledgeRepositoryFactory.getKnowledgeRepository(adminCountry.getIso3Name());
                if (kr == null)
                    continue;
                List<RootAliasContainer> highwayPrefixList = kr.getHighwayPrefixList();
                if (highwayPrefixList == null || highwayPrefixList.isEmpty()) {
                    continue;
                }
                // Each root and each of its aliases enters the set lowercased with the root
                // locale, to match the lowercased street text later.
                for (RootAliasContainer highwayPrefix : highwayPrefixList) {
                    allHighwayPrefixes.add(highwayPrefix.getRoot().toLowerCase(Locale.ROOT));
                    for (Alias alias : highwayPrefix.getAliasList()) {
                        allHighwayPrefixes.add(alias.getAliasName().toLowerCase(Locale.ROOT));
                    }
                }
            }
        }
        if (allHighwayPrefixes.isEmpty()) {
            return;
        }
        for (int i = pathList.size() - 1; i >= 0; i--) {
            if (isStreetDoorPattern(pathList.get(i)) && streetIsHighwayPrefix(pathList.get(i), allHighwayPrefixes)) {
                // String.contains here is case-sensitive, and a null module gives false, so such a
                // path is removed.
                if (!StringUtils.contains(pathList.get(i).getModule(), "poi_door_street")) {
                    pathList.remove(i);
                }
            }
        }
    }

    private boolean isStreetDoorPattern(ParsedPath path) {
        List<ParsedToken> parsedTokens = path.getParsedTokenList();
        for (int i = 0; i < parsedTokens.size(); i++) {
            if (parsedTokens.get(i).getTag() == Tag.STREET) {
                // Only the first STREET token is checked: STREET then DOOR gives true, while
                // STREET, CITY, DOOR or DOOR, STREET give false.
                return i + 1 < parsedTokens.size() && parsedTokens.get(i + 1).getTag() == Tag.DOOR;
            }
        }
        return false;
    }

    private boolean streetIsHighwayPrefix(ParsedPath path, Set<String> allHighwayPrefixes) {
        if (allHighwayPrefixes.isEmpty()) {
            return false;
        }
        for (ParsedToken token : path.getParsedTokenList()) {
            // The whole street text must equal a prefix after lowercasing; a street that merely
            // starts with a prefix does not match. Any STREET token in the path may match.
            if (token.getTag() == Tag.STREET && allHighwayPrefixes.contains(token.getToken().toLowerCase(Locale.ROOT)))
                return true;

        }
        return false;
    }

}
