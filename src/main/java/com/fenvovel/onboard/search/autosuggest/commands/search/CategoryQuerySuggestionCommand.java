/*
 * Suggests category names whose localized labels or aliases start with the typed query. doSearch
 * asks the CategorySearcher for at most RECALL_SIZE popular categories matched by alias prefix
 * against the context's query-expansion set and the request locale. For each category it picks a
 * display label in this order: a matching localized label, then a matching alias, then, in the CN
 * region, an acronym label. Each category with a non-blank label becomes a zero-distance
 * suggestion whose tag query carries that label as the brand. The suggestions are stored under the
 * CATEGORY_QUERY task type.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.searchers.CategorySearcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CategoryQuerySuggestionCommand extends AbstractSuggestionSearchCommand {

	private static final int RECALL_SIZE = 5;

	public CategoryQuerySuggestionCommand( CategorySearcher categorySearcher )
	{
		super( categorySearcher );
	}

	@Override
	protected void doSearch( RequestWrapper< SuggestionRequest > requestWrapper, ContextWrapper< SuggestionContext > contextWrapper, ResponseWrapper< SuggestionResponse > responseWrapper )
			throws SearchFlowException
	{

		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();
		String query = request.getQuery();
		try {
			// RECALL_SIZE (5) caps how many categories come back and so how many suggestions this
			// command can add.
			List< Category > categoryList = categorySearcher.getPopularCategoryByAliasPrefix( context.getQueryExpansionSetForPlacesSearch(), request.getLocale(), 3, CategoryQuerySuggestionCommand.RECALL_SIZE );
			List< Suggestion > sugs = new ArrayList<>();
			for ( Category entry : categoryList ) {
				Suggestion sugEntry = new Suggestion();
				String matchLabel = this.getLabelMatch( query, entry.getCategoryLabel() );
				if ( matchLabel != null ) {
					sugEntry.setLabel( matchLabel );
				} else {
					String matchAlias = this.getAliasMatch( query, entry.getAliases() );
					// The acronym label is used only in CN and only when no alias matched.
					// Elsewhere capitalize receives the null match and returns null, so the
					// blank-label check below drops that category.
					if ( matchAlias == null && Region.is( Region.CN ) ) {
						sugEntry.setLabel( entry.getAcronymCategoryLabel( query ) );
					} else {
						sugEntry.setLabel( StringUtils.capitalize( matchAlias ) );
					}
				}
				// Categories left with a blank label are dropped, so fewer suggestions than
				// categories can be stored.
				if ( !StringUtils.isBlank( sugEntry.getLabel() ) ) {
					// Distance 0 is set because the suggestion names a category, not a located
					// place.
					sugEntry.setDistance( 0.0F );
					TagQuery tagQuery = new TagQuery();
					tagQuery.setBrand( sugEntry.getLabel() );
					sugEntry.setTagQuery( tagQuery.toString() );
					sugEntry.setTaskType( this.getTaskType() );
					sugs.add( sugEntry );
				}
			}
			setSkipCache( CollectionUtils.size( sugs ), query, request, context );
			context.putSuggestionsForTaskType( getTaskType(), sugs );
		} catch ( Exception e ) {
			throw new SearchFlowException( e, e.getMessage() );
		}
	}

	@Override
	protected String getAliasMatch( String query, Set< Category.CategoryAlias > aliases )
	{
		for ( Category.CategoryAlias alias : aliases ) {
			if ( StringUtils.startsWithIgnoreCase( alias.term, query ) ) {
				return alias.term;
			}
		}
		return null;
	}

	private String getLabelMatch( String query, Map< String, String > labels )
	{
		for ( String key : labels.keySet() ) {
			String value = labels.get( key );
			if ( StringUtils.startsWithIgnoreCase( value, query ) ) {
				return value;
			}
		}
		return null;
	}

	@Override
	public TaskType getTaskType()
	{
		return TaskType.CATEGORY_QUERY;
	}
}
