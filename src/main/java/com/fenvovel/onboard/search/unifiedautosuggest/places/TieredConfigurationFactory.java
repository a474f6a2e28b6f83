/*
 * Chooses tiered configurations by locale: locales that UnifiedSuggestionUtil reports as pattern
 * languages get the pattern-based places or geocoding configuration, and all others get the
 * default one. Each call creates a new instance.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.search.unifiedautosuggest.address.AbstractGeocodingTieredConfiguration;
import com.fenvovel.onboard.search.unifiedautosuggest.address.GeocodingTieredConfigurationByDefault;
import com.fenvovel.onboard.search.unifiedautosuggest.address.GeocodingTieredConfigurationByPattern;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.UnifiedSuggestionUtil;

import java.util.Locale;

/**
 * Creates the pattern-specific or default tiered configuration instance for a locale.
 */
public class TieredConfigurationFactory
{
   public static AbstractPlacesTieredConfiguration getTieredPlaceConfig(Locale locale)
   {
      if(UnifiedSuggestionUtil.isPatternLanguage(locale)){
         return new PlacesTieredConfigurationByPattern();
      }else{
         return new PlacesTieredConfigurationByDefault();
      }
   }

   /**
    * Uses the same locale test as getTieredPlaceConfig, so places and geocoding always pick
    * matching variants for a given locale.
    */
   public static AbstractGeocodingTieredConfiguration getTieredGeocodingConfig(Locale locale)
   {
      if(UnifiedSuggestionUtil.isPatternLanguage(locale)){
         return new GeocodingTieredConfigurationByPattern();
      }else{
         return new GeocodingTieredConfigurationByDefault();
      }
   }
}
