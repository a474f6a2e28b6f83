/*
 * Checks that an ALL-scope prefix lookup of AdminNameDic reaches the top-name scope. The stub
 * TopCitySearcher answers for only one city, "mountain view", and only when asked in
 * QueryScope.TOP. Every other scope reports no hit. The context asks for the prefix "mount" in
 * English within geohash 9q9. Finding exactly one PREFIX entry shows that the TOP prefix search
 * ran and that the other scopes added nothing.
 */
package com.fenvovel.onboard.search.knowledge.geodict.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvovel.onboard.commons.datatypes.StringMatchType;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.knowledge.geodict.DictEntry;
import com.fenvovel.onboard.search.knowledge.geodict.DictQueryScope;
import com.fenvovel.onboard.search.searchers.AdminDicSearcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A prefix lookup of scope ALL searches the local, global and top names, each by prefix.
 */
public class AdminNameDicTest {
    /**
     * The rule's folder is created before each test, so its root path already exists when the
     * searcher is constructed.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /** Knows one city, "mountain view", among the top names only. */
    private class TopCitySearcher extends AdminDicSearcher {
        /**
         * The class is an inner, non-static class so that its constructor can read the rule's
         * folder as the searcher's directory.
         */
        TopCitySearcher() {
            super(tmp.getRoot().getAbsolutePath());
        }

        @Override
        public List<Tag> getAdminTypeList() {
            return Arrays.asList(Tag.CITY);
        }

        /**
         * Always builds the same "mountain view" result but marks it successful only in TOP and
         * when the name is a prefix of "mountain view"; e.g. "mount" in TOP succeeds, while
         * "mount" in any other scope fails.
         */
        private QueryResult hit(QueryScope scope, String name) {
            QueryResult result = new QueryResult().setName("mountain view").setNormalizedName("mountain view")
                    .setNameType(Tag.CITY).setSearcherType(Tag.CITY).setLang("eng").setQueryScope(scope);
            return result.setSuccesful(scope == QueryScope.TOP && "mountain view".startsWith(name));
        }

        @Override
        public QueryResult contains(QueryScope scope, Tag tag, String name, String lang, String geohash, boolean raw) {
            // Only the full name is passed through; anything else becomes "-", which is no prefix
            // of "mountain view", so contains never succeeds on a partial name.
            return hit(scope, "mountain view".equals(name) ? name : "-");
        }

        @Override
        public QueryResult isPrefix(QueryScope scope, Tag tag, String prefix, String lang, String geohash, boolean raw) {
            return hit(scope, prefix);
        }

        @Override
        public List<QueryResult> getNameByPrefix(QueryScope scope, Tag tag, String prefix, String lang, String geohash,
                boolean raw) {
            // Returns a list with at most one result, and an empty list for every non-TOP scope
            // and every non-matching prefix.
            List<QueryResult> results = new ArrayList<>();
            if (hit(scope, prefix).isSuccesful()) {
                results.add(hit(scope, prefix));
            }
            return results;
        }
    }

    @Test
    public void prefixLookupOfAllScopesFindsATopNameByPrefix() {
        DicLookupContext context = new DicLookupContext();
        context.setQuery("mount");
        context.addLang("eng");
        context.addGeoHash("9q9");
        context.addQueryType(Tag.CITY);
        context.setQueryScope(DictQueryScope.ALL);
        context.setPrefixQuery(true);

        // lookup reports true when it found entries; the match details are read from the context
        // afterwards.
        assertTrue(new AdminNameDic(new TopCitySearcher()).lookup(context));
        // Exactly one entry means the single TOP hit is not repeated by the other scopes.
        assertEquals(1, context.getResult().size());
        DictEntry entry = context.getResult().iterator().next();
        assertEquals("mountain view", entry.getOriginalWord());
        assertEquals(StringMatchType.PREFIX, entry.getMatchType());
    }
}
