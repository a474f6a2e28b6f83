/*
 * Tokenizes city and street values into their standardized, stemmed core name. The analyzer looks
 * up the country's region cache whenever components are created. Its tokenizer reads the whole
 * field value on reset. On the first incrementToken it builds a set of terms: the full lower-cased
 * value, the body, and for multi-word bodies each word plus the words joined together. Terms are
 * then emitted one per call from that set.
 */
package com.fenvovel.onboard.index.address.analyzer;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.StemHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public class BodyOnlyAnalyzer extends Analyzer {

	protected ACCountry country;

	public BodyOnlyAnalyzer(ACCountry country) {
		this.country = country;
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
		RegionStdCache rsc = StdCacheManager.getRegionCache(country, (ACLanguage) country.getLanguages().get(0));
		// A country without a region cache for its first language cannot be analyzed and fails
		// here.
		if (rsc == null)
			throw new IllegalArgumentException("Input country is not supported !!");
		final Tokenizer src = new BodyOnlyTokenizer(reader, fieldName, rsc);

		return new TokenStreamComponents(src);
	}

	private static class BodyOnlyTokenizer extends Tokenizer {

		/**
		 * Terms for the current value; as a HashSet it drops duplicates, such as a body equal to
		 * the full value, and emits terms in no fixed order.
		 */
		Set<String> tokens = new HashSet<String>();

		private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

		private String fullName;

		private String attribute;

		private Iterator<String> it = tokens.iterator();

		private RegionStdCache cacheItem;

		protected BodyOnlyTokenizer(Reader input, String field, RegionStdCache cacheItem) {
			super(input);
			attribute = field;
			this.cacheItem = cacheItem;
		}

		/**
		 * Reads the reader to its end and upper-cases the text; a read error is printed and
		 * whatever was read so far is kept.
		 */
		protected String getString(Reader input) {
			StringBuilder sb = new StringBuilder();
			try {
				int i;
				while ((i = input.read()) != -1) {
					sb.append((char) i);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			String s = sb.toString().toUpperCase();

			return s;
		}

		@Override
		public final boolean incrementToken() throws IOException {
			clearAttributes();
			// Terms are built only once per value, because after the first call the set is
			// non-empty and later calls only advance the iterator. A blank value leaves the
			// iterator null after reset, so no term is emitted.
			if (tokens.isEmpty() && StringUtils.isNotBlank(fullName)) {
				fullName = fullName.toLowerCase();
				String body = "";
				tokens.add(fullName);
				if (this.attribute.equalsIgnoreCase("city")) {
					// For cities the body of the standardized admin name is used; for any other
					// field name the body stays empty and is still added as a term.
					String adminBody = cacheItem.getStdAdmin(fullName).getBody();

					body = StemHelper.stem(StringHelper.removeConditionPunctuation(StringUtils.remove(cacheItem
							.removePrefixArticleWords(adminBody), "'"))).trim();
				} else if (this.attribute.equalsIgnoreCase("street")) {

					Street std = cacheItem.getStdStreet(fullName);
					String streetBody = cacheItem.getRealStreetBody(std);
					body = StemHelper.stem(StringHelper.removeConditionPunctuation(StringUtils.remove(cacheItem
							.removePrefixArticleWords(streetBody), "'"))).trim();
				}

				// multi-word bodies are indexed per word and also joined without spaces
				if (body.contains(" ")) {
					// For example, the body "san jose" adds "san", "jose" and "sanjose".
					String[] tmp = StringUtils.split(body);
					Collections.addAll(tokens, tmp);
					tokens.add(StringUtils.remove(body, (char) 32));
				} else {
					tokens.add(body);
				}
				it = tokens.iterator();
			}
			if (it != null && it.hasNext()) {
				termAtt.append(it.next());
				return true;
			}
			return false;
		}

		@Override
		public void reset() throws IOException {
			super.reset();
			fullName = getString(input);
			// Clearing the iterator and the set makes the next incrementToken rebuild the terms
			// for the newly read value.
			it = null;
			tokens.clear();
		}

	}

}
