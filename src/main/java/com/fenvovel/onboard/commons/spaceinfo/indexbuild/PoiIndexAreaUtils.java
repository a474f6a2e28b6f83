/*
 * Declares the operations for three families of POI index areas, static, volatile and landmark,
 * each returning a list of IndexArea. Each family has a load method taking a string map, a lookup
 * by country and a single sub-region, and eight generate methods. Four of those build full areas
 * and four build delta areas. IndexAreaUtils extends this interface, so any implementation there
 * must provide all thirty methods.
 */
package com.fenvovel.onboard.commons.spaceinfo.indexbuild;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.types.IndexEdition;
import com.fenvovel.search.commons.types.ModelYear;
import com.fenvovel.search.commons.types.Product;

import java.util.List;
import java.util.Map;

public interface PoiIndexAreaUtils
{
    /**
     * Each load method takes the same Map<String, String> named coreProfileMap and returns the
     * areas for its family.
     */
    List<IndexArea> loadStaticIndexAreas(Map<String, String> coreProfileMap);
    
    List<IndexArea> loadVolatileIndexAreas(Map<String, String> coreProfileMap);
    
    List<IndexArea> loadLandmarkIndexAreas(Map<String, String> coreProfileMap);
    
    /**
     * The lookups take one subRegion string, while the generate overloads take a varargs array of
     * them.
     */
    List<IndexArea> getStaticIndexAreas(ACCountry countryType, String subRegion);
    
    List<IndexArea> getVolatileIndexAreas(ACCountry countryType, String subRegion);
    
    List<IndexArea> getLandmarkIndexAreas(ACCountry countryType, String subRegion);
    
    /**
     * For each family, the four full and the four delta overloads vary in two ways: with or
     * without an IndexEdition, and with or without a country plus sub-regions. This form takes an
     * edition and no country.
     */
    List<IndexArea> generateStaticIndexAreas(String volVersion, Product product, Region region, ModelYear modelYear,
            IndexEdition edition);
    
    /**
     * The varargs subRegions let callers pass none, one or several sub-region names after the
     * country.
     */
    List<IndexArea> generateStaticIndexAreas(String volVersion, Product product, Region region, ModelYear modelYear,
            IndexEdition edition, ACCountry countryType, String... subRegions);
    
    /**
     * The same inputs as the first overload, without an IndexEdition argument.
     */
    List<IndexArea> generateStaticIndexAreas(String volVersion, Product product, Region region, ModelYear modelYear);
    
    List<IndexArea> generateStaticIndexAreas(String volVersion, Product product, Region region, ModelYear modelYear,
            ACCountry countryType, String... subRegions);
    
    List<IndexArea> generateVolatileIndexAreas(String volVersion, Product product, Region region, ModelYear modelYear,
            IndexEdition edition);
    
    List<IndexArea> generateVolatileIndexAreas(String volVersion, Product product, Region region, ModelYear modelYear,
            IndexEdition edition, ACCountry countryType, String... subRegions);
    
    List<IndexArea> generateVolatileIndexAreas(String volVersion, Product product, Region region, ModelYear modelYear);
    
    List<IndexArea> generateVolatileIndexAreas(String volVersion, Product product, Region region, ModelYear modelYear,
            ACCountry countryType, String... subRegions);
    
    List<IndexArea> generateLandmarkIndexAreas(String volVersion, Product product, Region region, ModelYear modelYear,
            IndexEdition edition);
    
    List<IndexArea> generateLandmarkIndexAreas(String volVersion, Product product, Region region, ModelYear modelYear,
            IndexEdition edition, ACCountry countryType, String... subRegions);
    
    List<IndexArea> generateLandmarkIndexAreas(String volVersion, Product product, Region region, ModelYear modelYear);
    
    List<IndexArea> generateLandmarkIndexAreas(String volVersion, Product product, Region region, ModelYear modelYear,
            ACCountry countryType, String... subRegions);
    
    /**
     * Delta overloads use the same parameter lists as their full counterparts: volume version,
     * product, region and model year, with optional edition, country and sub-regions.
     */
    List<IndexArea> generateDeltaStaticIndexAreas(String volVersion, Product product, Region region,
            ModelYear modelYear, IndexEdition edition);
    
    List<IndexArea> generateDeltaStaticIndexAreas(String volVersion, Product product, Region region,
            ModelYear modelYear, IndexEdition edition, ACCountry countryType, String... subRegions);
    
    List<IndexArea> generateDeltaVolatileIndexAreas(String volVersion, Product product, Region region,
            ModelYear modelYear, IndexEdition edition);
    
    List<IndexArea> generateDeltaVolatileIndexAreas(String volVersion, Product product, Region region,
            ModelYear modelYear, IndexEdition edition, ACCountry countryType,
            String... subRegions);
    
    List<IndexArea> generateDeltaLandmarkIndexAreas(String volVersion, Product product, Region region,
            ModelYear modelYear, IndexEdition edition);
    
    List<IndexArea> generateDeltaLandmarkIndexAreas(String volVersion, Product product, Region region,
            ModelYear modelYear, IndexEdition edition, ACCountry countryType,
            String... subRegions);
    
    /**
     * The delta forms without an edition follow here, in the same static, volatile, landmark order
     * as those with one.
     */
    List<IndexArea> generateDeltaStaticIndexAreas(String volVersion, Product product, Region region,
            ModelYear modelYear);
    
    List<IndexArea> generateDeltaStaticIndexAreas(String volVersion, Product product, Region region,
            ModelYear modelYear, ACCountry countryType, String... subRegions);
    
    List<IndexArea> generateDeltaVolatileIndexAreas(String volVersion, Product product, Region region,
            ModelYear modelYear);
    
    List<IndexArea> generateDeltaVolatileIndexAreas(String volVersion, Product product, Region region,
            ModelYear modelYear, ACCountry countryType, String... subRegions);
    
    List<IndexArea> generateDeltaLandmarkIndexAreas(String volVersion, Product product, Region region,
            ModelYear modelYear);
    
    List<IndexArea> generateDeltaLandmarkIndexAreas(String volVersion, Product product, Region region,
            ModelYear modelYear, ACCountry countryType, String... subRegions);
}
