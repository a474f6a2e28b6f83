/*
 * Splits the untagged part of each inexact parse path into a brand piece and a street piece, then
 * replaces the path with the tagged paths that result. Brand-then-street order is always tried,
 * and street-then-brand order is tried when OneboxConfig.supportStreetPoi() holds. doExecute sends
 * each inexact path through tagPoiStreet and writes the rebuilt list back to the context. A split
 * is accepted when StreetVerifier finds a street and the brand passes either the loose street-type
 * test or PoiFinder. The source path stays beside the new paths when the street is all digits or
 * when keepUnknownPath allows it.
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
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.OneboxUtil;
import com.fenvovel.onebox.parser.utils.PathUtils;
import com.fenvovel.onebox.parser.utils.PoiDoorStreetXStreetSpliter;
import com.fenvovel.onebox.parser.utils.PoiFinder;
import com.fenvovel.onebox.parser.utils.QuerySplit;
import com.fenvovel.onebox.parser.utils.StreetVerifier;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * @description： 解析query STREET TYPE + POI TYPE 为 poi street tag. 解析query POI TYPE + STREET TYPE 为
 *              poi streettag.
 */

public class PoiStreetParsing extends
        SearchFlowCommand<ParserRequest, ParserContext, ParserResponse> {

    /**
     * Added to the source path's score for each path built here, so a source score of 1.0 gives a
     * new path score of 1.243.
     */
    private static final double POI_STREET_SCORE = 0.243;

    /**
     * Only the first this many query splits are checked per path and per direction. With three
     * splits, the third one raises tryCount to 3 and ends the loop.
     */
    private static final int MAX_DETECT_COUNT = 2;

    /** {@inheritDoc} */
    @Override
    protected boolean isSkipped(
            RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper) {
        // The command does not run in the TW region, in the CN region unless the strict.on.street
        // setting is true, for light searches, or when an exact path already comes from a
        // poi_door_street module.
        if (Region.is(Region.TW)) {
            return true;
        }
        if (Region.is(Region.CN)
                && !SearchConfig.getConf().getBoolean("strict.on.street")) {
            return true;
        }
        if (requestWrapper.getRequest().isLightSearch()) {
            return true;
        }

        List<ParsedPath> pathList = contextWrapper
                .getContext().getPathList();
        return hasExactStreetPath(pathList);
    }

    /**
     * Only exact paths count, and a null module never matches. The test is a substring check, so
     * any module name containing poi_door_street matches.
     */
    private boolean hasExactStreetPath(List<ParsedPath> pathList) {
        for (ParsedPath parsePath : pathList) {
            if (parsePath.isExactPath()) {
                String module = parsePath.getModule();
                if (module != null && module.contains("poi_door_street")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected void doExecute(
            RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {
        ParserContext parserContext = contextWrapper.getContext();
        List<ParsedPath> pathList = parserContext.getPathList();
        List<ParsedPath> newPathList = new ArrayList<ParsedPath>();
        // Exact paths are copied unchanged. Any other path is replaced by the list tagPoiStreet
        // returns, or kept as it is when that list is empty; the returned list may itself include
        // the source path.
        for (ParsedPath parsePath : pathList) {
            if (parsePath.isExactPath()) {
                newPathList.add(parsePath);
                continue;
            }

            List<ParsedPath> tmpPathList = tagPoiStreet(
                    requestWrapper.getRequest(), contextWrapper.getContext(),
                    parsePath);
            if (tmpPathList.isEmpty()) {
                newPathList.add(parsePath);
            } else {
                newPathList.addAll(tmpPathList);
            }
        }
        // The rebuilt list replaces the context's list as a whole, so later readers see only kept
        // and newly created paths.
        parserContext.setPathList(newPathList);
        OneboxUtil.log(parserContext, newPathList, this.getClass().getName(),
                "poi_street");
    }

    /**
     * Collects the brand-first results and, when OneboxConfig.supportStreetPoi() holds, appends
     * the street-first results.
     */
    private List<ParsedPath> tagPoiStreet(ParserRequest req,
            ParserContext parseContext, ParsedPath parsePath) {
        List<ParsedPath> pathList = new ArrayList<ParsedPath>();
        List<ParsedPath> typePath = tagPoiStreet(req, parseContext, parsePath,
                true);
        if (null != typePath && !typePath.isEmpty()) {
            pathList.addAll(typePath);
        }
        if (OneboxConfig.supportStreetPoi()) {
            List<ParsedPath> trackTypePath = tagPoiStreet(req, parseContext,
                    parsePath, false);
            if (null != trackTypePath && !trackTypePath.isEmpty()) {
                // Both directions can return the source path itself. One copy is removed from the
                // street-first list when the brand-first list already holds it, so it is not
                // listed twice.
                if (pathList.contains(parsePath)) {
                    trackTypePath.remove(parsePath);
                }
                pathList.addAll(trackTypePath);
                return pathList;
            }
        }
        return pathList;
    }

    /**
     * 右边解释必须有GA地址和brand才输出poi street
     * 
     * @param req
     * @param parseContext
     * @param parsePath
     * @param poiFirst
     *            true : poi + conj + street false : street + poi
     * @return
     */
    private List<ParsedPath> tagPoiStreet(ParserRequest req,
            ParserContext parseContext, ParsedPath parsePath,
            boolean poiFirst) {
        List<ParsedPath> pathList = new ArrayList<ParsedPath>();
        StreetVerifier streetVerifier = StreetVerifier.getInstance();

        // 1. find the query need to parse
        int posToParse = PathUtils.getTokenIndexNeedParse(parsePath);
        // A negative index means no token is left to parse, and the empty result makes doExecute
        // keep the path unchanged.
        if (posToParse < 0) {
            // all tokens have been tagged
            return pathList;
        }

        List<ParsedPath> tmpPathList = new ArrayList<ParsedPath>();

        // 2. parse the query
        String queryToParse = PathUtils.getQueryNeedParse(parsePath,
                posToParse);

        ACLanguage lang = OneboxUtil.getRequestLanguage(req);

        // The admin areas are used only by the strict PoiFinder lookup below, while the country
        // filter feeds both the splitter and the loose street-type test.
        Collection adminsFromPath = PoiFinder.getAreas(parsePath, req,
                parseContext);

        List<ACCountry> possibleCountries = PathUtils.getCountryFilter(
                parsePath, parseContext);

        List<QuerySplit> qsList = new ArrayList<QuerySplit>();
        // Conjunction splits are added before plain brand-street splits. Because only two splits
        // are checked, conjunction splits take the checked slots first.
        if (poiFirst) {
            qsList.addAll(PoiDoorStreetXStreetSpliter
                    .getPoiConjStreetSplit(queryToParse));
            qsList.addAll(PoiDoorStreetXStreetSpliter.getPoiStreetQuerySplit(
                    queryToParse, possibleCountries, lang));
        } else {
            qsList.addAll(PoiDoorStreetXStreetSpliter.getStreetPoiQuerySplit(
                    queryToParse, possibleCountries, lang));
        }

        int tryCount = 0;
        // Once any checked split sets this flag, it stays true for the remaining splits and
        // decides step 7.
        boolean keepUnfinishedPath = false;
        for (QuerySplit qs : qsList) {
            tryCount++;
            if (tryCount > MAX_DETECT_COUNT) {
                break;
            }
            boolean brandOK = false;
            PoiFinder.Type poiType = null;

            // 3. Determine if POI + STREET pattern matches the corresponding
            // token values
            GeoCodingDetectType streetType = streetVerifier.findStreet(req,
                    parsePath, qs.getStreet());
            // A street counts only when findStreet returns a type that is neither null nor
            // UNKNOWN.
            boolean streetOK = 
                    streetType != null
                    && streetType != GeoCodingDetectType.UNKNOWN;

            // 4. check if poi and street found
            if (OneboxConfig.loosePoiIdentify()) {
                // In loose mode brandOK is set but poiType stays null. As a result, the brand
                // token gets no sub-tag and keepUnknownPath cannot return true.
                brandOK = isLoosePoi(qs.getBrand(), possibleCountries, lang);
            } else {
                // In strict mode a non-null poiType alone admits the brand.
                poiType = PoiFinder.getInstance().findPOI(qs.getBrand(),
                        adminsFromPath);
            }

            // 5. check if need keep the unfinished path.
            if (!keepUnfinishedPath) {
                // This runs for every checked split, including splits that build no new path. So
                // the source path can be kept even when no split matches.
                keepUnfinishedPath = keepUnknownPath(qs, poiType, streetType, parsePath, lang);
            }

            // 6. determine path
            if (streetOK && (brandOK || poiType != null)) {
                ParsedPath newPath = createPoiStreetPath(parsePath, posToParse,
                        qs, poiFirst, poiType);

                if (newPath != null) {
                    tmpPathList.add(newPath);
                    // A street made only of digits, such as "5", is low confidence, so the source
                    // path is also kept as an alternative, and only once.
                    if (isLowConfidentStreet(qs.getStreet())
                            && !tmpPathList.contains(parsePath)) {
                        tmpPathList.add(parsePath);
                    }
                }
            }

        }
        // 7. write path to return list.
        if (!tmpPathList.contains(parsePath) && keepUnfinishedPath) {
            // The source path is added last, after any new paths, and only when an earlier step
            // has not already added it.
            tmpPathList.add(parsePath);
        }
        // 8. return the tmpPathList.
        return tmpPathList;
    }

    /**
     * Loose test: brand text that the splitter sees as containing a street type is rejected, and
     * all other text is accepted.
     */
    private static boolean isLoosePoi(String brand,
            List<ACCountry> countryVec, ACLanguage lang) {
        if (PoiDoorStreetXStreetSpliter
                .containsStreetType(brand, countryVec, lang)) {
            return false;
        }
        return true;
    }

    /**
     * NumberUtils.isDigits is false for null or empty text, so only a non-empty all-digit street
     * counts as low confidence.
     */
    private static boolean isLowConfidentStreet(String street) {
        if (NumberUtils.isDigits(street)) {
            return true;
        }
        return false;
    }

    /**
     * Copies the path, replacing the token at tokenPos with brand, optional conjunction and street
     * tokens when the brand comes first, or with street then brand otherwise. Other tokens keep
     * their places. For example, brand X, conjunction Y and street Z over tokens [A, U, B] at
     * position 1 give [A, X, Y, Z, B], or [A, Z, X, B] when the street comes first.
     */
    private ParsedPath createPoiStreetPath(ParsedPath path, int tokenPos,
            QuerySplit qs, boolean poiFirst, PoiFinder.Type poiType) {

        List<ParsedToken> preTokens = path.getParsedTokenList();
        List<ParsedToken> tokens = new ArrayList<ParsedToken>();
        for (int pos = 0; pos < preTokens.size(); pos++) {
            if (pos != tokenPos) {
                tokens.add(preTokens.get(pos));
                continue;
            }
            ParsedToken brandToken = new ParsedToken(Tag.BRAND, qs.getBrand());

            // loose poi identification leaves the poi type unknown
            if (poiType != null) {
                // CHAIN maps to TOP_BRAND, CATEGORY to CATEGORY and BRAND to POI_NAME. Any other
                // type leaves the sub-tag unset.
                switch (poiType) {
                    case CHAIN:
                        brandToken.setSubTagType(TokenType.TOP_BRAND);
                        break;
                    case CATEGORY:
                        brandToken.setSubTagType(TokenType.CATEGORY);
                        break;
                    case BRAND:
                        brandToken.setSubTagType(TokenType.POI_NAME);
                        break;
                    default:
                        break;
                }
            }
            ParsedToken streetToken = new ParsedToken(
                    Tag.STREET, qs.getStreet());
            if (poiFirst) {
                tokens.add(brandToken);
                // A null or empty conjunction adds no CONJ token.
                if (StringUtils.isNotEmpty(qs.getConj())) {
                    ParsedToken conj = new ParsedToken(Tag.CONJ, qs.getConj());
                    tokens.add(conj);
                }
                tokens.add(streetToken);
            } else {
                tokens.add(streetToken);
                tokens.add(brandToken);
            }

        }

        ParsedPath newPath = new ParsedPath(path.getModule());

        // set the newPath with information from old path.
        newPath.setKnowledgeContext(path.getKnowledgeContext());
        newPath.setCountryFromKnowledge(path.getCountryFromKnowledge());
        newPath.setParsedTokenList(tokens);
        // The score is the source score plus POI_STREET_SCORE, and the score log records this
        // increment under the class name.
        newPath.setScore(path.getScore() + POI_STREET_SCORE);
        newPath.getScoreLog().add(this.getClass().getSimpleName(),
                POI_STREET_SCORE);
        newPath.setAdminScore(path.getAdminScore());
        newPath.setCountryFromKnowledge(path.getCountryFromKnowledge());
        // The new path keeps the source module name and also gains poi_street.
        newPath.addModule("poi_street");
        // use the same status with old paths
        newPath.setTaggingStatus(path.getTaggingStatus());

        return newPath;
    }

    /**
     * 判断是否在保留在多语路径下角色为unknow的路径。 如果是category或者chain，并且queryPiece满足条件，unknow的路径将被保留。
     * 
     * @param qs
     * @param poiType
     * @param streetType
     * @param path
     * @param lang
     * @return
     */
    private boolean keepUnknownPath(QuerySplit qs, PoiFinder.Type poiType,
            GeoCodingDetectType streetType, ParsedPath path,
            ACLanguage lang) {
        // path指用户输入的query。查找当前query是否有角色为unknow且poieType是category或者chain的路径
        boolean mergeBrandAndUnknown = null != path.getParsedTokenList()
                && null != qs
                && null != path.getParsedTokenList()
                && path.getAllTagsInEachParsedToken().contains(Tag.UNKNOWN);
        // Without an UNKNOWN tag anywhere in the path's tokens, or without a split, the path is
        // never kept.
        if (!mergeBrandAndUnknown) {
            return false;
        }

        boolean keepUnknowPath = false;
        // Only CATEGORY and CHAIN lookups can keep the path. A null type from loose mode, or
        // BRAND, cannot.
        if (PoiFinder.Type.CATEGORY == poiType
                || PoiFinder.Type.CHAIN == poiType) {
            // The street piece qualifies when it splits into one token, or into two or three
            // tokens that findStreet did not match as FULL_NAME. For example, three tokens matched
            // as FULL_NAME do not qualify, and neither do any four tokens.
            List<?> tokens = PoiDoorStreetXStreetSpliter
                    .tokenize(qs.getStreet(), lang);
            // queryPiece的长度小于4且不是多语能识别成street的为满足条件的queryPice
            if (null != tokens
                    && tokens.size() > 0
                    && (tokens.size() == 1
                            || (tokens.size() < 4 && streetType != GeoCodingDetectType.FULL_NAME))) {
                keepUnknowPath = true;
            }
        }
        return keepUnknowPath;
    }

}
