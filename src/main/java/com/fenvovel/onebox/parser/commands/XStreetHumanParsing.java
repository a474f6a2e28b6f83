/*
 * Derives cross-street, brand, street and door-plus-street readings from the one vague token of
 * each candidate address path, and stores them as new candidate paths. doExecute sends each path
 * in the context, and sometimes the init path, through parseXStreet. parseXStreet goes on only
 * when the token contains a cross-street mark for the path's countries. It then tries a Lucene
 * special-index lookup for a brand or street reading, and only if that finds nothing does it split
 * the token into two streets checked by StreetVerifier. xStreetExist computes a score bonus into a
 * field, and parseXStreet reads that field right after the call, so the two must stay in that
 * order.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDetectType;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.config.ModelConfig;
import com.fenvovel.onebox.parser.config.SchemaConfig;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.maxent.Parser;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.onebox.parser.utils.PathUtils;
import com.fenvovel.onebox.parser.utils.StreetVerifier;
import com.fenvovel.onebox.parser.utils.XStreetParserHelper;
import com.fenvovel.onebox.parser.utils.XStreetSplit;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberIdentifier;
import com.fenvovel.unifiedsearch.common.TokenUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;

public class XStreetHumanParsing extends AbstractParserCommand {

    /**
     * Only the first two splits that Split2XStreet returns are verified in parseXStreet; any later
     * splits are ignored.
     */
    private static int MAX_DETECT_CNT = 2;
    /**
     * Holds the bonus from the most recent successful xStreetExist call and is added to the
     * cross-street path built right after it. The value stays set between calls and requests.
     */
    private double streetTypeMatchBonus = 0.0d;

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> requestWrapper,
            ResponseWrapper<ParserResponse> response) {
        // Light searches and the KR region skip this command whatever the model configuration
        // says.
        if (request.getRequest().isLightSearch() || Region.is(Region.KR)){
            return true;
        }

        // In every other case the command runs only when the current region's model has a special
        // index, which the brand/street lookup reads.
        if (ModelConfig.getInstance().hasSpecialIndexForRegion(Region.getCurrentRegion())) {
            return false;
        } else {
            return true;
        }
        
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> response) throws SearchFlowException {

        ParserRequest parserRequest = request.getRequest();
        ParserContext context = contextWrapper.getContext();
        List<ParsedPath> pathList = context.getPathList();

        List<ParsedPath> autoPathList = new ArrayList<>();

        // Each path's derived readings are added first. The original path follows them when
        // nothing was derived, or always in CN, so outside CN a path with readings is replaced by
        // them.
        for (ParsedPath parsedPath : pathList) {
            List<ParsedPath> newPathList = parseXStreet(parserRequest, context, parsedPath);
            autoPathList.addAll(newPathList);

            if (CollectionUtils.isEmpty(newPathList) || Region.is(Region.CN)) {
                autoPathList.add(parsedPath);
            }
        }

        ParsedPath initPath = context.getInitPath();
        // The init path contributes only its derived readings and is never added itself.
        if (needToProcessInitPath(pathList, initPath)) {
            autoPathList.addAll(parseXStreet(parserRequest, context, addCountry(initPath)));
        }

        // Later commands see only the rebuilt list, so any path not added above is dropped.
        context.setPathList(autoPathList);

        log(context, autoPathList);
    }

    /**
     * In CN only, copies the init path with a COUNTRY token "CHN" inserted when it has ADMIN,
     * STATE, CITY or LOCALITY tokens and no COUNTRY token; in every other case the same path is
     * returned.
     */
    private ParsedPath addCountry(ParsedPath initPath) {
        if (!Region.is(Region.CN)) {
            return initPath;
        }

        List<ParsedToken> tokenList = initPath.getParsedTokenList();
        boolean hasCountry = false;
        int lastPlaceIndex = 0;
        for (ParsedToken parsedToken : tokenList) {
            switch (parsedToken.getTag()) {
            case COUNTRY:
                hasCountry = true;
                break;
            case ADMIN:
            case STATE:
            case CITY:
            case LOCALITY:
                // This counts place tokens over the whole list, and the count is used as the
                // insert position. For example [CITY, LOCALITY, UNKNOWN] gives 2, so "CHN" goes in
                // just before UNKNOWN.
                lastPlaceIndex++;
            default:
                break;
            }
        }

        if (lastPlaceIndex == 0 || hasCountry) {
            return initPath;
        }

        // The copy gets module "xstreet" and keeps the source path's score, admin score, model and
        // knowledge data.
        ParsedPath newPath = new ParsedPath("xstreet");
        List<ParsedToken> newTokenList = new ArrayList<>();
        newTokenList.addAll(initPath.getParsedTokenList());
        newTokenList.add(lastPlaceIndex, new ParsedToken(Tag.COUNTRY, "CHN"));
        newPath.setParsedTokenList(newTokenList);
        newPath.setKnowledgeContext(initPath.getKnowledgeContext());
        newPath.setCountryFromKnowledge(initPath.getCountryFromKnowledge());
        newPath.setModelName(initPath.getModelName());
        newPath.setScore(initPath.getScore());
        newPath.setAdminScore(initPath.getAdminScore());
        newPath.setTaggingStatus(initPath.getTaggingStatus());
        return newPath;
    }

    /**
     * Exact paths and tokens without a cross-street mark yield an empty list. Index-backed brand
     * or street readings take priority over street splits, and the result is never null.
     */
    private List<ParsedPath> parseXStreet(ParserRequest parserRequest, ParserContext context, ParsedPath parsedPath) {
        if (parsedPath.isExactPath()) {
            return new ArrayList<>();
        }

        boolean shouldContinueDetect = false;

        // The same country filter drives mark detection here and the split helper built later in
        // the fallback.
        List<ACCountry> countryFilter = PathUtils.getCountryFilter(parsedPath, context);
        if (containsXMark(parsedPath, countryFilter, parserRequest.getLocale())) {
            shouldContinueDetect = true;
        }

        if (!shouldContinueDetect) {
            return new ArrayList<ParsedPath>();
        }

        List<ParsedPath> pathList = parseBrandAndStreet(parserRequest, context, parsedPath);
        if (CollectionUtils.isNotEmpty(pathList)) {
            return pathList;
        }

        List<ParsedPath> pathList2 = parseXStreet(parsedPath, parserRequest, context);
        if(pathList2 == null){
            return new ArrayList<ParsedPath>();
        }
        return pathList2;
    }
    
    /**
     * The init path is processed only when it is not already in the list, has exactly one vague
     * token of an accepted tag, and no path came from a module whose name contains "szm".
     */
    private boolean needToProcessInitPath(List<ParsedPath> pathList, ParsedPath initPath) {
        if (pathList.contains(initPath)) {
            return false;
        }

        if (!validPattern(initPath)) {
            return false;
        }

        return !throughSZMParsing(pathList);
    }

    private boolean validPattern(ParsedPath parsedPath) {
        List<Tag> tags = getVagueTags(parsedPath);
        // Zero or several non-exact tokens reject the path; the one token left must carry one of
        // the four tags below.
        if (CollectionUtils.size(tags) != 1) {
            return false;
        }
        Tag tag = tags.get(0);
        return tag == Tag.UNKNOWN || tag == Tag.DOORSTREETXSTREET || tag == Tag.BRANDDOORSTREETXSTREET
                || tag == Tag.ADDRESS;
    }

    /**
     * Collects the tags of tokens that OneboxTagHelper does not treat as exact, keeping token
     * order and duplicates.
     */
    private List<Tag> getVagueTags(ParsedPath parsedPath) {
        List<Tag> tags = new ArrayList<>();
        for (ParsedToken token : parsedPath.getParsedTokenList()) {
            if (!OneboxTagHelper.isExactTag(token.getTag())) {
                tags.add(token.getTag());
            }
        }
        return tags;
    }

    private boolean throughSZMParsing(List<ParsedPath> pathList) {
        for (ParsedPath path : pathList) {
            if (StringUtils.contains(path.getModule(), "szm")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs only paths whose module contains "xstreet", to STimer and to the context log map under
     * this class name; nothing is written when there are none.
     */
    private void log(ParserContext context, List<ParsedPath> pathList) {
        List<ParsedPath> list = new ArrayList<>();
        if (pathList == null || pathList.isEmpty()) {
            return;
        }
        for (ParsedPath path : pathList) {
            if (StringUtils.contains(path.getModule(), "xstreet")) {
                list.add(path);
            }
        }
        if (list.isEmpty()) {
            return;
        }
        STimer.verbose(getClass().getName(), list.toString());
        context.getLogMap().put(getClass().getName(), list.toString());
    }

    /**
     * Tries each parser PathUtils returns that has a special index, in iteration order, and
     * returns the first non-empty result. The empty fallback list is immutable.
     */
    private List<ParsedPath> parseBrandAndStreet(ParserRequest parserRequest, ParserContext context,
            ParsedPath parsedPath) {
        for (Parser parser : PathUtils.getParserSet(parsedPath, context, parserRequest.getLocale())) {
            if (!parser.getModelSetting().hasSpecialIndex()) {
                continue;
            }
            List<ParsedPath> pathList = parseBrandAndStreet(parsedPath, parser.getSpeicalIndexReader(),
                    parser.getModelName());
            if (CollectionUtils.isNotEmpty(pathList)) {
                return pathList;
            }
        }
        return Collections.emptyList();
    }
    
    /**
     * Checks the first vague token against the model's POI field (BRAND reading) and street field
     * (STREET reading). Both readings can be returned, and a null reader gives none.
     */
    private List<ParsedPath> parseBrandAndStreet(ParsedPath parsedPath, IndexReader reader, String modelName) {
        if (reader == null) {
            return Collections.emptyList();
        }

        List<ParsedPath> list = new ArrayList<>();
        int needParseIndex = getTokenIndexNeedParse(parsedPath);
        Tag tag = parsedPath.getParsedTokenList().get(needParseIndex).getTag();

        if (tag == Tag.BRANDDOORSTREETXSTREET || tag == Tag.UNKNOWN) {
            String token = parsedPath.getParsedTokenList().get(needParseIndex).getToken();
            // Only BRANDDOORSTREETXSTREET or UNKNOWN tokens can become a brand; the street check
            // also accepts DOORSTREETXSTREET and ADDRESS.
            if (existInSpecialIndex(reader, SchemaConfig.getInstance().getXMarkPoiFieldNameByModel(modelName), token)) {
                list.add(createNewPath(parsedPath, needParseIndex, Tag.BRAND));
            }
        }

        if (tag == Tag.BRANDDOORSTREETXSTREET || tag == Tag.UNKNOWN || tag == Tag.DOORSTREETXSTREET
                || tag == Tag.ADDRESS) {
            String token = parsedPath.getParsedTokenList().get(needParseIndex).getToken();
            if (existInSpecialIndex(reader, SchemaConfig.getInstance().getXMarkStreetFieldNameByModel(modelName),
                    token)) {
                list.add(createNewPath(parsedPath, needParseIndex, Tag.STREET));
                // The token must start with digits, then spaces or commas, then at least ten more
                // characters. "12 Main Street North" matches, so the street reading's score is
                // raised from 0 to 2 and the original path is kept next to it.
                if (token.matches("\\d+[\\s,]+.{10,}")) {
                    list.get(list.size() - 1).setScore(2d);
                    list.get(list.size() - 1).getScoreLog().assign(getClass().getSimpleName(), 2d);
                    list.add(parsedPath);
                }
            }
        }

        return list;
    }

    /**
     * Returns the index of the first token tagged BRANDDOORSTREETXSTREET, DOORSTREETXSTREET,
     * ADDRESS or UNKNOWN, or -1 when no token has one of these tags.
     */
    private int getTokenIndexNeedParse(ParsedPath parsedPath) {
        for (int i = 0; i < parsedPath.getParsedTokenList().size(); i++) {
            Tag tag = parsedPath.getParsedTokenList().get(i).getTag();
            if (tag == Tag.BRANDDOORSTREETXSTREET
                    || tag == Tag.DOORSTREETXSTREET
                    || tag == Tag.ADDRESS
                    || tag == Tag.UNKNOWN) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true when the analyzed value occurs as a term in the field of at least one document.
     * A null normalization or an I/O error counts as absent.
     */
    private boolean existInSpecialIndex(IndexReader reader, String fieldName, String value) {
        String normalizedName = getNormalizedName(fieldName, value);
        
        if (normalizedName == null) {
            return false;
        }
        
        Term term = new Term(fieldName, normalizedName);
        try {
            return reader.docFreq(term) > 0;
        } catch (IOException e) {
            return false;
        }

    }

    /**
     * Runs the value through the schema analyzer for the field and joins the resulting tokens with
     * single spaces, so multi-token values are looked up as one term. Returns null on I/O failure.
     */
    private String getNormalizedName(String fieldName, String nameDisplay) {
        Analyzer analyzer = SchemaConfig.getInstance().getAnalyzer();
        String nameNormalized = null;
        try {
            List<String> tokenList = TokenUtility.getTokens(fieldName, nameDisplay, analyzer);
            StringBuilder sb = new StringBuilder();
            for (String token : tokenList) {
                sb.append(token).append(' ');
            }
            nameNormalized = sb.toString().trim();
        } catch (IOException e) {
            return null;
        }
        return nameNormalized;
    }

    /**
     * Builds a copy of the path in which the token at needParseIndex becomes a new token with the
     * given tag. The other tokens are the same objects as in the source, and the score starts at 0
     * and is logged.
     */
    private ParsedPath createNewPath(ParsedPath parsedPath, int needParseIndex, Tag tag) {
        List<ParsedToken> list = new ArrayList<>();
        for (int i = 0; i < parsedPath.getParsedTokenList().size(); i++) {
            if (i != needParseIndex) {
                list.add(parsedPath.getParsedTokenList().get(i));
            } else {
                list.add(new ParsedToken(tag, parsedPath.getParsedTokenList().get(i).getToken()));
            }
        }
        list.get(needParseIndex).setTag(tag);
        ParsedPath newPath = new ParsedPath("xstreet");
        newPath.setParsedTokenList(list);
        newPath.setKnowledgeContext(parsedPath.getKnowledgeContext());
        newPath.setCountryFromKnowledge(parsedPath.getCountryFromKnowledge());
        newPath.setModelName(parsedPath.getModelName());
        newPath.setScore(0d);
        newPath.getScoreLog().assign(getClass().getSimpleName(), 0d);
        newPath.setAdminScore(parsedPath.getAdminScore());
        newPath.setTaggingStatus(parsedPath.getTaggingStatus());
        return newPath;

    }

    private List<ParsedPath> parseXStreet(ParsedPath path, ParserRequest request, ParserContext context) {
        // A -1 index means the path has no vague token, so there is nothing to split.
        int needParseIndex = getTokenIndexNeedParse(path);
        if (needParseIndex < 0) {
            return Collections.emptyList();
        }

        List<ACCountry> countryFilter = PathUtils.getCountryFilter(path, context);
        
        ACLanguage language = null;
        Locale locale = request.getLocale();
        if (locale != null){
            // A null locale leaves the language null, which the helper receives as is.
            language = ACLanguage.parse(locale.getLanguage());
        }
        
        XStreetParserHelper parserHelper = getXStreetParserHelper(countryFilter, language);
        // Splits only the vague token's text into street and cross-street candidates; the helper
        // is non-null here because containsXMark already built one from the same filter.
        List<XStreetSplit> splitList = parserHelper.Split2XStreet(path.getParsedTokenList().get(needParseIndex).getToken());
        List<ParsedPath> list = new ArrayList<>();
        for (int i = 0; i < splitList.size() && i < MAX_DETECT_CNT; i++) {
            XStreetSplit split = splitList.get(i);
            // For each verified split this can add up to three paths: the cross-street path, a
            // door-plus-street path, and the original path.
            if (xStreetExist(request, path, split)) {
                // The flag is false only for a known no-space language, and true when the language
                // is null.
                ParsedPath newPath = parserHelper.createXStreetPath(path, needParseIndex, split, !(language != null && language.isNoSpaceLanguage()));
                if (newPath != null) {
                    // The bonus comes from the xStreetExist call just above, so it matches this
                    // split's two street types.
                    newPath.setScore(newPath.getScore() + streetTypeMatchBonus);
                    list.add(newPath);
                }
                // Depends only on the token text, not on the split, so every verified split
                // rebuilds the same door path.
                ParsedPath doorPath = createDoorStreetPath(path, needParseIndex);
                if (doorPath != null) {
                    list.add(doorPath);
                }
                // When either street side is a door number for any country in the filter, the
                // original path stays as an alternative.
                if (isLikeStreetDoor(split.getStreet(), countryFilter, locale) || isLikeStreetDoor(split.getxStreet(), countryFilter, locale)) {
                    list.add(path);
                }
            }
        }
        return list;
    }

    /**
     * Outside KR this defers entirely to StreetVerifier; in KR, values made only of digits and
     * hyphens are rejected before lookup.
     */
    private boolean streetExist(ParserRequest request, ParsedPath path, String street) {
        if (Region.is(Region.KR) && !looksLikeKoreanStreet(street)) {
            return false;
        }
        return StreetVerifier.getInstance().streetExist(street, path, request);
    }
    
    /**
     * Both sides must be found with a type other than UNKNOWN, and the street is checked first, so
     * the cross-street lookup is skipped when it fails. Only on success is the bonus field
     * replaced.
     */
    private boolean xStreetExist(ParserRequest request, ParsedPath path, XStreetSplit split) {
        GeoCodingDetectType streetType = StreetVerifier.getInstance().findStreet(request, path, split.getStreet());
        if (null == streetType || GeoCodingDetectType.UNKNOWN == streetType) {
            return false;
        }

        GeoCodingDetectType xStreetType = StreetVerifier.getInstance().findStreet(request, path, split.getxStreet());
        if (null == xStreetType || GeoCodingDetectType.UNKNOWN == xStreetType) {
            return false;
        }
        
        List<GeoCodingDetectType> detectTypeList = Arrays.asList(streetType, xStreetType);
        streetTypeMatchBonus = StreetVerifier.getInstance().calculateExtraBonusAccordDetect(detectTypeList);
        return true;
    }

    public static boolean looksLikeKoreanStreet(String str) {
        return !isAllDigit(str);
    }

    /**
     * Counts digits and hyphens as numeric, so "12-3" gives true and "12a" gives false. An empty
     * string also gives true, making looksLikeKoreanStreet("") false.
     */
    public static boolean isAllDigit(String str) {
        boolean b = true;
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c) && c != '-') {
                b = false;
                break;
            }
        }
        return b;
    }
    
    /**
     * Returns true when DoorNumberIdentifier accepts the string for at least one country in the
     * filter; an empty filter gives false.
     */
    private boolean isLikeStreetDoor(String street, Collection<ACCountry> countryFilter, Locale locale) {
        for (ACCountry country : countryFilter) {
            if (DoorNumberIdentifier.isDoorNumber(street, locale, country)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The whole token must match: digits, then spaces or commas, then 1 to 20 characters. For
     * "221, Baker St" the single token becomes DOOR "221" followed by STREET "Baker St", with
     * score 2. Otherwise null is returned.
     */
    private ParsedPath createDoorStreetPath(ParsedPath parsedPath, int needParseIndex) {
        List<ParsedToken> list = parsedPath.getParsedTokenList();
        String needParseStr = list.get(needParseIndex).getToken();
        Pattern p = Pattern.compile("(\\d+)([\\s,]+)(.{1,20})");
        Matcher m = p.matcher(needParseStr);
        if (!m.matches()) {
            return null;
        }

        List<ParsedToken> newTags = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (i != needParseIndex) {
                newTags.add(list.get(i));
            } else {
                ParsedToken doorToken = new ParsedToken(Tag.DOOR, m.group(1));
                ParsedToken streetToken = new ParsedToken(Tag.STREET, m.group(3));
                newTags.add(doorToken);
                newTags.add(streetToken);
            }
        }

        ParsedPath newPath = new ParsedPath("xstreet");
        newPath.setKnowledgeContext(parsedPath.getKnowledgeContext());
        newPath.setCountryFromKnowledge(parsedPath.getCountryFromKnowledge());
        newPath.setParsedTokenList(newTags);
        newPath.setScore(2d);
        newPath.getScoreLog().assign(getClass().getSimpleName(), 2d);
        newPath.setTaggingStatus(parsedPath.getTaggingStatus());
        return newPath;
    }
    
    /**
     * Returns null when the country filter is null or empty, which callers treat as "no marks
     * known".
     */
    private XStreetParserHelper getXStreetParserHelper(Collection<ACCountry> countryFilter, ACLanguage language){
        if(CollectionUtils.isEmpty(countryFilter)){
            return null;
        }
        return new XStreetParserHelper(countryFilter, language);
    }
    
    /**
     * Checks whether the token to parse contains any cross-street mark known for the country filter.
     */
    private boolean containsXMark(ParsedPath path, Collection<ACCountry> countryFilter, Locale locale) {
        // Paths without a vague token cannot hold a cross-street mark.
        int needParseIndex = getTokenIndexNeedParse(path);
        if (needParseIndex < 0) {
            return false;
        }

        ACLanguage language = null;
        if (locale != null){
            language = ACLanguage.parse(locale.getLanguage());
        }
        
        XStreetParserHelper parserHelper = getXStreetParserHelper(countryFilter, language);
        if(parserHelper == null){
            return false;
        }

        Set<String> xMarkSet = parserHelper.getXMarkSet();
        if(CollectionUtils.isEmpty(xMarkSet)){
            return false;
        }

        String tokenStr = path.getParsedTokenList().get(needParseIndex).getToken();
        for (String token : xMarkSet) {
            // The token is lowercased with the root locale before a substring test, so a mark
            // containing uppercase letters can never match.
            if (tokenStr.toLowerCase(Locale.ROOT).contains(token)) {
                return true;
            }
        }
        
        return false;
    }
}
