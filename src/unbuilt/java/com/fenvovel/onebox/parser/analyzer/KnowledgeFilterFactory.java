/*
 * Creates KnowledgeFilter instances from factory arguments. The comma-separated "country" argument
 * is parsed once at construction, and the resulting list is shared by every filter this factory
 * creates.
 */
package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.TokenFilterFactory;

public class KnowledgeFilterFactory extends TokenFilterFactory {

	private static final String ATTR_COUNTRY = "country";

	private List<ACCountry> countryList = new ArrayList<ACCountry>();

	public KnowledgeFilterFactory(Map<String, String> args) {
		super(args);
		String countries = args.get(ATTR_COUNTRY);
		// A missing list only prints a message and leaves the list empty, so the created filters
		// match nothing and only split at special characters.
		if (countries == null || countries.isEmpty()){
			System.out.println("Missing country in model schema xml!");
		} else {
			String[] countryArr = countries.split(",");
			// Entries are passed to ACCountry.parse as split, without trimming, and any entry it
			// returns null for is skipped.
			for (String country : countryArr) {
				ACCountry acCountry = ACCountry.parse(country);
				if (acCountry != null){
					countryList.add(acCountry);
				}
			}
		}
	}

	@Override
	public TokenStream create(TokenStream tokenStream) {
		return new KnowledgeFilter(tokenStream, countryList);
	}
}
