/*
 * Resolves the countries for a parser request from its latitude and longitude, then narrows them
 * with the request's country filter. It stores the result in the parser context, in the init path
 * and in every listed path. doExecute throws when the location yields no country. mergeCoutries
 * treats an ALLOW filter as an intersection and any other filter type as a removal.
 * getCountriesInFilter turns the filter's strings into countries, and the merged result decides
 * the context flag that ResponseConverter later reads.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.entity.service.model.common.policy.CountryFilter;
import com.fenvovel.entity.service.model.common.policy.FilterType;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.location.RegionIdentifier;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class RegionIDCommand extends AbstractParserCommand {
	
    /**
     * Used only for the location lookup in doExecute.
     */
    private QueryKnowledgeFactory queryKnowledgeFactory;
    
    public RegionIDCommand(QueryKnowledgeFactory queryKnowledgeFactory) {
    	this.queryKnowledgeFactory = queryKnowledgeFactory;
    }

    @SuppressWarnings("unchecked")
	@Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {
        ParserRequest request = requestWrapper.getRequest();

        Collection<ACCountry> countries = RegionIdentifier.
                getCountries(requestWrapper, queryKnowledgeFactory, request.getLat(), request.getLon());

        // An empty lookup stops the flow with code INVALID_LOC, and the message carries the query
        // and both coordinates so the failing request can be traced.
        if (countries == null || countries.isEmpty()) {
            throw new SearchFlowException("invalid location:"
                    + request.getQuery() + "@" + request.getLat() + "," + request.getLon(),
                    "INVALID_LOC");
        }
        
        // A filter is applied only when it has a type and at least one item; otherwise the
        // location's countries pass through unchanged.
        if(request.getCountryFilter() != null && 
        		request.getCountryFilter().getFilterType() != null && CollectionUtils.isNotEmpty(request.getCountryFilter().getFilterItems())){
        	countries = mergeCoutries(countries, getCountriesInFilter(request.getCountryFilter()), request.getCountryFilter().getFilterType());
        	
        }
        
        // Only the filter can empty the collection here, since an empty lookup already threw;
        // ResponseConverter then returns no paths when this flag is set.
        contextWrapper.getContext().setAllCountriesFilteredOut(CollectionUtils.isEmpty(countries));
        
        contextWrapper.getContext().setCountries(countries);
        // Each path gets its own new ArrayList, so adding or removing entries in one path's list
        // does not reach the others or the context's collection.
        contextWrapper.getContext().getInitPath().setCountryFromKnowledge(new ArrayList<ACCountry>(countries));
        
        if(CollectionUtils.isNotEmpty(contextWrapper.getContext().getPathList())){
            for(ParsedPath parsedPath : contextWrapper.getContext().getPathList()){
                parsedPath.setCountryFromKnowledge(new ArrayList<ACCountry>(countries));
            }
        }
    }
    
    /**
     * Returns a HashSet, so the location's order is lost and duplicates collapse. Example:
     * location {A, B} with ALLOW [B, C] gives {B}; the same filter of another type gives {A}.
     */
    private Collection<ACCountry> mergeCoutries(Collection<ACCountry> regionCoutries, List<ACCountry> filterCoutries, FilterType filterType){
    	Set<ACCountry> countries = new HashSet<ACCountry>();
    	if(filterType == FilterType.ALLOW){
    		// Set view of the location countries for the contains check; the filter's entries that
    		// are not in it are dropped.
    		Set<ACCountry> regionCoutriesSet = new HashSet<ACCountry>(regionCoutries);
    		
    		for(ACCountry country : filterCoutries){
    			if(regionCoutriesSet.contains(country)){
    				countries.add(country);
    			}
    		}
    		
    	}else{
    		countries.addAll(regionCoutries);
    		
    		for(ACCountry country : filterCoutries){
    			countries.remove(country);
    		}
    	}    	
      
		return countries;
    	
    }
    
    /**
     * Strings for which ACCountry.parse returns null are skipped, so the list can be shorter than
     * the filter's items, or empty.
     */
    private List<ACCountry> getCountriesInFilter(CountryFilter countryFilter) {
    	List<ACCountry> countries = new ArrayList<ACCountry>();
    	if(CollectionUtils.isEmpty(countryFilter.getFilterItems())){
    		return countries;
    	}else{
    		for(String s : countryFilter.getFilterItems()){
    			ACCountry country = ACCountry.parse(s);
    			if(country != null){
    				countries.add(country);
    			}
    		}
    	}
		return countries;
	}
}
