/*
 * Parses the comma-separated "country" argument once into a country list and hands that same list
 * to every KnowledgeFilter it creates. Items are passed to KnowledgeUtil untrimmed, and those it
 * returns null for are skipped. When the argument is absent or empty, a message is printed and the
 * list stays empty, so the filters only split tokens.
 */
package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.TokenFilterFactory;

public class KnowledgeFilterFactory extends TokenFilterFactory {
    private static final String ATTR_COUNTRY = "country";

    private List<ACCountry> countryList = new ArrayList<>();

    public KnowledgeFilterFactory(Map<String, String> args) {
        super(args);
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
        return new KnowledgeFilter(input, countryList);
    }
}
