/*
 * Scores how well a POI's address agrees with the address in a search request, optionally backed
 * by the first geocoded result. The constructor measures once how many address levels the request
 * carries. It stores that sum as richNess and sets the containsAdmin and containsStreet flags.
 * score returns 0 unless one of those flags is set, and otherwise delegates to
 * calculateSimilarity. For each level, calculateSimilarity builds a set of candidate names from
 * the geocoded address and the request and takes the best string match against the matching POI
 * field. Country and state add a weight or a fixed penalty, while lower levels only add; the sum
 * is divided by richNess and capped at 1.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.query.knowledge.address.state.StateRewriter;
import com.fenvovel.query.knowledge.common.CustomizedEditDistance;
import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Address similarity calculation as following:
 *      1. step 1, check if request address contains admin element, like country, state, county, city
 *      2. step 2:
 *           if request address contains same admin info as above, we will check if the geocoded address or corresponding pois contains these info,
 *           ex: check if the poi contains the same country with request...  based on the similarity of the admin info, give penalty or high weight.
 *
 *      3. step 3. Check similarities for other admin info like street, door,  zip code, if the poi contains.... based on the overlap weight the similarity calculation.
 *
 */
public class AddressMatchingScorer extends CoseScorer {

  /**
   * A country or state match adds at most 0.1, while a mismatch subtracts 0.2, twice as much.
   */
  private static final double COUNTRY_WEIGHT = 0.1;
  private static final double STATE_WEIGHT = 0.1;
  private static final double COUNTRY_MISS_MATCH_PENALTY = -0.2;
  private static final double STATE_MISS_MATCH_PENALTY = -0.2;
  private static final double MAX_SCORE = 1D;
  /**
   * These fields are set by the constructor and only read afterwards, so an instance belongs to
   * one request and its geocoded results.
   */
  private Address requestAddress;

  /**
   * Holds the sum of the weights of the address levels the request provides, plus 0.001, and is
   * used as the divisor that scales the raw score. It starts at 1, but both richness methods
   * overwrite it, so the constructor always replaces it.
   */
  private double richNess = 1;
  /**
   * containsStreet is set only by the street level, and containsAdmin by any level from country to
   * postal code; door sets neither flag.
   */
  private boolean containsStreet;
  private boolean containsAdmin;
  private List<POI> pois;
  private List<GeoCodedAddress> geocodedAddresses;

  public AddressMatchingScorer(Address requestAddress,
      List<GeoCodedAddress> geocodedAddresses, List<POI> pois) {
    this.requestAddress = requestAddress;
    this.pois = pois;
    this.geocodedAddresses = geocodedAddresses;
    // Only the first geocoded result is used. When one is present, richness comes from it together
    // with the request; otherwise it comes from the request alone.
    if (geocodedAddresses!=null && geocodedAddresses.size()>0)
      calRequestAddressRichness(geocodedAddresses.get(0), requestAddress);
    else {
      calRequestAddressRichness(requestAddress);
    }
  }

  @Override
  public String getName() {
    return "AddressMatchingScorer";
  }


  @Override
  public double score(POI poi, String origianlDelimitedSearchText, String poiType) {
    // A request that counts no admin level and no street, such as one with only a door number,
    // scores 0 for every POI. Without this guard, an empty request would divide the two penalties
    // (-0.4) by 0.001 and give -400.
    if(containsAdmin==false && containsStreet==false)
      return 0D;
    return calculateSimilarity(poi);
  }

  public double calculateSimilarity(POI poi) {
    double score = 0d;
    GeoCodedAddress geocodedAddress = null;
    if (geocodedAddresses!=null && geocodedAddresses.size()>0)
      geocodedAddress = geocodedAddresses.get(0);
    // Country candidates are the geocoded ISO3 name and the request's country as written. An empty
    // set makes the helper return 0, which counts as a mismatch and applies the penalty, even when
    // the request named no country.
    Set<String> candidateNames = new HashSet<>();
    if (geocodedAddress != null
        && geocodedAddress.getRichAddress() != null && geocodedAddress.getRichAddress().getCountry()!=null) {
      candidateNames.add(geocodedAddress.getRichAddress().getCountry().getIso3Name());
    }
    if (StringUtils.isNotBlank(requestAddress.getCountry())) {
      candidateNames.add(requestAddress.getCountry());
    }

    // compare country
    double similarity = calculateSimilarity(candidateNames, poi.getCountry());
    // 0.9 is the pass mark, so an exact match (1) or a case-insensitive prefix (0.95) passes. For
    // example, POI country "USA" against request "usa" earns 0.1 * 0.95.
    if (similarity > 0.9) {
      score += COUNTRY_WEIGHT * similarity;
    } else {
      score += COUNTRY_MISS_MATCH_PENALTY;
    }

    // compare state
    candidateNames = new HashSet<>();
    if (geocodedAddress != null && geocodedAddress.getRichAddress()!=null &&
        geocodedAddress.getRichAddress().getState() != null) {
      candidateNames.addAll(geocodedAddress.getRichAddress().getState().getAllNames());
    }
    if (StringUtils.isNotBlank(requestAddress.getState())) {
      candidateNames.add(requestAddress.getState());
      // StateRewriter aliases join the candidates only when parseACCountry returns a result for
      // the request country.
      if (StringUtils.isNotBlank(requestAddress.getCountry()) && KnowledgeUtil.getInstance()
          .parseACCountry(requestAddress.getCountry()) != null)
        candidateNames.addAll(StateRewriter.getStateAlias(requestAddress.getCountry(), requestAddress.getState()));
    }
    similarity = calculateSimilarity(candidateNames, poi.getState());
    if (similarity > 0.9) {
      score += STATE_WEIGHT * similarity;
    } else {
      score += STATE_MISS_MATCH_PENALTY;
    }
    // compare county
    if (requestAddress != null && StringUtils.isNotBlank(requestAddress.getCounty())) {
      candidateNames = new HashSet<>();
      if (geocodedAddress != null && geocodedAddress.getRichAddress()!=null &&
          geocodedAddress.getRichAddress().getCounty() != null)
        candidateNames.addAll(geocodedAddress.getRichAddress().getCounty().getAllNames());
      if (StringUtils.isNotBlank(requestAddress.getCounty()))
        candidateNames.add(requestAddress.getCounty());
      similarity = calculateSimilarity(candidateNames, poi.getCounty());
      if (similarity > 0.9) {
        score += 0.2 * similarity;
      }

    }

    // compare city
    if (requestAddress != null && StringUtils.isNotBlank(requestAddress.getCity())) {
      candidateNames = new HashSet<>();
      if (geocodedAddress != null && geocodedAddress.getRichAddress()!=null &&
          geocodedAddress.getRichAddress().getCity() != null)
        candidateNames.addAll(geocodedAddress.getRichAddress().getCity().getAllNames());
      if (StringUtils.isNotBlank(requestAddress.getCity()))
        candidateNames.add(requestAddress.getCity());
      similarity = calculateSimilarity(candidateNames, poi.getCity());
      if (similarity > 0.9) {
        score += 0.4 * similarity;

      }
    }

    // compare locality
    if (requestAddress != null && StringUtils.isNotBlank(requestAddress.getLocality())) {
      candidateNames = new HashSet<>();
      if (geocodedAddress != null && geocodedAddress.getRichAddress()!=null &&
          geocodedAddress.getRichAddress().getLocality() != null)
        candidateNames.addAll(geocodedAddress.getRichAddress().getLocality().getAllNames());
      if (StringUtils.isNotBlank(requestAddress.getLocality()))
        candidateNames.add(requestAddress.getLocality());
      // Locality is matched against the POI's build-up field.
      similarity = calculateSimilarity(candidateNames, poi.getBuildUp());
      if (similarity > 0.9) {
        score += 0.2 * similarity;

      }
    }

     // compare postal
    if (requestAddress != null && StringUtils.isNotBlank(requestAddress.getPostalcode())) {
      candidateNames = new HashSet<>();
      if (geocodedAddress != null && geocodedAddress.getRichAddress()!=null &&
          geocodedAddress.getRichAddress().getPostalCode() != null)
        candidateNames.addAll(geocodedAddress.getRichAddress().getPostalCode().getAllNames());
      if (StringUtils.isNotBlank(requestAddress.getPostalcode()))
        candidateNames.add(requestAddress.getPostalcode());
      similarity = calculateSimilarity(candidateNames, poi.getPostalcode());
      if (similarity > 0.9) {
        score += 0.2 * similarity;

      }
    }

    // compare street
    if (requestAddress != null && StringUtils.isNotBlank(requestAddress.getStreet())) {
      candidateNames = new HashSet<>();
      if (geocodedAddress != null && geocodedAddress.getRichAddress()!=null &&
          geocodedAddress.getRichAddress().getStreet() != null)
        candidateNames.addAll(geocodedAddress.getRichAddress().getStreet().getAllNames());
      if (StringUtils.isNotBlank(requestAddress.getStreet()))
        candidateNames.add(requestAddress.getStreet());
      similarity = calculateSimilarity(candidateNames, poi.getStreet());
      if (similarity > 0.9) {
        score += 0.4 * similarity;

      }
    }

    // compare door
    if (requestAddress != null && StringUtils.isNotBlank(requestAddress.getDoor())) {
      candidateNames = new HashSet<>();
      if (geocodedAddress != null && geocodedAddress.getRichAddress()!=null &&
          StringUtils.isNotBlank(geocodedAddress.getRichAddress().getDoor()))
        candidateNames.add(geocodedAddress.getRichAddress().getDoor());
      if (StringUtils.isNotBlank(requestAddress.getDoor()))
        candidateNames.add(requestAddress.getDoor());
      similarity = calculateSimilarity(candidateNames, poi.getDoorNum());
      if (similarity > 0.9){
        score += 0.2 * similarity;
      }
    }
    // scale the score by payload richness.
   score = Math.min(score/richNess, MAX_SCORE);
    // Worked example: a request with only city and street and no geocoded result gives richNess
    // 0.801. A POI lacking country and state but matching city and street exactly sums -0.2 - 0.2
    // + 0.4 + 0.4 = 0.4, and 0.4 / 0.801 is about 0.499. Only the upper end is capped, so results
    // can be negative.
    return score;
  }

  // return the similarity between set of strings and a given string
  private double calculateSimilarity(Set<String> candidateNames, String value) {
    if (candidateNames == null || candidateNames.size() == 0 || StringUtils.isBlank(value)) {
      return 0d;
    }
    double score = 0d;
    CustomizedEditDistance ced = new CustomizedEditDistance();
    // The prefix test compares the lowercased candidate against the lowercased value.
    String lowerValue = value.toLowerCase(Locale.ROOT);

    // The largest similarity seen across candidates is kept, so adding more names can only raise
    // the result.
    for (String str : candidateNames) {
      double similarity =0d;
      if (str.equals(value) ){ // complete equal, full score
        similarity = 1d;
      }
      else {
        if (lowerValue.startsWith(str.toLowerCase(Locale.ROOT))) { // value starts with the given string, ex: brand code as prefix of the name
          similarity = 0.95;
        }else
         similarity =ced.getDistance(KnowledgeNormalizer.getICUFoldedString(str), KnowledgeNormalizer.getICUFoldedString(lowerValue));
      }
      if (similarity > score)
        score = similarity;
    }
    return score;
  }

  /**
   * Computes richness from the request alone. Each non-blank level adds its weight: 0.1 each for
   * country and state, 0.2 or 0.4 below. The final 0.001 keeps the divisor above zero even when
   * nothing is counted.
   */
  private void calRequestAddressRichness(Address address) {
    double req = 0d;
    if (StringUtils.isNotBlank(address.getCountry())) {
      req += STATE_WEIGHT;
      containsAdmin = true;
    }
    if (StringUtils.isNotBlank(address.getState())) {
      req += STATE_WEIGHT;
      containsAdmin = true;
    }
    if (StringUtils.isNotBlank(address.getCounty()))
    {
      req = req + 0.2;
      containsAdmin = true;
    }
    if (StringUtils.isNotBlank(address.getCity()))
    {
      req = req + 0.4;
      containsAdmin = true;
    }
    if (StringUtils.isNotBlank(address.getLocality()))
    {
      req = req + 0.2;
      containsAdmin = true;
    }
    if (StringUtils.isNotBlank(address.getPostalcode()))
    {
      req = req + 0.2;
      containsAdmin = true;
    }
    if (StringUtils.isNotBlank(address.getStreet()))
    {
      req = req + 0.4;
      containsStreet = true;
    }
    if (StringUtils.isNotBlank(address.getDoor()))
    {
      req = req + 0.2 ;
    }
    richNess = req+0.001;
  }


  /**
   * Computes richness when a geocoded result exists. Country and state count whenever the geocoded
   * address has them, whatever the request holds. Each lower level counts only when the request
   * names it and the geocoded address also has names for it. Example: geocoded country and state
   * plus a requested city that the geocoded address holds gives 0.1 + 0.1 + 0.4 + 0.001 = 0.601.
   */
  private void calRequestAddressRichness(GeoCodedAddress geocodedAddress, Address requestAddress) {
    double req = 0d;
    if (geocodedAddress != null  && geocodedAddress.getRichAddress()!=null &&
        geocodedAddress.getRichAddress().getCountry()!= null && StringUtils.isNotBlank(geocodedAddress.getRichAddress().getCountry().getIso3Name()))
    {
      req += COUNTRY_WEIGHT;
      containsAdmin = true;
    }
    if (geocodedAddress != null  && geocodedAddress.getRichAddress()!=null
        && geocodedAddress.getRichAddress().getState() != null && geocodedAddress.getRichAddress().getState().getAllNames()!=null
        && geocodedAddress.getRichAddress().getState().getAllNames().size()>0)
 {
      req += STATE_WEIGHT;
      containsAdmin = true;
    }
    if (requestAddress != null && StringUtils.isNotBlank(requestAddress.getCounty()) &&
        geocodedAddress != null && geocodedAddress.getRichAddress()!=null &&
        geocodedAddress.getRichAddress().getCounty() != null && geocodedAddress.getRichAddress().getCounty().getAllNames()!=null
        && geocodedAddress.getRichAddress().getCounty().getAllNames().size()>0) {
      req = req + 0.2;
      containsAdmin = true;
    }
    if (requestAddress != null && StringUtils.isNotBlank(requestAddress.getCity()) &&
        geocodedAddress != null && geocodedAddress.getRichAddress()!=null &&
        geocodedAddress.getRichAddress().getCity() != null && geocodedAddress.getRichAddress().getCity().getAllNames()!=null
        && geocodedAddress.getRichAddress().getCity().getAllNames().size()>0) {
      req = req + 0.4;
      containsAdmin = true;
    }
    if (requestAddress != null && StringUtils.isNotBlank(requestAddress.getLocality()) &&
        geocodedAddress != null && geocodedAddress.getRichAddress()!=null &&
        geocodedAddress.getRichAddress().getLocality() != null && geocodedAddress.getRichAddress().getLocality().getAllNames()!=null
        && geocodedAddress.getRichAddress().getLocality().getAllNames().size()>0) {
      req = req + 0.2;
      containsAdmin = true;
    }
    if (requestAddress != null && StringUtils.isNotBlank(requestAddress.getPostalcode()) &&
        geocodedAddress != null && geocodedAddress.getRichAddress()!=null &&
        geocodedAddress.getRichAddress().getPostalCode() != null && geocodedAddress.getRichAddress().getPostalCode().getAllNames()!=null
        && geocodedAddress.getRichAddress().getPostalCode().getAllNames().size()>0) {
      req = req + 0.2;
      containsAdmin = true;
    }
    if (requestAddress != null && StringUtils.isNotBlank(requestAddress.getStreet()) &&
        geocodedAddress != null && geocodedAddress.getRichAddress()!=null &&
        geocodedAddress.getRichAddress().getStreet() != null && geocodedAddress.getRichAddress().getStreet().getAllNames()!=null
        && geocodedAddress.getRichAddress().getStreet().getAllNames().size()>0) {
      req = req + 0.4;
      containsStreet = true;
    }
    if (requestAddress != null && StringUtils.isNotBlank(requestAddress.getDoor()) &&
        geocodedAddress != null && geocodedAddress.getRichAddress()!=null &&
        StringUtils.isNotBlank(geocodedAddress.getRichAddress().getDoor()) ) {
      req = req + 0.2;
    }
    richNess = req+0.001;
  }

  /**
   * Exposes the divisor fixed in the constructor.
   */
  public double getRichNess(){
    return richNess;
  }

}
