/*
 * Holds the ordered list of tags produced for an address query and derives a short signature from
 * the street-related token types in it. equals and hashCode look only at the tag list, so two
 * results whose lists are equal are equal whatever else they hold.
 */
package com.fenvovel.query.knowledge.address.tagger;

import com.fenvovel.search.commons.parser.TokenType;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class KnowledgeTagResult {

	List<KnowledgeTag> result;
	private String signature;

	public KnowledgeTagResult(List<KnowledgeTag> result2) {
		this.result = result2;
	}


	/**
	 * Builds a new LinkedList with each tag passed through the KnowledgeTag copy constructor. A
	 * null source leaves the list null, and so does a source whose own list is null.
	 */
	public KnowledgeTagResult(KnowledgeTagResult t2) {
		if (t2==null)
			return;
			
		if (t2.getResult()==null){
				this.result=null;
				return;
		}
		Iterator<KnowledgeTag> itr = t2.getResult().iterator();
		this.result = new LinkedList<KnowledgeTag>();

		while (itr.hasNext()){
				this.result.add(new KnowledgeTag(itr.next()));
		}

	}
	
	public List<KnowledgeTag> getResult() {
		return result;
	}

	public void setResult(List<KnowledgeTag> result) {
		this.result = result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.result == null) ? 0 : this.result.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		KnowledgeTagResult other = (KnowledgeTagResult) obj;
		if (result == null) {
			if (other.result != null) {
				return false;
			}
		} else if (!result.equals(other.result)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "KnowledgeTagResult [result=" + result + "]";
	}

	/**
	 * Returns null for a null or empty list. Tags of any other type add nothing, so a list holding
	 * only unknown tags yields an empty string. Example: prefix, name and suffix tags in that
	 * order give "PNS".
	 */
	public String getSignature(){
		if (signature!=null)
			return signature;
		
		if (result==null || result.isEmpty())
			return null;

		StringBuilder output=new StringBuilder();
		
		// use the result token to generate the signature
		for (KnowledgeTag token:result){
			TokenType type=token.getTokenType();
			
			// format the signature as 'N' - street_name, 'P' - street_prefix, 'S' - street_suffix
			// special case: 'D' - street_dir(east, west...)
			if (type==TokenType.STREET_NAME){
				output.append("N");
			}else if (type==TokenType.STREET_PREFIX){
				output.append("P");
			}else if (type==TokenType.STREET_SUFFIX){
				output.append("S");
			}else if (type==TokenType.DIRECTION){
				output.append("D");
			}
		}

		return output.toString();
	}
	
}
