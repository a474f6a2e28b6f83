/*
 * Finds spelling corrections for query terms by comparing them with tokens from context documents
 * that a subclass selects. A query is tokenized into ExtendSearchTerm objects and
 * getContexutalDocumentIds supplies the documents. For each document, generateSpellCheckCandidate
 * builds a token-to-tag dictionary, copies the terms, marks exact matches as verified, then picks
 * the closest token for each unverified term. A copy with at least one correction becomes an
 * ExtendSearchTermCandidate, collected in document order without duplicates. Subclasses supply the
 * documents and decide through setRole how tag types become term roles.
 */
package com.fenvovel.query.knowledge.spellchecker;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTerm;
import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTermCandidate;
import com.fenvovel.query.knowledge.address.multifield.Token;
import com.fenvovel.query.knowledge.common.CustomizedEditDistance;
import com.fenvovel.query.knowledge.common.DocumentDictHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;

public abstract class ContextualSpellChecker {
	
	private Map<String, TagType> fieldTagMap;
	/**
	 * The CustomizedEditDistance score a token must exceed to be chosen; the two-argument
	 * constructor replaces it.
	 */
	private static double  DEFAULT_FUZZY_DISTANCE = 0.85;
	
	private double minDistance = DEFAULT_FUZZY_DISTANCE;
	
	public ContextualSpellChecker(Map<String, TagType> fieldTagMap){
		this.fieldTagMap = fieldTagMap;
	}
	
	public ContextualSpellChecker(Map<String, TagType> fieldTagMap, double minDistance){
		this.fieldTagMap = fieldTagMap;
		this.minDistance = minDistance;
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
	 * Generate possible spell correction candidates based on input query and search center
	 * 
	 * @param query
	 * @param center
	 * @param region
	 * @return
	 * @throws IOException
	 */
	public Collection<ExtendSearchTermCandidate> contextualSpellCheck(String query, GeoCode center, ACCountry region) throws IOException {
        List<ExtendSearchTerm> terms = prepareSearchTerm(query);
        return contextualSpellCheck(terms, center, region);
    }

    /**
	 * Generate possible spell correction candidates based on input query and search center
	 * 
	 * @param terms
	 * @param center
	 * @param region
	 * @return
	 * @throws IOException
	 */
	public Collection<ExtendSearchTermCandidate> contextualSpellCheck(List<ExtendSearchTerm> terms, GeoCode center,
			ACCountry region) throws IOException {
		List<Document> docList = getContexutalDocumentIds(terms, center, region);
        // A null or empty context gives an empty list rather than null.
        if (docList == null || docList.isEmpty()) {
            return Collections.emptyList();
        }

        LinkedHashSet<ExtendSearchTermCandidate> candidateQueryList = new LinkedHashSet<ExtendSearchTermCandidate>();

        for (Document document : docList) {
            if (document == null) {
                continue;
            }
            // Each document is checked separately against the original terms, so one document
            // yields at most one candidate.
            generateSpellCheckCandidate(document, terms, candidateQueryList);
        }

        return candidateQueryList;
	}
	
	/**
	 * document getter by document id
	 * 
	 * @param docId
	 * @return
	 * @throws IOException
	 */
	protected abstract Document getDocument(int docId) throws IOException ;
	
	/**
	 * generate possible contextual documents 
	 * @param terms
	 * @param center
	 * @param region
	 * @return
	 * @throws IOException
	 */
	protected abstract List<Document> getContexutalDocumentIds(List<ExtendSearchTerm> terms, GeoCode center, ACCountry region) throws IOException;
	
	
	protected void generateSpellCheckCandidate(Document document, List<ExtendSearchTerm> terms, LinkedHashSet<ExtendSearchTermCandidate> candidateQueryList) {
		Map<String, List<TagType>> tokentagTypeMap = DocumentDictHelper.loadTokenDict(document, fieldTagMap);
		
		List<ExtendSearchTerm> newTerms = new ArrayList<ExtendSearchTerm>();
        for (ExtendSearchTerm oldTerm : terms) {
            // Marks are set on these new objects, so every document starts from the caller's terms
            // as they were passed in.
            newTerms.add(generateNewTerm(oldTerm));
        }
		// mark terms that exactly match a document token as verified
        maskVerifiedTerm(newTerms, tokentagTypeMap);
        // token-level edit-distance comparison
        tryTokenSpellCheck(newTerms, tokentagTypeMap);

        // A candidate is kept only if at least one term got a correction; verified terms alone are
        // not enough.
        if (hasSpellCheck(newTerms)) {
            ExtendSearchTermCandidate newSearchTerms = new ExtendSearchTermCandidate(newTerms);
            // Duplicates are found through ExtendSearchTermCandidate's equals and hashCode, and
            // the set keeps the copy from the first document.
            if (!candidateQueryList.contains(newSearchTerms)) {
            	candidateQueryList.add(newSearchTerms);
            }
        }
		
	}
	
	protected ExtendSearchTerm generateNewTerm(ExtendSearchTerm oldTerm) {
		return new ExtendSearchTerm(oldTerm);
	}

	private boolean hasSpellCheck(List<ExtendSearchTerm> terms) {
		 for (ExtendSearchTerm term : terms) {
	            if (term.spellCheckTerm != null) {
	                return true;
	            }
	        }
	        return false;
	}

	/**
	 * spell similar Tokens
	 * 
	 * @param searchTerms
	 * @param tokentagTypeMap
	 */
	private void tryTokenSpellCheck(List<ExtendSearchTerm> searchTerms, Map<String, List<TagType>> tokentagTypeMap) {
		for(int index = 0; index < searchTerms.size(); index++) {
			ExtendSearchTerm searchTerm = searchTerms.get(index);
			// A verified term keeps its exact match and gets no correction.
			if(searchTerm.isVerified)
				continue;
			
			// do spell check among tokens in doc
			String maxSpellToken = null;
			double currentMax = Double.MIN_VALUE;
			
			String term = DocumentDictHelper.normalizeInput(searchTerm.getTerm());
			
			boolean hasContextVerifiedTerm = false;
			// && binds tighter than ||, so this is true when the previous or next term matched a
			// document token exactly; within this class only maskVerifiedTerm sets isVerified, so
			// a correction made earlier in this loop does not count as context.
			if(index > 0 && searchTerms.get(index - 1).isVerified || (index + 1) < searchTerms.size() && searchTerms.get(index + 1).isVerified)
				hasContextVerifiedTerm = true;
			
			for(String dictToken : tokentagTypeMap.keySet()) {
				String token = DocumentDictHelper.normalizeInput(dictToken);
				
				// Both strings must be non-empty and share their first character after
				// normalization.
				if(token.length() <= 0 || term.length() <= 0 || (token.charAt(0) != term.charAt(0))){
					continue;				
				}
				
				float distance =  new CustomizedEditDistance().getDistance(token, term);
				// The highest score above minDistance wins; on equal scores the first token seen
				// is kept, so the result can depend on the dictionary's iteration order.
				if(distance > minDistance && (distance > currentMax)){
					currentMax = distance;
					maxSpellToken = dictToken;
					
				} else if(maxSpellToken == null ){
					// Fallback while no token has passed the threshold: a token within one
					// Levenshtein edit is taken if a neighbour is verified, with its lower score
					// as currentMax; a later token scoring above both minDistance and that score
					// still replaces it.
					int allowedEditDist = 1;
					if(StringUtils.getLevenshteinDistance(token, term) <= allowedEditDist){
						if(hasContextVerifiedTerm) {
							maxSpellToken = dictToken;
							currentMax = distance;
							
						}
					}
				}
			}
			
			// A verified neighbour raises the score halfway towards 1, e.g. 0.6 becomes 0.8 and
			// 0.9 becomes 0.95.
			if (hasContextVerifiedTerm)
				currentMax = (currentMax + 1) / 2;
			
			if(maxSpellToken != null) {
				// Roles come from the tags of the chosen token, while the term's isVerified stays
				// false.
				setRole(searchTerm, tokentagTypeMap.get(maxSpellToken));
                searchTerm.spellCheckTerm = maxSpellToken;
                searchTerm.similarity = currentMax; 
			}
		}
	}

	protected abstract void setRole(ExtendSearchTerm searchTerm, List<TagType> tagTypeList);

	private void maskVerifiedTerm(List<ExtendSearchTerm> searchTerms, Map<String, List<TagType>> tokentagTypeMap) {
		for(ExtendSearchTerm searchTerm : searchTerms) {
			for(String token : tokentagTypeMap.keySet()) {
				// The exact match ignores case but, unlike tryTokenSpellCheck, does not normalize,
				// and only the first matching token's tags set the role.
				if(token.equalsIgnoreCase(searchTerm.getTerm())) {
					searchTerm.isVerified = true;
					setRole(searchTerm,  tokentagTypeMap.get(token));
					break;
				}
			}
		}
		
	}

}
