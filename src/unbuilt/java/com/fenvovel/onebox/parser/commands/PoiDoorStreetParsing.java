/*
 * Splits one unresolved token of each parsed query path into street, door-plus-street,
 * street-plus-door or POI-plus-street parts, and keeps only the splits that the street,
 * door-number and POI finders accept for the path's states. doExecute first scans every path to
 * set flags: a good brand path, a whole-query street path, and admin-only paths. It then sends
 * each non-exact path that has states through createNewPathList. When candidates come back they
 * replace the source path; when none do, the source path is kept. A single-token UNKNOWN init path
 * that is not in the list gets the same treatment. New paths carry the module "poi_door_street"
 * and fixed scores, which are cut when the split token was the whole query.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.analyzer.PoiDoorStreetTokenizer;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.onebox.parser.utils.PoiFinder;
import com.fenvovel.onebox.parser.utils.StateFinder;
import com.fenvovel.onebox.parser.utils.StreetFinder;
import com.fenvovel.onebox.parser.utils.TokenUtility;
import com.fenvovel.onebox.parser.utils.XStreetParserHelper;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberIdentifier;
import com.fenvovel.query.knowledge.address.preposition.WithinEntityPrepositionRepository;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.util.Version;

/**
 * Keeps no instance state; every flag used during parsing is a local of doExecute, and the only
 * fields are constants.
 */
public class PoiDoorStreetParsing extends SearchFlowCommand<ParserRequest, ParserContext,ParserResponse>{
	/**
	 * The score of the street phrases.
	 */
	private static final double STREET_SCORE = 0.207;
	/**
	 * The boost factor of zip-street phrase. 
	 */
	private static final double STREET_ZIP_BOOST = 0.9;
	/**
	 * The score of the street-body phrases.
	 */
	private static final double STREET_BODY_SCORE = 0.22;
	/**
	 * The score of the poi phrases.
	 */
	private static final double POI_SCORE = 0.207;
	/**
	 * The score of the poi-street phrases.
	 */
	private static final double POI_STREET_SCORE = 0.213;
	/**
	 * The score of the poi-streetbody phrases.
	 */
	private static final double POI_STREETBODY_SCORE = 0.223;
	/**
	 * The score of the door_street phrases.
	 */
	private static final double DOOR_STREET_PRIMARY_SCORE = 0.205;
	/**
	 * The score of the door_streetbody phrases.
	 */
	private static final double DOOR_STREETBODY_PRIMARY_SCORE = 0.209;
	/**
	 * The boost factor given to the scores of phrases full query body 
	 */
	private static final double FULL_QUERY_BOOST = 0.1;
	/**
	 * Multiplier applied when the source path had a single token, so the split covers the whole
	 * query; for example, a street-body path scores 0.22 * 0.2 = 0.044.
	 */
	private static final double FULL_QUERY_MULTI_TOKENS_BOOST = 0.2;
	private static final double DOOR_STREET_SECONDARY_SCORE = 0.215;
	private static final double DOOR_STREETBODY_SECONDARY_SCORE = 0.217;
	/**
	 * A path whose admin score is below this value adds its exact-admin token texts to the name
	 * set built by getAdminWithHighConfidence.
	 */
	private static final double ADMIN_HIGH_CONFIDENCE = 1.61;
	/**
	 *  A brand path scoring below this counts as a good POI; no door-street or poi-street phrases are generated then.
	 */
	private static final double SCORE_LOW_CONFIDANCE = 0.99;
	@Override
	protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
			ContextWrapper<ParserContext> contextWrapper,
			ResponseWrapper<ParserResponse> responseWrapper)
			throws SearchFlowException {
		ParserRequest request = requestWrapper.getRequest();
		// The language comes from the request locale's ISO 639-2/B code and falls back to English
		// when there is no locale or the code does not parse.
		ACLanguage language = ACLanguage.ENGLISH;
		if(request.getLocale() != null ){
			language = ACLanguage.parse(LanguageCode.getISO6392BLanguageCode(request.getLocale().getLanguage()));
			if(language == null){
				language = ACLanguage.ENGLISH;
			}
		}
		
		ParserContext context = contextWrapper.getContext();
		List<ParsedPath> pathList = context.getPathList();
		List<ParsedPath> newPathList= new ArrayList<ParsedPath>();
		// Records whether the init path already appears in the list (by equals), so the fallback
		// at the end does not process it a second time.
		boolean initPathIsAdded = false;
		ParsedPath initPath = context.getInitPath();
		Set<String> adminNames = getAdminWithHighConfidence(pathList);
		// set once a path made only of admin tokens is found
		boolean firstFlag = false;
		boolean singleAdmin=false;
		boolean goodPoi =false;
		boolean shortStreet = false;
		// First pass, which only sets flags. Once goodPoi or shortStreet is true it is not tested
		// again, and the path that set it skips the admin check. A single-token admin-only path
		// sets firstFlag and singleAdmin and stops the scan, so later paths are never tested for
		// goodPoi or shortStreet.
		for(ParsedPath path: pathList){
			if(!goodPoi){
				goodPoi = foundGoodPOI(path);
				if(goodPoi){
					continue;
				}
			}
			if(!shortStreet){
				shortStreet = foundWholeQueryStreet(path);
				if(shortStreet){
					continue;
				}
			}
			boolean isAllAdmin = isAllAdmins(path);
			boolean isSingleToken = isSingleToken(path);
			if(isAllAdmin && isSingleToken){
				firstFlag = true;
				singleAdmin = true;
				break;
			}else if(isAllAdmin){
				if(!firstFlag){
					firstFlag = true;
				}
			}
			
		}
		// Becomes true once any earlier path has yielded candidates, and from then on blocks
		// POI-street splitting for later paths, so the order of pathList affects the result.
		boolean pathsFoundBySPD = false;
		for(ParsedPath path: pathList){
			if(initPath!=null&&initPath.equals(path)){
				initPathIsAdded = true;
			}
			// Exact paths are passed through unchanged, without looking up states.
			if(path.isExactPath()){
				newPathList.add(path);
				continue;
			}
			List<State> states = StateFinder.getStates(path,request,context,language);
			if(states==null||states.isEmpty()){
				newPathList.add(path);
				continue;
			}
			// In the EU and TR regions this keeps one state per country. The state list is changed
			// in place, so it must be mutable.
			if(Region.getCurrentRegion()==Region.EU||Region.getCurrentRegion()==Region.TR){
				filterStateByCountry(states);
			}
			// The split target is the first token tagged BRANDDOORSTREETXSTREET,
			// DOORSTREETXSTREET, ADDRESS or UNKNOWN.
			int tokenIndex = getTokenIndexNeedParse(path);
		
			if(tokenIndex<0){
				continue;
			}

			
			List<ParsedPath> resultPathList = createNewPathList(tokenIndex, states, language, firstFlag, singleAdmin, path,adminNames, goodPoi, shortStreet, pathsFoundBySPD);
			if(resultPathList.isEmpty()){
				newPathList.add(path);
				continue;
			}
			
			// Candidates made only of STREET tokens followed by ZIP tokens (COUNTRY tokens
			// allowed) are scaled by 0.9; for example, 0.207 becomes 0.1863.
			for(ParsedPath path1 : resultPathList){
				if(isStreetZip(path1)){
					path1.setScore(path1.getScore()*STREET_ZIP_BOOST);
				}
			}
			pathsFoundBySPD =true;
			newPathList.addAll(resultPathList);
		}
		// The fallback runs only for a non-null init path that was not in the list, has exactly
		// one token, and that token is UNKNOWN.
		if(!initPathIsAdded&&initPath!=null&&initPath.getParsedTokenList()!=null&&initPath.getParsedTokenList().size()==1){
			ParsedToken token = initPath.getParsedTokenList().get(0);
			if(Tag.UNKNOWN.equals(token.getTag())){
				List<ParsedPath> newPathList1 = tagInitPath(initPath,request,context,language,adminNames,firstFlag,singleAdmin,goodPoi, shortStreet);
				if(newPathList1!=null&&!newPathList1.isEmpty()){
					newPathList.addAll(newPathList1);
				}
			}
		}
	

		// The rebuilt list replaces the context's paths wholesale; paths that were split appear
		// only as their candidates.
		context.setPathList(newPathList);
		log(context, newPathList);
	}
	/**
	 * Collects the paths whose module contains "poi_door_street" and stores their text under the
	 * same log key in both the timer trace and the context log map. It writes nothing when there
	 * are none.
	 */
	private void log(ParserContext context,
			List<ParsedPath> paths) {
		List<ParsedPath> listToLog = new ArrayList<ParsedPath>();
		if(paths == null || paths.isEmpty()){
			return;
		}
		for (ParsedPath path : paths) {
			if (StringUtils.contains(path.getModule(),
					"poi_door_street")) {
				listToLog.add(path);
			}
		}
		if (listToLog.isEmpty()) {
			return;
		}
		
		String infoToShow = listToLog.toString();
		com.fenvovel.onboard.commons.searchprocess.trace.STimer.put(ParserContext.LogKey.PoiDoorStreetParsing
				.name(), infoToShow);
		context.getLogMap().put(ParserContext.LogKey.PoiDoorStreetParsing, infoToShow);
		
	}
	/**
	 * Walks backwards, so for each country the state that appears last survives, and removing by
	 * index never shifts an index still to be visited. Example: [A(US), B(DE), C(US)] drops A and
	 * leaves [B, C].
	 */
	@SuppressWarnings("rawtypes")
	private void filterStateByCountry(List<State> states) {
		Set<ACCountry> coutries = new HashSet<ACCountry>();
		for(int i = states.size()-1;i>=0;--i){
			ACCountry country = states.get(i).getCountry();
			if(coutries.contains(country)){
				states.remove(i);
				continue;
			}
			coutries.add(country);	
		}
	}
	/**
	 * True only when the path has at least one STREET token and all other tokens are COUNTRY; an
	 * empty or null token list gives false.
	 */
	private boolean foundWholeQueryStreet(ParsedPath path) {
		boolean streetFound =false;
		boolean otherTokenFound = false;
		if (path!=null && path.getParsedTokenList()!=null) {
			for (ParsedToken token : path.getParsedTokenList()) {
				if(Tag.STREET.equals(token.getTag())){
					streetFound=true;
				} else if(!Tag.COUNTRY.equals(token.getTag())){
					otherTokenFound = true;
					break;
				}
			}
			boolean result = streetFound && !otherTokenFound;
			return result;
		}
		return false;
	}
	/**
	 * The streetFound flag here marks a BRAND token. The result is true only for at least one
	 * BRAND token plus exact-admin tokens, and only when the path score is below 0.99; otherwise
	 * the result is false.
	 */
	private boolean foundGoodPOI(ParsedPath path) {
		boolean streetFound =false;
		boolean otherTokenFound = false;
		if (path!=null && path.getParsedTokenList()!=null) {
			for (ParsedToken token : path.getParsedTokenList()) {
				if(Tag.BRAND.equals(token.getTag())){
					streetFound=true;
				} else if(!OneboxTagHelper.isExactAdminTag(token.getTag())){
					otherTokenFound = true;
					break;
				}
			}
			boolean result = streetFound && !otherTokenFound;
			if(path.getScore() < SCORE_LOW_CONFIDANCE){
				return result;
			}
		}
		return false;
	}
	
	/**
	 * Accepts STREET tokens followed by ZIP tokens, with COUNTRY tokens allowed anywhere. A ZIP
	 * before any STREET, a STREET after a ZIP, or any other tag rejects the path. Example:
	 * [STREET, ZIP, COUNTRY] is true, and [ZIP, STREET] is false.
	 */
	private boolean isStreetZip(ParsedPath path) {
		boolean streetFound = false;
		boolean zipFound = false;
		for(ParsedToken token : path.getParsedTokenList()){
			if(Tag.STREET.equals(token.getTag())){
				if(!zipFound){
					streetFound = true;
					continue;
				}else{
					return false;
				}
			}else if(Tag.ZIP.equals(token.getTag())){
				if(streetFound){
					zipFound = true;
					continue;
				}else{
					return false;
				}
			}else if(Tag.COUNTRY.equals(token.getTag())){
				continue;
			}else{
				return false;
			}
		}
		return streetFound && zipFound;
	}
	/**
	 * Returns the lowercased, non-empty texts of exact-admin tokens from paths whose admin score
	 * is under 1.61. Later steps use this set to keep the full score when a street or door text
	 * equals one of these admin names.
	 */
	private Set<String> getAdminWithHighConfidence(List<ParsedPath> pathList){
		Set<String> result = new HashSet<String>();
		
		for(ParsedPath path : pathList){
			for(ParsedToken token: path.getParsedTokenList()){
				if(OneboxTagHelper.isExactAdminTag(token.getTag()) ){
					if(path.getAdminScore()<ADMIN_HIGH_CONFIDENCE){
						String tokenStr= token.getToken();
						if(StringUtils.isNotEmpty(tokenStr)){
							result.add(StringUtils.lowerCase(tokenStr));
						}
					}
				}
			}
		}
		return result;
	}
	/**
	 * Tries the split kinds in a fixed order and collects every result. Street tagging runs only
	 * when no admin-only path was seen. Door-street and street-door tagging run unless a
	 * single-token admin path was found, and never when a good POI exists. POI-street tagging is
	 * the last resort, used only when nothing else matched here or for an earlier path.
	 */
	private List<ParsedPath> createNewPathList(
			int tokenIndex, List<State> states, ACLanguage language,
			boolean firstFlag, boolean singleAdmin, ParsedPath path,Set<String> adminNames, boolean goodPoi, boolean shortStreet, boolean pathsFoundBySPD) {
		List<ParsedPath> resultPathList= new ArrayList<ParsedPath>();
		if(tokenIndex<0){
			return resultPathList;
		}
		List<ParsedPath> streetPaths = null;
		boolean foundStreet = false;
		boolean foundDoor = false;
		boolean foundStreetBody = false;

		if(!firstFlag){
			
			//tag street
			if(shortStreet&&path.getParsedTokenList().size()==1){
				foundStreet = true;
			}else{
				streetPaths = tagStreet(path, tokenIndex, states,language);
				if(streetPaths!=null&&!streetPaths.isEmpty()){
					foundStreet = true;
					resultPathList.addAll(streetPaths);
				}
			}
		}
		
		//tagDoorAndStreet
		if(!firstFlag||!singleAdmin){
		
			// Door-street is still tried after a street match when the token looks like a number
			// followed by a long text.
			if(!foundStreet||likeDoorStreet(getToken(path, tokenIndex).getToken())){
				if(!goodPoi){
					List<ParsedPath> doorStreet = tagDoorStreet(path, tokenIndex, states,language);
					if(doorStreet!= null&&!doorStreet.isEmpty()){
						foundDoor = true;
						resultPathList.addAll(doorStreet);
					}
				}
				
			}
			
		}

		
		if(!firstFlag||!singleAdmin){
			
			// Street-door is still tried after a street match when any state is in Colombia.
			if(!foundStreet||containsSpecialCountries(states)){
				if(!goodPoi){
					List<ParsedPath> streetDoor = tagStreetDoor(path,
							tokenIndex, states,language,adminNames);	
					if(streetDoor!=null&&!streetDoor.isEmpty()){
						foundStreetBody = true;
						resultPathList.addAll(streetDoor);
					}
				}
			}
		}
		
		//tag poi and street
		if(!firstFlag&&!foundStreet && !goodPoi&&!foundDoor&&!foundStreetBody&&!pathsFoundBySPD){
			if(resultPathList.isEmpty()){
				List<ParsedPath> poiStreetPaths = tagPoiStreet(path,
						tokenIndex, states,language,adminNames);	
				if(poiStreetPaths!=null&&!poiStreetPaths.isEmpty()){
					resultPathList.addAll(poiStreetPaths);
				}
			}
		}
		return resultPathList;
	}
	private boolean containsSpecialCountries(List<State> states) {
		if(states==null){
			return false;
		}else{
			for(State state : states){
				if(ACCountry.COLOMBIA==state.getCountry()){
					return true;
				}
			}
			return false;
		}
	}
	/**
	 * Finds the first run of digits followed by a space, and requires at least 10 characters after
	 * that space. Example: "12 abcdefghij" matches "12 " ending at index 3, and 13 - 3 = 10, so it
	 * returns true.
	 */
	private boolean likeDoorStreet(String token) {
		Matcher matcher= Pattern.compile("\\d+ ").matcher(token);
		if(matcher.find()){
			int index = matcher.end();
			if(token.length()-index>=10){
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts as single when there is one token, or two tokens where one is a COUNTRY token with
	 * empty text.
	 */
	private boolean isSingleToken(ParsedPath path) {
		if(path!=null && path.getParsedTokenList()!=null&& !path.getParsedTokenList().isEmpty()){
			if(path.getParsedTokenList().size()==1){
				return true;
			}
			if(path.getParsedTokenList().size()==2){
				for(ParsedToken token: path.getParsedTokenList()){
					if(Tag.COUNTRY.equals(token.getTag())&&StringUtils.isEmpty(token.getToken())){
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}
	/**
	 * A non-null, empty token list returns true, because no token fails the admin test.
	 */
	private boolean isAllAdmins(ParsedPath path) {
		if(path!=null && path.getParsedTokenList()!=null){
			for(ParsedToken token: path.getParsedTokenList()){
				if(!OneboxTagHelper.isExactAdminTag(token.getTag())){
					return false;
				}
			}
			return true;
		}
		return false;
	}
	/**
	 * Returns null when no states are found. Otherwise it splits token 0 with pathsFoundBySPD set
	 * to false, so the POI-street split stays possible whatever earlier paths produced. The EU/TR
	 * country filter is not applied here.
	 */
	private List<ParsedPath> tagInitPath(
			ParsedPath path, ParserRequest request, ParserContext context,
			ACLanguage language,Set<String> adminNames,boolean firstFlag, boolean singleAdmin, boolean goodPoi, boolean shortStreet) {
		List<State> states = StateFinder.getStates(path,request,context,language);
		if(states==null||states.isEmpty()){
			return null;
		}
		return createNewPathList( 0, states, language, firstFlag, singleAdmin, path,adminNames, goodPoi, shortStreet, false);
	}

	//poi street
	private List<ParsedPath> tagPoiStreet(ParsedPath path, int tokenIndex,
			List<State> states, ACLanguage language, Set<String> adminNames) {
		ParsedToken token = getToken(path,tokenIndex);
		// Only BRANDDOORSTREETXSTREET or UNKNOWN tokens can be split into a POI and a street.
		if(!Tag.BRANDDOORSTREETXSTREET.equals(token.getTag()) && !Tag.UNKNOWN.equals(token.getTag())){
			return null;
		}
		Set<String> withinStreetPrepostion = WithinEntityPrepositionRepository.getInstance().getWithinStreetPrepostion(language.getLanguage());
		Set<String> withinPOIPrepostion = WithinEntityPrepositionRepository.getInstance().getWithinPOIPrepostion(language.getLanguage());
		String str = token.getToken();
		List<ParsedPath> result = new ArrayList<>();
		
		for(State state:states){
			List<TokenUtility.TokenOffset> tokenList = TokenUtility.getTokenOffsetList(
					"", str, getAnalyzer(state));
			if(tokenList== null || tokenList.size()<2){
				continue;
			}
			// A whole state is skipped when the text starts with a POI preposition (for a token
			// other than the first) or ends with a street preposition.
			if(tokenIndex!=0&&withinPOIPrepostion.contains(tokenList.get(0).getToken())){
				continue;
			}
			if(withinStreetPrepostion.contains(tokenList.get(tokenList.size()-1).getToken())){
				continue;
			}
			// Each split point i puts the text up to the end of token i-1 in the POI and the text
			// from token i on in the street. Example: "corner cafe high street" gives "corner" |
			// "cafe high street", then "corner cafe" | "high street", and so on.
			for(int i =1;i<tokenList.size();i++){
				
				if(withinPOIPrepostion.contains(tokenList.get(i-1).getToken())){
					continue;
				}
				if(withinStreetPrepostion.contains(tokenList.get(i).getToken())){
					continue;
				}

				String poi = str.substring(0, tokenList.get(i-1).getEndOff());
				String street = str.substring(tokenList.get(i).getStartOff());
				// Splits where either side touches a cross-street mark are rejected.
				if(endwithXMark(poi)||startwithXMark(street)){
					continue;
				}
				boolean[] streetMatch = StreetFinder.getInstance().findStreet(street, state, language);
				
				// The street must match in this state, but the POI is looked up across all states.
				if(streetMatch[0]&& PoiFinder.getInstance().findPOI(poi, states)){
					ParsedPath psPath =createPSPath(path,tokenIndex, poi, street, streetMatch[1], states,adminNames);
					if(psPath!=null){
						result.add(psPath);
					}
				}
			}
		}
		return result;
	}
	/**
	 * Trims the text and reports whether it ends with any common cross-street mark; empty input or
	 * an empty mark list gives false.
	 */
	private boolean endwithXMark(String str){
		if(StringUtils.isEmpty(str)){
			return false;
		}
		if(XStreetParserHelper.commonXMarks==null || XStreetParserHelper.commonXMarks.length==0){
			return false;
		}
		str = StringUtils.trim(str);
		for(String xmark: XStreetParserHelper.commonXMarks){
			if(StringUtils.endsWith(str, xmark)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Same test as endwithXMark, applied to the start of the trimmed text.
	 */
	private boolean startwithXMark(String str){
		if(StringUtils.isEmpty(str)){
			return false;
		}
		if(XStreetParserHelper.commonXMarks==null || XStreetParserHelper.commonXMarks.length==0){
			return false;
		}
		str = StringUtils.trim(str);
		for(String xmark: XStreetParserHelper.commonXMarks){
			if(StringUtils.startsWith(str, xmark)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Only first-token splits produce a path; any other index returns null. The split token is
	 * replaced by BRAND(poi) then STREET(street), and the score is 0.213, or 0.223 on a full
	 * street match. Countries from the states replace those of the source path whenever the state
	 * list is non-empty.
	 */
	private ParsedPath createPSPath(ParsedPath path,int tokenIndex, String poi, String street,boolean isFullMatch,List<State> states,Set<String> adminNames) {
		if(tokenIndex!=0){
			return null;
		}
		List<ParsedToken> tokenList= path.getParsedTokenList();
		List<ParsedToken> newTokenList= new ArrayList<ParsedToken>();
		for(int i =0;i<tokenList.size();i++){
			if(i!=tokenIndex){
				newTokenList.add(tokenList.get(i));
				continue;
			}
			ParsedToken poiToken = new ParsedToken(Tag.BRAND,poi);
			ParsedToken streetToken = new ParsedToken(Tag.STREET,street);
			newTokenList.add(poiToken);
			newTokenList.add(streetToken);
		}
		ParsedPath newPath = new ParsedPath("poi_door_street");
		List<ACCountry> countries = path.getCountryFromKnowledge();
		newPath.setCountryFromKnowledge(countries);
		newPath.setParsedTokenList(newTokenList);
		double score = POI_STREET_SCORE;
		if(isFullMatch){
			score = POI_STREETBODY_SCORE;
		}
		newPath.setScore(score);
		//update country
		List<ACCountry> stateCountries= getCountry(states);
		if(stateCountries!=null){
			newPath.setCountryFromKnowledge(stateCountries);
		}
		//score update for admin+street
		if(tokenList.size()==1&&!adminNames.contains(StringUtils.lowerCase(street))){
			newPath.setScore(newPath.getScore() * FULL_QUERY_MULTI_TOKENS_BOOST);
		}
		return newPath;
	
	}
	
	/**
	 * Replaces the first or last token with one STREET token. The path's countries come from that
	 * single state only, and the score is 0.207, or 0.22 on a full match, times 0.2 when the
	 * source path had one token.
	 */
	private ParsedPath createStreetPath(ParsedPath path,int tokenIndex, String street,boolean isFullMatch,State state) {
		if(tokenIndex!=0&&tokenIndex!=path.getParsedTokenList().size()-1){
			return null;
		}
		List<ParsedToken> tokenList= path.getParsedTokenList();
		List<ParsedToken> newTokenList= new ArrayList<>();
		for(int i =0;i<tokenList.size();i++){
			if(i!=tokenIndex){
				newTokenList.add(tokenList.get(i));
				continue;
			}
			ParsedToken streetToken = new ParsedToken(Tag.STREET,street);
			newTokenList.add(streetToken);
		}
		ParsedPath newPath = new ParsedPath("poi_door_street");
		List<State> states = Arrays.asList(state);
		List<ACCountry> countries = getCountry(states);
		newPath.setCountryFromKnowledge(countries);
		newPath.setParsedTokenList(newTokenList);
		double score = STREET_SCORE;
		if(isFullMatch){
			score = STREET_BODY_SCORE;
		}
		newPath.setScore(score);			
		//score update for street
		if(tokenList.size()==1){
			newPath.setScore(newPath.getScore() * FULL_QUERY_MULTI_TOKENS_BOOST);
		}
		return newPath;
	
	}
	/**
	 * Tests the whole token text as a street in each distinct state. Deduplication relies on State
	 * equality, and one path is added for each state that matches.
	 */
	private List<ParsedPath> tagStreet(ParsedPath path, int tokenIndex,
			List<State> states, ACLanguage language) {
		if(tokenIndex!=0&&tokenIndex!=path.getParsedTokenList().size()-1){
			return null;
		}
		ParsedToken token =getToken(path,tokenIndex);
		if(!Tag.ADDRESS.equals(token.getTag())&&!Tag.BRANDDOORSTREETXSTREET.equals(token.getTag())&&!Tag.UNKNOWN.equals(token.getTag())&&!Tag.DOORSTREETXSTREET.equals(token.getTag())){
			return null;
		}
		String str = token.getToken();
		List<ParsedPath> result =new ArrayList<>();
		Set<State> stateSet = new HashSet<>(states);
		
		for(State state:stateSet){
			boolean[] streetMatch = StreetFinder.getInstance().findStreet(str, state, language);
			if(streetMatch[0]){
				result.add(createStreetPath(path,tokenIndex,str,streetMatch[1],state));
			}
		}
		return result;
	}
	/**
	 * Returns the distinct countries in HashSet iteration order, which is not specified, or null
	 * for a null or empty state list.
	 */
	private List<ACCountry> getCountry(List<State> states) {
		if(states==null || states.isEmpty()){
			return null;
		}
		Set<ACCountry> retSet = new HashSet<ACCountry>(); 
		List<ACCountry> ret = new ArrayList<ACCountry>();
		for(State state : states){
			retSet.add(state.getCountry());
		}
		ret.addAll(retSet);
		return ret;
	}
	
	
	/**
	 * Looks for a street followed by a door, where the door is the last one or two analyzed
	 * tokens. Example: "calle 10 45" tries street "calle 10" with door "45" first, then "calle"
	 * with "10 45". It stops at the first accepted split per state, and after the first state that
	 * yields anything.
	 */
	private List<ParsedPath> tagStreetDoor(ParsedPath path, int tokenIndex,
			List<State> states, ACLanguage language,Set<String>adminNames) {
		ParsedToken token = getToken(path, tokenIndex);
		if(!Tag.ADDRESS.equals(token.getTag()) && !Tag.BRANDDOORSTREETXSTREET.equals(token.getTag()) && !Tag.UNKNOWN.equals(token.getTag())&&!Tag.DOORSTREETXSTREET.equals(token.getTag())){
			return null;
		}
		String str = token.getToken();
		List<ParsedPath> result = new ArrayList<ParsedPath>();
		Set<State> stateSet = new HashSet<State>(states);
		for(State state : stateSet){
			List<TokenUtility.TokenOffset> tokenList = TokenUtility.getTokenOffsetList("",  str, getAnalyzer(state));
			if(tokenList== null || tokenList.size()<2){
				continue;
			}
			ParsedPath parsedPath = null;
			// The condition size - i < 3 limits the loop to i = size-1 and i = size-2.
			for(int i = tokenList.size()-1; i>0 && tokenList.size()-i<3;i--){
				boolean streetFound = false;
				String street = str.substring(0, tokenList.get(i-1).getEndOff());
				String door = str.substring(tokenList.get(i).getStartOff());
		
				if(isDoor(door,state)){
					boolean[] streetMatch = StreetFinder.getInstance().findStreet(street, state, language);
					if(streetMatch[0]){
						ParsedPath  doorStreetPath = createDSPath(path,tokenIndex,door,street,false,streetMatch[1],states,adminNames);
						if(doorStreetPath!=null){
							parsedPath = doorStreetPath;
							result.add(parsedPath);
							streetFound = true;
						}
					}
				}
				if(streetFound){
					break;
				}
			}
			if(result!=null && !result.isEmpty()){
				break;
			}
			
	
		}
		return result;
	}

	/**
	 * Looks for a door followed by a street, where the door is the first one to three tokens.
	 * Example: "221 b main street" tries door "221" with street "b main street" first. The search
	 * stops once a street matches, and stops across states after the first state that yields a
	 * result.
	 */
	private List<ParsedPath> tagDoorStreet(ParsedPath path, int tokenIndex,
			List<State> states, ACLanguage language) {
		ParsedToken token = getToken(path, tokenIndex);
		if(!Tag.ADDRESS.equals(token.getTag()) && !Tag.BRANDDOORSTREETXSTREET.equals(token.getTag())&&!Tag.UNKNOWN.equals(token.getTag())&&!Tag.DOORSTREETXSTREET.equals(token.getTag())){
			return null;
		}
		String str = token.getToken();
		List<ParsedPath> result = new ArrayList<ParsedPath>();
		Set<State> stateSet = new HashSet<State>(states);
		for(State state : stateSet){
			List<TokenUtility.TokenOffset> tokenList = TokenUtility.getTokenOffsetList("",  str, getAnalyzer(state));
			if(tokenList== null || tokenList.size()<2){
				continue;
			}
			ParsedPath parsedPath = null;
			
			for(int i =1;i<tokenList.size()&&i<=3;i++){
				boolean streetFound =false;
				String door = str.substring(0, tokenList.get(i-1).getEndOff());
				String street = str.substring(tokenList.get(i).getStartOff());
				
				if(isDoor(door,state)){
					boolean[] streetMatch = StreetFinder.getInstance().findStreet(street, state, language);
					if(streetMatch[0]){
						// Passes null admin names, so a whole-query door-street path is always cut
						// by the multi-token boost.
						ParsedPath doorStreetPath = createDSPath(path,tokenIndex,door,street, true, streetMatch[1], states,null);
						if(doorStreetPath!=null){
							parsedPath = doorStreetPath;
							result.add(parsedPath);
							
						}
						streetFound = true;
					}
				}
				if(streetFound){
					break;
				}
			}
				if(result!=null && !result.isEmpty()){
					break;
				}
		}
		return result;
	}

	/**
	 * Replaces the split token with DOOR then STREET when isPrimary is true, and with STREET then
	 * DOOR otherwise. The score is 0.205, or 0.209 on a full match, in both orders.
	 */
	private ParsedPath createDSPath(ParsedPath path, int tokenIndex, String door,
			String street,boolean isPrimary, boolean isFullMatch,List<State> states, Set<String> adminNames) {
		List<ParsedToken> tokenList= path.getParsedTokenList();
		List<ParsedToken> newTokenList= new ArrayList<ParsedToken>();
		for(int i =0;i<tokenList.size();i++){
			if(i!=tokenIndex){
				newTokenList.add(tokenList.get(i));
				continue;
			}
			ParsedToken doorToken = new ParsedToken(Tag.DOOR,door);
			ParsedToken streetToken = new ParsedToken(Tag.STREET,street);
			if(isPrimary){
				newTokenList.add(doorToken);
				newTokenList.add(streetToken);
			}else{
				newTokenList.add(streetToken);
				newTokenList.add(doorToken);
			}
		}
		ParsedPath newPath = new ParsedPath("poi_door_street");
		List<ACCountry> countries = path.getCountryFromKnowledge();
		newPath.setCountryFromKnowledge(countries);
		newPath.setParsedTokenList(newTokenList);
		//update country
		List<ACCountry> stateCountries= getCountry(states);
		if(stateCountries!=null){
			newPath.setCountryFromKnowledge(stateCountries);
		}
		double score = DOOR_STREET_PRIMARY_SCORE;
		if(isFullMatch){
			score = DOOR_STREETBODY_PRIMARY_SCORE;
		}
		newPath.setScore(score);
		//score update for admin+door
		if(tokenList.size()==1){
			if(!isPrimary&&adminNames!=null&&adminNames.contains(StringUtils.lowerCase(door))){
			}else{
				newPath.setScore(newPath.getScore() * FULL_QUERY_MULTI_TOKENS_BOOST);
			}
		}
		return newPath;
	}


	/**
	 * Whether the text is a door number depends on the state's country.
	 */
	private boolean isDoor(String token, State state) {
		return DoorNumberIdentifier.isDoorNumber(token, state.getCountry());
	}

	/**
	 * Creates a new analyzer on each call, running PoiDoorStreetTokenizer and then lowercasing.
	 * Lowercasing changes token text but not offsets, so substrings taken with these offsets keep
	 * the original casing.
	 */
	private static Analyzer getAnalyzer(final State state) {
		return new Analyzer () {

			@Override
			protected TokenStreamComponents createComponents(String s,
					Reader reader) {
				Tokenizer tk = new PoiDoorStreetTokenizer(Version.LUCENE_45,reader);
				TokenStream ts = new LowerCaseFilter(Version.LUCENE_45, tk);
				return new TokenStreamComponents(tk, ts);
			}
			
		};
	}

	private ParsedToken getToken(ParsedPath path, int tokenIndex){
		return path.getParsedTokenList().get(tokenIndex);
	}
	/**
	 * Returns the index of the first splittable token, or -1 when none exists.
	 */
	private int getTokenIndexNeedParse(ParsedPath path) {
		int t =-1;
		for(int i =0;i<path.getParsedTokenList().size();i++){
			Tag tag = path.getParsedTokenList().get(i).getTag();
			if(tag == Tag.BRANDDOORSTREETXSTREET || tag == Tag.DOORSTREETXSTREET || tag == Tag.ADDRESS || tag == Tag.UNKNOWN){
				return i;
			}
		}
		return t;
	}
	@Override
	protected boolean isSkipped(
			RequestWrapper<ParserRequest> requestWrapper,
			ContextWrapper<ParserContext> contextWrapper,
			ResponseWrapper<ParserResponse> responseWrapper) {
		// The command does not run in the CN region.
		return Region.CN.equals(Region.getCurrentRegion());
	}

}
