/*
 * Parses the comma-separated "country" argument once into a country list and gives that same list
 * instance to every StreetBodyFilter it creates.
 */
package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.TokenFilterFactory;

public final class StreetBodyFilterFactory extends TokenFilterFactory {
    private static final String ATTR_COUNTRY = "country";

    private List<ACCountry> countryList;

    public StreetBodyFilterFactory(Map<String, String> args) {
        super(args);
        countryList = new ArrayList<>();
        // Items go to KnowledgeUtil untrimmed, and ones it returns null for are dropped; an absent
        // or empty argument prints a message and leaves the list empty rather than failing
        // construction.
        String attr = args.get(ATTR_COUNTRY);
        if (attr != null && !attr.isEmpty()) {
            String[] strings = attr.split(",");
            for (String s : strings) {
                ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(s);
                if (acCountry != null) {
                    countryList.add(acCountry);
                }
            }
        } else {
            System.out.println("Missing country in model schema xml!");
        }
    }

    @Override
    public TokenStream create(TokenStream input) {
        return new StreetBodyFilter(input, countryList);
    }
}
