/*
 * Replaces the context's path list with door and street readings of each path's unparsed token.
 * Door readings are tried first: door before street, street before door, and Korean all-digit
 * doors. Street-only readings are tried only when no door reading is found. Exact paths, and paths
 * for which nothing was found, are carried over unchanged. Paths made only of street and zip
 * tokens are scaled down, and a copy of the initial path is appended when PathUtils judges the
 * result to hold only a numeric street with other fields. Every new path starts from a fixed score
 * constant, not from its source path's score.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDetectType;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.OneboxUtil;
import com.fenvovel.onebox.parser.utils.PathUtils;
import com.fenvovel.onebox.parser.utils.PoiDoorStreetXStreetSpliter;
import com.fenvovel.onebox.parser.utils.QuerySplit;
import com.fenvovel.onebox.parser.utils.StreetVerifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class PoiDoorStreetParsing extends SearchFlowCommand<ParserRequest, ParserContext, ParserResponse> {

    /**
     * Starting score of a street-only path when the match is not primary.
     */
    private static final double STREET_SCORE = 0.207;

    /**
     * Applied to paths that are only street then zip tokens, e.g. 0.22 becomes 0.198.
     */
    private static final double STREET_ZIP_BOOST = 0.9;//slightly lower than street as there is ZIP

    /**
     * Starting score of a street-only path when the verifier matched the street body or full name.
     */
    private static final double STREET_BODY_SCORE = 0.22;

    /**
     * Starting score of a door and street path when primary is false, and of every Korean admin
     * door path.
     */
    private static final double DOOR_STREET_PRIMARY_SCORE = 0.205;

    /**
     * Starting score of a door and street path when primary is true.
     */
    public static final double DOOR_STREETBODY_PRIMARY_SCORE = 0.209;

    /**
     * Multiplier used when the source path had exactly one token, so the whole query was the
     * unparsed text, e.g. 0.205 becomes 0.041.
     */
    private static final double FULL_QUERY_MULTI_TOKENS_BOOST = 0.2;

    /**
     * At most this many splitter candidates are examined in each door direction.
     */
    private static final int MAX_DETECT_COUNT = 4;

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> ctx,
                             ResponseWrapper<ParserResponse> response) throws SearchFlowException {
        ParserContext context = ctx.getContext();

        List<ParsedPath> pathList = context.getPathList();
        List<ParsedPath> newPathList = new ArrayList<ParsedPath>();
        ParsedPath initPath = context.getInitPath();
        for (ParsedPath path : pathList) {
            // Exact paths pass through untouched and get no zip scaling.
            if (path.isExactPath()) {//exact path is ready
                newPathList.add(path);
                continue;
            }
            int tokenIndex = PathUtils.getTokenIndexNeedParse(path);
            // Such a path is neither kept nor replaced, so it drops out of the new list.
            if (tokenIndex < 0) continue;
            List<ParsedPath> newPaths = createNewPathList(request.getRequest(), ctx.getContext(), tokenIndex, path);
            //if newPaths is empty, then add the original path
            if (newPaths.isEmpty()) {
                newPathList.add(path);
            } else {
                for (ParsedPath newPath : newPaths) {
                    // Only the new paths are checked. Their admin score is set again from the
                    // source path after the scaling.
                    if (isStreetZip(newPath)) {
                        newPath.setScore(newPath.getScore() * STREET_ZIP_BOOST);
                        newPath.getScoreLog().multiply(this.getClass().getSimpleName(), STREET_ZIP_BOOST);
                        newPath.setAdminScore(path.getAdminScore());
                    }
                }
                newPathList.addAll(newPaths);
            }
        }
        // Checked over the whole new list, so one initial-path copy is added at most once per run.
        if(PathUtils.containsOnlyNumericStreetWithOtherFields(newPathList)){
            newPathList.add(PathUtils.copyInitPath(initPath));
        }
        // Unlike commands that append, this replaces the list, so any path not added above is
        // gone.
        context.setPathList(newPathList);
        OneboxUtil.log(context, newPathList, getClass().getName(), "poi_door_street");
    }

    private List<ParsedPath> createNewPathList(ParserRequest request, ParserContext context, int tokenIndex, ParsedPath path) {
        List<ParsedPath> newPathList = new ArrayList<ParsedPath>();
        // Guards callers that skip the check. A negative index gives no new paths.
        if(tokenIndex < 0) return newPathList;
        ParsedPath doorStreetEntry = null;
        List<ParsedPath> doorPathList = tagDoor(request, tokenIndex, path, context);
        // Any door reading wins, and street-only tagging is then not tried for this path.
        if(CollectionUtils.isNotEmpty(doorPathList)){
            return doorPathList;
        }
        List<ParsedPath> streetPathList = tagStreet(request, path, tokenIndex);
        if (!streetPathList.isEmpty()) {
            newPathList.addAll(streetPathList);

            // In these regions the untagged source path is kept next to the street readings so it
            // can still compete.
            if (Region.is(Region.CN) ||  Region.is(Region.TW) || Region.is(Region.KR)) {
                newPathList.add(path);//need also to add original
            }
            return newPathList;
        }
        // An empty result makes doExecute keep the source path.
        return newPathList;
    }

    private List<ParsedPath> tagDoor(ParserRequest request, int tokenIndex, ParsedPath path, ParserContext context) {
        List<ACCountry> countries = PathUtils.getCountryFilter(path, context);
        List<ParsedPath> doorPathList = new ArrayList<ParsedPath>();
        // The three taggers always all run, and their results are concatenated in this order:
        // door-first, street-first, then Korean admin doors.
        List<ParsedPath> doorStreetPathList = tagDoorStreet(request, path, tokenIndex, countries);//door goes first
        if (CollectionUtils.isNotEmpty(doorStreetPathList)) {
            doorPathList.addAll(doorStreetPathList);
        }
        List<ParsedPath> streetDoorPathList = tagStreetDoor(request, path, tokenIndex, countries);//street goes first
        if (CollectionUtils.isNotEmpty(streetDoorPathList)) {
            doorPathList.addAll(streetDoorPathList);
        }
        List<ParsedPath> koreanDoorPathList = tagKoreanAdminDoor(request, path, tokenIndex, countries);
        if (CollectionUtils.isNotEmpty(koreanDoorPathList)) {
            doorPathList.addAll(koreanDoorPathList);
        }
        return doorPathList;
    }

    private ParsedPath createStreetPath(ParsedPath original, int tokenIndex, String street, boolean primary) {
        // Returns null when tokenIndex is outside the token list.
        if(tokenIndex < 0 || tokenIndex > original.getParsedTokenList().size() - 1){
            return null;
        }
        List<ParsedToken> tokenList = original.getParsedTokenList();
        List<ParsedToken> newTokenList = new ArrayList<ParsedToken>();
        for (int i = 0; i < tokenList.size(); i++) {
            if (i != tokenIndex) {
                newTokenList.add(tokenList.get(i));
            } else {
                // The whole unparsed token becomes a single STREET token carrying the raw input
                // text.
                ParsedToken streetToken = new ParsedToken(Tag.STREET, street);
                newTokenList.add(streetToken);
            }
        }
        ParsedPath path = new ParsedPath(original.getModule());
        path.setKnowledgeContext(original.getKnowledgeContext());
        path.setCountryFromKnowledge(original.getCountryFromKnowledge());
        path.setParsedTokenList(newTokenList);
        // Example: a primary match starts at 0.22. If the source had one token, it ends at 0.22 ×
        // 0.2 = 0.044.
        path.setScore(primary ? STREET_BODY_SCORE : STREET_SCORE);
        path.getScoreLog().assign(this.getClass().getSimpleName(), primary ? STREET_BODY_SCORE : STREET_SCORE);
        path.setAdminScore(original.getAdminScore());
        if (tokenList.size() == 1) {
            path.setScore(path.getScore() * FULL_QUERY_MULTI_TOKENS_BOOST);
            path.getScoreLog().multiply(this.getClass().getSimpleName(), FULL_QUERY_MULTI_TOKENS_BOOST);
        }
        path.addModule("poi_door_street");
        path.setTaggingStatus(original.getTaggingStatus());
        return path;
    }

    private List<ParsedPath> tagStreet(ParserRequest request, ParsedPath path, int tokenIndex) {
        String input = PathUtils.getQueryNeedParse(path, tokenIndex);
        List<ParsedPath> streetList = new ArrayList<ParsedPath>();
        GeoCodingDetectType type = StreetVerifier.getInstance().matchStreet(input, path, request);
        // Only STREET_BODY_ONLY and FULL_NAME matches count as primary. Any other match type
        // produces no path.
        boolean primary = type == GeoCodingDetectType.STREET_BODY_ONLY || type == GeoCodingDetectType.FULL_NAME;
        boolean verify = false;
        if (primary) {
            verify = looksLikeStreet(input);
        }
        // A path is created only for primary matches that also pass looksLikeStreet, so
        // createStreetPath is always given primary true here.
        if (verify) {
            streetList.add(createStreetPath(path, tokenIndex, input, primary));
            // For a body-only match, the list holds two entries: the new street path and the
            // unchanged source path.
            if (type == GeoCodingDetectType.STREET_BODY_ONLY) {//need to generate secondary
                streetList.add(path);
            }
        }
        return streetList;
    }

    private boolean streetExist(ParserRequest request, ParsedPath path, String input) {
        return StreetVerifier.getInstance().streetExist(input, path, request);
    }

    /**
     * A street shall not have "," in the middle; in KR it must also look like a Korean street.
     */
    private boolean looksLikeStreet(String input) {
        int index = input.indexOf(',');
        // Only an inner comma rejects the input. "Main St, Springfield" has its comma at 7 of 20
        // and fails, while a comma at the first or last position is allowed.
        if (index > 0 && index < input.length() - 1) {
            return false;
        }
        return (!Region.is(Region.KR)) || XStreetHumanParsing.looksLikeKoreanStreet(input);
    }

    private List<ParsedPath> tagKoreanAdminDoor(ParserRequest request, ParsedPath path, int tokenIndex, Collection<ACCountry> countryFilter) {
        List<ParsedPath> parsedPathList = new ArrayList<ParsedPath>();
        //for the purpose of differentiating street from door for korean address, door maybe need search admin
        if (countryFilter.contains(ACCountry.SOUTH_KOREA) && PathUtils.containsAdmin(path)) {
            String input = PathUtils.getQueryNeedParse(path, tokenIndex);
            if (XStreetHumanParsing.isAllDigit(input)) {
                parsedPathList.add(createKoreanAdminDoorPath(path, tokenIndex, input));
            }
        }
        return parsedPathList;
    }

    private List<ParsedPath> tagStreetDoor(ParserRequest request, ParsedPath path, int tokenIndex, Collection<ACCountry> countryFilter) {
        ACLanguage language = OneboxUtil.getRequestLanguage(request);
        String input = PathUtils.getQueryNeedParse(path, tokenIndex);
        List<ParsedPath> pathList = new ArrayList<ParsedPath>();
        List<QuerySplit> querySplits = PoiDoorStreetXStreetSpliter.getStreetDoorSplit(input, countryFilter, language);
        int i = 0;
        for (QuerySplit querySplit : querySplits) {
            // The check-then-increment lets splits 0 to 3 through and breaks on the fifth.
            if (i++ >= MAX_DETECT_COUNT) {
                break;
            }
            if (verifyStreetDoor(querySplit, input, countryFilter, language, request, path)) {
                pathList.add(createDoorStreetPath(path, tokenIndex, querySplit.getDoor(), querySplit.getStreet(), false, false, null));
                // Stops at the first verified split, so this tagger yields at most one path.
                break;
            }
        }
        return pathList;
    }

    private List<ParsedPath> tagDoorStreet(ParserRequest request, ParsedPath path, int tokenIndex, Collection<ACCountry> countryFilter) {
        String input = PathUtils.getQueryNeedParse(path, tokenIndex);
        ACLanguage language = OneboxUtil.getRequestLanguage(request);
        List<ParsedPath> pathList = new ArrayList<ParsedPath>();
        List<QuerySplit> querySplits = PoiDoorStreetXStreetSpliter.getDoorStreetSplit(input, countryFilter, language);
        int i = 0;
        for (QuerySplit querySplit : querySplits) {
            if (i++ >= MAX_DETECT_COUNT) {
                break;
            }
            // No break here, so up to four door-first paths can come back.
            if (verifyDoorStreet(querySplit, input, countryFilter, language, request, path)) {
                pathList.add(createDoorStreetPath(path, tokenIndex, querySplit.getDoor(), querySplit.getStreet(), true, false, null));
            }
        }
        return pathList;
    }

    private boolean verifyDoorStreet(QuerySplit querySplit, final String input, Collection<ACCountry> countryFilter, ACLanguage language, ParserRequest request, ParsedPath path) {
        // A split with a street type is accepted without a lookup unless the input could be read
        // as a cross street (e.g. "1St Ave"). All other splits need the street to exist.
        if (StringUtils.isNotEmpty(querySplit.getStreetType()) && !PoiDoorStreetXStreetSpliter.isXStreet(input, countryFilter, language)) {//with street type and not ambiguous as x Street(1St Ave)
            return true;
        }
        return streetExist(request, path, querySplit.getStreet());
    }

    private boolean verifyStreetDoor(QuerySplit querySplit, final String input, Collection<ACCountry> countryFilter, ACLanguage language, ParserRequest request, ParsedPath path) {
        // Same as verifyDoorStreet, with the added token-count limit from notBrandStreetDoor
        // before the lookup can be skipped.
        if (StringUtils.isNotEmpty(querySplit.getStreetType()) && notBrandStreetDoor(querySplit) && !PoiDoorStreetXStreetSpliter.isXStreet(input, countryFilter, language)) {
            return true;
        }
        return streetExist(request, path, querySplit.getStreet());
    }

    /**
     * Minneapolis Mall is a brand, but not a street, verify it does not exist
     */
    private boolean notBrandStreetDoor(QuerySplit querySplit) {
        // A split of four or more tokens always falls back to the street lookup.
        return querySplit.getTokenSize() < 4;
    }

    private ParsedPath createKoreanAdminDoorPath(ParsedPath original, int tokenIndex, String door) {
        List<ParsedToken> tokenList = original.getParsedTokenList();
        List<ParsedToken> newTokenList = new ArrayList<ParsedToken>();
        for (int i = 0; i < tokenList.size(); i++) {
            if (i != tokenIndex) {
                newTokenList.add(tokenList.get(i));
            } else {
                ParsedToken streetToken = new ParsedToken(Tag.DOOR, door);
                newTokenList.add(streetToken);
            }
        }
        // Unlike the other path builders, no single-token multiplier is applied here, so the score
        // stays at 0.205.
        ParsedPath path = new ParsedPath(original.getModule());
        path.setCountryFromKnowledge(original.getCountryFromKnowledge());
        path.setParsedTokenList(newTokenList);
        path.setScore(DOOR_STREET_PRIMARY_SCORE);
        path.getScoreLog().assign(this.getClass().getSimpleName(), DOOR_STREET_PRIMARY_SCORE);
        path.setAdminScore(original.getAdminScore());
        path.addModule("poi_door_street");
        path.setTaggingStatus(original.getTaggingStatus());
        return path;
    }

    /**
     * Example: door "12", street "Main St", doorFirst true turns the token into [DOOR 12, STREET
     * Main St]. With doorFirst false the order is [STREET Main St, DOOR 12].
     */
    private ParsedPath createDoorStreetPath(ParsedPath original, int tokenIndex, String door, String street, boolean doorFirst, boolean primary, Set<String> noscoreDoor) {
        List<ParsedToken> tokenList = original.getParsedTokenList();
        List<ParsedToken> newTokenList = new ArrayList<ParsedToken>();
        for (int i = 0; i < tokenList.size(); i++) {
            if (i != tokenIndex) {
                newTokenList.add(tokenList.get(i));
            } else {
                ParsedToken doorToken = new ParsedToken(Tag.DOOR, door);
                ParsedToken streetToken = new ParsedToken(Tag.STREET, street);
                if (doorFirst) {
                    newTokenList.add(doorToken);
                    newTokenList.add(streetToken);
                } else {
                    newTokenList.add(streetToken);
                    newTokenList.add(doorToken);
                }
            }
        }
        ParsedPath path = new ParsedPath(original.getModule());
        path.setCountryFromKnowledge(original.getCountryFromKnowledge());
        path.setParsedTokenList(newTokenList);
        path.setCountryFromKnowledge(original.getCountryFromKnowledge());
        path.setScore(primary ? DOOR_STREETBODY_PRIMARY_SCORE : DOOR_STREET_PRIMARY_SCORE);
        path.getScoreLog().assign(this.getClass().getSimpleName(), primary ? DOOR_STREETBODY_PRIMARY_SCORE : DOOR_STREET_PRIMARY_SCORE);
        path.setAdminScore(original.getAdminScore());
        if (tokenList.size() == 1) {
            // For a single-token source the multiplier is applied unless the door is second and
            // its lower-case form is in noscoreDoor. A null set never exempts a door.
            if (doorFirst || noscoreDoor == null || !noscoreDoor.contains(StringUtils.lowerCase(door))) {
                path.setScore(path.getScore() * FULL_QUERY_MULTI_TOKENS_BOOST);
                path.getScoreLog().multiply(this.getClass().getSimpleName(), FULL_QUERY_MULTI_TOKENS_BOOST);
            }
        }
        path.addModule("poi_door_street");
        path.setTaggingStatus(original.getTaggingStatus());
        return path;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> ctx, ResponseWrapper<ParserResponse>
            response) {
        // TW is always skipped. CN is skipped unless strict.on.street is set, and light-search
        // requests are skipped in any region.
        if(Region.is(Region.TW)) {
            return true;
        }
        return (Region.is(Region.CN) && !SearchConfig.getConf().getBoolean("strict.on.street")) || request.getRequest().isLightSearch();
    }

    /**
     * True only when the tokens read as one or more streets followed by one or more zips, with
     * country tokens allowed anywhere. [STREET, ZIP, COUNTRY] passes. [ZIP, STREET] fails at the
     * zip, and any door token fails the whole path.
     */
    private boolean isStreetZip(ParsedPath path) {
        boolean street = false;
        boolean zip = false;
        for (ParsedToken token : path.getParsedTokenList()) {
            if (Tag.STREET.equals(token.getTag())) {
                if (zip) {
                    return false;
                }
                street = true;
            } else if (Tag.ZIP.equals(token.getTag())) {
                if (!street) {
                    return false;
                }
                zip = true;
            } else if (Tag.COUNTRY.equals(token.getTag())) {
                //country tokens are ignored
            } else {
                return false;
            }
        }
        return street && zip;
    }


}
