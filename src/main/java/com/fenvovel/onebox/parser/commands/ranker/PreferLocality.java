/*
 * Reorders the shared path list so that a locality path comes before a city path when the two
 * agree on every other token. Each path is classified by its non-exact-match tokens as
 * locality-only, city-only or neither. The first two kinds are indexed by a key built from their
 * remaining tokens. When a locality path and a city path share a key and the locality path sits
 * later, the two swap places. No scores change. The step needs OneboxConfig.preferLocality and at
 * least two paths, and it logs the resulting order.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class PreferLocality extends RankerSubCommand {
    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response) {
        return !OneboxConfig.preferLocality()  || context.getContext().getPathList().size() < 2;
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response) throws SearchFlowException {
        List<ParsedPath> paths = context.getContext().getPathList();
        if (CollectionUtils.isEmpty(paths)) {
            return;
        }
        Map<String, Integer> localityMap = new HashMap<>();
        Map<String, Integer> cityMap = new HashMap<>();

        buildPathMap(localityMap, cityMap, paths);

        // A swap needs at least one path of each kind.
        if (localityMap.isEmpty() || cityMap.isEmpty()) {
            return;
        }

        // move a locality path ahead of the city path that has the same other tokens
        for (Map.Entry<String, Integer> entry : localityMap.entrySet()) {
            String key = entry.getKey();
            int localityIdx = entry.getValue();
            if (cityMap.containsKey(key)) {
                int cityIdx = cityMap.get(key);
                // Example: with [0: CITY=springfield;STATE=il, 1: LOCALITY=springfield;STATE=il],
                // both key on the STATE token alone. The locality index 1 is above the city index
                // 0, so they swap.
                if (localityIdx > cityIdx) {
                    ParsedPath localityPath = paths.get(localityIdx);
                    paths.set(localityIdx, paths.get(cityIdx));
                    paths.set(cityIdx, localityPath);
                }
            }
        }

        log(context.getContext());
    }

    private void log(final ParserContext context) {
        List<ParsedPath> paths = context.getPathList();
        StringBuilder sb = new StringBuilder();
        for (ParsedPath parsedPath : paths) {
            sb.append(parsedPath.toString()).append(";");
        }
        context.getLogMap().put(this.getClass().getSimpleName(), sb.toString());
    }

    private void buildPathMap(Map<String, Integer> localityMap, Map<String, Integer> cityMap, List<ParsedPath> paths) {
        for (int i = 0; i < paths.size(); ++i) {
            ParsedPath path = paths.get(i);
            Tag tag = getPathType(path);
            if (tag.equals(Tag.LOCALITY)) {
                // When two locality paths share a key, the later index overwrites the earlier one,
                // so only the last is considered; the same holds for cities.
                localityMap.put(getPathKey(path), i);
            } else if (tag.equals(Tag.CITY)) {
                cityMap.put(getPathKey(path), i);
            }
        }
    }

    private Tag getPathType(ParsedPath path){
        boolean hasLocality = false;
        boolean hasCity = false;
        for(ParsedToken token : path.getParsedTokenList()){
            // Exact-match tokens are ignored here, so a path with an exact CITY and a non-exact
            // LOCALITY counts as a locality path.
            if (token.isExactMatch()) {
                continue;
            }

            if (Tag.LOCALITY.equals(token.getTag())) {
                hasLocality = true;
            } else if (Tag.CITY.equals(token.getTag())) {
                hasCity = true;
            }
        }

        if (hasCity && !hasLocality)
            return Tag.CITY;
        if (hasLocality && !hasCity)
            return Tag.LOCALITY;

        // Paths with both kinds or neither get UNKNOWN and stay out of both maps.
        return Tag.UNKNOWN;
    }

    private String getPathKey(ParsedPath path) {
        StringBuilder sb = new StringBuilder();
        for (ParsedToken token : path.getParsedTokenList()) {
            // Every LOCALITY and CITY token is left out of the key, exact or not, so paths that
            // differ only in that token get equal keys.
            if (!(token.getTag().equals(Tag.LOCALITY) || token.getTag().equals(Tag.CITY))) {
                sb.append(token.getTag()).append("=").append(token.getToken()).append(";");
            }
        }

        return sb.toString();
    }
}
