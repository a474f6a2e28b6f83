/*
 * Splits a query into name tokens. Commas become spaces, StringHelper.cleanUp runs on the text,
 * and the Chinese name analyzer from ChineseEntityAnalyzer produces the tokens, which are then
 * copied into an array.
 */
package com.fenvovel.onebox.parser.tokenizers;

import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.utils.TokenUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;

/**
 *
 * tokenizer for CN names
 *
 *
 */
public class CNTokenizer implements Tokenizer {

	@Override
	public String[] tokenize(String query) {
		query = StringHelper.cleanUp(StringUtils.replace(query, ",", " "));
		List<String> tokens = new ArrayList<String>();
		Analyzer analyzer = ChineseEntityAnalyzer.getChineseNameAnalyzer(true, true);
		try {
			// If getTokens throws IOException, nothing is added and the method returns an empty
			// array.
			tokens.addAll(TokenUtility.getTokens("field", query, analyzer));
		} catch (IOException e) {
		}

		String[] ret = new String[tokens.size()];
		for (int i = 0; i < tokens.size(); i++) {
			ret[i] = tokens.get(i);
		}

		return ret;
	}
}
