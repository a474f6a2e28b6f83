/*
 * Builds up to five category-name suggestions for local autosuggest from context data, without
 * running a search. Personalized category names from the tagged query list are added first.
 * Best-match labels from the partial category confidence list then fill any remaining slots. Both
 * passes append to one shared list, skip labels already covered, and stop at five. The list is
 * returned as a single CATEGORY_QUERY group.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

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
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractPlaceSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.Query;

public class LocalCategoryLabelSuggestionCommand extends AbstractPlaceSuggestionCommand {

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        // Order matters: the personalized pass runs first, so its entries take the earliest slots
        // and later generic labels that duplicate them are dropped.
        List<Suggestion> suggestionList = new ArrayList<>();
        generateP13NCategorySuggestion(requestWrapper, contextWrapper, suggestionList);
        generateCategorySuggestion(requestWrapper, contextWrapper, suggestionList);
        return getResults(suggestionList);
    }

    private SuggestionCandidates getResults(List<Suggestion> suggestionList) {
        SuggestionCandidates suggestionCandidates = new SuggestionCandidates();
        // A group is added even when the list is empty, so callers always get exactly one group
        // from this command.
        suggestionCandidates.addGroup(new SuggestionGroup(suggestionList, getTaskType()));
        return suggestionCandidates;
    }

    private void generateP13NCategorySuggestion(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, List<Suggestion> suggestionList)
            throws SearchFlowException {
        List<TaggedQuery> taggedQueryList = contextWrapper.getContext().getTaggedQueryList();

        for (TaggedQuery taggedQuery : taggedQueryList) {
            // Only entries flagged as personalized category names are used; all other tagged
            // queries are passed over.
            if (taggedQuery.isP13NCategoryName()) {
                Suggestion suggestion = buildCategoryLabelSuggestion(
                        taggedQuery.getTaggedQueryString(), ParserSource.P13N);
                // Deduplication uses the case-insensitive and prefix rule in containsSuggestion.
                if (!containsSuggestion(suggestion, suggestionList)) {
                    suggestionList.add(suggestion);
                }
                // The limit is checked after each add attempt, so this pass never leaves more than
                // five entries in the list.
                if (hasEnoughResults(suggestionList)) {
                    break;
                }
            }
        }
    }

    protected void generateCategorySuggestion(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, List<Suggestion> suggestionList)
            throws SearchFlowException {
        // If the personalized pass already filled five slots, the place query identifier is never
        // consulted.
        if (hasEnoughResults(suggestionList)) {
            return;
        }

        SuggestionContext context = contextWrapper.getContext();
        try {
            // Entries are taken in list order, so the earliest confidence entries win the free
            // slots.
            List<CategoryConfidence> catConfList = context.getPlaceQueryIdentifier()
                    .getPartialCategoryConfList();

            for (CategoryConfidence conf : catConfList) {
                Suggestion suggestion = buildCategoryLabelSuggestion(conf.getBestMatchLabel());
                if (!containsSuggestion(suggestion, suggestionList)) {
                    suggestionList.add(suggestion);
                }
                if (hasEnoughResults(suggestionList)) {
                    break;
                }
            }
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    /**
     * Returns true when an existing label equals the new one ignoring case, or when the new label
     * starts with an existing label, which is case-sensitive. Example: with "Coffee" held,
     * "coffee" and "Coffee Shops" are rejected, but "coffee shops" is accepted.
     */
    protected boolean containsSuggestion(Suggestion suggestion, List<Suggestion> suggestionList) {
        Iterator<Suggestion> iterator = suggestionList.iterator();
        boolean containsSug = false;
        while (iterator.hasNext()) {
            Suggestion next = iterator.next();
            if (StringUtils.equalsIgnoreCase(next.getLabel(), suggestion.getLabel())
                    || StringUtils.startsWith(suggestion.getLabel(), next.getLabel())) {
                containsSug = true;
                break;
            }
        }
        return containsSug;
    }

    protected boolean hasEnoughResults(List<Suggestion> suggestionList) {
        // Both passes share this limit of five, so changing it changes the cap for the whole
        // command.
        return suggestionList.size() >= 5;
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) {
        // No Lucene query is produced, because suggestions come only from the request context.
        return null;
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.CATEGORY_QUERY;
    }

    protected Suggestion buildCategoryLabelSuggestion(String label) {
        // Labels from the confidence list get the UNKNOWN parser source, so they are never marked
        // personalized.
        return buildCategoryLabelSuggestion(label, ParserSource.UNKNOWN);
    }

    protected Suggestion buildCategoryLabelSuggestion(String label, ParserSource parserSource) {
        Suggestion suggestion = new Suggestion();
        suggestion.setLabel(label);
        suggestion.setTaskType(getTaskType());
        // Distance is fixed at zero because these labels are not tied to a located place.
        suggestion.setDistance(0F);

        TagQuery tagQuery = new TagQuery();
        // The capitalized label is stored as the tag query's brand even though the tag is
        // CATEGORYNAME, while the label itself is kept unchanged. Example: "pizza" gives the label
        // "pizza" and the brand "Pizza".
        tagQuery.setBrand(StringUtils.capitalize(label));
        suggestion.setTagQuery(tagQuery.toString());
        suggestion.setTag(Tag.CATEGORYNAME);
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
        // The recall size is zero to match getQuery returning no query.
        return 0;
    }
}
