package com.fenvovel.onebox.parser.tokenizers;

/**
 * Splits a raw query into tokens; each implementation sets its own splitting rules.
 */
public interface Tokenizer
{
	/**
	 * for given input query, return a tokenized list of query strings.
	 */
	public String[] tokenize(String query);
}
