/*
 * Rewrites the context's candidate path list by running the model parsers over the parts that the
 * earlier rule-based steps left non-exact. Exact paths pass through unchanged. A single-token path
 * is parsed as a whole by every parser. In a multi-token path, the one non-exact token is parsed
 * and each result is spliced back into the parent path. Flags computed once over the incoming
 * exact paths decide which paths are dropped before parsing. Afterwards a second street is
 * retagged as a cross street, paths with door tokens not valid for their countries are removed,
 * the list is replaced and the spliced paths are logged.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.commons.analyzers.number.Text2NumberAdapter;
import com.fenvovel.onboard.commons.datatypes.Language;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.maxent.Parser;
import com.fenvovel.onebox.parser.patterns.PatternValidator;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.onebox.parser.utils.PathUtils;
import com.fenvovel.onebox.parser.utils.TokenUtility;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberIdentifier;
import com.fenvovel.query.knowledge.address.doornumber.DoorRangeIdentifier;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;

public class ModelParsing extends AbstractParserCommand {

    /**
     * Lower scores count as better here. parseHybrid uses both constants to decide whether a
     * spliced path gets the parent's scores added a second time, and hasGoodRuleBasedPath also
     * uses GOOD_ADMIN_SCORE.
     */
    private static final double GOOD_MODEL_SCORE = 0.04;
    private static final double GOOD_ADMIN_SCORE = 1.21;

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response)
            throws SearchFlowException {
        // The three flags below are computed once over the full incoming list, before any path is
        // dropped, so they reflect only the rule-based exact paths.
        final List<ParsedPath> pathList = context.getContext().getPathList();
        List<ParsedPath> newPathList = new ArrayList<ParsedPath>();
        boolean hasDoorStreet = hasDoorStreet(pathList);
        // if a 'good' ruled based pth is found, disable uncertain admin parser
        boolean hasGoodResultFromRule = hasGoodResultFromRule(pathList);
        boolean hasGoodRuleBasedPath = hasGoodRuleBasedPath(pathList);
        for (ParsedPath pth : pathList) {
            // An exact path needs no model parsing and is kept as is.
            if (pth.isExactPath()) {
                newPathList.add(pth);
                continue;
            }

            // When the config switch is on and a good admin rule path exists, single-token paths
            // are dropped, and so are paths whose admin score is 5 or more with at most one
            // single-word admin token.
            if (OneboxConfig.ignoreUncertainAdminParser() && hasGoodResultFromRule) {
                // has good rule based results and no keyword besides single
                // admin
                if (CollectionUtils.size(pth.getParsedTokenList()) == 1 || hasLowConfidenceAdmin(pth)) {
                    continue;
                }
            }
            // In a single-token path the whole text is one vague token, so the whole query is
            // parsed. This is not done for long text when a good rule-based path already exists.
            if (pth.getParsedTokenList().size() == 1) {
                // has good rule based pth, will not parse long text
                if (hasGoodRuleBasedPath && PathUtils.hasLongTokenList(pth, 0)) {
                    continue;
                }
                List<ParsedPath> paths = parseWholeQuery(pth, context.getContext(), request.getRequest());
                if (paths != null && !paths.isEmpty()) {
                    newPathList.addAll(paths);
                }
            } else {
                // An admin score of 5 or more is the same threshold that hasLowConfidenceAdmin
                // uses. Such paths are dropped whenever an exact path already has both a door and
                // a street.
                if (hasDoorStreet && pth.getAdminScore() >= 5) {
                    // since admin especially low confidence, it will be false
                    // positive.
                    // filter out invalid intent.
                    continue;
                }

                // Only one non-exact token per path is supported. A second one aborts the whole
                // command with PARSE_ERR before the path list is replaced, even if paths were
                // already collected.
                int vagueTagCount = 0;
                for (int i = 0; i < pth.getParsedTokenList().size(); i++) {
                    ParsedToken parsedToken = pth.getParsedTokenList().get(i);
                    if (OneboxTagHelper.isExactTag(parsedToken.getTag())) {
                        continue;
                    }
                    vagueTagCount++;
                    if (vagueTagCount > 1) {
                        throw new SearchFlowException("multi vague tags", "PARSE_ERR");
                    }
                    // The index i is passed so that the parse results replace the token at exactly
                    // this position.
                    List<ParsedPath> paths = parseHybrid(pth, i, context, request);
                    if (paths != null && !paths.isEmpty()) {
                        newPathList.addAll(paths);
                    }
                }
            }
        }
        // special handling for X street -- after parse
        convertXStreets(newPathList);

        // Runs after convertXStreets on the final list and uses the request locale for the number
        // translation in isDoor.
        filterInvalidDoor(newPathList, request.getRequest().getLocale());

        context.getContext().setPathList(newPathList);
        log(context.getContext(), newPathList);
    }

    /**
     * true if the admin score is high and the path has at most one admin token,
     * which is a single word
     */
    private boolean hasLowConfidenceAdmin(ParsedPath pth) {
        // Below 5 the admin is not treated as low confidence. A path with no admin tokens at all
        // returns true once the score is 5 or more.
        double adminScore = pth.getAdminScore();
        if (adminScore < 5) {
            return false;
        }
        int admin = 0;
        for (ParsedToken parsedToken : pth.getParsedTokenList()) {
            if (OneboxTagHelper.isExactAdminTag(parsedToken.getTag())) {
                admin++;
                if (admin >= 2) {
                    return false;
                }
                // Words are counted as the terms a fresh Lucene StandardAnalyzer produces. For
                // example, "paris" gives 1 term and is accepted, while "new york" gives 2 terms
                // and returns false.
                int size = CollectionUtils.size(TokenUtility.getTokenOffsetList("", parsedToken.getToken(), new StandardAnalyzer(Version.LUCENE_45)));
                if (size > 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when any exact path has an admin score of at most 1.21 and a total score of at most
     * 0.209.
     */
    private boolean hasGoodRuleBasedPath(List<ParsedPath> pathList) {
        for (ParsedPath pth : pathList) {
            if (pth.isExactPath() && pth.getAdminScore() <= GOOD_ADMIN_SCORE && pth.getScore() <= 0.209) {
                return true;
            }
        }
        return false;
    }

    private boolean hasGoodResultFromRule(List<ParsedPath> pathList) {
        for (ParsedPath pth : pathList) {
            // The path must come from a module containing "admin", have an admin score below 0.39,
            // and have at least two analyzer terms outside its admin tokens. A path with only a
            // numeric street plus other fields does not count.
            if (pth.isExactPath() && StringUtils.contains(pth.getModule(), "admin") && pth.getAdminScore() < 0.39
                    && lenOfNoneAdminTokens(pth) >= 2 && !PathUtils.containsOnlyNumericStreetWithOtherFields(pth)) {
                return true;
            }
        }
        return false;
    }

    private int lenOfNoneAdminTokens(ParsedPath pth) {
        // Returns 0 for a null path or token list. For example, tokens "main st" (street) and
        // "paris" (admin) are joined as "main st" and counted as 2 terms.
        if (pth == null || pth.getParsedTokenList() == null) {
            return 0;
        }
        // concatenate all non-admin tokens
        StringBuilder sb = new StringBuilder();
        for (ParsedToken token : pth.getParsedTokenList()) {
            if (OneboxTagHelper.isExactAdminTag(token.getTag())) {
                continue;
            }
            sb.append(token.getToken()).append(" ");
        }

        StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_45);
        return CollectionUtils.size(TokenUtility.getTokenOffsetList("", StringUtils.trim(sb.toString()), analyzer));
    }

    /**
     * check each door tokens, removing paths with an invalid one
     */
    private void filterInvalidDoor(List<ParsedPath> pathList, Locale locale) {
        // Iterates backwards so that remove(i) shifts only elements that have already been
        // checked.
        for (int i = pathList.size() - 1; i >=0;i--) {
            if(invalidDoor(pathList.get(i),locale)){
                pathList.remove(i);
            }
        }
    }

    /**
     * if door token is invalid return true
     */
    private boolean invalidDoor(ParsedPath path,Locale locale){
        // When this list is null, every door is accepted; when it is empty, any DOOR token makes
        // the path invalid, because isDoor finds no country to match.
        List<ACCountry> countriesFromModel = path.getCountriesFromModel();
        for (ParsedToken token : path.getParsedTokenList()) {
            if(token.getTag() != Tag.DOOR){
                continue;
            }
            if(!isDoor(token.getToken(),countriesFromModel,locale)){
                return true;
            }
        }
        return false;
    }

    /**
     * check if token is a valid door token in any of the countries
     */
    private boolean isDoor(String token,List<ACCountry> countries,Locale locale){
        // A null country list means there is nothing to check against, so the token is accepted.
        if(countries == null){
            return true;
        }
        token = StringUtils.trim(token);
        String trans = token;
        // With a locale, the token is also translated to digits for the locale's language and its
        // spaces are removed, so both the raw and the translated form are tried. Without a locale,
        // both forms are the same.
        if(locale != null){
            Language language = Language.getLanguage(getIso3Language(locale));
            Set<Language> languages = new HashSet<>(Arrays.asList(language));
            trans = Text2NumberAdapter.translate(token, languages);
            trans = StringUtils.remove(trans," ");
        }
        for (ACCountry country : countries) {
            // The first country that accepts the token as a plain number, a door number in either
            // form, or a door range makes it valid.
            if(StringUtils.isNumeric(token) || DoorNumberIdentifier.isDoorNumber(token,locale,country) || DoorNumberIdentifier.isDoorNumber(trans,locale,country)){
                return true;
            }
            if(DoorRangeIdentifier.isDoorRange(token,country)){
                return true;
            }
        }
        return false;
    }

    private String getIso3Language(Locale locale){
        return LanguageCode.getISO6392BLanguageCode(locale.getLanguage());
    }

    /**
     * Only paths whose module contains "maxent" are logged; createHybridPaths adds that module to
     * every spliced path. Nothing is written when none match.
     */
    private void log(ParserContext context, List<ParsedPath> pathList) {
        List<ParsedPath> newPathList = new ArrayList<>();
        if (pathList == null || pathList.isEmpty()) {
            return;
        }
        for (ParsedPath parsedPath : pathList) {
            if (StringUtils.contains(parsedPath.getModule(), "maxent")) {
                newPathList.add(parsedPath);
            }
        }
        if (newPathList.isEmpty()) {
            return;
        }
        STimer.verbose(this.getClass().getName(), newPathList.toString());
        context.getLogMap().put(this.getClass().getName(), newPathList.toString());
    }

    /**
     * true if any exact path contains door and street tokens
     */
    private boolean hasDoorStreet(List<ParsedPath> pathList) {
        // Only exact (rule-based) paths are considered.
        for (ParsedPath parsedPath : pathList) {
            if (!parsedPath.isExactPath()) {
                continue;
            }
            if (hasDoorStreet(parsedPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * true if the path contains door and street tokens
     */
    private boolean hasDoorStreet(ParsedPath pth) {
        // Door and street must come from separate tokens, because each token is checked for DOOR
        // first and then for STREET.
        boolean hasDoor = false;
        boolean hasStreet = false;
        for (ParsedToken token : pth.getParsedTokenList()) {
            if (Tag.DOOR.equals(token.getTag())) {
                hasDoor = true;
            } else if (Tag.STREET.equals(token.getTag())) {
                hasStreet = true;
            }
        }
        return hasDoor && hasStreet;
    }

    /**
     * special handling for X street. always keep the first street if multiple streets recognized,
     * the second one is tagged as cross street.
     */
    private void convertXStreets(List<ParsedPath> pathList) {
        // Changes the paths' tokens in place. Only the second STREET token is retagged, because of
        // the break. For example, tags [DOOR, STREET, STREET, STREET] become [DOOR, STREET,
        // XSTREET, STREET].
        for (ParsedPath pth : pathList) {
            boolean firstTime = false;
            for (ParsedToken token : pth.getParsedTokenList()) {
                if (!Tag.STREET.equals(token.getTag())) {
                    continue;
                }
                if (!firstTime) {
                    firstTime = true;
                } else {
                    // if multiple streets, tag the second one to xss
                    token.setTag(Tag.XSTREET);
                    break;
                }
            }
        }
    }

    private List<ParsedPath> parseWholeQuery(ParsedPath pth, ParserContext context, ParserRequest request) throws SearchFlowException {
        // Each token of every result must match this tag type under
        // OneboxTagHelper.isTagTypeMatch. Results that fail are recorded as failed paths instead
        // of being returned.
        Tag firstTag = pth.getParsedTokenList().get(0).getTag();

        // Only the first token is parsed, because the caller calls this method only for paths with
        // exactly one token.
        List<ParsedPath> paths = this.parse(pth.getParsedTokenList().get(0).getToken(), PathUtils.getParserSet(pth, context, request.getLocale()));
        List<ParsedPath> filteredPaths = new ArrayList<ParsedPath>();
        for (ParsedPath parsedPath : paths) {
            if (!validatePathByTag(parsedPath, firstTag)) {
                context.addFailedPath(parsedPath);
                continue;
            }
            filteredPaths.add(parsedPath);
        }
        return filteredPaths;
    }

    /**
     * parses the vague token at index with each parser and merges the results
     * into the rest of the path; only valid exact paths are kept
     */
    private List<ParsedPath> parseHybrid(ParsedPath pth, int index, ContextWrapper<ParserContext> context, RequestWrapper<ParserRequest> request)
            throws SearchFlowException {
        // The timing counters are reported as debug info; freq counts the parsers that returned
        // without throwing.
        long parsingTime = 0;
        long boostTime = 0;
        long translateTime = 0;
        int freq = 0;
        List<ParsedPath> newPathList = new ArrayList<ParsedPath>();

        Set<Parser> parserSet = PathUtils.getParserSet(pth, context.getContext(), request.getRequest().getLocale());

        String subContent = pth.getParsedTokenList().get(index).getToken();
        for (Parser parser : parserSet) {
            List<ParsedPath> paths = null;
            long ts = System.currentTimeMillis();
            try {
                // A parser that throws is reported to stderr and skipped, so the other parsers
                // still run.
                paths = parser.parse(subContent);
            } catch (SearchFlowException e) {
                e.printStackTrace();
                continue;
            }
            freq++;
            parsingTime += (System.currentTimeMillis() - ts);

            if (paths == null || paths.isEmpty()) {
                continue;
            }
            // createHybridPaths has already added the parent's score and admin score to every
            // child and spliced in the parent's other tokens.
            Collection<? extends ParsedPath> combinedPaths = createHybridPaths(pth, index, paths);
            for (ParsedPath pth2 : combinedPaths) {
                // A result is kept only if its tag sequence fits the parser's primary pattern and
                // the combined path is exact; otherwise it is recorded as failed.
                if (!PatternValidator.getInstance().contains(parser.getPrimaryPattern(), getTags(pth2))) {
                    context.getContext().addFailedPath(pth2);
                    continue;
                }
                if (!pth2.isExactPath()) {
                    context.getContext().addFailedPath(pth2);
                    continue;
                }

                newPathList.add(pth2);

                // Paths that match the parser's primary pattern for the request's location context
                // keep the single score addition from createHybridPaths.
                if (parser.isPrimaryPattern(pth2, request.getRequest().getLocationContext())) {
                    continue;
                }

                // add correction score from pth to pth2
                if (pth2.getScore() - pth.getAdminScore() < GOOD_MODEL_SCORE && pth.getAdminScore() < GOOD_ADMIN_SCORE) {
                    continue;
                }
                // Otherwise the parent's scores are added a second time. For example, a parent
                // with score 0.1 and admin score 2.0 and a child scoring 0.05 give 0.15 after
                // splicing; 0.15 - 2.0 is below 0.04, but 2.0 is not below 1.21, so the score
                // becomes 0.25.
                double lastScore = pth2.getScore();
                pth2.setScore(pth2.getScore() + pth.getScore());
                pth2.copyScoreLog(pth.getScoreLog());
                pth2.getScoreLog().add(this.getClass().getSimpleName(), lastScore);
                pth2.setAdminScore(pth2.getAdminScore() + pth.getAdminScore());
            }
        }

        // boostTime and translateTime are reported alongside parsingTime and freq.
        context.appendDebugInfo("MP.parsingTime=" + parsingTime);
        context.appendDebugInfo("MP.boostTime=" + boostTime);
        context.appendDebugInfo("MP.translateTime=" + translateTime);
        context.appendDebugInfo("MP.freq=" + freq);

        return newPathList;
    }

    /**
     * replaces the token at replaceIndex with each child path's tokens and
     * carries the parent's scores and modules over to the child
     */
    private Collection<? extends ParsedPath> createHybridPaths(ParsedPath parentPath, int replaceIndex, List<ParsedPath> childPathList) {
        // Each child path is modified in place and the same list is returned. The parent's
        // remaining tokens are cloned, so later retagging such as convertXStreets does not change
        // the parent's tokens. For example, parent [A, B, C] with replaceIndex 1 and child [X, Y]
        // gives [A', X, Y, C'].
        for (ParsedPath childPath : childPathList) {
            List<ParsedToken> newTokenList = new ArrayList<ParsedToken>();
            List<ParsedToken> tokenList = parentPath.getParsedTokenList();
            for (int i = 0; i < tokenList.size(); i++) {
                if (i == replaceIndex) {
                    newTokenList.addAll(childPath.getParsedTokenList());
                } else {
                    ParsedToken token = tokenList.get(i);
                    newTokenList.add(token.clone());
                }
            }

            // The child's own model score is kept so that it appears in the score log next to the
            // parent's entries.
            double lastScore = childPath.getScore();
            childPath.setKnowledgeContext(parentPath.getKnowledgeContext());
            childPath.setScore(childPath.getScore() + parentPath.getScore());
            childPath.copyScoreLog(parentPath.getScoreLog());
            childPath.getScoreLog().add(this.getClass().getSimpleName(), lastScore);

            childPath.setAdminScore(childPath.getAdminScore() + parentPath.getAdminScore());
            childPath.setParsedTokenList(newTokenList);
            // The child's own module is replaced by the parent's, and "maxent" is appended; the
            // log method later selects paths by this module.
            childPath.setModule(parentPath.getModule());
            childPath.addModule("maxent");
            childPath.setCountryFromKnowledge(parentPath.getCountryFromKnowledge());

        }
        return childPathList;
    }

    /**
     * Returns the tag names in token order, which is the form PatternValidator compares against a
     * parser's primary pattern.
     */
    private String[] getTags(ParsedPath pth2) {
        List<Tag> tagList = new ArrayList<Tag>();
        List<ParsedToken> tokenList = pth2.getParsedTokenList();
        for (ParsedToken token : tokenList) {
            tagList.add(token.getTag());
        }

        String[] tags = new String[tokenList.size()];
        for (int i = 0; i < tagList.size(); i++) {
            tags[i] = tagList.get(i).name();
        }
        return tags;
    }

    /**
     * Collects the results of every parser that fit its primary pattern, without splicing, scoring
     * or an exactness check. Pattern misses are dropped without being recorded as failed paths.
     */
    private List<ParsedPath> parse(String content, Set<Parser> parserSet) throws SearchFlowException {
        List<ParsedPath> newPathList = new ArrayList<ParsedPath>();
        for (Parser parser : parserSet) {
            List<ParsedPath> paths = null;
            try {
                paths = parser.parse(content);
            } catch (SearchFlowException e) {
                e.printStackTrace();
                continue;
            }

            if (paths == null || paths.isEmpty()) {
                continue;
            }
            for (ParsedPath pth : paths) {
                if (!PatternValidator.getInstance().contains(parser.getPrimaryPattern(), getTags(pth))) {
                    continue;
                }
                newPathList.add(pth);
            }
        }
        return newPathList;
    }

    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response) {
        List<ParsedPath> pathList = context.getContext().getPathList();
        // When a good suggestion candidate exists, any exact path scoring 0.23 or lower makes this
        // command skip.
        if (request.getRequest().isHasGoodSuggestionCandidate()) {
            for (ParsedPath parsedPath : pathList) {
                if (!parsedPath.isExactPath()) {
                    continue;
                }
                if (parsedPath.getScore() <= 0.23) {
                    return true;
                }
            }
        }

        // Any non-exact path means there is still something to parse, so the command runs.
        for (ParsedPath parsedPath : pathList) {
            if (!parsedPath.isExactPath()) {
                return false;
            }
        }
        // All paths are exact here; an empty list skips. A single brand-street rule path instead
        // gets the context's initial path appended to the live list, so the model still parses the
        // raw query.
        if (pathList.size() == 1 && isBrandStreetFromRule(pathList.get(0))) {
            pathList.add(context.getContext().getInitPath());
            return false;
        }
        return true;
    }

    private boolean isBrandStreetFromRule(ParsedPath pathFromRule) {
        // Accepted only from a module containing "poi_street" with tags exactly [BRAND, STREET] or
        // [BRAND, STREET, COUNTRY].
        if (!StringUtils.contains(pathFromRule.getModule(), "poi_street")) {
            return false;
        }
        List<ParsedToken> tokenList = pathFromRule.getParsedTokenList();
        if (tokenList != null && tokenList.size() == 2 && Tag.BRAND.equals(tokenList.get(0).getTag()) && Tag.STREET.equals(tokenList.get(1).getTag())) {
            return true;
        }
        return tokenList != null && tokenList.size() == 3 && Tag.BRAND.equals(tokenList.get(0).getTag()) && Tag.STREET.equals(tokenList.get(1).getTag())
                && Tag.COUNTRY.equals(tokenList.get(2).getTag());
    }

    /**
     * Returns true for a path without tokens, because no token can fail the type match.
     */
    private boolean validatePathByTag(ParsedPath pth, Tag tag) {
        for (ParsedToken token : pth.getParsedTokenList()) {
            if (!OneboxTagHelper.isTagTypeMatch(token.getTag(), tag)) {
                return false;
            }
        }
        return true;
    }

}
