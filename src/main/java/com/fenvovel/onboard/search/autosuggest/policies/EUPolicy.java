/*
 * Overrides general autosuggest policy for EU markets: short trailing door or street tokens cause
 * the prefix search to be skipped, and the landmark, category and chain commands are switched off
 * for light searches. Door skipping depends on the country's street display template when one
 * exists.
 */
package com.fenvovel.onboard.search.autosuggest.policies;

import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class EUPolicy extends GenericPolicy {
    @Override
    public boolean skipPrefixForLocalDoor(String query, String streetName) {
        List<String> result = AreaStreetSearcher.splitToStreetToken(query, streetName);
        // Skips when the split yields exactly two parts and the second has at most three
        // characters.
        if ((result.size() == 2) && (result.get(1).length() <= 3)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean skipPrefixForLocalDoorAllfield(SuggestionRequest request, String streetName) {
        String query = request.getQuery();
        String streetTemplate = DisplayFormatterTemplate.getInstance().getTemplate(request.getLocale(),
                DisplayFormatterTemplate.TemplateType.STREET, request.getLocationContext().getCountry());

        // With no street template, the plain door rule decides.
        if (streetTemplate == null || StringUtils.isEmpty(streetTemplate)) {
            return skipPrefixForLocalDoor(query, streetName);
        } else {
            // A template starting with "[door]" never skips; otherwise the prefix is skipped only
            // when the query ends with the street name.
            return streetTemplate.startsWith("[door]") ? false : (query.endsWith(streetName) ? true : false);
        }
    }

    @Override
    public boolean skipPrefixForLocalStreet(String query) {
        String[] tokens = StringUtils.split(query.trim(), " ");
        // True for one trimmed token of up to three characters, e.g. "Ab" gives true and "Abcd" or
        // "Ab cd" give false.
        return (tokens.length == 1) && (tokens[0].length() <= 3);
    }

    @Override
    public boolean skipPrefixForLocalStreetAllfield(String query) {
        return skipPrefixForLocalStreet(query);
    }

    @Override
    public int getLastTokenSkipCharLimit(SearchMode mode) {
        // Cloud mode gives -1; any other mode, including null, gives 3.
        return (mode != null) && (mode == SearchMode.Cloud) ? -1 : 3;
    }

    @Override
    public boolean runLocalLandmarkSuggestionCommand(SuggestionContext context, SuggestionRequest suggestionRequest) {
        String query = suggestionRequest.getQuery();
        // The query needs at least four characters; StringUtils.length treats null as zero.
        return !suggestionRequest.isLightSearch() && context.isBrandSearch() && (!StringFuncs.isFirstQueryTermNumeric(query))
                && (StringUtils.length(query) >= 4);
    }

    @Override
    public boolean runCategorySuggestionCommand(SuggestionContext context, SuggestionRequest suggestionRequest) {
        return !suggestionRequest.isLightSearch() && context.isBrandSearch() && !StringFuncs.hasQueryTermNumeric(suggestionRequest.getQuery());
    }

    @Override
    public boolean runChainSuggestionCommand(SuggestionContext context, SuggestionRequest suggestionRequest) {
        return !suggestionRequest.isLightSearch() && context.isBrandSearch();
    }
}
