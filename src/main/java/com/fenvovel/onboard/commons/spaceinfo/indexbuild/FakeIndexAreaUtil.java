/*
 * Implements three index-area interfaces with fixed answers: only the static, volatile, delta
 * static and landmark generators build areas, and every other list-returning method returns null.
 * One eagerly created instance is shared through getInstance, and the country codes reported by
 * the static builder live in a static array that updateCountries replaces. The static builder
 * reads that array at call time, so countries must be set before a build to show up in its result.
 * Overloads without an IndexEdition fill in IndexEdition.STANDARD and delegate, so each returns
 * whatever its full form returns, null included.
 */
package com.fenvovel.onboard.commons.spaceinfo.indexbuild;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.types.IndexEdition;
import com.fenvovel.search.commons.types.ModelYear;
import com.fenvovel.search.commons.types.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Besides the shared instance, more instances can be made through the implicit public constructor;
 * all of them read the same static country array.
 */
public class FakeIndexAreaUtil implements IndexAreaUtils, AddressIndexAreaUtils, PoiIndexAreaUtils {
    /**
     * Created when the class initializes, so getInstance never returns null.
     */
    private static FakeIndexAreaUtil instance = new FakeIndexAreaUtil();

    /**
     * Stays null until updateCountries runs; the caller's array reference is stored, so later
     * edits to that array appear in the next static build. The field is static and neither
     * volatile nor synchronized, so a build on another thread is not guaranteed to see a new
     * array.
     */
    private static String[] fakeCountries;

    public static FakeIndexAreaUtil getInstance() {
        return instance;
    }

    /**
     * Passing null clears the countries, after which static builds return an area with an empty
     * country list.
     */
    public static void updateCountries(String[] countries) {
        fakeCountries = countries;
    }

    /**
     * Returns null rather than an empty list, as do the address and layer methods below, so a
     * caller must check the result before iterating it.
     */
    @Override
    public List<IndexArea> generateAllAddressesIndexAreas(String basePath, Product product, Region region, ModelYear modelYear, IndexType indexType, IndexEdition indexEdition) {
        return null;
    }

    @Override
    public List<IndexArea> generateIndexAreasByIndexLayer(String basePath, Product product, Region region, ModelYear modelYear, IndexType indexType, IndexLayer layer, IndexEdition indexEdition) {
        return null;
    }

    @Override
    public List<IndexArea> getIndexAreaByIndexLayer(IndexLayer layer) {
        return null;
    }

    /**
     * The load and get methods for static, volatile and landmark also return null; only the
     * generate methods build areas.
     */
    @Override
    public List<IndexArea> loadStaticIndexAreas(Map<String, String> param) {
        return null;
    }

    @Override
    public List<IndexArea> loadVolatileIndexAreas(Map<String, String> param) {
        return null;
    }

    @Override
    public List<IndexArea> loadLandmarkIndexAreas(Map<String, String> param) {
        return null;
    }

    @Override
    public List<IndexArea> getStaticIndexAreas(ACCountry country, String indexBasePath) {
        return null;
    }

    @Override
    public List<IndexArea> getVolatileIndexAreas(ACCountry country, String indexBasePath) {
        return null;
    }

    @Override
    public List<IndexArea> getLandmarkIndexAreas(ACCountry country, String indexBasePath) {
        return null;
    }

    /**
     * Always returns a list of exactly one area, whatever product, region, model year and edition
     * hold; only basePath is read. Example: basePath "/idx" with two configured countries gives
     * one area at "/idx/poi/static" (the static POI layer the index tree names) holding two
     * countries.
     */
    @Override
    public List<IndexArea> generateStaticIndexAreas(String basePath, Product product, Region region, ModelYear modelYear, IndexEdition indexEdition) {
        List<IndexArea> indexAreaList = new ArrayList<>();
        // The suffix is appended with no separator check: basePath "/idx/" gives
        // "/idx//poi/static", and a null basePath gives "null/poi/static".
        String indexPath = basePath + "/poi/static";
        IndexArea indexArea = new IndexArea();
        indexArea.setIndexPath(indexPath);
        // With no countries set the area is still returned, just with no countries in it.
        if (fakeCountries != null) {
            for (String country : fakeCountries) {
                IndexCountry indexCountry = new IndexCountry();
                // A new IndexCountry is built for each entry on every call, so callers may change
                // the returned objects without touching the shared array.
                indexCountry.setCountry(ACCountry.parseBasicCountry(country));
                indexArea.addIndexCountry(indexCountry);

                // Each country gets exactly one IndexState whose admin id list holds that entry's
                // raw string; an array of two entries yields two countries, each with one
                // single-entry state.
                IndexState state = new IndexState();
                indexCountry.addIndexState(state);
                // Arrays.asList gives a fixed-size list, so if setAdminIdList keeps it as given,
                // code that later adds admin ids to this state gets UnsupportedOperationException.
                state.setAdminIdList(Arrays.asList(country));
            }
        }

        indexAreaList.add(indexArea);
        return indexAreaList;
    }

    /**
     * The country-and-state forms of static, volatile, landmark and delta static all return null,
     * even where the plain form builds an area; their country and state arguments are never read.
     */
    @Override
    public List<IndexArea> generateStaticIndexAreas(String basePath, Product product, Region region, ModelYear modelYear, IndexEdition indexEdition, ACCountry country, String... state) {
        return null;
    }

    @Override
    public List<IndexArea> generateVolatileIndexAreas(String basePath, Product product, Region region, ModelYear modelYear, IndexEdition indexEdition) {
        // Volatile areas are the static ones: the same "/poi/static" path and countries. The model year
        // is replaced by null, which changes nothing because the static builder never reads it.
        return generateStaticIndexAreas(basePath, product, region, null, indexEdition);
    }

    @Override
    public List<IndexArea> generateVolatileIndexAreas(String basePath, Product product, Region region, ModelYear modelYear, IndexEdition indexEdition, ACCountry country, String... state) {
        return null;
    }

    /**
     * Builds one area at basePath + "/landmark" with no countries, whatever updateCountries set,
     * and ignores every other argument; "/idx" gives "/idx/landmark".
     */
    @Override
    public List<IndexArea> generateLandmarkIndexAreas(String basePath, Product product, Region region, ModelYear modelYear, IndexEdition indexEdition) {
        List<IndexArea> indexAreaList = new ArrayList<>();
        String indexPath = basePath + "/landmark";
        IndexArea indexArea = new IndexArea();
        indexArea.setIndexPath(indexPath);
        indexAreaList.add(indexArea);
        return indexAreaList;
    }

    @Override
    public List<IndexArea> generateLandmarkIndexAreas(String basePath, Product product, Region region, ModelYear modelYear, IndexEdition indexEdition, ACCountry country, String... state) {
        return null;
    }

    @Override
    public List<IndexArea> generateDeltaStaticIndexAreas(String basePath, Product product, Region region, ModelYear modelYear, IndexEdition indexEdition) {
        // Delta static also reuses the static builder, so a delta build and a full build point at
        // the same "/poi/static" path.
        return generateStaticIndexAreas(basePath, product, region, null, indexEdition);
    }

    @Override
    public List<IndexArea> generateDeltaStaticIndexAreas(String basePath, Product product, Region region, ModelYear modelYear, IndexEdition indexEdition, ACCountry country, String... state) {
        return null;
    }

    /**
     * Unlike delta static, delta volatile and delta landmark return null, so a delta build gets no
     * area for those kinds.
     */
    @Override
    public List<IndexArea> generateDeltaVolatileIndexAreas(String basePath, Product product, Region region, ModelYear modelYear, IndexEdition indexEdition) {
        return null;
    }

    @Override
    public List<IndexArea> generateDeltaVolatileIndexAreas(String basePath, Product product, Region region, ModelYear modelYear, IndexEdition indexEdition, ACCountry country, String... state) {
        return null;
    }

    @Override
    public List<IndexArea> generateDeltaLandmarkIndexAreas(String basePath, Product product, Region region, ModelYear modelYear, IndexEdition indexEdition) {
        return null;
    }

    @Override
    public List<IndexArea> generateDeltaLandmarkIndexAreas(String basePath, Product product, Region region, ModelYear modelYear, IndexEdition indexEdition, ACCountry country, String... state) {
        return null;
    }

    /**
     * Every address method from here through the delta admin overloads returns null, whatever its
     * parameters.
     */
    @Override
    public List<IndexArea> loadStreetIndexAreas( Map<String, String> param )
    {
        return null;
    }

    @Override
    public List<IndexArea> loadDoorIndexAreas( Map<String, String> param )
    {
        return null;
    }

    @Override
    public List<IndexArea> loadAdminIndexAreas( Map<String, String> param )
    {
        return null;
    }

    @Override
    public List<IndexArea> loadRichZipIndexAreas( Map<String, String> param )
    {
        return null;
    }

    @Override
    public List<IndexArea> getStreetIndexAreas( ACCountry country, String indexBasePath )
    {
        return null;
    }
    
    @Override
    public List<IndexArea> getDoorIndexAreas( ACCountry country, String indexBasePath )
    {
        return null;
    }
    
    @Override
    public List<IndexArea> getAdminIndexAreas( ACCountry country, String indexBasePath )
    {
        return null;
    }
    
    @Override
    public List<IndexArea> getRichZipIndexAreas( ACCountry country, String indexBasePath )
    {
        return null;
    }

    @Override
    public List<IndexArea> generateStreetIndexAreas( String basePath, Product product, Region region, ModelYear modelYear,
            IndexEdition indexEdition )
    {
        return null;
    }

    @Override
    public List<IndexArea> generateStreetIndexAreas( String basePath, Product product, Region region, ModelYear modelYear,
            IndexEdition indexEdition, ACCountry country, String... state )
    {
        return null;
    }

    @Override
    public List<IndexArea> generateDoorIndexAreas( String basePath, Product product, Region region, ModelYear modelYear,
            IndexEdition indexEdition )
    {
        return null;
    }

    @Override
    public List<IndexArea> generateDoorIndexAreas( String basePath, Product product, Region region, ModelYear modelYear,
            IndexEdition indexEdition, ACCountry country, String... state )
    {
        return null;
    }

    @Override
    public List<IndexArea> generateAdminIndexAreas( String basePath, Product product, Region region, ModelYear modelYear,
            IndexEdition indexEdition )
    {
        return null;
    }

    @Override
    public List<IndexArea> generateAdminIndexAreas( String basePath, Product product, Region region, ModelYear modelYear,
            IndexEdition indexEdition, ACCountry country, String... state )
    {
        return null;
    }

    @Override
    public List<IndexArea> generateDeltaStreetIndexAreas( String basePath, Product product, Region region,
            ModelYear modelYear, IndexEdition indexEdition )
    {
        return null;
    }

    @Override
    public List<IndexArea> generateDeltaStreetIndexAreas( String basePath, Product product, Region region,
            ModelYear modelYear, IndexEdition indexEdition, ACCountry country, String... state )
    {
        return null;
    }

    @Override
    public List<IndexArea> generateDeltaDoorIndexAreas( String basePath, Product product, Region region,
            ModelYear modelYear, IndexEdition indexEdition )
    {
        return null;
    }

    @Override
    public List<IndexArea> generateDeltaDoorIndexAreas( String basePath, Product product, Region region, ModelYear modelYear,
            IndexEdition indexEdition, ACCountry country, String... state )
    {
        return null;
    }

    @Override
    public List<IndexArea> generateDeltaAdminIndexAreas( String basePath, Product product, Region region,
            ModelYear modelYear, IndexEdition indexEdition )
    {
        return null;
    }

    @Override
    public List<IndexArea> generateDeltaAdminIndexAreas( String basePath, Product product, Region region,
            ModelYear modelYear, IndexEdition indexEdition, ACCountry country, String... state )
    {
        return null;
    }

    /**
     * The overloads from here on fill in IndexEdition.STANDARD. This one reaches the static
     * builder above and yields the single "/poi/static" area.
     */
    @Override
    public List<IndexArea> generateStaticIndexAreas( String basePath, Product product, Region region, ModelYear modelYear )
    {
        return generateStaticIndexAreas( basePath, product, region, modelYear, IndexEdition.STANDARD );
    }

    /**
     * Reaches the country-and-state static overload, which returns null, so this form gives no
     * area.
     */
    @Override
    public List<IndexArea> generateStaticIndexAreas( String basePath, Product product, Region region, ModelYear modelYear,
            ACCountry country, String... state )
    {
        return generateStaticIndexAreas( basePath, product, region, modelYear, IndexEdition.STANDARD, country, state );
    }

    /**
     * Reaches the volatile method above and so the static builder; the result is the "/poi/static" area.
     */
    @Override
    public List<IndexArea> generateVolatileIndexAreas( String basePath, Product product, Region region, ModelYear modelYear )
    {
        return generateVolatileIndexAreas( basePath, product, region, modelYear, IndexEdition.STANDARD );
    }

    /**
     * Reaches the country-and-state volatile overload, which returns null.
     */
    @Override
    public List<IndexArea> generateVolatileIndexAreas( String basePath, Product product, Region region, ModelYear modelYear,
            ACCountry country, String... state )
    {
        return generateVolatileIndexAreas( basePath, product, region, modelYear, IndexEdition.STANDARD, country, state );
    }

    /**
     * Reaches the landmark builder, so the result is the single "/landmark" area with no
     * countries.
     */
    @Override
    public List<IndexArea> generateLandmarkIndexAreas( String basePath, Product product, Region region, ModelYear modelYear )
    {
        return generateLandmarkIndexAreas( basePath, product, region, modelYear, IndexEdition.STANDARD );
    }

    /**
     * Reaches the country-and-state landmark overload and so returns null.
     */
    @Override
    public List<IndexArea> generateLandmarkIndexAreas( String basePath, Product product, Region region, ModelYear modelYear,
            ACCountry country, String... state )
    {
        return generateLandmarkIndexAreas( basePath, product, region, modelYear, IndexEdition.STANDARD, country, state );
    }

    /**
     * Reaches the static builder through the delta static method, giving the "/poi/static" area.
     */
    @Override
    public List<IndexArea> generateDeltaStaticIndexAreas( String basePath, Product product, Region region,
            ModelYear modelYear )
    {
        return generateDeltaStaticIndexAreas( basePath, product, region, modelYear, IndexEdition.STANDARD );
    }

    /**
     * Reaches the country-and-state delta static overload, which returns null.
     */
    @Override
    public List<IndexArea> generateDeltaStaticIndexAreas( String basePath, Product product, Region region,
            ModelYear modelYear, ACCountry country, String... state )
    {
        return generateDeltaStaticIndexAreas( basePath, product, region, modelYear, IndexEdition.STANDARD, country, state );
    }

    /**
     * This and the following delta volatile and delta landmark overloads reach methods that return
     * null, so each returns null.
     */
    @Override
    public List<IndexArea> generateDeltaVolatileIndexAreas( String basePath, Product product, Region region,
            ModelYear modelYear )
    {
        return generateDeltaVolatileIndexAreas( basePath, product, region, modelYear, IndexEdition.STANDARD );
    }

    @Override
    public List<IndexArea> generateDeltaVolatileIndexAreas( String basePath, Product product, Region region,
            ModelYear modelYear, ACCountry country, String... state )
    {
        return generateDeltaVolatileIndexAreas( basePath, product, region, modelYear, IndexEdition.STANDARD, country, state );
    }

    @Override
    public List<IndexArea> generateDeltaLandmarkIndexAreas( String basePath, Product product, Region region,
            ModelYear modelYear )
    {
        return generateDeltaLandmarkIndexAreas( basePath, product, region, modelYear, IndexEdition.STANDARD );
    }

    @Override
    public List<IndexArea> generateDeltaLandmarkIndexAreas( String basePath, Product product, Region region,
            ModelYear modelYear, ACCountry country, String... state )
    {
        return generateDeltaLandmarkIndexAreas( basePath, product, region, modelYear, IndexEdition.STANDARD, country, state );
    }

    public List<IndexArea> generateStreetIndexAreas( final String basePath, final Product product, final Region region,
                                                     final ModelYear modelYear )
    {
        return generateStreetIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD);
    }

    public List<IndexArea> generateStreetIndexAreas( final String basePath, final Product product, final Region region,
            final ModelYear modelYear, ACCountry country, String... state )
    {
        return generateStreetIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD, country, state);
    }

    public List<IndexArea> generateDoorIndexAreas( final String basePath, final Product product, final Region region,
                                                   final ModelYear modelYear )
    {
        return generateDoorIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD);
    }

    public List<IndexArea> generateDoorIndexAreas( final String basePath, final Product product, final Region region,
            final ModelYear modelYear, ACCountry country, String... state )
    {
        return generateDoorIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD, country, state );
    }

    public List<IndexArea> generateAdminIndexAreas( final String basePath, final Product product, final Region region,
                                                   final ModelYear modelYear )
    {
        return generateAdminIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD);
    }

    public List<IndexArea> generateAdminIndexAreas( final String basePath, final Product product, final Region region,
            final ModelYear modelYear, ACCountry country, String... state )
    {
        return generateAdminIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD, country, state );
    }
    
    /**
     * Unlike the non-delta forms above, these delta forms are declared in AddressIndexAreaUtils;
     * each fills in STANDARD and still ends in a method that returns null.
     */
    @Override
    public List<IndexArea> generateDeltaStreetIndexAreas( final String basePath, final Product product, final Region region,
            final ModelYear modelYear )
    {
        return generateDeltaStreetIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateDeltaStreetIndexAreas( final String basePath, final Product product, final Region region,
            final ModelYear modelYear, ACCountry country, String... state )
    {
        return generateDeltaStreetIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD, country, state);
    }

    @Override
    public List<IndexArea> generateDeltaDoorIndexAreas( final String basePath, final Product product, final Region region,
                                                        final ModelYear modelYear )
    {
        return generateDeltaDoorIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateDeltaDoorIndexAreas( final String basePath, final Product product, final Region region,
            final ModelYear modelYear, ACCountry country, String... state )
    {
        return generateDeltaDoorIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD, country, state);
    }

    @Override
    public List<IndexArea> generateDeltaAdminIndexAreas(final String basePath, final Product product, final Region region,
            final ModelYear modelYear )
    {
        return generateDeltaAdminIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateDeltaAdminIndexAreas( final String basePath, final Product product, final Region region,
            final ModelYear modelYear, ACCountry country, String... state )
    {
        return generateDeltaAdminIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD, country, state);
    }

    public List<IndexArea> generateAllAddressesIndexAreas(String productRootPath, Product product, Region country,
                                                   ModelYear modelYear, IndexType indexType) {
        return generateAllAddressesIndexAreas(productRootPath, product, country, modelYear, indexType, IndexEdition.STANDARD);
    }

    /**
     * Same pattern for the layer form: STANDARD is filled in and the call ends in null.
     */
    public List<IndexArea> generateIndexAreasByIndexLayer( String indexBasePath, Product product, Region region,
            ModelYear modelYear, IndexType indexType, IndexLayer layer )
    {
        return generateIndexAreasByIndexLayer(indexBasePath, product, region, modelYear, indexType, layer, IndexEdition.STANDARD);
    }
}
