/*
 * Admin contextual spell checker whose context documents are found by fuzzy matching on the city
 * field, with a similarity threshold of 0.8 passed to the base class. A query string is tokenized
 * into ExtendSearchTerm objects and handed to the inherited list-based contextualSpellCheck. That
 * method calls getContexutalDocumentIds here to fetch up to MAX_CONTEXTUAL_DOC city documents,
 * then compares each term with each document's tokens. Exact city and state clauses are optional;
 * at least one fuzzy city clause, built from a term marked tryFuzzy, must match.
 */
package com.fenvovel.query.knowledge.spellchecker;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTerm;
import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTermCandidate;
import com.fenvovel.query.knowledge.address.multifield.MultifieldQueryHelper;
import com.fenvovel.query.knowledge.address.multifield.SearchTermRoleIdentifier;
import com.fenvovel.query.knowledge.address.multifield.TaggingVerifyHelper;
import com.fenvovel.query.knowledge.address.multifield.Token;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class AdminContextualFuzzySpellChecker extends AdminContextualSpellChecker{
	
	/**
	 * Passed up through the parent constructor as the CustomizedEditDistance score a document
	 * token must exceed to be chosen as a correction.
	 */
	private static double MIN_FUZZY_DISTANCE = 0.8;

	public AdminContextualFuzzySpellChecker() {
		super(MIN_FUZZY_DISTANCE);
	}

	/**
	 * Each token becomes a term whose start and end token index are both its position i, carrying
	 * its character offsets and the original substring of the query.
	 */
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
	
	@Override
	public Collection<ExtendSearchTermCandidate> contextualSpellCheck(String searchQueryTerm, GeoCode center, ACCountry region) throws IOException {
        // Tokenizes with this class's own helper; the inherited list overload then calls
        // getContexutalDocumentIds below and builds candidates from the returned documents.
        List<ExtendSearchTerm> terms = prepareSearchTerm(searchQueryTerm);
        return contextualSpellCheck(terms, center, region);
    }
	
	@Override
	public List<Document> getContexutalDocumentIds(List<ExtendSearchTerm> terms, GeoCode center, ACCountry region) throws IOException {
		BooleanQuery booleanQuery = new BooleanQuery();
        List<String> terms2Generate = new ArrayList<String>();
        Map<String, ExtendSearchTerm> searchTermMap = new HashMap<String, ExtendSearchTerm>();
        BooleanQuery fuzzyQuery = new BooleanQuery();
        for (ExtendSearchTerm term : terms) {
            if (term.isCity()) {
                Term t = SearchTermRoleIdentifier.getAdminTerm("city_gram_exact", term.getTerm());
                
                terms2Generate.add(t.text());
                // A city term found in more than MAX_CITY_DF (1500) documents is dropped, and the
                // continue also skips the state and fuzzy steps for that same term.
                if (getAdminIndexSearcher().getIndexReader().docFreq(t) > AdminContextualSpellChecker.MAX_CITY_DF) {
                    continue;
                }
                booleanQuery.add(new TermQuery(t), BooleanClause.Occur.SHOULD);
            }
            if (term.isState()) {
                Term t = SearchTermRoleIdentifier.getAdminTerm("state_gram_exact", term.getTerm());
                terms2Generate.add(t.text());
                booleanQuery.add(new TermQuery(t), BooleanClause.Occur.SHOULD);
            }
            
          //do fuzzy
            if(term.tryFuzzy) {
            	int maxEdits = 1; 
            	boolean transpositions = true;
            	// Terms of seven or more characters also get a two-edit clause, and both of their
            	// clauses drop transpositions; e.g. a 9-character term adds a 1-edit and a 2-edit
            	// clause, while a 5-character term adds only a 1-edit clause with transpositions.
            	int termLength = term.getTerm().length();
            	if(termLength >= 7){
            		maxEdits = 2;
            		transpositions = false;
            	}
            	Term t = SearchTermRoleIdentifier.getAdminTerm("city_gram_exact", term.getTerm());
            	// FuzzyQuery takes the maximum edits, a prefix length of 1 so the first character
            	// must match exactly, at most 10 expanded terms, and whether swapping two adjacent
            	// characters counts as one edit.
            	FuzzyQuery fuzzy = new FuzzyQuery(t, 1, 1, 10, transpositions);
            	if(maxEdits > 1){
            		FuzzyQuery fuzzyTmp = new FuzzyQuery(t, maxEdits, 1, 10, transpositions);
            		fuzzyQuery.add(fuzzyTmp, BooleanClause.Occur.SHOULD);
            	}
            	searchTermMap.put(t.text(), term);
            	fuzzyQuery.add(fuzzy, BooleanClause.Occur.SHOULD);
            }
        }
		
       
       // The fuzzy sub-query is required; if no term is marked tryFuzzy it has no clauses and
       // matches nothing, so the base class returns no candidates.
       booleanQuery.add(fuzzyQuery, BooleanClause.Occur.MUST);
       booleanQuery.add(TaggingVerifyHelper.getAdminTypeQuery(cityTypeList), BooleanClause.Occur.MUST);
        if (region != null) {
            Query regionQuery = MultifieldQueryHelper.genCountryQuery(region);
            booleanQuery.add(regionQuery, BooleanClause.Occur.MUST);
        }
        
        BooleanQuery docQuery = new BooleanQuery();
        docQuery.add(booleanQuery, BooleanClause.Occur.MUST);
        docQuery.add(TaggingVerifyHelper.getAdminTypeQuery(cityTypeList), BooleanClause.Occur.MUST);
        
        // Only the top MAX_CONTEXTUAL_DOC (5) scoring documents are loaded, and the returned list
        // keeps their score order.
        TopDocs topDocs = getAdminIndexSearcher().search(docQuery, MAX_CONTEXTUAL_DOC);
        List<Document> tempDocumentList = new ArrayList<Document>(topDocs.scoreDocs.length);
        for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
            Document document = getAdminIndexSearcher().doc(scoreDoc.doc);
            tempDocumentList.add(document);
        }
        
        return tempDocumentList;
	}

}
