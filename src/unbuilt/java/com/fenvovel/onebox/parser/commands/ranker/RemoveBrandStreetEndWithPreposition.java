/*
 * Drops brand-plus-street readings in which a word at the edge of the brand or street is a
 * preposition for the languages in play. It first checks that some path holds both a BRAND and a
 * STREET token. It then takes languages from the request locale or, failing that, from the
 * location countries, and gathers street and POI prepositions for them from
 * WithinEntityPrepositionRepository. A brand-street path is removed in place from the flat path
 * list when the brand's last word is a POI preposition or the street's first or last word is a
 * street preposition.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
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
import com.fenvovel.query.knowledge.address.preposition.WithinEntityPrepositionRepository;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Removes brand-street paths whose brand ends with a POI preposition
 * or whose street starts or ends with a street preposition.
 */
public class RemoveBrandStreetEndWithPreposition extends RankerSubCommand {
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        removeBrandStreetEndWithPreposition(contextWrapper.getContext().getPathList(),contextWrapper.getContext().getLocationCountries(),requestWrapper.getRequest().getLocale());
    }

    private void log(ParserContext context, List<ParsedPath> pathList) {
        if (pathList == null || pathList.isEmpty()) {
            return;
        }
        context.getLogMap().put(getClass().getName(), pathList.toString());
    }

    private void removeBrandStreetEndWithPreposition(List<ParsedPath> pathList, Collection<ACCountry> locationCountries,Locale locale) {
        // Exits before any language or repository work when no path pairs a brand with a street.
        if(!hasBrandStreetPath(pathList))
            return;
        Set<String> selectLanguageSet = new HashSet<>();
        // The locale wins when its language parses to an ACLanguage; the country fallback below
        // runs only if the set is still empty.
        if(locale!=null&&StringUtils.isNotEmpty(locale.getLanguage())){
            ACLanguage aclanguage = ACLanguage.parse(locale.getLanguage());
            if(aclanguage != null){
                selectLanguageSet.add(aclanguage.getLanguage());
            }
        }
        if(CollectionUtils.isEmpty(selectLanguageSet)){
            // Each location country adds its searched languages, so the set can hold several
            // languages, and their prepositions are merged.
            for(ACCountry country : locationCountries){
                selectLanguageSet.addAll(LanguageConfigHelper.getSearchedLanguage(country));
            }
        }
        Set<String> streetPrepostion = new HashSet<>();
        Set<String> poiPrepostion = new HashSet<>();
        for(String language : selectLanguageSet){
            streetPrepostion.addAll(WithinEntityPrepositionRepository.getInstance().getWithinStreetPrepostion(language));
            poiPrepostion.addAll(WithinEntityPrepositionRepository.getInstance().getWithinPOIPrepostion(language));
        }
        // Backward loop so removing index i never moves paths not yet visited.
        for (int i = pathList.size() - 1; i >= 0; i--) {
            ParsedPath parsedPath = pathList.get(i);
            if (isBrandStreet(parsedPath)) {
                // Tokens are lowercased with the root locale, while prepositions are compared as
                // stored, so only lowercase repository entries can match.
                String brandToken = parsedPath.getToken(Tag.BRAND).toLowerCase(Locale.ROOT);
                String streetToken = parsedPath.getToken(Tag.STREET).toLowerCase(Locale.ROOT);
                if(StringUtils.isNotEmpty(brandToken)){
                    String[] tokens = brandToken.split(" ");
                    // Only the last word of the brand is tested; with "at" among the POI
                    // prepositions, the brand "cafe at" is dropped.
                    if(poiPrepostion.contains(tokens[tokens.length-1])){
                        pathList.remove(i);
                        // The path at i is already gone; continuing avoids testing the street of,
                        // and removing, the path that shifted into index i.
                        continue;
                    }
                }
                if(StringUtils.isNotEmpty(streetToken)){
                    String[] tokens = streetToken.split(" ");
                    // Both ends of the street are checked; with "on" among the street
                    // prepositions, "on main st" is dropped by its first word.
                    if(streetPrepostion.contains(tokens[0])||streetPrepostion.contains(tokens[tokens.length-1]))
                        pathList.remove(i);
                }
            }
        }
    }

    private boolean hasBrandStreetPath(List<ParsedPath> pathList) {
        for (ParsedPath path : pathList) {
            if (isBrandStreet(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Token order does not matter: any BRAND token plus any STREET token anywhere in the path
     * qualifies.
     */
    private boolean isBrandStreet(ParsedPath path) {
        List<ParsedToken> parsedTokens = path.getParsedTokenList();
        boolean containsBrand = false;
        boolean containsStreet = false;
        for (ParsedToken parsedToken : parsedTokens) {
            if (Tag.BRAND.equals(parsedToken.getTag())) {
                containsBrand = true;
            } else if (Tag.STREET.equals(parsedToken.getTag())) {
                containsStreet = true;
            }
        }
        return containsBrand && containsStreet;
    }
}
