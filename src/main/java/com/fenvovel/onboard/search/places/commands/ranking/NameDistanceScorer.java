package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.query.knowledge.common.CustomizedEditDistance;

/**
 *
 *
 *    uses CustomizedEditDistance to calculate similarity score
 *
 */
public class NameDistanceScorer extends CoseScorer {

    /**
     * The NameDistanceScorer use CustomizedEditDistance from knowledge-api.
     * The CustomizedEditDistance returns distance value 0.0 ~ 1.0 for input poi name and query.
     *
     * @param query compared against the POI name
     * @param region where search is made.
     * @return score for this POI.
     */
    @Override public double score(POI poi, String query, String region) {
        // Match-type handling applies only in China with a non-null match type. Everywhere else
        // the plain edit distance of query and name is used.
        if (Region.is(Region.CN) && poi.getMatchType() != null) {
            String tempQuery = query;
            switch (poi.getMatchType()) {
                case ACRONYM:
                    return 0d;
                case LANDMARK_WORDGRAM:
                    // For a query without ideographs against a name with them, the name's own
                    // prefix of query length is compared with the name. Math.min keeps substring
                    // inside a name shorter than the query.
                    if (!AcronymHelper.containsIdeoGraphs(query)
                            && AcronymHelper.containsIdeoGraphs(poi.getName())) {
                        tempQuery = poi.getName().substring(0, Math.min(query.length(), poi.getName().length()));
                        break;
                    } else {
                        // A name that starts with the query scores a full 1.
                        if (poi.getName().startsWith(query)) {
                            return 1d;
                        }
                        break;
                    }
                case ACRONYM_PREFIX:
                    tempQuery = poi.getName().substring(0, Math.min(query.length(), poi.getName().length()));
                    break;
                default:
                    break;

            }
            // For other match types tempQuery is still the original query.
            return new CustomizedEditDistance().getDistance(tempQuery, poi.getName()); // 0.0 ~ 1.0
        }
        return new CustomizedEditDistance().getDistance(query, poi.getName()); // 0.0 ~ 1.0
    }

    /**
     * @return Scorer class name
     */
    @Override
    public String getName() {
        return "NameDistanceScorer";
    }

}
