/*
 * Declares how lists of IndexArea are produced for address data, split into street, door, admin
 * and rich zip kinds. Each kind can be loaded from a string parameter map or looked up by country
 * and index base path. Street, door and admin areas can also be generated from a base path,
 * product, region, model year and index edition, with a delta counterpart for each. Every
 * generator has a form for the whole region and a form that also takes an ACCountry and varargs
 * states. Two broader methods produce areas for all addresses or for one IndexLayer, and a third
 * picks areas by layer alone.
 */
package com.fenvovel.onboard.commons.spaceinfo.indexbuild;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.types.IndexEdition;
import com.fenvovel.search.commons.types.ModelYear;
import com.fenvovel.search.commons.types.Product;

import java.util.List;
import java.util.Map;

public interface AddressIndexAreaUtils
{

    /**
     * The four load methods take only a string-to-string parameter map, one per kind;
     * FakeIndexAreaUtil answers null to each of them.
     */
    List<IndexArea> loadStreetIndexAreas( Map<String, String> param );

    List<IndexArea> loadDoorIndexAreas( Map<String, String> param );

    List<IndexArea> loadAdminIndexAreas( Map<String, String> param );

    List<IndexArea> loadRichZipIndexAreas( Map<String, String> param );


    
    /**
     * The get methods mirror the load methods kind by kind but take a country and an index base
     * path instead of a map; rich zip appears in load and get only and has no generate method
     * below.
     */
    List<IndexArea> getStreetIndexAreas( ACCountry country, String indexBasePath );
    
    List<IndexArea> getDoorIndexAreas( ACCountry country, String indexBasePath );

    List<IndexArea> getAdminIndexAreas( ACCountry country, String indexBasePath );
    
    List<IndexArea> getRichZipIndexAreas( ACCountry country, String indexBasePath );

    /**
     * The region parameter is named country though its type is Region, not the ACCountry the get
     * methods take; both an IndexType and an IndexEdition must be supplied.
     */
    List<IndexArea> generateAllAddressesIndexAreas(String productRootPath, Product product, Region country,
                                                   ModelYear modelYear, IndexType indexType, IndexEdition indexEdition);

    /**
     * Takes the same arguments as generateAllAddressesIndexAreas plus an IndexLayer.
     */
    List<IndexArea> generateIndexAreasByIndexLayer(String indexBasePath, Product product, Region region, ModelYear modelYear,
                                                   IndexType indexType, IndexLayer layer, IndexEdition indexEdition);

    List<IndexArea> generateStreetIndexAreas(final String basePath, final Product product, final Region region,
                                             final ModelYear modelYear, final IndexEdition indexEdition);

    /**
     * Extends the previous overload with an ACCountry and varargs states; a caller may pass no
     * states at all, in which case an implementation receives an empty array.
     */
    List<IndexArea> generateStreetIndexAreas(final String basePath, final Product product, final Region region,
                                             final ModelYear modelYear, final IndexEdition indexEdition, ACCountry country,
                                             String... states);

    List<IndexArea> generateDoorIndexAreas(final String basePath, final Product product, final Region region, final ModelYear modelYear,
                                           final IndexEdition indexEdition);

    List<IndexArea> generateDoorIndexAreas(final String basePath, final Product product, final Region region, final ModelYear modelYear,
                                           final IndexEdition indexEdition, ACCountry country, String... states);

    /**
     * Receives only a layer, with no path, product or region, so its answer depends on the layer
     * and on what the implementation already holds.
     */
    List<IndexArea> getIndexAreaByIndexLayer( IndexLayer layer );
    
    List<IndexArea> generateAdminIndexAreas(final String basePath, final Product product, final Region region,
                                            final ModelYear modelYear, final IndexEdition indexEdition);

    List<IndexArea> generateAdminIndexAreas(final String basePath, final Product product, final Region region,
                                            final ModelYear modelYear, final IndexEdition indexEdition, ACCountry country,
                                            String... states);

    /**
     * Each delta kind has four overloads: with or without IndexEdition, and with or without
     * country and states; forms without an edition are declared only for the delta kinds, not for
     * plain street, door and admin.
     */
    List<IndexArea> generateDeltaStreetIndexAreas(final String basePath, final Product product, final Region region,
                                                  final ModelYear modelYear, final IndexEdition indexEdition);

    List<IndexArea> generateDeltaStreetIndexAreas(final String basePath, final Product product, final Region region,
                                                  final ModelYear modelYear, final IndexEdition indexEdition, ACCountry country,
                                                  String... states);

    List<IndexArea> generateDeltaStreetIndexAreas( final String basePath, final Product product, final Region region,
            final ModelYear modelYear );

    List<IndexArea> generateDeltaStreetIndexAreas( final String basePath, final Product product, final Region region,
            final ModelYear modelYear, ACCountry country, String... states );

    List<IndexArea> generateDeltaDoorIndexAreas(final String basePath, final Product product, final Region region,
                                                final ModelYear modelYear, final IndexEdition indexEdition);

    List<IndexArea> generateDeltaDoorIndexAreas( final String basePath, final Product product, final Region region,
                                                 final ModelYear modelYear, final IndexEdition indexEdition, ACCountry country,
                                                 String... states );

    List<IndexArea> generateDeltaDoorIndexAreas( final String basePath, final Product product, final Region region,
            final ModelYear modelYear );

    List<IndexArea> generateDeltaDoorIndexAreas( final String basePath, final Product product, final Region region,
            final ModelYear modelYear, ACCountry country, String... states );

    List<IndexArea> generateDeltaAdminIndexAreas(final String basePath, final Product product, final Region region,
                                                 final ModelYear modelYear, final IndexEdition indexEdition);

    List<IndexArea> generateDeltaAdminIndexAreas(final String basePath, final Product product, final Region region,
                                                 final ModelYear modelYear, final IndexEdition indexEdition, ACCountry country,
                                                 String... states);

    List<IndexArea> generateDeltaAdminIndexAreas( final String basePath, final Product product, final Region region,
            final ModelYear modelYear );

    List<IndexArea> generateDeltaAdminIndexAreas( final String basePath, final Product product, final Region region,
            final ModelYear modelYear, ACCountry country, String... states );
}
