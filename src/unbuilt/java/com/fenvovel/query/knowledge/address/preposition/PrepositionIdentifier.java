/*
 * Decides whether a token is a proximity preposition or a cross mark, first against a small
 * built-in set and then against the country's knowledge repository. Both methods use the same
 * order: a hit in the static set returns true without touching the repository, and a null country
 * stops after the static check. Otherwise the repository's root lookup decides, and a missing
 * repository counts as no match.
 */
package com.fenvovel.query.knowledge.address.preposition;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PrepositionIdentifier {
	   /**
	    * Matching is exact and case-sensitive, so "Near" does not hit "near".
	    */
	   static Set<String> commonPreposition = new HashSet<String>();
	   static Set<String> commonXmarks = new HashSet<String>();

	   static {
	        commonPreposition.addAll(Arrays.asList("near by","near","in","nearby"));
	        commonXmarks.addAll(Arrays.asList("&","@"));
	    }
	   	   
	   public static boolean isXmarks(ACCountry country, String word) {
			if (word != null) {
				if (commonXmarks.contains(word)) {
					return true;
				}
			}
			if (country == null) {
				return false;
			}
			KnowledgeRepository knowledgeService = KnowledgeRepositoryFactory
					.getKnowledgeRepository(country.getIso3Name());
			if (knowledgeService != null
					&& knowledgeService.getXmarksRoot(word) != null) {
				return true;
			}
			return false;
		}
	   	 
	    public static boolean isPreposition(ACCountry country,String word){
	        if(word!=null){
	            if(commonPreposition.contains(word)){
	                return true;
	            }
	        }
	        if(country==null){
	            return false;
	        }
	        KnowledgeRepository knowledgeService=KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
	        if(knowledgeService!=null&&knowledgeService.getPrepositionRoot(word)!=null){
	            return true;
	        }
	        return false;
	    }	
}
