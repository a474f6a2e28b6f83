/*
 * Re-scores exact parsed address paths by checking their tagged tokens with street, POI, door and
 * preposition verifiers, then re-sorts the paths by score. doExecute runs boost and sort on each
 * partition's path list from the context, and then once more on the context's full path list. In
 * boost, all-admin paths get a fixed score, and every other exact path goes through verify, which
 * builds a VerifyResult. A chain of confidence rules then either fixes the model score or
 * multiplies it by four boost factors, and the final score is combinedScore of the model and admin
 * scores. getTokenMatch writes sub-tag types onto brand tokens, and getImportance reads them, so
 * token matching must run before importance.
 */
package com.fenvovel.onebox.parser.commands.contextual;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDetectResponse;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.commands.contextual.ModelBooster.VerifyResult.Importance;
import com.fenvovel.onebox.parser.commands.contextual.ModelBooster.VerifyResult.Pattern;
import com.fenvovel.onebox.parser.commands.contextual.ModelBooster.VerifyResult.TokensMatchType;
import com.fenvovel.onebox.parser.commands.contextual.taggers.DoorVerifier;
import com.fenvovel.onebox.parser.commands.contextual.taggers.POIVerifier;
import com.fenvovel.onebox.parser.commands.contextual.taggers.RuleBasedStreetVerifier;
import com.fenvovel.onebox.parser.commands.contextual.taggers.StreetVerifier;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.datatypes.Partition;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.query.knowledge.parser.Token;
import com.fenvovel.search.commons.parser.TokenType;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyResponse;
import com.fenvovel.query.knowledge.parser.WholeQueryResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @desp: Booster the path which meet the certain pattern
 */
public class ModelBooster extends SearchFlowCommand<ParserRequest, ParserContext, ParserResponse> {
    /**
     * Each partition's list is boosted and sorted on its own first; the full path list then gets
     * the same pass so paths from different partitions are ranked in one ordering.
     */
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        List<List<ParsedPath>> partitionList = contextWrapper.getContext().getPathListByPartition();

        for (List<ParsedPath> pathList : partitionList) {
            boost(pathList, requestWrapper.getRequest(), contextWrapper.getContext());
            sort(pathList);
        }

        //Cross partition boost
        boost(contextWrapper.getContext().getPathList(), requestWrapper.getRequest(), contextWrapper.getContext());
        sort(contextWrapper.getContext().getPathList());

    }

    /**
     * Orders paths by descending score; Collections.sort is stable, so paths with equal scores
     * keep their previous relative order.
     */
    private void sort(List<ParsedPath> pathList) {
        Collections.sort(pathList, new Comparator<ParsedPath>() {
            @Override
            public int compare(ParsedPath o1, ParsedPath o2) {
                if (o1.getScore() > o2.getScore()) {
                    return -1;
                } else if (o1.getScore() < o2.getScore()) {
                    return 1;
                }
                return 0;
            }
        });
    }

    /**
     * Only exact paths are touched; any other path keeps its model score and score unchanged.
     */
    private void boost(List<ParsedPath> pathList, ParserRequest request, ParserContext parserContext) {

        for (ParsedPath path : pathList) {
            if (!path.isExactPath()) {
                continue;
            }
            // An all-admin path skips verification, and its score is set directly rather than
            // through combinedScore, e.g. admin score 0.5 gives model score and score 1.05.
            if (highConfidenceAdmin(path)) {
                //don't need further verify, just fill the model score
                path.setModelScore(2.1 * path.getAdminScore());
                path.setScore(2.1 * path.getAdminScore());
                continue;
            }

            VerifyResult result = verify(path, request, parserContext);

            // The rules are tried in order and the first that holds fixes the model score, so a
            // path that qualifies as a high-confidence POI never reaches the street rules.
            if (highConfidencePOI(result, path)) {
                path.setModelScore(1.01);
            } else if (highConfidenceStreet(result, path)) {
                path.setModelScore(0.99);
            } else if (mediumConfidenceStreet(result, path)) {
                path.setModelScore(0.59);
            } else if (importanceInAdmin(result, path)) {
                path.setModelScore(1.0);
            } else {
                // Product of the four factors, e.g. Tier1 (1.03), two Exact tokens (field score
                // 1.1, token boost 1.3) and NotImportant (1.0) give 1.03 * 1.1 * 1.3 = 1.4729.
                double boost = getPatternBoost(result) * getFieldsBoost(result) * getTokensBoost(result) * getImportanceBoost(result);
                // The boost multiplies the model score already on the path rather than replacing
                // it.
                path.setModelScore(path.getModelScore() * boost);
            }
            path.setScore(combinedScore(path.getModelScore(), path.getAdminScore()));
        }

    }

    /**
     * A medium-confidence street path contains only STREET and exact admin tokens, with at least
     * one STREET; any other tag fails at once.
     */
    private boolean mediumConfidenceStreet(VerifyResult result, ParsedPath parsedPath) {
        List<ParsedToken> parsedTokens = parsedPath.getParsedTokenList();
        int streetIndex = -1;
        for (int i = 0; i < parsedTokens.size(); i++) {
            if (Tag.STREET == parsedTokens.get(i).getTag()) {
                // With several STREET tokens, the last one is the one whose length is checked.
                streetIndex = i;
            } else if (!OneboxTagHelper.isExactAdminTag(parsedTokens.get(i).getTag())) {
                return false;
            }
        }
        if (streetIndex < 0) {
            return false;
        }
        ParsedToken token = parsedTokens.get(streetIndex);
        // The street needs at least two space-separated words or at least 8 characters; "Main St"
        // passes on words and "Hauptstr" passes on length. Because highConfidenceStreet is tried
        // first, this rule only takes streets below its 3-word and 12-character limits.
        if (StringUtils.split(token.getToken(), " ").length < 2 && token.getToken().length() < 8) {
            return false;
        }
        // Every collected match type must be plain Exact; Exact_With_Hyphen also fails this check.
        if (goodMatch(result.tokensMatchType)) {
            return true;
        }
        return false;
    }

    /**
     * Same token rule as mediumConfidenceStreet, with the stricter limit of three words or 12
     * characters.
     */
    private boolean highConfidenceStreet(VerifyResult result, ParsedPath parsedPath) {
        List<ParsedToken> parsedTokens = parsedPath.getParsedTokenList();
        int streetIndex = -1;
        for (int i = 0; i < parsedTokens.size(); i++) {
            if (Tag.STREET == parsedTokens.get(i).getTag()) {
                streetIndex = i;
            } else if (!OneboxTagHelper.isExactAdminTag(parsedTokens.get(i).getTag())) {
                return false;
            }
        }
        if (streetIndex < 0) {
            return false;
        }
        ParsedToken token = parsedTokens.get(streetIndex);
        if (StringUtils.split(token.getToken(), " ").length < 3 && token.getToken().length() < 12) {
            return false;
        }
        if (goodMatch(result.tokensMatchType)) {
            return true;
        }
        return false;
    }

    /**
     * True for an exact path whose tokens are all exact admin tags, except a lone one-word token;
     * "Paris" alone is rejected and "New York" alone is accepted.
     */
    private boolean highConfidenceAdmin(ParsedPath path) {
        if (!path.isExactPath()) {
            return false;
        }
        if (path.getParsedTokenList().size() == 1 && StringUtils.split(path.getParsedTokenList().get(0).getToken(), ' ').length < 2) {
            return false;
        } else {
            for (ParsedToken token : path.getParsedTokenList()) {
                if (!OneboxTagHelper.isExactAdminTag(token.getTag())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same single-brand and length test as the two-argument overload below, but without requiring
     * exact token matches.
     */
    private boolean highConfidencePOI(ParsedPath path) {
        List<ParsedToken> parsedTokens = path.getParsedTokenList();
        if (CollectionUtils.isEmpty(parsedTokens) || parsedTokens.size() != 1) {
            return false;
        }
        ParsedToken token = parsedTokens.get(0);
        if (token.getTag() != Tag.BRAND) {
            return false;
        }
        // A one-word brand must be at least 10 characters long; a brand of two or more words
        // passes at any length.
        if (StringUtils.split(token.getToken(), " ").length < 2 && token.getToken().length() < 10) {
            return false;
        }
        return true;
    }

    /**
     * High confidence needs exactly one token, tagged BRAND, that passes the length test and whose
     * match types are all Exact.
     */
    private boolean highConfidencePOI(VerifyResult result, ParsedPath path) {
        List<ParsedToken> parsedTokens = path.getParsedTokenList();
        if (CollectionUtils.isEmpty(parsedTokens) || parsedTokens.size() != 1) {
            return false;
        }
        ParsedToken token = parsedTokens.get(0);
        if (token.getTag() != Tag.BRAND) {
            return false;
        }
        if (StringUtils.split(token.getToken(), " ").length < 2 && token.getToken().length() < 10) {
            return false;
        }
        if (goodMatch(result.tokensMatchType)) {
            return true;
        }
        return false;
    }


    /**
     * True only when every entry is Exact; an empty list also returns true because the loop finds
     * nothing to reject.
     */
    private boolean goodMatch(List<TokensMatchType> tokensMatchType) {
        for (TokensMatchType type : tokensMatchType) {
            if (type != TokensMatchType.Exact) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds for an Important path made only of BRAND, exact admin and CONJ tokens that contains at
     * least one brand; any other tag, or a path without a brand, returns false.
     */
    private boolean importanceInAdmin(VerifyResult result, ParsedPath path) {
        if (result.importance != Importance.Important) {
            return false;
        }
        boolean brandExist = false;
        boolean adminExist = false;
        for (ParsedToken token : path.getParsedTokenList()) {
            if (token.getTag() == Tag.BRAND) {
                brandExist = true;
            } else if (OneboxTagHelper.isExactAdminTag(token.getTag())) {
                adminExist = true;
            } else if (token.getTag() == Tag.CONJ) {

            } else {
                return false;
            }
        }

        if (brandExist) {
            return true;
        }
        return false;
    }

    /**
     * Important gives 1.3; NotImportant and a null importance both give 1.0.
     */
    private double getImportanceBoost(VerifyResult result) {
        Importance importance = result.importance;
        if (importance == Importance.Important) {
            return 1.3;
        } else if (importance == Importance.NotImportant) {
            return 1.0;
        } else {
            return 1.0;
        }
    }

    /**
     * Averages one weight per match entry, e.g. Exact plus DoorIsZip gives (1.3 + 0.05) / 2 =
     * 0.675; an empty list returns the neutral 1.
     */
    private double getTokensBoost(VerifyResult result) {
        List<TokensMatchType> tokensMatchType = result.tokensMatchType;
        if (CollectionUtils.isEmpty(tokensMatchType)) {
            return 1;
        }
        double score = 0;
        for (TokensMatchType type : tokensMatchType) {
            if (type == TokensMatchType.Exact_With_Hyphen) {
                score += 1.5;
            } else if (type == TokensMatchType.Exact) {
                score += 1.3;
            } else if (type == TokensMatchType.Body) {
                score += 1.2;
            } else if (type == TokensMatchType.WordGram) {
                score += 1.15;
            } else if (type == TokensMatchType.Fuzzy) {
                score += 1.02;
            } else if (type == TokensMatchType.AllTokens) {
                score += 0.9;
            } else if (type == TokensMatchType.BrokeInto2) {
                score += 0.45;
            } else if (type == TokensMatchType.DoorIsZip) {
                score += 0.05;
            } else {
                // SomeTokens and NotMatched both fall through to 0.35.
                score += 0.35;
            }
        }

        return score / tokensMatchType.size();
    }

    private double getFieldsBoost(VerifyResult result) {
        return result.fieldsMatchScore;
    }

    /**
     * Maps the pattern tier to a factor; only Tier5 lowers the score noticeably (0.4), and a null
     * pattern gives 1.0.
     */
    private double getPatternBoost(VerifyResult result) {
        Pattern pattern = result.pattern;
        if (pattern == Pattern.Tier1) {
            return 1.03;
        } else if (pattern == Pattern.Tier2) {
            return 1.02;
        } else if (pattern == Pattern.Tier3) {
            return 1.01;
        } else if (pattern == Pattern.Tier4) {
            return 1.0;
        } else if (pattern == Pattern.Tier5) {
            return 0.4;
        } else {
            return 1.0;
        }

    }

    /**
     * Steps must run in this order: getTokenMatch sets the sub-tag types that getImportance reads,
     * and the field score is computed from the match list.
     */
    private VerifyResult verify(ParsedPath path, ParserRequest request, ParserContext parserContext) {
        VerifyResult result = new VerifyResult();
        result.pattern = getPattern(path);
        result.tokensMatchType = getTokenMatch(path, request, parserContext);
        result.importance = getImportance(path);
        result.fieldsMatchScore = getFieldScore(result.tokensMatchType, path);
        return result;
    }

    /**
     * Maps the average per-entry weight (0 to 1.3) onto 0.5 to 1.28: a lone SomeTokens gives 0.5,
     * all Exact gives 0.5 + 0.6 * 1 = 1.1, and an empty list returns 1.
     */
    private double getFieldScore(List<TokensMatchType> tokensMatchTypes, ParsedPath path) {
        if (CollectionUtils.isEmpty(tokensMatchTypes)) {
            return 1;
        }
        int tokenSize = tokensMatchTypes.size();
        double i = 0;
        for (TokensMatchType type : tokensMatchTypes) {
            if (type == TokensMatchType.Exact_With_Hyphen) {
                i += 1.3;
            } else if (type == TokensMatchType.Exact || type == TokensMatchType.Body) {
                i += 1;
            } else if (type == TokensMatchType.WordGram) {
                i += 0.6;
            } else if (type == TokensMatchType.Fuzzy) {
                i += 0.4;
            } else if (type == TokensMatchType.AllTokens) {
                i += 0.2;
            } else if (type == TokensMatchType.BrokeInto2) {
                i += 0.3;
            } else if (type == TokensMatchType.DoorIsZip) {
                i += 0.05;
            } else {
                //0
            }
        }

        // Types without a weight, such as SomeTokens and NotMatched, add 0 to the sum but still
        // count in tokenSize, which pulls the average down.
        return 0.5 + 0.6 * (i / (double) tokenSize);

    }

    /**
     * Usually adds one entry per STREET, XSTREET, BRAND, DOOR or CONJ token; other tags such as
     * admin add none, so the list can be shorter than the token list.
     */
    private List<TokensMatchType> getTokenMatch(ParsedPath path, ParserRequest request, ParserContext parserContext) {
        List adminCenters = path.getAdminCenters();
        double lat = request.getLat();
        double lon = request.getLon();
        List<TokensMatchType> tokensMatchTypes = new ArrayList<>();
        for (int i = 0; i < path.getParsedTokenList().size(); i++) {
            ParsedToken token = path.getParsedTokenList().get(i);
            if (token.getTag() == Tag.STREET || token.getTag() == Tag.XSTREET) {
                // When the street and the next admin token verify together as one street, both
                // tokens get BrokeInto2 and i++ skips the admin token.
                if (streetContainsAdmin(token, i, path, request)) {
                    tokensMatchTypes.add(TokensMatchType.BrokeInto2);
                    tokensMatchTypes.add(TokensMatchType.BrokeInto2);
                    i++;
                } else {

                    TokensMatchType type = TokensMatchType.SomeTokens;
                    // The type stays SomeTokens when the verifier returns no response; a geocoding
                    // hit makes it Exact, and with no hit an exact-match token falls back to
                    // AllTokens.
                    ResponseWrapper responseWrapper = StreetVerifier.getInstance().verify(token.getToken(), path, request);
                    if (responseWrapper != null && responseWrapper.getResponse() != null) {
                        if (((GeoCodingDetectResponse) responseWrapper.getResponse()).getTotalNumber() > 0) {
                            type = TokensMatchType.Exact;
                            // A German hyphenated street that also verifies is upgraded to the
                            // highest weight.
                            if (RuleBasedStreetVerifier.getInstance().dashStreetInGerman(path, token.getToken())) {
                                type = TokensMatchType.Exact_With_Hyphen;
                            }
                        } else if (token.isExactMatch()) {
                            type = TokensMatchType.AllTokens;
                        }
                    }
                    tokensMatchTypes.add(type);
                }
            } else if (token.getTag() == Tag.BRAND) {
                // A brand followed by a STREET token that verifies together with it as a street is
                // treated the same way as a street absorbing an admin token.
                if (streetContainsPOI(token, i, path, request)) {
                    tokensMatchTypes.add(TokensMatchType.BrokeInto2);
                    tokensMatchTypes.add(TokensMatchType.BrokeInto2);
                    i++;
                } else {
                    TokensMatchType type = TokensMatchType.SomeTokens;
                    WholeQueryIdentifyResponse response = POIVerifier.getInstance().verify(token.getToken(), path.getCountryFromKnowledge(), lat, lon, request.getLocationContext(), adminCenters);
                    // Stores the POI sub-tag on the token itself; getImportance later reads it
                    // from there.
                    token.setSubTagType(getSubTagType(response));
                    type = getMatchType(response);
                    tokensMatchTypes.add(type);
                }
            } else if (token.getTag() == Tag.DOOR) {
                // The door verifier result is only used in the final branch, once the switched and
                // zip cases are ruled out.
                boolean doorMatch = DoorVerifier.match(path.getCountryFromKnowledge(), token.getToken());

                // For a switched door and street, the street's entry (when the street precedes the
                // door) is downgraded to SomeTokens, or a new entry is added for the street that
                // follows, and the door adds its own SomeTokens, so both tokens score low.
                if (doorStreetSwitched(token, i, path, request)) {
                    if (i > 0 && path.getParsedTokenList().get(i - 1).getTag() == Tag.STREET) {
                        tokensMatchTypes.set(tokensMatchTypes.size() - 1, TokensMatchType.SomeTokens);
                    } else {
                        tokensMatchTypes.add(TokensMatchType.SomeTokens);
                    }
                    tokensMatchTypes.add(TokensMatchType.SomeTokens);
                } else if (isZip(token, path, request, parserContext)) {
                    tokensMatchTypes.add(TokensMatchType.DoorIsZip);
                } else {
                    tokensMatchTypes.add(doorMatch ? TokensMatchType.Exact : TokensMatchType.NotMatched);
                }
            } else if (token.getTag() == Tag.CONJ) {
                boolean conjMatch = PreposistionVerifier.match(path.getCountryFromKnowledge(), token.getToken());
                tokensMatchTypes.add(conjMatch ? TokensMatchType.Exact : TokensMatchType.NotMatched);
            }
        }
        return tokensMatchTypes;
    }

    /**
     * Builds the set of ZIP token texts from the context's full path list and checks the door text
     * for exact string equality.
     */
    private boolean isZip(ParsedToken token, ParsedPath path, ParserRequest request, ParserContext parserContext) {
        if (token == null || token.getToken() == null) {
            return false;
        }
        Set<String> zips = new HashSet<>();
        List<ParsedPath> parsedPathList = parserContext.getPathList();
        if (parsedPathList == null) {
            return false;
        }
        for (ParsedPath parsedPath : parsedPathList) {
            if (parsedPath.getParsedTokenList() == null) {
                continue;
            }
            for (ParsedToken parsedToken : parsedPath.getParsedTokenList()) {
                if (parsedToken.getTag() == Tag.ZIP) {
                    zips.add(parsedToken.getToken());
                    // Only the first ZIP token of each path is collected.
                    break;
                }
            }
        }

        return zips.contains(token.getToken());
    }

    /**
     * Applies only in the EU and TR regions: a non-numeric door next to a purely numeric STREET
     * token suggests the two tags are swapped, e.g. door "Main" beside street "25" returns true.
     */
    private boolean doorStreetSwitched(ParsedToken token, int i, ParsedPath path, ParserRequest request) {
        if (Region.getCurrentRegion() != Region.EU && Region.getCurrentRegion() != Region.TR) {
            return false;
        }
        if (path.getParsedTokenList().size() < 2) {
            return false;
        }
        if (StringUtils.isNumeric(token.getToken().trim())) {
            return false;
        }
        String streetName = null;
        // The preceding token is checked first, so a STREET on both sides resolves to the one
        // before the door.
        if (i > 0 && path.getParsedTokenList().get(i - 1).getTag() == Tag.STREET) {
            streetName = path.getParsedTokenList().get(i - 1).getToken();

        } else if (i < path.getParsedTokenList().size() - 1 && path.getParsedTokenList().get(i + 1).getTag() == Tag.STREET) {
            streetName = path.getParsedTokenList().get(i + 1).getToken();
        }
        if (streetName == null) {
            return false;
        }
        if (StringUtils.isNumeric(streetName.trim())) {
            return true;
        }
        return false;
    }

    /**
     * Applies only to a brand directly followed by a STREET token in a path with a Spanish,
     * Italian, French or German partition; the two are then checked as one street name.
     */
    private boolean streetContainsPOI(ParsedToken token, int i, ParsedPath path, ParserRequest request) {
        if (i >= path.getParsedTokenList().size() - 1) {
            return false;
        }

        if (path.getParsedTokenList().get(i + 1).getTag() != Tag.STREET) {
            return false;
        }


        List<Partition> partitions = path.getPartitions();
        if (partitions == null) {
            return false;
        }

        boolean crossLanguage = false;
        for (Partition partition : partitions) {
            if (partition.getLang() == ACLanguage.SPANISH || partition.getLang() == ACLanguage.ITALIAN || partition.getLang() == ACLanguage.FRENCH || partition.getLang() == ACLanguage.GERMAN) {
                crossLanguage = true;
                break;
            }
        }

        if (!crossLanguage) {
            return false;
        }


        if (isStreet(token, path.getParsedTokenList().get(i + 1), path, request)) {
            return true;
        }
        return false;
    }

    /**
     * Verifies the query text from the first occurrence of token1 through the end of token2, which
     * keeps the original separator text; e.g. query "Via Roma 5" with "Via" and "Roma" gives "Via
     * Roma". If either token is not found, the two are joined with a single space.
     */
    private boolean isStreet(ParsedToken token1, ParsedToken token2, ParsedPath path, ParserRequest request) {
        String query = request.getQuery();
        String token1Str = token1.getToken();
        String token2Str = token2.getToken();
        int token1Offset = StringUtils.indexOf(query, token1Str);
        int token2Offset = StringUtils.indexOf(query, token2Str);
        String streetCandidate = token1Str + " " + token2Str;
        if (token1Offset >= 0 && token2Offset >= 0) {
            streetCandidate = StringUtils.substring(query, token1Offset, token2Offset + token2Str.length());
        }
        ResponseWrapper responseWrapper = StreetVerifier.getInstance().verify(streetCandidate, path, request);
        if (StreetVerifier.getInstance().getScore(responseWrapper) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Like streetContainsPOI, but the next token must be an exact admin tag, and only Spanish,
     * Italian or French partitions qualify; German does not.
     */
    private boolean streetContainsAdmin(ParsedToken token, int i, ParsedPath path, ParserRequest request) {
        if (i >= path.getParsedTokenList().size() - 1) {
            return false;
        }

        if (!OneboxTagHelper.isExactAdminTag(path.getParsedTokenList().get(i + 1).getTag())) {
            return false;
        }

        List<Partition> partitions = path.getPartitions();
        if (partitions == null) {
            return false;
        }
        boolean crossLanguage = false;
        for (Partition partition : partitions) {
            if (partition.getLang() == ACLanguage.SPANISH || partition.getLang() == ACLanguage.ITALIAN || partition.getLang() == ACLanguage.FRENCH) {
                crossLanguage = true;
                break;
            }
        }

        if (!crossLanguage) {
            return false;
        }
        String streetStr = token.getToken() + " " + path.getParsedTokenList().get(i + 1).getToken();

        // The admin token is removed from the path while the verifier sees it, then put back at
        // the same index, so getTokenMatch's loop indices stay valid afterwards.
        ParsedToken removedToken = path.getParsedTokenList().remove(i + 1);
        ResponseWrapper responseWrapper = StreetVerifier.getInstance().verify(streetStr, path, request);
        path.getParsedTokenList().add(i + 1, removedToken);
        if (responseWrapper != null && responseWrapper.getResponse() != null && ((GeoCodingDetectResponse) responseWrapper.getResponse()).getTotalNumber() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Scans the results in order: a non-fuzzy result scoring 0.03 or more returns Exact at once,
     * and a lower-scoring non-fuzzy result sets WordGram. A fuzzy result sets Fuzzy only while
     * nothing else has been found, so [fuzzy, 0.01] and [0.01, fuzzy] both end as WordGram.
     */
    private TokensMatchType getMatchType(WholeQueryIdentifyResponse response) {
        if (response == null || CollectionUtils.isEmpty(response.getResults())) {
            return TokensMatchType.SomeTokens;
        }
        TokensMatchType finalType = TokensMatchType.SomeTokens;
        for (WholeQueryResult result : response.getResults()) {
            if (CollectionUtils.isNotEmpty(result.getTokens())) {
                if (result.getTokens().get(0).isFuzzy()) {
                    if (finalType == TokensMatchType.SomeTokens)
                        finalType = TokensMatchType.Fuzzy;
                    continue;
                }

                if (result.getScore() >= 0.03) {
                    return TokensMatchType.Exact;
                } else if (result.getScore() < 0.03) {
                    finalType = TokensMatchType.WordGram;
                }
            }
        }
        return finalType;
    }

    /**
     * Returns the first CATEGORY, TOP_BRAND, TOP_QUERY or LANDMARK type found. Failing that, it
     * returns POI_NAME if any result had it, otherwise UNKNOWN; only each result's first token is
     * read.
     */
    private TokenType getSubTagType(WholeQueryIdentifyResponse response) {
        if (response == null || CollectionUtils.isEmpty(response.getResults())) {
            return TokenType.UNKNOWN;
        }
        TokenType finalType = TokenType.UNKNOWN;
        for (WholeQueryResult result : response.getResults()) {
            if (CollectionUtils.isNotEmpty(result.getTokens())) {
                TokenType type = result.getTokens().get(0).getType();
                if (type == null) {
                    continue;
                }
                if (type == TokenType.CATEGORY || type == TokenType.TOP_BRAND || type == TokenType.TOP_QUERY || type == TokenType.LANDMARK) {
                    return type;

                } else if (type == TokenType.POI_NAME) {
                    finalType = type;
                }
            }
        }
        return finalType;
    }

    /**
     * Tags other than DOOR, STREET, XSTREET and BRAND are ignored here, so admin tokens never
     * change the tier.
     */
    private Pattern getPattern(ParsedPath path) {
        List<ParsedToken> tokenList = path.getParsedTokenList();
        boolean doorExist = false;
        boolean streetExist = false;
        boolean poiExist = false;
        boolean xstreetExist = false;
        for (ParsedToken token : tokenList) {
            if (token.getTag() == Tag.DOOR) {
                doorExist = true;
            } else if (token.getTag() == Tag.STREET) {
                streetExist = true;
            } else if (token.getTag() == Tag.XSTREET) {
                xstreetExist = true;
            } else if (token.getTag() == Tag.BRAND) {
                poiExist = true;
            }
        }

        // Tier1 is a street alone or a brand alone.
        if ((streetExist && !doorExist && !poiExist && !xstreetExist) ||
                (!streetExist && !doorExist && poiExist && !xstreetExist)) {
            return Pattern.Tier1;
        } else if ((streetExist && doorExist && !poiExist && !xstreetExist) ||
                (streetExist && !doorExist && !poiExist && xstreetExist)) {
            return Pattern.Tier2;
        } else if ((streetExist && poiExist && !doorExist && poiIsNumber(path))) {
            return Pattern.Tier5;
        } else if ((streetExist && poiExist && !doorExist && !xstreetExist)) {
            return Pattern.Tier3;
        } else {
            return Pattern.Tier4;
        }

    }

    /**
     * True if any BRAND token consists only of digits.
     */
    private boolean poiIsNumber(ParsedPath path) {
        for (ParsedToken token : path.getParsedTokenList()) {
            if (token.getTag() == Tag.BRAND && StringUtils.isNumeric(token.getToken())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A path is Important when any token carries one of the four high-value sub-tag types; within
     * this class only brand tokens receive a sub-tag, set in getTokenMatch.
     */
    private Importance getImportance(ParsedPath path) {
        if (CollectionUtils.isEmpty(path.getParsedTokenList())) {
            return Importance.NotImportant;
        }
        for (ParsedToken token : path.getParsedTokenList()) {
            TokenType type = token.getSubTagType();
            if (type == TokenType.CATEGORY || type == TokenType.TOP_BRAND || type == TokenType.TOP_QUERY || type == TokenType.LANDMARK) {
                return Importance.Important;
            }
        }
        return Importance.NotImportant;
    }


    /**
     * Holds one path's verification results; verify fills every field before boost reads them.
     */
    static class VerifyResult {
        List<TokensMatchType> tokensMatchType;
        Importance importance;
        Pattern pattern;
        double fieldsMatchScore;

        enum Importance {
            Important, NotImportant
        }


        /**
         * Each value is weighted in both getTokensBoost and getFieldScore.
         */
        enum TokensMatchType {
            Exact_With_Hyphen, Exact, Body, WordGram, AllTokens, SomeTokens, Fuzzy, NotMatched, BrokeInto2, DoorIsZip
        }

        /**
         * Each tier is turned into a factor by getPatternBoost.
         */
        enum Pattern {
            Tier1, Tier2, Tier3, Tier4, Tier5
        }
    }


    /**
     * Equals (1 + model) * (1 + admin) - 1, e.g. model 1.0 and admin 0.5 give 1.0 + 0.5 + 0.5 =
     * 2.0.
     */
    private static double combinedScore(double modelScore, double adminScore) {
        return modelScore + adminScore + adminScore * modelScore;
    }
}
