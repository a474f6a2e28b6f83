/*
 * Suggests door-number addresses on local streets by matching the query against several fields at
 * once. tokenizeQuery pulls the door-number candidates out of the query and tokenizes the rest.
 * getQuery combines an optional door-range query with a name query and a geo query.
 * getGeocodedAddresses turns one region and its door numbers into geocoded addresses. The search
 * pattern given to the constructor is passed to the parent unchanged.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.StreetSearcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;

public class LocalDoorMultifieldSuggestionCommand extends GeocoderAddressMultifieldSuggestionCommand {

  public LocalDoorMultifieldSuggestionCommand(
      GeocoderMultifieldSearchPattern geocoderMultifieldSearchPattern) {
    super(geocoderMultifieldSearchPattern);
  }

  
  /**
   * The door-range clause is added only when the request yields one. The name and geo clauses are
   * always required, so without a door the query acts as a plain local name search.
   */
  @Override
  protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
      ContextWrapper<SuggestionContext> contextWrapper,
      ResponseWrapper<SuggestionResponse> responseWrapper)
      throws QueryBuildFaildException, ParseException, IOException {
    SuggestionRequest request = requestWrapper.getRequest();
    SuggestionContext context = contextWrapper.getContext();
    BooleanQuery query = new BooleanQuery();
    Query doorquery = getDoorRangeQuery(request);
    if ( doorquery != null){
      query.add(doorquery, BooleanClause.Occur.MUST);
    }
    Query nameQuery = getNameQuery(request, context);
    query.add(nameQuery, BooleanClause.Occur.MUST);
    query.add(getGeoQuery(request, context), BooleanClause.Occur.MUST);
    return query;
  }

  /**
   * Returns null as soon as any door candidate has no door range, which drops tokenization of the
   * whole query and not just that one candidate. Otherwise each door is removed from the query and
   * the rest is tokenized with Lucene's StandardAnalyzer. When there are no door candidates, the
   * full query is tokenized.
   */
  @Override
  protected List<String> tokenizeQuery(SuggestionRequest request, SuggestionContext context) throws IOException{
    String query_str = request.getQuery();
    List<String>  doors = getAllDoorNumberCandidates(query_str);
    for (String door : doors){
      if (StreetSearcher.getDoorRange(door) == null ){
        return  null;
      }
    }
    
    if(CollectionUtils.isNotEmpty(doors)){
      for (String door : doors){
        // Strips the door text only where it stands alone, not inside other numbers or words. For
        // door "12", the query "12 main 120" becomes "main 120".
        query_str = query_str.replaceAll("(?<![\\p{L}\\p{N}])" + Pattern.quote(door)
            + "(?![\\p{L}\\p{N}])", "").trim();
      }
    }
    return TokenUtility.getTokens("query", query_str,
        new StandardAnalyzer(Version.LUCENE_45));
  }
  
  /**
   * Wraps the single region and its door list in a one-entry map, which is the form
   * retrieveGeocodedAddress takes. It also passes the result of getFirstQueryTermNumeric on the
   * raw query, together with the raw query itself.
   */
  @Override
  protected List<GeoCodedAddress> getGeocodedAddresses(StreetRegion region,
      SuggestionRequest request, List<Integer> doors) throws Exception {
    
    Map<StreetRegion,List<Integer>> hints = new HashMap<StreetRegion,List<Integer>>();
    hints.put(region, doors);
    return StreetSearcher.retrieveGeocodedAddress(request.getLocale(), request, hints, 
        this.getFirstQueryTermNumeric(request.getQuery()),
        request.getQuery());
  }

 

  @Override
  protected TaskType getTaskType() {
    return TaskType.DOOR_LOCAL_ALLFIELD;
  }  

  @Override
  protected SuggestionScopeType getSuggestionScopeType() {
    return SuggestionScopeType.LOCAL;
  }
  

  @Override
  protected boolean shouldSkipCache() {
    return false;
  }

}
