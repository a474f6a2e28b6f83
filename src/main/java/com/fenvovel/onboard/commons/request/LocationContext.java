/*
 * Mutable bean holding a request's location parts, each set and read on its own. No method derives
 * one field from another or checks them against each other.
 */
package com.fenvovel.onboard.commons.request;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.PostalCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Represent location context for a service request.
 *
 */
public class LocationContext {
  
  /**
   * Protected, unlike the other fields, so subclasses can read and write it directly. The country
   * is kept here as a string and also as an ACCountry in acCountry; the two are set separately and
   * may disagree.
   */
  protected String country;
  
  private Admin city;
  
  private Admin locality;
  
  private Admin subLocality;
  
  private Admin county;
  
  /**
   * The state uses NormalizeName, while the city, locality, sub-locality, county and neighbourhood
   * levels use Admin.
   */
  private NormalizeName state;
  
  private ACCountry acCountry;
  
  private PostalCode postalcode;
  
  private ACLanguage language;
  private Admin neighbourhood;

  /**
   * The three border-country lists start empty rather than null, so callers can add to the lists
   * returned by the getters. A setter stores the given list itself, and passing null makes the
   * matching getter return null.
   */
  private List<ACCountry> openBorderCountries = new ArrayList<>();
  private List<ACCountry> partialBorderCountries = new ArrayList<>();
  private List<ACCountry> closedBorderCountries = new ArrayList<>();

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public Admin getCity() {
    return city;
  }

  public void setCity(Admin city) {
    this.city = city;
  }

  public Admin getLocality() {
    return locality;
  }

  public void setLocality(Admin locality) {
    this.locality = locality;
  }

  public Admin getSubLocality() {
    return subLocality;
  }

  public void setSubLocality(Admin subLocality) {
    this.subLocality = subLocality;
  }

  public Admin getCounty() {
    return county;
  }

  public void setCounty(Admin county) {
    this.county = county;
  }

  public NormalizeName getState() {
    return state;
  }

  public void setState(NormalizeName state) {
    this.state = state;
  }


  public ACCountry getAcCountry() {
    return acCountry;
  }

  public void setAcCountry(ACCountry acCountry) {
    this.acCountry = acCountry;
  }

  public PostalCode getPostalcode() {
    return postalcode;
  }

  public void setPostalcode(PostalCode postalcode) {
    this.postalcode = postalcode;
  }

  public ACLanguage getLanguage() {
    return language;
  }

  public void setLanguage(ACLanguage language) {
    this.language = language;
  }

  public List<ACCountry> getOpenBorderCountries() {
    return openBorderCountries;
  }

  /**
   * The list is stored as passed, so later changes the caller makes to it show through this
   * context.
   */
  public void setOpenBorderCountries(List<ACCountry> openBorderCountries) {
    this.openBorderCountries = openBorderCountries;
  }

  public List<ACCountry> getPartialBorderCountries() {
    return partialBorderCountries;
  }

  public void setPartialBorderCountries(List<ACCountry> partialBorderCountries) {
    this.partialBorderCountries = partialBorderCountries;
  }

  public List<ACCountry> getClosedBorderCountries() {
    return closedBorderCountries;
  }

  public void setClosedBorderCountries(List<ACCountry> closedBorderCountries) {
    this.closedBorderCountries = closedBorderCountries;
  }

  public Admin getNeighbourhood() {
    return neighbourhood;
  }

  public void setNeighbourhood(Admin neighbourhood) {
    this.neighbourhood = neighbourhood;
  }
 
}
