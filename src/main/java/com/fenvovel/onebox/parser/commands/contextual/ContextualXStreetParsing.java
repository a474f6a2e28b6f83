/*
 * Adds cross-street readings to the parser's partitioned path lists. For each partition without a
 * cross-street path, it builds a path around the vague token. If that token holds a cross-street
 * mark for the known countries, it first looks the token up as a brand or street in each parser's
 * special index. Only when that finds nothing does it split the token into two streets and check
 * both in the geocoding street index of the inferred state regions. When
 * PathUtils.containsInitPath is false, the whole query also gets the geocoding step as an extra
 * partition, and the log step collects every path whose module is "xstreet".
 */
package com.fenvovel.onebox.parser.commands.contextual;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.OfficialLanguageUtil;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaFilter;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.analyzer.unified.ModelAnalyzerFactory;
import com.fenvovel.onebox.parser.commands.contextual.taggers.PathUtils;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.maxent.Parser;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.onebox.parser.utils.StateFinder;
import com.fenvovel.onebox.parser.utils.StreetFinder;
import com.fenvovel.onebox.parser.utils.XStreetParserHelper;
import com.fenvovel.onebox.parser.utils.XStreetSplit;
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

public class ContextualXStreetParsing extends SearchFlowCommand<ParserRequest, ParserContext, ParserResponse> {

    /**
     * Model score given to brand, street and cross-street paths; LayerRanker orders non-admin
     * paths by model score, so these rank above the door-like readings.
     */
    private static final double SCORE_XSTREET = 0.7d;
    /**
     * Model score for readings where the token starts with a house number, such as a door plus
     * street split; it keeps them below the 0.7 readings when ranked.
     */
    private static final double SCORE_LIKE_DOOR = 0.05;

    /**
     * Skips the step when any exact path in the context consists only of exact admin tags; an
     * exact path with no tokens also counts. Otherwise the step runs only if the request's tag
     * sequence is empty or holds a tag that may hide a cross street: UNKNOWN, DOORSTREETXSTREET or
     * BRANDDOORSTREETXSTREET. Example: a sequence of only STREET and CITY tags is skipped.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> request,
                                ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response) {
    	List<ParsedPath> initPartition = context.getContext().getPathList();
        for (ParsedPath path : initPartition) {
        	if (!path.isExactPath()) {
        		continue;
        	}
        	
        	boolean exactAdmin = true;
        	List<ParsedToken> parsedList = path.getParsedTokenList();
        	java.util.Iterator<ParsedToken> itr = parsedList.iterator();
        	while (itr.hasNext()) {
    			Tag tag = itr.next().getTag();
    			if (!OneboxTagHelper.isExactAdminTag(tag)) {
    				exactAdmin = false;
    				break;
    			}
        	}
        	
        	if (exactAdmin) {
        		return true;
        	}
        }
    	
        // An empty or missing tag sequence gives no evidence either way, so parsing still runs.
        List<Tag> tagSequence = request.getRequest().getTagSequence();
        if (CollectionUtils.isEmpty(tagSequence)) {
            return false;
        }

        for (Tag tag : tagSequence) {
            if (tag == Tag.UNKNOWN || tag == Tag.DOORSTREETXSTREET || tag == Tag.BRANDDOORSTREETXSTREET) {
                return false;
            }
        }
		// No tag here can carry a cross street, so there is nothing for this step to split.
		return true;
    }

    /**
     * Each partition list is extended in place, so the new paths join the existing ones of the
     * same partition.
     */
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request,
                             ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response)
            throws SearchFlowException {
        List<List<ParsedPath>> parsePathList = context.getContext().getPathListByPartition();
        if (CollectionUtils.isEmpty(parsePathList)) {
            return;
        }

        // Computed before the loop. Adding to parsePathList inside the for-each would raise a
        // ConcurrentModificationException, which is why the whole-query list is appended only
        // after the loop.
        boolean isInitPathExact = PathUtils.containsInitPath(parsePathList);
        for (List<ParsedPath> pathList : parsePathList) {
            // A partition that already holds a cross-street path is left as it is.
            if (PathUtils.hasXStreet(pathList)) {
                continue;
            }
            // A null result means the partition yields no path to parse.
            ParsedPath resultPath = PathUtils.createUnknowPath(pathList, true);
            if (resultPath == null) {
                continue;
            }
            
            // The special-index lookup comes first; when it finds a brand or street, the geocoding
            // split is not tried for this partition.
            List<ParsedPath> parseByXSelf = parseBrandOrStreet(resultPath, request.getRequest(), context.getContext());
            if (CollectionUtils.isNotEmpty(parseByXSelf)) {                            
                pathList.addAll(parseByXSelf);
                continue;//not need gc parsing
            }
            
            //parse using streetindex and geocoding index
            List<ParsedPath> parsePathListByGeoCodingIndex = findXStreet(resultPath, request.getRequest(), context.getContext());
            // findXStreet can return null or an empty list; either one leaves the partition
            // unchanged.
            if (CollectionUtils.isNotEmpty(parsePathListByGeoCodingIndex)) {
                pathList.addAll(parsePathListByGeoCodingIndex);
            }
        }
        
        // The whole-query attempt becomes a partition of its own and uses only the geocoding
        // split, not the special indexes.
        if (!isInitPathExact) {
        	List<ParsedPath> pathList = this.tagWholeQuery(request, context);
        	if (CollectionUtils.isNotEmpty(pathList)) {
	            parsePathList.add(pathList);
        	}
        }
        
        // Logs after all additions, so paths from both the partitions and the whole query appear.
        this.log(parsePathList, context.getContext());
    }
    
    /**
     * Runs the geocoding split on the path PathUtils.copyInitPath builds from the context's
     * initial path. It returns null, an empty list or new paths, exactly as findXStreet does.
     */
    private List<ParsedPath> tagWholeQuery(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context) {
    	ParsedPath initPath = context.getContext().getInitPath();
    	ParsedPath wholeQuery = PathUtils.copyInitPath(initPath);
    	return findXStreet(wholeQuery, request.getRequest(), context.getContext());    	
    }
    
    /**
     * Tries to parse the vague token of the path as a brand or a street using the parsers' special indexes.
     * @return the new paths, or null if the path has no vague token or no cross-street mark
     */
    private List<ParsedPath> parseBrandOrStreet(ParsedPath path, ParserRequest parserRequest, ParserContext parserContext) {
    	List<ParsedToken> parsedTokenList = path.getParsedTokenList();
        if (CollectionUtils.isEmpty(parsedTokenList)) {
            return null;
        }
        // The vague-token position must fall inside the token list; a negative index means there
        // is no vague token.
        int pos = PathUtils.getVagueTagIdx(parsedTokenList);
        if (pos < 0 || pos >= parsedTokenList.size()) {
            return null;
        }
        //infer the country to get XMark
        List<ACCountry> countries = getKnownCountries(path, parserContext);
        // Without a cross-street mark in the parse token the special indexes are not consulted.
        // This check also guarantees that getTokenIndexNeedParse finds a token, which
        // parseBrandAndStreet relies on when it reads that index.
        if (!containsXMark(path, countries)) {
        	return null;
        }
        
        return parseBrandOrStreet(path, path.getParsers(), countries);
    }
    
    /**
     * Tries each parser in list order and returns the first non-empty result, so an earlier
     * parser's index shadows the later ones. Parsers without a special index reader yield null and
     * are passed over.
     */
    private List<ParsedPath> parseBrandOrStreet(ParsedPath vaguePath, List<Parser> parsers, List<ACCountry> countries) {
    	if (parsers == null) {
    		return null;
    	}
    	for (Parser parser : parsers) {
    		ACLanguage lang = parser.getPartition().getLang();
    		List<ParsedPath> parseList = parseBrandAndStreet(vaguePath, parser.getSpeicalIndexReader(), lang);
    		if (CollectionUtils.isNotEmpty(parseList)) {
    			return parseList;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Tries to split the vague token of the path into two cross streets found in the geocoding index.
     * @return the new paths; null if the path has no vague token, empty if there is no cross-street mark or street region
     */
    private List<ParsedPath> findXStreet(ParsedPath path, ParserRequest parserRequest, ParserContext parserContext) {
        List<ParsedToken> parsedTokenList = path.getParsedTokenList();
        if (CollectionUtils.isEmpty(parsedTokenList)) {
            return null;
        }
        int pos = PathUtils.getVagueTagIdx(parsedTokenList);
        if (pos < 0 || pos >= parsedTokenList.size()) {
            return null;
        }
        
        //infer the country to get XMark
        List<ACCountry> countries = getKnownCountries(path, parserContext);
        // Unlike parseBrandOrStreet, the no-mark case returns an empty list instead of null;
        // doExecute treats both the same.
        if (!containsXMark(path, countries)) {
        	return new ArrayList<>();
        }

        // Street regions come from the states found for the path, one region per country and state
        // pair.
        Set<StreetRegion> streetRegions = getStreetRegions(path, parserRequest, parserContext);
        if (CollectionUtils.isEmpty(streetRegions)) {
            return new ArrayList<>();
        }

        // The language is parsed straight from the locale's language code here. getStreetRegions
        // instead converts it to an ISO 639-2/B code and falls back to English. With no locale it
        // stays null.
        ACLanguage ln = null;
        if (parserRequest.getLocale() != null) {
            ln = ACLanguage.parse(parserRequest.getLocale().getLanguage());
        }
        return parseXStreetByGeoCodingIndex(path, streetRegions, ln);
    }

    /**
     * Collects every path whose module contains "xstreet", one per line, with a blank line closing
     * each partition. The text is stored under the same key in both the STimer trace and the
     * context log map, and it is the empty string when there are no partitions.
     */
    private void log(List<List<ParsedPath>> parsePathList, ParserContext context) {
        String s = "";
        if (CollectionUtils.isNotEmpty(parsePathList)) {
            for (List<ParsedPath> list : parsePathList) {
                for (ParsedPath path : list) {
                    if (StringUtils.contains(path.getModule(), "xstreet")) {
                        s += path + "\n";
                    }
                }
                s += "\n";
            }
        }
        STimer
                .put(ParserContext.LogKey.XStreetHumanParsing.name(), s);
        context.getLogMap()
                .put(ParserContext.LogKey.XStreetHumanParsing, s);
    }


    //adds a brand path if the token is found in the poi index
    //and a street path if the token is found in the street index
    private List<ParsedPath> parseBrandAndStreet(ParsedPath path, IndexReader indexReader, ACLanguage ln) {
        if (indexReader == null) {
            return null;
        }
        List<ParsedPath> result = new ArrayList<ParsedPath>();
        // The index is non-negative here because the only calling route first passes
        // containsXMark, which needs the same token.
        int index = getTokenIndexNeedParse(path);
        Tag tag =path.getParsedTokenList().get(index).getTag();
        // A brand is tried only for the two tags that may stand for a brand, UNKNOWN and
        // BRANDDOORSTREETXSTREET.
        if (tag == Tag.BRANDDOORSTREETXSTREET || tag == Tag.UNKNOWN) {
            if (existInSpecialIndex(indexReader, "poi", path.getParsedTokenList().get(index).getToken(),ln)) {
                result.add(createNewPath(path, index, Tag.BRAND));
            }
        }

        // A street is tried for those two tags plus DOORSTREETXSTREET and ADDRESS, so one token
        // can give both a brand path and a street path.
        if (tag == Tag.BRANDDOORSTREETXSTREET || tag == Tag.UNKNOWN || tag == Tag.DOORSTREETXSTREET || tag == Tag.ADDRESS) {
            String street = path.getParsedTokenList().get(index).getToken();
            if (existInSpecialIndex(indexReader, "street", street,ln)) {
                result.add(createNewPath(path, index, Tag.STREET));
                // The whole token must be digits, then spaces or commas, then at least ten more
                // characters. For example, "12, Main Street North" (digits "12", a tail of 17
                // characters) matches, while "12 Elm St" does not. Such a street reading is
                // demoted to 0.05, and the unchanged path is kept as another candidate.
                if (street.matches("\\d+[\\s,]+.{10,}")) {
                    result.get(result.size() - 1).setModelScore(SCORE_LIKE_DOOR);
                    result.add(path);//original path, make sure there are two parse result exist ,one is xstreet, another is unknown
                }
            }
        }
        return result;
    }
    
    /**
     * Returns the index of the first token tagged BRANDDOORSTREETXSTREET, DOORSTREETXSTREET,
     * ADDRESS or UNKNOWN, or -1 if there is none; every parsing method here works on this same
     * token.
     */
    private int getTokenIndexNeedParse(ParsedPath path) {
    	for (int idx = 0; idx < path.getParsedTokenList().size(); idx ++) {
    		Tag tag =path.getParsedTokenList().get(idx).getTag();
            if (tag == Tag.BRANDDOORSTREETXSTREET ||
            	tag == Tag.DOORSTREETXSTREET ||
            	tag == Tag.ADDRESS ||
            	tag == Tag.UNKNOWN) {
            	return idx;
            }
    	}
    	
    	return -1;
    }

    /**
     * The token is normalised with the field's analyzer and then counted as one exact term; a
     * docFreq above zero means at least one document holds it. A failed analysis and an
     * IOException from the reader both give false.
     */
    private boolean existInSpecialIndex(IndexReader indexReader, String fieldName, String validString,ACLanguage ln) {
        String streetName = getNormalizedName(fieldName, validString, ln);
        if (streetName == null) {
            return false;
        }
        Term term = new Term(fieldName, streetName);
        try {
            int count = indexReader.docFreq(term);
            if (count > 0) {
                return true;
            }
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Runs the field's analyzer for the given language over the text and joins the resulting
     * tokens with single spaces; for example, tokens "main" and "st" give "main st". A null result
     * signals an IOException, which existInSpecialIndex reads as not found.
     */
    private String getNormalizedName(String resourceName, String streetName, ACLanguage lang) {
        Analyzer analyzer = ModelAnalyzerFactory.getAnalyzer(resourceName, lang);
        try {
            List<String> tokenList = TokenUtility.getTokens(resourceName, streetName, analyzer);
            StringBuilder sb = new StringBuilder();
            for (String token : tokenList) {
                sb.append(token).append(' ');
            }
            return sb.toString().trim();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Builds a path in which only the token at idx is replaced by a new token with the given tag;
     * the other tokens are the same objects as in the source. Country, parser and partition lists
     * are put into new lists. The module is "xstreet" and the model score is 0.7, while the model
     * name and admin score are carried over.
     */
    private ParsedPath createNewPath(ParsedPath parsePath, int idx, Tag tag) {
        List<ParsedToken> tokenList = new ArrayList<ParsedToken>();
        for (int i = 0; i < parsePath.getParsedTokenList().size(); i++) {
            if (i != idx) {
                tokenList.add(parsePath.getParsedTokenList().get(i));
            } else {
                tokenList.add(new ParsedToken(tag, parsePath.getParsedTokenList().get(i).getToken()));
            }
        }
        tokenList.get(idx).setTag(tag);

        ParsedPath newPath = new ParsedPath("xstreet");
        newPath.setParsedTokenList(tokenList);
        newPath.setCountryFromKnowledge(parsePath.getCountryFromKnowledge() == null ? null : new ArrayList<ACCountry>(parsePath.getCountryFromKnowledge()));
        newPath.setModelName(parsePath.getModelName());
        newPath.setModelScore(SCORE_XSTREET);
        newPath.setAdminScore(parsePath.getAdminScore());
        newPath.setParsers(parsePath.getParsers() == null ? null : new ArrayList<Parser>(parsePath.getParsers()));
        newPath.setPartitions(parsePath.getPartitions() == null ? null : new ArrayList<>(parsePath.getPartitions()));
        return newPath;
    }

    private Set<StreetRegion> getStreetRegions(ParsedPath path, ParserRequest request, ParserContext context) {
        ACLanguage ln = null;
        if (request.getLocale() != null) {
            // Without a locale the language stays null; with one, it is mapped to an ISO 639-2/B
            // code and falls back to English when that code cannot be parsed.
            ln = ACLanguage.parse(LanguageCode.getISO6392BLanguageCode(request.getLocale().getLanguage()));
            if (ln == null) {
                ln = ACLanguage.ENGLISH;
            }
        }
        // Each state found for the path becomes a region keyed by its country's ISO3 name and the
        // state name. Combinations that give a null region are dropped, and the set removes
        // duplicates.
        List<State> states = StateFinder.getStates(path, request, context, ln);
        Set<StreetRegion> streetRegions = new HashSet<StreetRegion>();
        for (State state : states) {
            StreetRegion region = StreetRegionConfigHelper.createFromCountryState(state.getCountry().getIso3Name(), state.getName());
            if (region != null) {
                streetRegions.add(region);
            }
        }
        return streetRegions;
    }

    private List<ParsedPath> parseXStreetByGeoCodingIndex(ParsedPath path, Set<StreetRegion> streetRegions, ACLanguage ln) {
        int index = getTokenIndexNeedParse(path);
        if (index < 0) {
            return null;
        }

        // At least one region must have a parsable country; otherwise the method returns null, as
        // it does when there is no parse token.
        List<ACCountry> countryList = new ArrayList<ACCountry>();
        for (StreetRegion streetRegion : streetRegions) {
            ACCountry country = ACCountry.parse(streetRegion.getCountry());
            if (country != null) {
                countryList.add(country);
            }
        }
        if (CollectionUtils.isEmpty(countryList)) {
            return null;
        }

        XStreetParserHelper parser = new XStreetParserHelper(countryList, ln);
        // Only the first split is used: its street, mark and cross street fill positions 0, 1 and
        // 2 of the candidate array.
        List<XStreetSplit> splits = parser.Split2XStreet(path.getParsedTokenList().get(index).getToken());
        // The first split gives the street, the mark and the cross street.
        String[] dividedPartCandidates = CollectionUtils.isEmpty(splits) ? null : new String[] {
                splits.get(0).getStreet(), splits.get(0).getxMark(), splits.get(0).getxStreet()};
        if (dividedPartCandidates == null || dividedPartCandidates.length != 3) {
            return null;
        }
        //the first region in which both parts are found wins
        for (StreetRegion streetRegion : streetRegions) {
            // The street and the cross street must both be found in the same region. The paths
            // built below do not depend on which region matched, so the set's unspecified
            // iteration order does not change the result.
            if (existInGeoCodingIndex(streetRegion, dividedPartCandidates[0], dividedPartCandidates[2], ln)) {
                List<ParsedPath> pathList = new ArrayList<ParsedPath>();
                ParsedPath xstreetPath = parser.createXStreetPathByLang(path, index, dividedPartCandidates);
                if (xstreetPath != null) {
                    xstreetPath.setModelScore(SCORE_XSTREET);
                    pathList.add(xstreetPath);
                }
                // Alongside the cross-street reading, a door plus street reading is added when the
                // token starts with a house number. The list may be empty if neither path can be
                // built.
                ParsedPath doorStreetPath = createDoorStreetPath(path, index);
                if (doorStreetPath != null) {
                    pathList.add(doorStreetPath);
                }
                return pathList;
            }
        }
        return null;
    }

    /**
     * Parses the region's country, gathers the candidate languages, then searches the street index
     * areas for both parts.
     */
    private boolean existInGeoCodingIndex(StreetRegion streetRegion, String firstPart, String lastPart, ACLanguage ln) {
    	ACCountry country = ACCountry.parse(streetRegion.getCountry());
        if (country == null) {
            return false;
        }
        
        // The request language, when given, is tried first.
        List<ACLanguage> lang = new ArrayList<ACLanguage>();
        if (ln != null) {
        	lang.add(ln);
        }
         
        // Outside the CN region, the country's official languages and then its transliteration
        // languages are appended without duplicates. A country with no official languages is
        // rejected even when a request language exists. In the CN region only the request language
        // is used.
        if (Region.getCurrentRegion() != Region.CN) {
            Collection<String> languages = OfficialLanguageUtil.getOfficialLanguages(country.getIso3Name());
            if (CollectionUtils.isEmpty(languages)) {
                return false;
            }
            for (String language : languages) {
                ACLanguage acl = ACLanguage.parse(language);
                if (acl != null && !lang.contains(acl)) {
                	lang.add(acl);
                }
            }
            
            Collection<String> tlLang = TransliterationUtil.getSupportedTLLang(country.getIso3Name());
            if (CollectionUtils.isNotEmpty(tlLang)) {
	            for (String language : tlLang) {
	                ACLanguage acl = ACLanguage.parse(language);
	                if (acl != null && !lang.contains(acl)) {
	                	lang.add(acl);
	                }
	            }
            }
        }
        
        // In the CN region with no request language the list is empty and nothing can match.
        if (CollectionUtils.isEmpty(lang)) {
        	return false;
        }

        // The street index areas that cover the region's country and state.
        List<IndexArea> areas = IndexAreaFilter.filterBySubDivision(
                new ArrayList<IndexArea>(AreaStreetSearcher.getSearcherMap().keySet()), country, streetRegion.getRegion());
        // Both parts must be found in the same area under the same language; the first such pair
        // ends the search with true.
        for (ACLanguage l : lang) {
          for (IndexArea area : areas) {
	        if (StreetFinder.getInstance().findStreetByBody(firstPart, area, country, l)) {
	        	if (StreetFinder.getInstance().findStreetByBody(lastPart, area, country, l)) {
	        		return true;	
	        	}  
	        }
          }
        }

        return false;
    }

    /**
     * Returns null unless the whole token is digits, then spaces or commas, then 1 to 20
     * characters.
     */
    private ParsedPath createDoorStreetPath(ParsedPath path, int index) {
        List<ParsedToken> parsedTokenList = path.getParsedTokenList();
        String addressStr = parsedTokenList.get(index).getToken();

        // Example: "221 Baker Street" gives door "221" and street "Baker Street". A tail longer
        // than 20 characters does not match, so long tokens get no door reading.
        Pattern pattern = Pattern.compile("(\\d+)([\\s,]+)(.{1,20})");
        Matcher matcher = pattern.matcher(addressStr);

        if (!matcher.matches()) {
            return null;
        }

        List<ParsedToken> parsedTokens = new ArrayList<>();
        for (int i = 0; i < parsedTokenList.size(); i++) {
            if (i != index) {
                parsedTokens.add(parsedTokenList.get(i));//don't change the other part
            } else {
                // The single parse token is replaced by two tokens, so the new path has one token
                // more than the source.
                ParsedToken ptDoor = new ParsedToken(Tag.DOOR, matcher.group(1));
                ParsedToken ptXstreet = new ParsedToken(Tag.STREET, matcher.group(3));
                parsedTokens.add(ptDoor);
                parsedTokens.add(ptXstreet);
            }
        }
        ParsedPath toReturnPath = new ParsedPath("xstreet");
        // The country list is the same list object as the source path's, while the parser and
        // partition lists are put into new lists; the model name is not set.
        toReturnPath.setCountryFromKnowledge(path.getCountryFromKnowledge());
        toReturnPath.setParsedTokenList(parsedTokens);
        toReturnPath.setModelScore(SCORE_LIKE_DOOR);
        toReturnPath.setAdminScore(path.getAdminScore());
        toReturnPath.setParsers(path.getParsers() == null ? null : new ArrayList<Parser>(path.getParsers()));
        toReturnPath.setPartitions(path.getPartitions() == null ? null : new ArrayList<>(path.getPartitions()));
        return toReturnPath;
    }
    

	/**
	 * Returns the path's own knowledge countries, as the same list, when there are any; otherwise
	 * returns a new list holding the context's countries, which may be empty.
	 */
	private List<ACCountry> getKnownCountries(ParsedPath path, ParserContext context) {
		List<ACCountry> crs = path.getCountryFromKnowledge();
		if (CollectionUtils.isEmpty(crs)) {
			crs = new ArrayList<>();
			if (CollectionUtils.isNotEmpty(context.getCountries())) {
				crs.addAll(context.getCountries());
			}
		}
		
		return crs;
	}
    
    
    /**
     * Returns null when there are no countries; the mark set is built without a language.
     */
    private Set<String> getValidXMarks(List<ACCountry> countries) {
        if (CollectionUtils.isEmpty(countries)) {
            return null;
        }
        XStreetParserHelper parser = new XStreetParserHelper(countries, null);
        return parser.getXMarkSet();
    }
    
    /**
     * True when the lowercased parse token contains any valid mark as a substring, so a mark
     * inside a longer word also counts. False when there is no parse token or there are no marks.
     */
    private boolean containsXMark(ParsedPath vaguePath, List<ACCountry> countries) {
        int index = getTokenIndexNeedParse(vaguePath);
        if (index < 0) {
            return false;
        }
        String firstPart = vaguePath.getParsedTokenList().get(index).getToken();
        
        Set<String> xmarks = getValidXMarks(countries);
        if (CollectionUtils.isEmpty(xmarks)) {
        	return false;
        }
        for (String xmark : xmarks) {
            if (firstPart.toLowerCase().contains(xmark)) {
                return true;
            }
        }
        return false;
    }
}
