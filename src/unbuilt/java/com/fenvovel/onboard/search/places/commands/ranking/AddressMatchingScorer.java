/*
 * Scores how well a POI's address fields match a request address. The constructor records which
 * request fields are filled, summing their weights into richNess and setting containsStreet and
 * containsAdmin. score delegates to calculateSimilarity only when one of those flags is set.
 * calculateSimilarity adds a weighted similarity for each filled request field, counting a field
 * only above 0.9. A weak match on street, city, locality or county returns 0 at once, while a weak
 * door, state or postal code match is simply skipped. Each per-field similarity comes from the
 * private string overload.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.query.knowledge.common.CustomizedEditDistance;
import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 *
 * Calculate weighted score of Address
 *
 */
public class AddressMatchingScorer extends CoseScorer {

    private Address requestAddress;

    /**
     * Sum of the weights of the filled request fields, the same weights calculateSimilarity
     * applies: 0.4 for door, street and city and 0.2 for the rest, so at most 2.0.
     */
    private double richNess;

    private boolean containsStreet;

    /**
     * Set when any of city, state, county, locality or postal code is filled; door alone sets
     * neither flag, so a door-only request always scores 0.
     */
    private boolean containsAdmin;

    private List<POI> pois;


    public AddressMatchingScorer(Address requestAddress, List<POI> pois) {
        this.requestAddress = requestAddress;
        // Sets the flags that score reads; they stay fixed for this scorer's lifetime.
        calRequestAddressRichness(requestAddress);
        this.pois = pois;
    }


    @Override
    public String getName() {
        return "AddressMatchingScorer";
    }


    @Override
    public double score(POI poi, String query, String region) {
        if (containsAdmin || containsStreet) {
            return calculateSimilarity(poi);
        }
        return 0d;
    }


    /**
     * Example: an exact street (1.0, adding 0.4) plus a city prefix match (0.95, adding 0.38)
     * gives 0.78, but a city similarity of 0.9 or less would make the result 0 despite the street.
     */
    public double calculateSimilarity(POI poi) {
        double score = 0d;
        double similarity;
        if (StringUtils.isNotBlank(requestAddress.getDoor())) {
            similarity = calculateSimilarity(requestAddress.getDoor(), poi.getDoorNum());
            if (similarity > 0.9d) {
                score += 0.4 * similarity;
            }
        }

        if (StringUtils.isNotBlank(requestAddress.getStreet())) {
            similarity = calculateSimilarity(requestAddress.getStreet(), poi.getStreet());
            if (similarity > 0.9d) {
                score += 0.4 * similarity;
            } else {
                return 0.0d;
            }
        }

        if (StringUtils.isNotBlank(requestAddress.getCity())) {
            similarity = calculateSimilarity(requestAddress.getCity(), poi.getCity());
            if (similarity > 0.9d) {
                score += 0.4 * similarity;
            } else {
                return 0.0d;
            }
        }

        if (StringUtils.isNotBlank(requestAddress.getState())) {
            similarity = calculateSimilarity(requestAddress.getState(), poi.getState());
            if (similarity > 0.9d) {
                score += 0.2 * similarity;
            }
        }

        if (StringUtils.isNotBlank(requestAddress.getLocality())) {
            // Locality is compared with the POI's build-up field.
            similarity = calculateSimilarity(requestAddress.getLocality(), poi.getBuildUp());
            if (similarity > 0.9d) {
                score += 0.2 * similarity;
            } else {
                return 0d;
            }

        }

        if (StringUtils.isNotBlank(requestAddress.getCounty())) {
            similarity = calculateSimilarity(requestAddress.getCounty(), poi.getCounty());
            if (similarity > 0.9d) {
                score += 0.2 * similarity;
            } else {
                return 0d;
            }
        }

        if (StringUtils.isNotBlank(requestAddress.getPostalcode())) {
            similarity = calculateSimilarity(requestAddress.getPostalcode(), poi.getPostalcode());
            if (similarity > 0.9d) {
                score += 0.2 * similarity;
            }
        }
        return score;
    }


    /**
     * Blank on either side gives 0 and exact equality gives 1; otherwise a lowercased POI value
     * that starts with the request value as given gives 0.95, and anything else gets the
     * edit-distance value of both strings after ICU folding.
     */
    private double calculateSimilarity(String requestName, String poiName) {
        if (StringUtils.isBlank(requestName) || StringUtils.isBlank(poiName)) {
            return 0d;
        }
        if (requestName.equals(poiName)) {
            return 1d;
        }
        String lowercaseRname = poiName.toLowerCase();
        if (lowercaseRname.startsWith(requestName)) {
            return 0.95d;
        }
        CustomizedEditDistance edistanceCalculator = new CustomizedEditDistance();

        double similarity = edistanceCalculator.getDistance(KnowledgeNormalizer.getICUFoldedString(requestName),
                                                            KnowledgeNormalizer.getICUFoldedString(lowercaseRname));
        return similarity;
    }


    private void calRequestAddressRichness(Address requestAddress) {
        double richness = 0d;

        if (StringUtils.isNotBlank(requestAddress.getDoor())) {
            richness += 0.4;
        }
        if (StringUtils.isNotBlank(requestAddress.getStreet())) {
            richness += 0.4;
            this.containsStreet = true;
        }
        if (StringUtils.isNotBlank(requestAddress.getCity())) {
            richness += 0.4;
            this.containsAdmin = true;
        }
        if (StringUtils.isNotBlank(requestAddress.getState())) {
            richness += 0.2;
            this.containsAdmin = true;
        }
        if (StringUtils.isNotBlank(requestAddress.getCounty())) {
            richness += 0.2;
            this.containsAdmin = true;
        }
        if (StringUtils.isNotBlank(requestAddress.getLocality())) {
            richness += 0.2;
            this.containsAdmin = true;
        }
        if (StringUtils.isNotBlank(requestAddress.getPostalcode())) {
            richness += 0.2;
            this.containsAdmin = true;
        }
        this.richNess = richness;
    }


    public double getRichNess() {
        return richNess;
    }
}
