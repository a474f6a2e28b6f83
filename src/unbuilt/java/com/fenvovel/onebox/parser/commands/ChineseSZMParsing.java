/*
 * Expands parse paths whose input looks like Chinese initial-letter (SZM) text into several
 * alternative readings. For each path, the first token tagged BRANDDOORSTREETXSTREET or UNKNOWN is
 * checked against an allowed character set. If it qualifies, the path is replaced by up to four
 * new paths with module "szm": a street-plus-door split, a street/cross-street split, and
 * whole-token brand and street readings. The two split readings are kept only when
 * ChineseStreetSZMIdentifier accepts the street part for the resolved country and the request
 * coordinates. Paths without a qualifying token pass through unchanged.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;
import com.fenvovel.query.knowledge.address.ChineseStreetSZMIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Parses Chinese SZM (initial-letter) input into street/door, cross street, brand and street paths.
 */
public class ChineseSZMParsing extends AbstractParserCommand {

    /**
     * for common street
     */
    private static final Pattern STREET_DOOR_PATTERN_1 = Pattern.compile("([a-zA-Z]+)[\\s\\p{P}]*((\\d+)|(\\d+-\\d+))$");
    /**
     * for common street include number. the number must be split by space or punctuation
     */
    private static final Pattern STREET_DOOR_PATTERN_2 = Pattern.compile("([a-zA-Z]+\\d+)[\\s\\p{P}]+(\\d+)$");
    /**
     * Uses find, so the match need not cover the whole token: "a-b-c" yields street "a", mark "-"
     * and cross street "b", and the trailing "-c" is dropped. The third group may be empty.
     */
    private static final Pattern XSTREET_PATTERN = Pattern.compile("(\\w+)([-@/&\\s]+)(\\w*)");

    /**
     * regex an SZM input has to match
     */
    private static final String SZM_REGEX = "[0-9a-zA-Z\\s\\p{P}]+";

    /**
     * Looked up once from the factory in the constructor and used by every street validity check.
     */
    private ChineseStreetSZMIdentifier chineseStreetSZMIdentifier;

    public ChineseSZMParsing(QueryKnowledgeFactory factory){
        this.chineseStreetSZMIdentifier = factory.getChineseStreetSZMIdentifier();
    }

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) {
        Locale locale = request.getRequest().getLocale();
        // Only requests with no locale or a Chinese-language locale get false here; any other
        // language returns true.
        if(locale == null || locale.getLanguage().equalsIgnoreCase(Locale.CHINESE.getLanguage())){
            return false;
        }
        return true;
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        List<ParsedPath> newPathList = new ArrayList<>();
        ParserContext parserContext = contextWrapper.getContext();
        List<ParsedPath> pathList = parserContext.getPathList();

        for (ParsedPath parsedPath : pathList) {
            // Only the first matching token is expanded; later tokens with the same tags are left
            // as they are.
            int tokenIndex = getTokenIndexNeedParse(parsedPath);
            if (tokenIndex < 0) {
                newPathList.add(parsedPath);
                continue;
            }

            ParsedToken parsedToken = parsedPath.getParsedTokenList().get(tokenIndex);
            if(!isSZMInput(parsedToken.getToken())){
                newPathList.add(parsedPath);
                continue;
            }

            //street door
            ParsedPath streetDorSZMPath = createStreetDoorPath(parsedPath, tokenIndex, requestWrapper.getRequest());
            if(streetDorSZMPath != null){
                newPathList.add(streetDorSZMPath);
            }

            //add cross street
            ParsedPath xStreetPath = createXStreetPath(parsedPath, tokenIndex, requestWrapper.getRequest());
            if(xStreetPath != null){
                newPathList.add(xStreetPath);
            }

            //add full path
            newPathList.add(createSZMPath(parsedPath, tokenIndex, Tag.BRAND));
            newPathList.add(createSZMPath(parsedPath, tokenIndex, Tag.STREET));
        }

        parserContext.setPathList(newPathList);
        this.log(parserContext, newPathList);
    }

    private void log(ParserContext context, List<ParsedPath> paths) {
        List<ParsedPath> addedPaths = new ArrayList<>();
        if (paths != null && !paths.isEmpty()) {
            for (ParsedPath p : paths) {
                // StringUtils.contains returns false for a null module, so only paths created by
                // this command are logged. Nothing is stored when none were created.
                if (StringUtils.contains(p.getModule(), "szm")) {
                    addedPaths.add(p);
                }
            }

            if (!addedPaths.isEmpty()) {
                context.getLogMap().put(getClass().getName(), addedPaths.toString());
            }
        }
    }


    /**
     * get token index which need to parse szm, or -1 if there is none
     */
    private int getTokenIndexNeedParse(ParsedPath parsedPath) {
        for (int index = 0; index < parsedPath.getParsedTokenList().size(); index++) {
            Tag tag = parsedPath.getParsedTokenList().get(index).getTag();
            if (tag == Tag.BRANDDOORSTREETXSTREET || tag == Tag.UNKNOWN) {
                return index;
            }
        }
        return -1;
    }

    /**
     * check the token is szm input
     */
    private boolean isSZMInput(String token){
        return token.matches(SZM_REGEX);
    }

    /**
     * create a copy of the path with the token at the given index tagged with the given tag
     */
    private ParsedPath createSZMPath(ParsedPath sourcePath, int tokenIndexParam, Tag tag) {
        List<ParsedToken> tokenList = new ArrayList<>();
        for (ParsedToken parsedToken : sourcePath.getParsedTokenList()) {
            // Every token is copied because setTag below mutates the token. Without the copy, the
            // brand and street readings would retag the same token objects, which are shared with
            // the source path and with each other.
            tokenList.add(new ParsedToken(parsedToken.getTag(), parsedToken.getToken()));
        }
        tokenList.get(tokenIndexParam).setTag(tag);

        ParsedPath parsedPath = new ParsedPath("szm");
        parsedPath.setParsedTokenList(tokenList);
        parsedPath.setCountryFromKnowledge(sourcePath.getCountryFromKnowledge());
        // Both whole-token readings score 0.5, above the 0.1 of a street-door split and the 0.05
        // of an ordinary cross-street split.
        parsedPath.setScore(0.5);
        parsedPath.getScoreLog().assign(this.getClass().getSimpleName(), 0.5);
        return parsedPath;
    }

    /**
     * create a path splitting the token at the given index into street and door, or null if not valid
     */
    private ParsedPath createStreetDoorPath(ParsedPath sourcePath
            , int tokenIndexParam
            , ParserRequest parserRequest) {
        List<ParsedToken> tokenList = sourcePath.getParsedTokenList();
        ParsedToken parsedToken = tokenList.get(tokenIndexParam);

        // Pattern 1 is tried first. For "zgc 12-3" it gives street "zgc" and door "12-3". For
        // "zgc1 15" it finds no match anywhere, because its letters may be followed only by
        // separators and a final number. Pattern 2 then gives street "zgc1" and door "15".
        Matcher matcher = STREET_DOOR_PATTERN_1.matcher(parsedToken.getToken());
        if(!matcher.find()){
            matcher = STREET_DOOR_PATTERN_2.matcher(parsedToken.getToken());
            if(!matcher.find()){
                return null;
            }
        }

        String street = matcher.group(1).trim();
        String door = matcher.group(2).trim();

        //check if the street is valid
        Address address = sourcePath.getAddressFromPath();
        // When the path's address has no country, the country falls back to the request's location
        // context. The request's latitude and longitude are passed as a GeoCode either way.
        boolean isValidStreet = isValidStreetSZM(street, address
                , StringUtils.isEmpty(address.getCountry()) ? parserRequest.getLocationContext().getAcCountry()
                        : ACCountry.parseBasicCountry(address.getCountry())
                , new GeoCode(parserRequest.getLat(), parserRequest.getLon()));
        if(!isValidStreet){
            return null;
        }

        List<ParsedToken> newTokenList = new ArrayList<>();

        for (int index = 0; index < tokenList.size(); index++) {
            if (index == tokenIndexParam) {
                // The matched token becomes two tokens, so the new path is one token longer than
                // the source. The other tokens are the source's own objects, not copies.
                newTokenList.add(new ParsedToken(Tag.STREET, street));
                newTokenList.add(new ParsedToken(Tag.DOOR, door));
            } else {
                newTokenList.add(tokenList.get(index));
            }
        }
        ParsedPath parsedPath = new ParsedPath("szm");
        parsedPath.setParsedTokenList(newTokenList);
        parsedPath.setCountryFromKnowledge(sourcePath.getCountryFromKnowledge());
        parsedPath.setScore(0.1);
        parsedPath.getScoreLog().assign(this.getClass().getSimpleName(), 0.1);
        return parsedPath;
    }

    /**
     * create a path splitting the token at the given index into street, cross mark and cross street, or null if not valid
     */
    private ParsedPath createXStreetPath(ParsedPath sourcePath
            , int tokenIndexParam
            , ParserRequest parserRequest) {
        List<ParsedToken> tokenList = sourcePath.getParsedTokenList();
        ParsedToken parsedToken = tokenList.get(tokenIndexParam);

        // Also uses find; the street part is validated before any token is built.
        Matcher matcher = XSTREET_PATTERN.matcher(parsedToken.getToken());
        if(!matcher.find()){
            return null;
        }

        String street = matcher.group(1).trim();
        // When the separator is only whitespace, trimming leaves an empty mark, so "zgc 15" yields
        // street "zgc", mark "" and cross street "15".
        String xmark = matcher.group(2).trim();
        String xstreet = matcher.group(3).trim();

        //check if the street is valid
        Address address = sourcePath.getAddressFromPath();
        boolean isValidStreet = isValidStreetSZM(street, address, StringUtils.isEmpty(address.getCountry()) ? parserRequest.getLocationContext().getAcCountry()
                : ACCountry.parseBasicCountry(address.getCountry()), new GeoCode(parserRequest.getLat(), parserRequest.getLon()));
        if(!isValidStreet){
            return null;
        }

        List<ParsedToken> newTokenList = new ArrayList<>();

        for (int index = 0; index < tokenList.size(); index++) {
            if (index == tokenIndexParam) {
                // Replaces the one token with three, so the path grows by two tokens.
                newTokenList.add(new ParsedToken(Tag.STREET, street));
                newTokenList.add(new ParsedToken(Tag.XMARK, xmark));
                newTokenList.add(new ParsedToken(Tag.XSTREET, xstreet));
            } else {
                newTokenList.add(tokenList.get(index));
            }
        }
        ParsedPath parsedPath = new ParsedPath("szm");
        parsedPath.setParsedTokenList(newTokenList);
        parsedPath.setCountryFromKnowledge(sourcePath.getCountryFromKnowledge());

        double score = 0.05;
        //boost when both street and xstreet are short numbers
        if (Pattern.matches("\\d{1,2}", street) && Pattern.matches("\\d{1,2}", xstreet)) {
            score = 10.0;
        }

        parsedPath.setScore(score);
        parsedPath.getScoreLog().assign(this.getClass().getSimpleName(), score);

        return parsedPath;
    }

    /**
     * Returns the identifier's verdict unchanged; both split builders depend on it to keep or
     * discard their path.
     */
    private boolean isValidStreetSZM(String street, Address address, ACCountry acCountry, GeoCode geoCode) {
        boolean isValid = chineseStreetSZMIdentifier.isExecatStreetSZM(street, address, acCountry, geoCode);
        return isValid;
    }
}
