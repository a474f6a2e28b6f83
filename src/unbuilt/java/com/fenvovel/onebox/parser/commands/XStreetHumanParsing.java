/*
 * Splits address tokens that join two streets with a cross-street mark into alternative parsed
 * paths. doExecute walks the context's path list. Exact paths, and paths whose first address-like
 * token has no mark for the known countries, pass through unchanged. Otherwise the token is first
 * looked up in each matching parser model's special index and retagged as BRAND or STREET; those
 * results replace the path. Failing that, the token is split into two streets, each checked
 * against the geocoding street data of the path's states, and new cross-street and door-street
 * paths are added ahead of the original.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.OfficialLanguageUtil;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.config.ModelConfig;
import com.fenvovel.onebox.parser.config.SchemaConfig;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.maxent.Parser;
import com.fenvovel.onebox.parser.utils.StateFinder;
import com.fenvovel.onebox.parser.utils.StreetFinder;
import com.fenvovel.onebox.parser.utils.XStreetParserHelper;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.util.TransliterationUtil;
import com.fenvovel.unifiedsearch.common.TokenUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;

/**
 * Runs after earlier parser commands, because it reads and replaces the path list and the parser
 * set they left in the ParserContext.
 */
public class XStreetHumanParsing extends AbstractParserCommand
{
    /**
     * Skips CN requests whose locale is missing or Chinese, and any region whose model
     * configuration has no special index.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> request,
            ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> response)
    {
        if(Region.getCurrentRegion() == Region.CN && (request.getRequest().getLocale() == null
                || request.getRequest().getLocale().getLanguage().equalsIgnoreCase("zh")))
        {
            return true;
        }
        return !ModelConfig.getInstance().hasSpecialIndexForRegion(Region.getCurrentRegion());
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request,
            ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> response)
            throws SearchFlowException
    {
        ParserRequest parserRequest = request.getRequest();
        ParserContext context = contextWrapper.getContext();

        // The new list is built up and only swapped into the context at the end, so the loop never
        // changes the list it iterates.
        List<ParsedPath> parsedPathList = context.getPathList();
        List<ParsedPath> newPathList = new ArrayList<ParsedPath>();
        Set<Parser> parserSet = context.getParserSet();
        for(ParsedPath parsedPath : parsedPathList)
        {

            // Exact paths are kept as they are and never rewritten.
            if(parsedPath.isExactPath())
            {
                newPathList.add(parsedPath);
                continue;
            }

            // Every later step works on this country list: it picks the valid marks, the matching
            // models and, indirectly, the street data.
            List<ACCountry> countries = getKnownCountries(parsedPath, context);
            // Only reached with a mark present; this also ensures getTokenIndexNeedParse found a
            // token, which the special-index lookup below relies on.
            if(!containsXMark(parsedPath, countries))
            {
                newPathList.add(parsedPath);
                continue;
            }

            List<ParsedPath> specialIndexPaths = parseBrandAndStreet(parsedPath, parserSet,
                    countries);
            // A special-index result replaces the original path; it is only kept when
            // parseBrandAndStreet adds it back itself.
            if(specialIndexPaths != null && !specialIndexPaths.isEmpty())
            {
                newPathList.addAll(specialIndexPaths);
                continue;
            }

            Set<StreetRegion> streetRegions = null;
            StreetRegion validStreetRegion = null;
            streetRegions = getStreetRegions(parsedPath, parserRequest, context);
            if(CollectionUtils.isEmpty(streetRegions))
            {
                // With no street region there is nothing to parse, so the path is kept as it is.
                newPathList.add(parsedPath);
                continue;
            }
            else
            {

                {
                    // The raw locale language is parsed here, unlike getStreetRegions, which
                    // converts it to an ISO 639-2/B code and falls back to English. acLang stays
                    // null when there is no locale.
                    ACLanguage acLang = null;
                    if (request.getRequest().getLocale() != null)
                    {
                        acLang = ACLanguage.parse(request.getRequest().getLocale().getLanguage());
                    }
                    // A null or empty result adds nothing, but the original path is still appended
                    // below.
                    List<ParsedPath> geoPathList = parseXStreetByGeoCodingIndex(parsedPath, streetRegions,acLang);
                    if (geoPathList != null && !geoPathList.isEmpty())
                    {
                        newPathList.addAll(geoPathList);
                    }
                }

            }
            // keep the original path as well
            newPathList.add(parsedPath);

        }
        // Written back even if no path changed, so later commands always see the rebuilt list.
        context.setPathList(newPathList);
        log(context,newPathList);

    }

    /**
     * Records only paths whose module contains "xstreet". The same string goes to the STimer trace
     * and to the context log map, and nothing is recorded when no such path exists.
     */
    private void log(ParserContext context,List<ParsedPath> parsedPathList){
        List<ParsedPath> logPath = new ArrayList<ParsedPath>();

        if(parsedPathList == null || parsedPathList.isEmpty()){
            return ;
        }
        for(ParsedPath parsedPath : parsedPathList){
            if(StringUtils.contains(parsedPath.getModule(),"xstreet")){
                logPath.add(parsedPath);
            }
        }
        if(logPath.isEmpty()){
            return ;
        }

        STimer.put(ParserContext.LogKey.XStreetHumanParsing.name(),logPath.toString());
        context.getLogMap().put(ParserContext.LogKey.XStreetHumanParsing, logPath.toString());
    }

    /**
     * Tries each parser whose model has a special index and shares a country with the path. The
     * first model that gives a non-empty result wins and the rest are not queried. Returns null
     * when none match.
     */
    private List<ParsedPath> parseBrandAndStreet(ParsedPath parsedPath, Set<Parser> parserSet,
            List<ACCountry> countries)
    {
        for (Parser parser : parserSet)
        {
            if (!parser.getModelSetting().hasSpecialIndex())
            {
                continue;
            }
            if (!countryMatch(countries, parser.getModelSetting().getCountryList()))
            {
                continue;
            }

            // A null reader makes the inner overload return null, so that model is simply passed
            // over.
            IndexReader indexReader = parser.getSpeicalIndexReader();
            List<ParsedPath> paths = parseBrandAndStreet(parsedPath, indexReader,
                    parser.getModelName());
            if (CollectionUtils.isNotEmpty(paths))
            {
                return paths;
            }
        }
        return null;
    }

    /**
     * A null source matches every model; a null target matches none. getKnownCountries never
     * returns null, so here an empty country list matches no model at all. Otherwise one shared
     * country is enough, using ACCountry.equals.
     */
    private boolean countryMatch(List<ACCountry> source, List<ACCountry> target)
    {
        if (source == null)
        {
            return true;
        }
        else if (target == null)
        {
            return false;
        }

        for (ACCountry country : source)
        {
            for (ACCountry acCountry : target)
            {
                if (country.equals(acCountry)) { return true; }
            }
        }
        return false;
    }

    /**
     * Precondition: the path has a token tagged BRANDDOORSTREETXSTREET, DOORSTREETXSTREET, ADDRESS
     * or UNKNOWN. Otherwise the index is -1 and get throws. The BRAND check is done before the
     * STREET check, so a token found in both fields yields the brand path first.
     */
    private List<ParsedPath> parseBrandAndStreet(ParsedPath path, IndexReader indexReader,
            String modelName)
    {
        if (indexReader == null)
        {
            return null;
        }
        List<ParsedPath> resultPaths = new ArrayList<ParsedPath>();
        int needParseIdx = getTokenIndexNeedParse(path);
        Tag tag = path.getParsedTokenList().get(needParseIdx).getTag();
        // Only the broad or unknown tags can be read as a brand; DOORSTREETXSTREET and ADDRESS go
        // straight to the street check.
        if (tag == Tag.BRANDDOORSTREETXSTREET || tag == Tag.UNKNOWN)
        {
            String token = path.getParsedTokenList().get(needParseIdx).getToken();
            String field = SchemaConfig.getInstance().getXMarkPoiFieldNameByModel(modelName);
            // hard code: rename the branddoorstreetxstreet to brand, for some cases
            if (existInSpecialIndex(indexReader, field, token))
            {
                ParsedPath brandPath = createNewPath(path, needParseIdx, Tag.BRAND);
                resultPaths.add(brandPath);
            }
        }

        if (tag == Tag.BRANDDOORSTREETXSTREET
                || tag == Tag.UNKNOWN
                || tag == Tag.DOORSTREETXSTREET
                || tag == Tag.ADDRESS )
        {
            String token = path.getParsedTokenList().get(needParseIdx).getToken();
            String field = SchemaConfig.getInstance().getXMarkStreetFieldNameByModel(modelName);
            if (existInSpecialIndex(indexReader, field, token))
            {
                ParsedPath streetPath = createNewPath(path, needParseIdx, Tag.STREET);
                resultPaths.add(streetPath);
                // A number, then spaces or commas, then ten or more characters looks like a door
                // plus street. For example, "221 Baker Street West" matches: the street path gets
                // score 2.0 and the original path is kept too. "5 Elm St" has only six characters
                // after the number, so only the street path is returned.
                if(token.matches("\\d+[\\s,]+.{10,}")){ // match the doorstreet format
                    resultPaths.get(resultPaths.size()-1).setScore(2.0);
                    resultPaths.add(path);
                }
            }
        }
        return resultPaths;
    }

    /**
     * Returns the first token with one of the four address-like tags, or -1 if there is none.
     * Later tokens with those tags are ignored.
     */
    private int getTokenIndexNeedParse(ParsedPath parsedPath)
    {
        for (int i = 0; i < parsedPath.getParsedTokenList().size(); i++)
        {
            Tag tag = parsedPath.getParsedTokenList().get(i).getTag();
            if (tag == Tag.BRANDDOORSTREETXSTREET
                    || tag == Tag.DOORSTREETXSTREET
                    || tag == Tag.ADDRESS
                    || tag == Tag.UNKNOWN)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The token is run through the same analyzer as the index field, then looked up as one exact
     * term. An analyzer or reader IOException counts as not found.
     */
    private boolean existInSpecialIndex(IndexReader indexReader, String field, String token)
    {
        String value = getNormalizedName(field, token);
        if (value == null) { return false; }
        Term term = new Term(field, value);
        try
        {
            return indexReader.docFreq(term) > 0;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Joins the analyzer's tokens with single spaces and trims the result. For example, if the
     * analyzer yields "main" and "st", the term is "main st". Returns null on IOException.
     */
    private String getNormalizedName(String field, String name)
    {
        Analyzer analyzer = SchemaConfig.getInstance().getAnalyzer();
        try
        {
            List<String> tokens = TokenUtility.getTokens(field, name, analyzer);
            StringBuilder sb = new StringBuilder();
            for (String token : tokens)
            {
                sb.append(token).append(' ');
            }
            return sb.toString().trim();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Copies the token list with only the token at index rebuilt under the new tag. The other
     * ParsedToken objects are shared with the source path, not copied. Score starts at 0.0, while
     * countries, model name and admin score are carried over.
     */
    private ParsedPath createNewPath(ParsedPath path, int index, Tag tag)
    {
        List<ParsedToken> tokens = new ArrayList<ParsedToken>();
        for (int i = 0; i < path.getParsedTokenList().size(); i++)
        {
            if (i != index)
            {
                tokens.add(path.getParsedTokenList().get(i));
                continue;
            }
            tokens.add(new ParsedToken(tag, path.getParsedTokenList().get(i).getToken()));

        }
        tokens.get(index).setTag(tag);
        ParsedPath parsedPath = new ParsedPath("xstreet");
        parsedPath.setParsedTokenList(tokens);
        parsedPath.setCountryFromKnowledge(path.getCountryFromKnowledge());
        parsedPath.setModelName(path.getModelName());
        parsedPath.setScore(0.0);
        parsedPath.setAdminScore(path.getAdminScore());
        return parsedPath;
    }

    /**
     * Builds one StreetRegion for each state StateFinder finds. With no states it uses the
     * request's location country with a null state. Regions the helper cannot build (null) are
     * left out, so the set may be empty.
     */
    private Set<StreetRegion> getStreetRegions(ParsedPath path, ParserRequest request, ParserContext context){
        ACLanguage acLanguage = null;
        if(request.getLocale() != null){
            // An unparsable language code falls back to English; a missing locale leaves the
            // language null.
            acLanguage = ACLanguage.parse(LanguageCode.getISO6392BLanguageCode(request.getLocale().getLanguage()));
            if(acLanguage == null){
                acLanguage = ACLanguage.ENGLISH;
            }
        }
        List<State> states = StateFinder.getStates(path, request, context, acLanguage);
        Set<StreetRegion> streetRegions = new HashSet<StreetRegion>();
        if(CollectionUtils.isEmpty(states))
        {
            StreetRegion streetRegion = StreetRegionConfigHelper
                    .createFromCountryState(
                            request.getLocationContext().getAcCountry().getIso3Name(), null);
            if (streetRegion != null)
            {
                streetRegions.add(streetRegion);
            }
        }
        else
        {
            for (State state : states)
            {
                StreetRegion streetRegion = StreetRegionConfigHelper.createFromCountryState(state
                        .getCountry().getIso3Name(), state.getName());
                if (streetRegion != null)
                {
                    streetRegions.add(streetRegion);
                }
            }
        }
        return streetRegions;
    }

    /**
     * Returns null unless there is an address-like token, at least one region country parses, the
     * helper splits the token into exactly three parts, and both outer parts are found as streets
     * in some region. The part at index 1 is not checked here.
     */
    private List<ParsedPath> parseXStreetByGeoCodingIndex(ParsedPath path, Set<StreetRegion> streetRegions, ACLanguage acLanguage){
        int needParseIdx = getTokenIndexNeedParse(path);
        if(needParseIdx < 0){
            return null;
        }
        List<ACCountry> countries = new ArrayList<ACCountry>();
        for(StreetRegion streetRegion : streetRegions){
            ACCountry country = ACCountry.parse(streetRegion.getCountry());
            if(country != null){
                countries.add(country);
            }
        }
        if(CollectionUtils.isEmpty(countries)){
            return null;
        }
        XStreetParserHelper xStreetParserHelper = new XStreetParserHelper(countries);
        String[] streets = xStreetParserHelper.Split2XStreet(path.getParsedTokenList().get(needParseIdx).getToken());
        if(streets == null || streets.length != 3){
            return null;
        }
        boolean existInSubIdx = false;

        // One region where both streets exist is enough, and the search stops at that point.
        for(StreetRegion streetRegion : streetRegions){
            if(existInGeoCodingIndex(streetRegion, streets[0], streets[2], acLanguage))
            {
                existInSubIdx = true;
                break;
            }
        }
        if(!existInSubIdx){
            return null;
        }

        // The cross-street path comes first and the door-street path second. Either one is left
        // out when its builder returns null.
        List<ParsedPath> pathList = new ArrayList<ParsedPath>();
        // create the xstreet
        {
            ParsedPath newPath = xStreetParserHelper.createXStreetPath(path,needParseIdx,streets);
            if(newPath != null){
                pathList.add(newPath);
            }
        }

        // create the doorstreet
        {
            ParsedPath newPath = createDoorStreetPath(path,needParseIdx);
            if(newPath != null){
                pathList.add(newPath);
            }
        }

        return pathList;
    }

    /**
     * Both streets must be found in the same region and under the same language. Languages are
     * tried in order: the request language, then, outside the CN region, the country's official
     * languages and then its supported transliteration languages, with duplicates skipped.
     */
    private boolean existInGeoCodingIndex(StreetRegion streetRegion, String street1, String street2, ACLanguage acLang){
        ACCountry country = ACCountry.parse(streetRegion.getCountry());
        if(country == null)
            return false;

        List<ACLanguage> acLanguageList = new ArrayList<ACLanguage>();
        if(acLang != null){
            acLanguageList.add(acLang);
        }
        // Outside CN, a country with no official languages fails at once, even if a request
        // language was given.
        if (Region.getCurrentRegion() != Region.CN)
        {
            Collection<String> languageList = OfficialLanguageUtil
                    .getOfficialLanguages(country.getIso3Name());
            if (CollectionUtils.isEmpty(languageList))
            {
                return false;
            }
            for (String lang : languageList)
            {
                ACLanguage acLanguage = ACLanguage.parse(lang);
                if (acLanguage != null && !acLanguageList.contains(acLanguage))
                {
                    acLanguageList.add(acLanguage);
                }
            }
            // to get TL languages which need to consider
            languageList = TransliterationUtil.getSupportedTLLang(country.getIso3Name());
            if (CollectionUtils.isNotEmpty(languageList))
            {
                for (String lang : languageList)
                {
                    ACLanguage acLanguage = ACLanguage.parse(lang);
                    if (acLanguage != null && !acLanguageList.contains(acLanguage))
                    {
                        acLanguageList.add(acLanguage);
                    }
                }

            }
        }
        // In the CN region only the request language is used, so a null request language ends the
        // check here.
        if (CollectionUtils.isEmpty(acLanguageList)){
            return false;
        }

        for (ACLanguage acLanguage : acLanguageList)
        {
            if(StreetFinder.getInstance().findStreetByBody(street1,streetRegion,country,acLanguage)
                    && StreetFinder.getInstance().findStreetByBody(street2,streetRegion,country,acLanguage)){
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the token into a DOOR token and a STREET token that together take the place of the
     * original token. Other tokens are reused as they are. Returns null when the whole token does
     * not match the pattern.
     */
    private ParsedPath createDoorStreetPath(ParsedPath path, int index){
        List<ParsedToken> parsedTokens = path.getParsedTokenList();
        String token = parsedTokens.get(index).getToken();
        // matches() needs the whole token to fit: digits, then spaces or commas, then 1 to 20 more
        // characters. For example, "12, Main St" gives door "12" and street "Main St". A longer
        // remainder gives no door-street path.
        Pattern pattern = Pattern.compile("(\\d+)([\\s,]+)(.{1,20})");
        Matcher matcher = pattern.matcher(token);
        if(!matcher.matches()){
            return null;
        }
        List<ParsedToken> newParsedTokens = new ArrayList<ParsedToken>();
        for(int i = 0; i < parsedTokens.size(); i++){
            if(i != index){
                newParsedTokens.add(parsedTokens.get(i));
                continue;
            }
            ParsedToken doorToken = new ParsedToken(Tag.DOOR,matcher.group(1));
            ParsedToken streetToken = new ParsedToken(Tag.STREET,matcher.group(3));
            newParsedTokens.add(doorToken);
            newParsedTokens.add(streetToken);
        }
        ParsedPath newPath = new ParsedPath("xstreet");
        newPath.setCountryFromKnowledge(path.getCountryFromKnowledge());
        newPath.setParsedTokenList(newParsedTokens);
        // Fixed score 2.0, the same as the door-street-shaped street path in parseBrandAndStreet.
        newPath.setScore(2.0);
        return newPath;
    }

    /**
     * Country source, in order of preference: the path's knowledge countries, then the context's
     * countries, then the union of every parser model's country list. The union may contain
     * duplicates.
     */
    private List<ACCountry> getKnownCountries(ParsedPath parsedPath, ParserContext context)
    {
        List<ACCountry> resultCountries = parsedPath.getCountryFromKnowledge();
        if (CollectionUtils.isEmpty(resultCountries))
        {
            resultCountries = new ArrayList<ACCountry>();
            // fall back to the context countries
            if (CollectionUtils.isNotEmpty(context.getCountries()))
            {
                resultCountries.addAll(context.getCountries());
            }
            else
            {
                // otherwise take the countries of all parser models
                for (Parser parser : context.getParserSet())
                {
                    List<ACCountry> countries = parser.getModelSetting().getCountryList();
                    resultCountries.addAll(countries);
                }
            }

        }
        return resultCountries;
    }

    /**
     * Returns null for an empty country list, which containsXMark treats as having no marks.
     */
    private Set<String> getValidXMarks(List<ACCountry> countries)
    {
        if (CollectionUtils.isEmpty(countries)) { return null; }
        XStreetParserHelper helper = new XStreetParserHelper(countries);
        Set<String> xMarks = helper.getXMarkSet();
        return xMarks;
    }

    /**
     * True when the first address-like token contains any valid mark for the countries. The test
     * is a plain substring search on the lowercased token, so a mark can also match inside a
     * longer word.
     */
    private boolean containsXMark(ParsedPath path, List<ACCountry> countries)
    {
        int needParseIdx = getTokenIndexNeedParse(path);
        if(needParseIdx < 0){
            return false;
        }
        String token = path.getParsedTokenList().get(needParseIdx).getToken();
        Set<String> xMarks = getValidXMarks(countries);
        if (CollectionUtils.isEmpty(xMarks))
        {
            return false;
        }

        for (String xMark : xMarks)
        {
            if (token.toLowerCase().contains(xMark)) { return true; }
        }
        return false;
    }

}
