/*
 * Turns the partial brand matches from query understanding into at most three chain-label
 * suggestions. generateSuggestions walks the context's brand confidence list in its given order
 * and makes one suggestion per brand from its best matching label. It returns them as a single
 * CHAIN_LABEL_LOCAL group in LOCAL scope. getQuery returns null, and generateSuggestions never
 * calls it.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.places.queryunderstanding.BrandConfidence;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractPlaceSuggestionCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

public class LocalChainLabelSuggestionCommand extends AbstractPlaceSuggestionCommand
{

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper ,ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException
    {

        SuggestionContext context = contextWrapper.getContext();

        SuggestionCandidates candidates = new SuggestionCandidates();
        try
        {
            // The place query identifier must already be set in the context; if the identifier or
            // its list is null, the exception ends up in the catch below.
            List<BrandConfidence> listBrand = context.getPlaceQueryIdentifier().getPartialBrandConfList();

            // only hold the top 3 brands.
            List<Suggestion> list = new ArrayList<Suggestion>();
            for (BrandConfidence brand : listBrand)
            {
                list.add(getChainLabelSuggestion(brand.getBestMatchLabel()));

                // The size is checked after each add, so the loop stops right after the third
                // suggestion. With five brands only the first three in list order are used, and no
                // sorting happens here.
                if (list.size() >= 3)
                    break;
            }

            // An empty brand list still yields one group, with no suggestions in it.
            SuggestionGroup group = new SuggestionGroup(list, getTaskType());
            candidates.addGroup(group);
            return candidates;

        }
        catch (Exception e)
        {
            // Any failure, checked or unchecked, is rethrown as a SearchFlowException that carries
            // the original cause and message.
            throw new SearchFlowException(e, e.getMessage());
        }

    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws IOException, QueryBuildFaildException, ParseException
    {
        return null;
    }

    @Override
    protected TaskType getTaskType()
    {
        return TaskType.CHAIN_LABEL_LOCAL;
    }

    /**
     * Builds a suggestion whose tag query holds the capitalized brand and whose label is read back
     * from that tag.
     */
    protected Suggestion getChainLabelSuggestion(String label)
    {
        Suggestion result = new Suggestion();
        result.setTaskType(TaskType.CHAIN_LABEL_LOCAL);
        TagQuery tag = new TagQuery();
        // capitalize upper-cases only the first character, so "starbucks" becomes "Starbucks" and
        // the rest of the label stays as given.
        tag.setBrand(StringUtils.capitalize(label));
        result.setTagQuery(tag.toString());
        result.setLabel(tag.getBrand());
        return result;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType()
    {
        return SuggestionScopeType.LOCAL;
    }

    @Override
    protected boolean shouldSkipCache()
    {
        return false;
    }

}
