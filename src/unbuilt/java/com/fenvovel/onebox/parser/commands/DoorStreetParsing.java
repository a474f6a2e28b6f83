/*
 * Tries to split one address token of each non-exact path into a door number and a street, using a
 * per-model special index. The token is the first one tagged BRANDDOORSTREETXSTREET,
 * DOORSTREETXSTREET, ADDRESS or UNKNOWN. Parsers are tried in set order, and only those that have
 * a special index and share a country with the path are used; the first one that yields any split
 * wins. The token is cut at the analyzer's first token boundary and, when it has more than two
 * tokens, also at its last boundary. Each cut is accepted as door-then-street or as
 * street-then-door. Split paths that report themselves exact are appended after the untouched
 * originals.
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
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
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
import com.fenvovel.onebox.parser.utils.TokenUtility;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberIdentifier;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;

public class DoorStreetParsing extends SearchFlowCommand<ParserRequest, ParserContext, ParserResponse> {

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        ParserContext context = contextWrapper.getContext();
        List<ParsedPath> pathList = context.getPathList();
        // Results are collected in a copy while iteration runs over the original list. The
        // originals keep their order, and new paths are only appended after them.
        List<ParsedPath> resultPathList = new ArrayList<>(pathList);
        Set<Parser> parserList = context.getParserSet();
        for (ParsedPath path : pathList) {
            // A path that already reports itself exact is not split again.
            if (path.isExactPath()) {
                continue;
            }
            List<ParsedPath> parsedPaths = parseBySpecialIndex(path, parserList, requestWrapper.getRequest().getLocale());
            if (parsedPaths == null || parsedPaths.isEmpty()) {
                continue;
            }
            for (ParsedPath doorStreet : parsedPaths) {
                // Splits are built as non-exact "door_street" paths scored 0.03. Only those for
                // which isExactPath returns true make it into the result.
                if (doorStreet.isExactPath()) {
                    resultPathList.add(doorStreet);
                }
            }
        }
        context.setPathList(resultPathList);
        log(context, resultPathList);
    }

    private void log(ParserContext context, List<ParsedPath> paths) {
        List<ParsedPath> doorStreetPaths = new ArrayList<ParsedPath>();
        if (null == paths || paths.isEmpty()) {
            return;
        }
        for (ParsedPath p : paths) {
            // Unlike the szm logging, this needs the module to equal "door_street" exactly.
            if (StringUtils.equals(p.getModule(), "door_street")) {
                doorStreetPaths.add(p);
            }
        }
        if (doorStreetPaths.isEmpty()) {
            return;
        }
        STimer.put(ParserContext.LogKey.DoorStreetParsing.name(), doorStreetPaths.toString());
        context.getLogMap().put(ParserContext.LogKey.DoorStreetParsing, doorStreetPaths.toString());
    }

    private List<ParsedPath> parseBySpecialIndex(ParsedPath path, Set<Parser> parserList, Locale locale) {
        // The order in which parsers are tried is the iteration order of the context's set. A
        // parser that yields null or an empty list lets the next one try.
        for (Parser parser : parserList) {
            if (!parser.getModelSetting().hasSpecialIndex()) {
                continue;
            }
            if (!countryMatch(path.getCountryFromKnowledge(), parser.getModelSetting().getCountryList())) {
                continue;
            }
            List<ParsedPath> parsedPaths = parseBySpecialIndex(path, parser, locale);
            if (parsedPaths != null && !parsedPaths.isEmpty()) {
                return parsedPaths;
            }
        }
        return null;
    }

    /**
     * Returns null when there is no special index, no eligible token, or fewer than two analyzer
     * tokens. Otherwise it returns a list, which may be empty when no cut is accepted.
     */
    private List<ParsedPath> parseBySpecialIndex(ParsedPath path, final Parser parser, Locale locale) {
        if (parser == null || parser.getSpeicalIndexReader() == null) {
            return null;
        }
        IndexReader doorStreetIndex = parser.getSpeicalIndexReader();
        List<ACCountry> acCountries = parser.getModelSetting().getCountryList();
        List<ParsedPath> parsedPaths = new ArrayList<>();
        int tokenIdx = getTokenIndexNeedParse(path);
        if (tokenIdx < 0) {
            return null;
        }
        Tag tag = path.getParsedTokenList().get(tokenIdx).getTag();
        // Every tag picked by getTokenIndexNeedParse, including DOORSTREETXSTREET, goes on to be
        // split.
        if (!Tag.UNKNOWN.equals(tag) && !Tag.BRANDDOORSTREETXSTREET.equals(tag) && !Tag.DOORSTREETXSTREET.equals(tag)
                && !Tag.ADDRESS.equals(tag)) {
            return null;
        }

        String brandDoorStreetXStreet = path.getParsedTokenList().get(tokenIdx).getToken();
        String modelIndexedFiledName = parser.getModelSetting().getModelName();
        // The offsets come from analyzing the token with the model's field analyzer. The
        // substrings below are then cut from the raw token text, so the original case and
        // characters are kept, and the separators between the two sides are dropped.
        List<TokenUtility.TokenOffset> tokenOffsetList = TokenUtility.getTokenOffsetList(
                SchemaConfig.getInstance().getFiledNameByModel(parser.getModelSetting().getModelName()),
                brandDoorStreetXStreet, SchemaConfig.getInstance().getAnalyzer());
        List<String> tokens = Arrays.asList(TokenUtility.getTokens(tokenOffsetList));
        if (tokens == null || tokens.size() <= 1) {// should not be null
            return null;
        }
        //split by first token
        String firstTokenOfDoor = brandDoorStreetXStreet.substring(0, tokenOffsetList.get(0).getEndOff());
        String firstTokenOfStreet = brandDoorStreetXStreet.substring(tokenOffsetList.get(1).getStartOff());
        // The door-first reading is tried first, and the reverse reading is tried only if it
        // fails. In the reverse call the first part is passed as the street and the second as the
        // door. For "12 Main St" the first cut gives "12" and "Main St".
        if (isDoor(firstTokenOfDoor, acCountries) && isStreet(firstTokenOfStreet, acCountries, doorStreetIndex, locale, modelIndexedFiledName)) {
            parsedPaths.add(createDoorStreetPath(path, tokenIdx, firstTokenOfDoor, firstTokenOfStreet));
        } else if (isDoor(firstTokenOfStreet, acCountries) && isStreet(firstTokenOfDoor, acCountries, doorStreetIndex, locale, modelIndexedFiledName)) {
            parsedPaths.add(createStreetDoorPath(path, tokenIdx, firstTokenOfDoor, firstTokenOfStreet));
        }
        // With exactly two tokens the last cut would repeat the first, so it is attempted only for
        // three or more.
        if (tokens.size() > 2) {
            //split by last token
            String lastTokenOfDoor = brandDoorStreetXStreet.substring(0, tokenOffsetList.get(tokenOffsetList.size() - 2).getEndOff());
            // For "Main St 12" the last cut gives "Main St" and "12". That can succeed as a
            // street-then-door path where the first cut, "Main" and "St 12", fails.
            String lastTokenOfStreet = brandDoorStreetXStreet.substring(tokenOffsetList.get(tokenOffsetList.size() - 1).getStartOff());
            if (isDoor(lastTokenOfDoor, acCountries) && isStreet(lastTokenOfStreet, acCountries, doorStreetIndex, locale, modelIndexedFiledName)) {
                parsedPaths.add(createDoorStreetPath(path, tokenIdx, lastTokenOfDoor, lastTokenOfStreet));
            } else if (isDoor(lastTokenOfStreet, acCountries) && isStreet(lastTokenOfDoor, acCountries, doorStreetIndex, locale, modelIndexedFiledName)) {
                parsedPaths.add(createStreetDoorPath(path, tokenIdx, lastTokenOfDoor, lastTokenOfStreet));
            }
        }
        return parsedPaths;
    }

    private ParsedPath createStreetDoorPath(ParsedPath path, int tokenIdx, String streetName, String doorNumber) {
        return createDSPath(path, tokenIdx, doorNumber, streetName, false);
    }

    private ParsedPath createDoorStreetPath(ParsedPath path, int tokenIdx, String doorNumber, String streetName) {
        return createDSPath(path, tokenIdx, doorNumber, streetName, true);
    }

    /**
     * Only the token at tokenIdx is replaced by the two new tokens; the others are reused as they
     * are. Because of this, the new path has one more token than the input path.
     */
    private ParsedPath createDSPath(ParsedPath path, int tokenIdx, String doorNumber, String streetName, boolean isDoorSteet) {
        List<ParsedToken> oldParsedTokenlist = path.getParsedTokenList();
        List<ParsedToken> result = new ArrayList<>();
        ParsedToken door;
        ParsedToken street;
        for (int i = 0; i < oldParsedTokenlist.size(); i++) {
            if (i != tokenIdx) {
                result.add(oldParsedTokenlist.get(i));
            } else {
                door = new ParsedToken(Tag.DOOR, doorNumber);
                street = new ParsedToken(Tag.STREET, streetName);
                if (isDoorSteet) {
                    result.add(door);
                    result.add(street);
                } else {
                    result.add(street);
                    result.add(door);
                }
            }
        }
        ParsedPath doorStreetPath = new ParsedPath("door_street");
        doorStreetPath.setCountryFromKnowledge(path.getCountryFromKnowledge());
        doorStreetPath.setParsedTokenList(result);
        doorStreetPath.setScore(0.03f);
        return doorStreetPath;
    }

    /**
     * The checks run in order. A numbered street such as a number plus a street suffix is accepted
     * at once. After that, any text containing a street prefix or suffix is rejected. Anything
     * else must appear, unanalyzed and in full, as a term in the model's street body field of the
     * special index. An IOException from the index counts as not a street.
     */
    private boolean isStreet(String addr, List<ACCountry> acCountries, IndexReader doorStreetIndexReader, Locale locale, String modelIndexedFiledName) {

        if (isNumberStreet(addr, acCountries, locale)) {
            return true;
        }

        StreetTypeAndDirections streetAndDir = new StreetTypeAndDirections(acCountries);
        if (streetAndDir.containsStreetPrefix(addr) || streetAndDir.containsStreetSuffix(addr)) {
            return false;
        }

        Term term = new Term(SchemaConfig.getInstance().getStreetBodyFieldNameByModel(modelIndexedFiledName),addr);
        try {
            return doorStreetIndexReader.docFreq(term) > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * When numericWord2Number yields nothing, the null or empty result is returned untrimmed.
     * NumberUtils.isNumber then rejects it.
     */
    private static String convert2Number(String input, Language language) {
        String numberString = Text2NumberAdapter.numericWord2Number(input.trim(), language);
        if (StringUtils.isNotEmpty(numberString)) {
            return trim(numberString);
        } else {
            return numberString;
        }

    }

    /**
     * Strips spaces, commas and periods from both ends only. ",12. " becomes "12", and a string
     * made only of those characters becomes "".
     */
    private static String trim(String str) {

        int start = 0, last = str.length();
        while (true) {
            if (start >= str.length()) {
                break;
            }
            char c = str.charAt(start);
            if (c == ' ' || c == ',' || c == '.') {
                start++;
            } else {
                break;
            }
        }

        while (true) {
            if (last <= 0) {
                break;
            }
            char c = str.charAt(last - 1);
            if (c == ' ' || c == ',' || c == '.') {
                last--;
            } else {
                break;
            }
        }

        if (start >= last) {
            return "";
        }

        return str.substring(start, last);
    }

    private boolean isNumberStreet(String addr, List<ACCountry> acCountries, Locale locale) {
        if (acCountries == null || acCountries.isEmpty()) {
            return false;
        }
        // With a locale, the language comes from its ISO 639-2/B code, and an unrecognized code
        // leaves UNKNOWN. Without a locale, the current region's official language is used.
        Language language = Language.UNKNOWN;
        if (locale != null) {
            ACLanguage acLanguage = ACLanguage.parse(LanguageCode.getISO6392BLanguageCode(locale.getLanguage()));
            if (null != acLanguage) {
                language = Language.getLanguage(acLanguage.getLanguage());
            }
        } else {
            language = Language.getRegionOfficialLanguage(Region.getCurrentRegion());
        }

        StreetTypeAndDirections streetAndDir = new StreetTypeAndDirections(acCountries);
        // This splits on single spaces, so the address must have exactly two parts. "5 X"
        // qualifies when "5" converts to a number and X, after conversion, is a known street
        // suffix. A double space yields three parts and fails.
        String[] streetArray = addr.split(" ");
        if (streetArray == null || streetArray.length != 2) {
            return false;
        }
        if (NumberUtils.isNumber(convert2Number(streetArray[0], language)) &&
                streetAndDir.containsStreetSuffix(convert2Number(streetArray[1], language))) {
            return true;
        }
        if (streetAndDir.containsStreetPrefix(convert2Number(streetArray[0], language))
                && NumberUtils.isNumber(convert2Number(streetArray[1], language))) {
            return true;
        }
        return false;
    }


    /**
     * A null or empty country list never yields a door. A single country whose identifier accepts
     * the text is enough.
     */
    private boolean isDoor(String addr, List<ACCountry> acCountries) {
        if (acCountries == null) {
            return false;
        }
        for (ACCountry acCountry : acCountries) {
            if (DoorNumberIdentifier.isDoorNumber(addr, acCountry)) {
                return true;
            }
        }
        return false;
    }

    private boolean countryMatch(List<ACCountry> countryFromKnowledge, List<ACCountry> countryList) {
        // A path with no known countries may use any parser. A non-null but empty list matches
        // none, because the loop never runs.
        if (countryFromKnowledge == null) {
            return true;
        }
        if (countryList == null) {
            return false;
        }

        for (ACCountry a : countryFromKnowledge) {
            for (ACCountry b : countryList) {
                if (a.equals(b)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * This accepts two more tags, DOORSTREETXSTREET and ADDRESS, than the szm parsing does. As
     * before, only the first such token counts.
     */
    private int getTokenIndexNeedParse(ParsedPath path) {
        for (int i = 0; i < path.getParsedTokenList().size(); i++) {
            Tag tag = path.getParsedTokenList().get(i).getTag();
            if (tag == Tag.BRANDDOORSTREETXSTREET || tag == Tag.DOORSTREETXSTREET || tag == Tag.ADDRESS || tag == Tag.UNKNOWN) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) {
        // The current region is used here, not the request's locale or the path's countries.
        return !ModelConfig.getInstance().hasSpecialIndexForRegion(Region.getCurrentRegion());
    }
}
