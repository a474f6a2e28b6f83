/*
 * Maps name tokens to entity tag types for one Lucene document: loadTokenDict takes each field
 * name in fieldsToCheck, gathers the matching stored values through getEntityInfo, splits each
 * value with tokenizeName, and records that field's tag type under every token. normalizeInput is
 * a separate step that lowercases query text and applies ICU folding.
 */
package com.fenvovel.query.knowledge.common;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.multifield.Token;
import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class DocumentDictHelper {
	
	static public String normalizeInput(String input){
		String normalized=input.toLowerCase(Locale.ROOT);	
		return KnowledgeNormalizer.getICUFoldedString(normalized);
	}
	
	static public Map<String,List<Tag.TagType>> loadTokenDict(Document doc, Map<String,Tag.TagType> fieldsToCheck ){
		
		Map<String,List<Tag.TagType>>tokenDict=new HashMap<String,List<Tag.TagType>>();
		
		for( String field: fieldsToCheck.keySet()){		
			List<String> types=getEntityInfo(doc, field);	
			for(String val: types){
					List<String> tokens=	tokenizeName(val);
					for(String token: tokens){
						List<Tag.TagType>entityTypes =tokenDict.get(token);
						if( entityTypes==null){
							entityTypes= new LinkedList<Tag.TagType>();
							tokenDict.put(token, entityTypes);
							
						}
						// A token found in several fields keeps each distinct tag type once, in
						// first-seen order.
						if(!entityTypes.contains(fieldsToCheck.get(field))){
							entityTypes.add(fieldsToCheck.get(field));		
						}						
					}
			}		
		}		
		return tokenDict;
	}
	
	 public static List<String> getEntityInfo(Document doc, String fieldName) {
			List<String> entityInfoList = new ArrayList<String>();
			for (IndexableField field : doc.getFields()) {
				// Matching is by prefix, so any field whose name begins with fieldName
				// contributes, not only an exact match.
				if (field.name().startsWith(fieldName)) {
					String value = field.stringValue();
					// drop the suffix after the last ':'
					int pos = value.lastIndexOf(':');
					// 'a:b:c' becomes 'a:b'; a value with no ':' is kept whole.
					if (pos != -1) {
						value = value.substring(0, pos);
					}
					entityInfoList.add(value.toLowerCase(Locale.ROOT));
				}
			}
			return entityInfoList;
		}
	 
	 public static List<String> tokenizeName(String input){
		 String normalized=AdminCandidateGenerateHelper.handlePunc(input);	
		 List<String>tokens=new LinkedList<String>();
		 
		 // An IOException from getTokens is dropped, leaving the token list empty.
		 try {
			List<Token> tkns=AdminCandidateGenerateHelper.getTokens("fake", normalized, AdminCandidateGenerateHelper.analyzer);
			
			 for( Token t:tkns){
				 tokens.add(t.term);
			 }
		} catch (IOException e) {

		}
		 
		return tokens; 
	 }

}
