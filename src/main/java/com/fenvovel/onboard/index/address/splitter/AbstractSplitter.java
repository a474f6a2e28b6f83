/*
 * Splits a string on the separator a subclass supplies and rejoins tokens whose trailing backslash
 * escapes that separator; split(input) passes -1, so the rejoining always runs.
 */
package com.fenvovel.onboard.index.address.splitter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractSplitter implements ISplitter {

	protected String separator;
	
	protected AbstractSplitter(){
	}
	
	@Override
	public String[] split(String input)
	{
		return split(input, INVALID_LIMITED_LENGTH);
	}

	@Override
	public String[] split(String input, int limitLength)
	{
		if(StringUtils.isBlank(input)){
			return new String[0];
		}
		
		String [] words = StringUtils.splitPreserveAllTokens(input, getSeparator());
		// With -1 no count qualifies, because non-blank input always gives at least one token.
		if(words.length <= limitLength){
			return words;
		}
				
		List<String> values = new ArrayList<String>();
		for(int i =0;i<words.length;i++){
			String curSplit= words[i];
			// a trailing backslash escapes the separator, so join with the next token
			while(curSplit.endsWith("\\") && i + 1 < words.length){
				i++;
				curSplit += getSeparator() + words[i];
			}
			values.add(curSplit);
		}
		return values.toArray(new String[values.size()]);		
	}
	
	@Override
	public abstract String getSeparator();
}
