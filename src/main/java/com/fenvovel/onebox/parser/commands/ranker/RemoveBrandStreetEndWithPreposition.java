/*
 * Drops parsed paths whose brand ends with a within-entity preposition, or whose street starts or
 * ends with one, for the query's languages. doExecute passes the context's path list to
 * removeBrandStreetEndWithPreposition, which edits it in place, and then logs what is left. The
 * preposition sets are built once per call, either from the request locale's language or from
 * every searched language of the context countries. Nothing is done unless at least one path holds
 * both a BRAND and a STREET token.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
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
import com.fenvovel.query.knowledge.address.preposition.WithinEntityPrepositionRepository;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RemoveBrandStreetEndWithPreposition extends RankerSubCommand
{
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request,
                             ContextWrapper<ParserContext> context,
                             ResponseWrapper<ParserResponse> response)
                    throws SearchFlowException
    {
        List<ParsedPath> paths = context.getContext().getPathList();

        removeBrandStreetEndWithPreposition(paths, context.getContext().getCountries(),
                request.getRequest().getLocale());

        log(context.getContext(), paths);
    }

    /**
     * Skips a null or empty list; otherwise the same toString text goes to STimer and to the
     * context log map under this command's key.
     */
    private void log(ParserContext context, List<ParsedPath> paths)
    {
        if(paths == null || paths.isEmpty()){
            return;
        }
        STimer.put(ParserContext.LogKey.RemoveBrandStreetEndWithPreposition.name(), paths.toString());
        context.getLogMap().put(ParserContext.LogKey.RemoveBrandStreetEndWithPreposition, paths.toString());
    }

    private void removeBrandStreetEndWithPreposition(List<ParsedPath> paths,
                                                     Collection<ACCountry> countries, Locale locale)
    {
        // Door-street paths alone do not start the pass: with no brand-plus-street path,
        // door-street paths are kept as well.
        boolean hasBrandStreet = hasBrandStreetPath(paths);
        if (!hasBrandStreet)
        {
            return;
        }

        // A locale language wins; a language that ACLanguage cannot parse leaves the set empty,
        // which triggers the country fallback below.
        Set<String> lans = new HashSet<>();
        if(locale != null && StringUtils.isNotEmpty(locale.getLanguage())){
            ACLanguage acLanguage = ACLanguage.parse(locale.getLanguage());
            if(acLanguage != null){
                lans.add(acLanguage.getLanguage());
            }
        }

        if (CollectionUtils.isEmpty(lans))
        {
            // Union over all countries; for example, one country with one language and another
            // with two give up to three entries, since the set drops duplicates.
            for (ACCountry country : countries)
            {
                lans.addAll(LanguageConfigHelper.getSearchedLanguage(country));
            }
        }

        Set<String> streetPrepostions = new HashSet<>();
        Set<String> poiPrepostions = new HashSet<>();

        // The two sets are kept apart: POI prepositions are tested against the brand's last word,
        // and street prepositions against the street's first and last words.
        for (String lan : lans)
        {
            streetPrepostions.addAll(
                    WithinEntityPrepositionRepository.getInstance().getWithinStreetPrepostion(lan));
            poiPrepostions.addAll(
                    WithinEntityPrepositionRepository.getInstance().getWithinPOIPrepostion(lan));
        }

        // Walks backwards so that remove(index) does not shift the paths still to be visited.
        for (int index = paths.size() - 1; index >= 0; index--)
        {
            ParsedPath path = paths.get(index);
            if (isBrandStreet(path) || isDoorStreet(path))
            {
                // Both tokens are lowercased and later split on single spaces, so a brand "Cafe
                // Near" yields the last word "near".
                String brand = path.getToken(Tag.BRAND).toLowerCase();
                String street = path.getToken(Tag.STREET).toLowerCase();
                if (StringUtils.isNotEmpty(brand))
                {
                    String[] array = brand.split(" ");
                    String endPhrase = array[array.length - 1];
                    if (poiPrepostions.contains(endPhrase))
                    {
                        paths.remove(index);
                        // continue stops the street test from calling remove a second time on an
                        // index that is already gone.
                        continue;
                    }
                }

                if (StringUtils.isNotEmpty(street))
                {
                    String[] array = street.split(" ");
                    // For a one-word street the head and end are the same word, so it is tested
                    // against the same set twice.
                    String headPhrase = array[0];
                    String endPhrase = array[array.length - 1];
                    if (streetPrepostions.contains(headPhrase) || streetPrepostions
                            .contains(endPhrase))
                    {
                        paths.remove(index);
                    }
                }
            }
        }
    }

    /**
     * Returns true at the first path with both tags; an empty list gives false, and the whole pass
     * is then skipped.
     */
    private boolean hasBrandStreetPath(List<ParsedPath> paths)
    {
        for (ParsedPath path : paths)
        {
            if (isBrandStreet(path))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Tag order is ignored: any BRAND token plus any STREET token anywhere in the path is enough.
     */
    private boolean isBrandStreet(ParsedPath path)
    {
        List<ParsedToken> tokens = path.getParsedTokenList();
        boolean hasBrand = false;
        boolean hasStreet = false;
        for (ParsedToken token : tokens)
        {
            if (Tag.BRAND.equals(token.getTag()))
            {
                hasBrand = true;
            }
            else if (Tag.STREET.equals(token.getTag()))
            {
                hasStreet = true;
            }
        }
        return hasBrand && hasStreet;
    }

    /**
     * Only the first DOOR token decides: it must be directly followed by STREET, and later DOOR
     * tokens are never examined.
     */
    private boolean isDoorStreet(ParsedPath path)
    {
        List<ParsedToken> tokens = path.getParsedTokenList();
        for (int i = 0; i < tokens.size(); i++)
        {
            if (tokens.get(i).getTag() == Tag.DOOR)
            {
                int j = i + 1;
                return (j < tokens.size() && tokens.get(j).getTag() == Tag.STREET);
            }
        }
        return false;
    }
}
