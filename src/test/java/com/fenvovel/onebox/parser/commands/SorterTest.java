package com.fenvovel.onebox.parser.commands;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The order of the parser's candidate paths: by score (lower is better), an all-exact model path
 * ahead of a fuzzy one less than 1.0 better, no UNKNOWN ahead on a tie, and the best full address
 * (door, street, city) moved up to second place.
 */
public class SorterTest {

    @BeforeClass
    public static void region() {
        Region.updateRegion("NA");
    }

    /** tags and tokens alternate; a token ending in "!" is an exact match */
    private static ParsedPath path(String name, double score, String... tagsAndTokens) {
        List<ParsedToken> tokens = new ArrayList<ParsedToken>();
        for (int i = 0; i < tagsAndTokens.length; i += 2) {
            String text = tagsAndTokens[i + 1];
            ParsedToken t = new ParsedToken(Tag.valueOf(tagsAndTokens[i]), text.replace("!", ""));
            t.setExactMatch(text.endsWith("!"));
            tokens.add(t);
        }
        ParsedPath path = new ParsedPath("maxent");
        path.setModelName(name);
        path.setParsedTokenList(tokens);
        path.setScore(score);
        path.setCountriesFromModel(Arrays.asList(ACCountry.FINLAND));
        return path;
    }

    private static String sort(ParsedPath... paths) throws Exception {
        ParserContext context = new ParserContext();
        context.setPathList(new ArrayList<ParsedPath>(Arrays.asList(paths)));
        ContextWrapper<ParserContext> wrapper = new ContextWrapper<ParserContext>();
        wrapper.setContext(context);
        new Sorter().doExecute(null, wrapper, null);
        StringBuilder sb = new StringBuilder();
        for (ParsedPath p : context.getPathList()) {
            sb.append(p.getModelName());
        }
        return sb.toString();
    }

    @Test
    public void exactModelPathsGoFirstWithinOne() throws Exception {
        assertEquals("ef", sort(path("f", 5.0, "BRAND", "pizza"), path("e", 5.5, "BRAND", "pizza!")));
        assertEquals("fe", sort(path("f", 5.0, "BRAND", "pizza"), path("e", 6.2, "BRAND", "pizza!")));
        assertEquals("ab", sort(path("b", 2.0, "BRAND", "x"), path("a", 1.0, "BRAND", "y")));
        assertEquals("ku", sort(path("u", 3.0, "UNKNOWN", "x"), path("k", 3.0, "BRAND", "y")));
    }

    @Test
    public void orderIsTheSameWhateverTheIncomingOrder() throws Exception {
        // an exact model path 5.5, a fuzzy one 5.0 and a path of another module scoring in between
        ParsedPath e = path("e", 5.5, "BRAND", "pizza!");
        ParsedPath f = path("f", 5.0, "BRAND", "pizza");
        ParsedPath w = path("w", 5.2, "BRAND", "pizza!");
        w.setModule("whole");
        assertEquals("wef", sort(e, f, w));
        assertEquals("wef", sort(f, w, e));
        assertEquals("wef", sort(w, e, f));
    }

    @Test
    public void fullAddressMovesUpToSecondPlace() throws Exception {
        ParsedPath full = path("d", 4.0, "DOOR", "33b", "STREET", "mannerheimintie", "CITY", "helsinki");
        assertEquals("adbc", sort(path("a", 1.0, "BRAND", "w"), path("b", 2.0, "BRAND", "x"),
                path("c", 3.0, "BRAND", "y"), full));
        // a door that is no door number of the model's country (33b is one in Finland), or a score
        // above 9.8, is no full address
        assertEquals("abcd", sort(path("a", 1.0, "BRAND", "w"), path("b", 2.0, "BRAND", "x"),
                path("c", 3.0, "BRAND", "y"), path("d", 4.0, "DOOR", "abc", "STREET", "mannerheimintie", "CITY", "helsinki")));
        assertEquals("abcd", sort(path("a", 1.0, "BRAND", "w"), path("b", 2.0, "BRAND", "x"),
                path("c", 3.0, "BRAND", "y"), path("d", 9.9, "DOOR", "33b", "STREET", "mannerheimintie", "CITY", "helsinki")));
    }
}
