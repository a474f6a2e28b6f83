/*
 * Checks that WholeQueryParsing puts an interchange path in place of the UNKNOWN path whose text
 * the knowledge reads as an interchange, and leaves the CITY path alone. A stub factory hands the
 * command one whole-query identifier. The test builds one-token paths, wires a request and a
 * context through their wrappers, runs doExecute, then reads the tag and sub-tag of each path's
 * first token in list order.
 */
package com.fenvovel.onebox.parser.commands;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.query.knowledge.AddressLookup;
import com.fenvovel.query.knowledge.AddressQueryIdentifer;
import com.fenvovel.query.knowledge.HumanTagger;
import com.fenvovel.query.knowledge.PlaceQueryIdentifier;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;
import com.fenvovel.query.knowledge.WholeQueryIdentifier;
import com.fenvovel.query.knowledge.address.ChineseStreetSZMIdentifier;
import com.fenvovel.query.knowledge.address.TnGeoAreaFetcher;
import com.fenvovel.query.knowledge.parser.Token;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyResponse;
import com.fenvovel.query.knowledge.parser.WholeQueryResult;
import com.fenvovel.search.commons.parser.TokenType;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Whole-query parsing: a path whose single content token the knowledge reads as an interchange is
 * replaced by the interchange path.
 */
public class WholeQueryParsingTest {

    /**
     * Runs once before any test in the class, so the command sees the NA region.
     */
    @BeforeClass
    public static void region() {
        Region.updateRegion("NA");
    }

    /** knowledge that reads "exit 12 interchange" as an interchange and nothing else */
    private static QueryKnowledgeFactory knowledge() {
        // Answers only the exact query string and returns null for anything else, so no other text
        // can yield an interchange.
        final WholeQueryIdentifier identifier = request -> {
            if (!"exit 12 interchange".equals(request.getQuery())) {
                return null;
            }
            Token token = new Token();
            token.setToken(request.getQuery());
            token.setType(TokenType.INTERCHANGE);
            // One result holding one INTERCHANGE token with score 1.0 is the whole answer.
            WholeQueryResult result = new WholeQueryResult();
            result.setTokens(Arrays.asList(token));
            result.setScore(1.0);
            return new WholeQueryIdentifyResponse(Arrays.asList(result));
        };
        // Every getter but getWholeQueryIdentifer returns null, so the only knowledge the command
        // can reach here is the identifier above.
        return new QueryKnowledgeFactory() {
            public PlaceQueryIdentifier getPlaceQueryIdentifier() { return null; }
            public AddressQueryIdentifer getAddresQueryIdentifer() { return null; }
            public WholeQueryIdentifier getWholeQueryIdentifer() { return identifier; }
            public AddressLookup getAddresLookup() { return null; }
            public HumanTagger getHumanTagger() { return null; }
            public TnGeoAreaFetcher getTnGeoAreaFetcher() { return null; }
            public ChineseStreetSZMIdentifier getChineseStreetSZMIdentifier() { return null; }
        };
    }

    /**
     * The single token goes in an ArrayList, so the path's token list can be changed.
     */
    private static ParsedPath path(Tag tag, String token) {
        ParsedPath path = new ParsedPath("");
        path.setParsedTokenList(new ArrayList<ParsedToken>(Collections.singletonList(new ParsedToken(tag, token))));
        return path;
    }

    @Test
    public void interchangeReplacesTheUnknownPathItCameFrom() throws Exception {
        // The query matches the stub's one accepted string; the coordinates give the request a
        // location.
        ParserRequest request = new ParserRequest(null);
        request.setQuery("exit 12 interchange");
        request.setLat(37.4);
        request.setLon(-122.1);
        ParserContext context = new ParserContext();
        // the interchange comes from the second path; the first has no content token
        context.setPathList(new ArrayList<ParsedPath>(Arrays.asList(path(Tag.CITY, "exit 12 interchange"),
                path(Tag.UNKNOWN, "exit 12 interchange"))));
        ContextWrapper<ParserContext> wrapper = new ContextWrapper<ParserContext>();
        wrapper.setContext(context);
        new WholeQueryParsing(knowledge()).doExecute(new RequestWrapper<ParserRequest>(request), wrapper, null);

        // Each entry is the first token's tag and sub-tag joined by a slash, in path order, so
        // both a replacement and a reordering would show.
        List<String> tags = new ArrayList<String>();
        for (ParsedPath p : context.getPathList()) {
            tags.add(p.getParsedTokenList().get(0).getTag() + "/" + p.getParsedTokenList().get(0).getSubTagType());
        }
        // Still two paths: the CITY path is first with no sub-tag, and in the UNKNOWN path's place
        // is a STREET token with the INTERCHANGE sub-tag.
        assertEquals("[CITY/null, STREET/INTERCHANGE]", tags.toString());
    }
}
