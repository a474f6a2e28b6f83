/*
 * Shifts the score of each admin path by how far its knowledge admin center lies from the
 * request's latitude and longitude. doExecute builds the origin GeoCode and passes it with the
 * request to addBonusByDistance. That method classifies each distance with the shared
 * DistanceScorer and adds fixed offsets: a nearby offset, or for far paths, when the request has a
 * location context, a country-level offset refined by same-country match quality or by border
 * kind. Each processed path may also get a top-admin offset and always gets a score-log entry.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.command.strategy.DistanceScorer;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;

import java.util.List;

/**
 * Add admin distance score to path score
 */
public class AdminDistanceScore extends RankerSubCommand {
    /**
     * Offsets are added to the score, not multiplied; negative values lower it and positive ones
     * raise it.
     */
    static final double NEARBY_BONUS = -0.020d;
    static final double FAR_SAME_COUNTRY_EXACT_BONUS = -0.015d;
    static final double FAR_SAME_COUNTRY_SAME_BONUS = -0.010d;
    static final double FAR_SAME_COUNTRY_BONUS = -0.005d;
    static final double OTHER_COUNTRY_BONUS = 0.020d;
    static final double OTHER_COUNTRY_OPEN_BORDER_BONUS = 0.005;
    static final double OTHER_COUNTRY_PARTIAL_BORDER_BONUS = 0.005;
    static final double OTHER_COUNTRY_CLOSE_BORDER_BONUS = 0.01;
    static final double TOP_ADMIN_BONUS = -0.005;
    
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {

        // A missing context, an empty path list or a missing request leaves every score unchanged.
        if (null == contextWrapper || null == contextWrapper.getContext() || null == contextWrapper.getContext().getPathList() ||
            contextWrapper.getContext().getPathList().size() < 1 || null == requestWrapper || null == requestWrapper.getRequest()) return;

        List<ParsedPath> parsedPathList = contextWrapper.getContext().getPathList();
        
        GeoCode fromGC = new GeoCode(requestWrapper.getRequest().getLat(), requestWrapper.getRequest().getLon());

        addBonusByDistance(requestWrapper.getRequest(), parsedPathList, fromGC);
    }

    private void addBonusByDistance(ParserRequest request, List<ParsedPath> pathList, GeoCode fromGC) {
        // This flag is true only when the request has no location context; far paths then skip all
        // country-based offsets.
        final boolean outsideOfAustralia = (null == request.getLocationContext());
        
        LocationContext locCtx = request.getLocationContext();
        for (ParsedPath path : pathList) {
            // Paths without a knowledge admin center or without any exact admin token are skipped
            // and get no score-log entry.
            if (null == path || null == path.getKnowledgeContext() || 
                null == path.getKnowledgeContext().getAdminCenter() || 
                !hasAdmin(path)) {
                continue;
            }

            double dist = path.getKnowledgeContext().getAdminCenter().distanceTo(fromGC);

            Distance distance = DistanceScorer.getInstance().getDistance(dist, true);

            // A distance class that is neither Nearby-or-better nor one that Medium counts as
            // better than falls through both branches and gets only the top-admin offset.
            if (distance.betterOrEquals(Distance.Nearby)) {
                path.setScore(path.getScore() + NEARBY_BONUS);
            } else if (Distance.Medium.better(distance) && !outsideOfAustralia) {
                // OTHER_COUNTRY_BONUS is added to every far path before the country test, so
                // same-country paths offset it with their own negative tier. Example: far, same
                // country, exact locality match, top admin: +0.020 - 0.015 - 0.005 = 0.000 net.
                path.setScore(path.getScore() + OTHER_COUNTRY_BONUS);
                if (inSameCountry(locCtx, path)) {
                    addBonusByAdminInSameCountry(path);
                } else {
                    addBonusByCountryBorder(path, locCtx);
                }
            }

            // Runs for every path that got past the skip test, whatever its distance class.
            addBonusToTop(path);
            path.getScoreLog().add(getClass().getSimpleName(), path.getScore());

        }


    }

    private boolean hasAdmin(ParsedPath path) {
        for (ParsedToken pt : path.getParsedTokenList()) {
            if (OneboxTagHelper.isExactAdminTag(pt.getTag())) {
                return true;
            }
        }

        return false;
    }

    private void addBonusByAdminInSameCountry(ParsedPath path) {

        if (null == path || null == path.getTaggingStatus()) {
            return;
        }

        // Tiers are tried in order: an exact locality, city or county match gives -0.015, any same
        // county, locality, city or state gives -0.010, and anything else gives -0.005.
        if (path.getTaggingStatus().isExactMatchLocality() || path.getTaggingStatus().isExactMatchCity()
            || path.getTaggingStatus().isExactMatchCounty()) {
            path.setScore(path.getScore() + FAR_SAME_COUNTRY_EXACT_BONUS);
        } else {
            if (path.getTaggingStatus().isSameCounty() || path.getTaggingStatus().isSameLocality()
                || path.getTaggingStatus().isSameCity() || path.getTaggingStatus().isSameState()) {
                path.setScore(path.getScore() + FAR_SAME_COUNTRY_SAME_BONUS);
            } else {
                path.setScore(path.getScore() + FAR_SAME_COUNTRY_BONUS);
            }
        }
    }

    private void addBonusByCountryBorder(ParsedPath path, LocationContext locCtx) {
        if (null == path || null == path.getCountryFromKnowledge() || null == locCtx) {
            return;
        }

        // Only the first country from the path's knowledge is compared against the border lists.
        ACCountry prevCountry = path.getCountryFromKnowledge().get(0);

        // Lists are checked open, partial, then closed; a country in none of them leaves the score
        // as is, and a null list is treated as not containing it.
        if (null != locCtx.getOpenBorderCountries() && locCtx.getOpenBorderCountries().contains(prevCountry)) {
            path.setScore(path.getScore() + OTHER_COUNTRY_OPEN_BORDER_BONUS);
        } else if (null != locCtx.getPartialBorderCountries() && locCtx.getPartialBorderCountries().contains(prevCountry)) {
            path.setScore(path.getScore() + OTHER_COUNTRY_PARTIAL_BORDER_BONUS);
        } else if (null != locCtx.getClosedBorderCountries() && locCtx.getClosedBorderCountries().contains(prevCountry)) {
            path.setScore(path.getScore() + OTHER_COUNTRY_CLOSE_BORDER_BONUS);
        }
    }

    private void addBonusToTop(ParsedPath path) {
        if (null == path || null == path.getTaggingStatus()) {
            return;
        }
        
        if (path.getTaggingStatus().isTop()) {
            path.setScore(path.getScore() + TOP_ADMIN_BONUS);
        }
    }

    
    private boolean inSameCountry(LocationContext locCtx, ParsedPath path) {
        if (null == locCtx || null == locCtx.getCountry() || null == path || null == path.getCountryFromKnowledge()) {
            return false;
        }

        // The request's country string is converted with ACCountry.parseBasicCountry before it is
        // looked up among the path's knowledge countries.
        return path.getCountryFromKnowledge().contains(ACCountry.parseBasicCountry(locCtx.getCountry()));
    }

}
