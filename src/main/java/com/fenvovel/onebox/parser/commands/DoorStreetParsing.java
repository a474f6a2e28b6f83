/*
 * Splits one unparsed token of each non-exact path into a door number and a street, in either
 * order, and appends the resulting paths to the context's path list. doExecute walks the existing
 * paths. The outer parseBySpecialIndex picks the first parser with a special index that yields
 * candidates, and the inner one tries at most two split points, checking each half with isDoor and
 * isStreet. isStreet accepts either a number-plus-street-type pattern or an exact street-body hit
 * in the parser's special Lucene index. isSkipped gates the whole step on light search, on the
 * region's special index and on whether any path has a token to split.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.commons.analyzers.number.Text2NumberAdapter;
import com.fenvovel.onboard.commons.datatypes.Language;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.config.ModelConfig;
import com.fenvovel.onebox.parser.config.SchemaConfig;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;
import com.fenvovel.onebox.parser.maxent.Parser;
import com.fenvovel.onebox.parser.utils.PathUtils;
import com.fenvovel.onebox.parser.utils.TokenUtility;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberIdentifier;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

/**
 * Find the path which has format of "door_street" or "street_door".
 *
 * The token that needs parsing is split into a left and a right part; one part
 * must be a door number and the other a street (a numbered street or a street
 * body found in the special index).
 */
public class DoorStreetParsing extends SearchFlowCommand<ParserRequest, ParserContext, ParserResponse> {

    /**
     * Original paths are all kept, and only exact candidates built from non-exact paths are
     * appended after them, so each original path can add up to two paths.
     */
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {

        ParserContext parserContext = contextWrapper.getContext();
        List<ParsedPath> retval = parserContext.getPathList();
        // The copy is filled while retval is iterated, so the loop never modifies the list it
        // walks.
        List<ParsedPath> newPathList = new ArrayList<>(retval);

        for (ParsedPath path : retval) {
            // Exact paths stay in the result as they are and are never split further.
            if (path.isExactPath()) {
                continue;
            }

            List<ParsedPath> candidatePaths = parseBySpecialIndex(requestWrapper.getRequest(), parserContext, path);
            if (candidatePaths != null && !candidatePaths.isEmpty()) {
                for (ParsedPath candidatePath : candidatePaths) {
                    // A candidate that is not exact is dropped here even though it was built.
                    if (candidatePath.isExactPath()) {
                        newPathList.add(candidatePath);
                    }
                }
            }
        }

        parserContext.setPathList(newPathList);
        log(parserContext, newPathList);

    }

    /**
     * Writes to the context's log map, keyed by this class's name, only the paths whose module is
     * exactly "door_street"; nothing is written when there are none.
     */
    private void log(ParserContext parserContext, List<ParsedPath> parsedPathList) {
        List<ParsedPath> matchedPathList = new ArrayList<>();
        if (parsedPathList == null || parsedPathList.isEmpty()) {
            return;
        }

        for (ParsedPath parsedPath : parsedPathList) {
            if (StringUtils.equals(parsedPath.getModule(), "door_street")) {
                matchedPathList.add(parsedPath);
            }
        }

        if (matchedPathList.isEmpty()) {
            return;
        }

        parserContext.getLogMap().put(getClass().getName(), matchedPathList.toString());
    }

    // returns the candidates of the first parser with a special index that yields any
    private List<ParsedPath> parseBySpecialIndex(ParserRequest request, ParserContext parserContext,
            ParsedPath parsedPath) {
        // Parsers without a special index are passed over, so the iteration order of the parser
        // set decides which parser's candidates win; the result is never null.
        for (Parser parser : PathUtils.getParserSet(parsedPath, parserContext, request.getLocale())) {
            if (!parser.getModelSetting().hasSpecialIndex()) {
                continue;
            }

            List<ParsedPath> candiateParsedPathList = parseBySpecialIndex(parsedPath, parser, request.getLocale());
            if (candiateParsedPathList != null && !candiateParsedPathList.isEmpty()) {
                return candiateParsedPathList;
            }
        }

        return Collections.emptyList();
    }

    private List<ParsedPath> parseBySpecialIndex(ParsedPath parsedPath, Parser parser, Locale locale) {
        // Without a special index reader there is nothing to look street bodies up in, so no
        // candidates come back.
        if (parser == null || parser.getSpeicalIndexReader() == null) {
            return Collections.emptyList();
        }

        IndexSearcher searcher = parser.getSpeicalIndexSearcher();
        List<ACCountry> countryList = parser.getModelSetting().getCountryList();

        List<ParsedPath> retval = new ArrayList<>();

        // These are the same index and length checks isSkipped applies; a negative index means the
        // path has no token to parse.
        int start = PathUtils.getTokenIndexNeedParse(parsedPath);
        if (start < 0 || PathUtils.hasLongTokenList(parsedPath, start)) {
            return new ArrayList<>();
        }

        //only parsing UNKNOWN, BRANDDOORSTREETXSTREET, DOORSTREETXSTREET or ADDRESS tag.
        Tag tag = parsedPath.getParsedTokenList().get(start).getTag();
        if (!(Tag.UNKNOWN.equals(tag) || Tag.BRANDDOORSTREETXSTREET.equals(tag) || Tag.DOORSTREETXSTREET.equals(tag)
                || Tag.ADDRESS.equals(tag))) {
            return Collections.emptyList();
        }

        //only the token that needs parsing is split.
        String token = parsedPath.getParsedTokenList().get(start).getToken();
        String modelName = parser.getModelSetting().getModelName();

        // The model's field name and the shared analyzer produce the token offsets, which are then
        // used as character positions into token for the substrings below.
        List<TokenUtility.TokenOffset> tokenOffsets = TokenUtility
                .getTokenOffsetList(SchemaConfig.getInstance().getFiledNameByModel(parser.getModelSetting().getModelName()),
                        token, SchemaConfig.getInstance().getAnalyzer());

        List<String> tokenList = Arrays.asList(TokenUtility.getTokens(tokenOffsets));

        // A text with a single analyzer token cannot be split and gives an empty list. If the
        // analyzer yields "12", "elm", "road" for "12 elm road", the first split is "12" | "elm
        // road" and the second is "12 elm" | "road".
        if (tokenList != null && tokenList.size() > 1) {
            String leftToken = token.substring(0, tokenOffsets.get(0).getEndOff());
            String rightToken = token.substring(tokenOffsets.get(1).getStartOff());
            // Door-then-street is tried first, and street-then-door is checked only when that
            // fails, so each split adds at most one path.
            if (isDoor(leftToken, countryList, locale) && isStreet(rightToken, countryList, searcher, locale, modelName)) {
                retval.add(createDoorStreetPath(parsedPath, start, leftToken, rightToken));
            } else if (isDoor(rightToken, countryList, locale) && isStreet(leftToken, countryList, searcher, locale, modelName)) {
                // The street is the left half here; createStreetDoorPath swaps the arguments so
                // that the door text becomes the DOOR token while the street keeps its left
                // position.
                retval.add(createStreetDoorPath(parsedPath, start, leftToken, rightToken));
            }

            // With exactly two analyzer tokens the second split would repeat the first, so it is
            // done only for three or more.
            if (tokenList.size() > 2) {
                leftToken = token.substring(0, tokenOffsets.get(tokenOffsets.size() - 2).getEndOff());
                rightToken = token.substring(tokenOffsets.get(tokenOffsets.size() - 1).getStartOff());
                if (isDoor(leftToken, countryList, locale) && isStreet(rightToken, countryList, searcher, locale,
                        modelName)) {
                    retval.add(createDoorStreetPath(parsedPath, start, leftToken, rightToken));
                } else if (isDoor(rightToken, countryList, locale) && isStreet(leftToken, countryList, searcher, locale,
                        modelName)) {
                    retval.add(createStreetDoorPath(parsedPath, start, leftToken, rightToken));
                }
            }

            // Holds zero, one or two paths, because both split points can succeed independently.
            return retval;
        }

        return Collections.emptyList();
    }

    private ParsedPath createStreetDoorPath(ParsedPath parsedPath, int start, String leftToken, String rightToken) {
        return createDSPath(parsedPath, start, rightToken, leftToken, false);
    }

    private ParsedPath createDoorStreetPath(ParsedPath parsedPath, int start, String leftToken, String rightToken) {
        return createDSPath(parsedPath, start, leftToken, rightToken, true);
    }

    /**
     * leftToken is always the door text and rightToken the street text; isDoorStreet only decides
     * the order in which the two new tokens are inserted.
     */
    private ParsedPath createDSPath(ParsedPath parsedPath, int start, String leftToken, String rightToken,
            boolean isDoorStreet) {
        List<ParsedToken> parsedTokenList = parsedPath.getParsedTokenList();
        List<ParsedToken> newParsedTokenList = new ArrayList<>();

        // Tokens other than the one at start are reused as the same objects, and the token at
        // start is replaced by two, so the new list is one longer than the source.
        for (int i = 0; i < parsedTokenList.size(); i++) {
            if (i != start) {
                newParsedTokenList.add(parsedTokenList.get(i));
            } else {
                ParsedToken leftParsedToken = new ParsedToken(Tag.DOOR, leftToken);
                ParsedToken rightParsedToken = new ParsedToken(Tag.STREET, rightToken);
                if (isDoorStreet) {
                    newParsedTokenList.add(leftParsedToken);
                    newParsedTokenList.add(rightParsedToken);
                } else {
                    newParsedTokenList.add(rightParsedToken);
                    newParsedTokenList.add(leftParsedToken);
                }
            }
        }
        // The new path copies the knowledge context, the knowledge country and the admin score
        // from the source path. It gets a fixed score of 0.21, also recorded in its score log
        // under this class's simple name.
        ParsedPath parsedPath2 = new ParsedPath("door_street");
        parsedPath2.setKnowledgeContext(parsedPath.getKnowledgeContext());
        parsedPath2.setCountryFromKnowledge(parsedPath.getCountryFromKnowledge());
        parsedPath2.setParsedTokenList(newParsedTokenList);
        parsedPath2.setScore(0.21f);
        parsedPath2.getScoreLog().assign(getClass().getSimpleName(), 0.21f);
        parsedPath2.setAdminScore(parsedPath.getAdminScore());
        return parsedPath2;
    }

    /**
     * The text is lowercased before both checks, so the index lookup uses the lowercased text as
     * an exact term.
     */
    private boolean isStreet(String text, List<ACCountry> countryList, IndexSearcher searcher, Locale locale,
            String modelName) {
        text = StringUtils.lowerCase(text);
        if (isNumberStreet(text, countryList, locale)) {
            return true;
        }

        StreetTypeAndDirections streetTypeAndDirections = new StreetTypeAndDirections(countryList);

        // The index is consulted only when the text has neither a street prefix nor a street
        // suffix; text with a street type that failed the number check is rejected outright.
        if (!streetTypeAndDirections.containsStreetPrefix(text) && !streetTypeAndDirections.containsStreetSuffix(text)) {
            Term term = new Term(SchemaConfig.getInstance().getStreetBodyFieldNameByModel(modelName), text);
            TermQuery query = new TermQuery(term);

            try {
                // One hit is enough to accept the text, so only the top document is requested.
                TopDocs topDocs = searcher.search(query, 1);
                if (topDocs != null && topDocs.totalHits > 0) {
                    return true;
                }
            } catch (IOException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Turns numeric words into digits in the given language through Text2NumberAdapter, then
     * strips spaces, commas and dots from the ends of a non-empty result; an empty or null result
     * is returned unchanged.
     */
    private static String convert2Number(String text, Language outputLanguage) {
        String retval = Text2NumberAdapter.numericWord2Number(text.trim(), outputLanguage);
        if (StringUtils.isNotEmpty(retval)) {
            retval = trim(retval);
        }
        return retval;
    }

    // strips leading and trailing spaces, commas and dots
    private static String trim(String s) {
        // For ", 12." st stops at index 2 and len drops from 5 to 4, giving "12". For ".,." st
        // reaches len and "" is returned. s itself is returned when neither end needs stripping.
        int len = s.length();
        int st = 0;

        while ((st < s.length()) && ((s.charAt(st) == ' ') || (s.charAt(st) == ',') || (s.charAt(st) == '.'))) {
            st++;
        }
        while ((st < len) && ((s.charAt(len - 1) == ' ') || (s.charAt(len - 1) == ',') || (s.charAt(len - 1) == '.'))) {
            len--;
        }

        return (st >= len) ? "" : (st == 0 && len == s.length()) ? s : s.substring(st, len);
    }

    /**
     * True only for exactly two space-separated words, after each word goes through
     * convert2Number, where a number is followed by a street suffix or a street prefix is followed
     * by a number. A null or empty country list gives false.
     */
    private boolean isNumberStreet(String text, List<ACCountry> countryList, Locale locale) {
        if (countryList == null || countryList.isEmpty()) {
            return false;
        }

        // The output language comes from the locale's language through its ISO 639-2/B code and
        // stays UNKNOWN if that does not parse; with no locale, the current region's official
        // language is used.
        Language outputLanguage = Language.UNKNOWN;
        if (locale != null) {
            ACLanguage language = ACLanguage.parse(LanguageCode.getISO6392BLanguageCode(locale.getLanguage()));
            if (language != null) {
                outputLanguage = Language.getLanguage(language.getLanguage());
            }
        } else {
            outputLanguage = Language.getRegionOfficialLanguage(Region.getCurrentRegion());
        }

        StreetTypeAndDirections streetTypeAndD = new StreetTypeAndDirections(countryList);

        // Splitting on single spaces means a doubled space, as in "5  x", yields three parts and
        // fails the length check.
        String tokens[] = text.split(" ");
        if (tokens == null || tokens.length != 2) {
            return false;
        }

        // a number followed by a street suffix, or a street prefix followed by a number
        if (NumberUtils.isNumber(convert2Number(tokens[0], outputLanguage))
                && streetTypeAndD.containsStreetSuffix(convert2Number(tokens[1], outputLanguage))) {
            return true;
        } else if (streetTypeAndD.containsStreetPrefix(convert2Number(tokens[0], outputLanguage))
                && NumberUtils.isNumber(convert2Number(tokens[1], outputLanguage))) {
            return true;
        }

        return false;

    }

    /**
     * True if the text is a door number for any one of the countries; a null or empty country list
     * gives false.
     */
    private boolean isDoor(String text, List<ACCountry> countryList, Locale locale) {
        if (countryList == null) {
            return false;
        }

        for (ACCountry country : countryList) {
            if (DoorNumberIdentifier.isDoorNumber(text, locale, country)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Skipped for light searches or when the current region has no special index. Otherwise the
     * step runs when the path list is empty or when at least one path has a token that passes the
     * index and length checks parseBySpecialIndex applies; it is skipped only when every path
     * fails them.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) {

        if (requestWrapper.getRequest().isLightSearch() || !ModelConfig.getInstance()
                .hasSpecialIndexForRegion(Region.getCurrentRegion())) {
            return true;
        }

        List<ParsedPath> retval = contextWrapper.getContext().getPathList();

        if (CollectionUtils.isEmpty(retval)) {
            return false;
        }

        for (ParsedPath path : retval) {
            int index = PathUtils.getTokenIndexNeedParse(path);
            if (index < 0 || PathUtils.hasLongTokenList(path, index)) {
                continue;
            }

            return false;
        }

        return true;
    }
}
