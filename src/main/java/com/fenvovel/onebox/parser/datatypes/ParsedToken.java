/*
 * Represents one tagged token of a parsed query, with an optional normalized form, match and
 * penalty flags, a sub-tag type and an id. Equality and hashing ignore case and use only the token
 * text, the normalized text and the tag. Tokens that differ only in flags, sub-tag type, id or
 * letter case therefore count as equal.
 */
package com.fenvovel.onebox.parser.datatypes;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Token in a parsed path
 */
public class ParsedToken implements Cloneable{

	private String token;
	private Tag tag;
	private String normalizedToken;
	private boolean isExactMatch = false;
	private boolean isPenalized = false;

	private TokenType subTagType = null;
	private String id;

	public ParsedToken() {}
    
    /**
     * An unrecognised tag name falls back to Tag.UNKNOWN after the stack trace is printed. Unlike
     * the other constructor and setToken, this one stores the token without trimming it.
     */
    public ParsedToken(String tagStr,String token) {
		try{
			this.tag=Tag.valueOf(tagStr);
		}
		catch(Exception e){
			e.printStackTrace();
			this.tag=Tag.UNKNOWN;
		}
		this.token = token;
    }

    public ParsedToken(Tag tag,String token) {
    	this.tag = tag;
    	this.token = StringUtils.trim(token);
    }

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = StringUtils.trim(token);
	}

	public Tag getTag() {
		return tag;
	}
	public String getNormalizedToken() {
		return normalizedToken;
	}

	public void setNormalizedToken(String normalizedToken) {
		this.normalizedToken = normalizedToken;
	}

	public void setTag(Tag tag) {
		this.tag = tag;
	}

	/**
	 * There is no fallback here, so an exception from Tag.valueOf for an unknown name reaches the
	 * caller.
	 */
	public void setTag(String tag) {
		this.tag = Tag.valueOf(tag);
	}
	
 	public boolean isExactMatch() {
 		return isExactMatch;
 	}
 
 	public void setExactMatch(boolean isExactMatch) {
 		this.isExactMatch = isExactMatch;
 	}
 
 	public boolean isPenalized() {
 		return isPenalized;
 	}
 
 	public void setPenalized(boolean isPenalized) {
 		this.isPenalized = isPenalized;
 	}

    @Override
    public String toString() {
        return "[token=" + token + ", tag=" + tag + "]";
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Lower-casing with Locale.ROOT matches the case-insensitive checks in equals for ordinary
		// text, so "Paris" and "PARIS" hash alike.
		result = prime * result + ((normalizedToken == null) ? 0 : normalizedToken.toLowerCase(Locale.ROOT).hashCode());
		result = prime * result + ((tag == null) ? 0 : tag.hashCode());
		result = prime * result + ((token == null) ? 0 : token.toLowerCase(Locale.ROOT).hashCode());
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
		ParsedToken other = (ParsedToken) obj;
		if (normalizedToken == null) {
			if (other.normalizedToken != null) {
				return false;
			}
		} else if (!normalizedToken.equalsIgnoreCase(other.normalizedToken)) {
			return false;
		}
		if (tag != other.tag) {
			return false;
		}
		if (token == null) {
			if (other.token != null) {
				return false;
			}
		} else if (!token.equalsIgnoreCase(other.token)) {
			return false;
		}
		return true;
	}

	public TokenType getSubTagType() {
		return subTagType;
	}

	public void setSubTagType(TokenType subTagType) {
		this.subTagType = subTagType;
	}
	/**
	 * The copy is built through the Tag constructor, so the token is trimmed again, and the flags
	 * and normalized text are copied over. The id is not carried over and stays null.
	 */
	@Override
	public ParsedToken clone(){
		ParsedToken newToken = new ParsedToken(this.tag,this.token);
		newToken.normalizedToken = this.normalizedToken;
		newToken.subTagType = this.subTagType;
		newToken.isExactMatch = this.isExactMatch;
		newToken.isPenalized = this.isPenalized;
		return newToken;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
