/*
 * Tries to read the whole query, or the unknown part of an existing partition path, as a single
 * POI or a single street. Take a partition list that lacks a path made only of BRAND or STREET
 * tokens plus exact admin tokens. For it, an unknown path is built through PathUtils and its
 * unknown or vague token is checked with POIVerifier or StreetVerifier. Verified paths are
 * retagged, scored and appended. When no partition holds the init path, two separate copies of the
 * init path are tried instead and form a new partition list. The request's tag sequence decides
 * which of the two attempts run, and paths marked with the whole module are written to the log.
 */
package com.fenvovel.onebox.parser.commands.contextual;

import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDetectResponse;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.commands.contextual.taggers.POIVerifier;
import com.fenvovel.onebox.parser.commands.contextual.taggers.PathUtils;
import com.fenvovel.onebox.parser.commands.contextual.taggers.StreetVerifier;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyResponse;
import com.fenvovel.query.knowledge.parser.WholeQueryResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ContextualWholeQueryParsing extends SearchFlowCommand<ParserRequest, ParserContext, ParserResponse> {

    /**
     * Fallback BRAND paths score just under their partition's single-admin path: an admin path
     * scoring 0.8 gives 0.79.
     */
    private static final double POSTADMIN_SCORE_DIFF = 0.01;

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
	    ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper)
	    throws SearchFlowException {

	List<List<ParsedPath>> pathLists = contextWrapper.getContext().getPathListByPartition();

	// Computed before the loop, so paths added below do not change whether tagWholeQuery runs.
	boolean containsInitPath = PathUtils.containsInitPath(pathLists);
	// Both flags come from the request's tag sequence; true means that kind of tagging is not
	// attempted at all.
	boolean noStreetFromMultibox = noStreetFromMultibox(requestWrapper.getRequest());
	boolean noPOIMultibox = noPOIMultibox(requestWrapper.getRequest());
	// only poi admin/poi path or street admin/street path
	for (List<ParsedPath> pathList : pathLists) {
	    // A negative index means the partition has no single-admin path, which rules out the BRAND
	    // fallback below.
	    int adminPathIdx = PathUtils
		    .indexOfSingleAdminPath(requestWrapper.getRequest().getQuery(), pathList);
	    if (!noPOIMultibox && !containsPOIOrPOIAdmin(pathList)) {
		// A null path ends work on this partition, so the street attempt below is skipped as well.
		ParsedPath path = PathUtils.createUnknowPath(pathList, false);
		if (path == null) {
		    continue;
		}

		if (foundPOI(path, requestWrapper.getRequest().getLocationContext(), requestWrapper.getRequest().getLat(),
			requestWrapper.getRequest().getLon())) {
		    pathList.add(path);
		} else if (adminPathIdx >= 0 && CollectionUtils.isNotEmpty(path.getParsedTokenList())) {
		    path.getParsedTokenList().get(0).setTag(Tag.BRAND);
		    path.setModelScore(pathList.get(adminPathIdx).getModelScore() - POSTADMIN_SCORE_DIFF);
		    path.setAdminScore(0.0);
		    path.addModule("whole");
		    pathList.add(path);
		}

	    }
	    if (!noStreetFromMultibox && !containsStreetOrStreetAdmin(pathList)) {
		ParsedPath path = PathUtils.createUnknowPath(pathList, true);
		if (path == null) {
		    continue;
		}

		if (foundStreet(path, requestWrapper.getRequest().getLocationContext(), requestWrapper.getRequest().getLat(),
			requestWrapper.getRequest().getLon(), requestWrapper.getRequest().getLocale(), requestWrapper.getRequest())) {
		    pathList.add(path);
		}
	    }

	}

	//only admin/unknown path
	if (!containsInitPath) {
	    // With no init path in any partition, the whole query is tagged from the init path, and
	    // any hits form one new partition list.
	    List<ParsedPath> pathList = tagWholeQuery(requestWrapper, contextWrapper, noStreetFromMultibox,
		    noPOIMultibox);
	    if (CollectionUtils.isNotEmpty(pathList)) {
		pathLists.add(pathList);
	    }

	}

	log(pathLists, contextWrapper.getContext());

    }

    /**
     * Joins the string form of each path whose module contains whole, one per line, with a blank
     * line after each partition. The text is stored under the WholeQueryParsing key in both the
     * trace timer and the context log map; with no partitions an empty string is stored.
     */
    private void log(List<List<ParsedPath>> tagPathLists, ParserContext context) {
	String res = StringUtils.EMPTY;
	if (CollectionUtils.isNotEmpty(tagPathLists)) {
	    for (List<ParsedPath> tagPathList : tagPathLists) {
		for (ParsedPath path : tagPathList) {
		    if (StringUtils.contains(path.getModule(), "whole")) {
			res += path + "\n";
		    }
		}
		res += "\n";
	    }
	}
	STimer.put(ParserContext.LogKey.WholeQueryParsing.name(), res);
	context.getLogMap().put(ParserContext.LogKey.WholeQueryParsing, res);

    }

    /**
     * Returns false as soon as the tag sequence holds BRAND, BRANDDOORSTREETXSTREET or UNKNOWN; an
     * empty sequence returns true, which turns POI tagging off. The sequence must not be null.
     */
    private boolean noPOIMultibox(ParserRequest request) {
	List<Tag> tagSequence = request.getTagSequence();
	for (Tag tag : tagSequence) {
	    if (tag == Tag.BRAND || tag == Tag.BRANDDOORSTREETXSTREET || tag == Tag.UNKNOWN) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Same scan for street-capable tags: STREET, BRANDDOORSTREETXSTREET, UNKNOWN,
     * DOORSTREETXSTREET or ADDRESS.
     */
    private boolean noStreetFromMultibox(ParserRequest request) {
	List<Tag> tagSequence = request.getTagSequence();
	for (Tag tag : tagSequence) {
	    if (tag == Tag.STREET || tag == Tag.BRANDDOORSTREETXSTREET || tag == Tag.UNKNOWN
		    || tag == Tag.DOORSTREETXSTREET || tag == Tag.ADDRESS) {
		return false;
	    }
	}
	return true;
    }

    private boolean containsStreetOrStreetAdmin(List<ParsedPath> pathList) {
	for (ParsedPath parsedPath : pathList) {
	    boolean containsStreet = false;
	    boolean containsAdmin = false;
	    boolean containsOther = false;
	    for (ParsedToken token : parsedPath.getParsedTokenList()) {
		if (token.getTag() == Tag.STREET) {
		    containsStreet = true;
		} else if (OneboxTagHelper.isExactAdminTag(token.getTag())) {
		    containsAdmin = true;
		} else {
		    containsOther = true;
		}
	    }
	    // The two branches together mean at least one STREET token and no token that is neither
	    // STREET nor exact admin; a path with no tokens never counts.
	    if ((containsStreet && !containsAdmin && !containsOther)
		    || (containsStreet && containsAdmin && !containsOther)) {
		return true;
	    }
	}
	return false;
    }

    private List<ParsedPath> tagWholeQuery(RequestWrapper<ParserRequest> requestWrapper,
	    ContextWrapper<ParserContext> contextWrapper, boolean noStreetFromMultibox, boolean noPOIMultibox) {
	List<ParsedPath> pathList = new ArrayList<>();
	// Two independent copies keep the POI and street attempts from retagging the same tokens, so
	// the result holds zero, one or two paths.
	ParsedPath init1 = PathUtils.copyInitPath(contextWrapper.getContext().getInitPath());
	init1.addModule("whole");
	if (!noPOIMultibox) {
	    if (foundPOI(init1, requestWrapper.getRequest().getLocationContext(), requestWrapper.getRequest().getLat(),
		requestWrapper.getRequest().getLon())) {
		pathList.add(init1);
	    }
	}

	ParsedPath init2 = PathUtils.copyInitPath(contextWrapper.getContext().getInitPath());
	init2.addModule("whole");
	if (!noStreetFromMultibox) {
	    if (foundStreet(init2, requestWrapper.getRequest().getLocationContext(), requestWrapper.getRequest().getLat(),
		    requestWrapper.getRequest().getLon(), requestWrapper.getRequest().getLocale(), requestWrapper.getRequest())) {
		pathList.add(init2);
	    }
	}
	return pathList;
    }

    private boolean foundStreet(ParsedPath path, LocationContext locationContext, double lat, double lon,
	    Locale locale, ParserRequest request) {
	// Only the token at the vague-tag index is checked; without one the path is left untouched.
	int idx = PathUtils.getVagueTagIdx(path.getParsedTokenList());
	if (idx < 0) {
	    return false;
	}
	ParsedToken token = path.getParsedTokenList().get(idx);
	ResponseWrapper<GeoCodingDetectResponse> verifyStreetResp = StreetVerifier.getInstance().verify(token.getToken(),
		path, request);
	double streetScore = StreetVerifier.getInstance().getScore(verifyStreetResp);
	// A score of zero or below rejects the street and leaves the token's tag and the path's score
	// as they were.
	if (streetScore <= 0) {
	    return false;
	}

	path.setModelScore(streetScore);
	token.setTag(Tag.STREET);
	path.addModule("whole");
	return true;
    }

    /**
     * True when every token in every path carries an exact admin tag; empty lists also give true.
     */
    private boolean onlyContainsAdmin(List<List<ParsedPath>> tagPathLists) {
	for (List<ParsedPath> tagPathList : tagPathLists) {
	    for (ParsedPath parsedPath : tagPathList) {
		for (ParsedToken token : parsedPath.getParsedTokenList()) {
		    if (!OneboxTagHelper.isExactAdminTag(token.getTag())) {
			return false;
		    }
		}
	    }
	}
	return true;
    }

    private boolean foundPOI(ParsedPath path, LocationContext ctx, double lat, double lon) {
	// Stops at the first UNKNOWN token; only that token is checked as a POI.
	int i = 0;
	while (i < path.getParsedTokenList().size() && path.getParsedTokenList().get(i).getTag() != Tag.UNKNOWN) {
	    i++;
	}
	if (i >= path.getParsedTokenList().size()) {
	    return false;
	}
	ParsedToken token = path.getParsedTokenList().get(i);
	WholeQueryIdentifyResponse res = POIVerifier.getInstance().verify(token.getToken(),
		path.getCountryFromKnowledge(), lat, lon, ctx, path.getAdminCenters());
	if (res == null || CollectionUtils.isEmpty(res.getResults())) {
	    return false;
	}
	token.setTag(Tag.BRAND);
	// The path score is the best result score, floored at 0.0: results of 0.3 and 0.7 give 0.7,
	// and all-negative scores give 0.0.
	double maxScore = 0.0;
	for (WholeQueryResult r : res.getResults()) {
	    maxScore = Math.max(maxScore, r.getScore());
	}
	path.setModelScore(maxScore);
	path.addModule("whole");
	return true;
    }

    /**
     * Same rule as containsStreetOrStreetAdmin, with BRAND in place of STREET.
     */
    private boolean containsPOIOrPOIAdmin(List<ParsedPath> pathList) {
	for (ParsedPath parsedPath : pathList) {
	    boolean containsPOI = false;
	    boolean containsAdmin = false;
	    boolean containsOther = false;
	    for (ParsedToken token : parsedPath.getParsedTokenList()) {
		if (token.getTag() == Tag.BRAND) {
		    containsPOI = true;
		} else if (OneboxTagHelper.isExactAdminTag(token.getTag())) {
		    containsAdmin = true;
		} else {
		    containsOther = true;
		}
	    }
	    if ((containsPOI && !containsAdmin && !containsOther) || (containsPOI && containsAdmin && !containsOther)) {
		return true;
	    }
	}
	return false;
    }

    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
	    ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) {
	// Skips only when both the partitioned and the flat path lists are empty; empty partitions
	// alongside a non-empty flat list still run doExecute.
	return CollectionUtils.isEmpty(contextWrapper.getContext().getPathListByPartition())
		&& CollectionUtils.isEmpty(contextWrapper.getContext().getPathList());
    }

}
