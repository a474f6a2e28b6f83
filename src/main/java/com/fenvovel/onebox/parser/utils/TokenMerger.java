/*
 * Aligns labelled words with the original query and builds tokens holding the query's own text and
 * case, joining neighbouring words that share a label.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.onebox.parser.datatypes.ParsedToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TokenMerger {
	private TokenMerger() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Returns an empty list when words or labels are null or differ in length. A null query throws
	 * first.
	 */
	public static List<ParsedToken> merge(String[] words, String[] labels, String query) {
		String lowerQuery = query.toLowerCase(Locale.ROOT);//Lowercase copy used for matching, e.g. Tchd->tchd
		List<ParsedToken> parsedTokenList = new ArrayList<>();
		if ((words == null)||(labels == null)||(words.length != labels.length)) {
			return parsedTokenList;
		}

		int currentIdx = -1;
		int startIndex = currentIdx + 1;
		int endIndex = startIndex;
		int previousIdx = currentIdx;

		for (int i = 0; i < words.length; i++) {
			String token = words[i];
			for (char c : token.toCharArray()) {
				// Each word character is searched forward from the last match, skipping gap
				// characters; a character never found pushes the end to the query's end.
				for (int j = endIndex; j < lowerQuery.length(); j++) {
					endIndex++;
					if(lowerQuery.charAt(j) == c)
						break;
				}
			}

			endIndex -= 1;

			// The substring starts just after the previous token, so skipped spaces and
			// punctuation lead this one. For "New York Pizza" with [new, york, pizza] labelled
			// [CITY, CITY, FOOD], we get "New" + " York" joined, then " Pizza".
			ParsedToken parsedToken = createParsedToken(query.substring(startIndex, endIndex + 1), labels[i]);
			if ((previousIdx + 1 == startIndex) && !parsedTokenList.isEmpty() && parsedTokenList.get(parsedTokenList.size() - 1).getTag().equals(parsedToken.getTag())) {
				int size = parsedTokenList.size();
				ParsedToken previousParsedToken = parsedTokenList.get(size - 1);
				previousParsedToken.setToken(previousParsedToken.getToken() + parsedToken.getToken());
			} else {
				parsedTokenList.add(parsedToken);
			}

			previousIdx = endIndex;
			startIndex = previousIdx + 1;
			endIndex = startIndex;
		}

		// Leading gap characters kept by the slicing are stripped only here, after joining, so
		// joined tokens keep their inner spacing.
		for (ParsedToken token : parsedTokenList) {
			token.setToken(trim(token.getToken()));
		}

		return parsedTokenList;
	}
	
	/**
	 * Leading punctuation and whitespace are removed except @ and &, so "&co" stays; trailing
	 * punctuation is kept.
	 */
	static String trim(String token) {
		token = token.trim();
		//e.g. ". digicool" -> "digicool"
		token = token.replaceAll("^[\\p{Punct}\\s&&[^@&]]+", "");

		return token;
	}

	private static ParsedToken createParsedToken(String token, String tag) {
		ParsedToken parsedToken = new ParsedToken();
		parsedToken.setToken(token);
		parsedToken.setTag(tag);
		return parsedToken;
	}
}
