/*
 * Spell-checks address queries against the admin index, using its city documents as context.
 * getContexutalDocumentIds turns the query's city and state terms into exact-term clauses, limits
 * them to city-type documents and, if given, one country, and returns up to five documents. The
 * base ContextualSpellChecker then compares the terms with each document's tokens. fieldTagMap
 * tells the base class which document fields give which tag types, and setRole turns those tags
 * into role flags on terms. generateNewTerm clears roles first, so after checking, a term's roles
 * come only from document matches, apart from the country flag.
 */
package com.fenvovel.query.knowledge.spellchecker;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTerm;
import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTermCandidate;
import com.fenvovel.query.knowledge.address.multifield.MultifieldQueryHelper;
import com.fenvovel.query.knowledge.address.multifield.SearchTermRoleIdentifier;
import com.fenvovel.query.knowledge.address.multifield.TaggingVerifyHelper;
import com.fenvovel.query.knowledge.address.multifield.Token;
import com.fenvovel.query.knowledge.address.preposition.WithinEntityPrepositionIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class AdminContextualSpellChecker extends ContextualSpellChecker {
	
	 /**
	  * Field values for the city and salvage-city types; every context document must match one of
	  * them through TaggingVerifyHelper.getAdminTypeQuery.
	  */
	 protected static List<String> cityTypeList = Arrays.asList(AddressSchema.STR_TYPE_CITY.getField(),
	            AddressSchema.STR_TYPE_SALVAGE_CITY.getField());
	
	protected static int MAX_CONTEXTUAL_DOC = 5;
    /**
     * City terms whose document frequency exceeds this are skipped as context.
     */
    protected static double MAX_CITY_DF = 1500;

    /**
     * getContexutalDocumentIds returns null when fewer qualifying terms than this are found.
     */
    protected static int MIN_CONTEXTUAL_TERM_COUNT = 1;
    
    /**
     * Maps a document field name to a tag type; the base class passes it to
     * DocumentDictHelper.loadTokenDict to build each document's token dictionary.
     */
    protected static Map<String, TagType> fieldTagMap;
	static {
		fieldTagMap = new HashMap<String, TagType>();
		fieldTagMap.put("city", TagType.CITY);
		fieldTagMap.put("state", TagType.STATE);
		fieldTagMap.put("county", TagType.COUNTY);	
		fieldTagMap.put("locality", TagType.LOCALITY);
		fieldTagMap.put("postalcode", TagType.POSTALCODE);
	}
	 
	 public AdminContextualSpellChecker(){
	        super(fieldTagMap);
	    }
	 
	 public AdminContextualSpellChecker(double minDistance) {
	        super(fieldTagMap, minDistance);
	    }
	 
	 private List<ExtendSearchTerm> prepareSearchTerm(String query) {
			List<Token> tokens = AdminCandidateGenerateHelper.getTokens(query, null);
			List<ExtendSearchTerm> searchTerms = new ArrayList<ExtendSearchTerm>();
			
			for(int i = 0; i < tokens.size(); i++) {
				ExtendSearchTerm term = new ExtendSearchTerm(tokens.get(i).term, i, i, tokens.get(i).start, tokens.get(i).end);
				term.setOriginalTerm(StringUtils.substring(query, tokens.get(i).start, tokens.get(i).end));
				searchTerms.add(term);
			}	
			return searchTerms;
		}
	 /**
	 * Generate possible spell correction candidates
	 * 
	 * @param searchQueryTerm
	 * @param center
	 * @param region
	 * @return
	 * @throws IOException
	 */
	@Override
	public Collection<ExtendSearchTermCandidate> contextualSpellCheck(String searchQueryTerm, GeoCode center,
			ACCountry region) throws IOException {
        List<ExtendSearchTerm> terms = prepareSearchTerm(searchQueryTerm);
        return contextualSpellCheck(terms, center, region);
    }
	
	@Override
	public List<Document> getContexutalDocumentIds(List<ExtendSearchTerm> terms, GeoCode center, ACCountry region) throws IOException {
        BooleanQuery booleanQuery = new BooleanQuery();
        BooleanQuery adminQuery = new BooleanQuery();
        int qualifiedTermCount = 0;
        for (ExtendSearchTerm term : terms) {
            // Street-type terms, zip terms and terms without any admin role give no context and
            // are not counted.
            if(term.isStreetType || !term.hasAdminRole() || term.isZip()){
                continue;
            }
            if (term.isCity()) {
            	// City terms that WithinEntityPrepositionIdentifier accepts as within-prepositions
            	// for the region are skipped and not counted.
            	if(WithinEntityPrepositionIdentifier.isWithinPreposition(term.getTerm(), region)){
                    continue;
                }
                Term t = SearchTermRoleIdentifier.getAdminTerm("city_gram_exact", term.getTerm());
                if (getAdminIndexSearcher().getIndexReader().docFreq(t) > MAX_CITY_DF) {
                    continue;
                }
                adminQuery.add(new TermQuery(t), BooleanClause.Occur.SHOULD);
            }
            if (term.isState()) {
                Term t = SearchTermRoleIdentifier.getAdminTerm("state_gram_exact", term.getTerm());
                adminQuery.add(new TermQuery(t), BooleanClause.Occur.SHOULD);
            }
            // Counted once for each remaining term, even one that is neither city nor state and so
            // adds no clause; if every counted term is of that kind, adminQuery stays empty and
            // the search finds nothing.
            qualifiedTermCount++;
        }
        if (qualifiedTermCount < MIN_CONTEXTUAL_TERM_COUNT) {
            // Null rather than an empty list; the base contextualSpellCheck treats both as no
            // candidates.
            return null;
        }
        if (region != null) {
            Query regionQuery = MultifieldQueryHelper.genCountryQuery(region);
            booleanQuery.add(regionQuery, BooleanClause.Occur.MUST);
        }
        booleanQuery.add(adminQuery, BooleanClause.Occur.MUST);
        
        BooleanQuery docQuery = new BooleanQuery();
        docQuery.add(booleanQuery, BooleanClause.Occur.MUST);
        // adminQuery holds only SHOULD clauses, so at least one city or state term must match
        // exactly, while the country clause, when present, and the city-type clause are both
        // required.
        docQuery.add(TaggingVerifyHelper.getAdminTypeQuery(cityTypeList), BooleanClause.Occur.MUST);
        
        TopDocs topDocs = getAdminIndexSearcher().search(docQuery, MAX_CONTEXTUAL_DOC);
        List<Document> tempDocumentList = new ArrayList<Document>(topDocs.scoreDocs.length);
        for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
            Document document = getAdminIndexSearcher().doc(scoreDoc.doc);
            tempDocumentList.add(document);
        }
        
        return tempDocumentList;
	}
	

    @Override
    protected ExtendSearchTerm generateNewTerm(ExtendSearchTerm oldTerm) {
    	ExtendSearchTerm newTerm = super.generateNewTerm(oldTerm);
    	boolean country = newTerm.isCountry();
    	// Roles are wiped so the document comparison sets them afresh; the country flag is read
    	// before clearing and restored, because setRole has no country case and the flag would
    	// otherwise be lost.
    	newTerm.clearRole();
    	if(country)
    		newTerm.setCountry(true);
        return newTerm;
    }
    
    protected IndexSearcher getAdminIndexSearcher() {
        // Every admin index lookup in this class and the fuzzy subclass goes through this method.
        return SearcherFactory.getAdminSearcher().getIndexSearcher();
    }
    
    @Override
    protected Document getDocument(int docId) throws IOException {
        return getAdminIndexSearcher().doc(docId);
    }
    
    @Override
    protected void setRole(ExtendSearchTerm term, List<TagType> tagTypeList) {
        // Flags are only turned on, never cleared, so a token tagged as both city and state marks
        // the term as both; a null or empty list, or a tag type outside these five, leaves the
        // term unchanged.
        if (CollectionUtils.isNotEmpty(tagTypeList)) {
            for (TagType tagType: tagTypeList) {
                switch (tagType) {
                    case CITY:
                        term.setCity(true);
                        break;
                    case COUNTY:
                        term.setCounty(true);
                        break;
                    case STATE:
                        term.setState(true);
                        break;
                    case LOCALITY:
                        term.setLocality(true);
                        break;
                    case POSTALCODE:
                        term.setZip(true);
                        break;
                    default:
                        break;
                }
            
            }
        }
    }
    
}
