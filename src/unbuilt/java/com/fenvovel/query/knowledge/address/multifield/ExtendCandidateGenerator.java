/*
 * Tags free-text address queries by giving each token possible roles and then checking those roles
 * against two Lucene indexes. The admin index holds city, state, county, locality and postal code
 * grams; the place index holds exact place fields. Terms come from identifySearchTermRole, which
 * tokenizes the query and sets role flags by lookup. verifyTagsByAdmin or verifyTagsByExactPlace
 * then rebuild the terms with only the roles that matched fields in the top-scoring document.
 * generateAddressCandidate, genAdminTaggingCandidate or genPlaceTaggingCandidate turn the terms
 * into scored TaggingCandidates. verifySpellCheckTagsByFuzzyQuery instead changes the given terms
 * in place, writing spellCheckTerm and similarity; the searchers and region are fixed at
 * construction and shared by all calls.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.address.state.StateAbbreviationUtil;
import com.fenvovel.query.knowledge.address.state.StateTypeIdentifier;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.query.knowledge.common.CustomizedEditDistance;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierPolicy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchedTermTopScoreDocCollector;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class ExtendCandidateGenerator {
	
  /**
   * Similarity cut-off for spell-check corrections: a fuzzy match is stored only when
   * CustomizedEditDistance returns strictly more than 0.85.
   */
  private static float FUZZY_DISTANCE=0.85f;
  private ExtendSearchTermRoleIdentifier roleIdentifier;
  private IndexSearcher adminSearcher;
  private IndexSearcher placeSearcher;
  private Region region;
  /**
   * Built once with the same searchers and region as this object; every candidate-generation path
   * calls its genTagWithUnknown.
   */
  ExtendAdminCandidateGenerator adminCandidateGenerator;
  

	public ExtendCandidateGenerator(IndexSearcher adminSearcher, IndexSearcher placeSearcher) {
		super();
		// The region is read once here, so later changes to the current region do not reach this
		// instance.
		this.region = Region.getCurrentRegion();
		this.adminCandidateGenerator = new ExtendAdminCandidateGenerator(adminSearcher, placeSearcher, region);
		this.roleIdentifier=new ExtendSearchTermRoleIdentifier(adminSearcher,placeSearcher);
		this.adminSearcher=adminSearcher;
		this.placeSearcher=placeSearcher;
	}

		
	/**
	 * Builds a context only to find nearby countries and uses the first one in the list's
	 * iteration order; with no nearby country, null is passed to the tokenizer.
	 */
	public List<Token> getTokens(String query,GeoCode geoCode) {
		QueryIdentifierContext context = new QueryIdentifierContext(geoCode, null);
		List<ACCountry> countries = QueryIdentifierHelper.getNearbyCountry(geoCode);
		context.setNearbyCountryList(countries);
		
		ACCountry country=null;
		if (CollectionUtils.isNotEmpty(context.getNearbyCountries())){
			country=context.getNearbyCountries().iterator().next();
		}
		return AdminCandidateGenerateHelper.getTokens(query,country);
	}
	
  /**
   * identify the roles for tokens
   * 
 * @throws IOException 
   */
  public List<ExtendSearchTerm> identifySearchTermRole(String query,GeoCode geoCode, ACCountry country, QueryIdentifierContext context,QueryIdentifierPolicy policy) throws IOException{
	 // Tokenizes with a null country; the country argument is used only by the role lookup below.
	 List<Token> tokens = AdminCandidateGenerateHelper.getTokens(query,null);
	 List<ExtendSearchTerm> terms=new ArrayList<ExtendSearchTerm>();
	 for (int i=0;i<tokens.size();i++){
		 // Position and gram both start at i, so every term begins as a single-token gram;
		 // start/end are character offsets into query, and the merge methods later add grams
		 // together and move end forward.
		 ExtendSearchTerm term=new ExtendSearchTerm(tokens.get(i).term, i, i, tokens.get(i).start, tokens.get(i).end);
		 // Keeps the text exactly as it appears in the query; verifyTagsByExactPlace copies it
		 // back onto brand and street terms.
		 term.setOriginalTerm(StringUtils.substring(query, tokens.get(i).start, tokens.get(i).end));
		 // Sets role flags on term in place, using the shared context and the chosen country.
		 roleIdentifier.identifyRoleByLookup(term, null, context, country, policy);
		 terms.add(term);
	 }
	 return terms;
  }
  
  /**
   * Convenience overload that works out the context and the first nearby country from geoCode, as
   * getTokens does, then runs the same lookup loop.
   */
  public List<ExtendSearchTerm> identifySearchTermRole(String query,GeoCode geoCode,QueryIdentifierPolicy policy) throws IOException{
	  	QueryIdentifierContext context = new QueryIdentifierContext(geoCode, null);
		List<ACCountry> countries = QueryIdentifierHelper.getNearbyCountry(geoCode);
		context.setNearbyCountryList(countries);
		List<Token> tokens = AdminCandidateGenerateHelper.getTokens(query,null);
		List<ExtendSearchTerm> terms=new ArrayList<ExtendSearchTerm>();
		ACCountry country=null;
		if (CollectionUtils.isNotEmpty(context.getNearbyCountries())){
			country=context.getNearbyCountries().iterator().next();
		}
		for (int i=0;i<tokens.size();i++){
		 ExtendSearchTerm term=new ExtendSearchTerm(tokens.get(i).term, i, i, tokens.get(i).start, tokens.get(i).end);
		 term.setOriginalTerm(StringUtils.substring(query, tokens.get(i).start, tokens.get(i).end));
		 roleIdentifier.identifyRoleByLookup(term, null, context, country, policy);
		 terms.add(term);
	 }
	 return terms;
  }
  /**
   * True as soon as one term is marked for fuzzy lookup; an empty list gives false.
   */
  public boolean hasTryFuzzy(List<ExtendSearchTerm> terms){
	  for (ExtendSearchTerm term:terms){
		  if (term.tryFuzzy){
			  return true;
		  }
	  }
	  return false;
  }
  
  /**
   * checks each token by admin searcher to see the possible roles
   * 
 * @throws IOException 
   */
  public List<ExtendSearchTerm> verifyTagsByAdmin(String query,List<ExtendSearchTerm> terms,GeoCode geoCode, ACCountry country) throws IOException{
	    // One disjunction is built over every role of every term, so a document scores higher the
	    // more term/role pairs it matches. A term with no role flags adds no clause, and if no
	    // term adds any clause the query matches nothing and the method returns null.
	    BooleanQuery finalQuery=null;
	    finalQuery=new BooleanQuery();
	    for (ExtendSearchTerm term:terms){
	    	if (term.isLocality()){
	    		finalQuery.add(MultifieldGramQueryHelper.buildLocalityGramQuery(term), BooleanClause.Occur.SHOULD);
	    	}
	    	if (term.isCity()){
	    		finalQuery.add(MultifieldGramQueryHelper.buildCityGramQuery(term), BooleanClause.Occur.SHOULD);
	    	}
	    	if (term.isCounty()){
	    		 Term adminTerm = SearchTermRoleIdentifier.getAdminTerm(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), term.getTerm());
	    		 finalQuery.add(new TermQuery(adminTerm), BooleanClause.Occur.SHOULD);
	    	}
	    	if (term.isState()){
	    		finalQuery.add(MultifieldGramQueryHelper.buildStateGramQuery(term), BooleanClause.Occur.SHOULD);
	    	}
	    	if (term.isZip()){
	    		finalQuery.add(MultifieldGramQueryHelper.getZipQuery(term.getTerm(), term.getZipBody()), BooleanClause.Occur.SHOULD);
	    	}
	    	
	    	// Prefix terms add a required clause, so every hit must hold a city_gram_exact term
	    	// that starts with this text, whatever the other clauses match.
	    	if (term.isPrefix){
	    		PrefixQuery pq = new PrefixQuery(new Term("city_gram_exact", term.getTerm()));
	    		finalQuery.add(pq, BooleanClause.Occur.MUST);
	    	}
	    	
		}
	    	
	    
	    System.out.println(finalQuery);
	    // Only the ten best admin documents are considered.
	    TopDocs docs = adminSearcher.search(finalQuery, 10);
	   if (docs.totalHits>0){
	    List<Integer> acceptDoc=new ArrayList<Integer>();
	    for (ScoreDoc doc:docs.scoreDocs){
	    	acceptDoc.add(doc.doc);
	    }
	    
	    // A second search over the same query, limited to those document ids, records which
	    // field:term pairs each document matched; the first search alone gives scores but not the
	    // matched terms.
	    MatchedTermTopScoreDocCollector matchedCollector=new MatchedTermTopScoreDocCollector(10, true, acceptDoc);
	    adminSearcher.search(finalQuery, matchedCollector);
	    // The return inside this loop means only the first (top-scoring) document is used to
	    // rebuild the roles.
	    for (ScoreDoc doc:docs.scoreDocs){
	        IndexReader reader = adminSearcher.getIndexReader();
	        Document documents = reader.document(doc.doc);
	        System.out.println(documents);
	        LinkedHashSet<String> matchTerms = matchedCollector.getDocToWhatTermMatched().get(doc.doc);
	        System.out.println("Matched for doc:"+doc.doc +":"+matchTerms);
	        Map<String,List<String>> termToRoles=new HashMap<String,List<String>>();
	        for (String term:matchTerms){
	        	// Each match has the form field:text, split at the first colon; for example
	        	// "city_gram_exact:springfield" adds "city_gram_exact" to the roles of
	        	// "springfield". A text that matched several fields collects several roles.
	        	int p=term.indexOf(":");
	        	String field=term.substring(0,p);
	        	String t=term.substring(p+1);
	        	List<String> roles = termToRoles.get(t);
	        	if (roles==null){
	        		roles=new ArrayList<String>();
	        		termToRoles.put(t, roles);
	        	}
	        	roles.add(field);
	        }
	        
	        List<ExtendSearchTerm> result=new ArrayList<ExtendSearchTerm>();
	        for (ExtendSearchTerm term:terms){
	        	// Matches are found by term text, so each rebuilt term gets only the roles its
	        	// exact text matched; a term with no match comes back with no role at all, and the
	        	// lookup flags from the input are dropped.
	        	List<String> termRoles = termToRoles.get(term.term);
	        	ExtendSearchTerm nSearchTerm=new ExtendSearchTerm(term.term, term.position,term.gram,term.start,term.end);
	        	result.add(nSearchTerm);
	        	if (termRoles!=null){
		        	for (String role:termRoles){
		        		setRole(nSearchTerm, role);
		        	}
		        }
	        }
	         return result;
	     }
	   }
	   // Reached only when the admin search found no hits.
	   return null;
  }
  
  
  /**
   * generate candidate from SearchTerm list based on rules
   * 
 * @throws IOException 
   */
   protected List<TaggingCandidate> genAdminTaggingCandidate(String query, List<ExtendSearchTerm> searchTermList, GeoCode geoCode, ACCountry country) throws IOException {
	 // Neighbouring terms with the same admin role are merged into one multi-token term before
	 // tagging; this changes the ExtendSearchTerm objects in searchTermList.
	 List<SearchTerm> searchTerms = mergeAdminRole(searchTermList);
	 List<TaggingCandidate> taggingCandidates = adminCandidateGenerator.genTagWithUnknown(query, searchTerms, geoCode, country,true, null);
	      
	      if (CollectionUtils.isNotEmpty(taggingCandidates)) {
	          
	          List<TaggingCandidate> output = new LinkedList<TaggingCandidate>();
	          for (TaggingCandidate taggingCandidate : taggingCandidates) {
	              List<Tag> tags = taggingCandidate.getTagList();

	              // When the first tag is UNKNOWN, its text may be a preposition; if
	              // generatePrepositionCandidate returns tags, they replace that single first tag
	              // and the rest keep their order. A null result leaves tags unchanged.
	              if (Tag.TagType.UNKNOWN.equals(tags.get(0).getType())) {
	                  // add to the begining
	                  List<Tag> prepositionTags = ExtendAdminCandidateGenerator.generatePrepositionCandidate(tags.get(0).getName(), country);
	                  if (prepositionTags != null) {
	                      List<Tag> newTags = new ArrayList<Tag>();
	                      newTags.addAll(prepositionTags);
	                      newTags.addAll(tags.subList(1, tags.size()));
	                      tags = newTags;
	                  }
	              }

	              // The score is worked out again from the possibly rewritten tag list, so the
	              // score genTagWithUnknown gave is never used.
	              double score = ExtendAdminCandidateGenerator.score(tags, country);
	              output.add(new TaggingCandidate(tags, score));
	          }

	          return output;
	      }

	      return null;
	  }
   
   /**
    * Same flow as genAdminTaggingCandidate, except mergeRole also merges neighbouring brand or
    * street terms.
    */
   protected List<TaggingCandidate> genPlaceTaggingCandidate(String query, List<ExtendSearchTerm> searchTermList, GeoCode geoCode, ACCountry country) throws IOException {
	 List<SearchTerm> searchTerms = mergeRole(searchTermList);
	      List<TaggingCandidate> taggingCandidates = adminCandidateGenerator.genTagWithUnknown(query, searchTerms, geoCode, country,true, null);
	      
	      if (CollectionUtils.isNotEmpty(taggingCandidates)) {
	          
	          List<TaggingCandidate> output = new LinkedList<TaggingCandidate>();
	          for (TaggingCandidate taggingCandidate : taggingCandidates) {
	              List<Tag> tags = taggingCandidate.getTagList();

	              if (Tag.TagType.UNKNOWN.equals(tags.get(0).getType())) {
	                  // add to the begining
	                  List<Tag> prepositionTags = 
	                	  ExtendAdminCandidateGenerator.generatePrepositionCandidate(tags.get(0).getName(), country);
	                  if (prepositionTags != null) {
	                      List<Tag> newTags = new ArrayList<Tag>();
	                      newTags.addAll(prepositionTags);
	                      newTags.addAll(tags.subList(1, tags.size()));
	                      tags = newTags;
	                  }
	              }

	              double score = ExtendAdminCandidateGenerator.score(tags, country);
	              output.add(new TaggingCandidate(tags, score));
	          }

	          return output;
	      }

	      return null;
  }
   
  /**
   * Maps an admin index field name to a role by its prefix, checked in this order; for example
   * "state_gram_exact" sets state. Field names with any other prefix change nothing.
   */
  private void setRole(SearchTerm searchTerm,String role) {
	if (role.startsWith("city")) {
	  searchTerm.setCity(true);
	} else if (role.startsWith("state")) {
	  searchTerm.setState(true);
	} else if (role.startsWith("county")) {
	  searchTerm.setCounty(true);
	} else if (role.startsWith("locality")){
	  searchTerm.setLocality(true);
	} else if (role.startsWith("postalcode")){
	  searchTerm.setZip(true);
	}
  }
  
  /**
   * Place index field names are upper case (STREET, BUILD_UP, NAME_WORDGRAM_EXACT), so the name is
   * lowercased before the prefix checks; "name" sets brand and "build_up" sets locality.
   */
  private void setPlaceRole(ExtendSearchTerm searchTerm, String role) {
	  String r = role.toLowerCase();
		if (r.startsWith("name")) {
		  searchTerm.isBrand= true;
		} else if (r.startsWith("street")) {
		  searchTerm.isStreet = true;
		} else if (r.startsWith("city")) {
		  searchTerm.isCity = true;
		} else if (r.startsWith("state")) {
		  searchTerm.isState= true;
		} else if (r.startsWith("county")) {
		  searchTerm.isCounty= true;
		} else if (r.startsWith("build_up")){
		  searchTerm.isLocality= true;
		} else if (r.startsWith("postalcode")){
		  searchTerm.isZip = true;
		}
	  }
  
  /**
   * now only merge gram based search term
   * city/locality/state/county/postal code
   */
  private List<SearchTerm> mergeAdminRole(List<ExtendSearchTerm> originalList){
	  List<SearchTerm> result=new ArrayList<SearchTerm>();
	  ExtendSearchTerm curTerm = originalList.get(0);
	  for (int i=0;i+1<originalList.size();i++){
		  ExtendSearchTerm nextTerm=originalList.get(i+1);
		  if (sameAdminRole(curTerm, nextTerm)){
			  curTerm.term=curTerm.term +" "+nextTerm.term;
			  curTerm.gram=curTerm.gram +nextTerm.gram;
			  curTerm.end=nextTerm.end;
		  }else{
			  result.add(curTerm);
			  curTerm = nextTerm;
		  }
	  }
	  result.add(curTerm);
	  return result;
  }
  
  /**
   * Two terms with no role count as the same and merge. A term with a role never merges with one
   * without. Two terms with roles merge only when they share one of the five admin flags.
   */
  private boolean sameAdminRole(ExtendSearchTerm t1,ExtendSearchTerm t2){
	  
	  // Only the case where neither term has a role returns here; every other case falls through
	  // to the checks below.
	  if (t1.hasRole() || t2.hasRole()){
		  
	  }else{
		  return true;
	  }
	  
	  
	  if (!t1.hasRole() && t2.hasRole()){
		  return false;
	  }
	  if (t1.hasRole()&& !t2.hasRole()){
		  return false;
	  }
	  
	  if ((t1.isCity&&t2.isCity)
			  ||(t1.isState&&t2.isState)
			  ||(t1.isCounty && t2.isCounty)
			  ||(t1.isZip && t2.isZip)
			  ||(t1.isLocality &&t2.isLocality)){
		  return true;
	  }else{
		  return false;
	  }
  }
  
  /**
   * Same rules as sameAdminRole, plus a shared brand or shared street flag also counts as the same
   * role.
   */
  private boolean sameRole(ExtendSearchTerm t1,ExtendSearchTerm t2){
	  
	  if (t1.hasRole() || t2.hasRole()){
		  
	  }else{
		  return true;
	  }
	  
	  
	  if (!t1.hasRole() && t2.hasRole()){
		  return false;
	  }
	  if (t1.hasRole()&& !t2.hasRole()){
		  return false;
	  }
	  
	  if (sameAdminRole(t1,t2)||(t1.isBrand&&t2.isBrand)||(t1.isStreet&&t2.isStreet)){
		  return true;
	  }else{
		  return false;
	  }
  }
  
  /**
   * Same folding as mergeAdminRole but decided by sameRole, so runs of brand or street terms are
   * also joined; it changes the input terms the same way.
   */
  private List<SearchTerm> mergeRole(List<ExtendSearchTerm> originalList){
	  List<SearchTerm> result=new ArrayList<SearchTerm>();
	  ExtendSearchTerm curTerm = originalList.get(0);
	  for (int i=0;i+1<originalList.size();i++){
		  ExtendSearchTerm nextTerm=originalList.get(i+1);
		  if (sameRole(curTerm, nextTerm)){
			  curTerm.term=curTerm.term +" "+nextTerm.term;
			  curTerm.gram=curTerm.gram +nextTerm.gram;
			  curTerm.end=nextTerm.end;
		  }else{
			  result.add(curTerm);
			  curTerm = nextTerm;
		  }
	  }
	  result.add(curTerm);
	  return result;
  }
    
  /**
   * verify which token represent what by searching them directly on place index
   * 
 * @throws IOException 
   */
  public ExtendSearchTermCandidate verifyTagsByExactPlace(String query,List<ExtendSearchTerm> tokens,GeoCode geoCode, ACCountry country) throws IOException{
	  // For each token, builds exact-match queries on the place index fields for its roles. Admin
	  // roles go into one group and street, street-type and brand into another. The single best
	  // nearby document then decides which roles each token keeps.
	  BooleanQuery finalQuery=null;
	  List<BooleanQuery> mainQueries=new ArrayList<BooleanQuery>();
	  List<BooleanQuery> streetQueries=new ArrayList<BooleanQuery>();
	  List<BooleanQuery> mainFinalQueries=new ArrayList<BooleanQuery>();
	  List<Query> houseNumberQueries=new ArrayList<Query>();
	  
	  if (CollectionUtils.isNotEmpty(tokens)){
		  // Walks to the last token; a query that ends in a street-type word gets no place
		  // verification.
		  ExtendSearchTerm lastToken=null;
		  Iterator<ExtendSearchTerm> it = tokens.iterator();
		  while (it.hasNext()){
			  lastToken=it.next();
		  }
		  if (lastToken.isStreetType){
			  return null;
		  }
	  }
	  
	  
	  for (ExtendSearchTerm token:tokens){
		  BooleanQuery adminQuery=new BooleanQuery();
		  BooleanQuery streetQuery=new BooleanQuery();
		  if (token.isStreetType){
			  Query q = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(token.getTerm(), "STREET");
			  // Street-type matches get boost 2 and street-name matches boost 4, so a match on the
			  // street name outweighs a match on only its type word.
			  q.setBoost(2f);
			  streetQuery.add(q,BooleanClause.Occur.SHOULD);
		  }
		  if (token.isCity()){
			  Query q = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(token.getTerm(), "CITY");
			  adminQuery.add(q, BooleanClause.Occur.SHOULD);
		  }
		  if (token.isState()){
			  // For a state, every English abbreviation name of each normalized state is tried as
			  // an alternative; the raw token text is also added as a STATE match in any case.
			  List<State> states = StateTypeIdentifier.getNormalizeStates(token.getTerm());
			  if (CollectionUtils.isNotEmpty(states)){
				  List<String> stateNames=new ArrayList<String>();
				  for (State state:states){
					  List<String> stateAbbreviationNames = StateAbbreviationUtil.getStateAbbreviationNames(state.getCountry(), state.getName(), "ENG");
					  if (stateAbbreviationNames!=null){
						  stateNames.addAll(stateAbbreviationNames);
					  }
				  }
				  for (String stateName:stateNames){
					  Query q = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(stateName, "STATE");
					  adminQuery.add(q, BooleanClause.Occur.SHOULD);
				  }
				  
			  }
			  
			  Query q = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(token.getTerm(), "STATE");
			  adminQuery.add(q, BooleanClause.Occur.SHOULD);
		  }
		  if (token.isCounty()){
			  Query q = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(token.getTerm(), "COUNTY");
			  adminQuery.add(q, BooleanClause.Occur.SHOULD);
		  }
		  if (token.isLocality()){
			  Query q = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(token.getTerm(), "BUILD_UP");
			  adminQuery.add(q, BooleanClause.Occur.SHOULD);
		  }
		  if (token.isZip()){
			  Query q = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(token.getTerm(), "POSTALCODE");
			  adminQuery.add(q, BooleanClause.Occur.SHOULD);
		  }
		  
		  if (token.isStreet){
			  Query q = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(token.getTerm(), "STREET");
			  q.setBoost(4f);
			  streetQuery.add(q,BooleanClause.Occur.SHOULD);
		  }
	
		  if (token.isBrand){
			  Query q = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(token.getTerm(), "NAME_WORDGRAM_EXACT");
			  streetQuery.add(q,BooleanClause.Occur.SHOULD);
		  }
		  
		  // mainQuery ORs the token's admin and street groups. mainQueries collects only admin
		  // groups from tokens that are neither direction nor street type, and is used only for
		  // the admin-info check below.
		  BooleanQuery mainQuery=new BooleanQuery();
		  if (adminQuery.clauses().size()>0){
			  mainQuery.add(adminQuery,BooleanClause.Occur.SHOULD);
			  if ((!token.isDirection)&&(!token.isStreetType)){
				  mainQueries.add(adminQuery);
			  }
		  }
		  if (streetQuery.clauses().size()>0){
			  mainQuery.add(streetQuery,BooleanClause.Occur.SHOULD);
			  streetQueries.add(streetQuery);
		  }
		  if (mainQuery.clauses().size()>0){
			  mainFinalQueries.add(mainQuery);
		  }
		  
		  // Door numbers go in as optional clauses that only raise the score.
		  if(token.isDoor) {
			    final Query doorNumberQuery = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(
			        token.getTerm(), "DOOR");
			    houseNumberQueries.add(doorNumberQuery);
			  }
	  }
		    
		  
	    //1. must contain admin info
		 if (mainQueries.size()==0){
			 return null;
		  }
	     //2. every main query must match
	
		 finalQuery=new BooleanQuery();
		 // Each token that produced any admin or street clause becomes required, so the hit must
		 // match every such token in at least one of its fields.
		 for (BooleanQuery q:mainFinalQueries){
			 finalQuery.add(q, BooleanClause.Occur.MUST);
		 }
		 
		 for (Query q:houseNumberQueries){
			 finalQuery.add(q, BooleanClause.Occur.SHOULD);
		 }
		 
		 
		 // Closeness to geoCode is optional and only affects ranking.
		 finalQuery.add(SuggestionQueryHelper.buildNearbyPoiGeoQuery(geoCode,3), BooleanClause.Occur.SHOULD);
		 // Only the single best place document is used.
		 TopDocs docs = placeSearcher.search(finalQuery, 1);
		    if (docs.totalHits<=0){
		    	return null;
		    }
		    
		    List<Integer> acceptDoc=new ArrayList<Integer>();
		    for (ScoreDoc doc:docs.scoreDocs){
		    	acceptDoc.add(doc.doc);
		    }
		    // As in verifyTagsByAdmin, a second pass limited to the top document records which
		    // field:term pairs it matched.
		    MatchedTermTopScoreDocCollector matchedCollector=new MatchedTermTopScoreDocCollector(1, true, acceptDoc);
		    placeSearcher.search(finalQuery, matchedCollector);
		    for (ScoreDoc doc:docs.scoreDocs){
		    	IndexReader reader = placeSearcher.getIndexReader();
		    	Document documents = reader.document(doc.doc);
		    	// The document must carry a COUNTRY field whose parsed value equals the given
		    	// country; otherwise the whole verification returns null.
		    	String countryCode = documents.get("COUNTRY");
		    	if (countryCode==null){
		    		return null;
		    	}
		    	if (ACCountry.parse(countryCode)!=country){
		    		return null;
		    	}
		    	LinkedHashSet<String> matchTerms = matchedCollector.getDocToWhatTermMatched().get(doc.doc);
		    	Map<String,List<String>> termToRoles=new HashMap<String,List<String>>();
		        for (String term:matchTerms){
		        	int p=term.indexOf(":");
		        	String field=term.substring(0,p);
		        	String t=term.substring(p+1);
		        	List<String> roles = termToRoles.get(t);
		        	if (roles==null){
		        		roles=new ArrayList<String>();
		        		termToRoles.put(t, roles);
		        	}
		        	roles.add(field);
		        }
		        
		        List<ExtendSearchTerm> result=new ArrayList<ExtendSearchTerm>();
		        for (ExtendSearchTerm term:tokens){
		        	// Roles come only from matched field names, through setPlaceRole; a token
		        	// whose text matched nothing comes back with no roles.
		        	List<String> termRoles = termToRoles.get(term.term);
		        	ExtendSearchTerm nSearchTerm=new ExtendSearchTerm(term.getTerm(), term.position,term.gram,term.start,term.end);
		        	result.add(nSearchTerm);
		        	if (termRoles!=null){
			        	for (String role:termRoles){
			        		setPlaceRole(nSearchTerm, role);
			        	}
			        }
		        	// Brand and street terms take back the text as it appeared in the query rather
		        	// than the matched term text.
		        	if (nSearchTerm.isBrand || nSearchTerm.isStreet){
		        		nSearchTerm.setTerm(term.getOriginalTerm());
		        	}
		        }
		        ExtendSearchTermCandidate candidate = new ExtendSearchTermCandidate(result);
		        // The single verified country is the top document's country;
		        // generateAddressCandidate adds it as an implicit country tag.
		        candidate.verifiedCountryList=Arrays.asList(ACCountry.parse(countryCode));
		        return candidate;
		    }
		    return null;
  }
  
  /*generate candidate from the search terms of the candidate*/
  public List<TaggingCandidate> generateAddressCandidate(ExtendSearchTermCandidate searchTermCandidate, ACCountry country) {
    // Every valid single-role assignment of the terms is listed first; each is then scored, and
    // only the best is kept.
    ArrayList<ExtendSearchTerm> candidate=new ArrayList<ExtendSearchTerm>();
    List<ExtendSearchTermCandidate> output=new ArrayList<ExtendSearchTermCandidate>();
    expandExtendCandidate(searchTermCandidate.searchTermList, candidate, output, 0, country);
    List<TaggingCandidate> taggingCandidates=new ArrayList<TaggingCandidate>();
    for (ExtendSearchTermCandidate tagCandidate:output){
     /** 
     * add the verified country as an implicit country tag
     */
    if(CollectionUtils.isNotEmpty(searchTermCandidate.verifiedCountryList)){
      // Only the first verified country is used, added with weight 0.0 to each expanded
      // candidate's tag list.
      Tag tag = AdminCandidateGenerateHelper.generateTag(searchTermCandidate.verifiedCountryList.get(0).getIso3Name(), Tag.TagType.IMPLICIT_COUNTRY, 0.0);
      tagCandidate.tagList.add(tag);
    }
    double score = ExtendAdminCandidateGenerator.score(tagCandidate.tagList, country);
      TaggingCandidate t=new TaggingCandidate(tagCandidate.tagList,score);
      t.setPatternCost(AddressConstrain.getTagTypeOrderCost(tagCandidate.tagList, country));
      // Pattern cost lowers the score by 0.1 per unit, and the result is floored at zero. For
      // example, score 0.9 with cost 3 gives 0.6; with cost 12 it would be -0.3 and becomes 0.
      double finalScore = t.getScore() - t.getPatternCost() * 0.1;
      if ( finalScore < 0) {
    	  finalScore = 0;
      }
      t.setScore(finalScore);
      taggingCandidates.add(t);
    }
    // With two or more candidates, only the top one after sorting with TAGGING_CANDIDATES_RANKER
    // is returned; zero or one candidate is returned as is.
    if(taggingCandidates.size() > 1 ) {
        Collections.sort(taggingCandidates, ExtendAdminCandidateGenerator.TAGGING_CANDIDATES_RANKER );
        return Arrays.asList(taggingCandidates.get(0));
      }
    return taggingCandidates;
  }
  
  
  
  /**
   * Depth-first backtracking over the terms. At index i a role-free copy of terms[i] is pushed.
   * Each role the original carries is then set alone on the copy before recursing and cleared
   * afterwards: admin roles in supportedRole(country) order, then brand and street. A term with no
   * role is tried as unknown. Leaves that pass isValidCandidate are stored. For example, roles
   * {city,state} then {city} give two leaves. Roles not supported for the country are never
   * chosen.
   */
  private void expandExtendCandidate(List<ExtendSearchTerm> terms, List<ExtendSearchTerm> candidate,List<ExtendSearchTermCandidate> output, int i,ACCountry country) {
    // Leaf: the candidate list now holds one copy per term.
    if (i == terms.size()) {
      boolean validCandidate = AddressConstrain.isValidCandidate(candidate, country);
  
      if (validCandidate) {
    	  //copy a new list for output
    	  List<ExtendSearchTerm> soutput = new ArrayList<ExtendSearchTerm>(candidate.size());
    	  for (int j=0;j<candidate.size();j++){
    		  soutput.add(new ExtendSearchTerm(candidate.get(j)));
    	  }
    	  output.add(new ExtendSearchTermCandidate(soutput));
      }
    } else {
    	// Works on a copy so the roles of the input terms are never changed; the original is read
    	// only to decide which branches to try.
    	ExtendSearchTerm searchTerm = new ExtendSearchTerm(terms.get(i));
    	searchTerm.clearRole();
        candidate.add(searchTerm);
        
        for (Tag.TagType role: AdminConstrain.supportedRole(country)) {
          if (Tag.TagType.CITY.equals(role)) {
        	if (terms.get(i).isCity()){
              searchTerm.setCity(true);
              expandExtendCandidate(terms, candidate, output, i+1, country);
              searchTerm.setCity(false);
        	}
          } else if (Tag.TagType.STATE.equals(role)) {
        	  if (terms.get(i).isState()){
        		  searchTerm.setState(true);
        		  expandExtendCandidate(terms, candidate, output, i+1, country);
        		  searchTerm.setState(false);
        	  }
          } else if (Tag.TagType.COUNTY.equals(role)) {
        	  if (terms.get(i).isCounty()){
        		  searchTerm.setCounty(true);
        		  expandExtendCandidate(terms, candidate, output, i+1, country);
        		  searchTerm.setCounty(false);
        	  }
          } else if (Tag.TagType.LOCALITY.equals(role)) {
        	  if (terms.get(i).isLocality()){
        		  searchTerm.setLocality(true);
        		  expandExtendCandidate(terms, candidate, output, i+1, country);
        		  searchTerm.setLocality(false);
        	  }
          } else if (Tag.TagType.POSTALCODE.equals(role)) {
        	  if (terms.get(i).isZip()){
        		  searchTerm.setZip(true);
        		  expandExtendCandidate(terms, candidate, output, i+1,country);
        		  searchTerm.setZip(false);
        	  }
          }else if (Tag.TagType.COUNTRY.equals(role)) {
        	  if (terms.get(i).isCountry()){
        		  searchTerm.setCountry(true);
        		  expandExtendCandidate(terms, candidate, output, i+1,country);
        		  searchTerm.setCountry(false);
        	  }
          }
          
        }
        //add place map roles 
        if (terms.get(i).isBrand){
        	searchTerm.isBrand=true;
        	expandExtendCandidate(terms, candidate, output, i+1,country);
        	searchTerm.isBrand=false;
        }
        
        if (terms.get(i).isStreet){
        	searchTerm.isStreet=true;
        	expandExtendCandidate(terms, candidate, output, i+1,country);
        	searchTerm.isStreet=false;
        }
        
        // a term without any role is tagged as unknown
        if (!terms.get(i).hasRole()) {
          // isUnknown is not reset because the copy is popped right after this branch. If
          // terms.get(i) has a role but none of the branches above apply, this index produces no
          // leaf.
          searchTerm.isUnknown = true;
          expandExtendCandidate(terms, candidate, output, i+1,country);    
        }
        
        // Pops this level's term so the caller's candidate list is as it was before this call.
        candidate.remove(candidate.size()-1);
    }
  
  }
  /**
   * find the closest spellcheck admin term for the fuzzy tokens
   * @throws IOException 
   */
  public void verifySpellCheckTagsByFuzzyQuery(List<ExtendSearchTerm> terms,GeoCode geoCode) throws IOException{
    BooleanQuery finalQuery=null;
    finalQuery=new BooleanQuery();
    List<String> expectedTerms=new ArrayList<String>();
    Map<String,ExtendSearchTerm> queriedTerms=new HashMap<String,ExtendSearchTerm>();
   
    BooleanQuery fuzzyQueries=new BooleanQuery();
    for (ExtendSearchTerm term:terms){
      if (term.isCity()){
        Term adminTerm = SearchTermRoleIdentifier.getAdminTerm("city_gram_exact", term.getTerm());
        // Exact terms are saved in text form so that matches on them can be skipped later as not
        // corrections.
        expectedTerms.add(Term.toString(adminTerm.bytes()));
        finalQuery.add(new TermQuery(adminTerm), BooleanClause.Occur.SHOULD);
      }
      if (term.isState()){
        Term adminTerm = SearchTermRoleIdentifier.getAdminTerm("state_gram_exact", term.getTerm());
        expectedTerms.add(Term.toString(adminTerm.bytes()));
        finalQuery.add(new TermQuery(adminTerm), BooleanClause.Occur.SHOULD);
      }
      
      if (term.tryFuzzy){
        // Tokens shorter than 7 characters allow 1 edit counting transpositions; from 7 up they
        // allow 2 edits without transpositions. For example "chicgo" (6) gets 1 edit. Prefix
        // length 1 keeps the first character fixed, and at most 5 expansions are tried.
        int maxEdits=1;
        boolean transpositions=true;
        if (term.getTerm().length()>=7){
            maxEdits=2;
            transpositions=false;
        }
        Term adminTerm = SearchTermRoleIdentifier.getAdminTerm("city_gram_exact", term.getTerm());
        FuzzyQuery query = new FuzzyQuery(adminTerm,maxEdits, 1, 5, transpositions);
        // Keyed by the admin term text; two fuzzy terms with the same text keep only the later
        // one.
        queriedTerms.put(Term.toString(adminTerm.bytes()),term);
        fuzzyQueries.add(query,BooleanClause.Occur.SHOULD);
      }
      
    }
    finalQuery.add(fuzzyQueries,BooleanClause.Occur.MUST);
    
    TopDocs docs = adminSearcher.search(finalQuery, 1);
    if (docs.totalHits<=0){
      return;
    }
    List<Integer> acceptDoc=new ArrayList<Integer>();
    for (ScoreDoc doc:docs.scoreDocs){
      acceptDoc.add(doc.doc);
    }
    
    MatchedTermTopScoreDocCollector matchedCollector=new MatchedTermTopScoreDocCollector(1, true, acceptDoc);
    adminSearcher.search(finalQuery, matchedCollector);
    for (ScoreDoc doc:docs.scoreDocs){
      // Only the top document is checked. A matched text is a correction candidate when it is
      // neither an exact city/state term nor, after tokenizing, a case-insensitive equal of a
      // queried fuzzy text.
      LinkedHashSet<String> matchTerms = matchedCollector.getDocToWhatTermMatched().get(doc.doc);
      for (String term:matchTerms){
        String t=term.substring(term.indexOf(":")+1);
        if (expectedTerms.contains(t)){
          continue;
        }else{
          // The matched text is tokenized again, and its first token is compared with the queried
          // keys.
          List<Token> tokens= AdminCandidateGenerateHelper.getTokens(t,null);
          boolean hasExisted=false;
          for (String key:queriedTerms.keySet()){
            if (key.equalsIgnoreCase(tokens.get(0).term)){
              hasExisted=true;
              break;
            }
          }
          if (hasExisted){
            continue;
          }else{
            //get the most similar term and keep it on the queried search term
            if (queriedTerms.size()==1){
              CustomizedEditDistance sim = new CustomizedEditDistance();
              float distance = sim.getDistance(queriedTerms.keySet().iterator().next(), t);
              if (distance>FUZZY_DISTANCE){
                Map.Entry<String, ExtendSearchTerm> next = queriedTerms.entrySet().iterator().next();
                next.getValue().spellCheckTerm=t;
                next.getValue().similarity=distance;
              }
            }else{
              // With several fuzzy terms, the key with the strictly largest value takes the
              // correction, so on a tie the key met first in HashMap order wins. Nothing is stored
              // when the best value is not above 0.85.
              Set<String> keys = queriedTerms.keySet();
              String mostSimilar = null;
              float max=0f;
              for (String key:keys){
                float distance = new CustomizedEditDistance().getDistance(key, t);
                if (distance>max){
                  max=distance;
                  mostSimilar=key;
                }
              }
              if (max>FUZZY_DISTANCE){
                queriedTerms.get(mostSimilar).spellCheckTerm=t;
                queriedTerms.get(mostSimilar).similarity=max;
              }
              
            }
          }
        }
      }
    }
    
  }
  
}
