package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchContext.PlaceSearchType;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 1. Determine the search type (category label or keyword).
 * 2. If specified categories are in search request, just put them to context
 * and set category label as search type.
 * 3. If specified categories are not in search request, do category 
 * label detection.
 * 4. If categories are found for the keyword, set category label as 
 * search type and save found category to search request and expanded
 * category id's to search context.
 * 5. Otherwise, set keyword as search type.
 *
 */
public class SearchTypeDeterminer extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {


	@Override
	protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
		try{
			// Categories given in the request take priority, and the query is then not looked up
			// as a category alias.
			if(!CollectionUtils.isEmpty(requestWrapper.getRequest().getCatIds())){
				contextWrapper.getContext().setPlaceSearchType(PlaceSearchType.CATEGORY_LABEL);
				contextWrapper.getContext().getExpendedCatIds().addAll(requestWrapper.getRequest().getCatIds());
			}else{
				// The query is matched against category aliases, and a null or empty result makes
				// this a plain keyword search.
				List<Category> cats = SearcherFactory.getCategorySearcher().getCategoryByAliasTerm(requestWrapper.getRequest().getQuery());
				if(cats!=null && !cats.isEmpty()){
					contextWrapper.getContext().setPlaceSearchType(PlaceSearchType.CATEGORY_LABEL);
					// Only the first category found is written back to the request, while the ids
					// of all found categories go into the context.
					requestWrapper.getRequest().setCatId(cats.get(0).getCategoryId());
					for(Category cat:cats){
						contextWrapper.getContext().getExpendedCatIds().add(cat.getCategoryId());
					}
				}else{
					contextWrapper.getContext().setPlaceSearchType(PlaceSearchType.KEYWORD);
				}
			}
		}catch (Exception e){
			throw new SearchFlowException(e,"CATEGORY_SEARCH_ERROR");
		}

	}

}
