package com.fenvovel.onebox.parser.commands.contextual.taggers;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onebox.parser.maxent.ContextualParserLoader;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyRequest;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyResponse;
import com.fenvovel.query.knowledge.parser.WholeQueryResult;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The Class POIVerifier.
 */
public class POIVerifier {

    /**
     * The key covers all six inputs. Bounded to 10 entries; the least recently used one is evicted
     * first. Only non-null responses are stored, so a null result is recomputed on every call. Two
     * threads may compute the same key at once, and the later put wins.
     */
    private Map<Key, WholeQueryIdentifyResponse> cache = new ConcurrentLinkedHashMap.Builder<Key, WholeQueryIdentifyResponse>()
            .maximumWeightedCapacity(10).build();
    //has or not contains articles, "de la, de las, de los"
    private static String[] articleWords = new String[] {"de la", "de los", "de las"};

    /**
     * Gets the single instance of POIVerifier.
     *
     * @return single instance of POIVerifier
     */
    public static POIVerifier getInstance() {
        return instance;
    }

    /**
     * This is created when the class loads, so every caller shares one instance and one cache.
     */
    private static POIVerifier instance = new POIVerifier();

    /**
     * Verify internal.
     *
     * @param query         the query
     * @param country       the country
     * @param lat           the lat
     * @param lon           the lon
     * @param referenceCtx  the reference ctx
     * @param centerPoints  the center points
     * @return the whole query identify response
     */
    private WholeQueryIdentifyResponse verifyInternal(String query, String country, double lat, double lon,
            LocationContext referenceCtx, List<GeoCode> centerPoints) {
        WholeQueryIdentifyRequest req = new WholeQueryIdentifyRequest(query, country, lat, lon, referenceCtx);
        req.setCenterPoints(centerPoints);
        WholeQueryIdentifyResponse response = null;
        try {
            // The retry runs only when the first call gives nothing and the query has an article
            // and at least four words. Example: "museo de la ciudad" is retried as "museo ciudad".
            response = ContextualParserLoader.getQueryKnowledgeFactory().getWholeQueryIdentifer().identify(req);
            //retry again without "de la,de los,de las" for spanish query
            if ((response == null || CollectionUtils.isEmpty(response.getResults())) && (containsArticle(query))) {
                query = removeArticle(query);
                WholeQueryIdentifyRequest req1 = new WholeQueryIdentifyRequest(query, country, lat, lon, referenceCtx);
                req1.setCenterPoints(centerPoints);
                response =
                        ContextualParserLoader.getQueryKnowledgeFactory().getWholeQueryIdentifer().identify(req1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After a retry this prints the stripped query, not the one passed in.
            System.out.println(query + "@" + lat + "," + lon);
        }

        return response;

    }

    /**
     * Removes the article.
     *
     * @param query the query
     * @return the string
     */
    private String removeArticle(String query) {
        for (String w : articleWords) {
            // The surrounding spaces keep "de la" from matching inside "de las". An article at the
            // very start or end of the query has no surrounding space, so it is left in place.
            // Only the first article found is removed, though every occurrence of it is replaced.
            String articleWord = " " + w + " ";
            if (StringUtils.contains(query, articleWord)) {
                return StringUtils.replace(query, articleWord, " ");
            }
        }
        return query;
    }

    /**
     * Contains article.
     *
     * @param query the query
     * @return true, if successful
     */
    private boolean containsArticle(String query) {
        // A null query gives false here, so split is never reached with null. The article test is
        // a plain substring match, while removal needs spaces around it.
        for (String w : POIVerifier.articleWords) {
            if (StringUtils.contains(query, w)) {
                if (StringUtils.split(query, " ").length >= 4) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Verify.
     *
     * @param query         the query
     * @param country       the country
     * @param lat           the lat
     * @param lon           the lon
     * @param referenceCtx  the reference ctx
     * @param centerPoints  the center points
     * @return the whole query identify response
     */
    public WholeQueryIdentifyResponse verify(String query, String country, double lat, double lon,
            LocationContext referenceCtx, List<GeoCode> centerPoints) {
        // The key uses the query as passed in, even when the cached response came from the
        // article-stripped retry.
        Key key = getKey(query, country, lat, lon, referenceCtx, centerPoints);
        WholeQueryIdentifyResponse response = cache.get(key);
        if (response != null) {
            return response;
        }

        response = verifyInternal(query, country, lat, lon, referenceCtx, centerPoints);
        if (response != null) {
            cache.put(key, response);
        }
        return response;
    }

    /**
     * Verify.
     *
     * @param query         the query
     * @param countries     the countries
     * @param lat           the lat
     * @param lon           the lon
     * @param referenceCtx  the reference ctx
     * @param centerPoints  the center points
     * @return the whole query identify response
     */
    public WholeQueryIdentifyResponse verify(String query, List<ACCountry> countries, double lat, double lon,
            LocationContext referenceCtx, List<GeoCode> centerPoints) {
        // do not match country here
        if (CollectionUtils.isEmpty(countries)) {
            // This path and the per-country loop below bypass the cache.
            return verifyInternal(query, null, lat, lon, referenceCtx, centerPoints);
        }
        // try each country, keep the best scored response
        WholeQueryIdentifyResponse response = null;
        // A response is kept only when its best score is above 0. If every country scores 0, the
        // method returns null.
        double maxScore = 0;
        for (ACCountry c : countries) {
            WholeQueryIdentifyResponse tmp =
                    verifyInternal(query, c.getIso3Name(), lat, lon, referenceCtx, centerPoints);
            double tmpScore = getScore(tmp);
            if (tmpScore > maxScore) {
                response = tmp;
                maxScore = tmpScore;
            }
        }
        return response;
    }

    /**
     * Gets the score.
     *
     * @param response the response
     * @return the score
     */
    private double getScore(WholeQueryIdentifyResponse response) {
        // The score is the highest result score, or 0 when there are no results.
        if (response == null || CollectionUtils.isEmpty(response.getResults())) {
            return 0.0d;
        }
        double score = 0d;
        for (WholeQueryResult r : response.getResults()) {
            score = Math.max(score, r.getScore());
        }
        return score;
    }

    /**
     * Gets the key.
     *
     * @param query         the query
     * @param country       the country
     * @param lat           the lat
     * @param lon           the lon
     * @param referenceCtx  the reference ctx
     * @param centerPoints  the center points
     * @return the key
     */
    private Key getKey(String query, String country, double lat, double lon, LocationContext referenceCtx, List<GeoCode> centerPoints) {
        return new Key(query, country, lat, lon, referenceCtx, centerPoints);
    }

    /**
     * The Class Key.
     */
    static class Key {
        String query;
        String country;
        double lat;
        double lon;
        LocationContext locationContext;
        /**
         * The center points list is stored by reference. Changing it after keying changes the hash
         * and strands the cache entry.
         */
        List<GeoCode> centerPoints;

        /**
         * Instantiates a new key.
         *
         * @param query             the query
         * @param country           the country
         * @param lat               the lat
         * @param lon               the lon
         * @param locationContext   the location context
         * @param centerPoints      the center points
         */
        public Key(String query, String country, double lat, double lon, LocationContext locationContext, List<GeoCode> centerPoints) {
            super();
            this.query = query;
            this.country = country;
            this.lat = lat;
            this.lon = lon;
            this.locationContext = locationContext;
            this.centerPoints = centerPoints;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((centerPoints == null) ? 0 : centerPoints.hashCode());
            result = prime * result + ((country == null) ? 0 : country.hashCode());
            long temp;
            // Doubles are compared by bit pattern, matching equals. So 0.0 and -0.0 are different
            // keys, and NaN matches NaN.
            temp = Double.doubleToLongBits(lat);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            result = prime * result + ((locationContext == null) ? 0 : locationContext.hashCode());
            temp = Double.doubleToLongBits(lon);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            result = prime * result + ((query == null) ? 0 : query.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Key other = (Key) obj;
            // Any field added here must also be added to hashCode, or equal keys could hash apart.
            if (centerPoints == null) {
                if (other.centerPoints != null) {
                    return false;
                }
            } else if (!centerPoints.equals(other.centerPoints)) {
                return false;
            }
            if (country == null) {
                if (other.country != null) {
                    return false;
                }
            } else if (!country.equals(other.country)) {
                return false;
            }
            if (Double.doubleToLongBits(lat) != Double.doubleToLongBits(other.lat)) {
                return false;
            }
            if (locationContext == null) {
                if (other.locationContext != null) {
                    return false;
                }
            } else if (!locationContext.equals(other.locationContext)) {
                return false;
            }
            if (Double.doubleToLongBits(lon) != Double.doubleToLongBits(other.lon)) {
                return false;
            }
            if (query == null) {
                if (other.query != null) {
                    return false;
                }
            } else if (!query.equals(other.query)) {
                return false;
            }
            return true;
        }

    }

}
