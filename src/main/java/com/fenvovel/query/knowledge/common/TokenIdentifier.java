/*
 * For each country in the list, splits the address into that country's tokens and drops every
 * article token, meaning either the fixed word below or a word the country's knowledge repository
 * maps to an article root. Only countries where something was dropped get an entry, holding the
 * remaining tokens joined by single spaces, so an empty map means no article was found.
 */
package com.fenvovel.query.knowledge.common;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.multifield.Token;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TokenIdentifier {

	private static Set<String> COMMON_ARTICLE = new HashSet<>(Arrays
			.asList(new String[] {
				"the"
				}));
	
	public static Map<ACCountry, String> identifyCommonToken(String addr, List<ACCountry> countryCodeList){
		
		Map<ACCountry, String> commonArticle = new HashMap<ACCountry, String>();
		for(ACCountry code : countryCodeList) {
			List<Token> tokenList = AdminCandidateGenerateHelper.getTokens(addr, code);		
			
			boolean removeFlag = false;
			StringBuffer buf = new StringBuffer();
			for(int i = 0; i < tokenList.size(); i++){
				Token token = tokenList.get(i);
				if(COMMON_ARTICLE.contains(token.term) 
						|| KnowledgeRepositoryFactory.getKnowledgeRepository(code.getIso3Name()).getArticleWordRoot(token.term) != null){
					removeFlag = true;
				}else{
					// Checking the buffer as well as the index keeps a leading space out when the
					// first tokens were dropped, so "the mall" yields "mall".
					if(i == 0 || buf.length() == 0){
						buf.append(token.term);
					}else{
						buf.append(" ").append(token.term);
					}
				}
			}
			if(removeFlag){
				commonArticle.put(code, buf.toString());
			}			
		}
		
		return commonArticle;
	}
}
