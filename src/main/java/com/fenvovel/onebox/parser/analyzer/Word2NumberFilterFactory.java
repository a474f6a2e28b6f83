/*
 * Builds Word2NumberFilter instances from schema arguments. The constructor reads the
 * comma-separated country argument once, turns each entry into an ACCountry through KnowledgeUtil
 * and keeps its ISO3 name, skipping entries that fail to parse. create then hands that same list
 * to every filter it builds.
 */
package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.TokenFilterFactory;

public class Word2NumberFilterFactory extends TokenFilterFactory {

    private static final String ATTR_COUNTRY = "country";

    private List<String> countryList = new ArrayList<>();

    /**
     * Initialize this factory via a set of key-value pairs.
     *
     * @param args factory arguments; "country" holds a comma-separated country list
     */
    public Word2NumberFilterFactory(Map<String, String> args) {
        super(args);
        String ccs = args.get(ATTR_COUNTRY);
        // A missing or empty argument only prints a message, and the list stays empty.
        if (ccs == null || ccs.isEmpty()) {
            System.out.println("Missing country in model schema xml!");
        } else {
            // Entries are split on commas without trimming, so any spaces reach parseACCountry as
            // given.
            String[] ss = ccs.split(",");
            for (String s : ss) {
                ACCountry ccObj = KnowledgeUtil.getInstance().parseACCountry(s);
                if (ccObj != null) {
                    countryList.add(ccObj.getIso3Name());
                }
            }
        }
    }

    @Override
    public TokenStream create(TokenStream input) {
        return new Word2NumberFilter(input, countryList);
    }
}
