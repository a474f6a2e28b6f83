/*
 * Adds a candidate parse that splits the query into a leading POI and a trailing street. The
 * command tokenizes the query and tries each boundary between adjacent tokens. It keeps a split
 * only when the POI verifier returns results for the left part and the street verifier reports
 * matches for the right part. The candidate starts as a copy of the context's init path and, when
 * exact, is appended to each partition list holding an init path, or to a new partition list when
 * none does. isSkipped stops the command for single admin, address or door-street tag sequences
 * and when a single-admin path already exists.
 */
package com.fenvovel.onebox.parser.commands.contextual;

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
import com.fenvovel.onebox.parser.analyzer.POIStreetAnalyzer;
import com.fenvovel.onebox.parser.commands.contextual.taggers.POIVerifier;
import com.fenvovel.onebox.parser.commands.contextual.taggers.PathUtils;
import com.fenvovel.onebox.parser.commands.contextual.taggers.StreetVerifier;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.TokenUtility;
import com.fenvovel.onebox.parser.utils.TokenUtility.TokenOffset;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ContextualPOIStreetParsing extends SearchFlowCommand<ParserRequest, ParserContext, ParserResponse> {

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
	    ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper)
	    throws SearchFlowException {

	// Partition lists are changed in place, and a new list may be appended to this same collection
	// below, so it must be modifiable.
	List<List<ParsedPath>> pathLists = contextWrapper.getContext().getPathListByPartition();
	if (CollectionUtils.isEmpty(pathLists)) {
	    return;
	}
	boolean containsInitPath = false;
	for (List<ParsedPath> pathList : pathLists) {
	    if (!PathUtils.listContainsInitPath(pathList)) {
		continue;
	    }
	    containsInitPath = true;
	    // The path built here does not depend on pathList, so each partition holding an init path
	    // gets an equivalent, separately built path; isExactPath decides whether it is kept.
	    ParsedPath poiStreedPath = createPOIStreetPath(requestWrapper, contextWrapper, responseWrapper);
	    if (poiStreedPath != null && poiStreedPath.isExactPath()) {
		pathList.add(poiStreedPath);
	    }
	}

	// Only when no partition holds an init path does the candidate get its own new partition list.
	if (!containsInitPath) {
	    ParsedPath poiStreedPath = createPOIStreetPath(requestWrapper, contextWrapper, responseWrapper);
	    if (poiStreedPath != null && poiStreedPath.isExactPath()) {
		List<ParsedPath> pathList = new ArrayList<ParsedPath>();
		pathList.add(poiStreedPath);
		pathLists.add(pathList);
	    }
	}
    }

    private ParsedPath createPOIStreetPath(RequestWrapper<ParserRequest> requestWrapper,
	    ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) {

	// Working on a copy leaves the shared init path unchanged when the token list, module and
	// score are replaced below.
	ParsedPath path = PathUtils.copyInitPath(contextWrapper.getContext().getInitPath());

	String query = requestWrapper.getRequest().getQuery();

	List<TokenOffset> tokenOffsetList = TokenUtility.getTokenOffsetList("", query, new POIStreetAnalyzer());

	// With zero or one token there is no split point, so the unmodified copy is returned and the
	// caller keeps it only if it is exact.
	if (CollectionUtils.size(tokenOffsetList) < 2) {
	    return path;
	}

	// try every split point: the part before is checked as POI, the part after as street
	for (int i = 1; i < tokenOffsetList.size(); i++) {
	    TokenOffset pre = tokenOffsetList.get(i - 1);
	    TokenOffset cur = tokenOffsetList.get(i);
	    // Example: for "cafe luna oak street", i = 2 gives the POI "cafe luna" (up to the end
	    // offset of luna) and the street "oak street" (from the start offset of oak); trimming
	    // drops the separating spaces.
	    String poiStr = StringUtils.trim(StringUtils.substring(query, 0, pre.getEndOff()));
	    if (StringUtils.isEmpty(poiStr)) {
		continue;
	    }
	    String streetStr = StringUtils.trim(StringUtils.substring(query, cur.getStartOff()));
	    if (StringUtils.isEmpty(streetStr)) {
		continue;
	    }

	    // The POI part is checked against the path's country and admin centers plus the request's
	    // coordinates and location context; no results rejects this split before the street lookup
	    // runs.
	    WholeQueryIdentifyResponse poiRes = POIVerifier.getInstance().verify(poiStr,
		    path.getCountryFromKnowledge(), requestWrapper.getRequest().getLat(),
		    requestWrapper.getRequest().getLon(), requestWrapper.getRequest().getLocationContext(),
		    path.getAdminCenters());

	    if (poiRes == null || CollectionUtils.isEmpty(poiRes.getResults())) {
		continue;
	    }

	    ResponseWrapper<GeoCodingDetectResponse> verifyStreetResp = StreetVerifier.getInstance()
		    .verify(streetStr, path, requestWrapper.getRequest());

	    // A match does not end the loop, so a later split that also verifies overwrites the token
	    // list and the last passing split wins; the score is a fixed 0.5 rather than one taken
	    // from either verifier.
	    if (verifyStreetResp != null && verifyStreetResp.getResponse() != null
		    && verifyStreetResp.getResponse().getTotalNumber() > 0) {
		List<ParsedToken> parsedTokenList = new ArrayList<>();
		parsedTokenList.add(createPoiToken(poiStr));
		parsedTokenList.add(createStreetToken(streetStr));
		path.addModule("poi_street");
		path.setParsedTokenList(parsedTokenList);
		path.setModelScore(0.5);
	    }
	}

	return path;
    }

    private ParsedToken createStreetToken(String streetStr) {
	ParsedToken streetToken = new ParsedToken();
	streetToken.setTag(Tag.STREET);
	streetToken.setToken(streetStr);
	return streetToken;
    }

    private ParsedToken createPoiToken(String poi) {
	ParsedToken poiToken = new ParsedToken();
	// POI parts are represented with the BRAND tag.
	poiToken.setTag(Tag.BRAND);
	poiToken.setToken(poi);
	return poiToken;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
	    ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) {

	// An empty tag sequence never skips the command.
	List<Tag> tagSequence = requestWrapper.getRequest().getTagSequence();
	if (CollectionUtils.isEmpty(tagSequence)) {
	    return false;
	}

	if (tagSequence.size() == 1
		&& (tagSequence.get(0) == Tag.ADMIN || tagSequence.get(0) == Tag.ADDRESS || tagSequence.get(0) == Tag.DOORSTREETXSTREET)) {
	    return true;
	}

	List<List<ParsedPath>> pathLists = contextWrapper.getContext().getPathListByPartition();
	if (CollectionUtils.isEmpty(pathLists)) {
	    return true;
	}
	for (List<ParsedPath> pl : pathLists) {
	    for (ParsedPath path : pl) {
		// A single-admin path in any partition is enough to skip the whole command.
		if (PathUtils.isSingleAdminPath(requestWrapper.getRequest().getQuery(), path)) {
		    return true;
		}
	    }
	}
	return false;
    }

}
