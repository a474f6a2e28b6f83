/*
 * Carries per-request state for address query identification: location, request country and
 * language, nearby and query-sniffed countries, and search-term candidates already verified. The
 * constructor fixes the request country from the process region for three regions, and from the
 * argument otherwise. getImplicitCountries merges nearby and sniffed countries into a priority
 * order. The verified collections let callers record and look up candidates, either per country or
 * without one.
 */
package com.fenvovel.query.knowledge.queryidentifier;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.multifield.SearchTermCandidate;
import com.fenvovel.query.knowledge.address.multifield.SniffedCountry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class QueryIdentifierContext {
  /**
   * Read once when the class is initialized and shared by every instance.
   */
  public static Region region = Region.getCurrentRegion();

  private GeoCode location;

  private LocationContext locationContext;

  private String requestLanguage;

  private ACCountry requestCountry;

  private boolean containsGoodWhat;

  private List<AdminCandidateGenerateHelper.CityStatus> adminCandidateStatus = new ArrayList<AdminCandidateGenerateHelper.
      CityStatus>();

  /**
   * Starts empty; setNearbyCountryList replaces it only with a non-empty collection.
   */
  private Collection<ACCountry> nearbyCountries = new LinkedHashSet<ACCountry>();

  /**
   * Starts as an empty LinkedHashSet, but setCountryInSearchQuery can replace it with any list,
   * including null. The methods below check for null.
   */
  private Collection<SniffedCountry> sniffedACCountries = new LinkedHashSet<SniffedCountry>();

  /**
   * Maps each country to the candidates already verified for it; addVerified creates each set
   * lazily.
   */
  private Map<ACCountry, Set<SearchTermCandidate>> verifiedCandidates = new HashMap<ACCountry,
      Set<SearchTermCandidate>>();

  private Set<SearchTermCandidate> verifiedCandidatesWithoutCountry =
      new HashSet<SearchTermCandidate>();

  /**
   * In the CN, TW and KR regions the country argument is ignored, so a request there is always
   * treated as that region's country.
   */
  public QueryIdentifierContext(GeoCode location, ACCountry country) {
    this.location = location;
    if (Region.CN == region) {
      this.requestCountry = ACCountry.CHINA;
    } else if (Region.TW == region) {
      this.requestCountry = ACCountry.TAIWAN;
    } else if (Region.KR == region) {
      this.requestCountry = ACCountry.SOUTH_KOREA;
    } else {
      this.requestCountry = country;
    }
  }

  public String getRequestLanguage() {
    return requestLanguage;
  }

  public void setRequestLanguage(String requestLanguage) {
    this.requestLanguage = requestLanguage;
  }

  public void setNearbyCountryList(Collection<ACCountry> nearbyCountries) {
    // A null or empty argument leaves the current collection unchanged, so the list cannot be
    // cleared this way. A non-empty argument is stored by reference.
    if (CollectionUtils.isNotEmpty(nearbyCountries)) {
      this.nearbyCountries = nearbyCountries;
    }
  }

  public Collection<ACCountry> getNearbyCountries() {
    return nearbyCountries;
  }

  public boolean isContainsGoodWhat() {
    return containsGoodWhat;
  }

  public void setContainsGoodWhat(boolean containsGoodWhat) {
    this.containsGoodWhat = containsGoodWhat;
  }

  public void setCountryInSearchQuery(List<SniffedCountry> cs) {
    sniffedACCountries = cs;
  }

  /**
   * return the countries which are nearby or country/continent in search query
   */
  public Collection<ACCountry> getImplicitCountries() {
    // The result starts with a nearby country equal to the first sniffed country, then the other
    // nearby countries, then the sniffed ones, with the set dropping repeats. Unsupported
    // countries are filtered out last. With nearby [A, B] and sniffed [B, C], the set becomes [B,
    // A, C].
    Set<ACCountry> countries = new LinkedHashSet<ACCountry>();
    // get user input country if and only if it is available in near-by countries
    for (ACCountry country : nearbyCountries) {
      if (isInSniffedCountry(country)) {
        countries.add(country);
      }
    }

    // nearby countries have higher priorities
    countries.addAll(nearbyCountries);

    // countries in search query have lower priority if there is any
    if(CollectionUtils.isNotEmpty(sniffedACCountries)) {
      for (SniffedCountry sniffedCountry : sniffedACCountries) {
        countries.add(sniffedCountry.getCountry());
      }
    }

    List<ACCountry> result = new ArrayList<ACCountry>();
    for (ACCountry country : countries) {
      if (AddressSearcherFactory.isSupported(country)) {
        result.add(country);
      }
    }
    return result;
  }

  public ACCountry getCurrentCountry() {
    // Null until setLocationContext is called.
    if (locationContext != null) {
      return locationContext.getAcCountry();
    }
    return null;
  }

  public boolean isCurrentCountry(ACCountry country) {
    ACCountry currentCountry = getCurrentCountry();
    // Compared by reference; the result is false whenever either side is null.
    return currentCountry != null && country != null  && currentCountry == country;
  }

  /**
   * Checks whether the given country is the first sniffed country.
   */
  public boolean isInSniffedCountry(ACCountry country) {
    // Only the first element is compared, and a null or empty collection gives false.
    if (sniffedACCountries != null) {
      Iterator<SniffedCountry> it = sniffedACCountries.iterator();
      if (it.hasNext()) {
        return it.next().getCountry().equals(country);
      }
    }
    return false;
  }

  public Collection<SniffedCountry> getSniffedACCountries() {
    return sniffedACCountries;
  }

  public void addSniffedACCountries(Collection<SniffedCountry> acCountries) {
    if (CollectionUtils.isNotEmpty(acCountries)) {
      // A null collection is replaced by a LinkedHashSet. Any other type besides LinkedHashSet,
      // such as a list from setCountryInSearchQuery, is first copied into a new ArrayList, so the
      // caller's list is not modified and repeats are kept. A LinkedHashSet is appended in place
      // and drops repeats.
      if (sniffedACCountries == null) {
        sniffedACCountries = new LinkedHashSet<SniffedCountry>();
      } else if (!(sniffedACCountries instanceof LinkedHashSet)) {
        sniffedACCountries = new ArrayList<SniffedCountry>(sniffedACCountries);
      }
      sniffedACCountries.addAll(acCountries);
    }
  }

  public boolean hasBeenVerified(ACCountry country, SearchTermCandidate candidate) {
    // A null country is never verified. The per-country sets and the country-less set are
    // separate, so verifying in one does not mark the other.
    return country != null && verifiedCandidates.containsKey(country) && verifiedCandidates.get(
        country).contains(candidate);
  }

  public boolean hasBeenVerifiedWithoutCountry(SearchTermCandidate candidate) {
    return verifiedCandidatesWithoutCountry.contains(candidate);
  }

  public void addVerified(ACCountry country, SearchTermCandidate candidate) {
    // Calls with a null country are dropped; addVerifiedWithoutCountry covers that case.
    if (country != null) {
      Set<SearchTermCandidate> set = verifiedCandidates.get(country);
      if (set == null) {
        set = new HashSet<SearchTermCandidate>();
        verifiedCandidates.put(country, set);
      }
      set.add(candidate);
    }
  }

  public void addVerifiedWithoutCountry(SearchTermCandidate candidate) {
    this.verifiedCandidatesWithoutCountry.add(candidate);
  }

  public LocationContext getLocationContext() {
    return locationContext;
  }

  public void setLocationContext(LocationContext locationContext) {
    this.locationContext = locationContext;
  }

  public ACCountry getRequestCountry() {
    return requestCountry;
  }

  public List<AdminCandidateGenerateHelper.CityStatus> getAdminCandidateStatus() {
    return adminCandidateStatus;
  }

  public void setAdminCandidateStatus(List<AdminCandidateGenerateHelper.CityStatus> adminCandidateStatus) {
    this.adminCandidateStatus = adminCandidateStatus;
  }
}
