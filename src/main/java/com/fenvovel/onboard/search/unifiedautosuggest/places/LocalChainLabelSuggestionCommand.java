/*
 * Builds up to five chain-name suggestions for local autosuggest without running a search.
 * Personalized chain names from the tagged query list are added first. Best-match labels from the
 * partial brand confidence list then fill the remaining slots. Both passes share one list and skip
 * labels that normalize to an existing one. The result is a single CHAIN_LABEL_LOCAL group, and
 * the search is skipped when the brand confidence list is empty. LocalChainDiscoveryCommand
 * extends this class and reuses its label builder.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.datatypes.ParserSource;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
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
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQuery;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

public class LocalChainLabelSuggestionCommand extends AbstractPlaceSuggestionCommand {

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionCandidates suggestionCandidates = new SuggestionCandidates();
        try {
            List<Suggestion> suggestionList = new ArrayList<>();
            // The personalized pass must run first so it claims the earliest slots before generic
            // labels are considered.
            generateP13NChainLabelSuggestion(requestWrapper, contextWrapper, suggestionList);
            generateChainLabelSuggestion(requestWrapper, contextWrapper, suggestionList);
            suggestionCandidates.addGroup(new SuggestionGroup(suggestionList, getTaskType()));
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
        return suggestionCandidates;
    }

    private void generateP13NChainLabelSuggestion(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, List<Suggestion> suggestionList)
            throws SearchFlowException {
        List<TaggedQuery> taggedQueryList = contextWrapper.getContext().getTaggedQueryList();

        for (TaggedQuery taggedQuery : taggedQueryList) {
            // Only entries flagged as personalized chain names are used.
            if (taggedQuery.isP13NChainName()) {
                Suggestion suggestion = buildChainLabelSuggestion(
                        taggedQuery.getTaggedQueryString(), ParserSource.P13N);
                if (!contains(suggestionList, suggestion)) {
                    suggestionList.add(suggestion);
                }
                // This literal five repeats the limit in hasEnoughSuggestions, so changing the cap
                // means changing both.
                if (suggestionList.size() >= 5) {
                    break;
                }
            }
        }
    }

    protected void generateChainLabelSuggestion(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, List<Suggestion> suggestionList)
            throws SearchFlowException {
        // Returns early when the personalized pass already filled five slots.
        if (hasEnoughSuggestions(suggestionList)) {
            return;
        }
        SuggestionContext context = contextWrapper.getContext();
        try {
            List<BrandConfidence> brandConfList = context.getPlaceQueryIdentifier()
                    .getPartialBrandConfList();

            // Entries are taken in confidence-list order until the list reaches five.
            for (BrandConfidence conf : brandConfList) {
                Suggestion suggestion = buildChainLabelSuggestion(conf.getBestMatchLabel());
                if (!contains(suggestionList, suggestion)) {
                    suggestionList.add(suggestion);
                }
                if (hasEnoughSuggestions(suggestionList)) {
                    break;
                }
            }
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    protected boolean hasEnoughSuggestions(List<Suggestion> suggestionList) {
        return suggestionList.size() >= 5;
    }

    /**
     * Normalizes both labels with Util.normalize4IndexBuilding and compares them ignoring case.
     * Only full equality after normalization counts, with no prefix rule, and an empty list always
     * gives false. The new label is normalized again on each iteration.
     */
    protected boolean contains(List<Suggestion> terms, Suggestion sug) {
        for (Suggestion sugIt : terms) {
            final String menuItemNormalizedTermIt = Util.normalize4IndexBuilding(sugIt.getLabel());
            final String sugLabel = Util.normalize4IndexBuilding(sug.getLabel());
            if (StringUtils.equalsIgnoreCase(menuItemNormalizedTermIt, sugLabel)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
            throws IOException, QueryBuildFaildException, ParseException {
        return null;
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.CHAIN_LABEL_LOCAL;
    }

    protected Suggestion buildChainLabelSuggestion(String label) {
        return buildChainLabelSuggestion(label, ParserSource.UNKNOWN);
    }

    protected Suggestion buildChainLabelSuggestion(String label, ParserSource parserSource) {
        Suggestion suggestion = new Suggestion();
        suggestion.setTaskType(getTaskType());

        TagQuery tagQuery = new TagQuery();
        // The brand is set to the capitalized input, for example "pizza palace" becomes "Pizza
        // palace", and the label is then read back from the tag query.
        tagQuery.setBrand(StringUtils.capitalize(label));

        suggestion.setTagQuery(tagQuery.toString());
        suggestion.setLabel(tagQuery.getBrand());
        suggestion.setTag(Tag.CHAINNAME);
        suggestion.setParserSource(parserSource);
        // Only the P13N source marks a suggestion as personalized.
        if (ParserSource.P13N.equals(parserSource)) {
            suggestion.setPersonalized(true);
        }
        return suggestion;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType() {
        return SuggestionScopeType.LOCAL;
    }

    @Override
    protected boolean shouldSkipCache() {
        return false;
    }

    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context) {
        // The recall size is zero because getQuery builds no query.
        return 0;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionContext context = contextWrapper.getContext();
        // Skips whenever the brand confidence list is empty, even if the tagged query list holds
        // personalized chain names.
        return CollectionUtils.isEmpty(
                context.getPlaceQueryIdentifier().getPartialBrandConfList());
    }
}
