package com.fenvovel.onboard.index.address.admin;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.util.AdminRule;
import com.fenvovel.address.common.util.AdminRuleManager;
import com.fenvovel.onboard.index.address.datatype.LangName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Store the administrative names of each country.
 */
public class AdminArea {
   // country ISO code
   protected ACCountry ISO = null;

   // country name
   protected String country = null;

   // L2 name list
   protected List<String> l2s = null;
   // L3 name list
   protected List<String> l3s = null;
   // L4 name list
   protected List<String> l4s = null;
   // L5 name list
   protected List<String> l5s = null;
   // L6 name list
   protected List<String> l6s = null;
   // L7 name list
   protected List<String> l7s = null;
   //zip code list.
   protected Set<String> zipCodes = null;

   /**
    * The country name stays null until an A0 or COUNTRY entry is added, and ISO stays null here,
    * so add() looks up rules with a null country.
    */
   public AdminArea() {
      l2s = new ArrayList<>();
      l3s = new ArrayList<>();
      l4s = new ArrayList<>();
      l5s = new ArrayList<>();
      l6s = new ArrayList<>();
      zipCodes = new HashSet<>();
      l7s = new ArrayList<>();
   }

   /**
    * @param ISO country ISO code
    */
   public AdminArea(ACCountry ISO) {
      this.ISO = ISO;

      l2s = new ArrayList<>();
      l3s = new ArrayList<>();
      l4s = new ArrayList<>();
      l5s = new ArrayList<>();
      l6s = new ArrayList<>();
      zipCodes = new HashSet<>();
      l7s = new ArrayList<>();
   }

   /**
    * Copy another admin area, with copies of its name lists
    *
    * @param area the admin area to copy
    */
   public AdminArea(AdminArea area) {
      // The name lists and zip set are new collections, so changing the copy leaves the source
      // unchanged; ISO refers to the same object.
      ISO = area.ISO;
      country = area.country;

      l2s = new ArrayList<>(area.getL2s());
      l3s = new ArrayList<>(area.getL3s());
      l4s = new ArrayList<>(area.getL4s());
      l5s = new ArrayList<>(area.getL5s());
      l6s = new ArrayList<>(area.getL6s());
      l7s = new ArrayList<>(area.getL7s());
      zipCodes = new HashSet<>(area.getZipCodes());
   }

   /**
    * Add an administrative name
    *
    * @param name_type add to which admin list.
    * @param name      administrative name
    */
   public void add(String name_type, LangName name) {
      // The vendor key is first mapped through the country's rules. Only when that gives no
      // mapping are the fixed codes A0, A1, A8, PA, PB and PC used, and that path never fills L6
      // or L7.
      AddressAttribute admin = AdminRuleManager.getTnGeocoderKeyFromVendorKey(ISO, name_type);
      if (admin != null) {
         if (admin == AddressAttribute.COUNTRY) {
            // Country and zip codes keep the original name; the level lists take the language
            // name.
            country = name.getOrigName();
         } else if (admin == AddressAttribute.STATE) {
            // The lists keep duplicates and insertion order; the zip set drops repeated codes.
            l2s.add(name.getLangName());
         } else if (admin == AddressAttribute.COUNTY) {
            l3s.add(name.getLangName());
         } else if (admin == AddressAttribute.CITY) {
            l4s.add(name.getLangName());
         } else if (admin == AddressAttribute.LOCALITY) {
            l5s.add(name.getLangName());
         } else if (admin == AddressAttribute.SUBLOCALITY) {
            l6s.add(name.getLangName());
         } else if (admin == AddressAttribute.NEIGHBORHOOD) {
            l7s.add(name.getLangName());
         } else if (admin == AddressAttribute.POSTAL_CODE) {
            zipCodes.add(name.getOrigName());
         } else {
            // An unmapped entry is printed and dropped.
            System.out.println("Can't add the admin value of " + name_type + " = " + name);
         }
      } else {
         if (name_type.equalsIgnoreCase("A0")) {
            country = name.getOrigName();
         } else if (name_type.equalsIgnoreCase("A1")) {
            l2s.add(name.getLangName());
         } else if (name_type.equalsIgnoreCase("A8")) {
            l3s.add(name.getLangName());
         } else if (name_type.equalsIgnoreCase("PA")) {
            l4s.add(name.getLangName());
         } else if (name_type.equalsIgnoreCase("PB")) {
            l5s.add(name.getLangName());
         } else if (name_type.equalsIgnoreCase("PC")) {
            zipCodes.add(name.getOrigName());
         } else {
            System.out.println("Can't add the admin value of " + name_type + " = " + name);
         }
      }
   }

   /**
    * Get the country code of the admin area
    *
    * @return the country code
    */
   public ACCountry getACCountry() {
      return ISO;
   }

   /**
    * Get the country name of the admin area
    *
    * @return the country name
    */
   public String getCountry() {
      return country;
   }

   /**
    * Get the L2 name list
    *
    * @return the L2 name list
    */
   public List<String> getL2s() {
      // These getters return the live collections, not copies, so changes made by callers show up
      // here.
      return l2s;
   }

   /**
    * Get the L3 name list
    *
    * @return the L3 name list
    */
   public List<String> getL3s() {
      return l3s;
   }

   /**
    * Get the L4 name list
    *
    * @return the L4 name list
    */
   public List<String> getL4s() {
      return l4s;
   }

   /**
    * Get the L5 name list
    *
    * @return the L5 name list
    */
   public List<String> getL5s() {
      return l5s;
   }

   /**
    * Get the L6 name list
    *
    * @return the L6 name list
    */
   public List<String> getL6s() {
      return l6s;
   }

   /**
    * Get zip code list
    *
    * @return the zip code set
    */
   public Set<String> getZipCodes() {
      return zipCodes;
   }

   /**
    * Get the L7 name list
    *
    * @return the L7 name list
    */
   public List<String> getL7s() {
      return l7s;
   }

   /**
    * Set the country name of the admin area
    *
    * @param country country name
    */
   public void setCountry(String country) {
      this.country = country;
   }

   /**
    * Whether the argument is one of the L2 (state) names
    *
    * @param name should be an state name
    * @return true if yes
    */
   public boolean isState(String name) {
      // name must not be null. It is upper-cased before the lookup, but the stored names are not,
      // so only entries equal to the upper-cased form match.
      return l2s != null && l2s.contains(name.toUpperCase());
   }

   /**
    * Get my states
    *
    * @return a state name list
    */
   public List<String> getState() {
      // Always returns L2 directly; unlike the getters below, it does not go through the country's
      // output rules.
      return l2s;
   }

   /**
    * Get my county list
    *
    * @return a county name list
    */
   public List<String> getCounty() {
      // The country's rules may map an output key to several levels, whose names are merged
      // without duplicates. Returns null when the country has no rule for the key.
      List<AddressAttribute> oldLevels = AdminRuleManager.getTnGeocoderKeyFromOutputKey(ISO, AdminRule.OutputKeys.County);
      return null == oldLevels ? null : getAdminNameByOldLevels(oldLevels);
   }

   /**
    * Get my city splitted list
    *
    * @return a city name list
    */
   public List<String> getCity() {
      List<AddressAttribute> oldLevels = AdminRuleManager.getTnGeocoderKeyFromOutputKey(ISO, AdminRule.OutputKeys.City);
      return null == oldLevels ? null : getAdminNameByOldLevels(oldLevels);
   }

   /**
    * Get my sub city splitted list
    *
    * @return a sub city name list
    */
   public List<String> getSubCity() {
      List<AddressAttribute> oldLevels = AdminRuleManager.getTnGeocoderKeyFromOutputKey(ISO, AdminRule.OutputKeys.SubCity);
      return null == oldLevels ? null : getAdminNameByOldLevels(oldLevels);
   }

   /**
    * Get my sub local city splitted list
    *
    * @return a local name list
    */
   public List<String> getLocality() {
      List<AddressAttribute> oldLevels = AdminRuleManager.getTnGeocoderKeyFromOutputKey(ISO, AdminRule.OutputKeys.LocalCity);
      return null == oldLevels ? null : getAdminNameByOldLevels(oldLevels);
   }

   /**
    * Get my sub locality splitted list
    *
    * @return a locality name list
    */
   public List<String> getSubLocality() {
      List<AddressAttribute> oldLevels = AdminRuleManager.getTnGeocoderKeyFromOutputKey(ISO, AdminRule.OutputKeys.Neighborhood);
      return null == oldLevels ? null : getAdminNameByOldLevels(oldLevels);
   }

   /**
    * Get the admin name list on a specific vendor level
    *
    * @param level a vendor admin key
    * @return a admin name list, or null if the level is unknown
    */
   public List<String> getAdminNameByNewLevel(String level) {
      // A vendor key that maps to COUNTRY or POSTAL_CODE also gives null, because those have no
      // name list.
      AddressAttribute oldLevel = AdminRuleManager.getTnGeocoderKeyFromVendorKey(ISO, level);
      return null == oldLevel ? null : getAdminNameByOldLevel(oldLevel);
   }

   /**
    * Get the admin name list on a specific level
    *
    * @param level an admin level
    * @return a admin name list, or null if the level has no list
    */
   public List<String> getAdminNameByOldLevel(AddressAttribute level) {
      if (level == AddressAttribute.STATE)
         return getL2s();
      else if (level == AddressAttribute.COUNTY)
         return getL3s();
      else if (level == AddressAttribute.CITY)
         return getL4s();
      else if (level == AddressAttribute.LOCALITY)
         return getL5s();
      else if (level == AddressAttribute.SUBLOCALITY)
         return getL6s();
      else if (level == AddressAttribute.NEIGHBORHOOD)
         return getL7s();
      else
         return null;
   }

   /**
    * Get the distinct admin names on the given levels
    *
    * @param levels one or more admin levels
    * @return a admin name list
    */
   public List<String> getAdminNameByOldLevels(List<AddressAttribute> levels) {
      // A set removes names repeated across levels, so the result order is not the insertion
      // order. An empty levels list gives an empty list.
      Set<String> names = new HashSet<>();
      for (AddressAttribute level : levels) {
         List<String> _names = getAdminNameByOldLevel(level);
         if (_names != null)
            names.addAll(_names);
      }

      return new ArrayList<>(names);
   }

   /**
    * Clear the admin name list on a specific level
    *
    * @param level an admin level
    */
   public void clearOldLv(AddressAttribute level) {
      // Only the six level lists can be cleared. The country name, zip codes and any other level
      // are left unchanged.
      if (level == AddressAttribute.STATE)
         l2s.clear();
      if (level == AddressAttribute.COUNTY)
         l3s.clear();
      if (level == AddressAttribute.CITY)
         l4s.clear();
      if (level == AddressAttribute.LOCALITY)
         l5s.clear();
      if (level == AddressAttribute.SUBLOCALITY)
         l6s.clear();
      if (level == AddressAttribute.NEIGHBORHOOD)
         l7s.clear();
   }
}
