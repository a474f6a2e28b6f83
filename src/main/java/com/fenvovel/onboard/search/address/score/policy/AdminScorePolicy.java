/*
 * Adds admin-level items on top of the string-based candidate scoring. When the request's state or
 * postal code does not tie it to the candidate, a distance item is scored by a distance policy
 * built from the configured search radius. City searches that hit a locality candidate also get an
 * address-type item and a locality-versus-city item. ZIP and STATE candidates get neither of these
 * extras.
 */
package com.fenvovel.onboard.search.address.score.policy;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.util.ConfigUtils;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.score.RichFieldScorer;
import com.fenvovel.onboard.search.address.score.Score;

public class AdminScorePolicy extends StringScorePolicy {

    private IScorePolicy distanceScore;

    public AdminScorePolicy() {
        // Built once per instance, with the radius read at construction time; the TOP_CITY clamp
        // below reads the radius again on every call.
        distanceScore = new DistanceScorePolicy(ConfigUtils.getInstance().getSearchRadiusKM());
    }

    @Override
    protected Score addMoreItemScore(GeoCodingRequest req, GeoCodedAddress candidate, boolean isFilter, Score score) {
        if (candidate.getAddressType() == AddressType.ZIP || candidate.getAddressType() == AddressType.STATE) {
            return score;
        }
        // Distance counts only when neither state nor postal code links the candidate to the
        // request. For TOP_CITY the distance is clamped for scoring: with radius 5, a distance of
        // 7200 becomes 5000 and 3000 becomes 0. The original value is written back afterwards.
        if (!isUniqueAdminFound(req, candidate)) {
            double oldValue = candidate.getDistance();
            double value = candidate.getDistance();
            if (AddressType.TOP_CITY.equals(candidate.getAddressType())) {
                if (value > (1000.0f * ConfigUtils.getInstance().getSearchRadiusKM())) {
                    value = 1000.0f * ConfigUtils.getInstance().getSearchRadiusKM();
                } else {
                    value = 0;
                }
                candidate.setDistance(value);
            }
            Score itemScore = isFilter ? distanceScore.calcFilterScore(req, candidate)
                                : distanceScore.calcOutputScore(req, candidate);
            score.addItemScore(AddressAttribute.DISTANCE, itemScore);

            candidate.setDistance(oldValue);
        }

        // A locality offered for a city search gets a fixed 0.5 address-type item, plus a locality
        // item comparing the candidate's rich locality with the requested city.
        if (req.getType() == GeoCodingRequest.SearchType.CITY && candidate.getAddressType() == AddressType.LOCALITY) {
            float localityScore = 0.5f;
            score.addItemScore(AddressAttribute.ADDRESS_TYPE, new Score(localityScore));

            StdAddress src = req.getStdAddress();
            StdAddress target = candidate.getAddress();

            if (src.getCity() != null && target.getLocality() != null) {
                ACCountry country = src.getCountry();
                // With no request language, the code falls back to the country's first language,
                // so the country must be non-null and have at least one language.
                ACLanguage language = src.getLanguage() != null ? src.getLanguage()
                        : country.getLanguages().get(0);

                Score cityScore = RichFieldScorer.scoreLocality(candidate.getRichAddress().getLocality(),
                        src.getCity(), country, language);
                score.addItemScore(AddressAttribute.LOCALITY, cityScore);
            }
        }

        return score;
    }

    /**
     * Returns true on equal states, otherwise on equal postal codes; a null on either side skips
     * that comparison.
     */
    protected boolean isUniqueAdminFound(GeoCodingRequest request, GeoCodedAddress candidate) {
        // Compare State
        NormalizeName nameA = request.getStdAddress().getState();
        NormalizeName nameB = candidate.getAddress().getState();
        if (nameA != null && nameB != null) {
            if (nameA.equals(nameB)) {
                return true;
            }
        }

        // Compare Postal Code
        NormalizeName nameC = request.getStdAddress().getPostalcode();
        PostalCode nameD = candidate.getAddress().getPostalcode();
        if (nameC != null && nameD != null) {
            if (nameC.equals(nameD)) {
                return true;
            }
        }
        return false;
    }
}
